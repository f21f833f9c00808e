/*
 * Tests Avvio while the licence service refuses every request, so only the parts open without a
 * licence work. The replacement server starts once for the class. @Before gives each test a device
 * id and a Wi-Fi connection, and clears the static date so each start sets it afresh. @After
 * resets static Configurazione fields, because they outlive the activity and would leak into later
 * tests in the same run. Each test starts the app through avvia and presses buttons through clic,
 * so its checks run only after the main looper has idled.
 */
package com.calmevio.targafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

// Avvio as a user starts it: device id and network set, the date from the replacement, the login dialog; the
// licence service (Firebase stand-in) refuses, so every gated job stays closed.
@RunWith(AppRunner.class)
public class AvvioTest {

    /**
     * The toast that every gated action shows while there is no valid licence.
     */
    private static final String GATE = "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.";

    @BeforeClass
    public static void server() {
        Stubs.start();
    }

    @Before
    public void telefono() {
        Configurazione.DataOdierna = "";
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9a1c27b04d5e86");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void azzera() {
        Configurazione.DataOdierna = "";
        Configurazione.BloccoPass = "";
    }

    /**
     * setup runs the activity through create, start and resume. The method then waits for the
     * login dialog, which shows that startup has finished.
     */
    static Avvio avvia() {
        Avvio a = Robolectric.buildActivity(Avvio.class).setup().get();
        Stubs.idleUntil(() -> a.dialogLoginApp != null && a.dialogLoginApp.isShowing());
        return a;
    }

    /**
     * Idles the main looper after the click, so toasts, dismissals and new dialogs exist before
     * the test asserts.
     */
    private static void clic(Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String prefs(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ImpostazioniTargafree", Context.MODE_PRIVATE)
                .getString(key, "");
    }

    /**
     * Today's date in dd/MM/yyyy as seen in the given zone.
     */
    private static String dataDi(TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
        f.setTimeZone(tz);
        return f.format(new Date(Instant.now().toEpochMilli()));
    }

    @Test
    public void avvioMostraLoginConLaDataDelServerOQuellaDelTelefonoSeIlServerTace() {
        // The server tells the date of its own zone; the phone is put in a zone whose date differs from it.
        TimeZone zonaServer = TimeZone.getDefault();
        // Kiritimati is UTC+14 and Etc/GMT+12 is UTC−12. Their dates always differ, so at least
        // one of them differs from the server's date.
        String dataServer = dataDi(zonaServer);
        TimeZone zonaTelefono = TimeZone.getTimeZone("Pacific/Kiritimati");
        if (dataDi(zonaTelefono).equals(dataServer)) zonaTelefono = TimeZone.getTimeZone("Etc/GMT+12");
        TimeZone.setDefault(zonaTelefono);
        try {
            Avvio a = avvia();
            // The date comes from the server, not from the phone's zone. The start area stays
            // hidden while the login is pending.
            assertEquals(dataServer, Configurazione.DataOdierna);
            assertTrue(a.textViewDescrizione.getText().toString().startsWith("APP STUDIATA PER LE FORZE DI POLIZIA"));
            assertEquals(View.GONE, a.LinearLayoutStart.getVisibility());

            // With the server stopped, Avvio falls back to the phone's date. The inner finally
            // restarts the server for later tests, and the outer one restores the zone.
            Stubs.stop();
            try {
                Configurazione.DataOdierna = "";
                avvia();
                assertEquals(dataDi(zonaTelefono), Configurazione.DataOdierna);
            } finally {
                Stubs.start();
            }
        } finally {
            TimeZone.setDefault(zonaServer);
        }
    }

    @Test
    public void codiceVuotoOppureRifiutatoDalServizioLicenze() {
        Avvio a = avvia();
        clic(a.dialogLoginApp, R.id.login);
        assertEquals("Inserire Codice Attivazione", ShadowToast.getTextOfLatestToast());

        a.codiceAttivazione.setText("mario537");
        // Typed lower case comes back upper case.
        assertEquals("MARIO537", a.codiceAttivazione.getText().toString());
        clic(a.dialogLoginApp, R.id.login);
        assertEquals("Errore Server GOOGLE!!!!", ShadowToast.getTextOfLatestToast());
        assertEquals("", a.codiceAttivazione.getText().toString());
        assertTrue(a.dialogLoginApp.isShowing());
        assertEquals("", prefs("AppCodiceAttivazione"));
        a.Web2.performClick();
        assertEquals(GATE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registrazioneRifiutataDalServizioLicenze() {
        Avvio a = avvia();
        clic(a.dialogLoginApp, R.id.richiestaRegistrazione);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.text)).getText().toString()
                .startsWith("Non procedere alla registrazione"));
        clic(info, R.id.dialogButtonOK);
        Dialog reg = ShadowDialog.getLatestDialog();
        assertFalse(info.isShowing());
        EditText nome = reg.findViewById(R.id.nomeUtenteRegistrazione);

        nome.setText("Mario");
        clic(reg, R.id.registraUtente);
        assertEquals("Inserire Nome e Cognome VALIDI!!! Almeno 9 caratteri", ShadowToast.getTextOfLatestToast());

        nome.setText("Mario Rossi");
        assertEquals("mario rossi", nome.getText().toString());
        clic(reg, R.id.registraUtente);
        assertTrue(reg.isShowing());
        assertTrue(a.dialogLoginApp.isShowing());
        assertEquals("", prefs("AppCodiceAttivazione"));
        assertEquals("", Configurazione.CodiceAttivazione);
    }

