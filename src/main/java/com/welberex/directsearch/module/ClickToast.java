/*
 * Carries one title string, fixed at construction, from the poster of the event to its receiver.
 */
package com.welberex.directsearch.module;

/**
 * Event posted when a download is done; the title names the finished file.
 */
public class ClickToast {
    private String title;

    public ClickToast(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
