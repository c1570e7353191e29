package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CredentialOption;

/** Stand-in for Google's sign-in service: the "Sign in with Google" option for a server client ID. */
public final class GetSignInWithGoogleOption extends CredentialOption {
    private GetSignInWithGoogleOption(Bundle requestData) {
        super(requestData);
    }

    public static final class Builder {
        private final String serverClientId;

        public Builder(String serverClientId) {
            this.serverClientId = serverClientId;
        }

        public GetSignInWithGoogleOption build() {
            Bundle data = new Bundle();
            data.putString(GoogleIdTokenCredential.BUNDLE_KEY_SERVER_CLIENT_ID, serverClientId);
            return new GetSignInWithGoogleOption(data);
        }
    }
}