    @Test
    public void pulsantiBloccatiSenzaLicenzaImpostazioniAccountEMenuAperti() {
        Avvio a = avvia();
        // The toast is reset before each click, so the assert sees this button's toast, and no
        // activity may start. Settings and Account, from their buttons and from menu items 1 and
        // 3, open even without a licence.
        for (Button b : new Button[]{a.Web1, a.Web2, a.Web3, a.Web4, a.webFacebook, a.webBlackList, a.webFurto,
                a.webFurtoVin, a.webEsteriLink, a.tachoerrors}) {
            ShadowToast.reset();
            b.performClick();
            assertEquals(GATE, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        a.Impostazioni.performClick();
        assertEquals(Impostazioni.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.Account.performClick();
        assertEquals(Account.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.MENU_1);
        assertEquals(Impostazioni.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.MENU_3);
        assertEquals(Account.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void russiaBloccataComeLeAltreNazioni() {
        Avvio a = avvia();
        a.webEsteri.performClick();
        AlertDialog scelta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, scelta.findViewById(R.id.Slovenia).getVisibility());
        ShadowToast.reset();
        scelta.findViewById(R.id.Russia).performClick();
        assertEquals(GATE, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void infoConVersioneDalMenu() {
        Avvio a = avvia();
        shadowOf(a).clickMenuItem(R.id.MENU_2);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        String testo = ((TextView) about.findViewById(R.id.text)).getText().toString();
        assertTrue(testo, testo.startsWith("Versione: 1.0"));
        assertTrue(testo, testo.contains("info@app-support.example"));
        clic(about, R.id.dialogButtonOK);
        assertFalse(about.isShowing());
    }

    @Test
    public void indietroApreUscitaENoLaChiude() {
        Avvio a = avvia();
        a.onBackPressed();
        Dialog esci = ShadowDialog.getLatestDialog();
        assertNotSame(a.dialogLoginApp, esci);
        assertTrue(esci.isShowing());
        clic(esci, R.id.dialogButtonNO);
        assertFalse(esci.isShowing());
        assertEquals(25, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void bloccoPasswordErrataPoiGiustaEAvvisoRifiutato() {
        // The lock and its password are stored before the start. A wrong password keeps the dialog
        // with a toast, and the right one closes it. Because the refused service returns no
        // notice, the lock dialog stays the latest and the stored notice choice is unchanged.
        RuntimeEnvironment.getApplication().getSharedPreferences("ImpostazioniTargafree", Context.MODE_PRIVATE).edit()
                .putString("BloccoAttivo", "true").putString("BloccoPassword", "4321")
                .putString("targaFreeAvvisi", "AV7").commit();
        Avvio a = avvia();
        a.new BlockPasswordDialog().open();
        AlertDialog blocco = ShadowAlertDialog.getLatestAlertDialog();
        EditText password = blocco.findViewById(R.id.password1);
        password.setText("1234");
        clic(blocco, R.id.Ok);
        assertEquals("Password non corretta", ShadowToast.getTextOfLatestToast());
        assertTrue(blocco.isShowing());

        password.setText("4321");
        clic(blocco, R.id.Ok);
        assertFalse(blocco.isShowing());
        // the notice comes from the licence service, which refuses: no notice, the stored choice is kept
        assertTrue(ShadowDialog.getLatestDialog() == blocco);
        assertEquals("AV7", prefs("targaFreeAvvisi"));
    }
}
