/*
 * Request body holding one phone string, set only by the constructor.
 */
package com.welberex.directsearch.module;

/**
 * Body of /send: the phone number the login code goes to.
 */
public class SendRequest {
    private String phone;

    public SendRequest(String phone) {
        this.phone = phone;
    }
}
