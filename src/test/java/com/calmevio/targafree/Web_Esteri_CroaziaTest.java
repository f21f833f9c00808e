/*
 * Exercises the Croatia screen, which searches by VIN instead of plate and asks for no captcha, so
 * risultato is just cerca followed by fine. The tests cover the vehicle-data view, the
 * inspection-history view, the list view, the alarm rule, the history row, the clipboard, the PDF,
 * and the empty-input and server-down paths.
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


// Web_Esteri_Croazia against the www.cvh.hr replacement (asked once per month, stubs/data/croazia.txt) and the B/W list;
// the VIN typed on its CustomKeyboard.
public class Web_Esteri_CroaziaTest extends ProveEstere {

    /**
     * GOLF's record has only regular inspections, while CLIO's latest inspection is not regular.
     * Both also fix the expected PDF file names.
     */
    private static final String GOLF = "WVWZZZ1KZAW000001", CLIO = "VF1BB0A0H12345678";


    private static Web_Esteri_Croazia cerca(String telaio) throws Exception {
        Web_Esteri_Croazia a = Robolectric.buildActivity(Web_Esteri_Croazia.class).setup().get();
        // The VIN goes into the telaio field, since this screen has no plate field to fill.
        digita(a, R.id.keyboardview, a.findViewById(R.id.telaio), telaio);
        tasto(a, R.id.keyboardview, CustomKeyboard.CODE_RICERCA);
        return a;
    }

    private static Web_Esteri_Croazia risultato(String telaio) throws Exception {
        Web_Esteri_Croazia a = cerca(telaio);
        fine(a);
        return a;
    }

    @Test
    public void telaioNotoDatiRevisioniEBlackWhiteList() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        Configurazione.BWlistNomeEnte = "COMUNE DEMO";
        Web_Esteri_Croazia a = risultato(GOLF);
        // Every value is followed by a space before its newline, and the expected text must match
        // that exactly.
        assertEquals("DATI VEICOLO\nTipo Veicolo: M1 OSOBNI AUTOMOBIL \nTelaio: " + GOLF + " \nMarca Veicolo: VOLKSWAGEN "
                + "\nModello Veicolo: GOLF \nAnno Produzione: 2010 \nCarburante-Euro: DIZEL EURO 5 \nFreni: ISPRAVNE",
                testo(a, R.id.rispostaDati));
        // The two inspections are listed newest first; each entry ends with a newline, and a blank
        // line separates the entries.
        assertEquals("REVISIONE\nData Revisione: 14/03/2024\nEsito Revisione: REVISIONE REGOLARE\n\n"
                + "Data Revisione: 13/03/2023\nEsito Revisione: REVISIONE REGOLARE\n", testo(a, R.id.rispostaRevisione));
        assertEquals("BLACK & WHITE LIST\nNESSUNA SEGNALAZIONE", testo(a, R.id.rispostaBlack));
        // The general message view stays empty when the search succeeds.
        assertEquals("", testo(a, R.id.risposta));
        assertFalse(allarme(ctx, suoni));
    }

    @Test
    public void revisioneNonRegolareSenzaAllarme() throws Exception {
        Web_Esteri_Croazia a = risultato(CLIO);
        assertTrue(testo(a, R.id.rispostaRevisione).startsWith("REVISIONE\nData Revisione: 05/06/2024\nEsito Revisione: REVISIONE NON REGOLARE"));
        // on this screen only the black list raises the alarm
        assertFalse(allarme(ctx, suoni));
    }

    @Test
    public void telaioInBlackListDaAllarme() throws Exception {
        // The VIN is put on the list first, then the check is enabled, so the result must show the
        // entry with its note.
        inBlackList(GOLF);
        Configurazione.CntrBlackWhiteList = true;
        Web_Esteri_Croazia a = risultato(GOLF);
        assertTrue(testo(a, R.id.rispostaBlack), testo(a, R.id.rispostaBlack).contains("PRESENTE IN BLACK LIST\nNote: veicolo rubato"));
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void controlloScrittoNelloStoricoConIndirizzo() throws Exception {
        Configurazione.CntrLocalizzazione = true;
        posizione(ctx);
        risultato(GOLF);
        String[] riga = ultimoControllo(ctx);
        assertEquals(GOLF + " Croazia", riga[0]);
        assertEquals(INDIRIZZO, riga[1]);
        // The history copy keeps HTML bold tags, so the searched strings include them in their
        // exact places.
        assertTrue(riga[2], riga[2].contains("Marca Veicolo<b>: VOLKSWAGEN") && riga[2].contains("Data Revisione: <b>14/03/2024"));
    }

    @Test
    public void datiVeicoloUnaVoltaConRevisioniInPiuMesi() throws Exception {
        Web_Esteri_Croazia a = risultato("TMBJJ7NE0F0123456");
        // This VIN's inspections fall in different months, and both must appear in the inspection
        // view.
        assertEquals("REVISIONE\nData Revisione: 10/04/2024\nEsito Revisione: REVISIONE REGOLARE\n\n"
                + "Data Revisione: 22/09/2023\nEsito Revisione: REVISIONE REGOLARE\n", testo(a, R.id.rispostaRevisione));
        String dati = ultimoControllo(ctx)[2];
        // Equal first and last positions mean the vehicle-data heading is stored only once, even
        // though the inspections span more than one month.
        assertEquals(dati, dati.indexOf("DATI VEICOLO"), dati.lastIndexOf("DATI VEICOLO"));
    }

    @Test
    public void posizioneFermataInPausaERipresa() {
        posizioneFinoAllaPausa(Web_Esteri_Croazia.class);
    }

    @Test
    public void copiaMetteIlControlloNegliAppunti() throws Exception {
        Web_Esteri_Croazia a = risultato(GOLF);
        // Built from the texts on screen, so only the header, the separators and the footer are
        // fixed here.
        assertEquals("CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: CROAZIA\n\nTELAIO " + GOLF + "\n\n" + testo(a, R.id.rispostaDati)
                + "\n\n" + testo(a, R.id.rispostaRevisione) + "\n\n\n\n by Targ@link", copia(a));
    }

    @Test
    public void pdfSalvatoECondiviso() throws Exception {
        pdf(risultato(GOLF), GOLF + "_Croazia.pdf");
    }

    @Test
    public void condividiDopoNuovaRicercaFaIlPdfNuovo() throws Exception {
        Web_Esteri_Croazia a = risultato(GOLF);
        a.findViewById(R.id.buttonPdf).performClick();
        // The first PDF is saved through the PDF dialog before the second search; sharing
        // afterwards must produce CLIO's file, not GOLF's.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.salvapdf).performClick();
        digita(a, R.id.keyboardview, a.findViewById(R.id.telaio), CLIO);
        tasto(a, R.id.keyboardview, CustomKeyboard.CODE_RICERCA);
        fine(a);
        condiviso(a, CLIO + "_Croazia.pdf");
    }

    @Test
    public void veicoloSconosciuto() throws Exception {
        Web_Esteri_Croazia a = risultato("ZFA19900009999999");
        assertEquals("Nessun dato trovato\n", testo(a, R.id.risposta));
        // Both result views stay empty for an unknown VIN, while the search is still logged in
        // history.
        assertEquals("", testo(a, R.id.rispostaDati) + testo(a, R.id.rispostaRevisione));
        assertEquals("ZFA19900009999999 Croazia", ultimoControllo(ctx)[0]);
    }

    @Test
    public void telaioVuotoNonAvviaLaRicerca() throws Exception {
        // An empty VIN is refused with a toast, and no dialog is created.
        cerca("");
        assertEquals("Inserire Telaio", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverSpentoErroreServer() throws Exception {
        // The finally block restarts the shared server so later tests still reach it.
        Stubs.stop();
        try {
            // On this screen a stopped server shows an error message in the general view, not a
            // service-unavailable one.
            assertEquals("Errore Server\n", testo(risultato(GOLF), R.id.risposta));
        } finally {
            Stubs.start();
        }
    }
}
