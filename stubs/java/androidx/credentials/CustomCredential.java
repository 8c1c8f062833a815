/*
 * Stand-in for androidx.credentials.CustomCredential (Jetpack Credential Manager): a credential
 * of a type the credential library itself does not know, such as a Google ID token.
 */
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
