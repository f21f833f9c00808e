// Stand-in for Firebase's ValueEventListener (licence service, not rebuilt here).
package com.google.firebase.database;

public interface p {
    void onDataChange(b_2 snapshot);

    void onCancelled(c_2 error);
}
