package com.jalvonex.android.backend.models;

/**
 * The backend's answer to a registration: the connection token and, when given, the contact key
 * (sf).
 */
public class RegistrationResponseModel {

    private String token;

    private String sf;

    public String getToken() {
        return token;
    }

    public String getSf() {
        return sf;
    }
}
