// Steps shared by the foreign-check screen tests (Romania, Russia, Slovenia): on-screen keyboard, location and
// address, alarm sound and vibration, black list, history row, colours, Copia and PDF.
package com.calmevio.targafree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.inputmethodservice.KeyboardView;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class EsteriProva {

    static final double LAT = 41.9, LON = 12.5;
    static final String INDIRIZZO = "Via del Corso 1, 00186 Roma";
    static final List<MediaPlayer> suoni = new ArrayList<>();

    private EsteriProva() {}

    /** Robolectric's Geocoder keeps its results per instance; the screens make their own: this one knows the test place. */
    @Implements(Geocoder.class)
    public static class GeocoderProva {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            if (lat != LAT || lon != LON) return Collections.emptyList();
            Address a = new Address(Locale.ITALY);
            a.setAddressLine(0, INDIRIZZO);
            return Collections.singletonList(a);
        }
    }

    /**
     * Under Robolectric, android-all's old org.apache.http.conn.ssl.SSLSocketFactory wins over httpclient's, which
     * DefaultHttpClient's default registry needs (IncompatibleClassChangeError on any https call): register the old
     * one through the adaptor httpclient keeps for it, as Android's own client does.
     */
    @Implements(className = "org.apache.http.impl.conn.SchemeRegistryFactory")
    public static class HttpsApacheProva {
        @Implementation
        protected static SchemeRegistry createDefault() {
            SchemeRegistry r = new SchemeRegistry();
            r.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
            r.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            return r;
        }
    }

    /** Settings off, R.raw.alert playable (and recorded when created), location permission granted. */
    static void prepara() {
        ripristina();
        Configurazione.BWlistNomeEnte = "COMUNE DEMO";
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alert),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        suoni.clear();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> suoni.add(mp));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static void ripristina() {
        Configurazione.CntrBlackWhiteList = Configurazione.CntrLocalizzazione = Configurazione.CntrSuona = false;
        Configurazione.CntrVibra = Configurazione.TastieraPrimoPiano = false;
        Configurazione.BWlistNomeEnte = "";
        Stubs.resetData();
    }

    /** Sends the test place to the screen's location listeners (registered in onResume). */
    static void posizione(Activity a) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(LAT);
        l.setLongitude(LON);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses keys of the on-screen keyboard shown in the view with this id; '\n' is its search key. */
    static void tasti(Activity a, int tastieraId, String testo) throws Exception {
        Method m = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        m.setAccessible(true);
        KeyboardView.OnKeyboardActionListener l = (KeyboardView.OnKeyboardActionListener) m.invoke(a.findViewById(tastieraId));
        for (char c : testo.toCharArray()) l.onKey(c == '\n' ? -10 : c, null);
    }

    /** Puts doc in COMUNE DEMO's black list through the list server (ripristina() puts the list back). */
    static void inBlackList(String doc) throws IOException {
        new URL("http://bwlist.example/info/targafast/targafastBWsalva.php?doc=" + doc
                + "&Data=01/02/2024&FlagW=0&FlagB=1&Note=veicolo+rubato&NomeEnte=COMUNE+DEMO").openStream().close();
    }

    /** The newest history row: targa, indirizzo, dati. */
    static String[] ultimaRiga(Context ctx) {
        ControlliDb db = new ControlliDb(ctx);
        db.open();
        Cursor c = db.Query("targa", "");
        try {
            c.moveToFirst();
            return new String[] {c.getString(c.getColumnIndexOrThrow("targa")),
                    c.getString(c.getColumnIndexOrThrow("indirizzo")), c.getString(c.getColumnIndexOrThrow("dati"))};
        } finally {
            c.close();
            db.close();
        }
    }

    /** RGB colour of the text where {@code testo} starts. */
    static int colore(TextView t, String testo) {
        Spanned s = (Spanned) t.getText();
        int i = s.toString().indexOf(testo);
        ForegroundColorSpan[] spans = s.getSpans(i, i + 1, ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor() & 0xFFFFFF;
    }

    /** True when R.raw.alert was started and the alarm pattern vibrated. */
    static boolean allarme(Activity a) {
        long[] p = shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
        boolean vibrato = p != null && p.length == 4 && p[1] == 500 && p[2] == 550 && p[3] == 600;
        boolean suonato = suoni.size() == 1 && suoni.get(0).isPlaying();
        assertEquals("suono e vibrazione insieme", suonato, vibrato);
        return suonato;
    }

    /** Clicks Copia and gives the clipboard text. */
    static String copia(Activity a, TextView buttonCopia) {
        buttonCopia.performClick();
        assertEquals("Dati copiati negli appunti", ShadowToast.getTextOfLatestToast());
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Saves the PDF (file {@code nome} in i.Directory), then shares it through the FileProvider; gives its page 1 text. */
    static String pdf(Activity a, TextView buttonPdf, String nome) throws IOException {
        File dir = new i().Directory(a);
        buttonPdf.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.salvapdf).performClick();
        assertEquals("File salvato in: " + dir, ShadowToast.getTextOfLatestToast());
        String testo = PdfTextExtractor.getTextFromPage(new PdfReader(new File(dir, nome).getPath()), 1);
        buttonPdf.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.condividipdf).performClick();
        Intent invio = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invio.getAction());
        assertEquals("application/pdf", invio.getType());
        Uri uri = invio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calmevio.targafree.provider", uri.getAuthority());
        assertEquals(nome, uri.getLastPathSegment());
        return testo;
    }
}
