/*
 * Exercises the Romanian foreign-vehicle screen over both web services and both request types.
 * Each test picks service and request type, types the identifiers and presses search. It then
 * answers the captcha dialog with the right or a wrong code. Finally it checks the result text,
 * the colour of dates, the alarm, the history row, the clipboard and the PDF. A wrong code must be
 * followed by a different dialog, which is why captcha takes the previous one as an argument.
 */
package com.calmevio.targafree;

import static com.calmevio.targafree.ProveEstere.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

// Web_Esteri_Romania against the stub sites prog.rarom.ro (SERVIZIO WEB 1) and www.rarom.ro (SERVIZIO WEB 2), whose
// captcha code (issued per session) the test reads from target/stubs/captcha-romania.txt and types on the dialog's keys.
public class Web_Esteri_RomaniaTest extends ProveEstere {

    private static final String DACIA = "UU1LSDAAH45678901", FORD = "WF0AXXWPMA1234567";
    /**
     * Button ids indexed by digit value, so CIFRE[c - '0'] turns a code character into its key:
     * '7' gives index 7, R.id.sette. Only digit characters map to a button.
     */
    private static final int[] CIFRE = {R.id.zero, R.id.uno, R.id.due, R.id.tre, R.id.quattro, R.id.cinque, R.id.sei,
            R.id.sette, R.id.otto, R.id.nove};
    /**
     * Replaced by every cerca, so in tests that search twice the later assertions read the second
     * screen.
     */
    private Web_Esteri_Romania a;

    /** Opens the screen on a service (0 WEB 1, 1 WEB 2) and a request type (0 VIN, 1 CIV), then types on CustomKeyboard. */
    private void cerca(int servizio, int richiesta, String civ, String vin) throws Exception {
        a = Robolectric.buildActivity(Web_Esteri_Romania.class).setup().get();
        a.tipoServizioWeb.setSelection(servizio);
        a.tipoRichiesta.setSelection(richiesta);
        // Runs the main-thread work left pending by the two setSelection calls before any field is
        // typed.
        shadowOf(Looper.getMainLooper()).idle();
        // A null identifier leaves that field untouched, which is how VIN-only and CIV-only
        // requests are built.
        if (civ != null) digita(a, R.id.keyboardview, a.civ, civ);
        if (vin != null) digita(a, R.id.keyboardview, a.telaio, vin);
        tasto(a, R.id.keyboardview, CustomKeyboard.CODE_RICERCA);
    }

