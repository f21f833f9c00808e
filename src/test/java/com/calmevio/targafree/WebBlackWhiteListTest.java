/*
 * Tests the WebBlackWhiteList activity, which searches, adds, edits, deletes and exports black and
 * white list records held by a list server, run locally by Stubs for the whole class. Each test
 * resets the server data and sets the entity name in Configurazione before building the activity,
 * then clears the name afterwards. Which records count as own, visible or editable depends on that
 * name. Input goes through the custom keyboards and buttons. After each action the test waits for
 * the progress dialog to close, then reads the response field, toasts, dialogs, list rows or
 * exported files.
 */
package com.calmevio.targafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

// WebBlackWhiteList against the replacement list server (stubs/server/stubs/BlackWhite.java, seed stubs/data/blackwhite.csv).
@RunWith(AppRunner.class)
public class WebBlackWhiteListTest {

    /**
     * Positions of the operation spinner: plate search, new record, and the records of this
     * entity.
     */
    private static final int RICERCA = 0, NUOVO = 1, ENTE = 2;
    private WebBlackWhiteList a;

    @BeforeClass
    public static void avviaServer() {
        // Started once for the class, so tests that stop the server start it again in finally.
        Stubs.start();
    }

    @Before
    public void apri() {
        // Reset before every test, so records added, edited or deleted by one test never reach
        // another.
        Stubs.resetData();
        Configurazione.BWlistNomeEnte = "COMUNE DEMO";
        a = Robolectric.buildActivity(WebBlackWhiteList.class).setup().get();
        // Idles the main looper so callbacks posted during setup run before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void azzera() {
        Configurazione.BWlistNomeEnte = "";
    }

    private void modo(int n) {
        ((Spinner) a.findViewById(R.id.tipoOperazione)).setSelection(n);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types on the CustomKeyboard of the field, then its search key. */
    private void digita(int campo, int tastiera, String testo) {
        // Focus decides which field receives the keys. The search code is always sent after the
        // text, so an empty string sends the search key alone.
        a.findViewById(campo).requestFocus();
        KeyboardView kv = a.findViewById(tastiera);
        // ReflectionHelpers reaches the listener getter that KeyboardView does not make public.
        KeyboardView.OnKeyboardActionListener l = ReflectionHelpers.callInstanceMethod(kv, "getOnKeyboardActionListener");
        for (char c : testo.toCharArray()) l.onKey(c, null);
        l.onKey(CustomKeyboard.CODE_RICERCA, null);
        attendi();
    }

    private void attendi() {
        // Each server action is shown by pDialog1. The wait ends once that dialog exists and is no
        // longer showing.
        Stubs.idleUntil(() -> a.pDialog1 != null && !a.pDialog1.isShowing());
    }

    private void premi(int id) {
        a.findViewById(id).performClick();
        attendi();
    }

    private String risposta() {
        return ((EditText) a.findViewById(R.id.rispostaTotale1)).getText().toString();
    }

    /**
     * Robolectric creates list row views only on layout. The list is therefore measured and laid
     * out at a fixed size, tall enough for the rows the tests read through getChildAt.
     */
    private ListView lista() {
        ListView lv = a.findViewById(R.id.listView);
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 4000);
        return lv;
    }

    private String riga(int n) {
        return ((TextView) lista().getChildAt(n).findViewById(R.id.listaTotale)).getText().toString();
    }

    @Test
    public void ricercaTrovaInWhiteEInBlackList() {
        digita(R.id.numeroTutto, R.id.keyboardview, "xy987zw");
        // The plate typed in lower case is found and shown in upper case.
        assertEquals("TROVATI 1 DATI", risposta().trim());
        assertTrue(riga(0), riga(0).contains("PRESENTE IN WHITE LIST"));
        assertTrue(riga(0), riga(0).contains("Targa-Documento: XY987ZW"));
        assertTrue(riga(0), riga(0).contains("Data Modifica: 2024-4-1"));

        premi(R.id.menu);
        digita(R.id.numeroTutto, R.id.keyboardview, "AB123CD");
        // the ALTRO ENTE record of the same plate is not visible to all, so one record
        assertEquals("TROVATI 1 DATI", risposta().trim());
        // The adapter count confirms that one record reached the list, not just that one child
        // view was laid out.
        assertEquals(1, lista().getAdapter().getCount());
        assertTrue(riga(0), riga(0).contains("PRESENTE IN BLACK LIST"));
        assertTrue(riga(0), riga(0).contains("Note: veicolo segnalato"));
    }

