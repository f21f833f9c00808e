// Base of the tests of the foreign-vehicle screens (the stub server, the alarm switches on, everything put back after each test): typing on CustomKeyboard, the device's position and address, a black-list entry, alarm and history.
package com.calmevio.targafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(AppRunner.class)
@Config(shadows = ProveEstere.GeocoderDiProva.class)
public abstract class ProveEstere {

    static final String INDIRIZZO = "Via Roma 1, 10121 Torino TO, Italia";

    Context ctx;
    List<MediaPlayer> suoni;

    @BeforeClass
    public static void server() {
        Stubs.start();
    }

    @Before
    public void prepara() {
        ctx = RuntimeEnvironment.getApplication();
        suoni = suoni(ctx);
        Configurazione.CntrSuona = Configurazione.CntrVibra = true;
    }

    @After
    public void dopo() {
        azzera();
    }

    /**
     * The device's geocoder: Robolectric's ShadowGeocoder keeps its result per instance, and the screens make their own
     * Geocoder, so the tests give this shadow in @Config(shadows=...).
     */
    @Implements(Geocoder.class)
    public static class GeocoderDiProva {
        static List<Address> indirizzi = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            return indirizzi;
        }
    }

    /** Puts back the switches the tests turn on, the address and the black/white list. */
    static void azzera() {
        Configurazione.CntrBlackWhiteList = Configurazione.CntrLocalizzazione = Configurazione.CntrSuona = Configurazione.CntrVibra = false;
        Configurazione.BWlistNomeEnte = "";
        GeocoderDiProva.indirizzi = Collections.emptyList();
        Stubs.resetData();
        radiciFileProvider();
    }

    /** FileProvider keeps its roots in a static cache, but every Robolectric test has its own files folder: emptied. */
    static void radiciFileProvider() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static String testo(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Idles until the screen shows its result buttons (every task ended). */
    static void fine(Activity a) {
        Stubs.idleUntil(() -> a.findViewById(R.id.buttonCopia).getVisibility() == View.VISIBLE);
    }

    /** Presses Copia and returns the clipboard text. */
    static String copia(Activity a) {
        a.findViewById(R.id.buttonCopia).performClick();
        assertEquals("Dati copiati negli appunti", ShadowToast.getTextOfLatestToast());
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** PDF, Salva: the file in CartellaPdf.Directory; PDF again, Condividi: the chooser sends it through the FileProvider. */
    static void pdf(Activity a, String nome) throws Exception {
        File cartella = new CartellaPdf().Directory(a);
        a.findViewById(R.id.buttonPdf).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.salvapdf).performClick();
        assertEquals("File salvato in: " + cartella, ShadowToast.getTextOfLatestToast());
        assertTrue(new String(Files.readAllBytes(new File(cartella, nome).toPath())).startsWith("%PDF"));
        condiviso(a, nome);
    }

    /** Presses PDF, then Condividi: the chooser sends the file nome of the provider's pdf folder. */
    static void condiviso(Activity a, String nome) {
        radiciFileProvider();
        a.findViewById(R.id.buttonPdf).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.condividipdf).performClick();
        Intent scelta = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        Intent invio = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", invio.getType());
        assertEquals(Uri.parse("content://com.calmevio.targafree.provider/pdf/" + nome), invio.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Types on the screen's CustomKeyboard into the field, as a user does: focus the field, then the key codes. */
    static void digita(Activity a, int tastiera, EditText campo, String testo) throws Exception {
        campo.requestFocus();
        for (char c : testo.toCharArray()) tasto(a, tastiera, c);
    }

    /** One key of the keyboard. */
    static void tasto(Activity a, int tastiera, int codice) throws Exception {
        Method m = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        m.setAccessible(true);
        ((KeyboardView.OnKeyboardActionListener) m.invoke(a.findViewById(tastiera))).onKey(codice, null);
    }

    /** With localisation on and the permission granted, the screen asks for positions, none once paused, again on resume. */
    static void posizioneFinoAllaPausa(Class<? extends Activity> schermo) {
        Configurazione.CntrLocalizzazione = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        ActivityController<? extends Activity> c = Robolectric.buildActivity(schermo).setup();
        assertTrue(lm.getLocationUpdateListeners().contains(c.get()));
        c.pause();
        assertFalse(lm.getLocationUpdateListeners().contains(c.get()));
        c.resume();
        assertTrue(lm.getLocationUpdateListeners().contains(c.get()));
    }

    /** The location permission, a last known network position (read by the screen's onResume) and its address. */
    static void posizione(Context ctx) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(45.0703);
        l.setLongitude(7.6869);
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
        Address a = new Address(Locale.ITALY);
        a.setAddressLine(0, INDIRIZZO);
        GeocoderDiProva.indirizzi = Collections.singletonList(a);
    }

    /** Puts doc in COMUNE DEMO's black list through the black/white-list server (Stubs.resetData() takes it away). */
    static void inBlackList(String doc) throws Exception {
        Configurazione.BWlistNomeEnte = "COMUNE DEMO";
        try (InputStream in = new URL("http://bwlist.example/info/targafast/targafastBWsalva.php?doc=" + doc
                + "&FlagW=0&FlagB=1&FlagStraniero=1&Tutti=0&TuttiModifica=0&Note=" + URLEncoder.encode("veicolo rubato", "UTF-8")
                + "&NomeEnte=" + URLEncoder.encode("COMUNE DEMO", "UTF-8")).openStream()) {
            in.readAllBytes();
        }
    }

    /** Lets MediaPlayer.create(R.raw.alert) work; the players made afterwards are collected in the list. */
    static List<MediaPlayer> suoni(Context ctx) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + ctx.getPackageName() + "/" + R.raw.alert),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> creati = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> creati.add(player));
        return creati;
    }

    /** R.raw.alert was started and the alarm pattern vibrated. */
    static boolean allarme(Context ctx, List<MediaPlayer> suoni) {
        boolean suonato = false;
        for (MediaPlayer p : suoni) {
            ShadowMediaPlayer s = shadowOf(p);
            suonato |= s.getSourceResId() == R.raw.alert && s.getState() == ShadowMediaPlayer.State.STARTED;
        }
        long[] vibrazione = shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
        return suonato && Arrays.equals(new long[] {0, 500, 550, 600}, vibrazione);
    }

    /** The last history row written through ControlliDb: targa, indirizzo, dati. */
    static String[] ultimoControllo(Context ctx) {
        ControlliDb db = new ControlliDb(ctx);
        db.open();
        try (Cursor c = db.fetchControlli()) {
            if (!c.moveToLast()) return null;
            return new String[] {c.getString(c.getColumnIndex("targa")), c.getString(c.getColumnIndex("indirizzo")), c.getString(c.getColumnIndex("dati"))};
        } finally {
            db.close();
        }
    }
}
