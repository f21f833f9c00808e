package com.calmevio.targafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

// Web_Esteri_Bulgaria against stubs/ (rta.government.bg with its captcha, the B/W list), started directly (Avvio opens it
// only with a valid licence); the plate typed on its f_2 keyboard, the captcha code read from what the server issued.
@RunWith(AppRunner.class)
public class Web_Esteri_BulgariaTest extends EsteriBase {

    private Dialog attesa;

    /** Types the plate, presses search and waits for the captcha dialog (null if none came). */
    private Dialog cerca(Web_Esteri_Bulgaria a, String targa) throws Exception {
        digita(a, R.id.targa, targa);
        tasti(a).onKey(f_2.CODE_RICERCA, null);
        attesa = ShadowDialog.getLatestDialog();
        return prossimoCaptcha(attesa);
    }

    private Dialog prossimoCaptcha(Dialog prima) {
        Stubs.idleUntil(() -> ShadowDialog.getLatestDialog() != prima || !attesa.isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        return d != prima && d.isShowing() ? d : null;
    }

    private static String codice() throws Exception {
        return Files.readString(Path.of("target/stubs/captcha-bulgaria.txt")).trim();
    }

    private static void scrivi(Dialog captcha, String codice) {
        ((EditText) captcha.findViewById(R.id.captcha)).setText(codice);
        captcha.findViewById(R.id.ok).performClick();
    }

    /** The whole check with the right code. */
    private Web_Esteri_Bulgaria verifica(Web_Esteri_Bulgaria a, String targa) throws Exception {
        Dialog captcha = cerca(a, targa);
        assertNotNull(((ImageView) captcha.findViewById(R.id.imageView)).getDrawable());
        scrivi(captcha, codice());
        Stubs.idleUntil(() -> !attesa.isShowing());
        return a;
    }

    private static Web_Esteri_Bulgaria schermo() {
        return Robolectric.buildActivity(Web_Esteri_Bulgaria.class).setup().get();
    }

    @Test
    public void captchaGiustoRevisioneValidaBlackWhiteListEIndirizzo() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        Configurazione.BWlistNomeEnte = "ALTRO ENTE";
        Web_Esteri_Bulgaria a = verifica(conPosizione(Web_Esteri_Bulgaria.class), "CA1234AB");
        assertEquals("REVISIONE\nREVISIONE VALIDA\nScadenza: 15.03.2099\nTelaio (vin): WVWZZZ1JZXW000001\nTarga: CA1234AB",
                testo(a, R.id.rispostaWeb));
        assertEquals(VERDE, colore(a, R.id.rispostaWeb, "REVISIONE VALIDA"));
        assertEquals("BLACK & WHITE LIST\nNESSUNA SEGNALAZIONE", testo(a, R.id.rispostaBlack));
        assertEquals(VERDE_NESSUNA, colore(a, R.id.rispostaBlack, "NESSUNA SEGNALAZIONE"));
        assertFalse(allarme(a));
        String[] riga = ultimaRiga();
        assertEquals("CA1234AB Bulgaria", riga[0]);
        assertEquals(INDIRIZZO, riga[1]);
        assertTrue(riga[2], riga[2].contains("REVISIONE VALIDA") && riga[2].contains("Telaio (vin): WVWZZZ1JZXW000001")
                && riga[2].contains("NESSUNA SEGNALAZIONE"));
    }

    @Test
    public void captchaSbagliatoNeChiedeUnAltro() throws Exception {
        Web_Esteri_Bulgaria a = schermo();
        Dialog primo = cerca(a, "CA1234AB");
        String primoCodice = codice();
        scrivi(primo, "0000");
        Dialog secondo = prossimoCaptcha(primo);
        assertNotNull(secondo);
        assertFalse(primo.isShowing());
        assertNotEquals(primoCodice, codice());
        assertEquals("(nascosto)", testo(a, R.id.rispostaWeb));
        assertNull(ultimaRiga());
        // the first code is spent: only the new one is accepted
        scrivi(secondo, codice());
        Stubs.idleUntil(() -> !attesa.isShowing());
        assertTrue(testo(a, R.id.rispostaWeb).startsWith("REVISIONE\nREVISIONE VALIDA"));
        assertEquals("CA1234AB Bulgaria", ultimaRiga()[0]);
    }

    @Test
    public void revisioneScadutaInRossoSuonaEVibra() throws Exception {
        Web_Esteri_Bulgaria a = verifica(schermo(), "PB5678CT");
        assertEquals("REVISIONE\nREVISIONE SCADUTA\nScadenza: 20.08.2024\nTelaio (vin): VF1LM1B0H31234567\nTarga: PB5678CT",
                testo(a, R.id.rispostaWeb));
        assertEquals(ROSSO, colore(a, R.id.rispostaWeb, "20.08.2024"));
        assertTrue(allarme(a));
    }

    @Test
    public void blackListSuonaEVibra() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        Configurazione.BWlistNomeEnte = "COMUNE DEMO";
        Web_Esteri_Bulgaria a = verifica(schermo(), "CA1234AB");
        assertEquals(ROSSO, colore(a, R.id.rispostaBlack, "PRESENTE IN BLACK LIST"));
        assertTrue(testo(a, R.id.rispostaBlack).contains("Note: targa estera da verificare\nData Registrazione: 2024-6-10"));
        assertTrue(allarme(a));
    }

    @Test
    public void copiaNegliAppunti() throws Exception {
        Web_Esteri_Bulgaria a = verifica(schermo(), "CA1234AB");
        assertEquals("CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: BULGARIA\n\nTARGA CA1234AB\n\nREVISIONE\nREVISIONE VALIDA"
                + "\nScadenza: 15.03.2099\nTelaio (vin): WVWZZZ1JZXW000001\nTarga: CA1234AB\n\n\n\n by Targ@link", copia(a));
    }

    @Test
    public void pdfSalvatoECondiviso() throws Exception {
        String testo = pdf(verifica(schermo(), "CA1234AB"), "CA1234AB_Bulgaria.pdf");
        assertTrue(testo, testo.contains("Numero TARGA CA1234AB Bulgaria") && testo.contains("REVISIONE VALIDA"));
    }

    @Test
    public void targaNonTrovata() throws Exception {
        Web_Esteri_Bulgaria a = verifica(schermo(), "CB9999XX");
        assertEquals("REVISIONE\nDati non presenti in archivio", testo(a, R.id.rispostaWeb));
        assertFalse(allarme(a));
        assertEquals("CB9999XX Bulgaria", ultimaRiga()[0]);
    }

    @Test
    public void targaCortaNonCerca() throws Exception {
        Web_Esteri_Bulgaria a = schermo();
        digita(a, R.id.targa, "CA1");
        cerca(a);
        assertEquals("Inserire Targa", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverSpentoServizioNonDisponibile() throws Exception {
        Stubs.stop();
        try {
            Web_Esteri_Bulgaria a = schermo();
            assertNull(cerca(a, "CA1234AB"));
            assertEquals("Servizio non disponibile\n", testo(a, R.id.risposta));
            assertEquals("CA1234AB Bulgaria", ultimaRiga()[0]);
        } finally {
            Stubs.start();
        }
    }
}
