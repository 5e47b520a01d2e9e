/*
 * Request body filled through setters instead of a constructor. A field that is never set stays
 * null.
 */
package com.welberex.directsearch.module;

/**
 * Body of /auth/feedback: the feedback text and how to reach its author.
 */
public class SuggestionRequest {
    private String content;
    private String contact;

    public void setContent(String content) {
        this.content = content;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }
}
