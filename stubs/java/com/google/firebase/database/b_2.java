// Stand-in for Firebase's DataSnapshot (licence service, not rebuilt here); the stand-in never delivers one.
package com.google.firebase.database;

import java.util.Collections;

public class b_2 {

    // exists
    public boolean b() {
        return false;
    }

    // getChildren
    public Iterable<b_2> c() {
        return Collections.emptyList();
    }

    // getChildrenCount
    public long d() {
        return 0;
    }

    // getValue
    public Object g() {
        return null;
    }

    // getValue(Class)
    public <T> T h(Class<T> type) {
        return null;
    }
}
