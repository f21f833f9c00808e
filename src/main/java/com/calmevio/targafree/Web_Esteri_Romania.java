/*
 * Runs a Romanian vehicle check from a VIN, a CIV or both, splitting one search into AsyncTask
 * chains whose onPostExecute callbacks fill the result views and matching HTML strings. Each chain
 * ends by setting its done flag (Fine1 registry, Fine2 VIN decoder, FineBlack list lookup,
 * FineLocalizzazione address) and calling Completamento.open, which finishes only once all four
 * are set. Registry chains fetch a page for cookies, then a captcha image shown in a keypad
 * dialog, then post the typed code; a wrong-code reply restarts the chain. The HTML strings later
 * feed the database record and the PDF.
 */
package com.calmevio.targafree;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.html.simpleparser.HTMLWorker;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * The activity is also the LocationListener, and every inner task class reads and writes its
 * fields directly. Because doInBackground only reads the static inputs and each onPostExecute runs
 * on the UI thread, the flags and HTML strings below are only ever changed from the UI thread, one
 * callback at a time.
 */
@SuppressWarnings({  "deprecation", "WeakerAccess", "unchecked" })
public class Web_Esteri_Romania extends Activity implements LocationListener{

    // Risposta collects error lines that any chain appends; the search button clears and hides it,
    // and it becomes visible only when some chain writes an error into it.
    TextView Risposta,textView0;

    // The three result sections, one per data source: each is hidden until its task writes a bold
    // header with setText and then appends lines, and each has a matching HTML string below that
    // receives the same lines.
    EditText rispostaWeb;
    EditText rispostaDati;
    EditText rispostaBlack;

    CustomKeyboard mCustomKeyboard;
    Spinner tipoRichiesta;
    Spinner tipoServizioWeb;
    EditText telaio;
    EditText civ;
    Button Ricerca;
    Button buttonCopia;
    Button ExportPdf;

    // flagCondividi tells generatePDF whether to pass the new file straight to CondividiPDF (true)
    // or only report where it was saved (false). FlagFilePDFcreato marks that the PDF for the
    // current search exists, so a later share can reuse it instead of rebuilding it.
    Boolean flagCondividi =false;
    Boolean FlagFilePDFcreato =false;

    private static String RomaniaCodiceBody="";
    // Guard that lets Completamento.open do its finishing work once per search; the search button
    // resets it to false before starting the tasks.
    Boolean fattotutto;
    // Done flags for the parallel parts of a search. Completamento.open proceeds only when all of
    // them are true, so every exit path of every branch, including errors, cancelled dialogs and
    // features turned off in the configuration, has to set its flag or the progress dialog stays
    // up.
    Boolean FineBlack=false;
    Boolean Fine1=false;
    Boolean Fine2=false;
    // Allarme is raised by a black-list hit or an expired inspection; at completion it enables
    // sound and vibration and stops the custom keyboard from reopening. DatiSalvatiDataBase keeps
    // the database insert to one per search.
    Boolean Allarme=false;
    Boolean Avvio=false;
    Boolean DatiSalvatiDataBase =false;

    // HTML copies of the three sections, built with the same lines as the on-screen views;
    // Completamento joins them for the database record and generatePDF renders them, so their
    // order there is vehicle data, inspection site, then list.
    String rispostaBlackHTML="";
    String rispostaSitoHTML="";
    String rispostaDatiVinHTML="";


    ProgressDialog pDialog1;
    // Set-Cookie values taken from a CookieRomania response; RicercaRevisione and CaptchaTelaio
    // send each one as its own Cookie header, cut at the first semicolon. CaptchaCiv also assigns
    // this list when its response sets cookies.
    List<String> cookieRomania = null;
    // Inputs captured by the search button, static so background tasks read the values of the
    // search in progress. In service 1 the unused one of telaio1 and civ1 is blanked, which is why
    // later code tests them for emptiness.
    private static String tipoRichiesta1 ="";
    private static String telaio1 ="";
    private static String civ1 ="";
    // Last code typed in a captcha dialog; RicercaRevisione and RicercaCiv post it as the form's
    // captcha field.
    private static String codiceCaptcha ="";
    // Cookie header for the CIV registry flow, built by CookieCiv as semicolon-joined name=value
    // pairs and replaced by CaptchaCiv when the image response sets a cookie.
    static String Cookie ="";
    Boolean FineLocalizzazione=false;
    // Coordinates written by onLocationChanged and read by Geocodifica; onCreate and onResume
    // reset them to 0.0, so a search before any fix geocodes that point.
    public static Double Latitudine;
    public static Double Longitidine;
    // First address line from reverse geocoding, stored with the saved check; the search button
    // resets it to empty and it stays empty when the lookup fails.
    public static String IndirizzoCompleto="";
    private LocationManager locationManager;
    // Source of the configuration switches read here: list lookup, localization, alarm sound and
    // vibration, and whether the keyboard returns after a search.
    Configurazione glo = new Configurazione();

