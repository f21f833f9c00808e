/*
 * Checks three small screens that read and write static Configurazione fields. Account shows the
 * subscription fields and colours the expiry date by comparing it with today. The links screen
 * opens a browser intent. The ACI WebView sets AvvioLoginAci only when a page other than the login
 * page finishes loading; Impostazioni reads that flag on return and clears it. @After empties
 * those fields so later tests start with no user and no login flag.
 */
package com.calmevio.targafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

// Account, Web4_link_esteri and WebViewAciSpace, as Avvio and Impostazioni open them.
@RunWith(AppRunner.class)
public class SchermiPiccoliTest {

    @After
    public void azzera() {
        Configurazione.NomeUtenteAbbonamento = "";
        Configurazione.CodiceAttivazione = "";
        Configurazione.DataScadenzaAbbonamento = "";
        Configurazione.DataRinnovoAbbonamento = "";
        Configurazione.AvvioLoginAci = false;
    }

    private static String giorno(int giorniDaOggi) {
        // Dates are computed relative to today in dd/MM/yyyy, so the expiry tests hold on any run
        // day. For example, +5 is still valid and -1 expired yesterday.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, giorniDaOggi);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(c.getTime());
    }

    private static Account account(String scadenza, String rinnovo) {
        // The fields are set before the screen is built because Account reads them during setup.
        Configurazione.NomeUtenteAbbonamento = "mario rossi";
        Configurazione.CodiceAttivazione = "MARIOROSSI537";
        Configurazione.DataScadenzaAbbonamento = scadenza;
        Configurazione.DataRinnovoAbbonamento = rinnovo;
        return Robolectric.buildActivity(Account.class).setup().get();
    }

    private static int coloreData(TextView t) {
        Spanned s = (Spanned) t.getText();
        // Takes the last colour span over the whole line, the one on the date, with alpha masked
        // off.
        ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor() & 0xFFFFFF;
    }

    private static String testo(Account a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void accountInProvaValido() {
        String scadenza = giorno(5);
        Account a = account(scadenza, "");
        assertEquals("Utente: mario rossi", testo(a, R.id.nomeUtente));
        assertEquals("Codice Attivazione: MARIOROSSI537", testo(a, R.id.codiceAttivazione));
        assertEquals("Data Scadenza: " + scadenza, testo(a, R.id.dataScadenza));
        assertEquals(0x00C000, coloreData((TextView) a.findViewById(R.id.dataScadenza)));
        // An empty renewal date is shown as the trial period rather than a blank.
        assertEquals("Data Rinnovo: Periodo di Prova", testo(a, R.id.dataRinnovo));
    }

    @Test
    public void accountAbbonamentoScaduto() {
        String scadenza = giorno(-1);
        Account a = account(scadenza, "01/02/2024");
        assertEquals("Data Scadenza: " + scadenza + " Scaduto", testo(a, R.id.dataScadenza));
        assertEquals(0xFF0000, coloreData((TextView) a.findViewById(R.id.dataScadenza)));
        assertEquals("Data Rinnovo: 01/02/2024", testo(a, R.id.dataRinnovo));
    }

    @Test
    public void accountSenzaCodiceAttivazione() {
        // With no activation code, only the code line stays visible, showing its placeholder text.
        Account a = Robolectric.buildActivity(Account.class).setup().get();
        assertEquals("Nessun Codice Attivazione attivo", testo(a, R.id.codiceAttivazione));
        assertEquals(View.GONE, a.findViewById(R.id.nomeUtente).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.dataScadenza).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.dataRinnovo).getVisibility());
    }

    @Test
    public void linkEsteroApreLaPaginaNelBrowser() {
        Web4_link_esteri w = Robolectric.buildActivity(Web4_link_esteri.class).setup().get();
        w.findViewById(R.id.linkPolonia).performClick();
        Intent i = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://historiapojazdu.gov.pl/strona-glowna", i.getDataString());
    }

    @Test
    public void loginAciImpostaLoginOkInImpostazioni() {
        ActivityController<Impostazioni> imp = Robolectric.buildActivity(Impostazioni.class).setup();
        imp.get().findViewById(R.id.LoginAciSpace).performClick();
        Intent avvio = shadowOf(imp.get()).getNextStartedActivity();
        assertEquals(WebViewAciSpace.class.getName(), avvio.getComponent().getClassName());
        // Impostazioni is paused and stopped, as when the WebView covers it, so
        // restart().start().resume() later replays coming back to it.
        imp.pause().stop();

        // Built from the intent Impostazioni actually sent, so the extras it passes reach the
        // WebView screen.
        WebViewAciSpace aci = Robolectric.buildActivity(WebViewAciSpace.class, avvio).setup().get();
        WebView web = aci.findViewById(R.id.webViewAci);
        assertEquals("https://aci-space.example/login", shadowOf(web).getLastLoadedUrl());
        // The login page itself, also after a wrong password, is not the login.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://aci-space.example/login?errore=1");
        assertFalse(aci.isFinishing());
        assertFalse(Configurazione.AvvioLoginAci);

        // Any finished page away from the login URL counts as logged in: the screen closes and
        // sets the flag.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://aci-space.example/home");
        assertTrue(aci.isFinishing());
        assertTrue(Configurazione.AvvioLoginAci);

        // Coming back shows LOGIN OK once and clears the flag, so a later resume does not show it
        // again.
        imp.restart().start().resume();
        assertEquals("LOGIN OK", ((TextView) imp.get().findViewById(R.id.textLoginAci)).getText().toString());
        assertFalse(Configurazione.AvvioLoginAci);
    }

    @Test
    public void indietroDalLoginAciNonImpostaIlLogin() {
        WebViewAciSpace aci = Robolectric.buildActivity(WebViewAciSpace.class).setup().get();
        // Back before any page loads closes the screen without setting the flag.
        aci.onBackPressed();
        assertTrue(aci.isFinishing());
        assertFalse(Configurazione.AvvioLoginAci);
    }
}
