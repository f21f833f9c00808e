package com.calmevio.targafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

// Web_Esteri_Croazia against stubs/ (www.cvh.hr asked once per month, the B/W list), started directly (Avvio opens it
// only with a valid licence); the VIN typed on its f_2 keyboard.
@RunWith(AppRunner.class)
public class Web_Esteri_CroaziaTest extends EsteriBase {

    private static final String GOLF = "WVWZZZ1KZAW000001", CLIO = "VF1BB0A0H12345678";

    private static Web_Esteri_Croazia cerca(Web_Esteri_Croazia a, String telaio) throws Exception {
        digita(a, R.id.telaio, telaio);
        cerca(a);
        return a;
    }

    private static Web_Esteri_Croazia cerca(String telaio) throws Exception {
        return cerca(Robolectric.buildActivity(Web_Esteri_Croazia.class).setup().get(), telaio);
    }

    @Test
    public void telaioNotoDatiRevisioniEIndirizzo() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        Configurazione.BWlistNomeEnte = "ALTRO ENTE";
        Web_Esteri_Croazia a = cerca(conPosizione(Web_Esteri_Croazia.class), GOLF);
        assertEquals("DATI VEICOLO\nTipo Veicolo: M1 OSOBNI AUTOMOBIL \nTelaio: " + GOLF + " \nMarca Veicolo: VOLKSWAGEN "
                + "\nModello Veicolo: GOLF \nAnno Produzione: 2010 \nCarburante-Euro: DIZEL EURO 5 \nFreni: ISPRAVNE",
                testo(a, R.id.rispostaDati));
        assertEquals("REVISIONE\nData Revisione: 14/03/2024\nEsito Revisione: REVISIONE REGOLARE\n\n"
                + "Data Revisione: 13/03/2023\nEsito Revisione: REVISIONE REGOLARE\n", testo(a, R.id.rispostaRevisione));
        assertEquals(VERDE_NESSUNA, colore(a, R.id.rispostaRevisione, "REVISIONE REGOLARE"));
        assertEquals("BLACK & WHITE LIST\nNESSUNA SEGNALAZIONE", testo(a, R.id.rispostaBlack));
        assertEquals("(nascosto)", testo(a, R.id.risposta));
        assertFalse(allarme(a));
        String[] riga = ultimaRiga();
        assertEquals(GOLF + " Croazia", riga[0]);
        assertEquals(INDIRIZZO, riga[1]);
        assertTrue(riga[2], riga[2].contains("Marca Veicolo<b>: VOLKSWAGEN") && riga[2].contains("Data Revisione: <b>14/03/2024")
                && riga[2].contains("NESSUNA SEGNALAZIONE"));
    }

    @Test
    public void revisioneNonRegolareInRossoSenzaAllarme() throws Exception {
        Web_Esteri_Croazia a = cerca(CLIO);
        assertTrue(testo(a, R.id.rispostaRevisione).startsWith("REVISIONE\nData Revisione: 05/06/2024\nEsito Revisione: REVISIONE NON REGOLARE"));
        assertEquals(ROSSO, colore(a, R.id.rispostaRevisione, "REVISIONE NON REGOLARE"));
        // on this screen only the black list raises the alarm
        assertFalse(allarme(a));
        assertEquals(CLIO + " Croazia", ultimaRiga()[0]);
    }

    @Test
    public void blackListSuonaEVibra() throws Exception {
        // the VIN saved in the list by an entity, as WebBlackWhiteList does
        HttpURLConnection c = (HttpURLConnection) new URL("http://bwlist-server.example/info/targafast/targafastBWsalva.php?doc="
                + GOLF + "&Data=2024-9-1&FlagW=0&FlagB=1&Note=telaio+segnalato&NomeEnte=COMANDO+CROAZIA&Tutti=0").openConnection();
        assertEquals(200, c.getResponseCode());
        c.disconnect();
        Configurazione.CntrBlackWhiteList = true;
        Configurazione.BWlistNomeEnte = "COMANDO CROAZIA";
        Web_Esteri_Croazia a = cerca(GOLF);
        assertEquals(ROSSO, colore(a, R.id.rispostaBlack, "PRESENTE IN BLACK LIST"));
        assertTrue(testo(a, R.id.rispostaBlack).contains("Note: telaio segnalato\nData Registrazione: 2024-9-1"));
        assertTrue(allarme(a));
    }

    @Test
    public void copiaNegliAppunti() throws Exception {
        Web_Esteri_Croazia a = cerca(GOLF);
        assertEquals("CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: CROAZIA\n\nTELAIO " + GOLF + "\n\n" + testo(a, R.id.rispostaDati)
                + "\n\n" + testo(a, R.id.rispostaRevisione) + "\n\n\n\n by Targ@link", copia(a));
    }

    @Test
    public void pdfSalvatoECondiviso() throws Exception {
        String testo = pdf(cerca(GOLF), GOLF + "_Croazia.pdf");
        assertTrue(testo, testo.contains("Numero Telaio " + GOLF + " Croazia") && testo.contains("VOLKSWAGEN")
                && testo.contains("REVISIONE REGOLARE"));
    }

    @Test
    public void telaioNonTrovato() throws Exception {
        Web_Esteri_Croazia a = cerca("ZFA19900009999999");
        assertEquals("Nessun dato trovato\n", testo(a, R.id.risposta));
        assertEquals("(nascosto)", testo(a, R.id.rispostaDati));
        assertEquals("(nascosto)", testo(a, R.id.rispostaRevisione));
        assertEquals("ZFA19900009999999 Croazia", ultimaRiga()[0]);
    }

    @Test
    public void telaioVuotoNonCerca() throws Exception {
        cerca("");
        assertEquals("Inserire Telaio", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ultimaRiga());
    }

    @Test
    public void serverSpentoErroreServer() throws Exception {
        Stubs.stop();
        try {
            Web_Esteri_Croazia a = cerca(GOLF);
            assertEquals("Errore Server\n", testo(a, R.id.risposta));
            assertEquals("(nascosto)", testo(a, R.id.rispostaDati));
            assertEquals(GOLF + " Croazia", ultimaRiga()[0]);
        } finally {
            Stubs.start();
        }
    }
}
