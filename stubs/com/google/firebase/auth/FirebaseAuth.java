// Stand-in for Firebase Auth (not served by the registries here). It has no server: signing in with
// a credential makes the account that the token names the current user, kept in memory until signOut.
// The real signInWithCredential answers later through a Task; this one answers at once.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser current;

    /**
     * Needs no FirebaseApp here; Firebase's getInstance throws without an initialized default app.
     */
    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return current; }

    public FirebaseUser signInWithCredential(AuthCredential credential) {
        current = new FirebaseUser(credential.idToken);
        return current;
    }

    public void signOut() { current = null; }
}
