package com.calmevio.targafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.inputmethodservice.KeyboardView;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Shared setup of the foreign-vehicle screen tests (Albania, Bulgaria, Croazia, Inghilterra) against stubs/: switches,
// input on the screen's f_2 keyboard, result texts and colours, alarm, history row, Copia and the PDF.
@Config(shadows = EsteriBase.GeocoderDiProva.class)
public abstract class EsteriBase {

    static final int ROSSO = 0xFF0000, VERDE = 0x00B600, VERDE_NESSUNA = 0x00C000, BLU = 0x32AFF8;
    static final String INDIRIZZO = "Via Roma 1, 20121 Milano MI";

    /** The device's geocoder: ShadowGeocoder keeps its answer per instance and the screens make their own. */
    @Implements(Geocoder.class)
    public static class GeocoderDiProva {
        static List<Address> indirizzi = Collections.emptyList();
        static double[] chiesto;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            chiesto = new double[] {lat, lon};
            return indirizzi;
        }
    }

    final List<ShadowMediaPlayer> suoni = new ArrayList<>();

    @BeforeClass
    public static void server() {
        Stubs.start();
    }

    @Before
    public void interruttori() throws Exception {
        Configurazione.CntrSuona = true;
        Configurazione.CntrVibra = true;
        // other test classes of this JVM may leave these on
        Configurazione.CntrLocalizzazione = false;
        Configurazione.CntrBlackWhiteList = false;
        Configurazione.TastieraPrimoPiano = false;
        GeocoderDiProva.indirizzi = Collections.emptyList();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication()
                .getPackageName() + "/" + R.raw.alert), new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((p, s) -> suoni.add(s));
        // FileProvider keeps the roots of the first files folder it saw; each test has its own folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void azzera() {
        Configurazione.CntrSuona = false;
        Configurazione.CntrVibra = false;
        Configurazione.CntrLocalizzazione = false;
        Configurazione.CntrBlackWhiteList = false;
        Configurazione.BWlistNomeEnte = "";
    }

    /** The screen, started with the device at a known place whose address the geocoder gives. */
    static <T extends Activity> T conPosizione(Class<T> schermo) {
        Configurazione.CntrLocalizzazione = true;
        Address a = new Address(Locale.ITALY);
        a.setAddressLine(0, INDIRIZZO);
        GeocoderDiProva.indirizzi = Collections.singletonList(a);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<T> c = Robolectric.buildActivity(schermo).create();
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(45.4642);
        l.setLongitude(9.19);
        shadowOf((LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
        return c.start().postCreate(null).resume().visible().get();
    }

    /** Types {@code testo} on the screen's keyboard into field {@code campo}. */
    static void digita(Activity a, int campo, String testo) throws Exception {
        a.findViewById(campo).requestFocus();
        for (char c : testo.toCharArray()) tasti(a).onKey(c, null);
    }

    /** Presses the keyboard's search key and waits until the progress dialog closes. */
    static void cerca(Activity a) throws Exception {
        tasti(a).onKey(f_2.CODE_RICERCA, null);
        Dialog attesa = ShadowDialog.getLatestDialog();
        if (attesa != null) Stubs.idleUntil(() -> !attesa.isShowing());
    }

    static KeyboardView.OnKeyboardActionListener tasti(Activity a) throws Exception {
        Method m = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        m.setAccessible(true);
        return (KeyboardView.OnKeyboardActionListener) m.invoke(a.findViewById(R.id.keyboardview));
    }

    static String testo(Activity a, int id) {
        TextView t = a.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "(nascosto)";
    }

    /** The colour of {@code parola} inside view {@code id}. */
    static int colore(Activity a, int id, String parola) {
        Spanned s = (Spanned) ((TextView) a.findViewById(id)).getText();
        int i = s.toString().indexOf(parola);
        assertTrue(parola + " in " + s, i >= 0);
        ForegroundColorSpan[] spans = s.getSpans(i, i + parola.length(), ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor() & 0xFFFFFF;
    }

    /** Sound (R.raw.alert playing) and vibration (the alarm pattern) together; false when neither. */
    boolean allarme(Activity a) {
        long[] p = shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
        boolean vibra = p != null && Arrays.equals(p, new long[] {0, 500, 550, 600});
        boolean suona = suoni.size() == 1 && suoni.get(0).getSourceResId() == R.raw.alert
                && suoni.get(0).getState() == ShadowMediaPlayer.State.STARTED;
        assertEquals("suono e vibrazione insieme", vibra, suona);
        return vibra;
    }

    /** The last history row: targa, indirizzo, dati. */
    static String[] ultimaRiga() {
        ControlliDb db = new ControlliDb(RuntimeEnvironment.getApplication());
        db.open();
        try (Cursor c = db.Query("targa", "")) {
            if (!c.moveToFirst()) return null;
            return new String[] {c.getString(1), c.getString(5), c.getString(6)};
        } finally {
            db.close();
        }
    }

    /** Copia: the clipboard text, after the screen's toast. */
    static String copia(Activity a) {
        a.findViewById(R.id.buttonCopia).performClick();
        assertEquals("Dati copiati negli appunti", ShadowToast.getTextOfLatestToast());
        ClipboardManager c = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        return c.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Salva then Condividi the PDF {@code nome}: the file in i.Directory, shared through the FileProvider; its text. */
    static String pdf(Activity a, String nome) throws Exception {
        File dir = new i().Directory(a), file = new File(dir, nome);
        a.findViewById(R.id.buttonPdf).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.salvapdf).performClick();
        assertEquals("File salvato in: " + dir, ShadowToast.getTextOfLatestToast());
        assertTrue(file.isFile());
        a.findViewById(R.id.buttonPdf).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.condividipdf).performClick();
        Intent scelta = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        Intent invio = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", invio.getType());
        assertEquals(Uri.parse("content://com.calmevio.targafree.provider/pdf/" + nome), invio.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((invio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return PdfTextExtractor.getTextFromPage(new PdfReader(file.getPath()), 1);
    }
}