    /** Waits for a new captcha dialog, types the issued code (or a wrong one) and presses ok. */
    private Dialog captcha(Dialog precedente, boolean giusto) throws Exception {
        Stubs.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The d != precedente check keeps a retry from matching the dialog that just rejected
            // the code; the R.id.captcha check skips any other dialog.
            return d != null && d != precedente && d.isShowing() && d.findViewById(R.id.captcha) != null;
        });
        Dialog d = ShadowDialog.getLatestDialog();
        // The captcha image must already be loaded into the dialog.
        assertNotNull(((ImageView) d.findViewById(R.id.imageView)).getDrawable());
        String codice = Files.readString(Paths.get("target/stubs/captcha-romania.txt"));
        // Keeps the first four characters and flips the fifth between 0 and 1, so the code is
        // always wrong by one digit. For example, 48210 becomes 48211 and 48213 becomes 48210. It
        // needs a code of at least five characters.
        if (!giusto) codice = codice.substring(0, 4) + (codice.charAt(4) == '0' ? '1' : '0');
        d.findViewById(R.id.nove).performClick();
        // A stray nine followed by cancella comes before the real digits; the expected results
        // only follow if cancella removed it.
        d.findViewById(R.id.cancella).performClick();
        for (char c : codice.toCharArray()) d.findViewById(CIFRE[c - '0']).performClick();
        d.findViewById(R.id.ok).performClick();
        return d;
    }

    /**
     * Returns the colour of the last ForegroundColorSpan covering the first character of testo,
     * with alpha masked off: 0xFF00B600 becomes 0x00B600. The text must occur and carry at least
     * one span, or the array access throws.
     */
    private static int colore(Spanned s, String testo) {
        int i = s.toString().indexOf(testo);
        ForegroundColorSpan[] spans = s.getSpans(i, i + 1, ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor() & 0xFFFFFF;
    }

    @Test
    public void web1TelaioValidoConDatiVinListaEIndirizzo() throws Exception {
        Configurazione.CntrBlackWhiteList = Configurazione.CntrLocalizzazione = true;
        Configurazione.BWlistNomeEnte = "COMUNE DEMO";
        posizione(ctx);
        cerca(0, 0, null, DACIA);
        captcha(null, true);
        fine(a);
        assertEquals("DATI VEICOLO\nMarca: DACIA\nModello: LOGAN\nAnno: 2015\nTelaio: " + DACIA, testo(a, R.id.rispostaDati));
        assertEquals("REVISIONE\nData Scadenza Revisione:\n12/05/2030", testo(a, R.id.rispostaWeb));
        // Green, 0x00B600, marks the future expiry 12/05/2030; the CIV test below expects red,
        // 0xFF0000, for 03/02/2021.
        assertEquals(0x00B600, colore(a.rispostaWeb.getText(), "12/05/2030"));
        assertEquals("BLACK & WHITE LIST\nNESSUNA SEGNALAZIONE", testo(a, R.id.rispostaBlack));
        assertFalse(allarme(ctx, suoni));
        String[] riga = ultimoControllo(ctx);
        assertEquals(DACIA + " Romania", riga[0]);
        assertEquals(INDIRIZZO, riga[1]);
        assertTrue(riga[2], riga[2].contains("Marca: DACIA") && riga[2].contains("12/05/2030") && riga[2].contains("NESSUNA SEGNALAZIONE"));
    }

    @Test
    public void web1CivScadutaDaAllarme() throws Exception {
        cerca(0, 1, "K654321", null);
        captcha(null, true);
        fine(a);
        assertEquals("REVISIONE\nData Scadenza Revisione:\n03/02/2021", testo(a, R.id.rispostaWeb));
        assertEquals(0xFF0000, colore(a.rispostaWeb.getText(), "03/02/2021"));
        assertTrue(allarme(ctx, suoni));
        assertEquals("K654321 Romania", ultimoControllo(ctx)[0]);
    }

    @Test
    public void blackListConRevisioneValidaDaAllarmeNeiDueServizi() throws Exception {
        inBlackList(DACIA);
        Configurazione.CntrBlackWhiteList = true;
        cerca(0, 0, null, DACIA);
        captcha(null, true);
        fine(a);
        // The revision stays green while the black list alone raises the alarm.
        assertEquals(0x00B600, colore(a.rispostaWeb.getText(), "12/05/2030"));
        assertTrue(testo(a, R.id.rispostaBlack), testo(a, R.id.rispostaBlack)
                .startsWith("BLACK & WHITE LIST\nPRESENTE IN BLACK LIST\nNote: veicolo rubato\nData Registrazione: "));
        assertTrue(allarme(ctx, suoni));

        // Clears the sounds recorded by the first search, so the second allarme check reflects
        // only the WEB 2 search.
        suoni.clear();
        cerca(1, 0, "J123456", DACIA);
        captcha(null, true);
        fine(a);
        assertEquals(0x00B600, colore(a.rispostaWeb.getText(), "12/05/2030"));
        assertTrue(testo(a, R.id.rispostaBlack).contains("PRESENTE IN BLACK LIST"));
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void web1CodiceSbagliatoDaUnNuovoCaptcha() throws Exception {
        cerca(0, 1, "J123456", null);
        Dialog primo = captcha(null, false);
        // A wrong code closes the first dialog before a new captcha is shown.
        assertFalse(primo.isShowing());
        captcha(primo, true);
        fine(a);
        assertEquals("REVISIONE\nData Scadenza Revisione:\n12/05/2030", testo(a, R.id.rispostaWeb));
    }

    @Test
    public void copiaEPdf() throws Exception {
        cerca(0, 1, "J123456", null);
        captcha(null, true);
        fine(a);
        assertEquals("CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: ROMANIA\n\nCIV J123456\n\n"
                + "REVISIONE\nData Scadenza Revisione:\n12/05/2030\n\n\n\n by Targ@link", copia(a));
        pdf(a, "J123456_Romania.pdf");
        String testoPdf = PdfTextExtractor.getTextFromPage(new PdfReader(new File(new CartellaPdf().Directory(a), "J123456_Romania.pdf").getPath()), 1);
        // The PDF keeps the underscore form J123456_Romania after its Numero CIV label.
        assertTrue(testoPdf, testoPdf.contains("Numero CIV J123456_Romania") && testoPdf.contains("12/05/2030"));
    }

    @Test
    public void web2TelaioECivConCaptchaSbagliatoPoiGiusto() throws Exception {
        cerca(1, 0, "J123456", DACIA);
        // The inner call answers wrongly and returns its dialog, which the outer call then waits
        // to see replaced.
        captcha(captcha(null, false), true);
        fine(a);
        assertEquals("DATI VEICOLO\nMarca: DACIA\nModello: LOGAN\nCategoria: AUTOTURISM\nCarozzeria: BERLINA\n"
                + "Carburante: BENZINA\nColore: ALB\nPosti a Sedere: 5\nTelaio: " + DACIA + "\nCIV: J123456", testo(a, R.id.rispostaDati));
        assertEquals("REVISIONE\nData Scadenza Revisione:\n12/05/2030", testo(a, R.id.rispostaWeb));
        assertFalse(allarme(ctx, suoni));
        String[] riga = ultimoControllo(ctx);
        assertEquals(DACIA + " Romania", riga[0]);
        assertTrue(riga[2], riga[2].contains("DATI VEICOLO") && riga[2].contains("Marca: DACIA"));
    }

    @Test
    public void web2ScadutaDaAllarme() throws Exception {
        cerca(1, 0, "K654321", FORD);
        captcha(null, true);
        fine(a);
        // WEB 2 reports an expired revision as the text REVISIONE SCADUTA, coloured red, instead
        // of a date.
        assertEquals("REVISIONE\nREVISIONE SCADUTA", testo(a, R.id.rispostaWeb));
        assertEquals(0xFF0000, colore(a.rispostaWeb.getText(), "REVISIONE SCADUTA"));
        assertTrue(testo(a, R.id.rispostaDati).contains("Marca: FORD"));
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void veicoloSconosciutoNeiDueServizi() throws Exception {
        cerca(0, 0, null, "ZFA19900001234567");
        captcha(null, true);
        fine(a);
        assertEquals("REVISIONE\nNessun dato trovato", testo(a, R.id.rispostaWeb));
        // WEB 2 takes the CIV as well; J123456 with the FORD VIN gives no data, although J123456
        // with DACIA does.
        cerca(1, 0, "J123456", FORD);
        captcha(null, true);
        fine(a);
        assertEquals("REVISIONE\nNessun dato trovato", testo(a, R.id.rispostaWeb));
    }

    @Test
    public void inputTroppoCorto() throws Exception {
        cerca(0, 0, null, "UU1L");
        assertEquals("Inserire Telaio", ShadowToast.getTextOfLatestToast());
        cerca(0, 1, "J123", null);
        assertEquals("Inserire Civ", ShadowToast.getTextOfLatestToast());
        // A valid VIN does not get a short CIV accepted on WEB 2.
        cerca(1, 0, "J123", DACIA);
        assertEquals("Inserire Civ", ShadowToast.getTextOfLatestToast());
        // After a rejected input the keyboard stays up and no captcha dialog has been opened.
        assertTrue(a.mCustomKeyboard.isCustomKeyboardVisible());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverSpento() throws Exception {
        Stubs.stop();
        try {
            cerca(0, 0, null, DACIA);
            // No captcha is answered: with the server stopped, the error is reached without one.
            fine(a);
            assertEquals("Errore Server sito Romania\n", testo(a, R.id.risposta));
            cerca(1, 0, "J123456", DACIA);
            fine(a);
            assertEquals("Errore Server sito Romania\n", testo(a, R.id.risposta));
        } finally {
            Stubs.start();
        }
    }

    @Test
    public void posizioneFermataInPausaERipresa() {
        posizioneFinoAllaPausa(Web_Esteri_Romania.class);
    }
}
