package com.calmevio.targafree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Web_Esteri_Albania against stubs/ (autorezervim.sgs.com, the translation of the expiry month, the B/W list),
// started directly (Avvio opens it only with a valid licence); plate and VIN typed on its f_2 keyboard.
@RunWith(AppRunner.class)
public class Web_Esteri_AlbaniaTest extends EsteriBase {

    private static Web_Esteri_Albania cerca(Web_Esteri_Albania a, String targa, String vin) throws Exception {
        digita(a, R.id.targa, targa);
        digita(a, R.id.vin, vin);
        cerca(a);
        return a;
    }

    private static Web_Esteri_Albania cerca(String targa, String vin) throws Exception {
        return cerca(Robolectric.buildActivity(Web_Esteri_Albania.class).setup().get(), targa, vin);
    }

    @Test
    public void veicoloNotoDatiRevisioneValidaWhiteListEIndirizzo() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        Configurazione.BWlistNomeEnte = "ALTRO ENTE";
        Web_Esteri_Albania a = cerca(conPosizione(Web_Esteri_Albania.class), "AB123CD", "1234567");
        assertEquals("DATI VEICOLO\nMarca: FIAT\nModello: PUNTO\nTelaio: ZFA19900001234567\nTarga: AB123CD\nID Veicolo: 123456"
                + "\nTipo Veicolo: AUTOVETTURA\nNumero posti: 5\nAnno: 2015\nCarburante: DIESEL\nCilindrata: 1598\nColore: BIANCO"
                + "\nID di prenotazione: 987654\nNumero Cellulare: 0691234567\nPrefisso Cellulare: +355", testo(a, R.id.rispostaDatiVeicolo));
        assertEquals("REVISIONE\nREVISIONE VALIDA\nScadenza Revisione: 15/03/2099", testo(a, R.id.rispostaWeb));
        assertEquals(VERDE, colore(a, R.id.rispostaWeb, "15/03/2099"));
        assertEquals("BLACK & WHITE LIST\nPRESENTE IN WHITE LIST\nNote: non visibile ad altri enti\nData Registrazione: 2024-7-1",
                testo(a, R.id.rispostaBlack));
        assertEquals(BLU, colore(a, R.id.rispostaBlack, "PRESENTE IN WHITE LIST"));
        assertFalse(allarme(a));
        assertArrayEquals(new double[] {45.4642, 9.19}, GeocoderDiProva.chiesto, 0);
        String[] riga = ultimaRiga();
        assertEquals("AB123CD Albania", riga[0]);
        assertEquals(INDIRIZZO, riga[1]);
        assertTrue(riga[2], riga[2].contains("<br>Marca: FIAT") && riga[2].contains("Scadenza Revisione: <font color=#00B600>15/03/2099")
                && riga[2].contains("PRESENTE IN WHITE LIST"));
    }

    @Test
    public void revisioneScadutaInRossoSuonaEVibra() throws Exception {
        Web_Esteri_Albania a = cerca("AA456BB", "1234321");
        assertTrue(testo(a, R.id.rispostaDatiVeicolo), testo(a, R.id.rispostaDatiVeicolo).endsWith("ID di prenotazione: 988123"));
        assertEquals("REVISIONE\nREVISIONE SCADUTA\nScadenza Revisione: 30/11/2023", testo(a, R.id.rispostaWeb));
        assertEquals(ROSSO, colore(a, R.id.rispostaWeb, "REVISIONE SCADUTA"));
        assertEquals("(nascosto)", testo(a, R.id.rispostaBlack));
        assertTrue(allarme(a));
        assertEquals("AA456BB Albania", ultimaRiga()[0]);
    }

    @Test
    public void blackListSuonaEVibra() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        Configurazione.BWlistNomeEnte = "COMUNE DEMO";
        Web_Esteri_Albania a = cerca("AB123CD", "1234567");
        assertEquals(VERDE, colore(a, R.id.rispostaWeb, "REVISIONE VALIDA"));
        assertEquals(ROSSO, colore(a, R.id.rispostaBlack, "PRESENTE IN BLACK LIST"));
        assertTrue(testo(a, R.id.rispostaBlack).contains("Note: veicolo segnalato\nData Registrazione: 2024-3-5"));
        assertTrue(allarme(a));
    }

    @Test
    public void copiaNegliAppunti() throws Exception {
        Web_Esteri_Albania a = cerca("AB123CD", "1234567");
        assertEquals("CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: ALBANIA\n\nTARGA AB123CD\n\n" + testo(a, R.id.rispostaDatiVeicolo)
                + "\n\nREVISIONE\nREVISIONE VALIDA\nScadenza Revisione: 15/03/2099\n\n\n\n by Targ@link", copia(a));
    }

    @Test
    public void pdfSalvatoECondiviso() throws Exception {
        String testo = pdf(cerca("AB123CD", "1234567"), "AB123CD_Albania.pdf");
        assertTrue(testo, testo.contains("Numero TARGA AB123CD Albania") && testo.contains("Marca: FIAT")
                && testo.contains("REVISIONE VALIDA"));
    }

    @Test
    public void veicoloNonTrovato() throws Exception {
        // the plate is known, the VIN's last 7 characters are not its own
        Web_Esteri_Albania a = cerca("AB123CD", "7654321");
        assertEquals("Nessuna dato trovato\n", testo(a, R.id.risposta));
        assertEquals("(nascosto)", testo(a, R.id.rispostaDatiVeicolo));
        assertEquals("(nascosto)", testo(a, R.id.rispostaWeb));
        assertFalse(allarme(a));
        assertEquals("AB123CD Albania", ultimaRiga()[0]);
    }

    @Test
    public void targaOTelaioCortiNonCercano() throws Exception {
        cerca("AB1", "1234567");
        assertEquals("Inserire Targa", ShadowToast.getTextOfLatestToast());
        cerca("AB123CD", "123456");
        assertEquals("Ultime 7 cifre del telaio", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ultimaRiga());
    }

    @Test
    public void serverSpentoServizioNonDisponibile() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        Stubs.stop();
        try {
            Web_Esteri_Albania a = cerca("AB123CD", "1234567");
            String risposta = testo(a, R.id.risposta); // the two tasks end in either order
            assertTrue(risposta, risposta.contains("Servizio non disponibile\n") && risposta.contains("Black & White List: Errore Server\n"));
            assertEquals("(nascosto)", testo(a, R.id.rispostaWeb));
        } finally {
            Stubs.start();
        }
    }
}
