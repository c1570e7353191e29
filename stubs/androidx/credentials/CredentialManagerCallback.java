package androidx.credentials;

/** Stand-in for the Credential Manager sign-in service: receives the answer to a request. */
public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E error);
}
