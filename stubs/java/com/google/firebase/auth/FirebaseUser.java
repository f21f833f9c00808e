// Stand-in for the Firebase Auth user (sign-in service, not rebuilt here); B() is the user id.
package com.google.firebase.auth;

public class FirebaseUser {

    public String B() {
        return null;
    }
}
