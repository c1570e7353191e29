package androidx.credentials;

import android.os.Bundle;

/** Stand-in for the Credential Manager sign-in service: the common base of the options a request offers. */
public abstract class CredentialOption {
    final Bundle requestData;

    protected CredentialOption(Bundle requestData) {
        this.requestData = requestData;
    }
}
