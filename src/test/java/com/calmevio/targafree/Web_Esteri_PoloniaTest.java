/*
 * Drives the Polish foreign-vehicle screen end to end. Each test builds a fresh
 * Web_Esteri_Polonia, types plate, VIN and registration date through the on-screen keyboards, and
 * presses search. It then checks the result views, the history row, the clipboard or the PDF.
 * Static Configurazione flags are set per test, and wherever a test stops the server it restarts
 * it in a finally block.
 */
package com.calmevio.targafree;

import static com.calmevio.targafree.ProveEstere.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


// Web_Esteri_Polonia against the historiapojazdu.gov.pl replacement (stubs/data/polonia.txt).
public class Web_Esteri_PoloniaTest extends ProveEstere {

    /**
     * Seventeen-character VIN reused by most tests; the incomplete-input test types only its first
     * three letters to get the telaio warning.
     */
    private static final String VIN_FIAT = "ZFA19900001234567";

    @Before
    public void ente() {
        // Configurazione fields are static, so this name, set before every test, stays in effect
        // until something changes it.
        Configurazione.BWlistNomeEnte = "COMUNE DEMO";
    }

    /** Types plate and VIN on the letters keyboard, the date on the numbers one, and presses its search key. */
    private static Web_Esteri_Polonia cerca(String targa, String telaio, String data) throws Exception {
        Web_Esteri_Polonia a = Robolectric.buildActivity(Web_Esteri_Polonia.class).setup().get();
        digita(a, R.id.keyboardview, a.findViewById(R.id.targa), targa);
        digita(a, R.id.keyboardview, a.findViewById(R.id.telaio), telaio);
        digita(a, R.id.keyboardview1, a.findViewById(R.id.dataImmatricolazione), data);
        // The search key is sent through keyboardview1, the keyboard the date was just typed on,
        // not the letters one.
        tasto(a, R.id.keyboardview1, CustomKeyboard.CODE_RICERCA);
        return a;
    }

    /**
     * Search followed by fine, so callers inspect the screen only after that step; cerca alone is
     * used where no result is expected.
     */
    private static Web_Esteri_Polonia risultato(String targa, String telaio, String data) throws Exception {
        Web_Esteri_Polonia a = cerca(targa, telaio, data);
        fine(a);
        return a;
    }

