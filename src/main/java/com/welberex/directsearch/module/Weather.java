/*
 * Parsed forecast answer: a status, then data holding the city name and a list of forecast days.
 * Each day has its type, low and high as display strings.
 */
package com.welberex.directsearch.module;

import java.util.List;

/**
 * Weather forecast answer; status 1000 means the city was found.
 */
public class Weather {
    private int status;
    private data data;

    public int getStatus() {
        return status;
    }

    public data getData() {
        return data;
    }

    public static class data {
        private String city;
        private List<forecast> forecast;

        public String getCity() {
            return city;
        }

        public List<forecast> getForecast() {
            return forecast;
        }
    }

    /** One day: weather type (e.g. 晴), "低温 3℃" and "高温 10℃". */
    public static class forecast {
        private String type;
        /**
         * Low and high are text with their label and unit, so the number has to be cut out of the
         * string before any arithmetic.
         */
        private String low;
        private String high;

        public String getType() {
            return type;
        }

        public String getLow() {
            return low;
        }

        public String getHigh() {
            return high;
        }
    }
}
