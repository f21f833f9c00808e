/*
 * Drives the Bulgaria foreign-vehicle screen under Robolectric through its captcha-gated plate
 * search. It checks the inspection text, the black/white list text, the alarm, the history row,
 * the clipboard text, the PDF and the failure paths. cerca builds the activity, types the plate
 * and presses search. captchaDopo then waits for the captcha dialog, codice reads the code the
 * stub server wrote to disk, and scrivi submits it. risultato chains these into one successful
 * search. State shared between tests lives in the static Configurazione fields each test sets and
 * in the stub server.
 */
package com.calmevio.targafree;

import static com.calmevio.targafree.ProveEstere.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

// Web_Esteri_Bulgaria against the rta.government.bg replacement (captcha per session, stubs/data/bulgaria.txt) and the
// B/W list; the plate typed on its CustomKeyboard, the captcha typed from the code the server issued.
public class Web_Esteri_BulgariaTest extends ProveEstere {


    /**
     * Builds a fresh activity through its whole lifecycle and enters the plate key by key on the
     * custom keyboard, as a user would. It returns right after pressing search without waiting, so
     * callers must wait for the captcha or the result themselves.
     */
    private static Web_Esteri_Bulgaria cerca(String targa) throws Exception {
        Web_Esteri_Bulgaria a = Robolectric.buildActivity(Web_Esteri_Bulgaria.class).setup().get();
        digita(a, R.id.keyboardview, a.findViewById(R.id.targa), targa);
        tasto(a, R.id.keyboardview, CustomKeyboard.CODE_RICERCA);
        return a;
    }

    /** The dialog shown after {@code prima}: a captcha, or null when the search ended without one. */
    private static Dialog captchaDopo(Web_Esteri_Bulgaria a, Dialog prima) {
        // The wait ends on whichever comes first: a dialog other than prima, or the progress
        // dialog closing. The second condition stops the wait when the search ends without a
        // captcha, for example with the server stopped.
        Stubs.idleUntil(() -> ShadowDialog.getLatestDialog() != prima || !a.pDialog1.isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog counts only if it is new and still showing; otherwise null is returned, which
        // the server-down test asserts.
        return d != prima && d.isShowing() ? d : null;
    }

    private static String codice() throws Exception {
        // Read again on every call because the stub server issues a new code for each captcha. A
        // value read before a rejected attempt therefore differs from one read after it.
        return Files.readString(Path.of("target/stubs/captcha-bulgaria.txt")).trim();
    }

    private static void scrivi(Dialog captcha, String codice) {
        ((EditText) captcha.findViewById(R.id.captcha)).setText(codice);
        // Clicking OK is what hands the typed code to the activity; setting the text alone submits
        // nothing.
        captcha.findViewById(R.id.ok).performClick();
    }

    /** Search, the captcha image, the right code, the result. */
    private static Web_Esteri_Bulgaria risultato(String targa) throws Exception {
        Web_Esteri_Bulgaria a = cerca(targa);
        Dialog captcha = captchaDopo(a, a.pDialog1);
        // The captcha dialog must show an image before the code is typed; an empty image view
        // fails here.
        assertNotNull(((ImageView) captcha.findViewById(R.id.imageView)).getDrawable());
        scrivi(captcha, codice());
        // Comes only after the code is submitted, so the callers' assertions look at the completed
        // search.
        fine(a);
        return a;
    }

    @Test
    public void captchaGiustoRevisioneValidaEBlackWhiteList() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        // The same plate is listed under the authority name used in targaInBlackListDaAllarme;
        // under this name it has no entry, so the list text reports nothing and no alarm sounds.
        Configurazione.BWlistNomeEnte = "ALTRO ENTE";
        Web_Esteri_Bulgaria a = risultato("CA1234AB");
        assertEquals("CA1234AB", testo(a, R.id.TargaRiferimento));
        assertEquals("REVISIONE\nREVISIONE VALIDA\nScadenza: 15.03.2099\nTelaio (vin): WVWZZZ1JZXW000001\nTarga: CA1234AB",
                testo(a, R.id.rispostaWeb));
        assertEquals("BLACK & WHITE LIST\nNESSUNA SEGNALAZIONE", testo(a, R.id.rispostaBlack));
        assertFalse(allarme(ctx, suoni));
    }

    @Test
    public void captchaSbagliatoNeChiedeUnAltro() throws Exception {
        Web_Esteri_Bulgaria a = cerca("CA1234AB");
        Dialog primo = captchaDopo(a, a.pDialog1);
        String primoCodice = codice();
        // A code the server did not issue: the next wait must find a second captcha, the result
        // must stay empty and the progress dialog must stay up.
        scrivi(primo, "0000");
        Dialog secondo = captchaDopo(a, primo);
        assertNotNull(secondo);
        // The rejected try made the server replace its code, so the file now holds a different
        // value.
        assertNotEquals(primoCodice, codice());
        assertEquals("", testo(a, R.id.rispostaWeb));
        assertTrue(a.pDialog1.isShowing());
        scrivi(secondo, codice());
        fine(a);
        assertTrue(testo(a, R.id.rispostaWeb).startsWith("REVISIONE\nREVISIONE VALIDA"));
    }

