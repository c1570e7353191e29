package androidx.credentials;

/** Stand-in for the Credential Manager sign-in service: the credential that answers a request. */
public final class GetCredentialResponse {
    private final Credential credential;

    GetCredentialResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }
}
