/*
 * Exercises the Slovenian foreign-vehicle screen, which needs a plate and the vehicle's
 * registration-card number. Each test types both and presses search, then checks the single result
 * text, the black list, alarm, history, clipboard and PDF. Vehicle, revision, insurance and tax
 * sections all arrive in one view, rispostaWeb, in that order.
 */
package com.calmevio.targafree;

import static com.calmevio.targafree.ProveEstere.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;

// Web_Esteri_Slovenia (its chooser button stays hidden: started directly) against the stub e-uprava.gov.si.
public class Web_Esteri_SloveniaTest extends ProveEstere {

    private Web_Esteri_Slovenia a;

    @After
    public void redirect() {
        HttpURLConnection.setFollowRedirects(true); // the screen turns redirects off for the whole JVM
    }

    /** Types the plate on the plate keyboard, the card number on the numeric one, then its search key. */
    private void cerca(String targa, String carta) throws Exception {
        a = Robolectric.buildActivity(Web_Esteri_Slovenia.class).setup().get();
        digita(a, R.id.keyboardview, a.targa, targa);
        digita(a, R.id.keyboardview1, a.cartacircolazione, carta);
        // The search key goes through the numeric keyboard, where the card number was typed last.
        tasto(a, R.id.keyboardview1, CustomKeyboard.CODE_RICERCA);
    }

    @Test
    public void veicoloNotoConListaLuogoEStorico() throws Exception {
        Configurazione.CntrBlackWhiteList = Configurazione.CntrLocalizzazione = true;
        Configurazione.BWlistNomeEnte = "COMUNE DEMO";
        posizione(ctx);
        cerca("LJAB123", "12345678");
        fine(a);
        assertEquals("LJAB123", a.TargaRiferimento.getText().toString());
        String web = a.rispostaWeb.getText().toString();
        // The sections are checked by position: vehicle data at the start, revision and insurance
        // in the middle, the car-tax block at the very end.
        assertTrue(web, web.startsWith("DATI VEICOLO\nMarca: VOLKSWAGEN\nModello: GOLF\nNome Produttore: VOLKSWAGEN AG\n"
                + "Telaio: WVWZZZ1KZ8W000001\nTarga: LJAB123\nNumero CdC: 12345678\nData Rilascio CdC: 12.05.2020\n"
                + "Ente Rilascio CdC: UE LJUBLJANA\nValidità CdC fino al: 12.05.2030\nOmologazione: E1*2001/116*0242\n"
                + "Categoria Ambientale: EURO 4\nData Prima Registrazione: 01.03.2008\nPrimo Stato Registrazione: SLOVENIJA\n"
                + "Data Prima Registrazione Slovenia: 01.03.2008\nPrima Targa Slovena: LJ AB-123\nData Registrazione Targa: 01.03.2008\n"));
        assertTrue(web, web.contains("REVISIONE\nData Revisione: 01.03.2026\nValidità Revisione: REGOLARE\n"
                + "Periodo Validità Revisione: \n01.03.2026 - 01.03.2027\nChilometri: 152000 KM\n"));
        assertTrue(web, web.contains("ASSICURAZIONE\nValidità Assicurazione: \n01.01.2026 - 31.12.2026\n"
                + "Compagnia Assicurazione: ZAVAROVALNICA TRIGLAV\nPolizza n°: 123456789\n"));
        assertTrue(web, web.endsWith("TASSA AUTO\nNumero Certificato Tassa: 987654\nPeriodo Validità Tassa: \n01.03.2026 - 28.02.2027"));
        assertEquals("BLACK & WHITE LIST\nNESSUNA SEGNALAZIONE", a.rispostaBlack.getText().toString());
        assertFalse(allarme(ctx, suoni));
        String[] riga = ultimoControllo(ctx);
        assertEquals("LJAB123 Slovenia", riga[0]);
        assertEquals(INDIRIZZO, riga[1]);
        assertTrue(riga[2], riga[2].contains("Marca: VOLKSWAGEN") && riga[2].contains("Validità Revisione: REGOLARE")
                && riga[2].contains("NESSUNA SEGNALAZIONE"));
    }

