/*
 * Tests the Web_Esteri_Albania activity against the vehicle and list data served locally by Stubs.
 * The inherited ProveEstere helpers type on the activity's keyboard, read its text views, and
 * check the alarm, the stored check history, the clipboard text and the PDF files. Configurazione
 * switches decide whether the black and white list is queried and whether the position is
 * recorded. The entity name decides which list record the same plate shows. Each check is stored
 * under the plate followed by the country.
 */
package com.calmevio.targafree;

import static com.calmevio.targafree.ProveEstere.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;



import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

// Web_Esteri_Albania against the autorezervim.sgs.com replacement (stubs/data/albania.txt), the translation of the
// expiry month and the B/W list; plate and the VIN's last 7 characters typed on its CustomKeyboard.
public class Web_Esteri_AlbaniaTest extends ProveEstere {


    /**
     * Types both fields on the same keyboard view, then presses search without waiting, so tests
     * of rejected input can read the toast straight away.
     */
    private static Web_Esteri_Albania cerca(String targa, String vin) throws Exception {
        Web_Esteri_Albania a = Robolectric.buildActivity(Web_Esteri_Albania.class).setup().get();
        digita(a, R.id.keyboardview, a.findViewById(R.id.targa), targa);
        digita(a, R.id.keyboardview, a.findViewById(R.id.vin), vin);
        tasto(a, R.id.keyboardview, CustomKeyboard.CODE_RICERCA);
        return a;
    }

    /**
     * Adds fine(a) before returning; the tests read the result views only through this method.
     */
    private static Web_Esteri_Albania risultato(String targa, String vin) throws Exception {
        Web_Esteri_Albania a = cerca(targa, vin);
        fine(a);
        return a;
    }

