package androidx.credentials.exceptions;

/** Stand-in for the Credential Manager sign-in service: the user closed the account picker. */
public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) {
        super(message);
    }
}
