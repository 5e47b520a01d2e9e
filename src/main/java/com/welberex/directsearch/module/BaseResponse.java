/*
 * Holds the single numeric code of a backend answer, read through getCode.
 */
package com.welberex.directsearch.module;

/**
 * An answer that carries only its code.
 */
public class BaseResponse {
    private int code;

    public int getCode() {
        return code;
    }
}