    @Test
    public void veicoloNotoDatiRevisioneValidaEWhiteList() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        Configurazione.BWlistNomeEnte = "ALTRO ENTE";
        // Under ALTRO ENTE the plate shows its white list record, whose note hides it from other
        // entities. A valid revision plus a white listing raises no alarm.
        Web_Esteri_Albania a = risultato("AB123CD", "1234567");
        assertEquals("AB123CD", testo(a, R.id.TargaRiferimento));
        assertEquals("DATI VEICOLO\nMarca: FIAT\nModello: PUNTO\nTelaio: ZFA19900001234567\nTarga: AB123CD\nID Veicolo: 123456"
                + "\nTipo Veicolo: AUTOVETTURA\nNumero posti: 5\nAnno: 2015\nCarburante: DIESEL\nCilindrata: 1598\nColore: BIANCO"
                + "\nID di prenotazione: 987654\nNumero Cellulare: 0691234567\nPrefisso Cellulare: +355", testo(a, R.id.rispostaDatiVeicolo));
        assertEquals("REVISIONE\nREVISIONE VALIDA\nScadenza Revisione: 15/03/2099", testo(a, R.id.rispostaWeb));
        assertEquals("BLACK & WHITE LIST\nPRESENTE IN WHITE LIST\nNote: non visibile ad altri enti\nData Registrazione: 2024-7-1",
                testo(a, R.id.rispostaBlack));
        assertFalse(allarme(ctx, suoni));
    }

    @Test
    public void revisioneScadutaDaAllarme() throws Exception {
        // An expired revision on its own raises the alarm.
        Web_Esteri_Albania a = risultato("AA456BB", "1234321");
        assertTrue(testo(a, R.id.rispostaDatiVeicolo), testo(a, R.id.rispostaDatiVeicolo).endsWith("ID di prenotazione: 988123"));
        assertEquals("REVISIONE\nREVISIONE SCADUTA\nScadenza Revisione: 30/11/2023", testo(a, R.id.rispostaWeb));
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void targaInBlackListDaAllarme() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        Configurazione.BWlistNomeEnte = "COMUNE DEMO";
        // Under COMUNE DEMO the same plate shows its black list record, which raises the alarm
        // even though the revision is valid.
        Web_Esteri_Albania a = risultato("AB123CD", "1234567");
        assertTrue(testo(a, R.id.rispostaWeb).contains("REVISIONE VALIDA"));
        assertTrue(testo(a, R.id.rispostaBlack), testo(a, R.id.rispostaBlack).contains("PRESENTE IN BLACK LIST\nNote: veicolo segnalato"));
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void controlloScrittoNelloStoricoConIndirizzo() throws Exception {
        Configurazione.CntrLocalizzazione = true;
        posizione(ctx);
        risultato("AB123CD", "1234567");
        // The history row holds plate with country, then the address, then the result as HTML with
        // colour tags.
        String[] riga = ultimoControllo(ctx);
        assertEquals("AB123CD Albania", riga[0]);
        assertEquals(INDIRIZZO, riga[1]);
        assertTrue(riga[2], riga[2].contains("<br>Marca: FIAT") && riga[2].contains("Scadenza Revisione: <font color=#00B600>15/03/2099"));
    }

    @Test
    public void posizioneFermataInPausaERipresa() {
        posizioneFinoAllaPausa(Web_Esteri_Albania.class);
    }

    @Test
    public void copiaMetteIlControlloNegliAppunti() throws Exception {
        Web_Esteri_Albania a = risultato("AB123CD", "1234567");
        assertEquals("CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: ALBANIA\n\nTARGA AB123CD\n\n" + testo(a, R.id.rispostaDatiVeicolo)
                + "\n\nREVISIONE\nREVISIONE VALIDA\nScadenza Revisione: 15/03/2099\n\n\n\n by Targ@link", copia(a));
    }

    @Test
    public void pdfSalvatoECondiviso() throws Exception {
        pdf(risultato("AB123CD", "1234567"), "AB123CD_Albania.pdf");
    }

    @Test
    public void veicoloSenzaScadenzaConcludeLaRicerca() throws Exception {
        // A vehicle with no expiry leaves the revision view empty, yet the check is still stored.
        Web_Esteri_Albania a = risultato("AC789DE", "7654321");
        assertTrue(testo(a, R.id.rispostaDatiVeicolo), testo(a, R.id.rispostaDatiVeicolo).contains("Targa: AC789DE"));
        assertEquals("", testo(a, R.id.rispostaWeb));
        assertEquals("AC789DE Albania", ultimoControllo(ctx)[0]);
    }

    @Test
    public void condividiDopoNuovaRicercaFaIlPdfNuovo() throws Exception {
        Web_Esteri_Albania a = risultato("AB123CD", "1234567");
        // A PDF saved for the first plate is not reused: after a new search, sharing gives the
        // file named for the new plate.
        a.findViewById(R.id.buttonPdf).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.salvapdf).performClick();
        digita(a, R.id.keyboardview, a.findViewById(R.id.targa), "AA456BB");
        digita(a, R.id.keyboardview, a.findViewById(R.id.vin), "1234321");
        tasto(a, R.id.keyboardview, CustomKeyboard.CODE_RICERCA);
        fine(a);
        condiviso(a, "AA456BB_Albania.pdf");
    }

    @Test
    public void telaioNonDelVeicolo() throws Exception {
        // the plate is known, the last 7 characters are not of its VIN
        Web_Esteri_Albania a = risultato("AB123CD", "7654321");
        // A known plate with a VIN ending that is not its own gives the not-found text and empty
        // data views, and the check is still stored.
        assertEquals("Nessuna dato trovato\n", testo(a, R.id.risposta));
        assertEquals("", testo(a, R.id.rispostaDatiVeicolo) + testo(a, R.id.rispostaWeb));
        assertEquals("AB123CD Albania", ultimoControllo(ctx)[0]);
    }

    @Test
    public void targaOTelaioCortiNonAvvianoLaRicerca() throws Exception {
        cerca("AB1", "1234567");
        assertEquals("Inserire Targa", ShadowToast.getTextOfLatestToast());
        cerca("AB123CD", "123456");
        assertEquals("Ultime 7 cifre del telaio", ShadowToast.getTextOfLatestToast());
        // Rejected input shows a toast and opens no dialog, so no search was started.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverSpentoServizioNonDisponibile() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        Stubs.stop();
        try {
            // The vehicle lookup and the list lookup each add their own error line to the same
            // view. finally restarts the server for the later tests.
            String risposta = testo(risultato("AB123CD", "1234567"), R.id.risposta); // the two tasks end in either order
            assertTrue(risposta, risposta.contains("Servizio non disponibile\n") && risposta.contains("Black & White List: Errore Server\n"));
        } finally {
            Stubs.start();
        }
    }
}
