/*
 * Stand-in for androidx.credentials.GetCredentialRequest (Jetpack Credential Manager): the
 * options a sign-in asks for.
 */
package androidx.credentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetCredentialRequest {
    private final List<CredentialOption> credentialOptions;
    private final String origin;

    private GetCredentialRequest(List<CredentialOption> credentialOptions, String origin) {
        this.credentialOptions = Collections.unmodifiableList(new ArrayList<>(credentialOptions));
        this.origin = origin;
    }

    public List<CredentialOption> getCredentialOptions() {
        return credentialOptions;
    }

    /** Null: only privileged callers (browsers) set an origin, and the builder sets none. */
    public String getOrigin() {
        return origin;
    }

    public static class Builder {
        private final List<CredentialOption> credentialOptions = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption credentialOption) {
            credentialOptions.add(credentialOption);
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest(credentialOptions, null);
        }
    }
}
