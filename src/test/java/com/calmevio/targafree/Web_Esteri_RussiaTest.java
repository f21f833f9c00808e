/*
 * Exercises the Russian foreign-vehicle screen in its plate and VIN modes. Each test picks the
 * mode on the spinner, types one identifier and presses search. It then checks the vehicle and
 * revision sections, the colour of the revision verdict, the black list, alarm, history, clipboard
 * and PDF. REVISIONE_LADA is the revision text both modes must produce for the same vehicle, so
 * changing it affects two tests.
 */
package com.calmevio.targafree;

import static com.calmevio.targafree.ProveEstere.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

// Web_Esteri_Russia (started directly) against the stub check.php, the VIN decoder and the translation (ru|it).
public class Web_Esteri_RussiaTest extends ProveEstere {

    private static final String LADA = "XTA210740L1234567";
    /**
     * The document type keeps the site's Russian wording, followed by its Italian translation
     * after a dash.
     */
    private static final String REVISIONE_LADA = "REVISIONE\nREVISIONE VALIDA\nData Scadenza Revisione:\n15/03/2030\n"
            + "Data Diagnostica: \n15/03/2025\nNumero Certificato Tecnico: \n012345678901234\n"
            + "Tipo Documento: Диагностическая карта - CARTA DIAGNOSTICA";
    private Web_Esteri_Russia a;

    /** Opens the screen in plate (0) or VIN (1) mode, types {@code testo} on CustomKeyboard and its search key. */
    private void cerca(int richiesta, String testo) throws Exception {
        a = Robolectric.buildActivity(Web_Esteri_Russia.class).setup().get();
        a.tipoRichiesta.setSelection(richiesta);
        shadowOf(Looper.getMainLooper()).idle();
        // Mode 0 types into targa and any other value into telaio, matching the spinner positions.
        digita(a, R.id.keyboardview, richiesta == 0 ? a.targa : a.telaio, testo);
        tasto(a, R.id.keyboardview, CustomKeyboard.CODE_RICERCA);
    }

