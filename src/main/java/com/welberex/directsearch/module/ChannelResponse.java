/*
 * Holds the channel list of a parsed answer. The fields have no setters or constructor, so their
 * values come only from deserialization.
 */
package com.welberex.directsearch.module;

import java.util.List;

/**
 * News channels; ChannelActivity shows one tab per channel.
 */
public class ChannelResponse {
    private List<channel> data;

    public List<channel> getData() {
        return data;
    }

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
