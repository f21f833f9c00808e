/*
 * Looks up a vehicle registration number on a vehicle-check website and, optionally, on a
 * black/white list server, then shows the results, exports them as a PDF or to the clipboard, and
 * saves one record per search in ControlliDb. The search button resets the shared static result
 * fields and starts up to three chains of AsyncTasks: a page probe that leads to the MOT check, a
 * black/white list query, and a reverse geocode of the last known position. Each chain sets its
 * own completion flag and calls ResultPresenter.open, which renders only once every flag is set.
 * Location updates are requested in onResume and removed in onPause or on leaving through the back
 * button.
 */
package com.calmevio.targafree;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.html.simpleparser.HTMLWorker;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Single-screen activity that also acts as its own LocationListener, so the position it receives
 * can be reverse-geocoded and stored with each check.
 */
public class Web_Esteri_Inghilterra extends Activity implements LocationListener {

    com.calmevio.targafree.Configurazione glo=new com.calmevio.targafree.Configurazione();
    CustomKeyboard mCustomKeyboard;
    private LocationManager locationManager;
    /**
     * Static coordinates written by onLocationChanged and read by GeocodeTask. onCreate and
     * onResume set them to 0.0, so the geocoder gets 0.0/0.0 whenever no fix has arrived yet.
     */
    public static Double Latitudine;
    public static Double Longitidine;
    /**
     * Address line from GeocodeTask. It is cleared at the start of each search and stored in the
     * database row, so it stays empty when localization is off or geocoding finds nothing.
     */
    public static String IndirizzoCompleto="";
    final Context context = this;

    TextView Risposta;
    TextView TargaRiferimento;
    EditText targa;
    EditText rispostaWeb;
    EditText rispostaBlack;
    EditText rispostaDati;
    FrameLayout FrameTarga;
    Button Ricerca;
    Button ExportPdf;
    Button buttonCopia;
    Toast toast;

    /**
     * Static result fields shared by MotCheckTask, which fills them, and ResultPresenter, which
     * reads them. Being static, they outlive the activity instance, which is why the search button
     * sets every one of them back to "" before each lookup.
     */
    private static String dataRevisione="";
    private static String motExpires="";
    private static String motExpired="";
    private static String esitoRevisione="";
    private static String coloreDate="";
    private static String coloreTassa="";
    private static String coloreRevisione="";
    private static String coloreEsportato="";
    private static String statoTassa="";
    private static String export="";
    private static String make="";
    private static String firstRegistration="";
    private static String modelloVeicolo="";
    private static String colour="";
    private static String wheelplan="";
    private static String year="";
    private static String fuel="";
    private static String cilindrata="";
    private static String VehicleType="";
    private static String BodyStyle="";
    private static String EuroStatus="";
    private static String V5CIssueDate="";
    private static String categoriaVeicolo="";
    private static String emissioni="";
    private static String pesoVeicolo="";
    private static String taxDue="";

    /**
     * Progress dialog created per search. It is dismissed either on an error path of PageProbeTask
     * or MotCheckTask, or by ResultPresenter once all tasks have finished.
     */
    ProgressDialog pDialog1;
    /**
     * Set just before generatePDF to choose how it ends: true shares the new file through
     * CondividiPDF, false only shows a toast with the folder.
     */
    Boolean flagCondividi=false;
    /**
     * True once the PDF for the current result exists. The share button then reuses the file
     * instead of rebuilding it. A new search or a missing file resets it.
     */
    Boolean FlagFilePDFcreato=false;
    /**
     * Completion gates checked together by ResultPresenter.open. Each search sets Fine1 to true
     * and Fine2 to false, and Fine2 becomes true only after MotCheckTask has parsed a page.
     * FineBlack and FineLocalizzazione start true when their feature is disabled.
     */
    Boolean FineBlack=false;
    Boolean Fine1=false;
    Boolean Fine2=true;
    /**
     * Raised by a failed MOT, a SORN, an export flag or a black list hit. At render time it
     * selects sound and vibration instead of reopening the keyboard.
     */
    Boolean Allarme=false;
    Boolean Avvio=false;
    /**
     * Makes ResultPresenter.open render only once per search, however many tasks call it after the
     * gate opens.
     */
    Boolean fattotutto=false;
    /**
     * Ensures a search writes at most one row to ControlliDb.
     */
    Boolean DatiSalvatiDataBase=false;
    /**
     * HTML copies of the three result sections. They are built alongside the on-screen text and
     * reused for the PDF and the database record.
     */
    String rispostaBlackHTML="";
    String rispostaSitoHTML="";
    String rispostaDatiHTML="";
    Boolean FineLocalizzazione=false;
    /**
     * Normalized plate of the current search. It is used in request URLs, the PDF file name, the
     * clipboard text and the database row.
     */
    private static String targa1="";

    /**
     * Shares the PDF built for targa1. The file must already exist under the CartellaPdf
     * directory, named "<targa1>_Inghilterra.pdf".
     */
    private void CondividiPDF() {
        File path = new CartellaPdf().Directory(this);
        File file = new File(path  + "/" + targa1 + "_Inghilterra.pdf");
        if (file.exists()) {
            // From Android N on, a plain file Uri cannot be passed to another app, so the file
            // goes through the FileProvider registered as "<package>.provider" with read
            // permission granted to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent share = new Intent(Intent.ACTION_SEND);
                Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                share.setType("application/pdf");
                share.putExtra(Intent.EXTRA_STREAM, contentUri);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser =Intent.createChooser(share, "Condividi");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
            }
            else{
                // Older releases accept a direct file Uri, so no provider or permission flag is
                // needed.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("application/pdf");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                startActivity(Intent.createChooser(share, "Condividi"));}
        }
        else{
            Toast.makeText(getApplicationContext(), "FILE .pdf non trovato", Toast.LENGTH_LONG).show();
            // Clearing the flag makes the next share press regenerate the file instead of failing
            // again.
            FlagFilePDFcreato=false;}
    }

    /**
     * Renders the current results into "<targa1>_Inghilterra.pdf", overwriting any earlier file
     * for the same plate. It adds a logo, fixed headings, and then the vehicle data, MOT and
     * black/white list HTML sections, each only if it is non-empty.
     */
    private void generatePDF()
    {
        Document document=new Document();
        File path = new CartellaPdf().Directory(this);
        OutputStream output=null;
        try {
            File pdfFile;
            pdfFile = new File(path, targa1+"_Inghilterra.pdf");
            output = new FileOutputStream(pdfFile);
            // The writer must be attached before document.open(), otherwise nothing is written to
            // the stream.
            PdfWriter.getInstance(document, output);
            document.open();
            HTMLWorker htmlWorker = new HTMLWorker(document);
            // The logo resource is re-encoded as PNG bytes because Image.getInstance takes encoded
            // image data. For PNG the quality argument of 100 has no effect.
            Bitmap logo= BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.logo);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            logo.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image image = Image.getInstance(stream.toByteArray());
            image.setAlignment(Image.ALIGN_CENTER);
            document.add(image);
            htmlWorker.parse(new StringReader("<br><DIV ALIGN=CENTER><b><body bgcolor=#0000FF><font size=7 color=#808000>Targ@link</font></DIV></b>"));
            htmlWorker.parse(new StringReader("<br><DIV ALIGN=CENTER><b><font size=5 color=#559AD5>CONTROLLO VEICOLO ESTERO</font></DIV></b>"));
            htmlWorker.parse(new StringReader("<br><DIV ALIGN=CENTER><b><font size=5 color=#000000>Numero Targa "+targa1+" Inghilterra</font></DIV></b>"));
            // The section order here, data, MOT, then list, matches the on-screen and clipboard
            // order. Each section ends with a break so the next one starts on a new line.
            if(!rispostaDatiHTML.equals("")) {htmlWorker.parse(new StringReader(rispostaDatiHTML));htmlWorker.parse(new StringReader("<br>"));}
            if(!rispostaSitoHTML.equals("")) {htmlWorker.parse(new StringReader(rispostaSitoHTML));htmlWorker.parse(new StringReader("<br>"));}
            if(!rispostaBlackHTML.equals("")) {htmlWorker.parse(new StringReader(rispostaBlackHTML));htmlWorker.parse(new StringReader("<br>"));}
            // The document is closed first so iText flushes its trailer into the stream, and only
            // then is the file stream closed.
            document.close();
            output.close();
            FlagFilePDFcreato=true;
            // Sharing happens only after the file is complete, which is what lets the share button
            // call this and then CondividiPDF in one step.
            if(flagCondividi)
            {CondividiPDF();}
            else
            {
                toast = Toast.makeText(getApplicationContext(), "File salvato in: " + path, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();}
        }
        catch (Exception e) {
            // output is still null if the FileOutputStream constructor threw, so the close is
            // wrapped in its own catch.
            try {output.close();} catch (Exception e1) {}
            Toast.makeText(getApplicationContext(), "Errore nel salvare File .pdf", Toast.LENGTH_LONG).show();}
    }

