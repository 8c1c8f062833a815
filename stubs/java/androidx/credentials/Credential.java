/*
 * Stand-in for androidx.credentials.Credential (Jetpack Credential Manager; the Google account
 * services behind it cannot be had here). A credential is a type name and the data that goes
 * with it.
 */
package androidx.credentials;

import android.os.Bundle;

public abstract class Credential {
    private final String type;
    private final Bundle data;

    protected Credential(String type, Bundle data) {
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
