package com.calmevio.targafree;

import static com.calmevio.targafree.EsteriProva.allarme;
import static com.calmevio.targafree.EsteriProva.colore;
import static com.calmevio.targafree.EsteriProva.tasti;
import static com.calmevio.targafree.EsteriProva.ultimaRiga;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.nio.file.Files;
import java.nio.file.Paths;

// Web_Esteri_Romania against the stub sites prog.rarom.ro (SERVIZIO WEB 1) and www.rarom.ro (SERVIZIO WEB 2).
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EsteriProva.GeocoderProva.class, EsteriProva.HttpsApacheProva.class})
public class Web_Esteri_RomaniaTest {

    private static final String DACIA = "UU1LSDAAH45678901", FORD = "WF0AXXWPMA1234567";
    private static final int[] CIFRE = {R.id.zero, R.id.uno, R.id.due, R.id.tre, R.id.quattro, R.id.cinque, R.id.sei,
            R.id.sette, R.id.otto, R.id.nove};
    private Web_Esteri_Romania a;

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

    private void apri(int servizio, int richiesta) {
        a = Robolectric.buildActivity(Web_Esteri_Romania.class).setup().get();
        a.tipoServizioWeb.setSelection(servizio);
        a.tipoRichiesta.setSelection(richiesta);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a new captcha dialog, types the issued code (or a wrong one) and presses ok. */
    private Dialog captcha(Dialog precedente, boolean giusto) throws Exception {
        Stubs.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != precedente && d.isShowing() && d.findViewById(R.id.captcha) != null;
        });
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) d.findViewById(R.id.imageView)).getDrawable());
        String codice = Files.readString(Paths.get("target/stubs/captcha-romania.txt"));
        if (!giusto) codice = codice.substring(0, 4) + (codice.charAt(4) == '0' ? '1' : '0');
        d.findViewById(R.id.nove).performClick();
        d.findViewById(R.id.cancella).performClick();
        for (char c : codice.toCharArray()) d.findViewById(CIFRE[c - '0']).performClick();
        d.findViewById(R.id.ok).performClick();
        return d;
    }

    private void fine() {
        Stubs.idleUntil(() -> a.buttonCopia.getVisibility() == View.VISIBLE);
    }

    private void web2(String civ, String vin) throws Exception {
        apri(1, 0);
        tasti(a, R.id.keyboardview, civ);
        a.telaio.requestFocus();
        tasti(a, R.id.keyboardview, vin + "\n");
    }

    @Test
    public void web1TelaioValidoConDatiVinListaELuogo() throws Exception {
        Configurazione.CntrBlackWhiteList = Configurazione.CntrLocalizzazione = Configurazione.CntrSuona = true;
        apri(0, 0);
        EsteriProva.posizione(a);
        tasti(a, R.id.keyboardview, DACIA + "\n");
        captcha(null, true);
        fine();
        assertEquals("DATI VEICOLO\nMarca: DACIA\nModello: LOGAN\nAnno: 2015\nTelaio: " + DACIA, a.rispostaDati.getText().toString());
        assertEquals("REVISIONE\nData Scadenza Revisione:\n12/05/2030", a.rispostaWeb.getText().toString());
        assertEquals(0x00B600, colore(a.rispostaWeb, "12/05/2030"));
        assertEquals("BLACK & WHITE LIST\nNESSUNA SEGNALAZIONE", a.rispostaBlack.getText().toString());
        assertFalse(allarme(a));
        String[] riga = ultimaRiga(a);
        assertEquals(DACIA + " Romania", riga[0]);
        assertEquals(EsteriProva.INDIRIZZO, riga[1]);
        assertTrue(riga[2], riga[2].contains("Marca: DACIA") && riga[2].contains("12/05/2030") && riga[2].contains("NESSUNA SEGNALAZIONE"));
    }

    @Test
    public void web1CivScadutaSuonaEVibra() throws Exception {
        Configurazione.CntrSuona = Configurazione.CntrVibra = true;
        apri(0, 1);
        tasti(a, R.id.keyboardview, "K654321\n");
        captcha(null, true);
        fine();
        assertEquals("REVISIONE\nData Scadenza Revisione:\n03/02/2021", a.rispostaWeb.getText().toString());
        assertEquals(0xFF0000, colore(a.rispostaWeb, "03/02/2021"));
        assertTrue(allarme(a));
        assertEquals("K654321 Romania", ultimaRiga(a)[0]);
    }

    @Test
    public void blackListConRevisioneValidaSuonaEVibraNeiDueServizi() throws Exception {
        EsteriProva.inBlackList(DACIA);
        Configurazione.CntrBlackWhiteList = Configurazione.CntrSuona = Configurazione.CntrVibra = true;
        apri(0, 0);
        tasti(a, R.id.keyboardview, DACIA + "\n");
        captcha(null, true);
        fine();
        assertEquals(0x00B600, colore(a.rispostaWeb, "12/05/2030"));
        assertEquals("BLACK & WHITE LIST\nPRESENTE IN BLACK LIST\nNote: veicolo rubato\nData Registrazione: 01/02/2024",
                a.rispostaBlack.getText().toString());
        assertTrue(allarme(a));

        EsteriProva.suoni.clear();
        ShadowVibrator.reset();
        web2("J123456", DACIA);
        captcha(null, true);
        fine();
        assertEquals(0x00B600, colore(a.rispostaWeb, "12/05/2030"));
        assertTrue(a.rispostaBlack.getText().toString().contains("PRESENTE IN BLACK LIST"));
        assertTrue(allarme(a));
    }

    @Test
    public void web1CodiceSbagliatoDaUnNuovoCaptcha() throws Exception {
        apri(0, 1);
        tasti(a, R.id.keyboardview, "J123456\n");
        Dialog primo = captcha(null, false);
        assertFalse(primo.isShowing());
        captcha(primo, true);
        fine();
        assertEquals("REVISIONE\nData Scadenza Revisione:\n12/05/2030", a.rispostaWeb.getText().toString());
    }

    @Test
    public void copiaEPdf() throws Exception {
        apri(0, 1);
        tasti(a, R.id.keyboardview, "J123456\n");
        captcha(null, true);
        fine();
        assertEquals("CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: ROMANIA\n\nCIV J123456\n\n"
                + "REVISIONE\nData Scadenza Revisione:\n12/05/2030\n\n\n\n by Targ@link", EsteriProva.copia(a, a.buttonCopia));
        String pdf = EsteriProva.pdf(a, a.ExportPdf, "J123456_Romania.pdf");
        assertTrue(pdf, pdf.contains("Numero CIV J123456_Romania") && pdf.contains("12/05/2030"));
    }

    @Test
    public void web2TelaioECivConCaptchaSbagliatoPoiGiusto() throws Exception {
        web2("J123456", DACIA);
        captcha(captcha(null, false), true);
        fine();
        assertEquals("DATI VEICOLO\nMarca: DACIA\nModello: LOGAN\nCategoria: AUTOTURISM\nCarozzeria: BERLINA\n"
                + "Carburante: BENZINA\nColore: ALB\nPosti a Sedere: 5\nTelaio: " + DACIA + "\nCIV: J123456",
                a.rispostaDati.getText().toString());
        assertEquals("REVISIONE\nData Scadenza Revisione:\n12/05/2030", a.rispostaWeb.getText().toString());
        assertEquals(0x00B600, colore(a.rispostaWeb, "12/05/2030"));
        String[] riga = ultimaRiga(a);
        assertEquals(DACIA + " Romania", riga[0]);
        assertTrue(riga[2], riga[2].contains("DATI VEICOLO") && riga[2].contains("Marca: DACIA"));
    }

    @Test
    public void web2ScadutaSuonaEVibra() throws Exception {
        Configurazione.CntrSuona = Configurazione.CntrVibra = true;
        web2("K654321", FORD);
        captcha(null, true);
        fine();
        assertEquals("REVISIONE\nREVISIONE SCADUTA", a.rispostaWeb.getText().toString());
        assertEquals(0xFF0000, colore(a.rispostaWeb, "REVISIONE SCADUTA"));
        assertTrue(a.rispostaDati.getText().toString().contains("Marca: FORD"));
        assertTrue(allarme(a));
    }

    @Test
    public void veicoloSconosciutoNeiDueServizi() throws Exception {
        apri(0, 0);
        tasti(a, R.id.keyboardview, "ZFA19900001234567\n");
        captcha(null, true);
        fine();
        assertEquals("REVISIONE\nNessun dato trovato", a.rispostaWeb.getText().toString());

        web2("J123456", FORD);
        captcha(null, true);
        fine();
        assertEquals("REVISIONE\nNessun dato trovato", a.rispostaWeb.getText().toString());
    }

    @Test
    public void inputTroppoCorto() throws Exception {
        apri(0, 0);
        tasti(a, R.id.keyboardview, "UU1L\n");
        assertEquals("Inserire Telaio", ShadowToast.getTextOfLatestToast());
        apri(0, 1);
        tasti(a, R.id.keyboardview, "J123\n");
        assertEquals("Inserire Civ", ShadowToast.getTextOfLatestToast());
        web2("J123", DACIA);
        assertEquals("Inserire Civ", ShadowToast.getTextOfLatestToast());
        assertTrue(a.mCustomKeyboard.isCustomKeyboardVisible());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverSpento() throws Exception {
        Stubs.stop();
        try {
            apri(0, 0);
            tasti(a, R.id.keyboardview, DACIA + "\n");
            fine();
            assertEquals("Errore Server sito Romania\n", a.Risposta.getText().toString());
            web2("J123456", DACIA);
            fine();
            assertEquals("Errore Server sito Romania\n", a.Risposta.getText().toString());
        } finally {
            Stubs.start();
        }
    }
}
