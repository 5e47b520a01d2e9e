/*
 * Parsed login answer: getCode gives the status and getData().getToken() the token, with data held
 * in its own nested class.
 */
package com.welberex.directsearch.module;

/**
 * Answer of /login: code 200 carries the token the /auth paths need.
 */
public class LoginResponse {
    private int code;
    private data data;

    public int getCode() {
        return code;
    }

    public data getData() {
        return data;
    }

    public static class data {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
