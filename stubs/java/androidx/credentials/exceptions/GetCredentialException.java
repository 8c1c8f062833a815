/*
 * Stand-in for androidx.credentials.exceptions.GetCredentialException (Jetpack Credential
 * Manager): why a credential request gave no credential.
 */
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
    private final String type;

    public GetCredentialException(String type, String errorMessage) {
        super(errorMessage);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