    // Looks up the current document in the black/white list service and renders every returned
    // record into rispostaBlack and rispostaBlackHTML, setting FineBlack on every exit path of
    // onPostExecute.
    public class RicercaBlackWhite extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... arg0) {

            String result;

            // The document sent is telaio1 for a VIN search and civ1 for a CIV search in service
            // 1; service 2 always sends telaio1. Both query values are URL-encoded, so spaces or
            // symbols cannot break the query string.
            String MyUrl_String ="";
            try {
                if (tipoServizioWeb.getSelectedItem().toString().equals("SERVIZIO WEB 1")) {
                    if (tipoRichiesta1.equals("TELAIO (VIN)")) {
                        MyUrl_String = "https://bwlist.example/info/targafast/targafreeBWcercaSingolo.php?doc=" + URLEncoder.encode(telaio1, "UTF-8") + "&NomeEnte=" + URLEncoder.encode(glo.BWlistNomeEnte, "UTF-8");
                    } else {
                        MyUrl_String = "https://bwlist.example/info/targafast/targafreeBWcercaSingolo.php?doc=" + URLEncoder.encode(civ1, "UTF-8") + "&NomeEnte=" + URLEncoder.encode(glo.BWlistNomeEnte, "UTF-8");
                    }
                } else {
                    MyUrl_String = "https://bwlist.example/info/targafast/targafreeBWcercaSingolo.php?doc=" + URLEncoder.encode(telaio1, "UTF-8") + "&NomeEnte=" + URLEncoder.encode(glo.BWlistNomeEnte, "UTF-8");
                }
                // Five-second connect and read timeouts; a slow server ends in an exception and so
                // in the error marker rather than a hung task.
                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
                HttpConnectionParams.setSoTimeout(httpParams, 5000);
                HttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpGet httpGet = new HttpGet(MyUrl_String);
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                result = EntityUtils.toString(entity);

            } catch (ClientProtocolException e) {
                // Every failure is folded into a string starting with the ">GROSSO ERRORE< "
                // marker, the same convention used by all the text tasks here; onPostExecute only
                // searches for the marker, so the exception text after it is never shown.
                result = ">GROSSO ERRORE< " + e.toString();
            } catch (Exception e) {
                result = ">GROSSO ERRORE< " + e.toString();
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            // Fields are cut out with one idiom: dv is the index after a label, fv the next "<br>"
            // after dv, and the text between them is trimmed. Because indexOf returns -1 for a
            // missing label, dv then equals label length minus one, which the dv > length check
            // rejects.
            int dv=0,fv=0;
            String strdataInserimento;
            String strFlagWhite;
            String strFlagBlack;
            String strNote;
            String strNomeEnte;
            String strTutti;

            String strNumero;
            int numero=-1;

            // A network or protocol failure shows a red server error line and still completes this
            // branch, so the other results are not held back.
            if (result.indexOf("GROSSO ERRORE<", 0)>= 0) {
                Risposta.setVisibility(View.VISIBLE);
                Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=" + "#FF0000" + ">Errore Server<br>"));
                FineBlack=true;
                new Completamento().open();
            }
            else {
                // Worked example: if ">INSERIMENTI TROVATI:" (21 characters) starts at index 100,
                // dv is 121 and fv is the next "<br>", so the text between, trimmed, is the record
                // count. If the label is missing dv becomes 20 and the count stays empty.
                dv = result.indexOf(">INSERIMENTI TROVATI:", 0) + 21;//da qui
                fv = result.indexOf("<br>", dv);//a qui
                if (dv > 21 & fv > dv) {
                    strNumero = result.substring(dv, fv).trim();
                } else {
                    strNumero = "";
                }
                // An empty or non-numeric count throws NumberFormatException, which maps to -1 and
                // is handled as a server error below.
                try {
                    numero = Integer.parseInt(strNumero);
                } catch (Exception e) {
                    numero=-1;
                }
                // Unreadable count: report the error, set FineBlack and return, since nothing
                // below can be parsed without a count.
                if(numero==-1){
                    Risposta.setVisibility(View.VISIBLE);
                    Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=" + "#FF0000" + ">Errore Server<br>"));
                    FineBlack=true;
                    new Completamento().open();
                    return;
                }
                rispostaBlack.setVisibility(View.VISIBLE);
                // Zero records means the document is on neither list; the section says so in green
                // and the branch completes without touching Allarme.
                if(numero==0){
                    rispostaBlack.setText(Html.fromHtml("<b><big><font color=" + "#808000" + ">BLACK & WHITE LIST</font><small><b><br><font color=" + "#00C000" + ">NESSUNA SEGNALAZIONE"));
                    rispostaBlackHTML +="<br><font size=4 color=" + "#808000" + "><b>BLACK & WHITE LIST</b></font>";
                    rispostaBlackHTML += "<br><font color=" + "#00C000" + ">NESSUNA SEGNALAZIONE</font>";

                    FineBlack = true;
                    new Completamento().open();
                }
                else {
                    rispostaBlack.setText(Html.fromHtml("<b><big><font color=" + "#808000" + ">BLACK & WHITE LIST</font>"));
                    rispostaBlackHTML +="<br><font size=4 color=" + "#808000" + "><b>BLACK & WHITE LIST</b></font>";
                    // Read position for the next record; each pass starts its first search here so
                    // records are consumed in order through the response.
                    int posizioneReadlog = 0;

                    // Runs once per reported record, numbered from 1 to numero inclusive, so a
                    // count of 3 makes three passes.
                    for (int cntrlogblack = 1; cntrlogblack < numero + 1; cntrlogblack++) {
                        // Each label in a record is searched from where the previous one ended, so
                        // the fields must appear in the order date, white flag, black flag, note,
                        // entity, all; "<br>Data Inserimento:" is 21 characters, hence the offset.
                        dv = (result.indexOf("<br>Data Inserimento:", posizioneReadlog)) + 21;
                        fv = (result.indexOf("<br>", dv));
                        if (dv > 21 & fv > dv) {
                            strdataInserimento = result.substring(dv, fv).trim();
                        } else {
                            strdataInserimento = "";
                        }
//************************************
                        dv = (result.indexOf("<br>Flag White:", dv)) + 15;
                        fv = (result.indexOf("<br>", dv));
                        if (dv > 15 & fv > dv) {
                            strFlagWhite = result.substring(dv, fv).trim();
                        } else {
                            strFlagWhite = "";
                        }
//************************************
                        dv = (result.indexOf("<br>Flag Black:", dv)) + 15;
                        fv = (result.indexOf("<br>", dv));
                        if (dv > 15 & fv > dv) {
                            strFlagBlack = result.substring(dv, fv).trim();
                        } else {
                            strFlagBlack = "";
                        }
//************************************
                        dv = (result.indexOf("Note:", dv)) + 5;
                        fv = (result.indexOf("<br>", dv));
                        if (dv > 5 & fv > dv) {
                            strNote = result.substring(dv, fv).trim();
                        } else {
                            strNote = "";
                        }
//************************************
                        dv = (result.indexOf("Nome Ente:", dv)) + 10;
                        fv = (result.indexOf("<br>", dv));
                        if (dv > 10 & fv > dv) {
                            strNomeEnte = result.substring(dv, fv).trim();
                        } else {
                            strNomeEnte = "";
                        }
//************************************
                        dv = (result.indexOf("<br>Tutti:", dv)) + 10;
                        fv = (result.indexOf("<br>", dv));
                        if (dv > 10 & fv > dv) {
                            strTutti = result.substring(dv, fv).trim();
                        } else {
                            strTutti = "";
                        }
                        // The next record's search starts after the "Tutti" label of this one,
                        // which keeps a second record from matching the first record's labels
                        // again.
                        posizioneReadlog = dv;
//************************************
                        if (numero > 1) {
                            rispostaBlack.append(Html.fromHtml("<b><small><br><font color=" + "#69981E" + ">Dato n°" + cntrlogblack + "<big>"));
                            rispostaBlackHTML += "<br><font size 3 color=" + "#69981E" + ">Dato n°" + cntrlogblack + "</font>";
                        }
                        // The white and black flags are checked separately, so one record can
                        // print both lines, each followed by the note and registration date when
                        // they were found.
                        if (strFlagWhite.equals("1")) {
                            rispostaBlack.append(Html.fromHtml("<b><small><br><font color=" + "#32AFF8" + ">PRESENTE IN WHITE LIST<big>"));
                            rispostaBlackHTML +="<br><font size 3 color=" + "#32AFF8" + ">PRESENTE IN WHITE LIST</font>";

                            if (strNote != "") {
                                rispostaBlack.append(Html.fromHtml("<br></b>Note: <b>" + strNote));
                                rispostaBlackHTML += "<br>Note: " + strNote;

                            }
                            if (strdataInserimento != "") {
                                rispostaBlack.append(Html.fromHtml("<br></b>Data Registrazione: <b>" + strdataInserimento));
                                rispostaBlackHTML += "<br>Data Registrazione: " + strdataInserimento;

                            }
                        }
                        if (strFlagBlack.equals("1")) {
                            rispostaBlack.append(Html.fromHtml("<b><small><br><font color=" + "#FF0000" + ">PRESENTE IN BLACK LIST<big>"));
                            rispostaBlackHTML +="<br><font size 3 color=" + "#FF0000" + ">PRESENTE IN BLACK LIST</font>";

                            // Any black-list record raises the alarm used at completion for sound,
                            // vibration and keeping the keyboard closed.
                            Allarme = true;
                            if (strNote != "") {
                                rispostaBlack.append(Html.fromHtml("<br></b>Note: <b>" + strNote));
                                rispostaBlackHTML += "<br>Note: " + strNote;

                            }
                            if (strdataInserimento != "") {
                                rispostaBlack.append(Html.fromHtml("<br></b>Data Registrazione: <b>" + strdataInserimento));
                                rispostaBlackHTML += "<br>Data Registrazione: " + strdataInserimento;

                            }
                        }
                    }
                    // Reached after every record is printed; completion waits on this flag, so it
                    // is set only once the whole loop has run.
                    FineBlack = true;
                    new Completamento().open();
                }
            }
        }
    }
    // Posts the VIN to a VIN decoder service and shows make, model and year in the vehicle data
    // section; used only for a VIN search in service 1, and it always sets Fine2 when it finishes.
    public class RicercaDatiVin extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground( String... args) {
            String result="";

            String link = "http://auto-vin-decoder.com/android/";

            // Form body of language, key and VIN, sent as application/x-www-form-urlencoded;
            // telaio1 has already passed the input filter, so it holds only upper-case letters and
            // digits.
            String data = "lang=it";
            data += "&f_klic=YOUR_API_KEY";
            data += "&f_vin="+telaio1;
            BufferedReader reader;
            try {
                HttpURLConnection conn;
                URL url = new URL(link);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout( 5000 );
                conn.setConnectTimeout( 5000 );
                conn.setDoOutput( true );
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Host", "auto-vin-decoder.com");
                conn.setRequestProperty ( "Connection",  "Keep-Alive");
                conn.setRequestProperty ( "User-Agent",  "Android");

                // Writing and closing the request body before reading is what sends the POST;
                // getInputStream then waits for the reply within the five-second read timeout.
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                wr.close();

                int c;
                StringBuilder sb = new StringBuilder();
                // The stream is unwrapped with GZIPInputStream only when the server reports gzip
                // content encoding; otherwise it is read as plain text.
                if ("gzip".equals(conn.getContentEncoding())) {
                    reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(conn.getInputStream())));
                } else{
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                }
                // Reads one character at a time until end of stream, keeping line breaks, so the
                // whole reply is available for the label searches.
                while ((c = reader.read()) != -1) {
                    sb.append((char) c);
                }

                result =sb.toString();

            } catch (Exception e) {
                result = ">GROSSO ERRORE< "  + e;
            }
            return result;
        }

        protected void onPostExecute(String result) {
            // On failure the decoder adds no message: the branch just completes and the vehicle
            // data section stays hidden.
            if (result.indexOf("GROSSO ERRORE<") > -1) {
                Fine2=true;
                new Completamento().open();
            }
            else {
                // Removing quotes and turning each closing brace into a comma lets every value end
                // at a comma. Example: {"znacka":"X","model":"Y","rok":"Z"} becomes
                // {znacka:X,model:Y,rok:Z, so the year also ends at a comma.
                result =result.replaceAll("\"","");
                result =result.replaceAll("[}]",",");

                String strMarca;
                String strModello;
                String strAnno;
                int dv;
                int fv;
                // Offsets are the label lengths, 7 for "znacka:", 6 for "model:" and 4 for "rok:";
                // each value runs to the next comma and is upper-cased, and a missing label leaves
                // the value empty.
                dv = result.indexOf("znacka:") + 7;//da qui
                fv = result.indexOf(",", dv);//a qui
                if (dv > 7 & fv > dv) {
                     strMarca = result.substring(dv, fv).trim().toUpperCase();
                } else {
                     strMarca = "";
                }

                dv = result.indexOf("model:") + 6;//da qui
                fv = result.indexOf(",", dv);//a qui
                if (dv > 6 & fv > dv) {
                    strModello = result.substring(dv, fv).trim().toUpperCase();
                } else {
                    strModello = "";
                }


                dv = result.indexOf("rok:") + 4;//da qui
                fv = result.indexOf(",", dv);//a qui
                if (dv > 4 & fv > dv) {
                    strAnno = result.substring(dv, fv).trim().toUpperCase();
                } else {
                    strAnno = "";
                }
                // The section appears only if at least one of make, model or year was found;
                // otherwise nothing is shown and the branch still completes below.
                if (!strMarca.equals("") | !strModello.equals("") | !strAnno.equals("")) {
                    rispostaDati.setVisibility(View.VISIBLE);
                    rispostaDati.setText(Html.fromHtml("<b><big><font color=" + "#808000" + ">DATI VEICOLO</font>"));
                    rispostaDatiVinHTML += "<br><font size 4 color=" + "#808000" + "><b>DATI VEICOLO</b></font>";
                    if (strMarca != "") {
                        rispostaDati.append(Html.fromHtml("<br></b>Marca: <b>" + strMarca));
                        rispostaDatiVinHTML += "<br>Marca: " + strMarca;
                    }
                    if (strModello != "") {
                        rispostaDati.append(Html.fromHtml("<br></b>Modello: <b>" + strModello));
                        rispostaDatiVinHTML += "<br>Modello: " + strModello;
                    }
                    if (strAnno != "") {
                        rispostaDati.append(Html.fromHtml("<br></b>Anno: <b>" + strAnno));
                        rispostaDatiVinHTML += "<br>Anno: " + strAnno;
                    }
                    // The searched VIN is added last so the section names the vehicle it
                    // describes.
                    if (telaio1 != "") {
                        rispostaDati.append(Html.fromHtml("<br></b>Telaio: <b>" + telaio1));
                        rispostaDatiVinHTML += "<br>Telaio: " + telaio1;
                    }
                }
                Fine2=true;
                new Completamento().open();
            }
        }
    }
    // Posts the VIN and the typed captcha code to the registry page whose path is the CIV without
    // dashes, for example "C-123456" giving "C123456". It needs the cookies that CookieRomania
    // stored before CaptchaTelaio showed the code.
    public class RicercaRevisione extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground( String... args) {
            String result="";

            String link = "https://www.rarom.ro/date_vehicul/"+ civ1.replace("-","");

            // Form fields: the action name, the VIN and the captcha code; the server must see the
            // same session cookies that fetched the captcha image.
            String data="do=vin";
            data +="&ct_vin=" + telaio1;
            data +="&captcha_code="+codiceCaptcha;

            try {
                HttpURLConnection conn;
                URL url = new URL(link);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout( 5000 );
                conn.setConnectTimeout( 5000 );
                conn.setDoOutput( true );
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Host", "www.rarom.ro");
                // Desktop-browser headers, with the Referer set to the same page the request posts
                // to.
                conn.setRequestProperty ( "User-Agent",  "Mozilla/5.0 (Windows NT 6.1; rv:57.0) Gecko/20100101 Firefox/57.0");
                conn.setRequestProperty ( "Accept",         "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                conn.setRequestProperty ( "Accept-Language",    "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
                conn.setRequestProperty ( "Accept-Encoding",    "gzip");
                conn.setRequestProperty( "Referer","http://www.rarom.ro/date_vehicul/" + civ1.replace("-","") );
                conn.setRequestProperty ( "Content-Type",    "application/x-www-form-urlencoded");
                conn.setRequestProperty ( "Connection","keep-alive");
                conn.setRequestProperty ("Upgrade-Insecure-Requests","1");

                // Each stored cookie goes out as its own Cookie header with attributes after the
                // first ';' dropped. If cookieRomania is null the loop throws, and the catch turns
                // that into the error marker.
                for (String cookie : cookieRomania) {
                    //noinspection deprecation
                    conn.addRequestProperty("Cookie", cookie.split(";")[0]);
                }



                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                wr.close();

                int c;
                StringBuilder sb = new StringBuilder();
                // The request asked for gzip, so the body is unzipped when the server reports it;
                // in both branches it is read one character at a time.
                if ("gzip".equals(conn.getContentEncoding())) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(conn.getInputStream())));
                    while ((c = reader.read()) != -1) {
                        sb.append((char) c);
                    }
                } else{
                    InputStreamReader in = new InputStreamReader(conn.getInputStream());
                    while ((c = in.read()) != -1) {
                        sb.append((char) c);
                    }
                }

                result =sb.toString();

            } catch (Exception e) {
                result = ">GROSSO ERRORE< "  + e;
            }
            return result;
        }

        protected void onPostExecute(String result) {
            int dv,fv,dv1;
            String strMarca="";
            String strDenumireComerciala="";
            String strDataScadenzaRevisione ="";
            String strCategoriaFolosinta ="";
            String strTipCaroserie="";
            String strSursaEnergie="";
            String strNumarLocuri="";
            String strCuloare="";

            // A transport failure reports the service as unavailable and completes the registry
            // branch.
            if (result.indexOf("GROSSO ERRORE<", 0)>= 0) {
                Risposta.setVisibility(View.VISIBLE);
                Risposta.append(Html.fromHtml("<b><font color=" + "#FF0000" + ">Servizio non disponibile<br>"));
                Fine1=true;
                new Completamento().open();
            }
            else {
                // A wrong captcha code restarts the whole chain with fresh cookies and a new
                // image; Fine1 stays false, so the progress dialog remains until a later pass or a
                // cancel completes the branch.
                if (result.indexOf(">Cod incorect<") > -1) {
                    new CookieRomania().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
                }
                // Double quotes are removed before searching. Each field is then found as its
                // label, the first "left'>" after it, and the text up to the next "</td>", trimmed
                // and upper-cased; a label that is missing leaves the field empty.
                result =result.replaceAll("[\"]","");

                // Worked example: for "VALABILITATE ITP</td><td align=left'> text </td>", dv1
                // points at "left'>", dv is dv1 + 6 (the marker length), and the value is "TEXT".
                dv = result.indexOf("VALABILITATE ITP");
                if (dv > -1) {
                    dv1 = result.indexOf("left'>",dv);
                    if (dv1 > -1) {
                        dv = dv1+6 ;//da qui
                        fv = result.indexOf("</td>", dv);//a qui
                        if (dv > 6 & fv > dv) {
                            strDataScadenzaRevisione = result.substring(dv, fv).trim().toUpperCase();
                        } else {
                            strDataScadenzaRevisione = "";
                        }
                    }
                }

                dv = result.indexOf(">MARCA:<");
                if (dv > -1) {
                    dv1 = result.indexOf("left'>",dv);
                    if (dv1 > -1) {
                        dv = dv1+6 ;//da qui
                        fv = result.indexOf("</td>", dv);//a qui
                        if (dv > 6 & fv > dv) {
                            strMarca = result.substring(dv, fv).trim().toUpperCase();
                        } else {
                            strMarca = "";
                        }
                    }
                }

                dv = result.indexOf(">DENUMIRE COMERCIAL");
                if (dv > -1) {
                    dv1 = result.indexOf("left'>",dv);
                    if (dv1 > -1) {
                        dv = dv1+6 ;//da qui
                        fv = result.indexOf("</td>", dv);//a qui
                        if (dv > 6 & fv > dv) {
                            strDenumireComerciala = result.substring(dv, fv).trim().toUpperCase();
                        } else {
                            strDenumireComerciala = "";
                        }
                    }
                }

                dv = result.indexOf(">CATEGORIA DE FOLOSIN");
                if (dv > -1) {
                    dv1 = result.indexOf("left'>",dv);
                    if (dv1 > -1) {
                        dv = dv1+6 ;//da qui
                        fv = result.indexOf("</td>", dv);//a qui
                        if (dv > 6 & fv > dv) {
                            strCategoriaFolosinta = result.substring(dv, fv).trim().toUpperCase();
                        } else {
                            strCategoriaFolosinta = "";
                        }
                    }
                }


                dv = result.indexOf(">CAROSERIE:<");
                if (dv > -1) {
                    dv1 = result.indexOf("left'>",dv);
                    if (dv1 > -1) {
                        dv = dv1+6 ;//da qui
                        fv = result.indexOf("</td>", dv);//a qui
                        if (dv > 6 & fv > dv) {
                            strTipCaroserie = result.substring(dv, fv).trim().toUpperCase();
                        } else {
                            strTipCaroserie = "";
                        }
                    }
                }

                dv = result.indexOf(">SURSA DE ENERGIE:<");
                if (dv > -1) {
                    dv1 = result.indexOf("left'>", dv);
                    if (dv1 > -1) {
                        dv = dv1 + 6;//da qui
                        fv = result.indexOf("</td>", dv);//a qui
                        if (dv > 6 & fv > dv) {
                            strSursaEnergie = result.substring(dv, fv).trim().toUpperCase();
                        } else {
                            strSursaEnergie = "";
                        }
                    }
                }

                dv = result.indexOf(">CULOARE:<");
                if (dv > -1) {
                    dv1 = result.indexOf("left'>",dv);
                    if (dv1 > -1) {
                        dv = dv1+6 ;//da qui
                        fv = result.indexOf("</td>", dv);//a qui
                        if (dv > 6 & fv > dv) {
                            strCuloare = result.substring(dv, fv).trim().toUpperCase();
                        } else {
                            strCuloare = "";
                        }
                    }
                }

                // Only the end of the seat-count label is matched, "R LOCURI", so the characters
                // before it in the page do not affect the search.
                dv = result.indexOf("R LOCURI");
                if (dv > -1) {
                    dv1 = result.indexOf("left'>",dv);
                    if (dv1 > -1) {
                        dv = dv1+6 ;//da qui
                        fv = result.indexOf("</td>", dv);//a qui
                        if (dv > 6 & fv > dv) {
                            strNumarLocuri = result.substring(dv, fv).trim().toUpperCase();
                        } else {
                            strNumarLocuri = "";
                        }
                    }
                }

                String str;
                // Page markers are checked in a fixed order: the no-data text first, then the VIN
                // length text, then the success text. The first two end the branch at once;
                // anything without the success text is treated as a server error.
                str = result.indexOf("Eroare la obtinerea datelor") > -1 ? "TRUE" : "false";//da qui
                if (str.equals("TRUE")) {
                    rispostaWeb.setVisibility(View.VISIBLE);
                    rispostaWeb.setText(Html.fromHtml("<b><big><font color=" + "#808000" + ">REVISIONE</font>"));
                    rispostaSitoHTML += "<br><font size 4 color=" + "#808000" + "><b>REVISIONE</b></font>";
                    rispostaWeb.append(Html.fromHtml("<br></b>Nessun dato trovato"));
                    rispostaSitoHTML += "<br>Nessun dato trovato";
                    Fine1 = true;
                    new Completamento().open();
                    return;
                }
                // The presence of "Trebuie" is mapped to the 17-character VIN error and ends the
                // branch without showing any data.
                str = result.indexOf("Trebuie")>-1 ? "TRUE":"false";//da qui
                if (str.equals("TRUE")) {
                    Risposta.setVisibility(View.VISIBLE);
                    Risposta.append(Html.fromHtml("<b><font color=" + "#FF0000" + ">Errore: Telaio deve essere di 17 caratteri<br>"));
                    Fine1 = true;
                    new Completamento().open();
                    return;
                }
                // On success the input fields are cleared for the next check, while telaio1 and
                // civ1 keep the searched values for display, saving and the PDF.
                str = result.indexOf("Verificare cu succes")>-1 ? "TRUE":"false";
                if (str.equals("TRUE")) {
                    telaio.setText("");
                    civ.setText("");
                    String colore;
                    // An expired date raises the alarm and replaces the date with the label
                    // "REVISIONE SCADUTA", shown in red without the "Data Scadenza Revisione"
                    // prefix; other dates are shown in green.
                    str=strDataScadenzaRevisione.indexOf("ITP EXPIRAT")>-1 ? "TRUE":"false";
                    if (str.equals("TRUE")) {
                        colore = "<font color=" + "#FF0000" + ">";
                        Allarme = true;
                        strDataScadenzaRevisione ="REVISIONE SCADUTA";
                    } else {
                        colore = "<font color=" + "#00B600" + ">";
                    }
                    // Dashes in the date become slashes, so "a-b-c" is shown as "a/b/c"; if no
                    // date was parsed the inspection section stays hidden.
                    if (!strDataScadenzaRevisione.equals("")){
                        strDataScadenzaRevisione = strDataScadenzaRevisione.replace("-", "/");
                        rispostaWeb.setVisibility(View.VISIBLE);
                        rispostaWeb.setText(Html.fromHtml("<b><big><font color=" + "#808000" + ">REVISIONE</font>"));
                        rispostaSitoHTML += "<br><font size 4 color=" + "#808000" + "><b>REVISIONE</b></font>";

                        if (strDataScadenzaRevisione.equals("REVISIONE SCADUTA")) {
                            rispostaWeb.append(Html.fromHtml("<br><b>" + colore + strDataScadenzaRevisione + "</font>"));
                            rispostaSitoHTML += "<br>" + colore + strDataScadenzaRevisione + "</font>";
                        } else {
                            rispostaWeb.append(Html.fromHtml("<br></b>Data Scadenza Revisione:<b><br>" + colore + strDataScadenzaRevisione + "</font>"));
                            rispostaSitoHTML += "<br>Data Scadenza Revisione:<br>" + colore + strDataScadenzaRevisione + "</font>";
                        }
                    }
                    // On success the vehicle section is always shown, with a line only for each
                    // field that was parsed, followed by the searched VIN and CIV.
                    rispostaDati.setVisibility(View.VISIBLE);
                    rispostaDati.setText(Html.fromHtml("<b><big><font color=" + "#808000" + ">DATI VEICOLO</font>"));
                    rispostaDatiVinHTML += "<br><font size 4 color=" + "#808000" + "><b>DATI VEICOLO</b></font>";
                    if (strMarca != "") {
                        rispostaDati.append(Html.fromHtml("<br></b>Marca: <b>" + strMarca));
                        rispostaDatiVinHTML += "<br>Marca: " + strMarca;
                    }
                    if (strDenumireComerciala != "") {
                        rispostaDati.append(Html.fromHtml("<br></b>Modello: <b>" + strDenumireComerciala));
                        rispostaDatiVinHTML += "<br>Modello: " + strDenumireComerciala;
                    }
                    if (strCategoriaFolosinta != "") {
                        rispostaDati.append(Html.fromHtml("<br></b>Categoria: <b>" + strCategoriaFolosinta));
                        rispostaDatiVinHTML += "<br>Categoria: " + strCategoriaFolosinta;
                    }
                    if (strTipCaroserie != "") {
                        rispostaDati.append(Html.fromHtml("<br></b>Carozzeria: <b>" + strTipCaroserie));
                        rispostaDatiVinHTML += "<br>Carozzeria: " + strTipCaroserie;
                    }
                    if (strSursaEnergie != "") {
                        rispostaDati.append(Html.fromHtml("<br></b>Carburante: <b>" + strSursaEnergie));
                        rispostaDatiVinHTML += "<br>Carburante: " + strSursaEnergie;
                    }
                    if (strCuloare != "") {
                        rispostaDati.append(Html.fromHtml("<br></b>Colore: <b>" + strCuloare));
                        rispostaDatiVinHTML += "<br>Colore: " + strCuloare;
                    }
                    if (strNumarLocuri != "") {
                        rispostaDati.append(Html.fromHtml("<br></b>Posti a Sedere: <b>" + strNumarLocuri));
                        rispostaDatiVinHTML += "<br>Posti a Sedere: " + strNumarLocuri;
                    }

                    if (telaio1 != "") {
                        rispostaDati.append(Html.fromHtml("<br></b>Telaio: <b>" + telaio1));
                        rispostaDatiVinHTML += "<br>Telaio: " + telaio1;
                    }
                    if (civ1 != "") {
                        rispostaDati.append(Html.fromHtml("<br></b>CIV: <b>" + civ1));
                        rispostaDatiVinHTML += "<br>CIV: " + civ1;
                    }
                }
                else {
                    // A reply with none of the known markers is reported as a server error; the
                    // branch still completes below.
                    Risposta.setVisibility(View.VISIBLE);
                    Risposta.append(Html.fromHtml("<b><font color=" + "#FF0000" + ">Errore Server<br>"));
                }
                Fine1 = true;
                new Completamento().open();
            }
        }
        }
    // Opens the registry page for the current CIV to get session cookies and, on HTTP 200, starts
    // CaptchaTelaio; RicercaRevisione also restarts here after a wrong captcha.
    public class CookieRomania extends AsyncTask<String, Void, String> {
        int code=0;
        protected String doInBackground( String... args) {
            String result="";
            String link = "https://www.rarom.ro/date_vehicul/"+ civ1.replace("-","");

            try {
                HttpURLConnection conn;
                URL url = new URL(link);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                conn.setRequestProperty("Host", "www.rarom.ro");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:57.0) Gecko/20100101 Firefox/57.0");
                conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                conn.setRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
                conn.setRequestProperty("Accept-Encoding", "gzip");
                conn.setRequestProperty("Connection", "keep-alive");
                conn.setRequestProperty("Upgrade-Insecure-Requests", "1");


                // getHeaderFields opens the connection, so the Set-Cookie list and the status code
                // are both available before the body is read.
                cookieRomania = conn.getHeaderFields().get("Set-Cookie");
                code = conn.getResponseCode();
                BufferedReader reader;
                StringBuilder sb = new StringBuilder();
                if ("gzip".equals(conn.getContentEncoding())) {
                    reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(conn.getInputStream())));
                } else{
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                }

                int c;
                while ((c = reader.read()) != -1) {
                    sb.append((char) c);
                }

                result =sb.toString();
            }
            catch (Exception e) {
                result = ">GROSSO ERRORE<" + e;
            }
            return result;
        }

        protected void onPostExecute(String result) {
            System.out.println(  "TESTO: " + result);
            result =result.replaceAll("[\"]","");
            // HTTP 500 reports the service as unavailable; the error or status checks below then
            // report again, since this block does not return.
            if (code == 500) {
                Risposta.setVisibility(View.VISIBLE);
                Risposta.append(Html.fromHtml("<b><font color=" + "#FF0000" + ">Servizio non disponibile<br>"));
                Fine1=true;
                new Completamento().open();
            }
            if (result.indexOf("GROSSO ERRORE<")>-1) {
                Risposta.setVisibility(View.VISIBLE);
                Risposta.append(Html.fromHtml("<small><b><font color=" + "#FF0000" + ">Errore Server sito Romania<br>"));
                Fine1=true;
                new Completamento().open();
            }
            else {
                // Only HTTP 200 moves on to the captcha image; any other status ends the registry
                // branch with an unavailable message.
                if (code == 200) {
                    new CaptchaTelaio().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
                } else {
                    Risposta.setVisibility(View.VISIBLE);
                    Risposta.append(Html.fromHtml("<b><font color=" + "#FF0000" + ">Servizio non disponibile<br>"));
                    Fine1=true;
                    new Completamento().open();
                }
            }
        }
    }

    // Downloads the captcha image for the VIN form using the CookieRomania cookies, then shows it
    // in a dialog with a numeric keypad; OK starts RicercaRevisione with the typed code.
    public class CaptchaTelaio extends AsyncTask<String, Void, Bitmap> {
        int code=0;
        @Override
        protected Bitmap doInBackground(String... strings) {
            Bitmap bitmap = null;
            InputStream in = null;
            try {
                URL url = new URL("https://www.rarom.ro/date_vehicul/Captcha_imagine.php?namespace=vin_form");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setReadTimeout(5000);
                connection.setConnectTimeout(5000);
                connection.setRequestProperty("Host", "www.rarom.ro");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:57.0) Gecko/20100101 Firefox/57.0");
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
                connection.setRequestProperty("Refere", "http://www.rarom.ro/date_vehicul/"+ civ1.replace("-",""));
                connection.setRequestProperty("Connection", "keep-alive");
                // Same session cookies as the page request, one header each, so the image belongs
                // to that session; a null list throws here and ends with a null bitmap.
                for (String cookie : cookieRomania) {
                    //noinspection deprecation
                    connection.addRequestProperty("Cookie", cookie.split(";")[0]);
                }
                code = connection.getResponseCode();
                in = connection.getInputStream();
                // The whole body is buffered in 1024-byte reads and then decoded at once; any
                // exception, or bytes that are not an image, leaves the bitmap null.
                BufferedInputStream buf = new BufferedInputStream(in, 8 * 1024);
                ByteArrayOutputStream bytesBitmap = new ByteArrayOutputStream();
                byte[] bMapArray = new byte[1024];
                int len = 0;
                while ((len = buf.read(bMapArray)) != -1) {
                    bytesBitmap.write(bMapArray, 0, len);
                }
                bytesBitmap.close();
                buf.close();
                bMapArray = bytesBitmap.toByteArray();
                bitmap = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
            } catch (Exception e) {
            }
            return bitmap;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected void onPostExecute(Bitmap result) {
            // A null bitmap means no image was obtained, so the else branch reports the service as
            // unavailable instead of showing the dialog.
            if (result != null ) {
                // Keeps the system keyboard hidden so the code is entered with the dialog's own
                // keypad buttons.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                final Dialog dialogCaptha = new Dialog(context);
                dialogCaptha.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogCaptha.setContentView(R.layout.captchromaniadue);
                dialogCaptha.setCancelable(true);
                // chiuso con indietro o fuori: la ricerca finisce come con annulla
                dialogCaptha.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Fine1=true;
                        new Completamento().open();
                    }
                });
                // The dialog is shown before its views are looked up and wired, and it can be
                // cancelled with back or an outside touch.
                dialogCaptha.show();
                final EditText editCaptcha = (EditText) dialogCaptha.findViewById(R.id.captcha);

                Button bottoneOk = dialogCaptha.findViewById(R.id.ok);
                Button bottoneAnnulla = dialogCaptha.findViewById(R.id.annulla);
                Button bottoneUno = dialogCaptha.findViewById(R.id.uno);
                Button bottoneDue = dialogCaptha.findViewById(R.id.due);
                Button bottoneTre = dialogCaptha.findViewById(R.id.tre);
                Button bottoneQuattro = dialogCaptha.findViewById(R.id.quattro);
                Button bottoneCinque = dialogCaptha.findViewById(R.id.cinque);
                Button bottoneSei = dialogCaptha.findViewById(R.id.sei);
                Button bottoneSette = dialogCaptha.findViewById(R.id.sette);
                Button bottoneOtto = dialogCaptha.findViewById(R.id.otto);
                Button bottoneNove = dialogCaptha.findViewById(R.id.nove);
                Button bottoneZero = dialogCaptha.findViewById(R.id.zero);
                Button bottoneCancella = dialogCaptha.findViewById(R.id.cancella);

                ImageView imageView = (ImageView) dialogCaptha.findViewById(R.id.imageView);
                imageView.setImageBitmap(result);
                // Every keypad button edits this same Editable, inserting its digit at the cursor
                // so a code can be corrected in the middle.
                final Editable editable = editCaptcha.getText();
                bottoneOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty field is ignored and the dialog stays open.
                        if (editCaptcha.getText().toString().equals("")) {
                            return;
                        } else {
                            // Trims and collapses runs of spaces, so "  12  34 " is sent as "12
                            // 34".
                            codiceCaptcha = editCaptcha.getText().toString().trim().replaceAll(" {1,}", " ");
                            // Dismissing does not trigger the cancel listener, so Fine1 stays
                            // false here and the branch is finished later by RicercaRevisione.
                            new RicercaRevisione().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            dialogCaptha.dismiss();
                        }
                    }
                });
                bottoneAnnulla.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Annulla closes without searching; because dismiss does not call the
                        // cancel listener, the branch is completed here by hand.
                        dialogCaptha.dismiss();
                        Fine1=true;
                        new Completamento().open();
                    }
                });
                // Each digit button inserts one character at the current selection start.
                bottoneUno.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "1");
                    }
                });
                bottoneDue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "2");
                    }
                });
                bottoneTre.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "3");
                    }
                });
                bottoneQuattro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "4");
                    }
                });
                bottoneCinque.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "5");
                    }
                });
                bottoneSei.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "6");
                    }
                });
                bottoneSette.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "7");
                    }
                });
                bottoneOtto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "8");
                    }
                });
                bottoneNove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "9");
                    }
                });
                bottoneZero.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "0");
                    }
                });
                bottoneCancella.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        // Deletes the character before the cursor; at position 0 nothing is
                        // removed.
                        if (editable != null && start > 0) editable.delete(start - 1, start);
                    }
                });

            } else {
                // Without an image the user cannot enter a code, so the registry branch ends with
                // an unavailable message.
                Risposta.setVisibility(View.VISIBLE);
                Risposta.append(Html.fromHtml("<b><font color=" + "#FF0000" + ">Servizio non disponibile<br>"));
                Fine1=true;
                new Completamento().open();
            }
        }
    }

    // Posts either the VIN or the CIV with the captcha code to the registry inspection page,
    // sending the Cookie string built by CookieCiv and CaptchaCiv, and shows the inspection expiry
    // date.
    public class RicercaCiv extends AsyncTask<String, Void, String> {
        int code=0;
        @Override
        protected String doInBackground( String... args) {

            String result="";
            String link = "https://prog.rarom.ro/rarpol/rarpol.asp";

            String data="";
            // A VIN search sends telaio1 as nr_id; any other choice sends civ1 as serie_civ. The
            // captcha code is always appended.
            if (tipoRichiesta1.equals("TELAIO (VIN)")) {
                data = "nr_id=" + telaio1;
            } else {
                data = "serie_civ=" + civ1;
            }
            data +="&cod_securitate=" + codiceCaptcha;

            HttpPost httpPost;
            // Ten-second connect and socket timeouts for this slower registry page.
            int timeoutConnection = 10000;
            int timeoutSocket = 10000;
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient;
            httpClient = new DefaultHttpClient(httpParameters);
            httpPost = new HttpPost(link);



            try {
                httpPost.setHeader("Host", "prog.rarom.ro");
                httpPost.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:80.0) Gecko/20100101 Firefox/80.0");
                httpPost.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
                httpPost.setHeader("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
                // Identity encoding keeps the body uncompressed, since it is read below as plain
                // ISO-8859-1 text with no gzip handling.
                httpPost.setHeader("Accept-Encoding", "identity");
                httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
                httpPost.setHeader("Origin", "https://prog.rarom.ro");
                httpPost.setHeader("Connection", "keep-alive");
                httpPost.setHeader("Referer", "https://prog.rarom.ro/rarpol/rarpol.asp");
                httpPost.setHeader("Upgrade-Insecure-Requests", "1");
                httpPost.setHeader("Cookie", Cookie);

                // The form string is sent as raw UTF-8 bytes; the Content-Type header set above
                // marks it as form data.
                httpPost.setEntity(new ByteArrayEntity(data.getBytes("UTF-8")));

                HttpResponse response = httpClient.execute(httpPost);
                code =response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                // readLine drops line breaks, so the page arrives as one long line and a label
                // split across lines still matches the searches below.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                result = sb.toString();
                inputStream.close();



            } catch (ClientProtocolException e) {
                result = ">GROSSO ERRORE< " + e.toString();
            } catch (Exception e) {
                result = ">GROSSO ERRORE< " + e.toString();
            }
            return result;

        }
        protected void onPostExecute(String result) {
            System.out.println(   "TESTO-result11: " + result);
            int dv=0;
            int fv=0;
            String strDataScadenzaRevisione="";
            // Transport failures report the service as unavailable and complete the branch.
            if (result.indexOf("GROSSO ERRORE<", 0)>= 0) {
                Risposta.setVisibility(View.VISIBLE);
                Risposta.append(Html.fromHtml("<b><font color=" + "#FF0000" + ">Servizio non disponibile<br>"));
                Fine1=true;
                new Completamento().open();
            }else {
                // A wrong captcha code restarts from CookieCiv with a new session and image; Fine1
                // stays false meanwhile.
                if (result.indexOf("copiat incorect")>-1) {
                    System.out.println(  "TESTO-QUI: " );
                    new CookieCiv().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
                }
                result =result.replaceAll("[\"]","");

                // The expiry date follows the 12-character marker "#259; la <b>" and ends at
                // "</b>". If the marker is missing, dv becomes 11, fails the dv > 12 check, and
                // the date stays empty.
                dv = result.indexOf("#259; la <b>", 0) + 12;//da qui
                fv = result.indexOf("</b>", dv);//a qui
                if (dv > 12 & fv > dv) {
                    strDataScadenzaRevisione = result.substring(dv, fv).trim().toUpperCase();
                } else {
                    strDataScadenzaRevisione = "";
                }
                String colore;
                String str;

                // Checks run in order: no record found, invalid CIV, VIN length. The first match
                // ends the branch, and only a page passing all three reaches the expiry display.
                str = result.indexOf("NU A FOST GASIT")>-1 ? "TRUE":"false";//da qui
                if (str.equals("TRUE")) {
                    rispostaWeb.setVisibility(View.VISIBLE);
                    rispostaWeb.setText(Html.fromHtml("<b><big><font color=" + "#808000" + ">REVISIONE</font>"));
                    rispostaSitoHTML += "<br><font size 4 color=" + "#808000" + "><b>REVISIONE</b></font>";
                    rispostaWeb.append(Html.fromHtml("<br></b>Nessun dato trovato"));
                    rispostaSitoHTML += "<br>Nessun dato trovato";
                    Fine1 = true;
                    new Completamento().open();
                    return;
                }
                str = result.indexOf("Seria de C.I.V. nu este")>-1 ? "TRUE":"false";//da qui
                if (str.equals("TRUE")) {
                    Risposta.setVisibility(View.VISIBLE);
                    Risposta.append(Html.fromHtml("<b><font color=" + "#FF0000" + ">Errore: CIV non corretto<br>"));
                    Fine1 = true;
                    new Completamento().open();
                    return;
                }
                str = result.indexOf("contina 17 caractere")>-1 ? "TRUE":"false";//da qui
                if (str.equals("TRUE")) {
                    Risposta.setVisibility(View.VISIBLE);
                    Risposta.append(Html.fromHtml("<b><font color=" + "#FF0000" + ">Errore: Telaio deve essere di 17 caratteri<br>"));
                    Fine1 = true;
                    new Completamento().open();
                    return;
                }
                // "EXPIRAT" is searched anywhere in the page, not only in the date, and turns the
                // date red and raises the alarm.
                str=result.indexOf("EXPIRAT")>-1 ? "TRUE":"false";
                if (str.equals("TRUE")) {
                    colore = "<font color=" + "#FF0000" + ">";
                    Allarme=true;
                } else {
                    colore ="<font color=" + "#00B600" + ">";
                }
                // Dashes become slashes as in the other registry path; without a parsed date no
                // inspection section is shown, but the branch still completes.
                if (!strDataScadenzaRevisione.equals("")){
                    strDataScadenzaRevisione = strDataScadenzaRevisione.replace("-", "/");
                    rispostaWeb.setVisibility(View.VISIBLE);
                    rispostaWeb.setText(Html.fromHtml("<b><big><font color=" + "#808000" + ">REVISIONE</font>"));
                    rispostaSitoHTML += "<br><font size 4 color=" + "#808000" + "><b>REVISIONE</b></font>";
                    rispostaWeb.append(Html.fromHtml("<br></b>Data Scadenza Revisione:<b><br>" + colore + strDataScadenzaRevisione + "</font>"));
                    rispostaSitoHTML += "<br>Data Scadenza Revisione:<br>" + colore + strDataScadenzaRevisione + "</font>";
                }
                // Inputs are cleared once a reply has been processed here, while telaio1 and civ1
                // keep the searched values.
                telaio.setText("");
                civ.setText("");

                Fine1 = true;
                new Completamento().open();

            }
        }
    }

    // Opens the registry inspection page to start a session, collects its cookies into Cookie and,
    // on HTTP 200, extracts the captcha image query and starts CaptchaCiv; both the search button
    // and a wrong-code reply start here.
    public class CookieCiv extends AsyncTask<String, Void, String> {
        int code=0;
        @Override
        protected String doInBackground( String... args) {

            String result="";
            HttpGet httpGet;
            int timeoutConnection = 10000;//TIMEOUT
            int timeoutSocket = 10000;

            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient;
            httpClient = new DefaultHttpClient(httpParameters);


            URI website = null;
            try {
                website = URI.create("https://prog.rarom.ro/rarpol/rarpol.asp?");
                httpGet = new HttpGet(website);
                httpGet.setHeader("Host", "prog.rarom.ro");
                httpGet.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:56.0) Gecko/20100101 Firefox/56.0");
                httpGet.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                httpGet.setHeader("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");

                httpGet.setHeader("Accept-Encoding", "identity");
                httpGet.setHeader("Connection", "keep-alive");
                httpGet.setHeader("Upgrade-Insecure-Requests", "1");

                HttpResponse response = httpClient.execute(httpGet);
// Get cookies and add to the next Request:
                Header[] headers = response.getHeaders("Set-Cookie");
                // Cookie is cleared only when the response sets at least one cookie, so a response
                // with none keeps the previous session.
                if (headers.length > 0) Cookie = "";
                for (Header header : headers) {
                    // Each header contributes only its name=value part, joined with "; ". Example:
                    // "A=1; path=/" and "B=2; HttpOnly" give "A=1; B=2".
                    Cookie = Cookie + (Cookie.equals("") ? "" : "; ") + header.getValue().split(";")[0];
                }
                code =response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                result = sb.toString();
                inputStream.close();

            } catch (ClientProtocolException e) {
                result = ">GROSSO ERRORE< " + e.toString();
            } catch (Exception e) {
                result = ">GROSSO ERRORE< " + e.toString();
            }
            return result;
        }
        protected void onPostExecute(String result) {
            int dv=0;
            int fv=0;
            result =result.replaceAll("[\"]","");

            // HTTP 500 reports the service as unavailable; the checks below still run, since there
            // is no return.
            if (code == 500) {
                Risposta.setVisibility(View.VISIBLE);
                Risposta.append(Html.fromHtml("<b><font color=" + "#FF0000" + ">Servizio non disponibile<br>"));
                Fine1=true;
                new Completamento().open();
            }

            System.out.println(   "TESTO1-: " + result);
            System.out.println(    "TESTO:code " + code);
            if (result.indexOf("GROSSO ERRORE<")>-1) {
                Risposta.setVisibility(View.VISIBLE);
                Risposta.append(Html.fromHtml("<small><b><font color=" + "#FF0000" + ">Errore Server sito Romania<br>"));
                Fine1=true;
                new Completamento().open();
            } else{
                // A page containing "Interzis" is shown as a block on this address for too many
                // requests, and the branch ends.
                if (result.indexOf("Interzis")>-1) {
                Risposta.setVisibility(View.VISIBLE);
                Risposta.append(Html.fromHtml("<small><b><font color=" + "#FF0000" + ">Troppi accessi in un breve periodo. Indirizzo IP bloccato. Riavviare cellulare per cambiare indirizzo IP<br>"));
                Fine1=true;
                new Completamento().open();
                } else {
                    // On HTTP 200 the captcha markup is taken as the text between "de 17
                    // caractere" and the following "maxlength"; if either is missing the snippet
                    // is empty and the values below stay empty.
                    if (code == 200) {
                        String RomaniaCodiceCaptcha = "";
                        String imageBody = "";
                        dv = result.indexOf("de 17 caractere", 0);
                        fv = result.indexOf("maxlength", dv);
                        if (dv > -1 & fv > dv) {
                            RomaniaCodiceCaptcha = result.substring(dv, fv).trim();
                        } else {
                            RomaniaCodiceCaptcha = "";
                        }
                        dv = RomaniaCodiceCaptcha.indexOf("name=", 0) + 5;
                        fv = RomaniaCodiceCaptcha.indexOf("size", dv);
                        if (dv - 5 > -1 & fv > dv) {
                            RomaniaCodiceBody = RomaniaCodiceCaptcha.substring(dv, fv).trim();
                        }
                        // The image query is the text after the 19-character "images/default.asp?"
                        // up to "width". If it is missing, dv - 19 is -1, the check fails, and an
                        // empty query is used.
                        dv = RomaniaCodiceCaptcha.indexOf("images/default.asp?", 0) + 19;
                        fv = RomaniaCodiceCaptcha.indexOf("width", dv);
                        if (dv - 19 > -1 & fv > dv) {
                            imageBody = RomaniaCodiceCaptcha.substring(dv, fv).trim();
                        } else {
                            imageBody = "";
                        }

                        System.out.println(  "TESTO:RomaniaCodiceBody " + RomaniaCodiceBody);
                        System.out.println(   "TESTO:imageBody " + imageBody);
                        // The extracted query becomes the image URL's query string in CaptchaCiv.
                        new CaptchaCiv().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{imageBody});

                    } else {
                        Risposta.setVisibility(View.VISIBLE);
                        Risposta.append(Html.fromHtml("<b><font color=" + "#FF0000" + ">Servizio non disponibile<br>"));
                        Fine1=true;
                        new Completamento().open();
                    }
                }
            }
        }
    }

    // Downloads the CIV flow's captcha image with the session Cookie, updates Cookie from any
    // cookie the image response sets, and shows the same keypad dialog as CaptchaTelaio, whose OK
    // starts RicercaCiv.
    public class CaptchaCiv extends AsyncTask<String, Void, Bitmap> {
        int code=0;
        @Override
        protected Bitmap doInBackground(String... strings) {
            Bitmap bitmap = null;
            InputStream in = null;
            try {
                // With an empty query from CookieCiv the request still goes out with just "?", and
                // a reply that is not an image ends up as a null bitmap.
                URL url = new URL("http://prog.rarom.ro/rarpol/images/?"+ strings[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setReadTimeout(5000);
                connection.setConnectTimeout(5000);
                connection.setRequestProperty("Host", "prog.rarom.ro");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:56.0) Gecko/20100101 Firefox/56.0");
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
                connection.setRequestProperty("Referer", "http://prog.rarom.ro/rarpol/rarpol.asp");
                connection.setRequestProperty("Connection", "keep-alive");
                connection.setRequestProperty("Cookie",Cookie);

                // When the image response sets cookies, Cookie is replaced by the name=value of
                // the last one, so the next RicercaCiv post carries that value only.
                cookieRomania = connection.getHeaderFields().get("Set-Cookie");
                if (cookieRomania != null) for (String cookie : cookieRomania) {
                    //noinspection deprecation
                    Cookie = cookie.split(";")[0];
                }
                code =connection.getResponseCode();
                in = connection.getInputStream();
                BufferedInputStream buf = new BufferedInputStream(in,8 * 1024);
                ByteArrayOutputStream bytesBitmap = new ByteArrayOutputStream();
                byte[] bMapArray = new byte[1024];
                int len = 0;
                while ((len = buf.read(bMapArray)) != -1) {
                    bytesBitmap.write(bMapArray, 0, len);
                }
                bytesBitmap.close();
                buf.close();
                bMapArray = bytesBitmap.toByteArray();
                bitmap = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
            } catch (Exception e) {
            }

            return bitmap;
        }
        @SuppressWarnings("ConstantConditions")
        @Override
        protected void onPostExecute(Bitmap result) {
            // Same dialog handling as CaptchaTelaio, using its own layout; OK posts through
            // RicercaCiv, while Annulla or cancel completes the registry branch.
            if (result != null ) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                final Dialog dialogCaptha = new Dialog(context);
                dialogCaptha.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogCaptha.setContentView(R.layout.captcharomania);
                dialogCaptha.setCancelable(true);
                // chiuso con indietro o fuori: la ricerca finisce come con annulla
                dialogCaptha.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Fine1=true;
                        new Completamento().open();
                    }
                });
                dialogCaptha.show();
                final EditText editCaptcha = (EditText) dialogCaptha.findViewById(R.id.captcha);

                Button bottoneOk = dialogCaptha.findViewById(R.id.ok);
                Button bottoneAnnulla = dialogCaptha.findViewById(R.id.annulla);
                Button bottoneUno = dialogCaptha.findViewById(R.id.uno);
                Button bottoneDue = dialogCaptha.findViewById(R.id.due);
                Button bottoneTre = dialogCaptha.findViewById(R.id.tre);
                Button bottoneQuattro = dialogCaptha.findViewById(R.id.quattro);
                Button bottoneCinque = dialogCaptha.findViewById(R.id.cinque);
                Button bottoneSei = dialogCaptha.findViewById(R.id.sei);
                Button bottoneSette = dialogCaptha.findViewById(R.id.sette);
                Button bottoneOtto = dialogCaptha.findViewById(R.id.otto);
                Button bottoneNove = dialogCaptha.findViewById(R.id.nove);
                Button bottoneZero = dialogCaptha.findViewById(R.id.zero);
                Button bottoneCancella = dialogCaptha.findViewById(R.id.cancella);

                ImageView imageView = (ImageView) dialogCaptha.findViewById(R.id.imageView);
                imageView.setImageBitmap(result);
                final Editable editable = editCaptcha.getText();
                bottoneOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (editCaptcha.getText().toString().equals("")) {
                            return;
                        } else {
                            // Same trimming as the other dialog; RicercaCiv reads the code from
                            // the static field.
                            codiceCaptcha = editCaptcha.getText().toString().trim().replaceAll(" {1,}", " ");
                            new RicercaCiv().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            dialogCaptha.dismiss();
                        }
                    }
                });
                bottoneAnnulla.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogCaptha.dismiss();
                        Fine1=true;
                        new Completamento().open();
                    }
                });
                bottoneUno.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "1");
                    }
                });
                bottoneDue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "2");
                    }
                });
                bottoneTre.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "3");
                    }
                });
                bottoneQuattro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "4");
                    }
                });
                bottoneCinque.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "5");
                    }
                });
                bottoneSei.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "6");
                    }
                });
                bottoneSette.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "7");
                    }
                });
                bottoneOtto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "8");
                    }
                });
                bottoneNove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "9");
                    }
                });
                bottoneZero.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        editable.insert(start, "0");
                    }
                });
                bottoneCancella.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = editCaptcha.getSelectionStart();
                        if (editable != null && start > 0) editable.delete(start - 1, start);
                    }
                });
            } else {
                // No image, no code entry: the registry branch ends with an unavailable message.
                Risposta.setVisibility(View.VISIBLE);
                Risposta.append(Html.fromHtml("<b><font color=" + "#FF0000" + ">Servizio non disponibile<br>"));
                Fine1=true;
                new Completamento().open();
                }
        }
    }

    //***************************************************************************************************************************************************
    public class Geocodifica extends AsyncTask<String, Void, String> {


        public Geocodifica() {

        }
        /**
         * Reverse-geocodes the stored coordinates to one address line in the background, then
         * always marks localization done, whether or not an address was found.
         */
        @Override
        protected String doInBackground(String... params) {
            List<Address> listaAddress = null;
            Geocoder gc = new Geocoder(context, Locale.getDefault());
            try {
                // Asks for at most one result; an IOException leaves the list null, so the address
                // keeps the empty value set by the search button.
                listaAddress = gc.getFromLocation(Latitudine, Longitidine, 1);
            } catch (IOException e) {
            }
            if (listaAddress!= null && listaAddress.size()>0){
                IndirizzoCompleto = listaAddress.get(0).getAddressLine(0);
            }
            return null;
        }
        @Override
        protected void onPostExecute(String strRisposta) {
            // Set even when geocoding failed, so a missing address never blocks completion.
            FineLocalizzazione =true;
            new Completamento().open();
        }
    }

    // Completion step called at the end of every branch; only the call that finds all four done
    // flags set and fattotutto false does any work.
    public class Completamento {
        public void open() {
            if (FineBlack & Fine1 & Fine2  & FineLocalizzazione & !fattotutto) {
                // Setting fattotutto first makes any later call for the same search return at
                // once, so the steps below run one time per search.
                fattotutto = true;
                pDialog1.dismiss();
                buttonCopia.setVisibility(View.VISIBLE);
                ExportPdf.setVisibility(View.VISIBLE);
                // The keyboard reopens on the VIN field only when the configuration asks for it
                // and no alarm was raised.
                if ( glo.TastieraPrimoPiano & !Allarme) {
                    telaio.requestFocus();
                    mCustomKeyboard.showCustomKeyboard(telaio);

                }

                if(glo.CntrSuona & Allarme){
                    // The player releases itself when the alert finishes, so repeated alarms do
                    // not leak players.
                    MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.alert);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer m) { m.release(); } });
                    mp.start();
                }
                if(glo.CntrVibra & Allarme){
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Pattern in milliseconds: wait 0, vibrate 500, pause 550, vibrate 600; -1
                    // plays it once without repeating.
                    long[] pattern = {0, 500,550, 600};
                    v.vibrate(pattern, -1);
                }
                // The check is saved once per search with the date as dd/MM/yyyy, the time as
                // HH:mm, the address and the joined HTML.
                if(!DatiSalvatiDataBase) {
                    DatiSalvatiDataBase = true;
                    Date data = Calendar.getInstance().getTime();
                    String strData = new SimpleDateFormat("dd/MM/yyyy").format(data);

                    String elementoHtml;
                    // The record joins the sections as vehicle data, inspection site, then list,
                    // each separated by a line break, even when a section is empty.
                    elementoHtml = rispostaDatiVinHTML +"<br>"+rispostaSitoHTML +"<br>"+rispostaBlackHTML;

                    ControlliDb datasource = new ControlliDb(getApplicationContext());
                    datasource.open();

                    // The record key is the searched VIN or CIV followed by " Romania", matching
                    // the document type chosen for the search.
                    if (tipoRichiesta1.equals("TELAIO (VIN)")) {
                        datasource.insertControllo(telaio1+" Romania", "", strData,new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime()),IndirizzoCompleto, elementoHtml);
                    } else {
                        datasource.insertControllo(civ1+" Romania", "", strData,new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime()),IndirizzoCompleto, elementoHtml);
                    }

                    datasource.close();
                }
            }
        }
    }

    // The activity as a Context, used by the task classes to build captcha dialogs and the
    // geocoder.
    @SuppressWarnings("FieldCanBeLocal")
    final Context context = this;
    //*************************************************************************************************
    Toast toast;
    // Input filter for the VIN field: deletions pass unchanged, a chunk of letters, digits and
    // spaces is upper-cased with its spaces removed, and any chunk with another character is
    // dropped whole. Example: "ab 1" is inserted as "AB1", while "a-" inserts nothing.
    InputFilter filter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            if (source.equals("")) {     // for backspace
                return source;
            }
            if (source.toString().matches("[a-zA-Z0-9 ]+")) {
                return source.toString().toUpperCase().replaceAll(" ", "");
            }
            return "";
        }
    };

    // Shares the PDF for the current search, found by the same name generatePDF writes: telaio1 or
    // civ1 followed by "_Romania.pdf" in the folder from CartellaPdf.
    private void CondividiPDF() {
        String nomeFileOutput ="";
        if (tipoRichiesta1.equals("TELAIO (VIN)")) {
            nomeFileOutput = telaio1 +"_Romania";
        } else {
            nomeFileOutput = civ1 +"_Romania";
        }
        CartellaPdf pathPlate = new CartellaPdf();

        File cartellaPdf = pathPlate.Directory(this);
        File pdfFile = new File(cartellaPdf+"/"+nomeFileOutput+".pdf");
        if(pdfFile.exists()) {
            //*******************
            Intent intent;
            // On Android N and later the file is shared through a FileProvider content URI with
            // the authority package name plus ".provider", and the receiving app is granted read
            // access.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                Uri pdfUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", pdfFile);
                sendIntent.setType("application/pdf");
                sendIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent = Intent.createChooser(sendIntent, "Condividi");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                // Older versions share a plain file URI.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("application/pdf");
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdfFile));
                intent = Intent.createChooser(sendIntent, "Condividi");
            }
            startActivity(intent);
        }else {
            // If the file is gone, the flag is reset so the next share rebuilds it through
            // generatePDF.
            Toast.makeText(getApplicationContext(), "FILE .pdf non trovato", Toast.LENGTH_LONG).show();
            FlagFilePDFcreato=false;
        }

    }
    // Builds the PDF with iText from the logo, a title block and the three HTML strings, writing
    // it to the PDF folder under the search's name and replacing any earlier file of that name.
    private void generatePDF() {
        Document document=new Document();
        CartellaPdf pathPlate = new CartellaPdf();
        File cartellaPdf = pathPlate.Directory(this);

        String nomeFileOutput ="";
        if (tipoRichiesta1.equals("TELAIO (VIN)")) {
            nomeFileOutput = telaio1 +"_Romania";
        } else {
            nomeFileOutput = civ1 +"_Romania";
        }
        try
        {
            OutputStream fOut = new FileOutputStream(new File(cartellaPdf, nomeFileOutput + ".pdf"));
            PdfWriter.getInstance(document, fOut);

            document.open();
            HTMLWorker htmlWorker = new HTMLWorker(document);
            //logo
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The logo resource is re-encoded as PNG at full quality so iText can read it as image
            // bytes, then centred at the top.
            BitmapFactory.decodeResource(getBaseContext().getResources(),
                    R.mipmap.logo).compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image myImg = Image.getInstance(stream.toByteArray());
            myImg.setAlignment(Image.MIDDLE);
            document.add(myImg);

            htmlWorker.parse(new StringReader("<br><DIV ALIGN=CENTER><b><body bgcolor=#0000FF><font size=7 color=#808000>Targ@link</font></DIV></b>"));
            htmlWorker.parse(new StringReader("<br><DIV ALIGN=CENTER><b><font size=5 color=#559AD5>CONTROLLO VEICOLO ESTERO</font></DIV></b>"));
            // The title line uses the output name, so it shows the VIN or CIV followed by
            // "_Romania".
            if (tipoRichiesta1.equals("TELAIO (VIN)")) {
                htmlWorker.parse(new StringReader("<br><DIV ALIGN=CENTER><b><font size=5 color=#000000>Numero TELAIO " + nomeFileOutput+"</font></DIV></b>"));
            } else {
                htmlWorker.parse(new StringReader("<br><DIV ALIGN=CENTER><b><font size=5 color=#000000>Numero CIV " + nomeFileOutput +"</font></DIV></b>"));
            }
            // Only non-empty sections are rendered, in the same order as the database record, each
            // followed by a line break.
            if (!rispostaDatiVinHTML.equals("")) {
                htmlWorker.parse(new StringReader(rispostaDatiVinHTML));
                htmlWorker.parse(new StringReader("<br>"));
            }
            if (!rispostaSitoHTML.equals("")) {
                htmlWorker.parse(new StringReader(rispostaSitoHTML));
                htmlWorker.parse(new StringReader("<br>"));
            }
            if (!rispostaBlackHTML.equals("")) {
                htmlWorker.parse(new StringReader(rispostaBlackHTML));
                htmlWorker.parse(new StringReader("<br>"));
            }
            // The document is closed before the file stream so iText can finish writing the PDF
            // into it.
            document.close();
            fOut.close();

            // The flag is set only after a complete write; a share request then goes straight to
            // CondividiPDF, otherwise a centred toast shows the folder.
            FlagFilePDFcreato=true;
            if (flagCondividi){
                CondividiPDF();
            } else {
                toast=Toast.makeText(getApplicationContext(), "File salvato in: "+cartellaPdf, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0,0);
                toast.show();
            }
        }
        catch (Exception e){
            // Any failure while writing leaves FlagFilePDFcreato unchanged and only shows an error
            // toast.
            Toast.makeText(getApplicationContext(), "Errore nel salvare File .pdf", Toast.LENGTH_LONG).show();
        }
    }
    private static void trustAllHttpsCertificates() throws KeyManagementException, NoSuchAlgorithmException {
        // Create a trust manager that does not validate certificate chains:
        javax.net.ssl.TrustManager[] trustAllCerts = new javax.net.ssl.TrustManager[1];
        javax.net.ssl.TrustManager tm = new Web1.TrustAllManager();
        trustAllCerts[0] = tm;
        javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext
                .getInstance("SSL");
        sc.init(null, trustAllCerts, null);
        javax.net.ssl.HttpsURLConnection
                .setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    DefaultHttpClient httpClient1=new DefaultHttpClient();
    // Back first closes the custom keyboard if it is open; otherwise it stops location updates,
    // ignoring any failure, and closes the activity.
    @Override
    public void onBackPressed() {
        if( mCustomKeyboard.isCustomKeyboardVisible() )mCustomKeyboard.hideCustomKeyboard(); else {
            try {
                locationManager.removeUpdates(this);
            } catch (Exception ignored) {
            }
            finish();
        }
    }
    // Sets up the portrait screen, the views, spinners, input filters and custom keyboard, then
    // wires every listener, including the search button that starts the tasks.
    @SuppressLint("SetTextI18n")
    @SuppressWarnings({ "AccessStaticViaInstance",  "deprecation", "AnonymousInnerClassMayBeStatic", "ConstantConditions", "SpellCheckingInspection" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_esteri_romania);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//Orientamento Schermo Bloccato in verticale
        if (Configurazione.AttivoDisplay) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//schermo sempre acceso
        }
        // Starts with 0.0 coordinates so the static fields are never null when read; the first
        // location fix replaces them.
        Latitudine=0.0;
        Longitidine=0.0;

        ExportPdf = (Button)findViewById(R.id.buttonPdf);
        buttonCopia = (Button)findViewById(R.id.buttonCopia);
        Ricerca = (Button)findViewById(R.id.ricerca);
        Risposta = (TextView)findViewById(R.id.risposta);
        textView0 = (TextView)findViewById(R.id.textView0);

        rispostaWeb = (EditText)findViewById(R.id.rispostaWeb);
        rispostaDati = (EditText)findViewById(R.id.rispostaDati);

        rispostaBlack = (EditText)findViewById(R.id.rispostaBlack);

        telaio = (EditText) findViewById(R.id.telaio);
        civ = (EditText) findViewById(R.id.civ);

        tipoRichiesta = (Spinner)findViewById(R.id.tipoRichiesta);
        tipoServizioWeb = (Spinner)findViewById(R.id.tipoServizioWeb);

        // These item strings are compared by exact text throughout, such as "TELAIO (VIN)" and
        // "SERVIZIO WEB 1", so renaming an item here means changing every comparison.
        ArrayAdapter<String> myAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"TELAIO (VIN)","CIV"}) ;
        tipoRichiesta.setAdapter(myAdapter2);
        tipoRichiesta.setBackgroundResource(R.drawable.editlostfocus2);
        tipoRichiesta.setFocusableInTouchMode(true);
        tipoRichiesta.setFocusable(false);

        ArrayAdapter<String> myAdapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"SERVIZIO WEB 1","SERVIZIO WEB 2"}) ;
        tipoServizioWeb.setAdapter(myAdapter3);
        tipoServizioWeb.setBackgroundResource(R.drawable.editlostfocus4);
        tipoServizioWeb.setFocusableInTouchMode(true);
        tipoServizioWeb.setFocusable(false);

        // Copy and export stay hidden until Completamento shows them, so they always act on a
        // finished search.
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

        // Only the VIN field gets the 17-character limit and the character filter; the length
        // filter runs first, then the custom filter on what it lets through.
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new InputFilter.LengthFilter(17); //Filter to 17 characters
        filters[1] = filter;
        telaio.setFilters(filters);

        mCustomKeyboard = new CustomKeyboard(this, R.id.keyboardview, R.xml.keytarga);
        mCustomKeyboard.registerEditText(R.id.telaio);
        mCustomKeyboard.registerEditText(R.id.civ);
        mCustomKeyboard.registerRiceraButton(Ricerca);

        telaio.requestFocus();
        telaio.setBackgroundResource(R.drawable.editgotfocus);
        telaio.setTextColor(Color.BLACK);

        telaio.setSingleLine(true);
        telaio.setLines(1);
        telaio.setHint("Numero Telaio");
        telaio.setHintTextColor(Color.LTGRAY);
        // The CIV field starts hidden because the first request type is the VIN.
        civ.setVisibility(View.GONE);
        civ.setHint("Numero Civ (C-123456)");

        mCustomKeyboard.showCustomKeyboard(telaio);
        telaio.requestFocus();


