/*
 * Carries one signed int fixed at construction. An offset of 0 has no sign to choose a direction
 * from.
 */
package com.welberex.directsearch.module;

/**
 * Event closing the current window; the offset's sign gives the direction it slides away.
 */
public class WebDeleteEvent {
    private int offset;

    public WebDeleteEvent(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }
}
