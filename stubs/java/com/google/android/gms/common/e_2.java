// Stand-in for Google Play services' availability check (not rebuilt here): always answers "available".
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class e_2 {

    public static e_2 n() {
        return new e_2();
    }

    public int g(Context context) {
        return 0;
    }

    public boolean j(int result) {
        return false;
    }

    public Dialog k(Activity activity, int result, int requestCode) {
        return null;
    }
}