    @Test
    public void altroVeicoloRevisioneNonRegolare() throws Exception {
        cerca("MBCD456", "87654321");
        fine(a);
        String web = a.rispostaWeb.getText().toString();
        assertTrue(web, web.startsWith("DATI VEICOLO\nMarca: RENAULT\nModello: CLIO\n"));
        assertTrue(web, web.contains("Primo Stato Registrazione: FRANCIJA\n"));
        // Here the validity field carries NEUSTREZEN instead of the REGOLARE of the first vehicle;
        // no alarm is asserted either way.
        assertTrue(web, web.contains("REVISIONE\nData Revisione: 02.04.2024\nValidità Revisione: NEUSTREZEN\n"));
        assertEquals("MBCD456 Slovenia", ultimoControllo(ctx)[0]);
    }

    @Test
    public void blackListSuonaEVibra() throws Exception {
        // Listed and enabled before the screen is built, so the first search already finds the
        // plate.
        inBlackList("LJAB123");
        Configurazione.CntrBlackWhiteList = true;
        cerca("LJAB123", "12345678");
        fine(a);
        assertTrue(testo(a, R.id.rispostaBlack), testo(a, R.id.rispostaBlack)
                .startsWith("BLACK & WHITE LIST\nPRESENTE IN BLACK LIST\nNote: veicolo rubato\nData Registrazione: "));
        assertTrue(allarme(ctx, suoni));
    }

    @Test
    public void copiaEPdf() throws Exception {
        cerca("LJAB123", "12345678");
        fine(a);
        // The clipboard body is exactly rispostaWeb, between the fixed heading and the four
        // newlines before the signature.
        assertEquals("CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: SLOVENIA\n\nTARGA LJAB123\n\n" + a.rispostaWeb.getText()
                + "\n\n\n\n by Targ@link", copia(a));
        pdf(a, "LJAB123_Slovenia.pdf");
        String testoPdf = PdfTextExtractor.getTextFromPage(new PdfReader(new File(new CartellaPdf().Directory(a), "LJAB123_Slovenia.pdf").getPath()), 1);
        // Here the PDF title joins plate and country with a space, LJAB123 Slovenia, where the
        // Romanian and Russian files keep the underscore.
        assertTrue(testoPdf, testoPdf.contains("Numero TARGA LJAB123 Slovenia") && testoPdf.contains("Marca: VOLKSWAGEN"));
    }

    @Test
    public void cartaCheIlSitoNonConosce() throws Exception {
        cerca("LJAB123", "11111111");
        fine(a);
        // An unknown card shows its message in Risposta, hides rispostaWeb and still writes the
        // history row.
        assertEquals("Nessuna dato trovato\n", a.Risposta.getText().toString());
        assertEquals(View.GONE, a.rispostaWeb.getVisibility());
        assertEquals("LJAB123 Slovenia", ultimoControllo(ctx)[0]);
    }

    @Test
    public void inputTroppoCorto() throws Exception {
        // A three-character plate is rejected first; the second screen has a full plate but a
        // three-digit card.
        cerca("LJ1", "12345678");
        assertEquals("Inserire Targa", ShadowToast.getTextOfLatestToast());
        cerca("LJAB123", "123");
        assertEquals("Inserire Numero Carta Circolazione", ShadowToast.getTextOfLatestToast());
        // After the card warning the numeric keyboard remains shown and the plate one hidden.
        assertTrue(a.numeriCustomKeyboard.isCustomKeyboardVisible());
        assertFalse(a.mCustomKeyboard.isCustomKeyboardVisible());
        tasto(a, R.id.keyboardview1, '4');
        // Pressing 4 appends to the rejected 123, which shows the field kept its text: 123 plus 4
        // gives 1234.
        assertEquals("1234", a.cartacircolazione.getText().toString());
    }

    @Test
    public void serverSpento() throws Exception {
        Stubs.stop();
        try {
            cerca("LJAB123", "12345678");
            fine(a);
            // With the server down, this screen reports Servizio non disponibile rather than an
            // Errore Server text.
            assertEquals("Servizio non disponibile\n", a.Risposta.getText().toString());
        } finally {
            Stubs.start();
        }
    }

    @Test
    public void posizioneFermataInPausaERipresa() {
        posizioneFinoAllaPausa(Web_Esteri_Slovenia.class);
    }
}
