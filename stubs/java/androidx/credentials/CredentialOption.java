/*
 * Stand-in for androidx.credentials.CredentialOption (Jetpack Credential Manager): one kind of
 * credential a request asks for. The stand-in has no account picker, so each option says which
 * credential the local stand-in account answers it with.
 */
package androidx.credentials;

public abstract class CredentialOption {
    /** The credential the one local stand-in account gives for this option. */
    protected abstract Credential credentialForLocalAccount();
}