    /**
     * The first back press only hides the custom keyboard when it is showing. Otherwise location
     * updates are stopped before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if( mCustomKeyboard.isCustomKeyboardVisible() ) mCustomKeyboard.hideCustomKeyboard(); else {
            // locationManager is assigned only in onResume with localization on, so it may still
            // be null here; the catch absorbs that case.
            try {locationManager.removeUpdates(this);} catch (Exception e) {}
            this.finish();
        }
    }

    /**
     * Fixes are recorded only while localization is enabled in Configurazione, otherwise the
     * coordinates keep their 0.0 values.
     */
    @Override
    public void onLocationChanged(Location location)
    {if (com.calmevio.targafree.Configurazione.CntrLocalizzazione) {
        Latitudine=location.getLatitude();
        Longitidine=location.getLongitude();}
    }

    public void onStatusChanged(String provider, int status, Bundle extras)
    {}

    /**
     * When a provider is switched off and localization is wanted, the system location settings
     * screen is opened so the user can turn it back on.
     */
    public void onProviderDisabled(String provider)
    {
        if (com.calmevio.targafree.Configurazione.CntrLocalizzazione) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));}
    }

    public void onProviderEnabled(String provider)
    {}

    /**
     * Builds the screen in its idle state: result views hidden, plate field focused with the
     * custom keyboard, and the listeners for input, copy, PDF export and search attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_esteri_inghilterra);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // With AttivoDisplay enabled, the screen stays on while this activity is visible.
        if (com.calmevio.targafree.Configurazione.AttivoDisplay) {getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
        Latitudine=0.0;
        Longitidine=0.0;
        FrameTarga = (FrameLayout) findViewById(R.id.FrameTarga);
        ExportPdf=(Button) findViewById(R.id.buttonPdf);
        buttonCopia=(Button) findViewById(R.id.buttonCopia);
        Ricerca = (Button) findViewById(R.id.ricerca);
        Risposta=(TextView) findViewById(R.id.risposta);
        TargaRiferimento = (TextView) findViewById(R.id.TargaRiferimento);
        rispostaWeb=(EditText)findViewById(R.id.rispostaWeb);
        rispostaBlack=(EditText)findViewById(R.id.rispostaBlack);
        rispostaDati=(EditText)findViewById(R.id.rispostaDati);
        targa = (EditText) findViewById(R.id.targa);
        // The plate frame, the action buttons and the three result fields are hidden until a
        // search produces something to show.
        FrameTarga.setVisibility(View.GONE);
        buttonCopia.setVisibility(View.GONE);
        ExportPdf.setVisibility(View.GONE);
        rispostaWeb.setBackgroundColor(Color.TRANSPARENT);
        rispostaWeb.setTextColor(Color.BLACK);
        rispostaWeb.setVisibility(View.GONE);
        rispostaBlack.setBackgroundColor(Color.TRANSPARENT);
        rispostaBlack.setTextColor(Color.BLACK);
        rispostaBlack.setVisibility(View.GONE);
        rispostaDati.setBackgroundColor(Color.TRANSPARENT);
        rispostaDati.setTextColor(Color.BLACK);
        rispostaDati.setVisibility(View.GONE);
        // An app-specific key layout replaces the system keyboard for the plate field, and it is
        // told which button starts the search.
        mCustomKeyboard= new CustomKeyboard(this, R.id.keyboardview, R.xml.keytarga );
        mCustomKeyboard.registerEditText(R.id.targa);
        mCustomKeyboard.registerRiceraButton(Ricerca);
        targa.requestFocus();
        targa.setBackgroundResource(R.drawable.editgotfocus);
        targa.setTextColor(Color.BLACK);
        targa.setSingleLine(true);
        targa.setLines(1);
        targa.setHint("Targa");
        targa.setHintTextColor(Color.LTGRAY);
        mCustomKeyboard.showCustomKeyboard(targa);
        // Accepts an inserted chunk only if it consists entirely of letters, digits and spaces. It
        // returns that chunk uppercased with spaces removed and drops any other chunk whole. For
        // example "ab 12" becomes "AB12", while "ab-1" is rejected.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Deletions arrive as an empty source and must pass unchanged, otherwise backspace
                // would be blocked.
                if (source.equals("")) {return source;}
                if (source.toString().matches("[a-zA-Z0-9 ]+")) {return source.toString().toUpperCase().replaceAll(" ","");}
                else {
                    return  "";}
            }
        };
        // Filters run in array order, so the 17-character limit is applied to the raw chunk before
        // the character filter strips spaces from it.
        targa.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(17), filter});
        targa.requestFocus();
        // After each edit the phone gives a short 12 ms vibration, the normal text style comes
        // back, and any lowercase left in the field is uppercased.
        targa.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v.vibrate(12);
                targa.setTextColor(Color.BLACK);
                targa.setTypeface(null,Typeface.NORMAL);
                String oldString = s.toString();
                int position = targa.getSelectionStart();
                // Calling setText here fires afterTextChanged again. The second pass finds the
                // text already uppercase and does not call setText, so the recursion stops after
                // one level.
                if (!oldString.equals(oldString.toUpperCase())){
                    targa.setText(oldString.toUpperCase());}
                // Uppercasing keeps the length the same, so the caret position saved before
                // setText is still valid.
                targa.setSelection(position);
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Keeps the custom keyboard tied to focus: gaining focus hides the system IME and shows
        // the custom keyboard, losing focus restyles the field and hides it.
        targa.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    targa.setBackgroundResource(R.drawable.editlostfocus);
                    targa.setTextColor(Color.WHITE);
                    mCustomKeyboard.hideCustomKeyboard();}
                else {
                    Avvio=true;
                    targa.setBackgroundResource(R.drawable.editgotfocus);
                    targa.setTextColor(Color.BLACK);
                    // Making the search button unfocusable stops it from taking focus away from
                    // the plate field while typing.
                    Ricerca.setFocusable(false);
                    Ricerca.setFocusableInTouchMode(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(targa.getWindowToken(), 0);
                    mCustomKeyboard.showCustomKeyboard(targa);
                }
            }
        });
        // Tapping the shown plate copies it, without spaces, to the clipboard. It also refills the
        // input only when the input is empty, with the caret at the end.
        TargaRiferimento.setOnClickListener(new View.OnClickListener() {
            String CopyText;
            public void onClick(View view) {
                CopyText = TargaRiferimento.getText().toString().replace(" ", "");
                if (targa.length() == 0) {
                    targa.setText(CopyText);
                    int position = targa.getText().length();
                    targa.setSelection(position);
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Clip", CopyText);
                toast = Toast.makeText(getApplicationContext(), "Targa copiata negli appunti", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 220);
                toast.show();
                clipboard.setPrimaryClip(clip);}
        });
        // Builds a plain-text report from the visible result fields, skipping empty sections, and
        // puts it on the clipboard. Unlike the PDF, it uses the displayed text rather than the
        // HTML strings.
        buttonCopia.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                String CopyText="CONTROLLO VEICOLO ESTERO by Targ@link\n\n";
                CopyText=CopyText+"STATO: INGHILTERRA\n\n";
                CopyText=CopyText+"TARGA "+targa1+"\n\n";
                if(!rispostaDati.getText().toString().equals("")){CopyText=CopyText+rispostaDati.getText().toString()+"\n\n";}
                if(!rispostaWeb.getText().toString().equals("")){CopyText=CopyText+rispostaWeb.getText().toString()+"\n\n";}
                if(!rispostaBlack.getText().toString().equals("")){CopyText=CopyText+rispostaBlack.getText().toString()+"\n\n";}
                CopyText=CopyText+"\n\n by Targ@link";
                ClipData clip=ClipData.newPlainText("Clip",CopyText);
                toast = Toast.makeText(getApplicationContext(), "Dati copiati negli appunti", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 220);
                toast.show();
                clipboard.setPrimaryClip(clip);
            }
        });
        // Opens a dialog offering to save or share the PDF of the current results.
        ExportPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater li=LayoutInflater.from(Web_Esteri_Inghilterra.this);
                View promptsView=li.inflate(R.layout.condividi, null);
                final Button salvapdf=(Button) promptsView.findViewById(R.id.salvapdf);
                final Button condividipdf=(Button) promptsView.findViewById(R.id.condividipdf);
                AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(Web_Esteri_Inghilterra.this);
                alertDialogBuilder.setTitle("Salva il File o Condividilo");
                alertDialogBuilder.setView(promptsView);
                alertDialogBuilder.setCancelable(true);
                final AlertDialog alertDialog=alertDialogBuilder.create();
                alertDialog.show();
                // Saving always rebuilds the file, so it reflects the latest results.
                salvapdf.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        flagCondividi=false;
                        generatePDF();
                    }
                });
                condividipdf.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v) {
                        // Sharing builds the file first only when none has been made for this
                        // search. generatePDF then calls CondividiPDF itself because flagCondividi
                        // is true.
                        if(!FlagFilePDFcreato){
                        flagCondividi=true;
                        generatePDF();}
                        else{CondividiPDF();}
                        alertDialog.dismiss();
                    }});
            }
        });
        // Starts a search. It clears every flag, view and static result left from the previous
        // lookup, then launches the lookups that Configurazione enables.
        Ricerca.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                rispostaBlackHTML="";
                rispostaSitoHTML="";
                rispostaDatiHTML="";
                FlagFilePDFcreato=false;
                IndirizzoCompleto="";
                Allarme=false;
                fattotutto=false;
                DatiSalvatiDataBase=false;
                FrameTarga.setVisibility(View.GONE);
                ExportPdf.setVisibility(View.GONE);
                buttonCopia.setVisibility(View.GONE);
                Risposta.setText("");
                Risposta.setVisibility(View.GONE);
                rispostaDati.setBackgroundColor(Color.TRANSPARENT);
                rispostaDati.setTextColor(Color.BLACK);
                rispostaDati.setVisibility(View.GONE);
                rispostaWeb.setText("");
                rispostaWeb.setBackgroundColor(Color.TRANSPARENT);
                rispostaWeb.setVisibility(View.GONE);
                rispostaBlack.setText("");
                rispostaBlack.setBackgroundColor(Color.TRANSPARENT);
                rispostaBlack.setVisibility(View.GONE);
                TargaRiferimento.setText("");
                TargaRiferimento.setBackgroundColor(Color.TRANSPARENT);
                make="";
                firstRegistration="";
                year="";
                cilindrata="";
                emissioni="";
                fuel="";
                export="";
                statoTassa="";
                coloreDate="";
                coloreTassa="";
                coloreRevisione="";
                coloreEsportato="";
                colour="";
                categoriaVeicolo="";
                wheelplan="";
                pesoVeicolo="";
                motExpires="";
                esitoRevisione="";
                motExpired="";
                dataRevisione="";
                modelloVeicolo="";
                taxDue="";
                VehicleType="";
                BodyStyle="";
                EuroStatus="";
                V5CIssueDate="";
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(targa.getWindowToken(), 0);
                mCustomKeyboard.hideCustomKeyboard();
                // The lookup runs only from Android 5 on. Older versions get a message in the
                // Risposta view instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Trims the plate and collapses runs of spaces. Since the input filter already
                    // strips spaces, this mostly removes stray whitespace.
                    targa1 = targa.getText().toString().trim().replaceAll(" {1,}", " ");
                    // An empty field starts no task. The user gets a toast and the keyboard is
                    // reopened.
                    if (targa.getText().length() < 1) {
                        toast = Toast.makeText(getApplicationContext(), "Inserire Targa", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, 200);
                        toast.show();
                        mCustomKeyboard.showCustomKeyboard(targa);}
                    else {
                        pDialog1 = new ProgressDialog(Web_Esteri_Inghilterra.this,R.style.CustomDialog);
                        pDialog1.setMessage("Attendere...");
                        pDialog1.setIndeterminate(false);
                        pDialog1.setCancelable(true);
                        pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
                        pDialog1.show();
                        // The input is cleared and the plate is moved to TargaRiferimento, where a
                        // tap can copy it back.
                        targa.setText("");
                        FrameTarga.setVisibility(View.VISIBLE);
                        TargaRiferimento.setText(Html.fromHtml("<b>"+targa1));
                        // The gate flags are set in this handler on the main thread, so no task's
                        // onPostExecute can read them before they are set.
                        Fine1=true;
                        Fine2=false;
                        // Only the page probe is started here. It in turn launches MotCheckTask,
                        // which is the only task that sets Fine2 to true.
                        new PageProbeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        // With the list check off, its gate is opened at once so ResultPresenter
                        // does not wait for it.
                        if (com.calmevio.targafree.Configurazione.CntrBlackWhiteList) {
                            FineBlack=false;
                            new BlackWhiteListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);}
                        else{FineBlack=true;}
                        // With localization off, the geocode gate is opened at once and no address
                        // is looked up.
                        if (com.calmevio.targafree.Configurazione.CntrLocalizzazione) {
                            FineLocalizzazione=false;
                            new GeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);}
                        else{FineLocalizzazione=true;}

                    }}
                else {Risposta.setVisibility(View.VISIBLE);
                    Risposta.append(Html.fromHtml("<small>Servizio Revisione Inghilterra: <b><font color=#FF0000>Solo da Android 5<br>"));}
            }
        });
    }

    /**
     * Installs an "SSL" context built on LenientTrustManager as the default socket factory for
     * every HttpsURLConnection opened afterwards in the process.
     */
    private static void trustAllHttpsCertificates() throws KeyManagementException, NoSuchAlgorithmException
    {
        TrustManager trustAllCerts[] = new LenientTrustManager[] {new LenientTrustManager() };
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    /**
     * Server trust manager that adds its own checks before handing the chain to the platform's
     * default X509TrustManager. It accepts a chain only if both its own checks and the platform
     * check pass.
     */
    public static class LenientTrustManager implements TrustManager, X509TrustManager
    {
        public X509Certificate[] getAcceptedIssuers()
        {
            // Returning null means no acceptable issuers are advertised to the peer.
            return null;
        }
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // An empty chain or auth type is rejected with IllegalArgumentException, which is not
            // a CertificateException.
            if (chain == null || chain.length == 0) {
                throw new IllegalArgumentException("Certificate is null or empty");}
            if (authType == null || authType.length() == 0) {
                throw new IllegalArgumentException("Authtype is null or empty");}
            // Only these four key-exchange types are allowed, compared case-insensitively. Any
            // other type fails before the certificate is examined.
            if (!(authType.equalsIgnoreCase("ECDHE_RSA") ||
                    authType.equalsIgnoreCase("ECDHE_ECDSA")  ||
                    authType.equalsIgnoreCase("RSA") ||
                    authType.equalsIgnoreCase("ECDSA")
                    )){throw new CertificateException("Certificate is not trust");}
            // Only the leaf certificate's validity period is checked here. The rest of the chain
            // is left to the platform trust manager below.
            try {chain[0].checkValidity();} catch (Exception e) {throw new CertificateException("Certificate is not valid or trusted");}
            // The chain must also be accepted by the system trust store
            X509TrustManager systemTrustManager = systemTrustManager();
            if (systemTrustManager == null) {throw new CertificateException("Certificate is not valid or trusted");}
            // Any CertificateException from the platform trust store propagates, so a chain must
            // pass both layers of checks.
            systemTrustManager.checkServerTrusted(chain, authType);
        }
        /**
         * Looks up the platform default trust manager. It returns the first X509TrustManager the
         * factory offers, or null if initialization fails or none exists.
         */
        private static X509TrustManager systemTrustManager() {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the device's default trusted
                // certificates.
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {return (X509TrustManager) manager;}
                }
            } catch (Exception e) {}
            return null;
        }
        public boolean isClientTrusted(X509Certificate[] arg0) {
            return true;
        }
        public boolean isServerTrusted(X509Certificate[] arg0) {
            return true;
        }}

    /**
     * Fetches the site's home page to learn the name of the plate input field. It passes that name
     * to MotCheckTask, which sends it as the query key.
     */
    public class PageProbeTask extends AsyncTask<String, Void, String> {
        /**
         * HTTP status of the last request, written on the worker thread and read in onPostExecute
         * after the task completes.
         */
        int code = 0;
        protected String doInBackground(String... params) {
            try {
                URL url = new URL("https://totalcarcheck.co.uk");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                conn.setRequestProperty ("Host", "totalcarcheck.co.uk");
                conn.setRequestProperty ("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:56.0) Gecko/20100101 Firefox/56.0");
                conn.setRequestProperty ("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                conn.setRequestProperty ("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
                conn.setRequestProperty ("Connection", "keep-alive");
                conn.setRequestProperty ("Upgrade-Insecure-Requests", "1");
                // HttpURLConnection.getInputStream throws for statuses of 400 and above, so those
                // end in the error marker. The code check below handles the other statuses that
                // are not 200.
                code = conn.getResponseCode();
                Reader in;
                String contentEncoding = conn.getContentEncoding();
                // The body is decompressed only when the server declares gzip encoding. Otherwise
                // it is read as is with the default charset.
                if ("gzip".equals(contentEncoding)){in=new InputStreamReader(new GZIPInputStream(conn.getInputStream()));}
                else {in=new InputStreamReader(conn.getInputStream());}
                int inch;
                StringBuilder strB = new StringBuilder();
                // The body is read one char at a time into a StringBuilder until end of stream.
                while((inch=in.read())!=-1)
                {strB.append((char)inch);}
                in.close();
                conn.disconnect();
                return strB.toString();
            }catch (Exception e) {return ">GROSSO ERRORE<" + e;}
        }
        protected void onPostExecute(String result)
        {
            // Checks run in order: error marker, HTTP status, the site's rate-limit text, then
            // not-found text. Only a page that passes all four is searched for the field name.
            if (result.indexOf("GROSSO ERRORE<") > -1) {Risposta.setVisibility(View.VISIBLE);Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Errore Server<br>"));}
            else{
                if (code != 200) {Risposta.setVisibility(View.VISIBLE);Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Servizio non disponibile<br>"));}
                else {
                    if (result.indexOf("Limit Exceeded") > -1) {Risposta.setVisibility(View.VISIBLE);Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Limite Raggiunto di interrogazioni<br>"));}
                    else {
                        if (result.indexOf("Registration plate not found") > -1 || result.indexOf("Invalid Registration") > -1) {Risposta.setVisibility(View.VISIBLE);Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Veicolo non trovato<br>"));}
                        else {
                            int h=0;
                            String InputRaw="";
                            // Removing every double quote makes attribute values bare, so the
                            // markers below can be searched without quotes.
                            result=result.replaceAll("[\"]", "");
                            // The name of the plate input field is passed as query key to the check page
                            int i = result.indexOf("maxlength");
                            // The field name is taken from the first "name=" after "maxlength" and
                            // ends at the following "placeholder". For example "maxlength=8
                            // name=plate placeholder" gives "plate".
                            if (i > 1) {
                                i = result.indexOf("name=", i) + 5;
                                h = result.indexOf("placeholder", i);
                                if (h > i) {InputRaw = result.substring(i, h).trim();}
                                // The MOT request is sent even when no name was found between the
                                // markers. In that case the query key is empty.
                                new MotCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {InputRaw});
                            } else {Risposta.setVisibility(View.VISIBLE);Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Servizio non disponibile<br>"));pDialog1.dismiss();}
                            // Returning here keeps the progress dialog open, because MotCheckTask
                            // or ResultPresenter will dismiss it.
                            return;
                        }
                    }
                }
            }
            // This dismissal is reached only from the error branches above. On these paths Fine2
            // stays false, so ResultPresenter never renders for this search.
            pDialog1.dismiss();
        }}


    /**
     * Requests the check page for targa1 and scrapes MOT, tax, export and vehicle details from it
     * into the static result fields, then opens the Fine2 gate.
     */
    public class MotCheckTask extends AsyncTask<String, Void, String> {
        int code = 0;

        protected String doInBackground(String... params) {
            try {
                // targa1 is inserted without URL encoding. It comes from a field whose filter
                // allows only letters and digits.
                URL url = new URL("https://totalcarcheck.co.uk/FreeCheck?"+params[0]+"="+targa1);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                conn.setRequestProperty ("Host", "totalcarcheck.co.uk");
                conn.setRequestProperty ("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:56.0) Gecko/20100101 Firefox/56.0");
                conn.setRequestProperty ("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                conn.setRequestProperty ("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
                // The request sets a Referer to the site's home page, along with browser-like
                // headers.
                conn.setRequestProperty ("Referer","https://totalcarcheck.co.uk/");
                conn.setRequestProperty ("Connection", "keep-alive");
                conn.setRequestProperty ("Upgrade-Insecure-Requests", "1");
                code = conn.getResponseCode();
                Reader in;
                String contentEncoding = conn.getContentEncoding();
                if ("gzip".equals(contentEncoding)){in=new InputStreamReader(new GZIPInputStream(conn.getInputStream()));}
                else {in=new InputStreamReader(conn.getInputStream());}
                int inch;
                StringBuilder strB = new StringBuilder();
                while((inch=in.read())!=-1)
                {strB.append((char)inch);}
                in.close();
                conn.disconnect();
                return strB.toString();
            }catch (Exception e) {return ">GROSSO ERRORE<" + e;}
        }
        protected void onPostExecute(String result)
        {

            // Each failure shows a message, dismisses the dialog and returns without setting
            // Fine2, so the results stay hidden for this search.
            if (result.indexOf("GROSSO ERRORE<") > -1) {Risposta.setVisibility(View.VISIBLE);Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Errore Server<br>"));pDialog1.dismiss();return;}
            if (code != 200) {Risposta.setVisibility(View.VISIBLE);Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Servizio non disponibile<br>"));pDialog1.dismiss();return;}
            if (result.indexOf("Limit Exceeded") > -1) {Risposta.setVisibility(View.VISIBLE);Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Limite Raggiunto di interrogazioni<br>"));pDialog1.dismiss();return;}
            if (result.indexOf("Registration plate not found") > -1) {Risposta.setVisibility(View.VISIBLE);Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Veicolo non trovato<br>"));pDialog1.dismiss();return;}
            if (result.indexOf("Invalid Registration") > -1) {Risposta.setVisibility(View.VISIBLE);Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Veicolo non trovato<br>"));pDialog1.dismiss();return;}
            int posDato0,posDato1,posDato2;
            int h=0;
            String sezione="";
            // Quotes are stripped so markers such as "pro_info_success>" match tags whose class
            // value was quoted.
            result=result.replaceAll("[\"]", "");


            // The MOT section runs from the first "MOT Status" to the first "Road Tax". If "Road
            // Tax" appears first, the section stays empty and no MOT date is read.
            int x3 = result.indexOf("MOT Status");
            int x4 = result.indexOf("Road Tax");
            if (x3 > -1&x4>x3){sezione = result.substring(x3, x4).trim();}
            if (!"".equals(sezione)) {
                // h is the length of the marker, 17 for "pro_info_success>", so the substring
                // starts right after it. For example "pro_info_success>Expires: <date></span>"
                // yields the date after "EXPIRES:" is removed.
                x3=sezione.indexOf("pro_info_success>");
                x4=sezione.indexOf("</span>",x3);
                if (x3 > -1&x4>x3){
                    h=17;
                    dataRevisione=sezione.substring(x3+h,x4).trim().toUpperCase();
                    dataRevisione=dataRevisione.replaceAll("EXPIRES:","").trim();
                    dataRevisione=dataRevisione.replaceAll("FIRST MOT DUE","").trim();
                    coloreRevisione="<font color=#00B600>";
                    esitoRevisione="REVISIONE VALIDA";
                    // The site's no-results text is translated, and both the verdict and the
                    // colour are cleared, so only the text is shown.
                    if(dataRevisione.equals("NO RESULTS RETURNED")){dataRevisione="NESSUN RISULTATO";esitoRevisione="";coloreRevisione="";}}
                else{
                    // A 15-character "pro_info_issue>" marker means an expired MOT. It is coloured
                    // red and raises Allarme.
                    x3=sezione.indexOf("pro_info_issue>");
                    x4=sezione.indexOf("</span>",x3);
                    if (x3 > -1&x4>x3){
                        h=15;
                        dataRevisione=sezione.substring(x3+h,x4).trim().toUpperCase();
                        dataRevisione=dataRevisione.replaceAll("EXPIRED:","").trim();
                        dataRevisione=dataRevisione.replaceAll("FIRST MOT DUE","").trim();
                        coloreRevisione="<font color=#FF0000>";
                        esitoRevisione="REVISIONE NON VALIDA";
                        Allarme=true;}}
                // When neither marker produced a date, the 18-character "pro_info_warning1>"
                // marker is tried. Its date is still treated as a valid MOT.
                if (dataRevisione.equals("")) {
                    x3=sezione.indexOf("pro_info_warning1>");
                    x4=sezione.indexOf("</span>",x3);
                    if (x3 > -1&x4>x3){
                        h=18;
                        dataRevisione=sezione.substring(x3+h,x4).trim().toUpperCase();
                        dataRevisione=dataRevisione.replaceAll("EXPIRES:","").trim();
                        dataRevisione=dataRevisione.replaceAll("FIRST MOT DUE","").trim();
                        coloreRevisione="<font color=#00B600>";
                        esitoRevisione="REVISIONE VALIDA";}
                }
            }
            // Each detail follows the pattern of a label such as "label>Engine Size<" followed by
            // the next "<span>"…"</span>". h=6 is the length of "<span>", so the text between the
            // two tags is taken.
            posDato1 =result.indexOf("l>Engine Size<");
            // Any index above 22 counts as found. A missing label gives -1 and leaves the field
            // "".
            if (posDato1 > 22) {
                posDato0 = posDato1;
                h = 6;
                posDato1 = result.indexOf("<span>", posDato0);
                posDato2 = result.indexOf("</span>", posDato1);
                // A span must be found after the label and close after it. Otherwise the field
                // keeps its reset value.
                if ((posDato1 > h) & (posDato2 > posDato1)) {
                    cilindrata = result.substring(posDato1 + h, posDato2).trim().toUpperCase();}}
            posDato1 =result.indexOf("l>Euro Status<");
            if (posDato1 > 22) {
                posDato0 = posDato1;
                h = 6;
                posDato1 = result.indexOf("<span>", posDato0);
                posDato2 = result.indexOf("</span>", posDato1);
                if ((posDato1 > h) & (posDato2 > posDato1)) {
                    EuroStatus = result.substring(posDato1 + h, posDato2).trim().toUpperCase();}}
            posDato1 =result.indexOf("l>Fuel Type<");
            if (posDato1 > 22) {
                posDato0 = posDato1;
                h = 6;
                posDato1 = result.indexOf("<span>", posDato0);
                posDato2 = result.indexOf("</span>", posDato1);
                if ((posDato1 > h) & (posDato2 > posDato1)) {
                    fuel = result.substring(posDato1 + h, posDato2).trim().toUpperCase();
                    // Only "PETROL" is translated. Other fuel values are kept as the site returns
                    // them, uppercased.
                    if(fuel.equals("PETROL")){fuel="BENZINA";}}}
            // These labels are searched after "Vehicle Details". If that heading is missing,
            // indexOf with -1 searches from the start of the page.
            posDato0 =result.indexOf("Vehicle Details", 0);
            posDato1 =result.indexOf("l>Body Style<", posDato0);
            if (posDato1 > 10) {
                posDato0 = posDato1;
                h = 6;
                posDato1 = result.indexOf("<span>", posDato0);
                posDato2 = result.indexOf("</span>", posDato1);
                if ((posDato1 > h) & (posDato2 > posDato1)) {
                    BodyStyle = result.substring(posDato1 + h, posDato2).trim().toUpperCase();}}
            posDato0 =result.indexOf("Vehicle Details", 0);
            posDato1 =result.indexOf("l>Vehicle Type<", posDato0);
            if (posDato1 > 10) {
                posDato0 = posDato1;
                h = 6;
                posDato1 = result.indexOf("<span>", posDato0);
                posDato2 = result.indexOf("</span>", posDato1);
                if ((posDato1 > h) & (posDato2 > posDato1)) {
                    VehicleType = result.substring(posDato1 + h, posDato2).trim().toUpperCase();}}
            posDato1 =result.indexOf("l>Year of Manf.<");
            if (posDato1 > 22) {
                posDato0 = posDato1;
                h = 6;
                posDato1 = result.indexOf("<span>", posDato0);
                posDato2 = result.indexOf("</span>", posDato1);
                if ((posDato1 > h) & (posDato2 > posDato1)) {
                    year = result.substring(posDato1 + h, posDato2).trim().toUpperCase();
                    // The site's "no data" text is replaced with its Italian equivalent.
                    year=year.replaceAll("NO DATA AVAILABLE","NESSUN DATO DISPONIBILE").trim();}}
            posDato1 =result.indexOf("l>Registered Date<");
            if (posDato1 > 22) {
                posDato0 = posDato1;
                h = 6;
                posDato1 = result.indexOf("<span>", posDato0);
                posDato2 = result.indexOf("</span>", posDato1);
                if ((posDato1 > h) & (posDato2 > posDato1)) {
                    firstRegistration = result.substring(posDato1 + h, posDato2).trim().toUpperCase();}}
            posDato1 =result.indexOf("l>V5C Issue Date<");
            if (posDato1 > 22) {
                posDato0 = posDato1;
                h = 6;
                posDato1 = result.indexOf("<span>", posDato0);
                posDato2 = result.indexOf("</span>", posDato1);
                if ((posDato1 > h) & (posDato2 > posDato1)) {
                    V5CIssueDate = result.substring(posDato1 + h, posDato2).trim().toUpperCase();}}
            posDato0 =result.indexOf("Vehicle Details", 0);
            posDato1 =result.indexOf("l>Manufacturer<", posDato0);
            if (posDato1 > 15) {
                posDato0 = posDato1;
                h = 6;
                posDato1 = result.indexOf("<span>", posDato0);
                posDato2 = result.indexOf("</span>", posDato1);
                if ((posDato1 > h) & (posDato2 > posDato1)) {
                    make = result.substring(posDato1 + h, posDato2).trim().toUpperCase();}}
            posDato0 =result.indexOf("Vehicle Details", 0);
            posDato1 =result.indexOf("l>Model<", posDato0);
            if (posDato1 > 8) {
                posDato0 = posDato1;
                h = 6;
                posDato1 = result.indexOf("<span>", posDato0);
                posDato2 = result.indexOf("</span>", posDato1);
                if ((posDato1 > h) & (posDato2 > posDato1)) {
                    modelloVeicolo = result.substring(posDato1 + h, posDato2).trim().toUpperCase();}}
            posDato0 =result.indexOf("Vehicle Details", 0);
            posDato1 =result.indexOf("l>Colour<", posDato0);
            if (posDato1 > 10) {
                posDato0 = posDato1;
                h = 6;
                posDato1 = result.indexOf("<span>", posDato0);
                posDato2 = result.indexOf("</span>", posDato1);
                if ((posDato1 > h) & (posDato2 > posDato1)) {
                    colour = result.substring(posDato1 + h, posDato2).trim().toUpperCase();}}
            // The tax section runs from "Road Tax Status" to "Vehicle Details". A success marker
            // means tax is not due and is shown in green.
            x3 = result.indexOf("Road Tax Status");
            x4 = result.indexOf("Vehicle Details");
            sezione="";
            if (x3 > -1&x4>x3){sezione = result.substring(x3, x4).trim();}
            if (!"".equals(sezione)) {
                x3=sezione.indexOf("pro_info_success>");
                x4=sezione.indexOf("</span>",x3);
                if (x3 > -1&x4>x3){
                    h=17;
                    statoTassa=sezione.substring(x3+h,x4).trim().toUpperCase();
                    statoTassa=statoTassa.replaceAll("EXPIRES:","TASSA NON DOVUTA - Scadenza: ").trim();
                    coloreTassa="<font color=#00B600>";}
                else{
                    x3=sezione.indexOf("pro_info_issue>");
                    x4=sezione.indexOf("</span>",x3);
                    if (x3 > -1&x4>x3){
                        h=15;
                        statoTassa=sezione.substring(x3+h,x4).trim().toUpperCase();
                        // An issue marker means tax is due, shown in amber, and its date label is
                        // translated.
                        statoTassa=statoTassa.replaceAll("EXPIRED:","TASSA DOVUTA - Scadenza:").trim();
                        coloreTassa="<font color=#E6B300>";
                        statoTassa=statoTassa.replaceAll("VEHICLE HAS A SORN","IL VEICOLO HA UN SORN").trim();
                        // A SORN overrides the amber colour with red and raises Allarme.
                        if(statoTassa.indexOf("SORN")>-1){
                            coloreTassa="<font color=#FF0000>";Allarme=true;}}}}
            // The export section runs from the first "Exported" to the first "MOT". It is read
            // only when that "MOT" comes after "Exported".
            x3 = result.indexOf("Exported");
            x4 = result.indexOf("MOT");
            sezione="";
            if (x3 > -1&x4>x3){sezione = result.substring(x3, x4).trim();}
            if (!"".equals(sezione)) {
                x3=sezione.indexOf("pro_info_success>");
                x4=sezione.indexOf("</span>",x3);
                if (x3 > -1&x4>x3){
                    h=17;
                    export=sezione.substring(x3+h,x4).trim().toUpperCase();
                    coloreEsportato="<font color=#00B600>";}
                else{
                    x3=sezione.indexOf("pro_info_issue>");
                    x4=sezione.indexOf("</span>",x3);
                    if (x3 > -1&x4>x3){
                        h=15;
                        export=sezione.substring(x3+h,x4).trim().toUpperCase();
                        // An issue marker here means the vehicle is flagged as exported. "YES" is
                        // translated, the text is red, and Allarme is raised.
                        export=export.replaceAll("YES","SI").trim();
                        coloreEsportato="<font color=#FF0000>";Allarme=true;}}}
            // Fine2 is set only here, after every field has been parsed, so ResultPresenter never
            // renders partial vehicle data.
            Fine2=true;
            new ResultPresenter().open();}}


    /**
     * Reverse-geocodes the stored coordinates into one address line for the database record, then
     * opens the localization gate.
     */
    public class GeocodeTask extends AsyncTask<String, Void, String>{
        /**
         * The Geocoder is created when the task object is constructed, on the thread that calls
         * the search handler.
         */
        private Geocoder coder=new Geocoder(context, Locale.getDefault());
        private List<Address> addresses=null;
        protected String doInBackground(String... params ) {
            // Only one result is requested. An IOException, such as no geocoding backend or no
            // network, leaves IndirizzoCompleto empty.
            try{addresses=coder.getFromLocation(Latitudine, Longitidine, 1);}catch(IOException ex){}
            if (addresses!=null&&addresses.size()>0) {
                IndirizzoCompleto=addresses.get(0).getAddressLine(0);}
            return null;}
        /**
         * The gate is opened even when no address was found, so a failed lookup never blocks the
         * results.
         */
        protected void onPostExecute(String result){
            FineLocalizzazione=true;
            new ResultPresenter().open();}}


    /**
     * Joins the parallel lookups: every task calls open when it finishes, and only the call that
     * finds all gates set does the rendering, alerts and saving.
     */
    public class ResultPresenter {
        public void open() {
            // Example with list and location on: the geocode ends first (Fine2 false, nothing
            // happens), then the list (still nothing), then MotCheckTask sets Fine2 and this call
            // renders. fattotutto blocks any later call.
            if(FineBlack & Fine1 & Fine2 & FineLocalizzazione & !fattotutto){
                fattotutto=true;
                pDialog1.dismiss();
                boolean revisione=false;
                buttonCopia.setVisibility(View.VISIBLE);
                ExportPdf.setVisibility(View.VISIBLE);
                // The vehicle data section appears only if at least one of tax, make, export,
                // registration date or model was parsed.
                if(!statoTassa.equals("")|!make.equals("")|!export.equals("")|!firstRegistration.equals("")|!modelloVeicolo.equals("")){
                    rispostaDati.setVisibility(View.VISIBLE);
                    rispostaDati.setText(Html.fromHtml("<b><big><font color=#808000>DATI VEICOLO</font>"));
                    // Every line is written twice: as Spanned text for the view and as HTML in
                    // rispostaDatiHTML for the PDF and the database row.
                    rispostaDatiHTML=rispostaDatiHTML+"<br><font size 4 color=#808000><b>DATI VEICOLO</b></font>";
                    if (make!=""){rispostaDati.append(Html.fromHtml("<br></b>Marca Veicolo: <b>"+make));rispostaDatiHTML=rispostaDatiHTML+"<br>Marca Veicolo: "+make;}
                    if (modelloVeicolo!=""){rispostaDati.append(Html.fromHtml("<br></b>Modello Veicolo: <b>"+modelloVeicolo));rispostaDatiHTML=rispostaDatiHTML+"<br>Modello Veicolo: "+modelloVeicolo;}
                    if (VehicleType!=""){rispostaDati.append(Html.fromHtml("<br></b>Tipo Veicolo: <b>"+VehicleType));rispostaDatiHTML=rispostaDatiHTML+"<br>Tipo Veicolo: "+VehicleType;}
                    if (colour!=""){rispostaDati.append(Html.fromHtml("<br></b>Colore Veicolo: <b>"+colour));rispostaDatiHTML=rispostaDatiHTML+"<br>Colore Veicolo: "+colour;}
                    if (BodyStyle!=""){rispostaDati.append(Html.fromHtml("<br></b>Stile Veicolo: <b>"+BodyStyle));rispostaDatiHTML=rispostaDatiHTML+"<br>Stile Veicolo: "+BodyStyle;}
                    if (EuroStatus!=""){rispostaDati.append(Html.fromHtml("<br></b>Categoria Euro: <b>"+EuroStatus));rispostaDatiHTML=rispostaDatiHTML+"<br>Categoria Euro: "+EuroStatus;}
                    if (V5CIssueDate!=""){rispostaDati.append(Html.fromHtml("<br></b>Data emissione V5C: <b>"+V5CIssueDate));rispostaDatiHTML=rispostaDatiHTML+"<br>Data emissione V5C: "+V5CIssueDate;}
                    if (firstRegistration!=""){rispostaDati.append(Html.fromHtml("<br></b>Data Immatricolazione: <b>"+firstRegistration));rispostaDatiHTML=rispostaDatiHTML+"<br>Data Immatricolazione: "+firstRegistration;}
                    if (year!=""){rispostaDati.append(Html.fromHtml("<br></b>Anno di fabricazione: <b>"+year));rispostaDatiHTML=rispostaDatiHTML+"<br>Anno di fabricazione: "+year;}
                    if (categoriaVeicolo!=""){rispostaDati.append(Html.fromHtml("<br></b>Categoria Veicolo: <b>"+categoriaVeicolo));rispostaDatiHTML=rispostaDatiHTML+"<br>Categoria Veicolo: "+categoriaVeicolo;}
                    if (cilindrata!=""){rispostaDati.append(Html.fromHtml("<br></b>Cilindrata: <b>"+cilindrata));rispostaDatiHTML=rispostaDatiHTML+"<br>Cilindrata: "+cilindrata;}
                    if (emissioni!=""){rispostaDati.append(Html.fromHtml("<br></b>Emissioni CO\u2082: <b>"+emissioni));rispostaDatiHTML=rispostaDatiHTML+"<br>Emissioni CO\u2082: "+emissioni;}
                    if (fuel!=""){rispostaDati.append(Html.fromHtml("<br></b>Carburante: <b>"+fuel));rispostaDatiHTML=rispostaDatiHTML+"<br>Carburante: "+fuel;}
                    if (wheelplan!=""){rispostaDati.append(Html.fromHtml("<br></b>Wheelplan: <b>"+wheelplan));rispostaDatiHTML=rispostaDatiHTML+"<br>Wheelplan: "+wheelplan;}
                    if (pesoVeicolo!=""){rispostaDati.append(Html.fromHtml("<br></b>Peso Veicolo: <b>"+pesoVeicolo));rispostaDatiHTML=rispostaDatiHTML+"<br>Peso Veicolo: "+pesoVeicolo;}
                    // Tax and export lines carry a colour font, which is closed explicitly in the
                    // HTML copy.
                    if (statoTassa!=""){rispostaDati.append(Html.fromHtml("<br></b>Tassa Stradale: <b>"+coloreTassa+statoTassa));rispostaDatiHTML=rispostaDatiHTML+"<br>Tassa Stradale: "+coloreTassa+statoTassa+"</font>";}
                    if (export!=""){rispostaDati.append(Html.fromHtml("<br></b>Veicolo Esportato: <b>"+coloreEsportato+export));rispostaDatiHTML=rispostaDatiHTML+"<br>Veicolo Esportato: "+coloreEsportato+export+"</font>";}}
                // Separate expiry fields take precedence over dataRevisione when either is set.
                // They are coloured with coloreDate.
                if(!motExpires.equals("")|!motExpired.equals("")){
                    rispostaWeb.setVisibility(View.VISIBLE);
                    rispostaWeb.append(Html.fromHtml("<b><big><font color=#808000>REVISIONE</font>"));
                    rispostaSitoHTML=rispostaSitoHTML+"<br><font size=4 color=#808000><b>REVISIONE</font></b>";
                    if (!esitoRevisione.equals("")){rispostaWeb.append(Html.fromHtml("<br><b>"+coloreDate+esitoRevisione));rispostaSitoHTML=rispostaSitoHTML+"<br>"+coloreDate+esitoRevisione+"</font>";}
                    if (motExpires!=""){rispostaWeb.append(Html.fromHtml("<br></b>Scadenza Revisione: <b>"+coloreDate+motExpires));rispostaSitoHTML=rispostaSitoHTML+"<br>Scadenza Revisione: "+coloreDate+motExpires+"</font>";}
                    if (motExpired!=""){rispostaWeb.append(Html.fromHtml("<br></b>Scadenza Revisione: <b>"+coloreDate+motExpired));rispostaSitoHTML=rispostaSitoHTML+"<br>Scadenza Revisione: "+coloreDate+motExpired+"</font>";}
                    revisione=true;}
                // Otherwise the MOT block uses dataRevisione with the verdict and colour chosen in
                // MotCheckTask. For example a success marker gives a green "REVISIONE VALIDA" and
                // the date.
                if(motExpires.equals("")&motExpired.equals("")){
                    if(!dataRevisione.equals("")){
                        rispostaWeb.setVisibility(View.VISIBLE);
                        rispostaWeb.append(Html.fromHtml("<b><big><font color=#808000>REVISIONE</font>"));
                        rispostaSitoHTML=rispostaSitoHTML+"<br><font size=4 color=#808000><b>REVISIONE</font></b>";
                        if (!esitoRevisione.equals("")){rispostaWeb.append(Html.fromHtml("<br><b>"+coloreRevisione+esitoRevisione));rispostaSitoHTML=rispostaSitoHTML+"<br>"+coloreRevisione+esitoRevisione+"</font>";}
                        rispostaWeb.append(Html.fromHtml("<br></b>Scadenza Revisione: <b>"+coloreRevisione+dataRevisione));
                        rispostaSitoHTML=rispostaSitoHTML+"<br>Scadenza Revisione: "+coloreRevisione+dataRevisione+"</font>";
                        revisione=true;}}
                // When no MOT data exists at all, the heading is still shown with a "no details"
                // line, so every saved report has a MOT section.
                if(!revisione){rispostaWeb.setVisibility(View.VISIBLE);
                    rispostaWeb.append(Html.fromHtml("<b><big><font color=#808000>REVISIONE</font>"));
                    rispostaSitoHTML=rispostaSitoHTML+"<br><font size=4 color=#808000><b>REVISIONE</font></b>";
                    rispostaWeb.append(Html.fromHtml("<br></b>Nessun dettaglio trovato"));
                    rispostaSitoHTML=rispostaSitoHTML+"<br>Nessun dettaglio trovato";}
                // Without an alarm, the keyboard comes back for the next plate when
                // TastieraPrimoPiano is set. With an alarm, the results stay in front.
                if (com.calmevio.targafree.Configurazione.TastieraPrimoPiano&!Allarme){targa.requestFocus();
                    mCustomKeyboard.showCustomKeyboard(targa);}
                // The alert sound is played once, and the player is released when playback
                // completes.
                if (com.calmevio.targafree.Configurazione.CntrSuona & Allarme) {
                    MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.alert);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer m) { m.release(); } });
                    mp.start();}
                if (com.calmevio.targafree.Configurazione.CntrVibra & Allarme) {
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    // The pattern waits 0 ms, vibrates 500 ms, pauses 550 ms, then vibrates 600
                    // ms. A repeat index of -1 plays it once.
                    long[] patt = {0, 500, 550, 600};
                    v.vibrate(patt, -1);}
                // The record stores the plate tagged with the country, the current date as
                // dd/MM/yyyy, the time as HH:mm, the address, and all three HTML sections joined
                // by breaks.
                if(DatiSalvatiDataBase==false){
                    DatiSalvatiDataBase=true;
                    Calendar c = Calendar.getInstance();
                    Date todayDate;
                    todayDate = c.getTime();
                    SimpleDateFormat df;
                    SimpleDateFormat df1;
                    df1 = new SimpleDateFormat("dd/MM/yyyy");
                    String currentDate= df1.format(todayDate);
                    df = new SimpleDateFormat("HH:mm");
                    String currentTime = df.format(Calendar.getInstance().getTime());
                    String datiHTML="";
                    datiHTML=rispostaDatiHTML+"<br>"+rispostaSitoHTML+"<br>"+rispostaBlackHTML;
                    ControlliDb db = new ControlliDb(getApplicationContext());
                    db.open();
                    db.insertControllo(targa1+" Inghilterra","",currentDate,currentTime,IndirizzoCompleto,datiHTML);
                    db.close();
                }}}}

    /**
     * Queries the black/white list server for targa1 under the configured authority name and
     * renders every record found into rispostaBlack.
     */
    public class BlackWhiteListTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute(){}
        protected String doInBackground(String... params) {
            String InputText="";
            try {
                // Both query values are URL-encoded as UTF-8 before being placed in the link.
                String doc = URLEncoder.encode(targa1, "UTF-8");
                String nomeEnte = URLEncoder.encode(com.calmevio.targafree.Configurazione.BWlistNomeEnte, "UTF-8");
                String link="https://bwlist-server.example/info/targafast/targafreeBWcercaSingolo.php?doc="+doc+"&NomeEnte="+nomeEnte;
                HttpParams httpParameters = new BasicHttpParams();
                // Connection and read timeouts of 5 seconds each limit how long the list gate can
                // stay closed.
                int timeoutConnection = 5000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 5000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpGet httpget = new HttpGet(link);
                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();
                InputText = EntityUtils.toString(entity);}
            catch (ClientProtocolException e) {InputText=">GROSSO ERRORE< "+e.toString();}
            catch (Exception e) {InputText=">GROSSO ERRORE< "+e.toString();}
            return InputText;
        }

        protected void onPostExecute(String result) {
            // On a network failure the error is shown and the gate is opened anyway, so the other
            // results still appear.
            if (result.indexOf("GROSSO ERRORE<", 0) >= 0) {Risposta.setVisibility(View.VISIBLE);Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=#FF0000>Errore Server<br>"));FineBlack=true;new ResultPresenter().open();return;}
            String risultatoDiRicerca=result;
            String InputText="";
            int x1=0;
            int x2=0;
            int inizioRecord=0;
            int DatiDaCercare=0;
            String marcaInserimenti=">INSERIMENTI TROVATI:";
            String fineCampo="<br>";
            String limiteRicerca="<br>Tutti:";
            String NomeEnte="Nome Ente:";
            String DataRegistrazione="<br>Data Inserimento:";
            String Note="Note:";
            String FlagWhite="<br>Flag White:";
            String FlagBlack="<br>Flag Black:";
            String dataInserimento;
            String valoreWhite;
            String valoreBlack;
            String testoNote;
            // The record count is the text between ">INSERIMENTI TROVATI:" and the next "<br>".
            // For example ">INSERIMENTI TROVATI: 2<br>" gives 2.
            x1=risultatoDiRicerca.indexOf(marcaInserimenti, 0)+marcaInserimenti.length();
            x2=risultatoDiRicerca.indexOf(fineCampo, x1);
            // If the marker is missing, indexOf returns -1 and x1 becomes the marker length minus
            // one, so this check fails and InputText stays "".
            if(x1>marcaInserimenti.length()&x2>x1){InputText=risultatoDiRicerca.substring(x1, x2).trim();}
            // Text that is not a number, including "", becomes -1 and is reported as a server
            // error.
            try{DatiDaCercare=Integer.parseInt(InputText);}catch(Exception e){DatiDaCercare=-1;}
            if(DatiDaCercare==-1) {Risposta.setVisibility(View.VISIBLE);Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=#FF0000>Errore Server<br>"));FineBlack=true;new ResultPresenter().open();return;}
            else {
                rispostaBlack.setVisibility(View.VISIBLE);
                // A count of zero shows a green "no reports" line and opens the gate.
                if (DatiDaCercare == 0) {rispostaBlack.setText(Html.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font><small><b><br><font color=#00C000>NESSUNA SEGNALAZIONE"));
                    rispostaBlackHTML=rispostaBlackHTML+"<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";
                    rispostaBlackHTML=rispostaBlackHTML+"<br><font color=#00C000>NESSUNA SEGNALAZIONE</font>";
                    FineBlack=true;new ResultPresenter().open();return;}
                else {
                    rispostaBlack.setText(Html.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font>"));
                    rispostaBlackHTML=rispostaBlackHTML+"<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";
                    // Record i is parsed from inizioRecord onward. Its fields must appear in the
                    // order date, white flag, black flag, note, authority name, because each
                    // search starts where the previous one ended.
                    for (int i = 1; i < DatiDaCercare + 1; i++) {
                        x1 = risultatoDiRicerca.indexOf(DataRegistrazione, inizioRecord) + DataRegistrazione.length();
                        x2 = risultatoDiRicerca.indexOf(fineCampo, x1);
                        if (x1 > DataRegistrazione.length() & x2 > x1) {dataInserimento = risultatoDiRicerca.substring(x1, x2).trim();} else {dataInserimento = "";}
                        x1 = risultatoDiRicerca.indexOf(FlagWhite, x1) + FlagWhite.length();
                        x2 = risultatoDiRicerca.indexOf(fineCampo, x1);
                        if (x1 > FlagWhite.length() & x2 > x1) {valoreWhite = risultatoDiRicerca.substring(x1, x2).trim();} else {valoreWhite = "";}
                        x1 = risultatoDiRicerca.indexOf(FlagBlack, x1) + FlagBlack.length();
                        x2 = risultatoDiRicerca.indexOf(fineCampo, x1);
                        if (x1 > FlagBlack.length() & x2 > x1) {valoreBlack = risultatoDiRicerca.substring(x1, x2).trim();} else {valoreBlack = "";}
                        x1 = risultatoDiRicerca.indexOf(Note, x1) + Note.length();
                        x2 = risultatoDiRicerca.indexOf(fineCampo, x1);
                        if (x1 > Note.length() & x2 > x1) {testoNote = risultatoDiRicerca.substring(x1, x2).trim();} else {testoNote = "";}
                        x1 = risultatoDiRicerca.indexOf(NomeEnte, x1) + NomeEnte.length();
                        // The next record is searched after the "Tutti:" marker of this one
                        inizioRecord = risultatoDiRicerca.indexOf(limiteRicerca, x1) + limiteRicerca.length();
                        // Records are numbered only when there is more than one.
                        if(DatiDaCercare>1){rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#69981E>Dato n\u00b0"+i+"<big>"));rispostaBlackHTML=rispostaBlackHTML+"<br><font size 3 color=#69981E>Dato n\u00b0"+i+"</font>";}
                        // A white flag of "1" shows the white list entry with its note and date
                        // when present.
                        if (valoreWhite.equals("1")){rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#32AFF8>PRESENTE IN WHITE LIST<big>"));rispostaBlackHTML=rispostaBlackHTML+"<br><font size 3 color=#32AFF8>PRESENTE IN WHITE LIST</font>";if (testoNote!=""){rispostaBlack.append(Html.fromHtml("<br></b>Note: <b>"+testoNote));rispostaBlackHTML=rispostaBlackHTML+"<br>Note: "+testoNote;}if (dataInserimento!=""){rispostaBlack.append(Html.fromHtml("<br></b>Data Registrazione: <b>"+dataInserimento));rispostaBlackHTML=rispostaBlackHTML+"<br>Data Registrazione: "+dataInserimento;}}
                        // A black flag of "1" shows a red entry with note and date and raises
                        // Allarme. A record carrying both flags is listed under both headings.
                        if (valoreBlack.equals("1")){rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#FF0000>PRESENTE IN BLACK LIST<big>"));rispostaBlackHTML=rispostaBlackHTML+"<br><font size 3 color=#FF0000>PRESENTE IN BLACK LIST</font>";if (testoNote!=""){rispostaBlack.append(Html.fromHtml("<br></b>Note: <b>"+testoNote));rispostaBlackHTML=rispostaBlackHTML+"<br>Note: "+testoNote;}if (dataInserimento!=""){rispostaBlack.append(Html.fromHtml("<br></b>Data Registrazione: <b>"+dataInserimento));rispostaBlackHTML=rispostaBlackHTML+"<br>Data Registrazione: "+dataInserimento;}Allarme=true;}

                    }
                    // The gate is opened only after every record has been added, so Allarme is
                    // already final when ResultPresenter renders.
                    FineBlack=true;
                    new ResultPresenter().open();}}}}

    /**
     * Each time the screen comes back with localization on, the coordinates are reset and updates
     * from GPS and network are restarted. With localization off, updates are removed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (com.calmevio.targafree.Configurazione.CntrLocalizzazione) {
            Latitudine=0.0;
            Longitidine=0.0;
            locationManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Without fine-location permission, no updates are requested and the coordinates stay
            // at 0.0.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
            // Interval and distance of zero ask for every fix. Each provider is used only if the
            // device has it.
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);}
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, this);}
            // The last network fix is fed in straight away, so a search started before any new fix
            // can still be geocoded.
            Location posizione=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (posizione!=null) {onLocationChanged(posizione);}
        }
        else{
            // locationManager is still null if localization was never enabled for this instance;
            // the catch covers that case.
            try{locationManager.removeUpdates(this);}catch(Exception e){}
        }
    }

    /**
     * Updates are stopped whenever the activity leaves the foreground and restarted in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {locationManager.removeUpdates(this);} catch (Exception e) {}
    }
}
