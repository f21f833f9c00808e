// Stand-in for Firebase Auth (sign-in and licence service, not rebuilt here): it refuses every sign-up, so nobody is signed in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {

    public static FirebaseAuth getInstance() {
        return new FirebaseAuth();
    }

    // createUserWithEmailAndPassword: always fails
    public Task c(String email, String password) {
        return new Task(new Exception("Registrazione rifiutata dal servizio sostitutivo"));
    }

    // getCurrentUser: nobody is signed in
    public FirebaseUser e() {
        return null;
    }

    // signOut
    public void j() {
    }
}
