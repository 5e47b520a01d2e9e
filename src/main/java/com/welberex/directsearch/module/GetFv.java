/*
 * Carries an int type, fixed at construction, so the receiver can tell reload reasons apart.
 */
package com.welberex.directsearch.module;

/**
 * Event asking the windows to reload their navigation grid; type 1 after favorites were added.
 */
public class GetFv {
    private int type;

    public GetFv(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
