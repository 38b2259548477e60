package com.solnotro.applocker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

/** Google sign-in into Firebase Auth. */
public class AuthHelper {

    static final int RC_SIGN_IN = 9001;

    public interface AuthCallback {
        void onSuccess(FirebaseUser user);
        void onError(String error);
    }

    /** Firebase starts with the app; the stand-in needs no set-up either. */
    public static void init(Activity a) {}

    /** Sign-in is available only when the build carries Firebase's web client id. */
    public static boolean isAuthAvailable() {
        try {
            R.string.class.getField("default_web_client_id");
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    public static boolean isSignedIn() { return getCurrentUser() != null; }

    public static FirebaseUser getCurrentUser() { return FirebaseAuth.getInstance().getCurrentUser(); }

    public static void startSignIn(Activity a) {
        a.startActivityForResult(GoogleSignIn.getSignInIntent(), RC_SIGN_IN);
    }

    /** False when the result is not sign-in's; else the outcome goes to the callback. */
    public static boolean handleSignInResult(int requestCode, Intent data, AuthCallback cb) {
        if (requestCode != RC_SIGN_IN) return false;
        GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (account == null) {
            cb.onError("No account was chosen");
            return true;
        }
        cb.onSuccess(FirebaseAuth.getInstance().signInWithCredential(
                GoogleAuthProvider.getCredential(account.getIdToken(), null)));
        return true;
    }

    public static void signOut(Context c) { FirebaseAuth.getInstance().signOut(); }
}
