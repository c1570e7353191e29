package androidx.credentials;

import android.os.Bundle;

/** Stand-in for the Credential Manager sign-in service: a credential of a provider's own type. */
public final class CustomCredential extends Credential {
    private final String type;
    private final Bundle data;

    public CustomCredential(String type, Bundle data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public Bundle getData() {
        return data;
    }
}
