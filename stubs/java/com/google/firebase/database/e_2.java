// Stand-in for a Firebase database reference or query (licence service, not rebuilt here):
// it always refuses, so every read ends in onCancelled on the main looper and writes are dropped.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class e_2 {

    // child
    public e_2 u(String path) {
        return this;
    }

    // orderByChild
    public e_2 k(String key) {
        return this;
    }

    // equalTo
    public e_2 g(String value) {
        return this;
    }

    // limitToFirst
    public e_2 j(int limit) {
        return this;
    }

    // addListenerForSingleValueEvent
    public void b(p listener) {
        c(listener);
    }

    // addValueEventListener
    public p c(final p listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onCancelled(new c_2());
            }
        });
        return listener;
    }

    // removeEventListener
    public void l(p listener) {
    }

    // setValue
    public void y(Object value) {
    }
}
