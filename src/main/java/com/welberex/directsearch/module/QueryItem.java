/*
 * Holds one query text and its url flag, both fixed at construction. Only the text has a getter.
 */
package com.welberex.directsearch.module;

/**
 * One entry of the query history; url tells whether the text was opened as a URL.
 */
public class QueryItem {
    private String query;
    private boolean url;

    public QueryItem(String query, boolean url) {
        this.query = query;
        this.url = url;
    }

    public String getQuery() {
        return query;
    }
}
