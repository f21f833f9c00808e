/*
 * Tests the UK screen: a plate search with no captcha, where risultato itself waits for the
 * progress dialog to close. The tests check the vehicle data (including road tax), the inspection
 * text, the list view, the alarm, the history row, the clipboard, the PDF, and the unknown-plate,
 * empty-plate and server-down paths.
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


// Web_Esteri_Inghilterra against the totalcarcheck.co.uk replacement (the plate field's name from the home page, then
// the check; stubs/data/inghilterra.txt) and the B/W list; the plate typed on its CustomKeyboard.
public class Web_Esteri_InghilterraTest extends ProveEstere {


    /** Types the plate, presses search and waits until the progress dialog closes. */
    private static Web_Esteri_Inghilterra risultato(String targa) throws Exception {
        Web_Esteri_Inghilterra a = Robolectric.buildActivity(Web_Esteri_Inghilterra.class).setup().get();
        digita(a, R.id.keyboardview, a.findViewById(R.id.targa), targa);
        tasto(a, R.id.keyboardview, CustomKeyboard.CODE_RICERCA);
        // The null check lets the empty-plate test use risultato too, since no progress dialog is
        // ever shown there. Otherwise it idles until the dialog hides.
        if (a.pDialog1 != null) Stubs.idleUntil(() -> !a.pDialog1.isShowing());
        return a;
    }

    @Test
    public void targaNotaDatiRevisioneValidaEBlackWhiteList() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        Configurazione.BWlistNomeEnte = "COMUNE DEMO";
        Web_Esteri_Inghilterra a = risultato("AB12CDE");
        assertEquals("AB12CDE", testo(a, R.id.TargaRiferimento));
        // The exact vehicle-data block, with fixed Italian labels in a fixed order.
        assertEquals("DATI VEICOLO\nMarca Veicolo: FORD\nModello Veicolo: FOCUS\nTipo Veicolo: CAR\nColore Veicolo: BLUE"
                + "\nStile Veicolo: HATCHBACK\nCategoria Euro: EURO 5\nData emissione V5C: 10 JUNE 2019"
                + "\nData Immatricolazione: 15 MARCH 2012\nAnno di fabricazione: 2012\nCilindrata: 1596 CC\nCarburante: BENZINA"
                + "\nTassa Stradale: TASSA NON DOVUTA - Scadenza: 01 JUNE 2099\nVeicolo Esportato: NO", testo(a, R.id.rispostaDati));
        // An expiry date in the future reads as valid.
        assertEquals("REVISIONE\nREVISIONE VALIDA\nScadenza Revisione: 12 MARCH 2099", testo(a, R.id.rispostaWeb));
        assertEquals("BLACK & WHITE LIST\nNESSUNA SEGNALAZIONE", testo(a, R.id.rispostaBlack));
        assertFalse(allarme(ctx, suoni));
    }

    @Test
    public void revisioneScadutaESornDannoAllarme() throws Exception {
        Web_Esteri_Inghilterra a = risultato("LM65XYZ");
        assertEquals("REVISIONE\nREVISIONE NON VALIDA\nScadenza Revisione: 01 JANUARY 2024", testo(a, R.id.rispostaWeb));
        // This record has both an expired inspection and a SORN road-tax state. The alarm is
        // asserted only for the pair, not for either one alone.
        assertTrue(testo(a, R.id.rispostaDati), testo(a, R.id.rispostaDati).contains("Carburante: DIESEL\nTassa Stradale: IL VEICOLO HA UN SORN"));
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void targaInBlackListDaAllarme() throws Exception {
        // The plate is put on the list before the check is enabled, so the note must show.
        inBlackList("AB12CDE");
        Configurazione.CntrBlackWhiteList = true;
        Web_Esteri_Inghilterra a = risultato("AB12CDE");
        assertTrue(testo(a, R.id.rispostaBlack), testo(a, R.id.rispostaBlack).contains("PRESENTE IN BLACK LIST\nNote: veicolo rubato"));
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void controlloScrittoNelloStoricoConIndirizzo() throws Exception {
        Configurazione.CntrLocalizzazione = true;
        posizione(ctx);
        risultato("AB12CDE");
        String[] riga = ultimoControllo(ctx);
        assertEquals("AB12CDE Inghilterra", riga[0]);
        assertEquals(INDIRIZZO, riga[1]);
        // In the history text the data lines are joined with HTML line breaks, not newlines.
        assertTrue(riga[2], riga[2].contains("<br>Marca Veicolo: FORD") && riga[2].contains("REVISIONE VALIDA"));
    }

    @Test
    public void posizioneFermataInPausaERipresa() {
        posizioneFinoAllaPausa(Web_Esteri_Inghilterra.class);
    }

    @Test
    public void copiaMetteIlControlloNegliAppunti() throws Exception {
        Web_Esteri_Inghilterra a = risultato("AB12CDE");
        // The data block is taken from the screen, while the inspection block is spelled out in
        // full.
        assertEquals("CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: INGHILTERRA\n\nTARGA AB12CDE\n\n" + testo(a, R.id.rispostaDati)
                + "\n\nREVISIONE\nREVISIONE VALIDA\nScadenza Revisione: 12 MARCH 2099\n\n\n\n by Targ@link", copia(a));
    }

    @Test
    public void pdfSalvatoECondiviso() throws Exception {
        pdf(risultato("AB12CDE"), "AB12CDE_Inghilterra.pdf");
    }

    @Test
    public void condividiDopoNuovaRicercaFaIlPdfNuovo() throws Exception {
        Web_Esteri_Inghilterra a = risultato("AB12CDE");
        a.findViewById(R.id.buttonPdf).performClick();
        // Saves the first PDF through its dialog before the second search.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.salvapdf).performClick();
        digita(a, R.id.keyboardview, a.findViewById(R.id.targa), "LM65XYZ");
        tasto(a, R.id.keyboardview, CustomKeyboard.CODE_RICERCA);
        // This wait is written inline because this second search does not go through risultato.
        Stubs.idleUntil(() -> !a.pDialog1.isShowing());
        // The shared file must be named after the second plate.
        condiviso(a, "LM65XYZ_Inghilterra.pdf");
    }

    @Test
    public void veicoloSconosciuto() throws Exception {
        Web_Esteri_Inghilterra a = risultato("ZZ99ZZZ");
        assertEquals("Veicolo non trovato\n", testo(a, R.id.risposta));
        // Both result views stay empty for a plate the source does not know.
        assertEquals("", testo(a, R.id.rispostaDati) + testo(a, R.id.rispostaWeb));
    }

    @Test
    public void targaVuotaNonAvviaLaRicerca() throws Exception {
        // Runs through risultato with an empty plate; the null check there skips waiting on a
        // dialog that was never made.
        risultato("");
        assertEquals("Inserire Targa", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverSpentoErroreServer() throws Exception {
        // The finally block restarts the shared server whatever the outcome.
        Stubs.stop();
        try {
            assertEquals("Errore Server\n", testo(risultato("AB12CDE"), R.id.risposta));
        } finally {
            Stubs.start();
        }
    }
}
