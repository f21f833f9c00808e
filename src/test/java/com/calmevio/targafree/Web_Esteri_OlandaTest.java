/*
 * Tests the Netherlands screen: a plate search with no captcha, whose results fill data,
 * inspection and list views, some values shown with a translation. The @Before method sets the
 * authority name, cerca types the plate and presses search, and risultato adds the wait with fine.
 * The tests cover valid and expired inspections, a vehicle with no inspection, the list, the
 * history row, the clipboard, the PDF, and the short-plate, unknown-plate and server-down paths.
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


// Web_Esteri_Olanda against the publiek.vwe.nl replacement (stubs/data/olanda.txt) and the translation service.
public class Web_Esteri_OlandaTest extends ProveEstere {


    @Before
    public void ente() {
        // Applied before each test, so the tests that enable the list check share this authority
        // name.
        Configurazione.BWlistNomeEnte = "COMUNE DEMO";
    }

    /** Types the plate on the CustomKeyboard and presses its search key. */
    private static Web_Esteri_Olanda cerca(String targa) throws Exception {
        Web_Esteri_Olanda a = Robolectric.buildActivity(Web_Esteri_Olanda.class).setup().get();
        digita(a, R.id.keyboardview, a.findViewById(R.id.targa), targa);
        tasto(a, R.id.keyboardview, CustomKeyboard.CODE_RICERCA);
        return a;
    }

    private static Web_Esteri_Olanda risultato(String targa) throws Exception {
        Web_Esteri_Olanda a = cerca(targa);
        fine(a);
        return a;
    }

    @Test
    public void veicoloNotoMostraDatiRevisioneEBlackList() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        Web_Esteri_Olanda a = risultato("GV123K");
        assertEquals("GV123K", testo(a, R.id.TargaRiferimento));
        // The exact data block; the fuel value stays as the source gives it.
        assertEquals("DATI VEICOLO\nMarca: VOLKSWAGEN\nModello: GOLF\nData Immatricolazione: 12/03/2015\nData Prima Registrazione Stato: 12/03/2015"
                + "\nData Inizio Ultima Risoluzione: 05/06/2020\nCilindrata: 1395 CC\nPotenza: 90 KW\nMassa: 1205 KG\nCarburante: BENZINE", testo(a, R.id.rispostaDati));
        assertEquals("REVISIONE\nREVISIONE VALIDA\nScadenza Revisione: 12/03/2038", testo(a, R.id.rispostaWeb));
        assertTrue(testo(a, R.id.rispostaBlack).contains("NESSUNA SEGNALAZIONE"));
        assertFalse(allarme(ctx, suoni));
    }

    @Test
    public void revisioneScadutaDaAllarmeEStatoTradotto() throws Exception {
        Web_Esteri_Olanda a = risultato("85ZXR2");
        // The registration state appears as the source value and its Italian translation joined by
        // a dash, as the last data line.
        assertTrue(testo(a, R.id.rispostaDati), testo(a, R.id.rispostaDati).endsWith("Carburante: BENZINE\nRegistrazione: GEËXPORTEERD - ESPORTATO"));
        // A past expiry date turns the text to expired and sounds the alarm.
        assertEquals("REVISIONE\nREVISIONE SCADUTA\nScadenza Revisione: 01/02/2023", testo(a, R.id.rispostaWeb));
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void targaInBlackListDaAllarme() throws Exception {
        inBlackList("GV123K");
        // The plate is listed before the check is enabled, so the note must appear.
        Configurazione.CntrBlackWhiteList = true;
        Web_Esteri_Olanda a = risultato("GV123K");
        assertTrue(testo(a, R.id.rispostaBlack), testo(a, R.id.rispostaBlack).contains("PRESENTE IN BLACK LIST\nNote: veicolo rubato"));
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void controlloScrittoNelloStoricoConIndirizzo() throws Exception {
        Configurazione.CntrLocalizzazione = true;
        posizione(ctx);
        risultato("GV123K");
        String[] riga = ultimoControllo(ctx);
        assertEquals("GV123K Olanda", riga[0]);
        assertEquals(INDIRIZZO, riga[1]);
        // History data lines are joined with HTML line breaks.
        assertTrue(riga[2], riga[2].contains("<br>Marca: VOLKSWAGEN") && riga[2].contains("REVISIONE VALIDA"));
    }

    @Test
    public void copiaMetteIlControlloNegliAppunti() throws Exception {
        String clip = copia(risultato("GV123K"));
        // The header and the start of the data block are checked exactly; the rest is checked by
        // contains and by the ending.
        assertTrue(clip, clip.startsWith("CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: OLANDA\n\nTARGA GV123K\n\nDATI VEICOLO\nMarca: VOLKSWAGEN"));
        assertTrue(clip, clip.contains("\n\nREVISIONE\nREVISIONE VALIDA") && clip.endsWith("\n\n by Targ@link"));
    }

    @Test
    public void pdfSalvatoECondiviso() throws Exception {
        Web_Esteri_Olanda a = risultato("GV123K");
        pdf(a, "GV123K_Olanda.pdf");
        // a new search: Condividi writes and sends the new plate's PDF
        digita(a, R.id.keyboardview, a.findViewById(R.id.targa), "85ZXR2");
        tasto(a, R.id.keyboardview, CustomKeyboard.CODE_RICERCA);
        // The second search must finish before sharing, so the PDF is built from the new result.
        fine(a);
        // The shared file must carry the second plate's name, not the first.
        condiviso(a, "85ZXR2_Olanda.pdf");
    }

    @Test
    public void veicoloSenzaRevisioneSenzaSezioneRevisione() throws Exception {
        Web_Esteri_Olanda a = risultato("FZ218B");
        assertTrue(testo(a, R.id.rispostaDati), testo(a, R.id.rispostaDati).startsWith("DATI VEICOLO\nMarca: PIAGGIO\nModello: ZIP"));
        // A vehicle with no inspection record leaves the inspection view fully empty, heading
        // included.
        assertEquals("", testo(a, R.id.rispostaWeb));
    }

    @Test
    public void veicoloSconosciuto() throws Exception {
        Web_Esteri_Olanda a = risultato("XX999X");
        // Checked with contains, so only the not-found phrase is fixed, not the whole message.
        assertTrue(testo(a, R.id.risposta).contains("Nessun Dato trovato"));
        assertEquals("", testo(a, R.id.rispostaDati) + testo(a, R.id.rispostaWeb));
    }

    @Test
    public void targaCortaNonAvviaLaRicerca() throws Exception {
        // A three-character plate is too short: a toast appears and no dialog is created.
        cerca("GV1");
        assertEquals("Inserire Targa", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverSpentoErroreServer() throws Exception {
        Stubs.stop();
        try {
            Web_Esteri_Olanda a = risultato("GV123K");
            // Checked with contains, so extra text around the error message does not fail the
            // test.
            assertTrue(testo(a, R.id.risposta).contains("Errore Server"));
        } finally {
            // Restarted in finally so later tests still have the shared server.
            Stubs.start();
        }
    }

    @Test
    public void posizioneFermataInPausaERipresa() {
        posizioneFinoAllaPausa(Web_Esteri_Olanda.class);
    }
}