    @Test
    public void revisioneScadutaDaAllarme() throws Exception {
        // This plate's record has an expiry date in the past, so the text reads expired and the
        // alarm must sound.
        Web_Esteri_Bulgaria a = risultato("PB5678CT");
        assertEquals("REVISIONE\nREVISIONE SCADUTA\nScadenza: 20.08.2024\nTelaio (vin): VF1LM1B0H31234567\nTarga: PB5678CT",
                testo(a, R.id.rispostaWeb));
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void targaInBlackListDaAllarme() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        Configurazione.BWlistNomeEnte = "COMUNE DEMO";
        Web_Esteri_Bulgaria a = risultato("CA1234AB");
        // The first argument prints the whole list text if the check fails.
        assertTrue(testo(a, R.id.rispostaBlack), testo(a, R.id.rispostaBlack).contains("PRESENTE IN BLACK LIST\nNote: targa estera da verificare"));
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void controlloScrittoNelloStoricoConIndirizzo() throws Exception {
        Configurazione.CntrLocalizzazione = true;
        // Location has to be enabled and a position supplied before the search for the history row
        // to carry INDIRIZZO.
        posizione(ctx);
        risultato("CA1234AB");
        // The latest history row: element 0 is plate plus country, 1 the address, 2 the result
        // text.
        String[] riga = ultimoControllo(ctx);
        assertEquals("CA1234AB Bulgaria", riga[0]);
        assertEquals(INDIRIZZO, riga[1]);
        assertTrue(riga[2], riga[2].contains("REVISIONE VALIDA") && riga[2].contains("Telaio (vin): WVWZZZ1JZXW000001"));
    }

    @Test
    public void copiaMetteIlControlloNegliAppunti() throws Exception {
        // The exact clipboard text: a header, the country, the plate, the inspection block, then
        // blank lines and the footer.
        assertEquals("CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: BULGARIA\n\nTARGA CA1234AB\n\nREVISIONE\nREVISIONE VALIDA"
                + "\nScadenza: 15.03.2099\nTelaio (vin): WVWZZZ1JZXW000001\nTarga: CA1234AB\n\n\n\n by Targ@link", copia(risultato("CA1234AB")));
    }

    @Test
    public void pdfSalvatoECondiviso() throws Exception {
        Web_Esteri_Bulgaria a = risultato("CA1234AB");
        pdf(a, "CA1234AB_Bulgaria.pdf");
        // a new search: Condividi writes and sends the new plate's PDF
        digita(a, R.id.keyboardview, a.findViewById(R.id.targa), "PB5678CT");
        tasto(a, R.id.keyboardview, CustomKeyboard.CODE_RICERCA);
        // The second search skips the image check and goes straight to entering the issued code.
        scrivi(captchaDopo(a, a.pDialog1), codice());
        fine(a);
        // The shared file must carry the second plate's name, so the PDF is made again for the new
        // result rather than reusing the saved one.
        condiviso(a, "PB5678CT_Bulgaria.pdf");
    }

    @Test
    public void captchaChiusoConIndietroFinisceLaRicerca() throws Exception {
        Web_Esteri_Bulgaria a = cerca("CA1234AB");
        // Backing out of the captcha must end the search; the progress dialog is expected to be
        // closed afterwards, not left waiting for a code.
        captchaDopo(a, a.pDialog1).onBackPressed();
        fine(a);
        assertFalse(a.pDialog1.isShowing());
    }

    @Test
    public void veicoloSconosciuto() throws Exception {
        Web_Esteri_Bulgaria a = risultato("CB9999XX");
        // An unknown plate still gets an inspection heading with a not-in-archive line, and it is
        // still written to history.
        assertEquals("REVISIONE\nDati non presenti in archivio", testo(a, R.id.rispostaWeb));
        assertEquals("CB9999XX Bulgaria", ultimoControllo(ctx)[0]);
    }

    @Test
    public void targaCortaNonAvviaLaRicerca() throws Exception {
        // A three-character plate is refused before any request: a toast appears and no dialog is
        // created at all.
        cerca("CA1");
        assertEquals("Inserire Targa", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverSpentoServizioNonDisponibile() throws Exception {
        // Stopping the shared stub server would break every later test, so the finally block
        // restarts it even when an assertion fails.
        Stubs.stop();
        try {
            Web_Esteri_Bulgaria a = cerca("CA1234AB");
            // With no server no captcha appears; captchaDopo returns null because the progress
            // dialog closed instead.
            assertNull(captchaDopo(a, a.pDialog1));
            assertEquals("Servizio non disponibile\n", testo(a, R.id.risposta));
        } finally {
            Stubs.start();
        }
    }

    @Test
    public void posizioneFermataInPausaERipresa() {
        // Runs the shared location-pause check from ProveEstere against this screen's class.
        posizioneFinoAllaPausa(Web_Esteri_Bulgaria.class);
    }
}
