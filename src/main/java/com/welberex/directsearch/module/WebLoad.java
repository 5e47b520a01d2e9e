/*
 * Holds a single URL string that can be read and replaced after construction.
 */
package com.welberex.directsearch.module;

public class WebLoad {
    private String url;

    public WebLoad(String url){
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
