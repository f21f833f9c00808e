/*
 * Runs the control screens end to end against the stub server. cerca types into a field through
 * the keyboard's action listener, presses the search key and idles until the wait dialog stops
 * showing. Each test then reads the shown text, the colour spans, the vibrator and the newest
 * history row. Before every test, interruttori sets all the Configurazione switches the screens
 * read, and azzera turns them off after each one. Stubs.start and resetData run once per class, so
 * every test sees the same fixed server data.
 */
package com.calmevio.targafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.inputmethodservice.KeyboardView;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;

// Web1, Web2_furto_doc, Web3_furto_vin and Web_Esteri_Slovacchia against their stubs/ services. Avvio opens them only
// with a valid licence, so they are started directly; input goes through each screen's CustomKeyboard and search key.
@RunWith(AppRunner.class)
public class SchermiControlloTest {

    /**
     * 24-bit RGB values compared with what colore returns after dropping alpha. VERDE marks valid
     * checks and VERDE_NESSUNA marks "NESSUNA SEGNALAZIONE".
     */
    private static final int ROSSO = 0xFF0000, VERDE = 0x00B600, VERDE_NESSUNA = 0x00C000;

    @BeforeClass
    public static void server() {
        Stubs.start();
        // The data are reset once here, not per test, so no test may rely on changes made by
        // another.
        Stubs.resetData();
    }

    @Before
    public void interruttori() {
        Configurazione.CntrMarcaVeicolo = true;
        Configurazione.CntrAssicurazione = true;
        Configurazione.CntrUltimaRevisione = true;
        Configurazione.CntrRubata = true;
        // Vibration is on because allarme detects the alarm only through the vibrator's pattern.
        Configurazione.CntrVibra = true;
        // other test classes of this JVM may leave these on
        Configurazione.CntrSuona = false;
        Configurazione.CntrLocalizzazione = false;
        Configurazione.CntrBlackWhiteList = false;
        Configurazione.TastieraPrimoPiano = false;
    }

    @After
    public void azzera() {
        Configurazione.CntrMarcaVeicolo = false;
        Configurazione.CntrAssicurazione = false;
        Configurazione.CntrUltimaRevisione = false;
        Configurazione.CntrRubata = false;
        Configurazione.CntrVibra = false;
        Configurazione.CntrBlackWhiteList = false;
        Configurazione.BWlistNomeEnte = "";
    }

    /** Types {@code testo} on the screen's keyboard into field {@code campo}, then presses its search key. */
    private static void cerca(Activity a, int campo, String testo) throws Exception {
        // Focus decides which EditText the keyboard writes into.
        a.findViewById(campo).requestFocus();
        // getOnKeyboardActionListener is not public, so reflection reaches it; calling onKey
        // directly sends the same codes a real tap would.
        Method m = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        m.setAccessible(true);
        KeyboardView.OnKeyboardActionListener tasti =
                (KeyboardView.OnKeyboardActionListener) m.invoke(a.findViewById(R.id.keyboardview));
        // Each character is sent as its own code, e.g. 'A' as 65.
        for (char c : testo.toCharArray()) tasti.onKey(c, null);
        tasti.onKey(CustomKeyboard.CODE_RICERCA, null);
        // When input is accepted, the wait dialog is the latest dialog, and idling until it is no
        // longer showing waits for the screen to dismiss it at the end of the search. When input
        // is rejected, no dialog exists, so the method returns at once; the short-input tests then
        // assert null.
        Dialog attesa = ShadowDialog.getLatestDialog();
        if (attesa != null) Stubs.idleUntil(() -> !attesa.isShowing());
    }

    private static String testo(Activity a, int id) {
        TextView t = a.findViewById(id);
        // Hidden views report "(nascosto)", so a test can assert that a section was not shown
        // whatever text it holds.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "(nascosto)";
    }