    @Test
    public void ricercaNonTrovataOCampoVuoto() {
        digita(R.id.numeroTutto, R.id.keyboardview, "QQ000QQ");
        // A missed plate hides the list.
        assertEquals("NESSUN DATO TROVATO", risposta().trim());
        assertEquals(View.GONE, a.findViewById(R.id.listView).getVisibility());

        EditText campo = a.findViewById(R.id.numeroTutto);
        campo.setText("");
        // With an empty field only the search key is sent, and the answer matches that of a missed
        // plate.
        digita(R.id.numeroTutto, R.id.keyboardview, "");
        assertEquals("NESSUN DATO TROVATO", risposta().trim());
    }

    @Test
    public void nuovoInserimentoPoiRicercaLoTrova() {
        // New-record mode types on the second keyboard into its plate field, where the search key
        // saves the record.
        modo(NUOVO);
        ((CheckBox) a.findViewById(R.id.checkBoxWhite)).performClick();
        ((CheckBox) a.findViewById(R.id.checkStraniero)).performClick();
        ((EditText) a.findViewById(R.id.note)).setText("residente autorizzato");
        digita(R.id.targaTelaioVin, R.id.keyboardview1, "d123abc");
        assertEquals("NUOVA REGISTRAZIONE EFFETTUATA", ShadowToast.getTextOfLatestToast());
        // After the save, the plate field is left disabled.
        assertFalse(a.findViewById(R.id.targaTelaioVin).isEnabled());

        premi(R.id.menu);
        digita(R.id.numeroTutto, R.id.keyboardview, "D123ABC");
        assertEquals("TROVATI 1 DATI", risposta().trim());
        assertTrue(riga(0), riga(0).contains("PRESENTE IN WHITE LIST"));
        // The plate typed in lower case was saved in upper case, with the foreign marker from the
        // checkbox.
        assertTrue(riga(0), riga(0).contains("D123ABC (Straniero)"));
        assertTrue(riga(0), riga(0).contains("Note: residente autorizzato"));
    }

    @Test
    public void datiVisibiliDaQuestoEnte() {
        // The entity view lists the two records visible only to COMUNE DEMO. The response starts
        // with the count and names the entity.
        modo(ENTE);
        premi(R.id.ricerca);
        assertTrue(risposta(), risposta().startsWith("TROVATI 2 DATI"));
        assertTrue(risposta(), risposta().contains("Visibili solo da: COMUNE DEMO"));
        assertEquals(2, lista().getAdapter().getCount());
        assertTrue(riga(0), riga(0).contains("AB123CD"));
        assertTrue(riga(1), riga(1).contains("CA1234AB (Straniero)"));
    }

    @Test
    public void modificaRigaDelProprioEnte() {
        modo(ENTE);
        premi(R.id.ricerca);
        // The row's edit button loads its plate and note into the form. Clicking both boxes moves
        // the record from black to white before Salva sends it.
        lista().getChildAt(0).findViewById(R.id.modifica).performClick();
        assertEquals("AB123CD", ((EditText) a.findViewById(R.id.riferimento)).getText().toString());
        assertEquals("veicolo segnalato", ((EditText) a.findViewById(R.id.note)).getText().toString());
        ((CheckBox) a.findViewById(R.id.checkBoxBlack)).performClick();
        ((CheckBox) a.findViewById(R.id.checkBoxWhite)).performClick();
        ((EditText) a.findViewById(R.id.note)).setText("ora autorizzato");
        premi(R.id.Salva);
        assertEquals("MODIFICHE EFFETTUATE", risposta().trim());

        premi(R.id.menu);
        digita(R.id.numeroTutto, R.id.keyboardview, "AB123CD");
        assertTrue(riga(0), riga(0).contains("PRESENTE IN WHITE LIST"));
        assertTrue(riga(0), riga(0).contains("Note: ora autorizzato"));
        // Only the presence of the modification date is checked, not its value.
        assertTrue(riga(0), riga(0).contains("Data Modifica: "));
    }

