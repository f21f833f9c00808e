/*
 * Tests the Lithuania screen, which searches by plate and VIN together behind a captcha and shows
 * its result in data, inspection-and-insurance, and list views. cerca types both fields. rispondi
 * waits for a new captcha dialog, fills in either a given code or the one the stub server wrote to
 * disk, and confirms. risultato runs one search with the right code and then waits with fine. The
 * @Before method sets the same authority name for every test.
 */
package com.calmevio.targafree;

import static com.calmevio.targafree.ProveEstere.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

// Web_Esteri_Lituania against the www.eregitra.lt replacement (stubs/data/lituania.txt): captcha, three result pages.
public class Web_Esteri_LituaniaTest extends ProveEstere {

    /**
     * Used both for the known vehicle and for the list entry in the black-list test.
     */
    private static final String VIN_VALIDO = "WVWZZZ1KZAW000001";

    @Before
    public void ente() {
        // Runs before each test, so any test that enables the list check uses this authority name.
        Configurazione.BWlistNomeEnte = "COMUNE DEMO";
    }

    /** Types plate and VIN on the CustomKeyboard and presses its search key. */
    private static Web_Esteri_Lituania cerca(String targa, String telaio) throws Exception {
        Web_Esteri_Lituania a = Robolectric.buildActivity(Web_Esteri_Lituania.class).setup().get();
        digita(a, R.id.keyboardview, a.findViewById(R.id.targa), targa);
        digita(a, R.id.keyboardview, a.findViewById(R.id.telaio), telaio);
        tasto(a, R.id.keyboardview, CustomKeyboard.CODE_RICERCA);
        return a;
    }

    /** Waits for a new captcha dialog and types the code (the one the server issued if null), then OK. */
    private static Dialog rispondi(Dialog prima, String codice) throws Exception {
        // The dialog must differ from prima and must hold a captcha field; a newer dialog without
        // one keeps the wait going.
        Stubs.idleUntil(() -> ShadowDialog.getLatestDialog() != prima && ShadowDialog.getLatestDialog().findViewById(R.id.captcha) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        // Read only once the new dialog is up, so after a rejected code it holds the replacement
        // the server issued.
        String emesso = new String(Files.readAllBytes(Path.of("target/stubs/captcha-lituania.txt"))).trim();
        ((EditText) d.findViewById(R.id.captcha)).setText(codice == null ? emesso : codice);
        d.findViewById(R.id.ok).performClick();
        // Returned so a later call can wait for a dialog other than this one.
        return d;
    }

    private static Web_Esteri_Lituania risultato(String targa, String telaio) throws Exception {
        Web_Esteri_Lituania a = cerca(targa, telaio);
        // A null prima accepts any captcha dialog, and a null code submits the issued one.
        rispondi(null, null);
        fine(a);
        return a;
    }

    @Test
    public void veicoloNotoMostraDatiRevisioneEBlackList() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        Web_Esteri_Lituania a = risultato("ABC123", VIN_VALIDO);
        String dati = testo(a, R.id.rispostaDati);
        for (String riga : new String[] {"DATI VEICOLO", "Targa: ABC123", "Marca Veicolo: VOLKSWAGEN", "Modello Veicolo: GOLF", "Colore Veicolo: JUODA",
                "Immatricolazione: 2015-03-12", "Categoria: M1", "Registrazione Stato: REGISTRATO", "Veicolo da Ricercare: NEGATIVO"}) {
            // Each line is checked with contains, so their order and any extra lines do not
            // matter.
            assertTrue(dati, dati.contains(riga));
        }
        String revisione = testo(a, R.id.rispostaRevisione);
        assertTrue(revisione, revisione.contains("Esito Revisione: VALIDO\nData Ultima Revisione: 10/06/2024\nData Scadenza Revisione: 10/06/2038"));
        assertTrue(revisione, revisione.contains("Assicurazione: VALIDA"));
        assertTrue(testo(a, R.id.rispostaBlack).contains("NESSUNA SEGNALAZIONE"));
        // After a result is shown, the view with id LinearLayout0 must be hidden.
        assertEquals(View.GONE, a.findViewById(R.id.LinearLayout0).getVisibility());
        assertFalse(allarme(ctx, suoni));
    }

