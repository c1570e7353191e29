package androidx.credentials.exceptions;

/** Stand-in for the Credential Manager sign-in service: a request that gave no credential. */
public class GetCredentialException extends Exception {
    public GetCredentialException(String message) {
        super(message);
    }
}
