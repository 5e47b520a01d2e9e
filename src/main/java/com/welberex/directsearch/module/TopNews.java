/*
 * Parsed hot-search answer: a status code plus name and url pairs. TopNewsAdapter and
 * TopNewsMainAdapter show these by name.
 */
package com.welberex.directsearch.module;

import java.util.List;

/**
 * Answer of the backend's /hot: a code and the hot-search entries.
 */
public class TopNews {
    private int code;
    private List<data> data;

    public int getCode() {
        return code;
    }

    public List<data> getData() {
        return data;
    }

    /** One hot-search entry: its words and the page it opens. */
    public static class data {
        private String name;
        private String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
