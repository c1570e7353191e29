package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CredentialOption;

/**
 * Stand-in for Google's sign-in service: the Google ID option. The stand-in shows no account
 * picker, so the filter and auto-select settings change nothing.
 */
public final class GetGoogleIdOption extends CredentialOption {
    private GetGoogleIdOption(Bundle requestData) {
        super(requestData);
    }

    public static final class Builder {
        private final Bundle data = new Bundle();

        public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
            return this;
        }

        public Builder setServerClientId(String serverClientId) {
            data.putString(GoogleIdTokenCredential.BUNDLE_KEY_SERVER_CLIENT_ID, serverClientId);
            return this;
        }

        public Builder setAutoSelectEnabled(boolean autoSelectEnabled) {
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption(new Bundle(data));
        }
    }
}