//***************************************************************************************
        try {
            SSLSocketFactory sf = new SSLSocketFactory((KeyStore) null);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(params, timeoutSocket);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
        } catch (Exception e) {

        }
//*********************************************************************************************

        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            SSLSocketFactory sf = new SSLSocketFactory(ks);

            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 10000 ;
            HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(params, timeoutSocket);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

            httpClient1 = new DefaultHttpClient(ccm, params);

        } catch (Exception e) {

        }
//*********************************************************************************************



        tipoRichiesta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a request type shows only the matching input and focuses it.
                mCustomKeyboard.hideCustomKeyboard();
                String item = parent.getItemAtPosition(position).toString();
                if (item.equals("TELAIO (VIN)")){
                    telaio.setVisibility(View.VISIBLE);
                    civ.setVisibility(View.GONE);
                    telaio.requestFocus();
                } else {
                    telaio.setVisibility(View.GONE);
                    civ.setVisibility(View.VISIBLE);
                    civ.requestFocus();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapter) { }
        });
        tipoRichiesta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    tipoRichiesta.setBackgroundResource(R.drawable.editlostfocus2);
                } else {
                    tipoRichiesta.setBackgroundResource(R.drawable.editgotfocus);
                    // Gaining focus opens the spinner's drop-down list right away.
                    tipoRichiesta.performClick();

                }
            }
        });
        tipoServizioWeb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mCustomKeyboard.hideCustomKeyboard();
                String item = parent.getItemAtPosition(position).toString();
                // Service 1 searches by one document type chosen in the first spinner, so that
                // spinner and a single input are shown.
                if (item.equals("SERVIZIO WEB 1")){
                    textView0.setVisibility(View.VISIBLE);
                    tipoRichiesta.setVisibility(View.VISIBLE);

                    if (tipoRichiesta.getSelectedItem().toString().equals("TELAIO (VIN)")) {
                        telaio.setVisibility(View.VISIBLE);
                        civ.setVisibility(View.GONE);
                        telaio.requestFocus();
                    } else {
                        telaio.setVisibility(View.GONE);
                        civ.setVisibility(View.VISIBLE);
                        civ.requestFocus();
                    }
                } else {
                    // Service 2 needs both VIN and CIV, so the type spinner is hidden and both
                    // inputs are shown.
                    textView0.setVisibility(View.GONE);
                    tipoRichiesta.setVisibility(View.GONE);
                    telaio.setVisibility(View.VISIBLE);
                    civ.setVisibility(View.VISIBLE);
                    civ.requestFocus();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapter) { }
        });

        tipoServizioWeb.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    tipoServizioWeb.setBackgroundResource(R.drawable.editlostfocus2);
                } else {
                    tipoServizioWeb.setBackgroundResource(R.drawable.editgotfocus);
                    tipoServizioWeb.performClick();

                }
            }
        });

        //listener telaio
        telaio.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs after every edit: a 12 ms vibration as key feedback, normal black text, then
            // upper-casing.
            public void afterTextChanged(Editable s) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(12);

                telaio.setTextColor(Color.BLACK);
                telaio.setTypeface(null, Typeface.NORMAL);

                String testo = s.toString();
                int i = telaio.getSelectionStart();
                // setText fires this watcher again, but the second pass finds the text already
                // upper case and does not set it again, so the recursion stops after one extra
                // pass.
                if (!testo.equals(testo.toUpperCase())) {
                    telaio.setText(testo.toUpperCase());
                }
                // Restores the cursor saved before setText, which would otherwise move it to the
                // start.
                telaio.setSelection(i);
            }
        });
        telaio.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    telaio.setBackgroundResource(R.drawable.editlostfocus);
                    telaio.setTextColor(Color.WHITE);
                    mCustomKeyboard.hideCustomKeyboard();
                } else {
                    Avvio = true;
                    telaio.setBackgroundResource(R.drawable.editgotfocus);
                    telaio.setTextColor(Color.BLACK);

                    Ricerca.setFocusable(false);
                    Ricerca.setFocusableInTouchMode(false);

                    // Hides the system keyboard and shows the custom one in its place whenever the
                    // field gains focus.
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(telaio.getWindowToken(), 0);
                    mCustomKeyboard.showCustomKeyboard(telaio);
                }
            }
        });
        //listener CIV
        civ.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Same feedback and upper-casing as the VIN watcher; the CIV field has no length or
            // character filter.
            public void afterTextChanged(Editable s) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(12);

                civ.setTextColor(Color.BLACK);
                civ.setTypeface(null, Typeface.NORMAL);

                String testo = s.toString();
                int i = civ.getSelectionStart();
                if (!testo.equals(testo.toUpperCase())) {
                    civ.setText(testo.toUpperCase());
                }
                civ.setSelection(i);
            }
        });
        civ.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    civ.setBackgroundResource(R.drawable.editlostfocus);
                    civ.setTextColor(Color.WHITE);
                    mCustomKeyboard.hideCustomKeyboard();
                } else {
                    civ.setBackgroundResource(R.drawable.editgotfocus);
                    civ.setTextColor(Color.BLACK);

                    Ricerca.setFocusable(false);
                    Ricerca.setFocusableInTouchMode(false);

                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(civ.getWindowToken(), 0);

                    mCustomKeyboard.showCustomKeyboard(civ);
                }
            }
        });

        // Copies a plain-text summary using the visible text of the result views rather than the
        // HTML strings.
        buttonCopia.setOnClickListener(new View.OnClickListener() {//COPIA APPUNTI
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                String testoSalva;
                if (tipoRichiesta1.equals("TELAIO (VIN)")) {
                    testoSalva = "CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: ROMANIA\n\n" + "TELAIO " + telaio1 + "\n\n";
                } else {
                    testoSalva = "CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: ROMANIA\n\n" + "CIV " + civ1 + "\n\n";
                }
                // Sections are added in the order vehicle data, inspection, list, skipping empty
                // ones, each followed by two line breaks.
                if (!rispostaDati.getText().toString().equals("")) {
                    String appoggio = rispostaDati.getText().toString();
                    testoSalva += appoggio + "\n\n";
                }
                if (!rispostaWeb.getText().toString().equals("")) {
                    String appoggio = rispostaWeb.getText().toString();
                    testoSalva += appoggio + "\n\n";
                }
                if (!rispostaBlack.getText().toString().equals("")) {
                    String appoggio = rispostaBlack.getText().toString();
                    testoSalva += appoggio + "\n\n";
                }
                testoSalva += "\n\n by Targ@link";
                ClipData clip = ClipData.newPlainText("Clip", testoSalva);
                toast=  Toast.makeText(getApplicationContext(), "Dati copiati negli appunti", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0,220);
                toast.show();

                clipboard.setPrimaryClip(clip);
            }
        });

        // Offers save or share for the PDF in a small dialog.
        ExportPdf.setOnClickListener(new View.OnClickListener() {//CONDIVIDI O CREA PDF
            public void onClick(View v) {
                final View addView = LayoutInflater.from(Web_Esteri_Romania.this).inflate(R.layout.condividi, null);
                Button pdf = addView.findViewById(R.id.salvapdf);
                Button share = addView.findViewById(R.id.condividipdf);

                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Web_Esteri_Romania.this);
                builder.setTitle("Salva il File o Condividilo");
                builder.setView(addView);
                builder.setCancelable(true);
                final android.app.AlertDialog dialogPdf = builder.create();
                dialogPdf.show();

                pdf.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogPdf.dismiss();
                        flagCondividi=false;
                        generatePDF();
                    }
                });
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Share rebuilds the PDF only when none exists for this search; with
                        // flagCondividi true, generatePDF shares it as soon as it is written.
                        if (!FlagFilePDFcreato) {
                            flagCondividi=true;
                            generatePDF();
                        } else {
                            CondividiPDF();
                        }
                        dialogPdf.dismiss();
                    }
                });
            }
        });

        Ricerca.setOnClickListener(new View.OnClickListener() {
            // Starts a search: resets all per-search state, reads and checks the inputs, shows the
            // progress dialog, then starts the tasks for the chosen service together with the
            // optional list lookup and geocoding.
            public void onClick(View v) {

  //*********************************************************************************************
                IndirizzoCompleto ="";
                // Clearing the HTML strings, captcha code, alarm and guard flags keeps data from
                // the previous search out of this one's display, record and PDF.
                rispostaBlackHTML ="";
                rispostaSitoHTML ="";
                rispostaDatiVinHTML ="";
                codiceCaptcha="";
                fattotutto =false;
                Allarme=false;
                DatiSalvatiDataBase =false;
                FlagFilePDFcreato =false;
                ExportPdf.setVisibility(View.GONE);
                buttonCopia.setVisibility(View.GONE);

                Risposta.setText("");
                Risposta.setVisibility(View.GONE);

                rispostaDati.setText("");
                rispostaDati.setBackgroundColor(Color.TRANSPARENT);
                rispostaDati.setVisibility(View.GONE);

                rispostaWeb.setText("");
                rispostaWeb.setBackgroundColor(Color.TRANSPARENT);
                rispostaWeb.setVisibility(View.GONE);

                rispostaBlack.setText("");
                rispostaBlack.setBackgroundColor(Color.TRANSPARENT);
                rispostaBlack.setVisibility(View.GONE);

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(telaio.getWindowToken(), 0);
                inputMethodManager.hideSoftInputFromWindow(civ.getWindowToken(), 0);
                mCustomKeyboard.hideCustomKeyboard();
                // Inputs are captured into the static fields with whitespace trimmed and runs of
                // spaces collapsed, so tasks started later read these values and not the live
                // fields.
                tipoRichiesta1 = tipoRichiesta.getSelectedItem().toString();
                telaio1 = telaio.getText().toString().trim().replaceAll(" {1,}", " ");
                civ1 = civ.getText().toString().trim().replaceAll(" {1,}", " ");
                if (tipoServizioWeb.getSelectedItem().toString().equals("SERVIZIO WEB 1")) {
                    if (tipoRichiesta1.equals("TELAIO (VIN)") ) {
                        // The check uses the raw field length, so fewer than 5 characters stops
                        // the search with a toast and reopens the keyboard on that field.
                        if (telaio.getText().length() < 5) {
                            toast=  Toast.makeText(getApplicationContext(), "Inserire Telaio", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP, 0,200);
                            toast.show();
                            mCustomKeyboard.showCustomKeyboard(telaio);
                            return;
                        }
                    } else {
                        if (civ.getText().length() < 5) {
                            toast=  Toast.makeText(getApplicationContext(), "Inserire Civ", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP, 0,200);
                            toast.show();
                            mCustomKeyboard.showCustomKeyboard(civ);
                            return;
                        }
                    }
                    // The progress dialog stays until Completamento dismisses it once all branches
                    // finish.
                    pDialog1 = new ProgressDialog(Web_Esteri_Romania.this,R.style.CustomDialog);
                    pDialog1.setMessage("Attendere...");
                    pDialog1.setIndeterminate(false);
                    pDialog1.setCancelable(true);
                    pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
                    pDialog1.show();
                    // For a VIN search in service 1, civ1 is blanked, the registry chain starts at
                    // CookieCiv and the VIN decoder runs alongside it.
                    if (tipoRichiesta1.equals("TELAIO (VIN)")) {
                        civ1="";
                        Fine1=false;
                        new CookieCiv().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // Setting Fine2 after starting the task is fine: onPostExecute runs on
                        // this UI thread and cannot run until this click handler returns.
                        Fine2=false;
                        new RicercaDatiVin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // A CIV search has no VIN decoder, so telaio1 is blanked and Fine2 is set
                        // true at once.
                        telaio1="";
                        Fine1=false;
                        new CookieCiv().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        Fine2=true;
                    }
                } else{//SERVIZIO SECONDO
                    // Service 2 requires both inputs to have at least 5 characters, checking the
                    // VIN first.
                    if (telaio.getText().length() < 5) {
                        toast=  Toast.makeText(getApplicationContext(), "Inserire Telaio", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0,200);
                        toast.show();
                        mCustomKeyboard.showCustomKeyboard(telaio);
                        return;
                    } else {
                        if (civ.getText().length() < 5) {
                            toast=  Toast.makeText(getApplicationContext(), "Inserire Civ", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP, 0,200);
                            toast.show();
                            mCustomKeyboard.showCustomKeyboard(civ);
                            return;
                        }
                    }
                    pDialog1 = new ProgressDialog(Web_Esteri_Romania.this,R.style.CustomDialog);
                    pDialog1.setMessage("Attendere...");
                    pDialog1.setIndeterminate(false);
                    pDialog1.setCancelable(true);
                    pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
                    pDialog1.show();
                    Fine1=false;
                    // Service 2 uses the VIN-form registry chain starting at CookieRomania; it has
                    // no decoder branch, so Fine2 is true.
                    new CookieRomania().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    Fine2=true;
                }
                // Optional branches are marked done at once when turned off in the configuration,
                // so completion never waits for them.
                if (glo.CntrBlackWhiteList) {
                    FineBlack = false;
                    new RicercaBlackWhite().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    FineBlack=true;
                }
                if (glo.CntrLocalizzazione) {
                    FineLocalizzazione = false;
                    // Geocoding uses whatever coordinates the location callbacks have stored by
                    // now, 0.0 if no fix has arrived.
                    new Geocodifica().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    FineLocalizzazione=true;
                }

//*********************************************************************************************

            }
        });
    }
    //*********************************************************************************************************************
    @Override
    public void onLocationChanged(Location location) {
        // Coordinates are stored only while localization is on; each new fix replaces the previous
        // one.
        if (glo.CntrLocalizzazione) {
            Latitudine = location.getLatitude();
            Longitidine = location.getLongitude();
        }
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    @Override
    public void onProviderEnabled(String provider) {
    }
    @Override
    public void onProviderDisabled(String provider) {
        // With localization on, any provider being turned off opens the system location settings
        // screen.
        if (glo.CntrLocalizzazione) {
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Each resume resets the coordinates and registers for updates only when localization is
        // on and fine-location permission is granted; without permission it returns and the
        // coordinates stay 0.0.
        if (glo.CntrLocalizzazione) {
            Latitudine = 0.0;
            Longitidine = 0.0;
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
            List<String> providerList = locationManager.getAllProviders();
            if (providerList.contains(LocationManager.GPS_PROVIDER)){
                // Zero minimum time and distance ask for every available update from both GPS and
                // network providers.
                locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, this);//millisecondi,meters min
            }
            if (providerList.contains(LocationManager.NETWORK_PROVIDER)){
                locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, this);//millisecondi,meters min
            }
            // Seeds the coordinates with the last known network fix so a search right after resume
            // can have an address.
            Location l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (l != null) {
                onLocationChanged(l);
            }
        } else {
            // With localization off, locationManager may never have been assigned, so the call can
            // throw and the failure is ignored.
            try {
                locationManager.removeUpdates(this);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop while the activity is paused; any failure, such as an unassigned manager,
        // is ignored.
        try {locationManager.removeUpdates(this);} catch (Exception e) {}
    }
}
