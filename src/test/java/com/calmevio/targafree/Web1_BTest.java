/*
 * Tests the Web1_B activity under Robolectric. The activity lists, exports and deletes vehicle
 * checks kept in the local ControlliDb table. setUp seeds three checks before the activity is
 * built, so every test starts from the same rows: two whose plate text contains AB123 on one date,
 * and one on another date. The tests switch the operation spinner with modo and type through the
 * on-screen keyboards with tasti. They then read the banner text, the list adapter rows, toasts,
 * dialogs, started intents and the exported CSV. With this data the rows come back last-inserted
 * first, both in the list and in the CSV.
 */
package com.calmevio.targafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

@RunWith(AppRunner.class)
public class Web1_BTest {

    /**
     * Fixed path the export writes to. It is deleted before and after each test, so a file left by
     * one test cannot satisfy another test's checks.
     */
    private static final File CSV = new File("/sdcard/Download/Export_Controlli.csv");
    private Web1_B a;

    @Before
    public void setUp() {
        CSV.delete();
        // Rows go in through a separate helper on the application context before the activity
        // exists, so the activity's first query already sees them. The last argument is the stored
        // result text, which may carry HTML tags.
        ControlliDb db = new ControlliDb(org.robolectric.RuntimeEnvironment.getApplication());
        db.open();
        db.insertControllo("AB123CD Albania", "", "01/02/2024", "10:00", "Via Roma 1", "<b>ASSICURAZIONE OK</b>");
        db.insertControllo("ZZ999ZZ Croazia", "", "03/02/2024", "11:00", "", "RUBATA");
        db.insertControllo("WAB123CDE Bulgaria", "", "01/02/2024", "12:00", "", "REVISIONE");
        db.close();
        a = Robolectric.buildActivity(Web1_B.class).setup().get();
    }

    @After
    public void tearDown() {
        CSV.delete();
    }