    /** The colour of {@code parola} inside field {@code id}. */
    private static int colore(Activity a, int id, String parola) {
        // Takes the first occurrence of parola and the last foreground span covering it. The
        // 0xFFFFFF mask drops alpha, so e.g. 0xFFFF0000 equals ROSSO.
        Spanned s = ((EditText) a.findViewById(id)).getText();
        int i = s.toString().indexOf(parola);
        ForegroundColorSpan[] spans = s.getSpans(i, i + parola.length(), ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor() & 0xFFFFFF;
    }

    private static boolean allarme(Activity a) {
        // Any vibration pattern counts as an alarm; null means none was set.
        return shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getPattern() != null;
    }

    /** The last history row: targa, tipo, indirizzo, dati. */
    private static String[] ultimaRiga() {
        ControlliDb db = new ControlliDb(RuntimeEnvironment.getApplication());
        db.open();
        // The first row of Query("targa", "") is read, with columns taken by index: 1 targa, 2
        // tipo, 5 indirizzo, 6 dati. No rows gives null, as the short-input test expects.
        try (Cursor c = db.Query("targa", "")) {
            if (!c.moveToFirst()) return null;
            return new String[] {c.getString(1), c.getString(2), c.getString(5), c.getString(6)};
        } finally {
            db.close();
        }
    }

    @Test
    public void web1TargaNotaAssicurazioneScadutaEBlackListInRossoConAllarme() throws Exception {
        Configurazione.CntrBlackWhiteList = true;
        Configurazione.BWlistNomeEnte = "COMUNE DEMO";
        Web1 a = Robolectric.buildActivity(Web1.class).setup().get();
        // AB123CD's stub data pair a past insurance expiry with a revision valid until 2099, so
        // one result holds both a red and a green section.
        cerca(a, R.id.targa, "AB123CD");
        assertEquals("AB123CD", testo(a, R.id.TargaRiferimento));
        assertTrue(testo(a, R.id.rispostaDatiVeicolo), testo(a, R.id.rispostaDatiVeicolo).contains("Marca: FIAT\nModello: PANDA"));
        assertTrue(testo(a, R.id.rispostaAssicurazione).contains("Compagnia: ASSICURAZIONI DEMO SPA\nScadenza Assicurazione: 15/01/2024"));
        assertEquals(ROSSO, colore(a, R.id.rispostaAssicurazione, "ASSICURAZIONE SCADUTA"));
        assertTrue(testo(a, R.id.rispostaRevisione).contains("Ultima Revisione: 10/05/2023\nScadenza Revisione: 31/05/2099"));
        assertEquals(VERDE, colore(a, R.id.rispostaRevisione, "REVISIONE VALIDA"));
        assertEquals(VERDE_NESSUNA, colore(a, R.id.rispostaRubata, "NESSUNA SEGNALAZIONE"));
        assertEquals(ROSSO, colore(a, R.id.rispostaBlack, "PRESENTE IN BLACK LIST"));
        assertTrue(testo(a, R.id.rispostaBlack).contains("Note: veicolo segnalato\nData Registrazione: 2024-3-5"));
        assertTrue(allarme(a));
        String[] riga = ultimaRiga();
        assertEquals("AB123CD", riga[0]);
        // The history data must hold the text of both red sections.
        assertTrue(riga[3], riga[3].contains("ASSICURAZIONE SCADUTA") && riga[3].contains("PRESENTE IN BLACK LIST"));
    }

    @Test
    public void web1InterruttoreSpentoNascondeLaSezioneRubataInRosso() throws Exception {
        // Insurance off hides its section. The black list stays off from interruttori, so its
        // section is hidden too, while the red theft section still raises the alarm.
        Configurazione.CntrAssicurazione = false;
        Web1 a = Robolectric.buildActivity(Web1.class).setup().get();
        cerca(a, R.id.targa, "EK789LM");
        assertEquals("(nascosto)", testo(a, R.id.rispostaAssicurazione));
        assertEquals("(nascosto)", testo(a, R.id.rispostaBlack));
        assertTrue(testo(a, R.id.rispostaDatiVeicolo).contains("Marca: VOLKSWAGEN"));
        assertEquals(ROSSO, colore(a, R.id.rispostaRubata, "VEICOLO RUBATO"));
        assertTrue(allarme(a));
        // A disabled section is also left out of the history row.
        assertFalse(ultimaRiga()[3].contains("ASSICURAZIONE"));
    }

    @Test
    public void web1TargaNonTrovata() throws Exception {
        Web1 a = Robolectric.buildActivity(Web1.class).setup().get();
        cerca(a, R.id.targa, "ZZ000ZZ");
        // Not found shows only the notice and raises no alarm, but a history row is still written
        // for the plate.
        assertEquals("Veicolo non trovato\n", testo(a, R.id.risposta));
        assertEquals("(nascosto)", testo(a, R.id.rispostaDatiVeicolo));
        assertEquals("(nascosto)", testo(a, R.id.rispostaRubata));
        assertFalse(allarme(a));
        assertEquals("ZZ000ZZ", ultimaRiga()[0]);
    }

    @Test
    public void web1TargaCortaChiedeLaTarga() throws Exception {
        Web1 a = Robolectric.buildActivity(Web1.class).setup().get();
        // Three characters are below the minimum: a toast appears, with no wait dialog and no
        // history row.
        cerca(a, R.id.targa, "AB1");
        assertEquals("Inserire Targa", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ultimaRiga());
    }

    private static Web2_furto_doc documento(String tipo, String numero) throws Exception {
        Web2_furto_doc a = Robolectric.buildActivity(Web2_furto_doc.class).setup().get();
        Spinner s = a.findViewById(R.id.tipoDocumento);
        // The spinner is placed by the type's index in TipiDocumento().Lista1, so the label must
        // match an entry exactly.
        s.setSelection(Arrays.asList(new TipiDocumento().Lista1).indexOf(tipo));
        cerca(a, R.id.numeroDocumento, numero);
        return a;
    }

    @Test
    public void web2DocumentoSegnalatoInRossoConAllarme() throws Exception {
        Web2_furto_doc a = documento("CARTA DI IDENTITA'", "CA12345AB");
        assertEquals(ROSSO, colore(a, R.id.rispostaDocumento, "DOCUMENTO SEGNALATO"));
        assertTrue(testo(a, R.id.rispostaDocumento).contains("Motivo: FURTO\nData Denuncia: 12/03/2024\nUfficio: QUESTURA DI ROMA"));
        assertTrue(allarme(a));
        String[] riga = ultimaRiga();
        assertEquals("CA12345AB", riga[0]);
        assertEquals("CARTA DI IDENTITA'", riga[1]);
    }

    @Test
    public void web2StessoNumeroAltroTipoNessunaSegnalazione() throws Exception {
        // The same number under another type gets no report, so the result depends on both type
        // and number.
        Web2_furto_doc a = documento("PATENTE DI GUIDA", "CA12345AB");
        assertEquals(VERDE_NESSUNA, colore(a, R.id.rispostaDocumento, "NESSUNA SEGNALAZIONE"));
        assertFalse(allarme(a));
        assertEquals("PATENTE DI GUIDA", ultimaRiga()[1]);
    }

    @Test
    public void web2NumeroVuotoChiedeIlNumero() throws Exception {
        // An empty number is rejected before any wait dialog.
        documento("PATENTE DI GUIDA", "");
        assertEquals("Inserire Numero Documento", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void web3TelaioRubatoInRossoConAllarme() throws Exception {
        Web3_furto_vin a = Robolectric.buildActivity(Web3_furto_vin.class).setup().get();
        cerca(a, R.id.telaio, "ZFA31200000765432");
        assertEquals(ROSSO, colore(a, R.id.rispostaTelaio, "VEICOLO RUBATO"));
        assertTrue(testo(a, R.id.rispostaTelaio).contains("Marca: FIAT\nModello: PUNTO\nTarga: DK321PQ\nData Furto: 02/02/2024"));
        assertTrue(allarme(a));
        assertEquals("ZFA31200000765432", ultimaRiga()[0]);
    }

    @Test
    public void web3TelaioNonSegnalato() throws Exception {
        Web3_furto_vin a = Robolectric.buildActivity(Web3_furto_vin.class).setup().get();
        cerca(a, R.id.telaio, "ZFA31200000000001");
        assertEquals(VERDE_NESSUNA, colore(a, R.id.rispostaTelaio, "NESSUNA SEGNALAZIONE"));
        assertFalse(allarme(a));
        assertEquals("ZFA31200000000001", ultimaRiga()[0]);
    }

    @Test
    public void web3TelaioCortoChiedeIlTelaio() throws Exception {
        Web3_furto_vin a = Robolectric.buildActivity(Web3_furto_vin.class).setup().get();
        cerca(a, R.id.telaio, "ZFA1");
        assertEquals("Inserire Telaio", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void slovacchiaRevisioneScadutaInRossoConAllarmeEBlackWhiteList() throws Exception {
        // The list is on, but KE456ZT is not in it, so its section is green. The alarm is then
        // expected from the expired revision alone.
        Configurazione.CntrBlackWhiteList = true;
        Configurazione.BWlistNomeEnte = "COMUNE DEMO";
        Web_Esteri_Slovacchia a = Robolectric.buildActivity(Web_Esteri_Slovacchia.class).setup().get();
        cerca(a, R.id.targa, "KE456ZT");
        assertTrue(testo(a, R.id.rispostaDatiVeicolo).contains("Targa: KE456ZT\nMarca: DACIA\nModello: SANDERO"));
        assertEquals(ROSSO, colore(a, R.id.rispostaWeb, "REVISIONE SCADUTA"));
        assertTrue(testo(a, R.id.rispostaWeb).contains("Scadenza Revisione: 30/09/2023"));
        assertEquals(VERDE_NESSUNA, colore(a, R.id.rispostaBlack, "NESSUNA SEGNALAZIONE"));
        assertTrue(allarme(a));
        String[] riga = ultimaRiga();
        // The history key carries the country suffix, and the data hold the red revision text and
        // the list section.
        assertEquals("KE456ZT Slovacchia", riga[0]);
        assertTrue(riga[3], riga[3].contains("REVISIONE SCADUTA") && riga[3].contains("BLACK & WHITE LIST"));
    }

    @Test
    public void slovacchiaTargaNonTrovata() throws Exception {
        Web_Esteri_Slovacchia a = Robolectric.buildActivity(Web_Esteri_Slovacchia.class).setup().get();
        // Not found: the revision section stays hidden, but the history row is still written.
        cerca(a, R.id.targa, "BA999ZZ");
        assertEquals("Veicolo non trovato\n", testo(a, R.id.risposta));
        assertEquals("(nascosto)", testo(a, R.id.rispostaWeb));
        assertEquals("BA999ZZ Slovacchia", ultimaRiga()[0]);
    }

    @Test
    public void slovacchiaTargaCortaChiedeLaTarga() throws Exception {
        Web_Esteri_Slovacchia a = Robolectric.buildActivity(Web_Esteri_Slovacchia.class).setup().get();
        // "BA1" is under 4 characters, so the screen warns and starts no search.
        cerca(a, R.id.targa, "BA1");
        assertEquals("Inserire Targa", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void posizioneFermataInPausaERipresa() {
        // The same check of location listeners across start, pause and resume runs for both
        // screens.
        ProveEstere.posizioneFinoAllaPausa(Web1.class);
        ProveEstere.posizioneFinoAllaPausa(Web_Esteri_Slovacchia.class);
    }
}
