/*
 * Carries a mode and a url, both fixed at construction and read by the receiver through getters.
 */
package com.welberex.directsearch.module;

/**
 * Event opening a url in a new window; mode 0 switches to it, any other mode opens it behind.
 */
public class WebFragmentLoad {
    private int mode;
    private String url;

    public WebFragmentLoad(int mode, String url) {
        this.mode = mode;
        this.url = url;
    }

    public int getMode() {
        return mode;
    }

    public String getUrl() {
        return url;
    }
}
