/*
 * Runs Avvio under Robolectric with native graphics and waits for its login dialog. It then walks
 * the visible views of the screen and of the dialog to print their texts. Last, it draws the
 * dialog centred over the darkened screen into a single PNG. The replacement server starts once
 * per class, before any activity, so the date the printout shows comes from it.
 */
package com.calmevio.targafree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

// Starts the app as a person would look at it (README "Start the app"), not part of the default test run:
//   mvn -B -q test -Dtest=AvvioStart -Dsurefire.failIfNoSpecifiedTests=false
// Avvio on a phone-sized screen with a device id and a network, the replacement server of stubs/ running;
// prints the texts of the first screen and of its dialog and saves target/avvio-start.png.
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AvvioStart {

    @BeforeClass
    public static void server() {
        // Must run before Avvio is built, because the activity contacts the server while it
        // starts.
        Stubs.start();
    }

    @Test
    public void avvia() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Device id and network are set before the activity is built, so Avvio finds them when it
        // starts.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9a1c27b04d5e86");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Avvio a = Robolectric.buildActivity(Avvio.class).setup().get();
        // Waits until the login dialog is showing, then runs any work still queued on the main
        // looper before the views are read and drawn.
        Stubs.idleUntil(() -> a.dialogLoginApp != null && a.dialogLoginApp.isShowing());
        shadowOf(Looper.getMainLooper()).idle();

        View schermo = a.getWindow().getDecorView();
        View dialogo = a.dialogLoginApp.getWindow().getDecorView();
        StringBuilder testi = new StringBuilder("Data dal server: " + Configurazione.DataOdierna + "\n--- Avvio\n");
        testi(schermo, testi);
        testi.append("--- dialogo\n");
        testi(dialogo, testi);
        System.out.print(testi);

        Bitmap png = Bitmap.createBitmap(schermo.getWidth(), schermo.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        schermo.draw(canvas);
        // Translucent black over the screen, so the dialog drawn next stands out.
        canvas.drawColor(0x99000000);
        // Centres the dialog. With a 720-pixel-wide screen (360dp at xhdpi) and a 640-pixel
        // dialog, the offset is (720 − 640) / 2 = 40 pixels.
        canvas.translate((schermo.getWidth() - dialogo.getWidth()) / 2f, (schermo.getHeight() - dialogo.getHeight()) / 2f);
        dialogo.draw(canvas);
        File file = new File("target/avvio-start.png");
        // The path is relative to the working directory, and try-with-resources closes the file
        // even if compress throws.
        try (OutputStream out = new FileOutputStream(file)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * A view that is not shown is skipped together with all its children. An empty EditText prints
     * its hint in brackets, and other empty texts are left out.
     */
    private static void testi(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().toString();
            if (s.isEmpty() && v instanceof EditText && t.getHint() != null) s = "[" + t.getHint() + "]";
            if (!s.isEmpty()) out.append(v.getClass().getSimpleName()).append(": ").append(s).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) testi(g.getChildAt(i), out);
        }
    }
}
