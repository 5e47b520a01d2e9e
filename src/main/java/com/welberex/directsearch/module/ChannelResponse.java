package com.welberex.directsearch.module;

/**
 * News channels; ChannelActivity shows one tab per channel.
 */
public class ChannelResponse {

    /** A channel: the id the news API is asked with and the tab's title. */
    public static class channel {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