    @Test
    public void cancellaRigaDopoConferma() {
        modo(ENTE);
        premi(R.id.ricerca);
        // Row 1 is CA1234AB. After SI in the confirmation dialog the list is reloaded with the one
        // remaining record, and a later search for the plate finds nothing.
        lista().getChildAt(1).findViewById(R.id.cancella).performClick();
        Dialog conferma = ShadowDialog.getLatestDialog();
        assertEquals("Vuoi procedere con la cancellazione?",
                ((TextView) conferma.findViewById(R.id.textView1)).getText().toString());
        conferma.findViewById(R.id.dialogButtonSI).performClick();
        attendi();
        assertEquals("Cancellazione Effettuata", ShadowToast.getTextOfLatestToast());
        assertEquals(1, lista().getAdapter().getCount());
        assertTrue(riga(0), riga(0).contains("AB123CD"));

        premi(R.id.menu);
        digita(R.id.numeroTutto, R.id.keyboardview, "CA1234AB");
        assertEquals("NESSUN DATO TROVATO", risposta().trim());
    }

    @Test
    public void cancellaRigaCheIlProprietarioHaIntantoRiservato() throws Exception {
        digita(R.id.numeroTutto, R.id.keyboardview, "ZZ555AA");
        // The row view is kept from before the change below, so the delete acts on data the server
        // has since altered. The request edits the record as its owner ALTRO ENTE and clears the
        // flag that let all entities change it. The server then refuses the delete, and the record
        // is still found afterwards.
        View r = lista().getChildAt(0);
        // meanwhile the owner saves an edit of it, which makes it deletable by the owner only
        new URL("https://blackwhite-server.example/info/targafast/targafastBWmodifica2.php?ID=3&FlagW=0&FlagB=1"
                + "&TuttiModifica=0&NomeEnte=ALTRO%20ENTE").openStream().close();
        r.findViewById(R.id.cancella).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonSI).performClick();
        attendi();
        assertEquals("Non cancellabile. Solo chi ha inserito puo cancellarlo", ShadowToast.getTextOfLatestToast());

