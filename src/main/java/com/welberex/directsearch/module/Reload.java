/*
 * Carries an int type set at construction. It has no getter.
 */
package com.welberex.directsearch.module;

/**
 * Sticky event telling the bookmark list to reload after a bookmark was edited.
 */
public class Reload {
    private int type;

    public Reload(int type) {
        this.type = type;
    }
}
