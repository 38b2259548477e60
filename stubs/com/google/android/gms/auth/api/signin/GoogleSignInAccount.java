// Stand-in for Google Sign-In's GoogleSignInAccount (not served by the registries here). With no
// Google server to issue one, the ID token is the account's name.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) { this.email = email; }

    public String getEmail() { return email; }

    public String getIdToken() { return email; }
}