        premi(R.id.menu);
        digita(R.id.numeroTutto, R.id.keyboardview, "ZZ555AA");
        assertEquals("TROVATI 1 DATI", risposta().trim());
    }

    @Test
    public void altroEnteNonModificabileNeCancellabile() {
        // This record belongs to another entity and is not open to all. Both buttons only show a
        // toast, Salva stays hidden and the list keeps its one row.
        digita(R.id.numeroTutto, R.id.keyboardview, "XY987ZW");
        View r = lista().getChildAt(0);
        r.findViewById(R.id.cancella).performClick();
        assertEquals("Non cancellabile!!!!\n\nSolo chi ha inserito pu\u00f2 cancellare", ShadowToast.getTextOfLatestToast());
        r.findViewById(R.id.modifica).performClick();
        assertEquals("Non modificabile!!!!\n\nSolo chi ha inserito pu\u00f2 modificare", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.Salva).getVisibility());
        assertEquals(1, lista().getAdapter().getCount());

        // modificabile_tutti=1: another entity may modify it
        premi(R.id.menu);
        digita(R.id.numeroTutto, R.id.keyboardview, "ZZ555AA");
        lista().getChildAt(0).findViewById(R.id.modifica).performClick();
        premi(R.id.Salva);
        assertEquals("MODIFICHE EFFETTUATE", risposta().trim());
    }

    @Test
    public void esportaPdf() throws Exception {
        modo(ENTE);
        // The PDF is named after the entity and holds one line per record: plate, insert date,
        // note and list colour.
        premi(R.id.exportPDF);
        File dir = new CartellaPdf().Directory(a);
        assertEquals("File salvato in: " + dir, ShadowToast.getTextOfLatestToast());
        File pdf = new File(dir, "Export_COMUNE DEMO.pdf");
        PdfReader r = new PdfReader(pdf.getPath());
        String testo = PdfTextExtractor.getTextFromPage(r, 1);
        r.close();
        assertTrue(testo, testo.contains("Visibili solo da: COMUNE DEMO"));
        assertTrue(testo, testo.contains("AB123CD 2024-3-5 veicolo segnalato Black"));
        assertTrue(testo, testo.contains("CA1234AB (Straniero)"));
        // Read as ISO-8859-1, each raw byte maps to one character, so the font name can be
        // searched in the file. The plus-prefixed name marks FreeSans as an embedded subset font.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).contains("+FreeSans"));
    }

    @Test
    public void esportaCsv() throws Exception {
        modo(ENTE);
        premi(R.id.exportCSV);
        File dir = new CartellaPdf().Directory(a);
        assertEquals("Export salvato in : " + dir, ShadowToast.getTextOfLatestToast());
        List<String> righe = Files.readAllLines(new File(dir, "Export_COMUNE DEMO.csv").toPath());
        // The CSV has a quoted header and one quoted line per record, in the same order as the
        // list.
        assertEquals(List.of("\"TARGA-DOCUMENTO\",\"DATA INSERIMENTO\",\"NOTE\",\"BLACK/WHITE LIST\"",
                "\"AB123CD\",\"2024-3-5\",\"veicolo segnalato\",\"Black\"",
                "\"CA1234AB (Straniero)\",\"2024-6-10\",\"targa estera da verificare\",\"Black\""), righe);
    }

    @Test
    public void esportaCsvNotaConVirgola() throws Exception {
        modo(ENTE);
        premi(R.id.ricerca);
        lista().getChildAt(0).findViewById(R.id.modifica).performClick();
        ((EditText) a.findViewById(R.id.note)).setText("veicolo segnalato, da fermare");
        premi(R.id.Salva);
        // Leaving through the menu resets the form, so the spinner is set to the entity view again
        // before exporting.
        premi(R.id.menu);
        modo(ENTE);
        premi(R.id.exportCSV);
        List<String> righe = Files.readAllLines(new File(new CartellaPdf().Directory(a), "Export_COMUNE DEMO.csv").toPath());
        // The comma stays inside the quoted note, so the line still splits into four quoted
        // fields.
        assertEquals("\"AB123CD\",\"2024-3-5\",\"veicolo segnalato, da fermare\",\"Black\"", righe.get(1));
    }

    @Test
    public void enteNonRegistratoRispostaSenzaContatore() {
        // With no entity name set, each of the three entity actions answers with no data and no
        // counter.
        Configurazione.BWlistNomeEnte = "";
        modo(ENTE);
        for (int b : new int[] {R.id.ricerca, R.id.exportPDF, R.id.exportCSV}) {
            premi(b);
            assertEquals("NESSUN DATO TROVATO", risposta().trim());
        }
    }

    @Test
    public void serverIrraggiungibile() {
        modo(ENTE);
        premi(R.id.ricerca);
        // The server is stopped after the list has loaded, so every later request fails. Delete,
        // save and insert report ERRORE SERVER in capitals, while search and the entity actions
        // report Errore Server. The list keeps both rows. finally restarts the server for the
        // later tests.
        Stubs.stop();
        try {
            lista().getChildAt(0).findViewById(R.id.cancella).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonSI).performClick();
            attendi();
            assertEquals("ERRORE SERVER", risposta().trim());
            assertEquals(2, lista().getAdapter().getCount());
            lista().getChildAt(0).findViewById(R.id.modifica).performClick();
            premi(R.id.Salva);
            assertEquals("ERRORE SERVER", risposta().trim());

            premi(R.id.menu);
            digita(R.id.numeroTutto, R.id.keyboardview, "AB123CD");
            assertEquals("Errore Server", risposta().trim());
            modo(ENTE);
            for (int b : new int[] {R.id.ricerca, R.id.exportPDF, R.id.exportCSV}) {
                premi(b);
                assertEquals("Errore Server", risposta().trim());
            }
            modo(NUOVO);
            ((CheckBox) a.findViewById(R.id.checkBoxBlack)).performClick();
            ((EditText) a.findViewById(R.id.note)).setText("prova");
            digita(R.id.targaTelaioVin, R.id.keyboardview1, "AB999ZZ");
            assertEquals("ERRORE SERVER", risposta().trim());
        } finally {
            Stubs.start();
        }
    }
}