    @Test
    public void revisioneScadutaDaAllarme() throws Exception {
        Web_Esteri_Lituania a = risultato("KLM456", "YV1SW61R021000002");
        String revisione = testo(a, R.id.rispostaRevisione);
        assertTrue(revisione, revisione.contains("Esito Revisione: NON VALIDO"));
        assertTrue(revisione, revisione.contains("Data Scadenza Revisione: 02/05/2023"));
        assertTrue(revisione, revisione.contains("Assicurazione: NON VALIDA"));
        assertTrue(testo(a, R.id.rispostaDati).contains("Registrazione Stato: NON REGISTRATO"));
        assertTrue(testo(a, R.id.rispostaDati).contains("Veicolo da Ricercare: IEŠKOMA"));
        // This record combines an expired inspection, lapsed insurance, a not-registered state and
        // a wanted flag, and the alarm is asserted for the whole combination.
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void telaioInBlackListDaAllarme() throws Exception {
        inBlackList(VIN_VALIDO);
        Configurazione.CntrBlackWhiteList = true;
        Web_Esteri_Lituania a = risultato("ABC123", VIN_VALIDO);
        String black = testo(a, R.id.rispostaBlack);
        // The VIN, not the plate, is what gets matched against the list here.
        assertTrue(black, black.contains("PRESENTE IN BLACK LIST\nNote: veicolo rubato"));
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void controlloScrittoNelloStoricoConIndirizzo() throws Exception {
        Configurazione.CntrLocalizzazione = true;
        posizione(ctx);
        risultato("ABC123", VIN_VALIDO);
        String[] riga = ultimoControllo(ctx);
        assertEquals("ABC123 Lituania", riga[0]);
        assertEquals(INDIRIZZO, riga[1]);
        // History lines are joined with HTML line breaks, and the section heading names both
        // inspection and insurance.
        assertTrue(riga[2], riga[2].contains("<br>Marca Veicolo: VOLKSWAGEN") && riga[2].contains("REVISIONE E ASSICURAZIONE"));
    }

    @Test
    public void copiaMetteIlControlloNegliAppunti() throws Exception {
        String clip = copia(risultato("ABC123", VIN_VALIDO));
        // Only the header up to the VIN is checked exactly; the rest is checked by contains and by
        // the ending.
        assertTrue(clip, clip.startsWith("CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: LITUANIA\n\nTELAIO " + VIN_VALIDO + "\n\n"));
        assertTrue(clip, clip.contains("Marca Veicolo: VOLKSWAGEN") && clip.contains("Assicurazione: VALIDA") && clip.endsWith("\n\n by Targ@link"));
    }

    @Test
    public void pdfSalvatoECondiviso() throws Exception {
        Web_Esteri_Lituania a = risultato("ABC123", VIN_VALIDO);
        pdf(a, "ABC123_Lituania.pdf");
        // a new search: Condividi writes and sends the new plate's PDF
        a.findViewById(R.id.buttonRitorna).performClick();
        digita(a, R.id.keyboardview, a.findViewById(R.id.targa), "KLM456");
        digita(a, R.id.keyboardview, a.findViewById(R.id.telaio), "YV1SW61R021000002");
        tasto(a, R.id.keyboardview, CustomKeyboard.CODE_RICERCA);
        // The second search needs its own captcha answered before fine can wait for the result.
        rispondi(null, null);
        fine(a);
        condiviso(a, "KLM456_Lituania.pdf");
    }

    @Test
    public void veicoloSconosciuto() throws Exception {
        Web_Esteri_Lituania a = risultato("ZZZ999", VIN_VALIDO);
        assertTrue(testo(a, R.id.risposta).contains("Nessun veicolo è stato trovato secondo i criteri di ricerca specificati"));
        // The message view carries the source's not-found text, and the data view stays empty.
        assertEquals("", testo(a, R.id.rispostaDati));
    }

    @Test
    public void unSoloCampoNonAvviaLaRicerca() throws Exception {
        // A plate alone is refused, because at least two fields are required, and no dialog opens.
        Web_Esteri_Lituania a = cerca("ABC123", "");
        assertEquals("Inserire almeno due campi", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void captchaSbagliatoNeChiedeUnAltro() throws Exception {
        Web_Esteri_Lituania a = cerca("ABC123", VIN_VALIDO);
        // The wrong code is sent on the first dialog; passing that dialog to the next call makes
        // it wait for the replacement, which is then answered with the issued code.
        Dialog primo = rispondi(null, "0000000");
        rispondi(primo, null);
        fine(a);
        assertTrue(testo(a, R.id.rispostaDati).contains("Marca Veicolo: VOLKSWAGEN"));
    }

    @Test
    public void serverSpentoServizioNonDisponibile() throws Exception {
        Stubs.stop();
        try {
            Web_Esteri_Lituania a = cerca("ABC123", VIN_VALIDO);
            // No captcha is answered; with the server down the search ends without one, and fine
            // then returns.
            fine(a);
            assertTrue(testo(a, R.id.risposta).contains("Servizio non disponibile"));
        } finally {
            // Restarted in finally so a failed assertion does not leave later tests without a
            // server.
            Stubs.start();
        }
    }

    @Test
    public void posizioneFermataInPausaERipresa() {
        // Runs the shared location-pause check from ProveEstere against this screen's class.
        posizioneFinoAllaPausa(Web_Esteri_Lituania.class);
    }
}
