/*
 * Parsed news answer as a tree: a list of articles, each with layouts, and each layout with images
 * that hold a url. An article's image urls are reached by walking getLayouts and then getImages.
 */
package com.welberex.directsearch.module;

import java.util.List;

/**
 * News of one channel.
 */
public class NewsResponse {
    private List<databean> data;

    public List<databean> getData() {
        return data;
    }

    /** One article; its layouts hold the images shown in the row. */
    public static class databean {
        private String title;
        private String origin;
        private String shareLink;
        private List<layout> layouts;

        public String getTitle() {
            return title;
        }

        public String getOrigin() {
            return origin;
        }

        public String getShareLink() {
            return shareLink;
        }

        public List<layout> getLayouts() {
            return layouts;
        }
    }

    /**
     * layout and image are nested in NewsResponse itself, not inside databean.
     */
    public static class layout {
        private List<image> images;

        public List<image> getImages() {
            return images;
        }
    }

    public static class image {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
