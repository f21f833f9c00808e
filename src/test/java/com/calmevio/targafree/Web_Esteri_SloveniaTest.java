package com.calmevio.targafree;

import static com.calmevio.targafree.EsteriProva.allarme;
import static com.calmevio.targafree.EsteriProva.tasti;
import static com.calmevio.targafree.EsteriProva.ultimaRiga;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import java.net.HttpURLConnection;

// Web_Esteri_Slovenia (its chooser button stays hidden: started directly) against the stub e-uprava.gov.si.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EsteriProva.GeocoderProva.class)
public class Web_Esteri_SloveniaTest {

    private Web_Esteri_Slovenia a;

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
        HttpURLConnection.setFollowRedirects(true); // the screen turns redirects off for the whole JVM
    }

    /** Types the plate on the plate keyboard, the card number on the numeric one, then its search key. */
    private void cerca(String targa, String carta) throws Exception {
        a = Robolectric.buildActivity(Web_Esteri_Slovenia.class).setup().get();
        if (Configurazione.CntrLocalizzazione) EsteriProva.posizione(a);
        tasti(a, R.id.keyboardview, targa);
        a.cartacircolazione.requestFocus();
        tasti(a, R.id.keyboardview1, carta + "\n");
    }

    private void fine() {
        Stubs.idleUntil(() -> a.buttonCopia.getVisibility() == View.VISIBLE);
    }

    @Test
    public void veicoloNotoConListaLuogoEStorico() throws Exception {
        Configurazione.CntrBlackWhiteList = Configurazione.CntrLocalizzazione = Configurazione.CntrSuona = true;
        cerca("LJAB123", "12345678");
        fine();
        assertEquals("LJAB123", a.TargaRiferimento.getText().toString());
        String web = a.rispostaWeb.getText().toString();
        assertTrue(web, web.startsWith("DATI VEICOLO\nMarca: VOLKSWAGEN\nModello: GOLF\nNome Produttore: VOLKSWAGEN AG\n"
                + "Telaio: WVWZZZ1KZ8W000001\nTarga: LJAB123\nNumero CdC: 12345678\nData Rilascio CdC: 12.05.2020\n"
                + "Ente Rilascio CdC: UE LJUBLJANA\nValidità CdC dal: 12.05.2030\nOmologazione: E1*2001/116*0242\n"
                + "Categoria Ambientale: EURO 4\nData Prima Registrazione: 01.03.2008\nPrimo Stato Registrazione: SLOVENIJA\n"
                + "Data Prima Registrazione Slovenia: 01.03.2008\nPrima Targa Slovena: LJ AB-123\nData Registrazione Targa: 01.03.2008\n"));
        assertTrue(web, web.contains("REVISIONE\nData Revisione: 01.03.2026\nValidità Revisione: REGOLARE\n"
                + "Periodo Validità Revisione: \n01.03.2026 - 01.03.2027\nChilometri: 152000 KM\n"));
        assertTrue(web, web.contains("ASSICURAZIONE\nValidità Assicurazione: \n01.01.2026 - 31.12.2026\n"
                + "Compagnia Assicurazione: ZAVAROVALNICA TRIGLAV\nPolizza n°: 123456789\n"));
        assertTrue(web, web.endsWith("TASSA AUTO\nNumero Certificato Tassa: 987654\nPeriodo Validità Tassa: \n01.03.2026 - 28.02.2027"));
        assertEquals("BLACK & WHITE LIST\nNESSUNA SEGNALAZIONE", a.rispostaBlack.getText().toString());
        assertFalse(allarme(a));
        String[] riga = ultimaRiga(a);
        assertEquals("LJAB123 Slovenia", riga[0]);
        assertEquals(EsteriProva.INDIRIZZO, riga[1]);
        assertTrue(riga[2], riga[2].contains("Marca: VOLKSWAGEN") && riga[2].contains("Validità Revisione: REGOLARE")
                && riga[2].contains("NESSUNA SEGNALAZIONE"));
    }

    @Test
    public void altroVeicoloRevisioneNonRegolare() throws Exception {
        cerca("MBCD456", "87654321");
        fine();
        String web = a.rispostaWeb.getText().toString();
        assertTrue(web, web.startsWith("DATI VEICOLO\nMarca: RENAULT\nModello: CLIO\n"));
        assertTrue(web, web.contains("Primo Stato Registrazione: FRANCIJA\n"));
        assertTrue(web, web.contains("REVISIONE\nData Revisione: 02.04.2024\nValidità Revisione: NEUSTREZEN\n"));
        assertEquals("MBCD456 Slovenia", ultimaRiga(a)[0]);
    }

    @Test
    public void blackListSuonaEVibra() throws Exception {
        EsteriProva.inBlackList("LJAB123");
        Configurazione.CntrBlackWhiteList = Configurazione.CntrSuona = Configurazione.CntrVibra = true;
        cerca("LJAB123", "12345678");
        fine();
        assertEquals("BLACK & WHITE LIST\nPRESENTE IN BLACK LIST\nNote: veicolo rubato\nData Registrazione: 01/02/2024",
                a.rispostaBlack.getText().toString());
        assertTrue(allarme(a));
    }

    @Test
    public void copiaEPdf() throws Exception {
        cerca("LJAB123", "12345678");
        fine();
        assertEquals("CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: SLOVENIA\n\nTARGA LJAB123\n\n" + a.rispostaWeb.getText()
                + "\n\n\n\n by Targ@link", EsteriProva.copia(a, a.buttonCopia));
        String pdf = EsteriProva.pdf(a, a.ExportPdf, "LJAB123_Slovenia.pdf");
        assertTrue(pdf, pdf.contains("Numero TARGA LJAB123 Slovenia") && pdf.contains("Marca: VOLKSWAGEN"));
    }

    @Test
    public void cartaCheIlSitoNonConosce() throws Exception {
        cerca("LJAB123", "11111111");
        fine();
        assertEquals("Nessuna dato trovato\n", a.Risposta.getText().toString());
        assertEquals(View.GONE, a.rispostaWeb.getVisibility());
        assertEquals("LJAB123 Slovenia", ultimaRiga(a)[0]);
    }

    @Test
    public void inputTroppoCorto() throws Exception {
        cerca("LJ1", "12345678");
        assertEquals("Inserire Targa", ShadowToast.getTextOfLatestToast());
        cerca("LJAB123", "123");
        assertEquals("Inserire Numero Carta Circolazione", ShadowToast.getTextOfLatestToast());
        assertTrue(a.numeriCustomKeyboard.isCustomKeyboardVisible());
        assertFalse(a.mCustomKeyboard.isCustomKeyboardVisible());
        tasti(a, R.id.keyboardview1, "4");
        assertEquals("1234", a.cartacircolazione.getText().toString());
    }

    @Test
    public void serverSpento() throws Exception {
        Stubs.stop();
        try {
            cerca("LJAB123", "12345678");
            fine();
            assertEquals("Servizio non disponibile\n", a.Risposta.getText().toString());
        } finally {
            Stubs.start();
        }
    }
}