    /**
     * Changing the spinner selection only posts the item-selected callback, so the main looper is
     * idled to run it before the test goes on. The tests use 1 for search by date, 2 for full
     * export, 3 for export by date and 4 for deleting the database.
     */
    private void modo(int indice) {
        a.tipoOperazione.setSelection(indice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Presses keys of the on-screen keyboard shown in the view with this id.
    private void tasti(int keyboardViewId, int... codici) throws Exception {
        // The listener getter is not public on KeyboardView, so reflection opens it. Each code is
        // then sent to onKey with no key-code array; chars such as 'A' widen to their int codes.
        Method m = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        m.setAccessible(true);
        KeyboardView.OnKeyboardActionListener l =
                (KeyboardView.OnKeyboardActionListener) m.invoke(a.findViewById(keyboardViewId));
        for (int c : codici) l.onKey(c, null);
    }

    private String banner() {
        return a.rispostaErrore.getText().toString();
    }

    private String riga(int i) {
        return a.adapterListView.getItem(i).getTesto();
    }

    /**
     * Counts through a new helper instance rather than the adapter, so it shows what the table
     * itself holds. The empty filter on the targa column matches every row, giving 3 after setUp.
     */
    private int righeInTabella() {
        ControlliDb db = new ControlliDb(a);
        db.open();
        int n = db.Query("targa", "").getCount();
        db.close();
        return n;
    }

    @Test
    public void ricercaPerTargaOTelaioDallaTastiera() throws Exception {
        // AB123 matches both AB123CD and WAB123CDE, so the search works on a substring, and the
        // banner reports the count, 2.
        tasti(R.id.keyboardview, 'A', 'B', '1', '2', '3', CustomKeyboard.CODE_RICERCA);
        assertEquals("DATI TROVATI N°2", banner());
        assertEquals(View.VISIBLE, a.listView.getVisibility());
        assertEquals(2, a.adapterListView.getCount());
        assertTrue(riga(0).contains("WAB123CDE Bulgaria"));
        assertTrue(riga(1).contains("AB123CD Albania") && riga(1).contains("Via Roma 1"));

        // The menu button brings back the input form. Focus is put back on the plate field so the
        // keyboard writes into it again.
        a.menu.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.targaVeicolo.requestFocus();
        tasti(R.id.keyboardview, 'Q', 'Q', CustomKeyboard.CODE_RICERCA);
        assertEquals("NESSUN DATO TROVATO", banner());
        assertEquals(View.GONE, a.listView.getVisibility());
        assertEquals(View.VISIBLE, a.targaVeicolo.getVisibility());
    }

    @Test
    public void ricercaPerDataControllo() {
        // Date mode checks the format before searching. An empty field and a date with dashes each
        // raise the same toast, two in all, and the list stays hidden.
        modo(1);
        a.Ricerca.performClick();
        assertEquals("Data non corretta", ShadowToast.getTextOfLatestToast());
        a.dataControllo.setText("01-02-2024");
        a.Ricerca.performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Data non corretta", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.listView.getVisibility());

        a.dataControllo.setText("01/02/2024");
        a.Ricerca.performClick();
        // Only a day/month/year date with slashes is accepted, and both rows of that day come
        // back.
        assertEquals("DATI TROVATI N°2", banner());
        assertTrue(riga(0).contains("WAB123CDE") && riga(1).contains("AB123CD"));
    }

    @Test
    public void azioniDiRigaPdfCopiaCancella() throws Exception {
        // In the default mode with an empty plate field, the search lists all three rows.
        a.Ricerca.performClick();
        assertEquals(3, a.adapterListView.getCount());
        // Saving and sharing both write this one name, so each action overwrites the file with the
        // row just chosen. The later check on the same file shows it then holds the shared row.
        File pdf = new File(new CartellaPdf().Directory(a), "Cronologia_Controlli_.pdf");

        a.adapterListView.getView(2, null, a.listView).findViewById(R.id.pdf).performClick();
        AlertDialog scelta = ShadowAlertDialog.getLatestAlertDialog();
        scelta.findViewById(R.id.salvapdf).performClick();
        assertEquals("File salvato in: " + new CartellaPdf().Directory(a), ShadowToast.getTextOfLatestToast());
        assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1).contains("AB123CD Albania"));

        // sharing another row shares a file of that row
        a.adapterListView.getView(1, null, a.listView).findViewById(R.id.pdf).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.condividipdf).performClick();
        // Sharing starts a chooser whose EXTRA_INTENT is the ACTION_SEND. The PDF goes out as a
        // content URI of the app's file provider, not as a file path.
        Intent scegli = shadowOf(a).getNextStartedActivity();
        Intent invio = scegli.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invio.getAction());
        assertEquals("application/pdf", invio.getType());
        Uri uri = invio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.calmevio.targafree.provider", uri.getAuthority());
        assertEquals(pdf.getName(), uri.getLastPathSegment());
        assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1).contains("ZZ999ZZ Croazia"));

        a.adapterListView.getView(0, null, a.listView).findViewById(R.id.copia).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().startsWith("WAB123CDE Bulgaria"));
        assertEquals("Dati copiati negli appunti", ShadowToast.getTextOfLatestToast());

        a.adapterListView.getView(1, null, a.listView).findViewById(R.id.cancella).performClick();
        // The delete asks first: the table keeps 3 rows until SI is pressed, then has 2. The
        // adapter is reloaded without row 1.
        Dialog conferma = ShadowDialog.getLatestDialog();
        assertEquals(3, righeInTabella());
        conferma.findViewById(R.id.dialogButtonSI).performClick();
        assertEquals("Targa Cancellata", ShadowToast.getTextOfLatestToast());
        assertEquals(2, righeInTabella());
        assertEquals(2, a.adapterListView.getCount());
        assertTrue(riga(0).contains("WAB123CDE") && riga(1).contains("AB123CD"));
    }

    @Test
    public void exportTotaleEPerDataControllo() throws Exception {
        // Full export writes a header and one line per row, every field in quotes. The result
        // column is not exported, so each line has five fields: 4 lines means the header plus the
        // three seeded rows.
        modo(2);
        a.Export.performClick();
        assertEquals("File salvato nella cartella: DOWNLOAD", ShadowToast.getTextOfLatestToast());
        List<String> righe = Files.readAllLines(CSV.toPath());
        assertEquals("\"TARGA-VIN\",\"TIPO VEICOLO\",\"DATA CONTROLLO\",\"ORA CONTROLLO\",\"INDIRIZZO\"", righe.get(0));
        assertEquals(4, righe.size());
        assertEquals("\"WAB123CDE Bulgaria\",\"\",\"01/02/2024\",\"12:00\",\"\"", righe.get(1));
        assertEquals("\"AB123CD Albania\",\"\",\"01/02/2024\",\"10:00\",\"Via Roma 1\"", righe.get(3));

        // Export by date writes only the rows of the typed date, here one, and reports the count
        // in the banner.
        modo(3);
        a.dataControllo.setText("03/02/2024");
        a.Export.performClick();
        assertEquals("DATO TROVATO N°1", banner());
        righe = Files.readAllLines(CSV.toPath());
        assertEquals(2, righe.size());
        assertEquals("\"ZZ999ZZ Croazia\",\"\",\"03/02/2024\",\"11:00\",\"\"", righe.get(1));

        // a file that cannot be written: error toast, the progress dialog does not stay up
        CSV.delete();
        // A directory at the export path makes the file impossible to open for writing, which
        // drives the error branch. It is removed in finally so later tests are not affected.
        CSV.mkdir();
        try {
            a.Export.performClick();
            assertEquals("Errore nel salvare il file.", ShadowToast.getTextOfLatestToast());
            assertFalse(a.pDialog1.isShowing());
        } finally {
            CSV.delete();
        }
    }

    @Test
    public void cancellaDatabaseEExportATabellaVuota() {
        // Mode 4 deletes the whole database file after confirmation, and a helper opened
        // afterwards finds no rows.
        modo(4);
        a.Cancella.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonSI).performClick();
        assertEquals("Database Cancellato", ShadowToast.getTextOfLatestToast());
        assertFalse(a.getDatabasePath("targafree").exists());
        assertEquals(0, righeInTabella());

        // Exporting an empty table reports no data and creates no file.
        modo(2);
        a.Export.performClick();
        assertEquals("NESSUN DATO TROVATO", banner());
        assertFalse(CSV.exists());
    }

    @Test
    public void tastiereScrivonoNeiCampiETastoRicercaNascosto() throws Exception {
        // CODE_CANCELLA removes the last character, so typing AB1X and then it leaves AB1.
        tasti(R.id.keyboardview, 'A', 'B', '1', 'X', CustomKeyboard.CODE_CANCELLA);
        assertEquals("AB1", a.targaVeicolo.getText().toString());

        // Selecting export by date moves focus to the date field, whose own keyboard view also
        // types the slashes.
        modo(3);
        assertTrue(a.dataControllo.hasFocus());
        tasti(R.id.keyboardview1, '0', '1', '/', '0', '2', '/', '2', '0', '2', '4');
        assertEquals("01/02/2024", a.dataControllo.getText().toString());
        // In export-by-date mode, the search key of neither keyboard starts a search: the list
        // stays hidden, Export stays visible and the typed date is kept.
        tasti(R.id.keyboardview1, CustomKeyboard.CODE_RICERCA);
        tasti(R.id.keyboardview, CustomKeyboard.CODE_RICERCA);
        assertEquals(View.GONE, a.listView.getVisibility());
        assertEquals(View.VISIBLE, a.Export.getVisibility());
        assertEquals("01/02/2024", a.dataControllo.getText().toString());
    }
}
