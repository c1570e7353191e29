/*
 * Collects credential options into a request. Unlike the library, it accepts an empty option list
 * here.
 */
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Credential Manager sign-in service: the options that one request offers. */
public final class GetCredentialRequest {
    final List<CredentialOption> credentialOptions;

    private GetCredentialRequest(List<CredentialOption> credentialOptions) {
        this.credentialOptions = credentialOptions;
    }

    public static final class Builder {
        private final List<CredentialOption> credentialOptions = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) {
            credentialOptions.add(option);
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest(new ArrayList<>(credentialOptions));
        }
    }
}
