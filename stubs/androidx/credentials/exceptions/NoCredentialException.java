package androidx.credentials.exceptions;

/** Stand-in for the Credential Manager sign-in service: no credential matches the request. */
public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) {
        super(message);
    }
}
