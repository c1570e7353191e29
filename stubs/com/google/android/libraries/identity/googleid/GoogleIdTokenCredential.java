package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

/** Stand-in for Google's sign-in service: reads the ID token out of a credential's data. */
public final class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    /** Where a credential's data holds the ID token. */
    public static final String BUNDLE_KEY_ID_TOKEN = "idToken";
    /** Where an option's request data holds the server client ID. */
    public static final String BUNDLE_KEY_SERVER_CLIENT_ID = "serverClientId";

    private final String idToken;

    private GoogleIdTokenCredential(String idToken) {
        this.idToken = idToken;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        return new GoogleIdTokenCredential(data.getString(BUNDLE_KEY_ID_TOKEN));
    }

    public String getIdToken() {
        return idToken;
    }
}
