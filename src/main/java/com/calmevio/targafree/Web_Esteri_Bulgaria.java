/*
 * Looks up a plate typed on a custom keyboard and builds a check report for a Bulgarian vehicle. A
 * search starts up to three background strands: a captcha-gated query to the Bulgarian
 * road-transport inspection service, an optional query to a black and white list server, and an
 * optional reverse geocoding of the last known position. Each strand's onPostExecute sets its own
 * completion flag and calls Completamento.open, which goes on only once all three flags are true.
 * It then closes the progress dialog, raises any alarm and stores the check in the local database.
 * Results are shown in on-screen fields and also collected as HTML strings that generatePDF turns
 * into a shareable PDF. Location updates are registered in onResume and removed in onPause and on
 * back.
 */
package com.calmevio.targafree;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.html.simpleparser.HTMLWorker;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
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
 * Implements LocationListener itself, so the same instance is passed to requestLocationUpdates and
 * to removeUpdates.
 */
public class Web_Esteri_Bulgaria extends Activity implements LocationListener {

    /**
     * Its flags are read when a search starts and when results finish (CntrBlackWhiteList,
     * CntrLocalizzazione, TastieraPrimoPiano, CntrSuona, CntrVibra, BWlistNomeEnte); other
     * settings are read statically through the class name.
     */
    com.calmevio.targafree.Configurazione glo = new com.calmevio.targafree.Configurazione();
    Toast toast;
    ProgressDialog pDialog1;
    TextView Risposta;
    EditText rispostaWeb;
    EditText rispostaBlack;
    Button ExportPdf;
    EditText targa;
    FrameLayout FrameTarga;
    TextView TargaRiferimento;
    Button Ricerca;
    Button buttonCopia;

    /**
     * Lets anonymous listeners and the AsyncTask subclasses reach the activity as a Context
     * without qualifying this.
     */
    final Context context = this;
    /**
     * Text the user typed for the current captcha, read by RevisioneTask; it is static, so every
     * instance of this activity shares it.
     */
    private static String codiceCaptcha = "";
    /**
     * Plate of the running search, trimmed from the input field when Ricerca is pressed; the PDF
     * file name, the report text and both server queries all use this value, not the input field,
     * which is cleared once the search starts.
     */
    private static String targa1 = "";
    /**
     * Street address from LocalizzazioneTask, reset on every search and saved with the database
     * entry; it stays empty when geocoding is off or finds nothing.
     */
    public static String IndirizzoCompleto = "";
    /**
     * Tells generatePDF whether to open the share chooser right after writing the file or only to
     * show where it was saved.
     */
    Boolean flagCondividi = false;
    /**
     * True once the PDF for the current results exists; each new search sets it back to false, so
     * sharing rebuilds the file instead of sending an older report.
     */
    Boolean FlagFilePDFcreato = false;
    /**
     * FineBlack, Fine1 and FineLocalizzazione are the completion flags of the list, inspection and
     * geocoding strands; Completamento.open needs all three to be true.
     */
    Boolean FineBlack = false;
    Boolean Fine1  = false;
    /**
     * Set when the plate is on the black list or its inspection has expired; it turns on the sound
     * and vibration alerts and keeps the keyboard hidden at the end.
     */
    Boolean Allarme = false;
    Boolean Avvio = false;
    /**
     * Ensures the completion steps run once per search even though Completamento.open is called by
     * every strand.
     */
    Boolean fattotutto = false;
    /**
     * Guards against storing the same search twice in the database.
     */
    Boolean DatiSalvatiDataBase = false;
    /**
     * HTML blocks built next to the on-screen text; generatePDF parses them and the database entry
     * stores them, so they must stay in step with what rispostaBlack and rispostaWeb show.
     */
    String rispostaBlackHTML = "";
    String rispostaSitoHTML = "";
    /**
     * Set-Cookie values from the captcha response, sent back with the inspection POST so both
     * requests use the same server session.
     */
    List<String> cookieBulgaria = null;
    Boolean FineLocalizzazione = false;
    private LocationManager locationManager;
    /**
     * Position from the location callbacks, static and set to 0.0 on create and on resume;
     * LocalizzazioneTask geocodes whatever values are here when it runs.
     */
    public static Double Latitudine;
    public static Double Longitidine;
    CustomKeyboard mCustomKeyboard;