    /**
     * Same colour lookup as in the Romanian test: the last span over the first character of testo,
     * with alpha removed.
     */
    private static int colore(Spanned s, String testo) {
        int i = s.toString().indexOf(testo);
        ForegroundColorSpan[] spans = s.getSpans(i, i + 1, ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor() & 0xFFFFFF;
    }

    @Test
    public void targaValidaConListaIndirizzoEStorico() throws Exception {
        Configurazione.CntrBlackWhiteList = Configurazione.CntrLocalizzazione = true;
        Configurazione.BWlistNomeEnte = "COMUNE DEMO";
        posizione(ctx);
        cerca(0, "A123BC77");
        fine(a);
        assertEquals("A123BC\u00a0\u00a0\u00a077", testo(a, R.id.TargaRiferimento));
        // The plate echoed in the vehicle data is written with Cyrillic letters, unlike the Latin
        // A123BC77 that was typed.
        assertEquals("DATI VEICOLO\nTelaio TS: " + LADA + "\nTelaio TC: 1234567\nTarga Veicolo: А123ВС77", testo(a, R.id.rispostaDati));
        assertEquals(REVISIONE_LADA, testo(a, R.id.rispostaWeb));
        assertEquals(0x00B600, colore(a.rispostaWeb.getText(), "REVISIONE VALIDA"));
        assertEquals("BLACK & WHITE LIST\nNESSUNA SEGNALAZIONE", testo(a, R.id.rispostaBlack));
        assertFalse(allarme(ctx, suoni));
        String[] riga = ultimoControllo(ctx);
        assertEquals("A123BC77 Russia", riga[0]);
        assertEquals(INDIRIZZO, riga[1]);
        assertTrue(riga[2], riga[2].contains("Targa Veicolo: А123ВС77") && riga[2].contains("REVISIONE VALIDA")
                && riga[2].contains("Tipo Documento: Диагностическая карта - CARTA DIAGNOSTICA") && riga[2].contains("NESSUNA SEGNALAZIONE"));
    }

    @Test
    public void telaioConDatiDelDecoderVin() throws Exception {
        cerca(1, LADA);
        fine(a);
        // VIN mode adds Marca, Modello and Anno ahead of the same identifiers the plate search
        // shows.
        assertEquals("DATI VEICOLO\nMarca: LADA\nModello: 2107\nAnno: 2005\nTelaio TS: " + LADA + "\nTelaio TC: 1234567\n"
                + "Targa Veicolo: А123ВС77", testo(a, R.id.rispostaDati));
        assertEquals(REVISIONE_LADA, testo(a, R.id.rispostaWeb));
        assertEquals(LADA + " Russia", ultimoControllo(ctx)[0]);
    }

    @Test
    public void revisioneScadutaDaAllarme() throws Exception {
        cerca(0, "E456KM199");
        fine(a);
        String web = testo(a, R.id.rispostaWeb);
        assertTrue(web, web.startsWith("REVISIONE\nREVISIONE SCADUTA\nData Scadenza Revisione:\n01/02/2023\n"));
        // This vehicle carries a different document type from the valid case.
        assertTrue(web, web.endsWith("Tipo Documento: Талон технического осмотра - TAGLIANDO DI REVISIONE"));
        // Red, 0xFF0000, on the expired date 01/02/2023, where the valid case colours its verdict
        // green.
        assertEquals(0xFF0000, colore(a.rispostaWeb.getText(), "01/02/2023"));
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void blackListDaAllarme() throws Exception {
        inBlackList("A123BC77");
        Configurazione.CntrBlackWhiteList = true;
        cerca(0, "A123BC77");
        fine(a);
        assertTrue(testo(a, R.id.rispostaBlack), testo(a, R.id.rispostaBlack)
                .startsWith("BLACK & WHITE LIST\nPRESENTE IN BLACK LIST\nNote: veicolo rubato\nData Registrazione: "));
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void copiaTargaCopiaEPdf() throws Exception {
        cerca(0, "A123BC77");
        fine(a);
        // Clicking the reference plate puts the typed plate, without the non-breaking spaces, on
        // the clipboard.
        a.TargaRiferimento.performClick();
        assertEquals("Targa copiata negli appunti", ShadowToast.getTextOfLatestToast());
        assertEquals("A123BC77", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString());
        // Unlike the Polish screen, the plate field keeps its text after the search.
        assertEquals("A123BC77", a.targa.getText().toString());
        // This copy has no signature after the heading or at the end: just the two sections, each
        // followed by two newlines.
        assertEquals("CONTROLLO VEICOLO ESTERO\n\nSTATO: RUSSIA\n\nTARGA A123BC77\n\n" + testo(a, R.id.rispostaDati) + "\n\n"
                + REVISIONE_LADA + "\n\n", copia(a));
        pdf(a, "A123BC77_Russia.pdf");
        String testoPdf = PdfTextExtractor.getTextFromPage(new PdfReader(new File(new CartellaPdf().Directory(a), "A123BC77_Russia.pdf").getPath()), 1);
        assertTrue(testoPdf, testoPdf.contains("Numero TARGA A123BC77_Russia") && testoPdf.contains("CARTA DIAGNOSTICA"));
    }

    @Test
    public void targaSconosciuta() throws Exception {
        cerca(0, "B777BB77");
        fine(a);
        assertEquals("REVISIONE\nNessuna dato trovato sul sito della Russia", testo(a, R.id.rispostaWeb));
        // An unknown plate hides the vehicle-data view but is still written to the history.
        assertEquals(View.GONE, a.rispostaDati.getVisibility());
        assertEquals("B777BB77 Russia", ultimoControllo(ctx)[0]);
    }

    @Test
    public void inputTroppoCorto() throws Exception {
        cerca(0, "A123");
        assertEquals("Inserire Targa", ShadowToast.getTextOfLatestToast());
        cerca(1, "XTA2");
        assertEquals("Inserire Telaio", ShadowToast.getTextOfLatestToast());
        assertTrue(a.mCustomKeyboard.isCustomKeyboardVisible());
        // With no completed search, the copy button stays hidden.
        assertEquals(View.GONE, a.buttonCopia.getVisibility());
    }

    @Test
    public void serverSpento() throws Exception {
        Stubs.stop();
        try {
            cerca(1, LADA);
            fine(a);
            assertEquals("Errore Server\n", testo(a, R.id.risposta));
            // The error leaves the vehicle-data view hidden.
            assertEquals(View.GONE, a.rispostaDati.getVisibility());
        } finally {
            Stubs.start();
        }
    }

    @Test
    public void posizioneFermataInPausaERipresa() {
        posizioneFinoAllaPausa(Web_Esteri_Russia.class);
    }
}
