package com.norrerel.bizimokey.auth;

/**
 * onSuccess gets a Google ID token or a Play Games server auth code.
 */
public interface AuthTokenListener {
    void onSuccess(String idToken);
    void onError(String message);
}
