/*
 * Request body set once through the constructor. It has no getters, so its fields are read only by
 * serialization.
 */
package com.welberex.directsearch.module;

/**
 * Body of /login: the phone number and the code sent to it.
 */
public class LoginRequest {
    private String phone;
    private String code;

    public LoginRequest(String phone, String code) {
        this.phone = phone;
        this.code = code;
    }
}
