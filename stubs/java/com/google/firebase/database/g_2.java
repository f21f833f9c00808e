// Stand-in for FirebaseDatabase (licence service, not rebuilt here).
package com.google.firebase.database;

public class g_2 {

    public static g_2 b() {
        return new g_2();
    }

    // getReference: the root
    public e_2 e() {
        return new e_2();
    }

    // goOffline
    public void g() {
    }

    // goOnline
    public void h() {
    }
}