    //campo targa senza spazi e lunghezza 17
    InputFilter filter = new InputFilter() {
        // Runs after the 17-character LengthFilter set in onCreate. An accepted chunk has its
        // spaces removed and is upper-cased, so typing "ab 1" becomes "AB1".
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Deletions arrive as an empty source and are let through unchanged.
            if (source.equals("")) {
                return source; // for backspace
            }
            // A chunk with any character outside letters, digits and space is dropped whole, so
            // pasting "AB-12" inserts nothing at all.
            if (source.toString().matches("[a-zA-Z0-9 ]+")) {
                return source.toString().toUpperCase().replaceAll(" ","");
            }
            return "";
        }
    };

    /**
     * Looks for the PDF named after targa1 in the folder from CartellaPdf and passes it to a share
     * chooser. When the file is missing it shows a message and clears FlagFilePDFcreato, so the
     * next share writes the file again.
     */
    private void CondividiPDF() {
        CartellaPdf dir = new CartellaPdf();
        File pdfFile = dir.Directory(this);
        pdfFile = new File(pdfFile + "/" + targa1 + "_Bulgaria.pdf");
        if(pdfFile.exists())
        {
            Intent intentShareFile;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intentShareFile = new Intent(Intent.ACTION_SEND);
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", pdfFile);
                intentShareFile.setType("application/pdf");
                intentShareFile.putExtra(Intent.EXTRA_STREAM, uri);
                intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentShareFile = Intent.createChooser(intentShareFile, "Condividi");
                // The new-task flag is added to the chooser intent, which is the one actually
                // started.
                intentShareFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intentShareFile = new Intent(Intent.ACTION_SEND);
                intentShareFile.setType("application/pdf");
                intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdfFile));
                intentShareFile = Intent.createChooser(intentShareFile, "Condividi");
            }
            startActivity(intentShareFile);
        }
        else
        {
            Toast.makeText(getApplicationContext(),"FILE .pdf non trovato" ,Toast.LENGTH_LONG).show();
            FlagFilePDFcreato = false;
        }
    }

    /**
     * Writes the report to <folder>/<plate>_Bulgaria.pdf: the logo image, three fixed HTML
     * headings, then the inspection HTML and the list HTML when either is not empty. Each HTML
     * piece is parsed with a separate HTMLWorker.parse call into the same open document.
     */
    private void generatePDF(){

        Document document = new Document();
        File file;
        String stringaHTML;
        CartellaPdf dir = new CartellaPdf();
        file = dir.Directory(this);
        try {
            // A file with the same name is overwritten, so saving twice for one plate leaves only
            // the latest report.
            FileOutputStream out = new FileOutputStream(new File(file, targa1 + "_Bulgaria.pdf"));
            PdfWriter.getInstance(document, out);
            document.open();
            HTMLWorker htmlWorker = new HTMLWorker(document);
            stringaHTML = "<br><DIV ALIGN=CENTER><b><body bgcolor=#0000FF><font size=7 color=#808000>Targ@link</font></DIV></b>";
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            Image im;
            // The logo resource is turned into PNG bytes because Image.getInstance takes encoded
            // image data, not a Bitmap.
            Bitmap bitmap1 = BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.logo);
            bitmap1.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            byte[] byteArray = byteStream.toByteArray();
            im = Image.getInstance(byteArray);
            im.setAlignment(Image.ALIGN_CENTER);
            document.add(im);
            htmlWorker.parse(new StringReader(stringaHTML));
            stringaHTML = "<br><DIV ALIGN=CENTER><b><font size=5 color=#559AD5>CONTROLLO VEICOLO ESTERO</font></DIV></b>";
            htmlWorker.parse(new StringReader(stringaHTML));
            stringaHTML = "<br><DIV ALIGN=CENTER><b><font size=5 color=#000000>Numero TARGA "+ targa1 + " Bulgaria</font></DIV></b>";
            htmlWorker.parse(new StringReader(stringaHTML));
            // Sections with no result are left out, so a search where only the list answered gives
            // a PDF with the headings and the list block only.
            if(!rispostaSitoHTML.equals("")) {
                htmlWorker.parse(new StringReader(rispostaSitoHTML));
                htmlWorker.parse(new StringReader("<br>"));
            }
            if(!rispostaBlackHTML.equals("")) {
                htmlWorker.parse(new StringReader(rispostaBlackHTML));
                htmlWorker.parse(new StringReader("<br>"));
            }
            // The document is closed before the stream so that iText can write its trailer to the
            // file.
            document.close();
            out.close();
            FlagFilePDFcreato = true;
            // When the share button started the write, the file is handed straight to
            // CondividiPDF; otherwise only its folder is shown.
            if(flagCondividi) CondividiPDF();
            else
            {
                toast = Toast.makeText(getApplicationContext(), "File salvato in: " + file, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        } catch (Exception ex) {
            // Any failure while writing ends here with a message and leaves FlagFilePDFcreato
            // unchanged.
            Toast.makeText(getApplicationContext(),"Errore nel salvare File " + ex  ,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * X509TrustManager whose server check adds extra conditions before delegating to the
     * platform's default trust manager; trustAllHttpsCertificates installs it as the default for
     * HttpsURLConnection.
     */
    public static class CertificateTrustManager implements TrustManager, X509TrustManager
    {
        /**
         * isServerTrusted and isClientTrusted return true for any input and are not called by the
         * SSL context.
         */
        public boolean isServerTrusted(X509Certificate[] certs) {
            return true;
        }

        public boolean isClientTrusted(X509Certificate[] certs) {
            return true;
        }

        /**
         * Rejects a missing chain or auth type with IllegalArgumentException, and any auth type
         * other than ECDHE_RSA, ECDHE_ECDSA, RSA or ECDSA with CertificateException. Only then
         * does it run the checks below.
         */
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            if (certs == null || certs.length == 0) {
                throw new IllegalArgumentException("Certificate is null or empty");
            }
            if (authType == null || authType.length() == 0) {
                throw new IllegalArgumentException("Authtype is null or empty");
            }

            if (!(authType.equalsIgnoreCase("ECDHE_RSA") || authType.equalsIgnoreCase("ECDHE_ECDSA") || authType.equalsIgnoreCase("RSA") || authType.equalsIgnoreCase("ECDSA"))) {
                throw new CertificateException("Certificate is not trust");
            }

            try {

                // Checks the dates of the first (leaf) certificate, then asks the default manager,
                // built from the system key store by passing a null KeyStore, to check the whole
                // chain. Any error in either step comes out as a single CertificateException.
                certs[0].checkValidity();
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(certs, authType);
            } catch (Exception e) {
                throw new CertificateException("Certificate is not valid or trusted");
            }

        }

        /**
         * Client certificates are never checked, because the app is only ever the client.
         */
        public void checkClientTrusted(X509Certificate[] arg0,
                                       String arg1) {
        }

        /**
         * Returns null, not an empty array, to callers asking for accepted issuers.
         */
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /**
     * Builds an SSL context around CertificateTrustManager and sets its socket factory as the
     * process-wide default for HttpsURLConnection. Every HttpsURLConnection opened afterwards
     * without its own factory uses it.
     */
    private static void trustAllHttpsCertificates() throws KeyManagementException, NoSuchAlgorithmException {

        final TrustManager[] trustManagerArray = new TrustManager[1];
        TrustManager trustManager = new CertificateTrustManager();
        trustManagerArray[0] = trustManager;
        final SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustManagerArray, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

    }

    /**
     * The first back press hides the custom keyboard when it is open; only a press with the
     * keyboard closed leaves the activity.
     */
    @Override
    public void onBackPressed() {

        if( mCustomKeyboard.isCustomKeyboardVisible() ) mCustomKeyboard.hideCustomKeyboard();
        else {
            // locationManager is only assigned in onResume when localisation is on, so this call
            // can hit a null field; the empty catch absorbs that.
            try {
                locationManager.removeUpdates(this);
            } catch (Exception ignored) {
            }
            finish();

        }
    }

    /**
     * Builds the screen in its idle state with results hidden, sets up the plate field and the
     * custom keyboard, and attaches every listener. A search itself only starts from the Ricerca
     * click handler defined at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_esteri_bulgaria);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Keeps the screen on while this activity is showing, when the
        // Configurazione.AttivoDisplay setting asks for it.
        if (com.calmevio.targafree.Configurazione.AttivoDisplay)this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Starts from 0.0 so LocalizzazioneTask has values even before any location fix arrives.
        Latitudine =0.0;
        Longitidine=0.0;

        FrameTarga = findViewById(R.id.FrameTarga);
        ExportPdf = findViewById(R.id.buttonPdf);
        buttonCopia = findViewById(R.id.buttonCopia);
        Ricerca = findViewById(R.id.ricerca);
        Risposta = findViewById(R.id.risposta);
        TargaRiferimento = findViewById(R.id.TargaRiferimento);
        rispostaWeb = findViewById(R.id.rispostaWeb);
        rispostaBlack = findViewById(R.id.rispostaBlack);
        targa = findViewById(R.id.targa);

        /// NASCONDE ///////////////////////////
        FrameTarga.setVisibility(View.GONE);

        // The result areas, copy and PDF buttons stay hidden until a search completes or fails.
        buttonCopia.setVisibility(View.GONE);
        ExportPdf.setVisibility(View.GONE);
        rispostaWeb.setBackgroundColor(Color.TRANSPARENT);
        rispostaWeb.setTextColor(Color.BLACK);
        rispostaWeb.setVisibility(View.GONE);
        rispostaBlack.setBackgroundColor(Color.TRANSPARENT);
        rispostaBlack.setTextColor(Color.BLACK);
        rispostaBlack.setVisibility(View.GONE);

        ///////////////////////

        mCustomKeyboard= new CustomKeyboard(this,R.id.keyboardview,R.xml.keytarga );
        // The keyboard is bound to the plate field and to the search button, which it is given so
        // it can use it.
        mCustomKeyboard.registerEditText(R.id.targa);
        mCustomKeyboard.registerRiceraButton(Ricerca);

        //attiva tastiera //////////////////////////////////////////////
        targa.setFilters(new InputFilter[] { new InputFilter.LengthFilter(17),filter });
        // Focus is requested before and after showing the custom keyboard, so the field is focused
        // and shows the focused background at start.
        targa.requestFocus();
        targa.setBackgroundResource(R.drawable.editgotfocus);
        targa.setTextColor(Color.BLACK );
        targa.setSingleLine(true);
        targa.setLines(1);
        targa.setHint("Targa");
        targa.setHintTextColor(Color.LTGRAY);
        mCustomKeyboard.showCustomKeyboard(targa);
        targa.requestFocus();
        /////////////////////////////////////////////////////////


        targa.addTextChangedListener(new TextWatcher() {

            // Vibrates briefly on every change and upper-cases text that gets here without passing
            // the filter. Calling setText from here calls this method again; the second pass finds
            // the text already upper case and so stops the recursion.
            @Override
            public void afterTextChanged(Editable s) {
                android.os.Vibrator v = (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(12);
                targa.setTextColor(Color.BLACK);
                targa.setTypeface(null, Typeface.NORMAL);
                String upper = s.toString();
                int thestart;
                // The cursor position is taken before any setText, because setText moves it, and
                // is restored afterwards.
                thestart = targa.getSelectionStart();
                if (!upper.equals(upper.toUpperCase())) {
                    upper = upper.toUpperCase();
                    targa.setText(upper);
                }
                targa.setSelection(thestart);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        targa.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus the field switches to the unfocused look and the custom keyboard
                // is hidden.
                if (!hasFocus) {
                    targa.setBackgroundResource(R.drawable.editlostfocus);
                    targa.setTextColor(Color.WHITE);
                    mCustomKeyboard.hideCustomKeyboard();
                    mCustomKeyboard.hideCustomKeyboard();
                } else {
                    // On gaining focus the search button is made non-focusable, so focus cannot
                    // move to it by mistake.
                    Avvio = true;
                    targa.setBackgroundResource(R.drawable.editgotfocus);
                    targa.setTextColor(Color.BLACK);
                    Ricerca.setFocusable(false);
                    Ricerca.setFocusableInTouchMode(false);
                    // The system soft keyboard is hidden so that only the custom keyboard is shown
                    // over the field.
                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(targa.getWindowToken(), 0);
                    mCustomKeyboard.showCustomKeyboard(targa);
                }
            }
        });

        ////copia negli appunti il numero di Targa e riempe il campo Numero Targa
        TargaRiferimento.setOnClickListener(new OnClickListener(){
            // Tapping the plate label copies it, without spaces, to the clipboard, and fills the
            // input only when it is empty so typed text is kept.
            String CopyText;
            public void onClick(View v){
                CopyText=TargaRiferimento.getText().toString().replace(" ","");
                if(targa.length()==0) {
                    targa.setText(CopyText);
                    int position=targa.getText().length();
                    targa.setSelection(position);
                }
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Clip",CopyText);
                toast = Toast.makeText(getApplicationContext(), "Targa copiata negli appunti", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 220);
                toast.show();
                clipboard.setPrimaryClip(clip);}});

        // Builds a plain-text report from the visible result fields, not from the HTML strings,
        // and puts it on the clipboard. Empty sections are skipped, so a failed inspection query
        // only leaves the list block.
        buttonCopia.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip;
                String copytext;
                copytext="CONTROLLO VEICOLO ESTERO by Targ@link\n\n";
                copytext=copytext + "STATO: BULGARIA\n\n";
                copytext=copytext + "TARGA " + targa1  + "\n\n";
                if(!rispostaWeb.getText().toString().equals("")) copytext=copytext + rispostaWeb.getText().toString() + "\n\n";
                if(!rispostaBlack.getText().toString().equals("")) copytext=copytext + rispostaBlack.getText().toString() + "\n\n";
                copytext=copytext + "\n\n by Targ@link";
                clip = android.content.ClipData.newPlainText("Clip",copytext);
                toast = Toast.makeText(getApplicationContext(), "Dati copiati negli appunti", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 220);
                toast.show();
                clipboard.setPrimaryClip(clip);}});

        ExportPdf.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shows a dialog with two choices; each handler closes the dialog and calls
                // generatePDF or CondividiPDF.
                View dialogView = LayoutInflater.from(Web_Esteri_Bulgaria.this).inflate(R.layout.condividi, null);
                Button buttonSalvaPdf= dialogView.findViewById(R.id.salvapdf);
                Button buttonCondividiPdf= dialogView.findViewById(R.id.condividipdf);

                AlertDialog.Builder alertadd = new AlertDialog.Builder(Web_Esteri_Bulgaria.this);
                alertadd.setTitle("Salva il File o Condividilo");
                alertadd.setView(dialogView);
                alertadd.setCancelable(true);

                AlertDialog alertDialog1 = alertadd.create();
                alertDialog1.show();

                // Save always writes the file again, so it holds the latest results.
                buttonSalvaPdf.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog1.dismiss();
                        flagCondividi = false;
                        generatePDF();
                    }
                });

                buttonCondividiPdf.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      // Share writes the PDF first only when none exists for this search;
                      // generatePDF then calls CondividiPDF itself because flagCondividi is true.
                      if(!FlagFilePDFcreato){
                          flagCondividi = true;
                          generatePDF();
                      }
                        else CondividiPDF();
                        alertDialog1.dismiss();
                    }
                });

            }

        });

        // Starts a search. All results and flags from the previous search are cleared first, so
        // Completamento.open and the PDF code never mix two searches.
        Ricerca.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                rispostaBlackHTML = "";
                rispostaSitoHTML = "";
                IndirizzoCompleto = "";
                Allarme = false;
                fattotutto = false;
                DatiSalvatiDataBase = false;
                // A fresh search makes any earlier PDF out of date, so the flag goes back to
                // false.
                FlagFilePDFcreato = false;


                FrameTarga.setVisibility(View.GONE);

                ExportPdf.setVisibility(View.GONE);
                buttonCopia.setVisibility(View.GONE);
                Risposta.setText("");
                Risposta.setVisibility(View.GONE);
                rispostaWeb.setText("");
                rispostaWeb.setBackgroundColor(Color.TRANSPARENT);
                rispostaWeb.setVisibility(View.GONE);
                rispostaBlack.setText("");
                rispostaBlack.setBackgroundColor(Color.TRANSPARENT);
                rispostaBlack.setVisibility(View.GONE);
                TargaRiferimento.setText("");
                TargaRiferimento.setBackgroundColor(Color.TRANSPARENT);

                // Both keyboards are hidden while the search runs.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(targa.getWindowToken(), 0);
                mCustomKeyboard.hideCustomKeyboard();

                // The plate is captured in targa1 before the input is cleared further down.
                codiceCaptcha = "";
                targa1 = targa.getText().toString().trim();

                // Fewer than four characters counts as no plate: a message is shown, the keyboard
                // comes back and nothing starts.
                if (targa.getText().length() < 4) {//nessuna targa
                    toast = Toast.makeText(getApplicationContext(), "Inserire Targa", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();
                    mCustomKeyboard.showCustomKeyboard(targa);
                    targa.requestFocus();
                } else {
                    // This cancellable progress dialog stays up until Completamento.open dismisses
                    // it after all strands end.
                    pDialog1 = new ProgressDialog(Web_Esteri_Bulgaria.this,R.style.CustomDialog);
                    pDialog1.setMessage("Attendere...");
                    pDialog1.setIndeterminate(false);
                    pDialog1.setCancelable(true);
                    pDialog1.setIndeterminateDrawable(Web_Esteri_Bulgaria.this.getResources().getDrawable(R.drawable.my_progress_indeterminate));
                    pDialog1.show();
                    // The input is cleared, but the plate stays shown in the TargaRiferimento
                    // label, where a tap copies it back.
                    targa.setText("");
                    FrameTarga.setVisibility(View.VISIBLE);

                    TargaRiferimento.setText(Html.fromHtml("<b>" + targa1));

                    // Fine1 is cleared before CaptchaTask starts; it becomes true only when the
                    // captcha is cancelled, fails, or the inspection reply is handled.
                    Fine1 = false;
                    new CaptchaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    //AVVIA BlackWhiteTask
                    if (glo.CntrBlackWhiteList) {
                        // A strand that is turned off has its flag set to true at once, so
                        // Completamento.open does not wait for it. With the list and geocoding
                        // both off, only the inspection strand can hold up completion.
                        FineBlack = false;
                        new BlackWhiteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else FineBlack = true;

                    //AVVIA LocalizzazioneTask
                    if (glo.CntrLocalizzazione) {
                        // Geocoding uses whatever position the location listener stored before
                        // this point.
                        FineLocalizzazione = false;
                        new LocalizzazioneTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else FineLocalizzazione = true;

                }
            }
        });

    }

    /**
     * Shared end point for all strands. Each strand builds one and calls open after it sets its
     * flag.
     */
    public class Completamento {

            /**
             * Runs on the UI thread, from onPostExecute or dialog callbacks. The non-short-circuit
             * & means every flag is read on each call. For example, with the list done and
             * geocoding off, a cancelled captcha sets Fine1 and this call completes the search.
             */
            public  void open(){

                if((FineBlack & Fine1) & (FineLocalizzazione & !fattotutto)) {
                    // Set first, so later calls from strands that finish afterwards do nothing.
                    fattotutto = true;
                    pDialog1.dismiss();
                    buttonCopia.setVisibility(View.VISIBLE);
                    ExportPdf.setVisibility(View.VISIBLE);
                    targa.requestFocus();
                    mCustomKeyboard.hideCustomKeyboard();
                    // The keyboard only comes back when no alarm was raised, so alarm results stay
                    // fully visible.
                    if(glo.TastieraPrimoPiano &!Allarme) {
                        targa.requestFocus();
                        mCustomKeyboard.showCustomKeyboard(targa);
                    }
                    if (glo.CntrSuona & Allarme) {
                        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.alert);
                        // The player releases itself when the sound ends, because nothing else
                        // keeps a reference to it.
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer m) { m.release(); } });
                        mp.start();
                    }
                    if (glo.CntrVibra & Allarme) {
                        android.os.Vibrator v = (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        // Starts at once, vibrates 500 ms, pauses 550 ms, vibrates 600 ms; -1
                        // means the pattern does not repeat.
                        v.vibrate(new long[]{0, 500, 550, 600}, -1);
                    }
                    // Stores the plate with " Bulgaria" added, the current date as dd/MM/yyyy, the
                    // time as HH:mm, the address and both HTML blocks joined by <br>, as they were
                    // when the last strand finished.
                    if (!DatiSalvatiDataBase) {
                        DatiSalvatiDataBase=true;
                        Date date = Calendar.getInstance().getTime();
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        String data = sdf.format(date);
                        String dettagli = rispostaSitoHTML  + "<br>"+ rispostaBlackHTML;
                        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
                        String ora=sdf1.format(Calendar.getInstance().getTime());
                        com.calmevio.targafree.ControlliDb entry = new com.calmevio.targafree.ControlliDb(getApplicationContext());
                        entry.open();
                        entry.insertControllo(targa1 + " Bulgaria", "", data, ora, IndirizzoCompleto, dettagli);
                        entry.close();
                    }
                }
            }
    }

    /**
     * Asks the list server whether targa1 is on the black or white list and renders the entries it
     * returns. Any failure in the request becomes a string starting with ">GROSSO ERRORE<", which
     * onPostExecute looks for.
     */
    public class BlackWhiteTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String doc_url;
            try {
                // Both the plate and the entity name are URL-encoded as query parameters.
                String doc = URLEncoder.encode(targa1, "UTF-8");
                doc_url = "https://targhe-server.example/info/targafast/targafreeBWcercaSingolo.php?doc=" + doc + "&NomeEnte=" + URLEncoder.encode(glo.BWlistNomeEnte, "UTF-8") ;

                HttpGet httpget = new HttpGet(doc_url);
                HttpParams httpParams = new BasicHttpParams();
                // Connect and read time out after 5 seconds each, so a slow server ends as an
                // error rather than holding up completion.
                int TIMEOUT_MILLISEC = 5000;
                HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
                HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
                HttpClient httpclient = new DefaultHttpClient(httpParams);
                HttpResponse response = httpclient.execute(httpget);
                HttpEntity resEntity = response.getEntity();
                // The response body is read whole as a string, and onPostExecute parses it as text
                // by searching for labels.
                return EntityUtils.toString(resEntity);

            } catch (ClientProtocolException e) {
                return ">GROSSO ERRORE< " + e.toString();
            } catch (Exception e) {
                return ">GROSSO ERRORE< " + e.toString();
            }
        }

        /**
         * Reads the entry count after ">INSERIMENTI TROVATI:", then reads each entry's fields by
         * searching for labels and taking the text up to the next "<br>". Every path sets
         * FineBlack and calls Completamento.open.
         */
        @Override
        protected void onPostExecute(String risposta) {

            Completamento co;
            // maxInserimenti stays -1 when the count cannot be found or parsed, and that value is
            // treated as a server error below.
            int inizio, fine, maxInserimenti = -1;
            String DataInserimento = "", FlagWhite = "", FlagBlack = "", Note = "",  NomeEnte = "",  Tutti = "";
            String testoLista = risposta;

            // The marker written by doInBackground on failure; this check runs before any parsing.
            if ((testoLista.indexOf("GROSSO ERRORE<", 0)) >= 0) {
                Risposta.setVisibility(View.VISIBLE);
                Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=#FF0000>Errore Server<br>"));
                FineBlack = true;
                co = new Completamento();
                co.open();
                return;
            }

            //elaborazione risposta
            inizio = (testoLista.indexOf(">INSERIMENTI TROVATI:", 0)) + 21;
            // indexOf gives -1 when the label is missing, so inizio becomes 20 and the inizio > 21
            // test fails. For "x>INSERIMENTI TROVATI: 2<br>" the label is at 1, inizio is 22, the
            // next "<br>" is at 24, and the count is " 2" trimmed to 2.
            fine = (testoLista.indexOf("<br>", inizio));
            String inserimenti = "";
            if (inizio > 21 & fine > inizio) {
                inserimenti = testoLista.substring(inizio, fine);
                inserimenti = inserimenti.trim();
            }
            try {
                maxInserimenti = Integer.parseInt(inserimenti);
            } catch (Exception ignored) {
            }
            // A reply without a readable count is shown as an error, the same as a failed request.
            if (maxInserimenti == -1) {
                Risposta.setVisibility(View.VISIBLE);
                Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=#FF0000>Errore Server<br>"));
                FineBlack = true;
                co = new Completamento();
                co.open();
                return;
            }
            rispostaBlack.setVisibility(View.VISIBLE);
            // Zero entries shows the "no report" line and ends the strand with no alarm.
            if (maxInserimenti == 0) {
                rispostaBlack.setText(Html.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font><small><b><br><font color=#00C000>NESSUNA SEGNALAZIONE"));
                rispostaBlackHTML = rispostaBlackHTML + "<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";
                rispostaBlackHTML = rispostaBlackHTML + "<br><font color=#00C000>NESSUNA SEGNALAZIONE</font>";
                FineBlack = true;
                co = new Completamento();
                co.open();
                return;
            }
            rispostaBlack.setText(Html.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font>"));
            rispostaBlackHTML = rispostaBlackHTML + "<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";
            // m counts entries from 1 to maxInserimenti. p keeps the end of the previous entry's
            // "<br>Tutti:" field, so each pass starts its search after the entry before it.
            for (int m = 1,p=0; m < maxInserimenti + 1; m++) {
                DataInserimento = "";
                FlagWhite = "";
                FlagBlack = "";
                Note = "";
                //Data insermento
                inizio = (testoLista.indexOf("<br>Data Inserimento:", p)) + 21;
                // Each later label is searched from the position the previous one gave, so the
                // fields are read in the order the server sends them. The threshold in each test
                // is the label length, for the same reason as the count.
                fine = (testoLista.indexOf("<br>", inizio));
                if (inizio > 21 & fine > inizio) {
                    DataInserimento = testoLista.substring(inizio, fine);
                    DataInserimento = DataInserimento.trim();
                }
                //FlagWhite
                inizio = (testoLista.indexOf("<br>Flag White:", inizio)) + 15;
                // Label length 15 for "<br>Flag White:"; a value of "1" puts the entry on the
                // white list below.
                fine = (testoLista.indexOf("<br>", inizio));
                if (inizio > 15 & fine > inizio) {
                    FlagWhite = testoLista.substring(inizio, fine);
                    FlagWhite = FlagWhite.trim();
                }
                //FlagBlack
                inizio = (testoLista.indexOf("<br>Flag Black:", inizio)) + 15;
                // Label length 15 for "<br>Flag Black:"; a value of "1" puts the entry on the
                // black list and raises the alarm.
                fine = (testoLista.indexOf("<br>", inizio));
                if (inizio > 15 & fine > inizio) {
                    FlagBlack = testoLista.substring(inizio, fine);
                    FlagBlack = FlagBlack.trim();
                }
                //Note
                inizio = (testoLista.indexOf("Note:", inizio)) + 5;
                // Note is reset on each pass; NomeEnte and Tutti are not, and neither is used in
                // the output.
                fine = (testoLista.indexOf("<br>", inizio));
                if (inizio > 5 & fine > inizio) {
                    Note = testoLista.substring(inizio, fine);
                    Note = Note.trim();
                }
                //NomeEnte
                inizio = (testoLista.indexOf("Nome Ente:", inizio)) + 10;
                fine = (testoLista.indexOf("<br>", inizio));
                if (inizio > 10 & fine > inizio) {
                    NomeEnte = testoLista.substring(inizio, fine);
                    NomeEnte = NomeEnte.trim();
                }
                //Tutti
                p=inizio = (testoLista.indexOf("<br>Tutti:", inizio)) + 10;
                // p takes this position so the next entry's search for "<br>Data Inserimento:"
                // starts after this entry.
                fine = (testoLista.indexOf("<br>", inizio));
                if (inizio > 10 & fine > inizio) {
                    Tutti = testoLista.substring(inizio, fine);
                    Tutti = Tutti.trim();
                }

                // Entry numbers are only printed when there is more than one entry.
                if (maxInserimenti > 1) {
                    rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#69981E>" + "Dato n°" + m + "<big>"));
                    rispostaBlackHTML = rispostaBlackHTML + "<br><font size 3 color=#69981E>" + "Dato n°" + m + "</font>" ;
                }
                // An entry can carry both flags and then shows both blocks. Note and date are
                // repeated under each block.
                if (FlagWhite.equals("1")) {
                    rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#32AFF8>PRESENTE IN WHITE LIST<big>"));
                    rispostaBlackHTML = rispostaBlackHTML + "<br><font size 3 color=#32AFF8>PRESENTE IN WHITE LIST</font>";
                    if (!Note.equals("")) {
                        rispostaBlack.append(Html.fromHtml("<br></b>Note: <b>" + Note));
                        rispostaBlackHTML = rispostaBlackHTML + "<br>Note: "  + Note ;
                    }
                    if (!DataInserimento.equals("")) {
                        rispostaBlack.append(Html.fromHtml("<br></b>Data Registrazione: <b>" + DataInserimento));
                        rispostaBlackHTML = rispostaBlackHTML + "<br>Data Registrazione: "  + DataInserimento ;
                    }
                }
                if (FlagBlack.equals("1")) {
                    rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#FF0000>PRESENTE IN BLACK LIST<big>"));
                    rispostaBlackHTML = rispostaBlackHTML + "<br><font size 3 color=#FF0000>PRESENTE IN BLACK LIST</font>";
                    if (!Note.equals("")) {
                        rispostaBlack.append(Html.fromHtml("<br></b>Note: <b>" + Note));
                        rispostaBlackHTML = rispostaBlackHTML + "<br>Note: "  + Note ;
                    }
                    if (!DataInserimento.equals("")) {
                        rispostaBlack.append(Html.fromHtml("<br></b>Data Registrazione: <b>" + DataInserimento));
                        rispostaBlackHTML = rispostaBlackHTML + "<br>Data Registrazione: "  + DataInserimento ;
                    }
                    // A single black-list hit is enough to set the alarm for the whole search.
                    Allarme = true;
                }
            }
            // Reached after all entries are shown, to end the strand normally.
            FineBlack = true;
            co = new Completamento();
            co.open();
        }
    }

    /**
     * Turns the stored coordinates into the first address line of the first Geocoder result and
     * stores it in IndirizzoCompleto.
     */
    public class LocalizzazioneTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {
            Geocoder geocoder;
            List<Address> addresses = null;
            // Uses the device locale, so the address text comes in the user's language.
            geocoder = new Geocoder(context, Locale.getDefault());
            // An IOException leaves addresses null, and the address stays empty; the strand still
            // completes.
            try {addresses = geocoder.getFromLocation(Latitudine, Longitidine, 1);}catch (IOException ignored) {}
            if (addresses != null && addresses.size() > 0) {
                IndirizzoCompleto = addresses.get(0).getAddressLine(0);
            }
            return null;
        }

        /**
         * Always sets the flag, whether an address was found or not, so geocoding never blocks
         * completion.
         */
        @Override
        protected void onPostExecute(String result) {
            FineLocalizzazione = true;
            new Completamento().open();
        }

    }

    //// CAPTCHA ////
    public class CaptchaTask extends AsyncTask<String, Void, Bitmap> {


        /**
         * HTTP status of the image request; it is recorded but not checked later.
         */
        int code=0;

        /**
         * Downloads the captcha image from the inspection service and keeps the session cookies
         * for RevisioneTask. Any exception makes it return null, which onPostExecute shows as the
         * service being unavailable.
         */
        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                // Request headers mimic a desktop browser coming from the service's own page.
                URL url = new URL("https://rta.government.bg/services/check-inspection/checkinsp.php?captcha/inspection=1&rand=1");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestProperty("Host", "rta.government.bg");
                conn.setRequestProperty("Connection", "keep-alive");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:47.0) Gecko/20100101 Firefox/47.0");
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
                conn.setRequestProperty("Referer", "https://rta.government.bg/services/check-inspection/index.html");
                // Reading the header fields sends the request; the Set-Cookie list is null when
                // the server sets no cookie.
                cookieBulgaria = conn.getHeaderFields().get("Set-Cookie");
                code=conn.getResponseCode();
                InputStream inputStream = conn.getInputStream();
                BufferedInputStream buffer = new BufferedInputStream(inputStream, 8192);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int dato;
                byte[] data = new byte[1024];
                // Copies the body 1024 bytes at a time into memory, so BitmapFactory can decode
                // the whole image from one byte array.
                while ((dato = buffer.read(data)) != -1) {
                    output.write(data, 0, dato);
                }
                output.close();
                buffer.close();
                byte[] buffer1 = output.toByteArray();
                // Returns null when the bytes are not an image, and that is handled the same as a
                // network failure.
                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer1, 0, buffer1.length);
                return bitmap;

            } catch (Exception e) {
                // All failures, network errors included, come here and end up in the unavailable
                // branch of onPostExecute.
                return null;
            }
        }

        /**
         * With an image, it shows a cancellable dialog for the captcha and waits for the user;
         * without one, it reports the service as unavailable and ends the inspection strand.
         */
        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            //visualizzare captcha
            if (bitmap != null) {
                // A new dialog opens for each CaptchaTask, including the ones started again after
                // a wrong captcha.
                final Dialog dialogCaptha = new Dialog(context);
                dialogCaptha.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogCaptha.setContentView(R.layout.captchabulgaria);
                // Cancelling is allowed, so the cancel listener below must end the strand;
                // otherwise Completamento.open would never see Fine1 and the progress dialog would
                // stay up.
                dialogCaptha.setCancelable(true);
                dialogCaptha.show();
                final EditText  editCaptcha = dialogCaptha.findViewById(R.id.captcha);
                Button ok = dialogCaptha.findViewById(R.id.ok);
                Button annulla = dialogCaptha.findViewById(R.id.annulla);
                final ImageView image = dialogCaptha.findViewById(R.id.imageView);
                image.setImageBitmap(bitmap);

                // chiuso con indietro o fuori: la ricerca finisce come con annulla
                dialogCaptha.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back or a tap outside ends the search the same way as the cancel button.
                    public void onCancel(DialogInterface dialog) {
                        Fine1 = true;
                        Completamento co  = new Completamento();
                        co.open();
                    }
                });

                ok.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // An empty entry does nothing, and the dialog stays open for another try.
                        if (editCaptcha.getText().toString().equals("")) ;
                        else {
                            codiceCaptcha = editCaptcha.getText().toString().trim();
                            // Runs of spaces inside the code are cut to one space before the code
                            // is sent.
                            codiceCaptcha = codiceCaptcha.replaceAll( " {1,}" , " ");
                            // The inspection request starts before the dialog closes; Fine1 is
                            // still false, so completion waits for RevisioneTask.
                            new RevisioneTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            dialogCaptha.dismiss();
                        }
                    }
                });

                // Cancel ends the inspection strand with no result and no error message.
                annulla.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        dialogCaptha.dismiss();
                        Fine1 = true;
                        Completamento co  = new Completamento();
                        co.open();
                    }
                });
            } else{
                // The error goes in the shared Risposta field, which the list strand may also
                // append to.
                Risposta.setVisibility(View.VISIBLE);
                Risposta.append(Html.fromHtml("<b><font color=#FF0000>Servizio non disponibile<br>"));
                Fine1 = true;
                Completamento co  = new Completamento();
                co.open();
            }
        }
    }
    //// CAPTCHA FINE ////

    //// REVISIONE ////
    public class RevisioneTask extends AsyncTask<String, Void, String> {

        /**
         * Status of the POST, read by onPostExecute to tell a real answer from a server error.
         */
        int code = 0;

        /**
         * Sends the plate and captcha as a form POST with the captcha session cookies, and returns
         * the reply body as text. Any failure, including a missing cookie list, comes out as a
         * string starting with ">GROSSO ERRORE<".
         */
        @Override
        protected String doInBackground(String... urls) {

            // The plate and captcha go into the body as they are; insp=1 is sent with every
            // request.
            String parametri = "regNum=" + targa1 +"&captcha="+ codiceCaptcha + "&insp=1";
            String testo = "";

            try {
                URL url = new URL("https://rta.government.bg/services/check-inspection/checkinsp.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.addRequestProperty("Host", "rta.government.bg");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:47.0) Gecko/20100101 Firefox/47.0");
                conn.addRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
                conn.addRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
                // gzip is requested explicitly, which is why the reply is decompressed by hand
                // further down.
                conn.addRequestProperty("Accept-Encoding","gzip");
                conn.addRequestProperty("Referer","https://rta.government.bg/services/check-inspection/index.html");
                conn.addRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
                conn.addRequestProperty("X-Requested-With","XMLHttpRequest");
                conn.addRequestProperty("Connection","keep-alive");
                // Only the name=value part before the first ';' of each Set-Cookie is sent,
                // without attributes such as the path or expiry. A null list makes the loop throw,
                // and the catch below reports it.
                for(String cookie : cookieBulgaria){ conn.addRequestProperty("Cookie", cookie.split(";")[0]); }

                // Writing the body before asking for the response code is the order that
                // HttpURLConnection requires for a POST.
                OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
                osw.write(parametri);
                osw.flush();
                osw.close();
                // getResponseCode sends the request and returns the status; getInputStream throws
                // for error statuses, and that also goes to the catch.
                code = conn.getResponseCode();

                // Chooses decompression from the Content-Encoding header, so both gzip and plain
                // replies are read.
                Reader br = "gzip".equals(conn.getContentEncoding()) ? new InputStreamReader(new GZIPInputStream(conn.getInputStream())) : new InputStreamReader(conn.getInputStream());
                int i;
                StringBuilder sb = new StringBuilder();
                // Reads one char at a time until the end of the stream.
                while ((i = br.read()) != -1) { sb.append((char) i); }
                testo = sb.toString();
                return testo;

            } catch (Exception e) {
                // The marker is what onPostExecute looks for to show the service as unavailable.
                return ">GROSSO ERRORE<" + e;
            }
        }

        /**
         * Parses the JSON reply as flat text: quotes are removed and each '}' becomes ',' so every
         * value ends with a comma. A value is the text between "key:" and the next comma.
         */
        @Override
        protected void onPostExecute(String rispostaRevisione) {

            int inizio, fine;
            String resultJson = rispostaRevisione;

            ///// SERVIZIO NON DISPONIBILE ////
            if ((resultJson.indexOf("GROSSO ERRORE<", 0)) > -1 ) {
                // Network or HTTP failure: the service is reported unavailable and the strand
                // ends.
                Risposta.setVisibility(View.VISIBLE);
                Risposta.append(Html.fromHtml("<b><font color=#FF0000>Servizio non disponibile<br>"));
                Fine1 = true;
                new Completamento().open();
                return;
            }

            // An empty body ends the strand with an internal-error message.
            if(resultJson.equals("")) {
                Risposta.setVisibility(View.VISIBLE);
                Risposta.append(Html.fromHtml("<b><font color=#FF0000>Errore interno<br>"));
                Fine1 = true;
                new Completamento().open();
                return;
            }

            // For example, {"captchaValid":false} becomes {captchaValid:false, so the key is found
            // at 1, inizio is 14, the comma is at 19, and the value is "false", upper-cased to
            // "FALSE".
            resultJson  = resultJson.replaceAll( "[\"]" , "");
            resultJson =resultJson.replaceAll( "[}]" , ",");
            ///// SE connection.getResponseCode() = 200 ///
            if (code == 200) {
                //captcha
                inizio = (resultJson.indexOf("captchaValid:", 0)) + 13;
                // The threshold 13 is the key length, so a missing key (indexOf -1 gives 12) and a
                // key right at index 0 both leave the value empty.
                fine = (resultJson.indexOf(",", inizio));
                String captchaValid = "";
                if (inizio > 13 & fine > inizio) {
                    captchaValid = resultJson.substring(inizio, fine);
                    captchaValid = captchaValid.trim();
                    captchaValid = captchaValid.toUpperCase();
                }
                // A wrong captcha starts a new CaptchaTask, which gets a new image and new cookies
                // and returns here without setting Fine1, so the search keeps waiting for the
                // user.
                if (captchaValid.equals("FALSE")) {
                    new CaptchaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
                }

                System.out.println("TESTO:result " +resultJson);

                //rvIdentNum Telaio
                inizio = (resultJson.indexOf("rvIdentNum:", 0)) + 11;
                // The VIN is read first, because an empty VIN decides the "no data in archive"
                // branch below.
                fine = (resultJson.indexOf(",", inizio));
                String rvIdentNum = "";
                if (inizio > 11 & fine > inizio) {
                    rvIdentNum = resultJson.substring(inizio, fine);
                    rvIdentNum = rvIdentNum.trim();
                    rvIdentNum = rvIdentNum.toUpperCase();
                }

                //nextInspectionDate Scadenza
                inizio = (resultJson.indexOf("nextInspectionDate:", 0)) + 19;
                // The next-inspection date is taken as the server gives it, with no reformatting,
                // only trimmed and upper-cased.
                fine = (resultJson.indexOf(",", inizio));
                String nextInspectionDate = "";
                if (inizio > 19 & fine > inizio) {
                    nextInspectionDate = resultJson.substring(inizio, fine);
                    nextInspectionDate = nextInspectionDate.trim();
                    nextInspectionDate = nextInspectionDate.toUpperCase();
                }

                //isValid Valore
                inizio = (resultJson.indexOf("isValid:", 0)) + 8;
                // isValid decides between the valid and expired blocks; any value other than TRUE
                // or FALSE shows neither block.
                fine = (resultJson.indexOf(",", inizio));
                String IspValida = "";
                if (inizio > 8 & fine > inizio) {
                    IspValida = resultJson.substring(inizio, fine);
                    IspValida = IspValida.trim();
                    IspValida = IspValida.toUpperCase();
                }

                System.out.println("TESTO:IspValida " +IspValida);
                System.out.println("TESTO:Scadenza " +nextInspectionDate);

                // A VIN means the service knows the vehicle, so header, status, VIN and plate are
                // shown and added to rispostaSitoHTML at the same time.
                if(!rvIdentNum.equals("")){
                    rispostaWeb.setVisibility(View.VISIBLE);
                    rispostaWeb.setText(Html.fromHtml("<b><big><font color=#808000>REVISIONE</font>"));
                    rispostaSitoHTML= rispostaSitoHTML + "<br><font size 4 color=#808000><b>REVISIONE</b></font>";

                    // A valid inspection shows its due date in normal colour and raises no alarm.
                    if (IspValida.equals("TRUE")){
                        rispostaWeb.append(Html.fromHtml("<br><b><font color=#00B600>REVISIONE VALIDA"));
                        rispostaSitoHTML= rispostaSitoHTML + "<br><font color=#00B600>REVISIONE VALIDA</font>";
                        rispostaWeb.append(Html.fromHtml("<br></b>Scadenza: <b>" + nextInspectionDate + "</font>"));
                        rispostaSitoHTML= rispostaSitoHTML + "<br>Scadenza: " + nextInspectionDate + "</font>";
                    }
                    if (IspValida.equals("FALSE")){
                        // An expired inspection raises the alarm handled in Completamento.open,
                        // just like a black-list hit.
                        Allarme=true;
                        rispostaWeb.append(Html.fromHtml("<br><b><font color=#FF0000>REVISIONE SCADUTA"));
                        rispostaSitoHTML= rispostaSitoHTML + "<br><font color=#FF0000>REVISIONE SCADUTA</font>";
                        rispostaWeb.append(Html.fromHtml("<br></b>Scadenza: <b><font color=#FF0000>" + nextInspectionDate + "</font>"));
                        rispostaSitoHTML= rispostaSitoHTML + "<br>Scadenza: <font color=#FF0000>" + nextInspectionDate + "</font>";
                    }
                    // VIN and plate are added whether the status was TRUE, FALSE or something
                    // else.
                    rispostaWeb.append(Html.fromHtml("<br></b>Telaio (vin): <b>" + rvIdentNum + "</font>"));
                    rispostaSitoHTML= rispostaSitoHTML + "<br>Telaio (vin): " + rvIdentNum + "</font>";
                    rispostaWeb.append(Html.fromHtml("<br></b>Targa: <b>" + targa1 + "</font>"));
                    rispostaSitoHTML = rispostaSitoHTML + "<br>Targa: " + targa1 + "</font>";
                }
                else{
                    // Without a VIN only the header and a not-found line are shown; no alarm is
                    // set.
                    rispostaWeb.setVisibility(View.VISIBLE);
                    rispostaWeb.setText(Html.fromHtml("<b><big><font color=#808000>REVISIONE</font>"));
                    rispostaSitoHTML= rispostaSitoHTML + "<br><font size 4 color=#808000><b>REVISIONE</b></font>";
                    rispostaWeb.append(Html.fromHtml("<br></b>Dati non presenti in archivio<b></font>"));
                    rispostaSitoHTML = rispostaSitoHTML + "<br>Dati non presenti in archivio</font>";
                }

            }
            else  {
                // A status other than 200 with a body that is not empty is also reported as
                // unavailable.
                Risposta.setVisibility(View.VISIBLE);
                Risposta.append(Html.fromHtml("<b><font color=#FF0000>Servizio non disponibile<br>"));
            }

            // Reached after the 200 and non-200 branches alike, so the inspection strand always
            // ends here once the captcha was accepted.
            Fine1 = true;
            new Completamento().open();
        }
    }
    //// REVISIONE FINE ////


    @Override
    public void onLocationChanged(Location location) {
        // Positions are only stored when localisation is on; otherwise Latitudine and Longitidine
        // keep their last values.
        if(com.calmevio.targafree.Configurazione.CntrLocalizzazione){
            Latitudine = location.getLatitude();
            Longitidine = location.getLongitude();
        }
    }

    /**
     * Status and provider-enabled callbacks need no action; only the coordinates matter here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * When a provider is turned off while localisation is on, the system location settings screen
     * is opened so the user can turn it back on.
     */
    @Override
    public void  onProviderDisabled(String provider) {
        if(com.calmevio.targafree.Configurazione.CntrLocalizzazione){
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * Registers for location updates each time the activity comes to the front, and removes them
     * when localisation is off.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The position is reset to 0.0 so that a fix from an earlier session is not reused.
        if (com.calmevio.targafree.Configurazione.CntrLocalizzazione){
            Latitudine = 0.0;
            Longitidine = 0.0;
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            // Without fine-location permission nothing is registered, and geocoding then runs on
            // 0.0 and 0.0.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location location=null;
                // Each provider is registered only if the device has it; zero time and distance
                // ask for every update.
                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                // The last network fix, if any, seeds the position at once, so a search started
                // before a new fix still has coordinates.
                location=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if(location!=null) onLocationChanged(location);
            }
        }
        else{
            // With localisation off, locationManager may never have been assigned, so the call can
            // fail and the failure is ignored.
            try {
                locationManager.removeUpdates(this);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Updates stop while the activity is not in the foreground; onResume registers them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {locationManager.removeUpdates(this);} catch (Exception e) {}
    }

}