    @Test
    public void veicoloNotoMostraDatiRevisioniEBlackList() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        Web_Esteri_Polonia a = risultato("WX12345", VIN_FIAT, "15/03/2012");
        assertEquals("WX12345", testo(a, R.id.TargaRiferimento));
        assertEquals("DATI VEICOLO\nMarca Veicolo: FIAT PUNTO\nTarga: WX12345\nTelaio: " + VIN_FIAT + "\nData Immatricolazione: 15/03/2012"
                + "\nAnno di produzione: 2012\nAssicurazione: valida\nRevisione: valida\nUltima lettura del contachilometri (km): 123456km"
                + "\nStato Veicolo: registrato\nData Registrazione Certificato: 15/03/2012\nData Emissione: 15/03/2012\nCilindrata: 1368 cm3"
                + "\nPotenza: 57 kW\nAlimentazione: benzina\nPosti a Sedere: 5\nMassa Veicolo: 1050 kg\nMassa Rimorchiabile: 1000 kg", testo(a, R.id.rispostaWeb));
        assertEquals("DATI REVISIONE\nData Effettuazione Revisione: 14/03/2019\nData Scadenza Revisione: 14/03/2020\n\n"
                + "Data Effettuazione Revisione: 12/03/2024\nData Scadenza Revisione: 12/03/2038\n", testo(a, R.id.rispostaRevisione));
        assertTrue(testo(a, R.id.rispostaBlack).contains("NESSUNA SEGNALAZIONE"));
        // Concatenating the three inputs checks in one assertion that every field was emptied
        // after a successful search.
        assertEquals("", testo(a, R.id.targa) + testo(a, R.id.telaio) + testo(a, R.id.dataImmatricolazione));
        assertFalse(allarme(ctx, suoni));
    }

    @Test
    public void ultimaRevisioneScadutaDaAllarme() throws Exception {
        // The black-list flag is not set here, so the alarm asserted below goes with the last
        // revision entry, whose expiry is 09/05/2022.
        Web_Esteri_Polonia a = risultato("KR9876A", "WF0XXXGCDX1234567", "20/06/2010");
        String dati = testo(a, R.id.rispostaWeb);
        assertTrue(dati, dati.contains("Revisione: nessuna informazione valida sulla revisione") && dati.contains("Alimentazione: diesel"));
        assertTrue(testo(a, R.id.rispostaRevisione).endsWith("Data Scadenza Revisione: 09/05/2022\n"));
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void targaInBlackListDaAllarme() throws Exception {
        // The plate is listed, and the flag turned on, before the screen is built, so the first
        // search already finds it.
        inBlackList("WX12345");
        Configurazione.CntrBlackWhiteList = true;
        Web_Esteri_Polonia a = risultato("WX12345", VIN_FIAT, "15/03/2012");
        assertTrue(testo(a, R.id.rispostaBlack), testo(a, R.id.rispostaBlack).contains("PRESENTE IN BLACK LIST\nNote: veicolo rubato"));
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void controlloScrittoNelloStoricoConIndirizzo() throws Exception {
        Configurazione.CntrLocalizzazione = true;
        posizione(ctx);
        risultato("WX12345", VIN_FIAT, "15/03/2012");
        String[] riga = ultimoControllo(ctx);
        assertEquals("WX12345 Polonia", riga[0]);
        assertEquals(INDIRIZZO, riga[1]);
        // The stored record separates lines with <br> and keeps the double space in "FIAT  PUNTO",
        // while the screen text shows "FIAT PUNTO" with one space.
        assertTrue(riga[2], riga[2].contains("<br>Marca Veicolo: FIAT  PUNTO<br>Targa: WX12345") && riga[2].contains("DATI REVISIONE"));
    }

    @Test
    public void copiaMetteIlControlloNegliAppunti() throws Exception {
        String clip = copia(risultato("WX12345", VIN_FIAT, "15/03/2012"));
        // The clipboard text wraps the screen sections between a fixed heading with country and
        // plate and a trailing signature line.
        assertTrue(clip, clip.startsWith("CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: POLONIA\n\nTARGA WX12345\n\nDATI VEICOLO\nMarca Veicolo: FIAT PUNTO"));
        assertTrue(clip, clip.contains("\n\nDATI REVISIONE\n") && clip.endsWith("\n\n by Targ@link"));
    }

    @Test
    public void pdfSalvatoECondiviso() throws Exception {
        pdf(risultato("WX12345", VIN_FIAT, "15/03/2012"), "WX12345_Polonia.pdf");
    }

    @Test
    public void veicoloSconosciuto() throws Exception {
        // Same plate and VIN as the known vehicle but a date one day later, 16/03/2012, so the
        // date is part of what must match; both data views stay empty.
        Web_Esteri_Polonia a = risultato("WX12345", VIN_FIAT, "16/03/2012");
        assertEquals("VEICOLO NON TROVATO\n", testo(a, R.id.risposta));
        assertEquals("", testo(a, R.id.rispostaWeb) + testo(a, R.id.rispostaRevisione));
    }

    @Test
    public void campiIncompletiNonAvvianoLaRicerca() throws Exception {
        // Each call builds a new screen with one field short: an empty plate, a three-character
        // VIN, then a nine-character date; each gets its own toast.
        cerca("", VIN_FIAT, "15/03/2012");
        assertEquals("Inserire Targa", ShadowToast.getTextOfLatestToast());
        cerca("WX12345", "ZFA", "15/03/2012");
        assertEquals("Inserire Telaio", ShadowToast.getTextOfLatestToast());
        cerca("WX12345", VIN_FIAT, "15/03/201");
        assertEquals("Inserire Data Immatricolazione", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverSpentoErroreServer() throws Exception {
        // The server is stopped inside the test and restarted in finally, so a failing assertion
        // cannot leave it down for the tests that follow.
        Stubs.stop();
        try {
            Web_Esteri_Polonia a = risultato("WX12345", VIN_FIAT, "15/03/2012");
            assertTrue(testo(a, R.id.risposta).contains("Errore Server"));
        } finally {
            Stubs.start();
        }
    }

    @Test
    public void posizioneFermataInPausaERipresa() {
        posizioneFinoAllaPausa(Web_Esteri_Polonia.class);
    }
}
