/*
 * Robolectric tests of the Impostazioni settings screen. setUp seeds Configurazione's static
 * switches before building the activity, so the tests can check that the controls reflect them.
 * tearDown resets those statics because they outlive each test within the same JVM. After clicks,
 * the tests check three places together: the controls, the Configurazione fields and the
 * ImpostazioniTargafree shared preferences. Other tests cover reloading by Avvio, the
 * lock-password dialogs and the ACI login result shown on resume.
 */
package com.calmevio.targafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class ImpostazioniTest {

    private ActivityController<Impostazioni> controller;
    private Impostazioni a;

    @Before
    public void setUp() {
        Configurazione.CntrSuona = true;
        Configurazione.CntrDatiVeicoloFonteAci = false;
        Configurazione.BWlistNomeEnte = "COMANDO";
        // An empty captcha key makes saving untick checkBoxRubato, which the first test checks.
        Configurazione.ApiKeyCaptcha = "";
        Configurazione.CntrCaptchaMinistero = true;
        // setup() takes the activity through create, start and resume, so the controls are already
        // filled from Configurazione.
        controller = Robolectric.buildActivity(Impostazioni.class).setup();
        a = controller.get();
    }

    @After
    public void tearDown() {
        // Besides the fields seeded in setUp, this also resets those the tests change through the
        // screen: CheckA, the lock state and password, and AvvioLoginAci.
        Configurazione.CntrSuona = false;
        Configurazione.CntrDatiVeicoloFonteAci = false;
        Configurazione.BWlistNomeEnte = "";
        Configurazione.CntrCaptchaMinistero = false;
        Configurazione.CheckA = 0;
        Configurazione.BloccoAttivo = false;
        Configurazione.BloccoPass = "";
        Configurazione.AvvioLoginAci = false;
    }

    private CheckBox box(int id) {
        return (CheckBox) a.findViewById(id);
    }

    private SharedPreferences prefs() {
        // The same file and mode the screen writes; the setting keys end in _DATA_KEY, while the
        // lock keys are BloccoAttivo and BloccoPassword.
        return a.getSharedPreferences("ImpostazioniTargafree", Context.MODE_PRIVATE);
    }

    // Changes some controls and presses Salva.
    private void cambiaESalva() {
        // Each click toggles its box, so checkBox13 goes from ticked to unticked and checkBox8 the
        // other way. The name gets spaces around it so that trimming on save is tested.
        box(R.id.checkBox13).performClick();
        box(R.id.checkBox8).performClick();
        a.findViewById(R.id.radioButton2).performClick();
        ((EditText) a.findViewById(R.id.BWlistNomeEnte)).setText("  POLIZIA LOCALE ");
        a.findViewById(R.id.Salva).performClick();
    }

    @Test
    public void mostraConfigurazioneESalvaLePreferenze() {
        // The initial state mirrors setUp: CntrSuona true ticks checkBox13, and
        // CntrDatiVeicoloFonteAci false leaves checkBox8 unticked.
        assertTrue(box(R.id.checkBox13).isChecked());
        assertFalse(box(R.id.checkBox8).isChecked());
        assertTrue(box(R.id.checkBoxRubato).isChecked());
        assertEquals("COMANDO", ((EditText) a.findViewById(R.id.BWlistNomeEnte)).getText().toString());

        cambiaESalva();

        assertEquals("Dati salvati", ShadowToast.getTextOfLatestToast());
        SharedPreferences p = prefs();
        // Booleans are stored as the strings "true"/"false" and CheckA as an int, each mirrored in
        // Configurazione.
        assertEquals("false", p.getString("CntrSuona_DATA_KEY", ""));
        assertFalse(Configurazione.CntrSuona);
        // checkBox8 is saved under CntrUltimaFormalita_DATA_KEY and also drives
        // CntrDatiVeicoloFonteAci.
        assertEquals("true", p.getString("CntrUltimaFormalita_DATA_KEY", ""));
        assertTrue(Configurazione.CntrDatiVeicoloFonteAci);
        // Clicking radioButton2 gives CheckA the value 1.
        assertEquals(1, p.getInt("CheckA_DATA_KEY", -1));
        assertEquals(1, Configurazione.CheckA);
        // "  POLIZIA LOCALE " is stored and applied as "POLIZIA LOCALE".
        assertEquals("POLIZIA LOCALE", p.getString("BWlistNomeEnte_DATA_KEY", ""));
        assertEquals("POLIZIA LOCALE", Configurazione.BWlistNomeEnte);
        // captcha key empty: its box is unticked before it is stored
        assertFalse(box(R.id.checkBoxRubato).isChecked());
        assertEquals("false", p.getString("CntrApiKeyCaptcha_DATA_KEY", ""));
        assertFalse(Configurazione.CntrCaptchaMinistero);
        // no location permission: localisation stored off
        assertEquals("false", p.getString("CntrLocalizzazione_DATA_KEY", ""));
    }

    @Test
    public void impostazioniRipristinateAlRiavvioDiAvvio() {
        cambiaESalva();
        // The statics are set back to other values, so only a reload from preferences can make the
        // assertions below pass.
        Configurazione.CntrSuona = true;
        Configurazione.CntrDatiVeicoloFonteAci = false;
        Configurazione.CheckA = 0;
        Configurazione.BWlistNomeEnte = "";
        // The device ID is given a value before Avvio is built.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");

        // Building Avvio alone must restore all four saved values.
        Robolectric.buildActivity(Avvio.class).setup();

        assertFalse(Configurazione.CntrSuona);
        assertTrue(Configurazione.CntrDatiVeicoloFonteAci);
        assertEquals(1, Configurazione.CheckA);
        assertEquals("POLIZIA LOCALE", Configurazione.BWlistNomeEnte);
    }

    @Test
    public void passwordDiBloccoImpostataETolta() {
        CheckBox blocco = box(R.id.checkBoxBlocco);
        // Clicking the lock box opens a password dialog, and the box stays unticked until matching
        // passwords are saved.
        blocco.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText p1 = d.findViewById(R.id.password1), p2 = d.findViewById(R.id.password2);
        assertFalse(blocco.isChecked());
        // Checked in this order: empty fields give "Password non inserite", different ones give
        // "Password non uguali", and equal ones close the dialog and store "1234".
        d.findViewById(R.id.Salva).performClick();
        assertEquals("Password non inserite", ShadowToast.getTextOfLatestToast());
        p1.setText("1234");
        p2.setText("4321");
        d.findViewById(R.id.Salva).performClick();
        assertEquals("Password non uguali", ShadowToast.getTextOfLatestToast());
        p2.setText("1234");
        d.findViewById(R.id.Salva).performClick();
        assertFalse(d.isShowing());
        assertTrue(blocco.isChecked());
        assertTrue(Configurazione.BloccoAttivo);
        assertEquals("1234", Configurazione.BloccoPass);
        assertEquals("true", prefs().getString("BloccoAttivo", ""));
        assertEquals("1234", prefs().getString("BloccoPassword", ""));

        // Unticking asks for the current password. "0000" leaves the lock on; "1234" turns it off
        // and stores an empty password.
        blocco.performClick();
        AlertDialog d2 = ShadowAlertDialog.getLatestAlertDialog();
        EditText p = d2.findViewById(R.id.password1);
        p.setText("0000");
        d2.findViewById(R.id.Ok).performClick();
        assertEquals("Password non corretta", ShadowToast.getTextOfLatestToast());
        assertTrue(blocco.isChecked());
        assertTrue(Configurazione.BloccoAttivo);
        p.setText("1234");
        d2.findViewById(R.id.Ok).performClick();
        assertFalse(blocco.isChecked());
        assertFalse(Configurazione.BloccoAttivo);
        assertEquals("false", prefs().getString("BloccoAttivo", ""));
        assertEquals("", prefs().getString("BloccoPassword", "x"));
    }

    @Test
    public void loginAciAvviaWebViewEOnResumeMostraIlRisultato() {
        // The login button starts WebViewAciSpace.
        a.findViewById(R.id.LoginAciSpace).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewAciSpace.class.getName(), i.getComponent().getClassName());
        TextView esito = a.findViewById(R.id.textLoginAci);
        // With AvvioLoginAci false, a pause/resume must not show LOGIN OK; with it true, onResume
        // shows LOGIN OK and clears the flag.
        controller.pause().resume();
        assertNotEquals("LOGIN OK", esito.getText().toString());

        Configurazione.AvvioLoginAci = true;
        controller.pause().resume();
        assertEquals("LOGIN OK", esito.getText().toString());
        assertFalse(Configurazione.AvvioLoginAci);
    }
}
