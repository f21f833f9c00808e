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

// Web_Esteri_Inghilterra against stubs/ (totalcarcheck.co.uk: the plate field's name from the home page, then the
// check; the B/W list), started directly (Avvio opens it only with a valid licence); plate typed on its f_2 keyboard.
@RunWith(AppRunner.class)
public class Web_Esteri_InghilterraTest extends EsteriBase {

    private static Web_Esteri_Inghilterra cerca(Web_Esteri_Inghilterra a, String targa) throws Exception {
        digita(a, R.id.targa, targa);
        cerca(a);
        return a;
    }

    private static Web_Esteri_Inghilterra cerca(String targa) throws Exception {
        return cerca(Robolectric.buildActivity(Web_Esteri_Inghilterra.class).setup().get(), targa);
    }

    @Test
    public void targaNotaDatiRevisioneValidaEIndirizzo() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        Configurazione.BWlistNomeEnte = "ALTRO ENTE";
        Web_Esteri_Inghilterra a = cerca(conPosizione(Web_Esteri_Inghilterra.class), "AB12CDE");
        assertEquals("DATI VEICOLO\nMarca Veicolo: FORD\nModello Veicolo: FOCUS\nTipo Veicolo: CAR\nColore Veicolo: BLUE"
                + "\nStile Veicolo: HATCHBACK\nCategoria Euro: EURO 5\nData emissione V5C: 10 JUNE 2019"
                + "\nData Immatricolazione: 15 MARCH 2012\nAnno di fabricazione: 2012\nCilindrata: 1596 CC\nCarburante: BENZINA"
                + "\nTassa Stradale: TASSA NON DOVUTA - Scadenza: 01 JUNE 2099\nVeicolo Esportato: NO", testo(a, R.id.rispostaDati));
        assertEquals(VERDE, colore(a, R.id.rispostaDati, "TASSA NON DOVUTA"));
        assertEquals("REVISIONE\nREVISIONE VALIDA\nScadenza Revisione: 12 MARCH 2099", testo(a, R.id.rispostaWeb));
        assertEquals(VERDE, colore(a, R.id.rispostaWeb, "12 MARCH 2099"));
        assertEquals("BLACK & WHITE LIST\nNESSUNA SEGNALAZIONE", testo(a, R.id.rispostaBlack));
        assertFalse(allarme(a));
        String[] riga = ultimaRiga();
        assertEquals("AB12CDE Inghilterra", riga[0]);
        assertEquals(INDIRIZZO, riga[1]);
        assertTrue(riga[2], riga[2].contains("<br>Marca Veicolo: FORD") && riga[2].contains("REVISIONE VALIDA")
                && riga[2].contains("NESSUNA SEGNALAZIONE"));
    }

    @Test
    public void revisioneScadutaESornInRossoSuonaEVibra() throws Exception {
        Web_Esteri_Inghilterra a = cerca("LM65XYZ");
        assertEquals("REVISIONE\nREVISIONE NON VALIDA\nScadenza Revisione: 01 JANUARY 2024", testo(a, R.id.rispostaWeb));
        assertEquals(ROSSO, colore(a, R.id.rispostaWeb, "01 JANUARY 2024"));
        assertTrue(testo(a, R.id.rispostaDati).contains("Carburante: DIESEL\nTassa Stradale: IL VEICOLO HA UN SORN"));
        assertEquals(ROSSO, colore(a, R.id.rispostaDati, "IL VEICOLO HA UN SORN"));
        assertTrue(allarme(a));
        assertEquals("LM65XYZ Inghilterra", ultimaRiga()[0]);
    }

    @Test
    public void copiaNegliAppunti() throws Exception {
        Web_Esteri_Inghilterra a = cerca("AB12CDE");
        assertEquals("CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: INGHILTERRA\n\nTARGA AB12CDE\n\n" + testo(a, R.id.rispostaDati)
                + "\n\nREVISIONE\nREVISIONE VALIDA\nScadenza Revisione: 12 MARCH 2099\n\n\n\n by Targ@link", copia(a));
    }

    @Test
    public void pdfSalvatoECondiviso() throws Exception {
        String testo = pdf(cerca("AB12CDE"), "AB12CDE_Inghilterra.pdf");
        assertTrue(testo, testo.contains("Numero Targa AB12CDE Inghilterra") && testo.contains("Marca Veicolo: FORD")
                && testo.contains("REVISIONE VALIDA"));
    }

    @Test
    public void targaNonTrovata() throws Exception {
        Web_Esteri_Inghilterra a = cerca("ZZ99ZZZ");
        assertEquals("Veicolo non trovato\n", testo(a, R.id.risposta));
        assertEquals("(nascosto)", testo(a, R.id.rispostaDati));
        assertEquals("(nascosto)", testo(a, R.id.rispostaWeb));
    }

    @Test
    public void targaVuotaNonCerca() throws Exception {
        cerca("");
        assertEquals("Inserire Targa", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ultimaRiga());
    }

    @Test
    public void serverSpentoErroreServer() throws Exception {
        Stubs.stop();
        try {
            Web_Esteri_Inghilterra a = cerca("AB12CDE");
            assertEquals("Errore Server\n", testo(a, R.id.risposta));
            assertEquals("(nascosto)", testo(a, R.id.rispostaWeb));
        } finally {
            Stubs.start();
        }
    }
}
