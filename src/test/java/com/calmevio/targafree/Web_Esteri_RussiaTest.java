package com.calmevio.targafree;

import static com.calmevio.targafree.EsteriProva.allarme;
import static com.calmevio.targafree.EsteriProva.colore;
import static com.calmevio.targafree.EsteriProva.tasti;
import static com.calmevio.targafree.EsteriProva.ultimaRiga;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Web_Esteri_Russia (started directly) against the stub check.php, the VIN decoder and the translation.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EsteriProva.GeocoderProva.class)
public class Web_Esteri_RussiaTest {

    private static final String LADA = "XTA210740L1234567";
    private static final String REVISIONE_LADA = "REVISIONE\nREVISIONE VALIDA\nData Scadenza Revisione:\n15/03/2030\n"
            + "Data Diagnostica: \n15/03/2025\nNumero Certificato Tecnico: \n012345678901234\n"
            + "Tipo Documento: Диагностическая карта - CARTA DIAGNOSTICA";
    private Web_Esteri_Russia a;

    @BeforeClass
    public static void server() {
        Stubs.start();
    }

    @Before
    public void prepara() {
        EsteriProva.prepara();
    }

    @After
    public void ripristina() {
        EsteriProva.ripristina();
    }

    /** Opens the screen in plate (0) or VIN (1) mode and types {@code testo} then the search key. */
    private void cerca(int richiesta, String testo) throws Exception {
        a = Robolectric.buildActivity(Web_Esteri_Russia.class).setup().get();
        a.tipoRichiesta.setSelection(richiesta);
        shadowOf(Looper.getMainLooper()).idle();
        if (Configurazione.CntrLocalizzazione) EsteriProva.posizione(a);
        tasti(a, R.id.keyboardview, testo + "\n");
    }

    private void fine() {
        Stubs.idleUntil(() -> a.buttonCopia.getVisibility() == View.VISIBLE);
    }

    @Test
    public void targaValidaConListaLuogoEStorico() throws Exception {
        Configurazione.CntrBlackWhiteList = Configurazione.CntrLocalizzazione = Configurazione.CntrSuona = true;
        cerca(0, "A123BC77");
        fine();
        assertEquals("A123BC\u00a0\u00a0\u00a077", a.TargaRiferimento.getText().toString());
        assertEquals("DATI VEICOLO\nTelaio TS: " + LADA + "\nTelaio TC: 1234567\nTarga Veicolo: А123ВС77", a.rispostaDati.getText().toString());
        assertEquals(REVISIONE_LADA, a.rispostaWeb.getText().toString());
        assertEquals(0x00B600, colore(a.rispostaWeb, "REVISIONE VALIDA"));
        assertEquals("BLACK & WHITE LIST\nNESSUNA SEGNALAZIONE", a.rispostaBlack.getText().toString());
        assertFalse(allarme(a));
        String[] riga = ultimaRiga(a);
        assertEquals("A123BC77 Russia", riga[0]);
        assertEquals(EsteriProva.INDIRIZZO, riga[1]);
        assertTrue(riga[2], riga[2].contains("Targa Veicolo: А123ВС77") && riga[2].contains("REVISIONE VALIDA")
                && riga[2].contains("Tipo Documento: Диагностическая карта - CARTA DIAGNOSTICA") && riga[2].contains("NESSUNA SEGNALAZIONE"));
    }

    @Test
    public void telaioConDatiDelDecoderVin() throws Exception {
        cerca(1, LADA);
        fine();
        assertEquals("DATI VEICOLO\nMarca: LADA\nModello: 2107\nAnno: 2005\nTelaio TS: " + LADA + "\nTelaio TC: 1234567\n"
                + "Targa Veicolo: А123ВС77", a.rispostaDati.getText().toString());
        assertEquals(REVISIONE_LADA, a.rispostaWeb.getText().toString());
        assertEquals(LADA + " Russia", ultimaRiga(a)[0]);
    }

    @Test
    public void revisioneScadutaSuonaEVibra() throws Exception {
        Configurazione.CntrSuona = Configurazione.CntrVibra = true;
        cerca(0, "E456KM199");
        fine();
        String web = a.rispostaWeb.getText().toString();
        assertTrue(web, web.startsWith("REVISIONE\nREVISIONE SCADUTA\nData Scadenza Revisione:\n01/02/2023\n"));
        assertTrue(web, web.endsWith("Tipo Documento: Талон технического осмотра - TAGLIANDO DI REVISIONE"));
        assertEquals(0xFF0000, colore(a.rispostaWeb, "01/02/2023"));
        assertTrue(allarme(a));
    }

    @Test
    public void blackListSuonaEVibra() throws Exception {
        EsteriProva.inBlackList("A123BC77");
        Configurazione.CntrBlackWhiteList = Configurazione.CntrSuona = Configurazione.CntrVibra = true;
        cerca(0, "A123BC77");
        fine();
        assertEquals("BLACK & WHITE LIST\nPRESENTE IN BLACK LIST\nNote: veicolo rubato\nData Registrazione: 01/02/2024",
                a.rispostaBlack.getText().toString());
        assertTrue(allarme(a));
    }

    @Test
    public void copiaTargaCopiaEPdf() throws Exception {
        cerca(0, "A123BC77");
        fine();
        a.TargaRiferimento.performClick();
        assertEquals("Targa copiata negli appunti", ShadowToast.getTextOfLatestToast());
        assertEquals("A123BC77", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString());
        assertEquals("A123BC77", a.targa.getText().toString());
        assertEquals("CONTROLLO VEICOLO ESTERO\n\nSTATO: RUSSIA\n\nTARGA A123BC77\n\n" + a.rispostaDati.getText() + "\n\n"
                + REVISIONE_LADA + "\n\n", EsteriProva.copia(a, a.buttonCopia));
        String pdf = EsteriProva.pdf(a, a.ExportPdf, "A123BC77_Russia.pdf");
        assertTrue(pdf, pdf.contains("Numero TARGA A123BC77_Russia") && pdf.contains("CARTA DIAGNOSTICA"));
    }

    @Test
    public void targaSconosciuta() throws Exception {
        cerca(0, "B777BB77");
        fine();
        assertEquals("REVISIONE\nNessuna dato trovato sul sito della Russia", a.rispostaWeb.getText().toString());
        assertEquals(View.GONE, a.rispostaDati.getVisibility());
        assertEquals("B777BB77 Russia", ultimaRiga(a)[0]);
    }

    @Test
    public void inputTroppoCorto() throws Exception {
        cerca(0, "A123");
        assertEquals("Inserire Targa", ShadowToast.getTextOfLatestToast());
        cerca(1, "XTA2");
        assertEquals("Inserire Telaio", ShadowToast.getTextOfLatestToast());
        assertTrue(a.mCustomKeyboard.isCustomKeyboardVisible());
        assertEquals(View.GONE, a.buttonCopia.getVisibility());
    }

    @Test
    public void serverSpento() throws Exception {
        Stubs.stop();
        try {
            cerca(1, LADA);
            fine();
            assertEquals("Errore Server\n", a.Risposta.getText().toString());
            assertEquals(View.GONE, a.rispostaDati.getVisibility());
        } finally {
            Stubs.start();
        }
    }
}
