/*
 * Looks up a Slovenian-registered vehicle by plate and registration-card number on the Slovenian
 * public motor-vehicle register, can also query a black/white-list server and reverse-geocode the
 * device position, then shows the results and lets the user copy them, export them to PDF and
 * store them. A search click resets state, saves the inputs in static fields and starts
 * SessionTask, whose result starts SearchTask, which in turn starts VehicleInfoTask, while
 * BlackWhiteTask and GeocodeTask run alongside. Each lookup sets its own finish flag and calls
 * CompletionChecker.open, which acts only once all three flags are true.
 */
package com.calmevio.targafree;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("WeakerAccess")
public class Web_Esteri_Slovenia extends Activity implements LocationListener {
   
   /**
    * Last known device position, written by onLocationChanged and read by GeocodeTask; both start
    * at 0.0 in onCreate and again in onResume when location is enabled, so a geocode with no fix
    * yet asks for the address at 0,0.
    */
   public static Double Latitudine;
   public static Double Longitidine;
   /**
    * Address line found by GeocodeTask, cleared at each search and saved with the record by
    * CompletionChecker; it stays empty when geocoding is off, fails or finds nothing.
    */
   public static String IndirizzoCompleto = "";
   Configurazione glo = new Configurazione();
   final Context context = this;
   private LocationManager locationManager;
   FrameLayout FrameTarga;
   TextView Risposta, TargaRiferimento;
   EditText targa, cartacircolazione, rispostaWeb, rispostaBlack;
   Spinner tipoCdC;
   Button ExportPdf, Ricerca, help, buttonCopia;
   Toast toast;
   /**
    * When true, generatePDF goes straight on to share the file it wrote; when false it only shows
    * where the file was saved.
    */
   Boolean flagCondividi = false;
   /**
    * Marks that the PDF for the current search has been written, so the share button can skip
    * regenerating; each new search clears it, and CondividiPDF clears it too when the file is not
    * found.
    */
   Boolean FlagFilePDFcreato = false;
   /**
    * Static fields that hand data from one task to the next: the plate, card number and card type
    * code are captured by the search click, ExecutionUUID is read from the form page by
    * SessionTask, and Location holds the redirect target that SearchTask receives and
    * VehicleInfoTask loads.
    */
   private static String targa1 = "", ExecutionUUID = "";
   private static String cartacircolazione1 = "", Location = "", tipoCdC1 = "";
   ProgressDialog pDialog1;
   /**
    * FineBlack, Fine1 and FineLocalizzazione each mark one lookup as finished; fattotutto makes
    * the completion work run once per search, Allarme records a black-list hit, and
    * DatiSalvatiDataBase stops the same search from being stored twice.
    */
   Boolean FineBlack = false, Fine1 = false, Allarme = false, Avvio = false, fattotutto = false, DatiSalvatiDataBase = false;
   Boolean FineLocalizzazione = false;
   /**
    * Two on-screen keyboards: mCustomKeyboard serves the plate field with the keytarga layout,
    * numeriCustomKeyboard serves the card-number field with the numeric layout.
    */
   CustomKeyboard mCustomKeyboard, numeriCustomKeyboard;
   /**
    * HTML copies of the two result blocks, built alongside the on-screen text; generatePDF renders
    * them and CompletionChecker stores them joined by a line break.
    */
   String rispostaBlackHTML = "", rispostaWebHTML = "";
   /**
    * Input filter for plate and card fields: a typed or pasted chunk made only of letters, digits
    * and spaces is uppercased with spaces removed, any chunk holding another character is dropped
    * whole. Example: pasting "ab 12" inserts "AB12", while "AB-12" inserts nothing. An empty
    * source, as in a deletion, passes unchanged.
    */
   InputFilter filter = new InputFilter() {
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
         if (source.equals("")) { return source; }
         if (source.toString().matches("[a-zA-Z0-9 ]+")) { return source.toString().toUpperCase().replaceAll(" ", ""); }
         return "";
      }
   };

   // Loads the result page the search redirected to and parses the vehicle data
   public class VehicleInfoTask extends AsyncTask<String, Void, String> {
      /**
       * HTTP status of the GET, written on the background thread and read in onPostExecute; it
       * stays 0 when the request fails before a response arrives, which sends onPostExecute to the
       * "service not available" branch.
       */
      int code = 0;
      @Override
      protected String doInBackground(String... postdata) {
         try {
            // Location is the redirect target saved by SearchTask; if it is null or malformed the
            // URL constructor throws and the catch below returns the error string, leaving code at
            // 0.
            URL url = new URL(Location) ;
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Host", "e-uprava.gov.si");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:58.0) Gecko/20100101 Firefox/58.0");
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            connection.setRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
            // Because gzip is requested, the body has to be unwrapped by GZIPInputStream whenever
            // the server answers with that content encoding, as done below.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Referer", "http://e-uprava.gov.si/javne-evidence/motorna-vozila.html");
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("Upgrade-Insecure-Requests", "1");
            // Reading the status first fills code even if getInputStream later throws, which
            // HttpURLConnection does for error statuses; the result branch then relies on code
            // alone.
            code = connection.getResponseCode();
            Reader streamReader = null;
            if ("gzip".equals(connection.getContentEncoding())) {
               streamReader = new InputStreamReader(new GZIPInputStream(connection.getInputStream()));
            } else {
               streamReader = new InputStreamReader(connection.getInputStream());
            }
            StringBuilder sb = new StringBuilder();
            int byteRead;
            // Reads one char at a time into the builder; the reader decodes bytes with the
            // platform default charset because none is given.
            while ((byteRead = streamReader.read()) != -1) { sb.append((char) byteRead); }
            streamReader.close(); connection.disconnect();
            return sb.toString();
         } catch (Exception e) {
            // Failures become a marker string instead of an exception; onPostExecute does not look
            // for the marker and relies on code, which is not 200 in that case unless the failure
            // came after the status was read.
            return ">GROSSO ERRORE<" + e;
         }
      }
      @Override
      protected void onPostExecute(String result) {
         // Normalises the page so that fixed uppercase labels can be searched: double quotes are
         // removed, line breaks and tabs become spaces, runs of spaces shrink to one, and
         // everything is uppercased. Example: a div with class contentLabel around a line break
         // and "Audi" becomes "<DIV CLASS=CONTENTLABEL> AUDI</DIV>", which is why the parser below
         // looks for "CONTENTLABEL>".
         String datiMaiuscolo = result.replaceAll("[\"]", "").replaceAll("[\\r\\n\\t]", " ").replaceAll(" {2,}", " ").toUpperCase();
         if (code == 200) {
            // An empty page produces no output here, but control still reaches the end of the
            // method, where Fine1 is set and completion is checked.
            if (datiMaiuscolo.equals("")) { } else {
               
               // Narrows the page to the block between these two markers when both exist in that
               // order; otherwise the whole page is kept and the section searches below run on all
               // of it.
               int StartPos_1 = datiMaiuscolo.indexOf("SUBPAGE-CONTAINER");
               int EndPos_1 = datiMaiuscolo.indexOf("VAM JE TA");
               if (StartPos_1 > -1 & EndPos_1 > StartPos_1) { datiMaiuscolo = datiMaiuscolo.substring(StartPos_1, EndPos_1).trim(); }
   
               // When the page carries this no-data text, only the "no data found" line is shown;
               // the early return skips the shared ending, so Fine1 and the completion check are
               // done here.
               if (datiMaiuscolo.indexOf("PODATKOV NISMO") > -1) {
                  
                  Risposta.setVisibility(View.VISIBLE);
                  Risposta.append(Html.fromHtml("<b><font color=#FF0000>Nessuna dato trovato<br>"));
                  Fine1 = true;
                  CompletionChecker Complete = new CompletionChecker();
                  Complete.open();
                  return;
               }
   
               // Each section is cut from the whole page; every label is searched after the previous value
               String Marca = "", Modello = "", NomeProduttore = "", Telaio = "", OmologazioneVeicolo = "", CategoriaAmbientale = "";
               String datiVeicolo;
               // The vehicle block runs from MOJA-EUPRAVA-CONTENT up to the registration-card
               // heading; if either marker is missing the block is empty and all vehicle fields
               // stay empty strings.
               StartPos_1 = datiMaiuscolo.indexOf("MOJA-EUPRAVA-CONTENT");
               EndPos_1 = datiMaiuscolo.indexOf("PROMETNO DOVOLJENJE");
               if (StartPos_1 > -1 & EndPos_1 > StartPos_1) { datiVeicolo = datiMaiuscolo.substring(StartPos_1, EndPos_1).trim(); } else { datiVeicolo = ""; }
               if (datiVeicolo.equals("")) { } else {
                  // indexOf gives -1 for a missing label, so the "> 1" test skips it; the search
                  // position then carries forward, so each later label is looked for after the
                  // previous one and labels are expected in page order.
                  int StartPos = datiVeicolo.indexOf("PODATKI O VOZILU");
                  if (StartPos > 1) {
                    // Adding 13 moves past "CONTENTLABEL>", which is 13 characters long; if that
                    // marker is missing, -1 + 13 gives 12, which the "> 13" test rejects.
                    StartPos = datiVeicolo.indexOf("CONTENTLABEL>", StartPos) + 13;
                    int EndPos_2 = datiVeicolo.indexOf("</DIV>", StartPos);
                    if (StartPos > 13 & EndPos_2 > StartPos) { datiVeicolo.substring(StartPos, EndPos_2).trim(); }
                  }
                  // If the previous label was missing, StartPos is -1 here and indexOf treats a
                  // negative start as 0, so the search restarts from the top of the block; if the
                  // label was found but its CONTENTLABEL> was not, StartPos is 12.
                  StartPos = datiVeicolo.indexOf("ZNAMKA", StartPos);
                  if (StartPos > 1) {
                     StartPos = datiVeicolo.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiVeicolo.indexOf("</DIV>", StartPos);
                     // A value is the trimmed text from just after "CONTENTLABEL>" up to the next
                     // closing div; an empty or missing value leaves the field as an empty string,
                     // which hides its line in the output.
                     if (StartPos > 13 & EndPos_2 > StartPos) { Marca = datiVeicolo.substring(StartPos, EndPos_2).trim(); }
                  }
                  StartPos = datiVeicolo.indexOf("KOMERCIALNA OZNAKA VOZILA", StartPos);
                  if (StartPos > 1) {
                     StartPos = datiVeicolo.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiVeicolo.indexOf("</DIV>", StartPos);
                     if (StartPos > 13 & EndPos_2 > StartPos) { Modello = datiVeicolo.substring(StartPos, EndPos_2).trim(); }
                  }
                  StartPos = datiVeicolo.indexOf("IME PROIZVAJALCA", StartPos);
                  if (StartPos > 1) {
                     StartPos = datiVeicolo.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiVeicolo.indexOf("</DIV>", StartPos);
                     if (StartPos > 13 & EndPos_2 > StartPos) { NomeProduttore = datiVeicolo.substring(StartPos, EndPos_2).trim(); }
                  }
                  // The chassis number is taken after the "(VIN)" label; parentheses are plain
                  // text here because indexOf does no pattern matching.
                  StartPos = datiVeicolo.indexOf("(VIN)", StartPos);
                  if (StartPos > 1) {
                     StartPos = datiVeicolo.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiVeicolo.indexOf("</DIV>", StartPos);
                     if (StartPos > 13 & EndPos_2 > StartPos) { Telaio = datiVeicolo.substring(StartPos, EndPos_2).trim(); }
                  }
                  StartPos = datiVeicolo.indexOf("HOMOLOGACIJSKA OZNAKA VOZILA", StartPos);
                  if (StartPos > 1) {
                     StartPos = datiVeicolo.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiVeicolo.indexOf("</DIV>", StartPos);
                     if (StartPos > 13 & EndPos_2 > StartPos) { OmologazioneVeicolo = datiVeicolo.substring(StartPos, EndPos_2).trim(); }
                  }
                  StartPos = datiVeicolo.indexOf("KATEGORIJA VOZILA", StartPos);
                  if (StartPos > 1) {
                     StartPos = datiVeicolo.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiVeicolo.indexOf("</DIV>", StartPos);
                     if (StartPos > 13 & EndPos_2 > StartPos) { CategoriaAmbientale = datiVeicolo.substring(StartPos, EndPos_2).trim(); }
                  }
                  StartPos = datiVeicolo.indexOf("KATEGORIJA VOZILA", StartPos);
                  if (StartPos > 1) {
                     int StartPos_2 = datiVeicolo.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiVeicolo.indexOf("</DIV>", StartPos_2);
                     if (StartPos_2 > 13 & EndPos_2 > StartPos_2) { CategoriaAmbientale = datiVeicolo.substring(StartPos_2, EndPos_2).trim(); }
                  }
               }
                              
               String NumeroCdC = "", DataRilascioCdC = "", EnteRilascioCdC = "", ValiditaCdC = "", NoteCdC = "";
               String datiCdC;
               // The registration-card block runs from its own heading up to REGISTRACIJA, which
               // is also where the next block starts, so the two blocks share a boundary marker.
               StartPos_1 = datiMaiuscolo.indexOf("PROMETNO DOVOLJENJE");
               EndPos_1 = datiMaiuscolo.indexOf("REGISTRACIJA");
               if (StartPos_1 > -1 & EndPos_1 > StartPos_1) { datiCdC = datiMaiuscolo.substring(StartPos_1, EndPos_1).trim(); } else { datiCdC = ""; }
               if (datiCdC.equals("")) { } else {
                  int StartPos = datiCdC.indexOf("SERIJSKA \u0160TEVILKA");
                  if (StartPos > 1) {
                     StartPos = datiCdC.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiCdC.indexOf("</DIV>", StartPos);
                     if (StartPos > 13 & EndPos_2 > StartPos) { NumeroCdC = datiCdC.substring(StartPos, EndPos_2).trim(); }
                  }
                  StartPos = datiCdC.indexOf("DATUM IZDAJE", StartPos);
                  if (StartPos > 1) {
                     StartPos = datiCdC.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiCdC.indexOf("</DIV>", StartPos);
                     if (StartPos > 13 & EndPos_2 > StartPos) { DataRilascioCdC = datiCdC.substring(StartPos, EndPos_2).trim(); }
                  }
                  StartPos = datiCdC.indexOf("IZDAJATELJ", StartPos);
                  if (StartPos > 1) {
                     StartPos = datiCdC.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiCdC.indexOf("</DIV>", StartPos);
                     if (StartPos > 13 & EndPos_2 > StartPos) { EnteRilascioCdC = datiCdC.substring(StartPos, EndPos_2).trim(); }
                  }
                  StartPos = datiCdC.indexOf("IZPISANE OMEJITVE", StartPos);
                  if (StartPos > 1) {
                     StartPos = datiCdC.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiCdC.indexOf("</DIV>", StartPos);
                     // Every hyphen is removed from the notes, so a value of just "-" becomes
                     // empty and the Note line is then not shown.
                     if (StartPos > 13 & EndPos_2 > StartPos) { NoteCdC = datiCdC.substring(StartPos, EndPos_2).trim().replaceAll("-", ""); }
                  }
                  StartPos = datiCdC.indexOf("VELJAVNOST PROMETNEGA DOVOLJENJA", StartPos);
                  if (StartPos > 1) {
                     int StartPos_2 = datiCdC.indexOf("CONTENTLABEL>", StartPos) + 13;
                     // Unlike the other fields, the validity value ends at the next "<" rather
                     // than at a closing div, and every "DO" in it is removed, so a value such as
                     // "DO" followed by a date keeps only the date.
                     int EndPos_2 = datiCdC.indexOf("<", StartPos_2);
                     if (StartPos_2 > 13 & EndPos_2 > StartPos_2) { ValiditaCdC = datiCdC.substring(StartPos_2, EndPos_2).trim().replaceAll("DO", ""); }
                  }
               }
                              
               String DataPrimaRegistrazione = "", PrimoStatoRegistrazione = "", DataPrimaRegistrazioneSlo = "";
               String PrimaTarga = "", DataRegistrazioneTarga = "";
               String datiRegistrazione;
               // The registration block ends where the plate block begins; first-registration
               // dates, first state and first Slovenian plate are read from it in that order.
               StartPos_1 = datiMaiuscolo.indexOf("REGISTRACIJA");
               EndPos_1 = datiMaiuscolo.indexOf("REGISTRSKE TABLICE");
               if (StartPos_1 > -1 & EndPos_1 > StartPos_1) { datiRegistrazione = datiMaiuscolo.substring(StartPos_1, EndPos_1).trim(); } else { datiRegistrazione = ""; }
               if (datiRegistrazione.equals("")) { } else {
                  int StartPos = datiRegistrazione.indexOf("DATUM PRVE REGISTRACIJE");
                  if (StartPos > 1) {
                     StartPos = datiRegistrazione.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiRegistrazione.indexOf("</DIV>", StartPos);
                     if (StartPos > 13 & EndPos_2 > StartPos) { DataPrimaRegistrazione = datiRegistrazione.substring(StartPos, EndPos_2).trim(); }
                  }
                  StartPos = datiRegistrazione.indexOf("DR\u017dAVA PRVE REGISTRACIJE", StartPos);
                  if (StartPos > 1) {
                     StartPos = datiRegistrazione.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiRegistrazione.indexOf("</DIV>", StartPos);
                     if (StartPos > 13 & EndPos_2 > StartPos) { PrimoStatoRegistrazione = datiRegistrazione.substring(StartPos, EndPos_2).trim().replaceAll("-", ""); }
                  }
                  // This longer label is searched after the first-registration state, so it finds
                  // the Slovenian first-registration date, not the plain first-registration date
                  // read above.
                  StartPos = datiRegistrazione.indexOf("DATUM PRVE REGISTRACIJE V SLOVENIJI", StartPos);
                  if (StartPos > 1) {
                     StartPos = datiRegistrazione.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiRegistrazione.indexOf("</DIV>", StartPos);
                     if (StartPos > 13 & EndPos_2 > StartPos) { DataPrimaRegistrazioneSlo = datiRegistrazione.substring(StartPos, EndPos_2).trim(); }
                  }
                  // Searching from just after the previous value, this finds the next label ending
                  // in "REGISTRACIJE V SLOVENIJI", and the value after it is taken as the first
                  // Slovenian plate.
                  StartPos = datiRegistrazione.indexOf("REGISTRACIJE V SLOVENIJI", StartPos);
                  if (StartPos > 1) {
                     int StartPos_2 = datiRegistrazione.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiRegistrazione.indexOf("</DIV>", StartPos_2);
                     if (StartPos_2 > 13 & EndPos_2 > StartPos_2) { PrimaTarga = datiRegistrazione.substring(StartPos_2, EndPos_2).trim(); }
                  }
               }
               
               String datiTarga;
               StartPos_1 = datiMaiuscolo.indexOf("REGISTRSKE TABLICE");
               EndPos_1 = datiMaiuscolo.indexOf("ZAVAROVALNA POLICA");
               if (StartPos_1 > -1 & EndPos_1 > StartPos_1) { datiTarga = datiMaiuscolo.substring(StartPos_1, EndPos_1).trim(); } else { datiTarga = ""; }
               if (datiTarga.equals("")) { } else {
                  // Only the issue date is read from the plate block; the same label text also
                  // exists in the registration-card block, and the section cut keeps this search
                  // inside the plate block.
                  int StartPos = datiTarga.indexOf("DATUM IZDAJE");
                  if (StartPos > 1) {
                     int StartPos_2 = datiTarga.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiTarga.indexOf("</DIV>", StartPos_2);
                     if (StartPos_2 > 13 & EndPos_2 > StartPos_2) { DataRegistrazioneTarga = datiTarga.substring(StartPos_2, EndPos_2).trim(); }
                  }
               }

               String ZavarovalniceZavarovalnePolice = "", ZavarovalnicaStevilkaZavarovalnePolice = "", ZavarovalnicaVeljavnost = "";
               String datiAssicurazione;
               // The insurance block ends at the inspection heading; its validity label also
               // appears in the inspection and tax blocks, so cutting sections first is what keeps
               // each "VELJAVNOST (OD - DO)" search in the right place.
               StartPos_1 = datiMaiuscolo.indexOf("ZAVAROVALNA POLICA");
               EndPos_1 = datiMaiuscolo.indexOf("PREGLED");
               if (StartPos_1 > -1 & EndPos_1 > StartPos_1) { datiAssicurazione = datiMaiuscolo.substring(StartPos_1, EndPos_1).trim(); } else { datiAssicurazione = ""; }
               if (datiAssicurazione.equals("")) { } else {
                  int StartPos = datiAssicurazione.indexOf("ZAVAROVALNICA");
                  if (StartPos > 1) {
                     StartPos = datiAssicurazione.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiAssicurazione.indexOf("</DIV>", StartPos);
                     if (StartPos > 13 & EndPos_2 > StartPos) { ZavarovalniceZavarovalnePolice = datiAssicurazione.substring(StartPos, EndPos_2).trim(); }
                  }
                  StartPos = datiAssicurazione.indexOf("\u0160TEVILKA ZAVAROVALNE POLICE", StartPos);
                  if (StartPos > 1) {
                     StartPos = datiAssicurazione.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiAssicurazione.indexOf("</DIV>", StartPos);
                     if (StartPos > 13 & EndPos_2 > StartPos) { ZavarovalnicaStevilkaZavarovalnePolice = datiAssicurazione.substring(StartPos, EndPos_2).trim(); }
                  }
                  StartPos = datiAssicurazione.indexOf("VELJAVNOST (OD - DO)", StartPos);
                  if (StartPos > 1) {
                     int StartPos_2 = datiAssicurazione.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiAssicurazione.indexOf("</DIV>", StartPos_2);
                     if (StartPos_2 > 13 & EndPos_2 > StartPos_2) { ZavarovalnicaVeljavnost = datiAssicurazione.substring(StartPos_2, EndPos_2).trim(); }
                  }
               }
               
               String PregledVeljavnost = "", PregledDatumIzdaje = "", PregledVeljavaOdDoDatuma = "";
               String datiRevisione;
               // The inspection block ends where the annual-tax block begins; status, date and
               // validity period are read in that order.
               StartPos_1 = datiMaiuscolo.indexOf("PREGLED");
               EndPos_1 = datiMaiuscolo.indexOf("LETNA DAJATEV");
               if (StartPos_1 > -1 & EndPos_1 > StartPos_1) { datiRevisione = datiMaiuscolo.substring(StartPos_1, EndPos_1).trim(); } else { datiRevisione = ""; }
               if (datiRevisione.equals("")) { } else {
                  int StartPos = datiRevisione.indexOf("STATUS PREGLEDA");
                  if (StartPos > 1) {
                     StartPos = datiRevisione.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiRevisione.indexOf("</DIV>", StartPos);
                     // The status text BREZHIBEN is replaced with the Italian REGOLARE; any other
                     // status value is shown as the page gives it.
                     if (StartPos > 13 & EndPos_2 > StartPos) { PregledVeljavnost = datiRevisione.substring(StartPos, EndPos_2).trim().replaceAll("BREZHIBEN", "REGOLARE"); }
                  }
                  StartPos = datiRevisione.indexOf("DATUM PREGLEDA", StartPos);
                  if (StartPos > 1) {
                     StartPos = datiRevisione.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiRevisione.indexOf("</DIV>", StartPos);
                     if (StartPos > 13 & EndPos_2 > StartPos) { PregledDatumIzdaje = datiRevisione.substring(StartPos, EndPos_2).trim(); }
                  }
                  StartPos = datiRevisione.indexOf("VELJAVNOST (OD - DO)", StartPos);
                  if (StartPos > 1) {
                     int StartPos_2 = datiRevisione.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiRevisione.indexOf("</DIV>", StartPos_2);
                     if (StartPos_2 > 13 & EndPos_2 > StartPos_2) { PregledVeljavaOdDoDatuma = datiRevisione.substring(StartPos_2, EndPos_2).trim(); }
                  }
               }
               
               String NumeroPotrdila = "", DajatevVeljavaOdDo = "";
               String datiTassa;
               // The annual-tax block ends at the kilometre heading; only the certificate number
               // and validity period are read from it.
               StartPos_1 = datiMaiuscolo.indexOf("LETNA DAJATEV");
               EndPos_1 = datiMaiuscolo.indexOf("KILOMETRI");
               if (StartPos_1 > -1 & EndPos_1 > StartPos_1) { datiTassa = datiMaiuscolo.substring(StartPos_1, EndPos_1).trim(); } else { datiTassa = ""; }
               if (datiTassa.equals("")) { } else {
                  int StartPos = datiTassa.indexOf("\u0160TEVILKA POTRDILA");
                  if (StartPos > 1) {
                     StartPos = datiTassa.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiTassa.indexOf("</DIV>", StartPos);
                     if (StartPos > 13 & EndPos_2 > StartPos) { NumeroPotrdila = datiTassa.substring(StartPos, EndPos_2).trim(); }
                  }
                  StartPos = datiTassa.indexOf("VELJAVNOST (OD - DO)", StartPos);
                  if (StartPos > 1) {
                     int StartPos_2 = datiTassa.indexOf("CONTENTLABEL>", StartPos) + 13;
                     int EndPos_2 = datiTassa.indexOf("</DIV>", StartPos_2);
                     if (StartPos_2 > 13 & EndPos_2 > StartPos_2) { DajatevVeljavaOdDo = datiTassa.substring(StartPos_2, EndPos_2).trim(); }
                  }
               }
               
               String Chilometri = "";
               // The kilometre value is searched on the whole normalised page, not a cut block,
               // and is the text after the first "LESSIMPORTANT>" that follows the label, up to
               // the next "<"; 14 is the length of "LESSIMPORTANT>", so a missing marker gives 13
               // and fails the "> 14" test.
               StartPos_1 = datiMaiuscolo.indexOf("KILOMETRI");
               if (StartPos_1 > 1) {
                  int StartPos = datiMaiuscolo.indexOf("LESSIMPORTANT>", StartPos_1) + 14;
                  int EndPos = datiMaiuscolo.indexOf("<", StartPos);
                  if (StartPos > 14 & EndPos > StartPos) { Chilometri = datiMaiuscolo.substring(StartPos, EndPos).trim(); }
               }
               
               // From here each field is written twice: as styled text appended to rispostaWeb for
               // the screen and the copy button, and as an HTML string appended to rispostaWebHTML
               // for the PDF and the database record. A field's line appears only when its value
               // is not empty.
               rispostaWeb.setVisibility(View.VISIBLE);
               rispostaWeb.setText(Html.fromHtml("<b><big><font color=#808000>DATI VEICOLO</font>"));
               rispostaWebHTML += "<br><font size 4 color=#808000><b>DATI VEICOLO</b></font>";
               if(!Marca.equals("")) {
                  // Each fragment starts with a closing bold tag so the label prints plain and
                  // only the value after the opening bold tag is bold; Html.fromHtml renders each
                  // fragment on its own.
                  rispostaWeb.append(Html.fromHtml("<br></b>Marca: <b>" + Marca));
                  rispostaWebHTML += "<br>Marca: " + Marca;
               }
               if(!Modello.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Modello: <b>" + Modello));
                  rispostaWebHTML += "<br>Modello: " + Modello;
               }
               if(!NomeProduttore.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Nome Produttore: <b>" + NomeProduttore));
                  rispostaWebHTML += "<br>Nome Produttore: " + NomeProduttore;
               }
               if(!Telaio.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Telaio: <b>" + Telaio));
                  rispostaWebHTML += "<br>Telaio: " + Telaio;
               }
               // The plate line is always written, using the searched plate rather than a value
               // read from the page.
               rispostaWeb.append(Html.fromHtml("<br></b>Targa: <b>" + targa1));
               rispostaWebHTML += "<br>Targa: " + targa1;
               
               if(!NumeroCdC.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Numero CdC: <b>" + NumeroCdC));
                  rispostaWebHTML += "<br>Numero CdC: " + NumeroCdC;
               }
               if(!DataRilascioCdC.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Data Rilascio CdC: <b>" + DataRilascioCdC));
                  rispostaWebHTML += "<br>Data Rilascio CdC: " + DataRilascioCdC;
               }
               if(!EnteRilascioCdC.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Ente Rilascio CdC: <b>" + EnteRilascioCdC));
                  rispostaWebHTML += "<br>Ente Rilascio CdC: " + EnteRilascioCdC;
               }
               if(!ValiditaCdC.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Validit\u00e0 CdC fino al: <b>" + ValiditaCdC));
                  rispostaWebHTML += "<br>Validit\u00e0 CdC fino al: " + ValiditaCdC;
               }
               if(!NoteCdC.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Note: <b>" + NoteCdC));
                  rispostaWebHTML += "<br>Note: " + NoteCdC;
               }
               
               if(!OmologazioneVeicolo.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Omologazione: <b>" + OmologazioneVeicolo));
                  rispostaWebHTML += "<br>Omologazione: " + OmologazioneVeicolo;
               }
               if(!CategoriaAmbientale.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Categoria Ambientale: <b>" + CategoriaAmbientale));
                  rispostaWebHTML += "<br>Categoria Ambientale: " + CategoriaAmbientale;
               }
               if(!DataPrimaRegistrazione.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Data Prima Registrazione: <b>" + DataPrimaRegistrazione));
                  rispostaWebHTML += "<br>Data Prima Registrazione: " + DataPrimaRegistrazione;
               }
               if(!PrimoStatoRegistrazione.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Primo Stato Registrazione: <b>" + PrimoStatoRegistrazione));
                  rispostaWebHTML += "<br>Primo Stato Registrazione: " + PrimoStatoRegistrazione;
               }
               if(!DataPrimaRegistrazioneSlo.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Data Prima Registrazione Slovenia: <b>" + DataPrimaRegistrazioneSlo));
                  rispostaWebHTML += "<br>Data Prima Registrazione Slovenia: " + DataPrimaRegistrazioneSlo;
               }
               if(!PrimaTarga.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Prima Targa Slovena: <b>" + PrimaTarga));
                  rispostaWebHTML += "<br>Prima Targa Slovena: " + PrimaTarga;
               }
               if(!DataRegistrazioneTarga.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Data Registrazione Targa: <b>" + DataRegistrazioneTarga));
                  rispostaWebHTML += "<br>Data Registrazione Targa: " + DataRegistrazioneTarga;
               }
               
               // Section headings are written even when every field under them is empty, so an
               // empty search still shows the four headings.
               rispostaWeb.append(Html.fromHtml("<br><br><b><big><font color=#808000>REVISIONE</font>"));
               rispostaWebHTML += "<br><br><br><font size 4 color=#808000><b>REVISIONE</b></font>";
               if(!PregledDatumIzdaje.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Data Revisione: <b>" + PregledDatumIzdaje));
                  rispostaWebHTML += "<br>Data Revisione: " + PregledDatumIzdaje;
               }
               if(!PregledVeljavnost.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Validit\u00e0 Revisione: <b>" + PregledVeljavnost));
                  rispostaWebHTML += "<br>Validit\u00e0 Revisione: " + PregledVeljavnost;
               }
               if(!PregledVeljavaOdDoDatuma.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Periodo Validit\u00e0 Revisione: <b><br>" + PregledVeljavaOdDoDatuma));
                  rispostaWebHTML += "<br>Periodo Validit\u00e0 Revisione:<br>" + PregledVeljavaOdDoDatuma;
               }
               if(!Chilometri.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Chilometri: <b>" + Chilometri));
                  rispostaWebHTML += "<br>Chilometri: " + Chilometri;
               }
               
               rispostaWeb.append(Html.fromHtml("<br><br><b><big><font color=#808000>ASSICURAZIONE</font>"));
               rispostaWebHTML += "<br><br><br><font size 4 color=#808000><b>ASSICURAZIONE</b></font>";
               if(!ZavarovalnicaVeljavnost.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Validit\u00e0 Assicurazione: <b><br>" + ZavarovalnicaVeljavnost));
                  rispostaWebHTML += "<br>Validit\u00e0 Assicurazione:<br>" + ZavarovalnicaVeljavnost;
               }
               if(!ZavarovalniceZavarovalnePolice.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Compagnia Assicurazione: <b>" + ZavarovalniceZavarovalnePolice));
                  rispostaWebHTML += "<br>Compagnia Assicurazione: " + ZavarovalniceZavarovalnePolice;
               }
               if(!ZavarovalnicaStevilkaZavarovalnePolice.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Polizza n\u00b0: <b>" + ZavarovalnicaStevilkaZavarovalnePolice));
                  rispostaWebHTML += "<br>Polizza n\u00b0: " + ZavarovalnicaStevilkaZavarovalnePolice;
               }
               
               rispostaWeb.append(Html.fromHtml("<br><br><b><big><font color=#808000>TASSA AUTO</font>"));
               rispostaWebHTML += "<br><br><br><font size 4 color=#808000><b>TASSA AUTO</b></font>";
               if(!NumeroPotrdila.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Numero Certificato Tassa: <b>" + NumeroPotrdila));
                  rispostaWebHTML += "<br>Numero Certificato Tassa: " + NumeroPotrdila;
               }
               if(!DajatevVeljavaOdDo.equals("")) {
                  rispostaWeb.append(Html.fromHtml("<br></b>Periodo Validit\u00e0 Tassa: <b><br>" + DajatevVeljavaOdDo));
                  rispostaWebHTML += "<br>Periodo Validit\u00e0 Tassa: <br>" + DajatevVeljavaOdDo;
               }
               
               }
         } else {
            // Any status other than 200, including 0 when the request failed, is shown as "service
            // not available".
            Risposta.setVisibility(View.VISIBLE);
            Risposta.append(Html.fromHtml("<b><font color=#FF0000>Servizio non disponibile<br>"));
         }
         
         // Reached by every path except the no-data return, so Fine1 is set once per
         // VehicleInfoTask run before the completion check.
         Fine1 = true;
         CompletionChecker Complete = new CompletionChecker();
         Complete.open();
      }
   }

   // Posts the search form; on success the server answers with a redirect to the result page
   public class SearchTask extends AsyncTask<String, Void, String> {
      /**
       * HTTP status of the form post; onPostExecute expects 302, the redirect to the result page,
       * and treats anything else, including 0 on failure, as service not available.
       */
      int code = 0;
      @Override
      protected String doInBackground(String... postdata) {
         // Builds the multipart form body by hand: the execution UUID from SessionTask, two empty
         // fields, the page path, the card type code, the card number and the plate. Each part
         // starts with a line made of two dashes plus the boundary from the Content-Type header,
         // and the last delimiter ends with two more dashes, as multipart bodies require.
         String data = "-----------------------------298721179211305\r\nContent-Disposition: form-data; name=\"mgnlModelExecutionUUID\"\r\n\r\n";
         data += ExecutionUUID + "\r\n-----------------------------298721179211305\r\n";
         data += "Content-Disposition: form-data; name=\"pageParameters\"\r\n\r\n\r\n-----------------------------298721179211305\r\n";
         data += "Content-Disposition: form-data; name=\"naslovStrani\"\r\n\r\n/javne-evidence/motorna-vozila.html\r\n";
         data += "-----------------------------298721179211305\r\n";
         data += "Content-Disposition: form-data; name=\"field\"\r\n\r\n\r\n-----------------------------298721179211305\r\n";
         data += "Content-Disposition: form-data; name=\"prometna_tip\"\r\n\r\n" + tipoCdC1 + "\r\n";
         data += "-----------------------------298721179211305\r\n";
         data += "Content-Disposition: form-data; name=\"prometna\"\r\n\r\n" + cartacircolazione1 + "\r\n";
         data += "-----------------------------298721179211305\r\n";
         data += "Content-Disposition: form-data; name=\"registrska\"\r\n\r\n" + targa1 + "\r\n";
         data += "-----------------------------298721179211305--\r\n";
         
         try {
            URL url = new URL("http://e-uprava.gov.si/javne-evidence/motorna-vozila.html") ;
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects must not be followed so that the 302 status and its Location header can be
            // read here; the static setFollowRedirects also changes the default for every
            // HttpURLConnection the process opens later.
            connection.setInstanceFollowRedirects(false);
            HttpURLConnection.setFollowRedirects(false);
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setDoOutput( true );
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Host", "e-uprava.gov.si");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:58.0) Gecko/20100101 Firefox/58.0");
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            connection.setRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Referer", "http://e-uprava.gov.si/javne-evidence/motorna-vozila.html");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------------------------298721179211305" );
            // Content-Length is the character count of the body, which equals its byte count only
            // while every character encodes to a single byte; the input filter keeps plate and
            // card number to ASCII letters and digits.
            connection.setRequestProperty("Content-Length", Integer.toString(data.length()));
            // The body is written before getResponseCode, which is the call that sends the request
            // and waits for the answer.
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();
            
            code = connection.getResponseCode();
            // The redirect target is kept in a static field because VehicleInfoTask, started from
            // onPostExecute, reads it instead of receiving it as a parameter.
            Location = connection.getHeaderField("Location");

            Reader streamReader = null;
            if ("gzip".equals(connection.getContentEncoding())) {
               streamReader = new InputStreamReader(new GZIPInputStream(connection.getInputStream()));
            } else {
               streamReader = new InputStreamReader(connection.getInputStream());
            }
            StringBuilder sb = new StringBuilder();
            int byteRead;
            while ((byteRead = streamReader.read()) != -1) { sb.append((char) byteRead); }
            streamReader.close(); connection.disconnect();
            return sb.toString();
         } catch (Exception e) {
            return ">GROSSO ERRORE<" + e;
         }
      }
      @Override
      protected void onPostExecute(String result) {
         // A 302 hands over to VehicleInfoTask, which sets Fine1 when it finishes; on any other
         // status this task ends the vehicle lookup itself by setting Fine1 and checking
         // completion.
         if (code == 302) {
            VehicleInfoTask information = new VehicleInfoTask();
            information.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         } else {
            Risposta.setVisibility(View.VISIBLE);
            Risposta.append(Html.fromHtml("<b><font color=#FF0000>Servizio non disponibile<br>"));
            Fine1 = true;
            CompletionChecker Complete = new CompletionChecker();
            Complete.open();
         }
      }
   }
   
   /**
    * Asks the black/white-list server about the plate and parses its reply, which is plain text of
    * "label: value" pairs separated by br tags, into entries shown in rispostaBlack and
    * rispostaBlackHTML.
    */
   public class BlackWhiteTask extends AsyncTask<String, Void, String> {
      @Override
      protected void onPreExecute() { }
      @Override
      protected String doInBackground(String... params) {
         try {
            // Plate and the NomeEnte value from Configurazione are URL-encoded as UTF-8 so spaces
            // and other characters survive in the query string.
            String doc = URLEncoder.encode(targa1, "UTF-8");
            String queryBW = "https://bwlist.example/info/targafast/targafreeBWcercaSingolo.php?doc=" + doc + "&NomeEnte=" + URLEncoder.encode(Configurazione.BWlistNomeEnte, "UTF-8");
            HttpParams httpParams = new BasicHttpParams();
            // Connection and read timeouts of 5 seconds each, shorter than the 15 seconds used for
            // the register site.
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            DefaultHttpClient client = null;
            client = new DefaultHttpClient(httpParams);
            HttpGet request = new HttpGet(queryBW);
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            // The whole response body becomes the result string; any failure is returned as a
            // string holding the error marker, which onPostExecute checks.
            return EntityUtils.toString(entity);
         } catch (ClientProtocolException e) {
            return ">GROSSO ERRORE< " + e.toString();
         } catch (Exception e) {
            return ">GROSSO ERRORE< " + e.toString();
         }
      }
      @Override
      protected void onPostExecute(String result) {
         // The entry count follows ">INSERIMENTI TROVATI:", which is 21 characters, and ends at
         // the next br tag; a missing label gives -1 + 21 = 20, which fails the "> 21" test and
         // leaves the count text empty.
         int StartPos = result.indexOf(">INSERIMENTI TROVATI:", 0) + 21;
         int EndPos = result.indexOf("<br>", StartPos);
         String NumBlackWhite = "";
         if (StartPos > 21 & EndPos > StartPos) { NumBlackWhite = result.substring(StartPos, EndPos).trim(); }
         // The count stays -1 when its text is missing or not a number, and -1 is then handled the
         // same way as a transport error.
         int NumBlackWhiteint = -1;
         try {
            NumBlackWhiteint = Integer.parseInt(NumBlackWhite);
         } catch (Exception e) {
         }
         // An error marker in the reply or an unreadable count ends this lookup with a "server
         // error" line, and FineBlack is still set so that completion is not blocked.
         if (result.indexOf("GROSSO ERRORE<", 0) >= 0 | NumBlackWhiteint == -1) {
            Risposta.setVisibility(View.VISIBLE);
            Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=#FF0000>Errore Server<br>"));
            FineBlack = true;
            CompletionChecker Complete = new CompletionChecker();
            Complete.open();
            return;
         }
         rispostaBlack.setVisibility(View.VISIBLE);
         // A count of zero shows a green "no reports" block and ends the lookup without parsing
         // entries.
         if (NumBlackWhiteint == 0) {
            rispostaBlack.setText(Html.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font><small><b><br><font color=#00C000>NESSUNA SEGNALAZIONE"));
            rispostaBlackHTML += "<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";
            rispostaBlackHTML += "<br><font color=#00C000>NESSUNA SEGNALAZIONE</font>";
            FineBlack = true;
            CompletionChecker Complete = new CompletionChecker();
            Complete.open();
            return;
         }

         rispostaBlack.setText(Html.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font>"));
         rispostaBlackHTML += "<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";
         int lungo = NumBlackWhiteint;
         StartPos = 0;
         String dataInserimento = "", WHITE = "", BLACK = "", NOTE = "";
         // Reads one entry per count, each field searched after the previous one so entries are
         // read in reply order; a field whose label or closing br is missing gives an empty value.
         // Example: a count of 2 runs this loop twice and numbers the blocks 1 and 2.
         for (int i = 1; i < lungo + 1; i ++) {
            // The added offsets are label lengths: 21 for the insertion-date label with its
            // leading br, 15 for each flag label with its leading br, 5 for "Note:", 10 for "Nome
            // Ente:" and for the br plus "Tutti:".
            StartPos = result.indexOf("<br>Data Inserimento:", StartPos) + 21;
            EndPos = result.indexOf("<br>", StartPos);
            if (StartPos > 21 & EndPos > StartPos) { dataInserimento = result.substring(StartPos, EndPos).trim(); } else { dataInserimento = ""; }

            StartPos = result.indexOf("<br>Flag White:", StartPos) + 15;
            EndPos = result.indexOf("<br>", StartPos);
            if (StartPos > 15 & EndPos > StartPos) { WHITE = result.substring(StartPos, EndPos).trim(); } else { WHITE = ""; }

            StartPos = result.indexOf("<br>Flag Black:", StartPos) + 15;
            EndPos = result.indexOf("<br>", StartPos);
            if (StartPos > 15 & EndPos > StartPos) { BLACK = result.substring(StartPos, EndPos).trim(); } else { BLACK = ""; }
               
            StartPos = result.indexOf("Note:", StartPos) + 5;
            EndPos = result.indexOf("<br>", StartPos);
            if (StartPos > 5 & EndPos > StartPos) { NOTE = result.substring(StartPos, EndPos).trim(); } else { NOTE = ""; }

            StartPos = result.indexOf("Nome Ente:", StartPos) + 10;
            EndPos = result.indexOf("<br>", StartPos);
            if (StartPos > 10 & EndPos > StartPos) { result.substring(StartPos, EndPos).trim(); }

            StartPos = result.indexOf("<br>Tutti:", StartPos) + 10;
            EndPos = result.indexOf("<br>", StartPos);
            if (StartPos > 10 & EndPos > StartPos) { result.substring(StartPos, EndPos).trim(); }
            
            // Entry numbers are shown only when more than one entry came back.
            if (lungo > 1) { 
               rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#69981E>Dato n\u00b0" + i + "<big>"));
               rispostaBlackHTML += "<br><font size 3 color=#69981E>Dato n\u00b0" + i + "</font>";
            }
            // A flag value of "1" means the plate is in that list; an entry can carry both flags
            // and then shows both blocks, each with the same note and date.
            if (WHITE.equals("1")) {
               rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#32AFF8>PRESENTE IN WHITE LIST<big>"));
               rispostaBlackHTML += "<br><font size 3 color=#32AFF8>PRESENTE IN WHITE LIST</font>";
               if (NOTE != "") { 
                  rispostaBlack.append(Html.fromHtml("<br></b>Note: <b>" + NOTE));
                  rispostaBlackHTML += "<br>Note: " + NOTE;
               }
               if (dataInserimento != "") {
                  rispostaBlack.append(Html.fromHtml("<br></b>Data Registrazione: <b>" + dataInserimento));
                  rispostaBlackHTML += "<br>Data Registrazione: " + dataInserimento;
               }
            }
            if (BLACK.equals("1")) {
               rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#FF0000>PRESENTE IN BLACK LIST<big>"));
               rispostaBlackHTML += "<br><font size 3 color=#FF0000>PRESENTE IN BLACK LIST</font>";
               if (NOTE != "") {
                  rispostaBlack.append(Html.fromHtml("<br></b>Note: <b>" + NOTE));
                  rispostaBlackHTML += "<br>Note: " + NOTE;
               }
               if (dataInserimento != "") {
                  rispostaBlack.append(Html.fromHtml("<br></b>Data Registrazione: <b>" + dataInserimento));
                  rispostaBlackHTML += "<br>Data Registrazione: " + dataInserimento;
               }
               // Any black-list hit sets Allarme, which makes completion play the alert sound and
               // vibrate when those options are on, and keeps the plate keyboard closed.
               Allarme = true;
            }
   
         }
                  
         // After the last entry the lookup is marked done, so completion can fire once the other
         // lookups are done too.
         FineBlack = true;
         CompletionChecker Complete = new CompletionChecker();
         Complete.open();
         return;
      }
   }
   
   public class GeocodeTask extends AsyncTask<String, Void, String> {
      @Override
      protected String doInBackground(String... arg0) {
         // Reverse-geocodes the latest stored position in the default locale on the background
         // thread; an IOException or an empty result leaves IndirizzoCompleto as it was, which is
         // empty after the search click cleared it.
         Geocoder geocoder = new Geocoder(context, Locale.getDefault());
         List<Address> addresses = null;
         try {
            addresses = geocoder.getFromLocation(Latitudine, Longitidine, 1);
         } catch (IOException e) { }
         if (null != addresses && addresses.size() > 0) {
            Address address = addresses.get(0);
            // Only the first address line of the single requested result is kept.
            IndirizzoCompleto = address.getAddressLine(0);
         }
         return null;
      }
      /**
       * Runs on the UI thread after doInBackground; it only marks geocoding done and checks
       * completion, because the address was already stored in the static field.
       */
      protected void onPostExecute(String result) {
         FineLocalizzazione = true;
         CompletionChecker Complete = new CompletionChecker();
         Complete.open();
      }
   }

   /**
    * Shares the PDF written for the current plate from the CartellaPdf directory; the file name is
    * the plate plus "_Slovenia.pdf", matching generatePDF. A missing file shows a message and
    * clears FlagFilePDFcreato, so the next share regenerates it.
    */
   private void CondividiPDF() {
      File rootPath = new CartellaPdf().Directory(Web_Esteri_Slovenia.this);
      final File pdfFile = new File(rootPath + "/" + targa1 + "_Slovenia.pdf");
      if (!pdfFile.exists()) {
         Toast.makeText(getApplicationContext(), "FILE .pdf non trovato", Toast.LENGTH_LONG).show();
         FlagFilePDFcreato = false;
      } else {
         Intent share = null;
         // From Android N a file path cannot be passed in a shared intent, so the file goes
         // through a FileProvider content URI with the package name plus ".provider" as authority,
         // together with a read grant for the receiving app.
         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            share = new Intent(Intent.ACTION_SEND);
            Uri FileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", pdfFile);
            share.setType("application/pdf");
            share.putExtra(Intent.EXTRA_STREAM, FileUri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share = Intent.createChooser(share, "Condividi");
            // The chooser intent is started with the new-task flag added to it.
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         } else {
            share = new Intent(Intent.ACTION_SEND);
            share.setType("application/pdf");
            // Before Android N a plain file URI is shared directly, with no provider or permission
            // grant.
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdfFile));
            share = Intent.createChooser(share, "Condividi");
         }
         startActivity(share);
      }
   }

   /**
    * Writes the PDF for the current plate with iText: logo, three centred title lines, then the
    * vehicle HTML and the list HTML through HTMLWorker, each block only when not empty. A file
    * with the same name is overwritten. It then either shares the file or shows where it was
    * saved, depending on flagCondividi.
    */
   private void generatePDF() {
      Document doc = new Document();
      File rootPath = new CartellaPdf().Directory(Web_Esteri_Slovenia.this);
      OutputStream file = null;
      try {
         file = new FileOutputStream(new File(rootPath, targa1 + "_Slovenia.pdf"));
         PdfWriter writer = PdfWriter.getInstance(doc, file);
         doc.open();
         HTMLWorker htmlWorker = new HTMLWorker(doc);
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         // The logo resource is decoded to a bitmap and compressed to PNG bytes, because iText
         // builds its Image from encoded image data and not from an Android Bitmap.
         Bitmap bitmap = BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.logo);
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
         Image myImg = Image.getInstance(stream.toByteArray());
         myImg.setAlignment(Image.MIDDLE);
         doc.add(myImg);
         htmlWorker.parse(new StringReader("<br><DIV ALIGN=CENTER><b><body bgcolor=#0000FF><font size=7 color=#808000>Targ@link</font></DIV></b>"));
         htmlWorker.parse(new StringReader("<br><DIV ALIGN=CENTER><b><font size=5 color=#559AD5>CONTROLLO VEICOLO ESTERO</font></DIV></b>"));
         htmlWorker.parse(new StringReader("<br><DIV ALIGN=CENTER><b><font size=5 color=#000000>Numero TARGA " + targa1 + " Slovenia</font></DIV></b>"));
         if (!rispostaWebHTML.equals("")) {
            htmlWorker.parse(new StringReader(rispostaWebHTML));
            htmlWorker.parse(new StringReader("<br>"));
         }
         if (!rispostaBlackHTML.equals("")) {
            htmlWorker.parse(new StringReader(rispostaBlackHTML));
            htmlWorker.parse(new StringReader("<br>"));
         }
         // The document must be closed before the stream, since closing the document is what
         // writes the pending PDF content to the file stream.
         doc.close();
         file.close();
         // The flag is set only after a successful write, so a failed export leaves a later share
         // trying to generate the file again.
         FlagFilePDFcreato = true;
         if (flagCondividi) {
            CondividiPDF();
         } else {
            toast = Toast.makeText(getApplicationContext(), "File salvato in: " + rootPath, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
         }
      } catch (Exception e) {
         // Closing is attempted on failure too; if the stream was never opened, file is null and
         // the resulting exception is swallowed by the inner catch.
         try {file.close();} catch (Exception e1) {}
         Toast.makeText(getApplicationContext(), "Errore nel salvare File .pdf", Toast.LENGTH_LONG).show();
      }
   }

   // Finishes the search once every lookup has completed
   public class CompletionChecker {
      /**
       * Called by every lookup when it finishes; it does the completion work only when all three
       * finish flags are true and it has not run yet for this search. Example: if the list lookup
       * ends first, FineBlack is true but Fine1 is false, so nothing happens until the last lookup
       * calls in. All callers run on the UI thread, so the flags are read and set in order.
       */
      public void open() {
         if(FineBlack & Fine1 & FineLocalizzazione & !fattotutto) {
            // Setting fattotutto first makes later calls for the same search do nothing, so the
            // dialog is dismissed and the record saved once.
            fattotutto = true;
            pDialog1.dismiss();
            buttonCopia.setVisibility(View.VISIBLE);
            ExportPdf.setVisibility(View.VISIBLE);
            targa.requestFocus();
            mCustomKeyboard.hideCustomKeyboard();
            numeriCustomKeyboard.hideCustomKeyboard();
            // With the keyboard-in-front option on and no black-list hit, focus goes back to the
            // plate field with its keyboard open, ready for the next plate.
            if(Configurazione.TastieraPrimoPiano & !Allarme) { targa.requestFocus(); mCustomKeyboard.showCustomKeyboard(targa); }
            // The alert sound plays only on a black-list hit; the player releases itself when
            // playback ends.
            if(Configurazione.CntrSuona & Allarme) { MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.alert);
               mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer m) { m.release(); } });
               mp.start(); }
            // The vibration pattern is played once, since a repeat index of -1 means no repeat.
            if(Configurazione.CntrVibra & Allarme) { Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE); long[] pattern = {0, 500, 550, 600}; vibrator.vibrate(pattern, -1); }
            // Stores one record per search: the plate with " Slovenia", the current date as
            // dd/MM/yyyy and time as HH:mm, the geocoded address, and both HTML result blocks
            // joined by a line break.
            if (!DatiSalvatiDataBase) {
               DatiSalvatiDataBase = true;
               Date currentTime = Calendar.getInstance().getTime();
               String DateNow = new SimpleDateFormat("dd/MM/yyyy").format(currentTime);
               String TimeNow = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
               String dati = rispostaWebHTML + "<br>" + rispostaBlackHTML;
               com.calmevio.targafree.ControlliDb DataBase = new com.calmevio.targafree.ControlliDb(getApplicationContext());
               DataBase.open();
               DataBase.insertControllo(targa1 + " Slovenia", "", DateNow, TimeNow, IndirizzoCompleto, dati);
               DataBase.close();
            }
         }
      }
   }
   
   private static void trustAllHttpsCertificates() throws KeyManagementException, NoSuchAlgorithmException {
      final javax.net.ssl.TrustManager[] trustAllCerts = new TrustManager[1];
      TrustManager tm = new TrustAllManager();
      trustAllCerts[0] = tm;
      SSLContext sc = SSLContext.getInstance("SSL");
      sc.init(null, trustAllCerts, null);
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
   }
   
   public static class TrustAllManager implements javax.net.ssl.TrustManager, javax.net.ssl.X509TrustManager {
      public void checkClientTrusted(X509Certificate[] arg0, String arg1) { }
      /**
       * Rejects an empty chain or auth type with IllegalArgumentException, accepts only the four
       * listed key-exchange types, checks that the leaf certificate is within its validity dates,
       * and then passes the chain to the platform default trust manager, which throws if it does
       * not accept it.
       */
      public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
         if (x509Certificates == null || x509Certificates.length == 0) {
            throw new IllegalArgumentException("Certificate is null or empty");
         }
         if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException("Authtype is null or empty");
         }
         if(authType.equalsIgnoreCase("ECDHE_RSA") || authType.equalsIgnoreCase("ECDHE_ECDSA") || authType.equalsIgnoreCase("RSA") || authType.equalsIgnoreCase("ECDSA")) {
            try {
               x509Certificates[0].checkValidity();
            } catch (Exception e) {
               throw new CertificateException("Certificate is not valid or trusted");
            }
            platformTrustManager().checkServerTrusted(x509Certificates, authType);
         } else {
            throw new CertificateException("Certificate is not trust");
         }
      }
      /**
       * Builds a TrustManagerFactory with the default algorithm and a null KeyStore, which loads
       * the system's default trust store, and returns its first X509TrustManager; any setup error
       * or the absence of one becomes a CertificateException.
       */
      private static X509TrustManager platformTrustManager() throws CertificateException {
         try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager t : tmf.getTrustManagers()) {
               if (t instanceof X509TrustManager) { return (X509TrustManager) t; }
            }
         } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
         }
         throw new CertificateException("No default trust manager available");
      }
      public boolean isServerTrusted(X509Certificate[] arg0) { return true; }
      public boolean isClientTrusted(X509Certificate[] arg0) { return true; }
      public X509Certificate[] getAcceptedIssuers() { return null; }
   }

   // Loads the search page to read the form's execution UUID
   public class SessionTask extends AsyncTask<String, Void, String> {
      /**
       * HTTP status of the search-page GET; only 200 goes on to the form post.
       */
      int code = 0;
      @Override
      protected String doInBackground(String... postdata) {
         try {
            URL url = new URL("http://e-uprava.gov.si/javne-evidence/motorna-vozila.html") ;
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Host", "e-uprava.gov.si");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:58.0) Gecko/20100101 Firefox/58.0");
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            connection.setRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Connection", "keep-alive");

            code = connection.getResponseCode();            
            Reader streamReader = null;
            if ("gzip".equals(connection.getContentEncoding())) {
               streamReader = new InputStreamReader(new GZIPInputStream(connection.getInputStream()));
            } else {
               streamReader = new InputStreamReader(connection.getInputStream());
            }
            StringBuilder sb = new StringBuilder();
            int byteRead;
            while ((byteRead = streamReader.read()) != -1) { sb.append((char) byteRead); }            
            streamReader.close(); connection.disconnect();
            return sb.toString();
         } catch (Exception e) {
            return ">GROSSO ERRORE<" + e;
         }
      }
      @Override
      protected void onPostExecute(String result) {
         // Two copies are made: the uppercase one for finding labels and one that keeps the
         // original case, because the UUID value must be sent back exactly as the page gave it.
         String datiPagina = result.replaceAll("[\"]", "").replaceAll("[\\r\\n\\t]", " ").replaceAll(" {2,}", " ");
         String datiMaiuscolo = datiPagina.toUpperCase();
         if (code == 200) {
            // With quotes removed, the hidden input reads like "NAME=MGNLMODELEXECUTIONUUID
            // VALUE=" followed by the value and "/>"; 29 is the length of the searched label, so a
            // missing label gives 28 and fails the "> 29" test.
            int StartPos_1 = datiMaiuscolo.indexOf("MGNLMODELEXECUTIONUUID VALUE=") + 29;
            int EndPos_1 = datiMaiuscolo.indexOf("/>", StartPos_1);
            // Positions found in the uppercase copy are used on the original-case copy, which
            // works as long as uppercasing keeps the page length unchanged; if the UUID is not
            // found, ExecutionUUID keeps whatever value it held before and the post is still sent.
            if (StartPos_1 > 29 & EndPos_1 > StartPos_1) { ExecutionUUID = datiPagina.substring(StartPos_1, EndPos_1).trim(); }
            SearchTask searching = new SearchTask();
            searching.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         } else {
            Risposta.setVisibility(View.VISIBLE);
            Risposta.append(Html.fromHtml("<b><font color=#FF0000>Servizio non disponibile<br>"));
            // On failure the vehicle lookup ends here, so Fine1 is set here and not by a later
            // task.
            Fine1 = true;
            CompletionChecker Complete = new CompletionChecker();
            Complete.open();
         }
      }
   }

   @SuppressLint("SourceLockedOrientationActivity")
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.web_esteri_slovenia);
      // The screen is locked to portrait; keeping it on depends on the AttivoDisplay option.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      if (Configurazione.AttivoDisplay) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
      
      Latitudine = 0.0;
      Longitidine = 0.0;
      FrameTarga = (FrameLayout) findViewById(R.id.FrameTarga);
      ExportPdf = (Button) findViewById(R.id.buttonPdf);
      buttonCopia = (Button) findViewById(R.id.buttonCopia);
      Ricerca = (Button) findViewById(R.id.ricerca);
      help = (Button) findViewById(R.id.help);
      Risposta = (TextView) findViewById(R.id.risposta);
      TargaRiferimento = (TextView) findViewById(R.id.TargaRiferimento);
      rispostaWeb = (EditText) findViewById(R.id.rispostaWeb);
      rispostaBlack = (EditText) findViewById(R.id.rispostaBlack);
      targa = (EditText) findViewById(R.id.targa);
      cartacircolazione = (EditText) findViewById(R.id.cartacircolazione);
      tipoCdC = (Spinner) findViewById(R.id.tipoCdC);

      // Card type choices shown in the spinner; the search click maps each one to the numeric code
      // the form expects.
      ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new String[] {"B", "BI", "BM", "P", "PI", "PM"});
      tipoCdC.setAdapter(spinnerArrayAdapter);
      tipoCdC.setBackgroundResource(R.drawable.editlostfocus4);
      tipoCdC.setFocusableInTouchMode(true);
      // The spinner gets focusable-in-touch-mode set first and is then made not focusable.
      tipoCdC.setFocusable(false);
      
      FrameTarga.setVisibility(View.GONE);
      buttonCopia.setVisibility(View.GONE);
      ExportPdf.setVisibility(View.GONE);
      rispostaWeb.setBackgroundColor(Color.TRANSPARENT);
      rispostaWeb.setTextColor(Color.BLACK);
      rispostaWeb.setVisibility(View.GONE);
      rispostaBlack.setBackgroundColor(Color.TRANSPARENT);
      rispostaBlack.setTextColor(Color.BLACK);
      rispostaBlack.setVisibility(View.GONE);

      // Both custom keyboards are tied to the search button as well as to their field.
      mCustomKeyboard = new CustomKeyboard(this , R.id.keyboardview, R.xml.keytarga);
      mCustomKeyboard.registerEditText(R.id.targa);
      mCustomKeyboard.registerRiceraButton(Ricerca);

      numeriCustomKeyboard = new CustomKeyboard(this , R.id.keyboardview1, R.xml.keynumerica);
      numeriCustomKeyboard.registerEditText(R.id.cartacircolazione);
      numeriCustomKeyboard.registerRiceraButton(Ricerca);

      // Both fields allow at most 17 characters and use the shared filter; the length filter runs
      // first, then the letter-and-digit filter.
      targa.setFilters(new InputFilter[] { new InputFilter.LengthFilter(17), filter });
      cartacircolazione.setFilters(new InputFilter[] { new InputFilter.LengthFilter(17), filter });

      targa.requestFocus();
      targa.setBackgroundResource(R.drawable.editgotfocus);
      targa.setTextColor(Color.BLACK);
      targa.setSingleLine(true);
      targa.setLines(1);
      targa.setHint("Targa");
      targa.setHintTextColor(Color.LTGRAY);
      cartacircolazione.setHint("n\u00b0 CdC");
      cartacircolazione.setHintTextColor(Color.LTGRAY);
      mCustomKeyboard.showCustomKeyboard(targa);
      targa.requestFocus();
      
      // Each edit vibrates briefly and resets the text style; when the text is not fully uppercase
      // it is set again in uppercase, which calls this watcher once more, and that second pass
      // finds the text unchanged so it stops there.
      targa.addTextChangedListener(new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(12);
            targa.setTextColor(Color.BLACK);
            targa.setTypeface(null, Typeface.NORMAL);
            String currentText = s.toString();
            int cursorIndex = targa.getSelectionStart();
            if (!currentText.equals(currentText.toUpperCase())) {
                currentText = currentText.toUpperCase();
                targa.setText(currentText);
            }
            // setText moves the caret, so it is put back at the position saved before the text was
            // replaced.
            targa.setSelection(cursorIndex);
         }
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
         public void onTextChanged(CharSequence s, int start, int before, int count) {}
      });

      targa.setOnFocusChangeListener(new OnFocusChangeListener() {
         @Override
         public void onFocusChange(View v, boolean hasFocus) {
            // On focus the system keyboard is hidden and the custom plate keyboard shown, the
            // numeric one closed, and the search button made unfocusable.
            if (hasFocus) {
               Avvio = true;
               targa.setBackgroundResource(R.drawable.editgotfocus);
               targa.setTextColor(Color.BLACK);
               Ricerca.setFocusable(false);
               Ricerca.setFocusableInTouchMode(false);
               InputMethodManager lManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
               lManager.hideSoftInputFromWindow(targa.getWindowToken(), 0);
               mCustomKeyboard.showCustomKeyboard(targa);
               numeriCustomKeyboard.hideCustomKeyboard();
            } else {
               targa.setBackgroundResource(R.drawable.editlostfocus);
               targa.setTextColor(Color.WHITE);
               mCustomKeyboard.hideCustomKeyboard();
               mCustomKeyboard.hideCustomKeyboard();
            }
         }
      });

      cartacircolazione.addTextChangedListener(new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(12);
            cartacircolazione.setTextColor(Color.BLACK);
            cartacircolazione.setTypeface(null, Typeface.NORMAL);
            String currentText = s.toString();
            int cursorIndex = cartacircolazione.getSelectionStart();
            if (!currentText.equals(currentText.toUpperCase())) {
                currentText = currentText.toUpperCase();
                cartacircolazione.setText(currentText);
            }
            cartacircolazione.setSelection(cursorIndex);
         }
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
         public void onTextChanged(CharSequence s, int start, int before, int count) {}
      });

      cartacircolazione.setOnFocusChangeListener(new OnFocusChangeListener() {
         @Override
         public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
               Avvio = true;
               cartacircolazione.setBackgroundResource(R.drawable.editgotfocus);
               cartacircolazione.setTextColor(Color.BLACK);
               Ricerca.setFocusable(false);
               Ricerca.setFocusableInTouchMode(false);
               InputMethodManager lManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
               lManager.hideSoftInputFromWindow(cartacircolazione.getWindowToken(), 0);
               numeriCustomKeyboard.showCustomKeyboard(cartacircolazione);
            } else {
               cartacircolazione.setBackgroundResource(R.drawable.editlostfocus);
               cartacircolazione.setTextColor(Color.WHITE);
               numeriCustomKeyboard.hideCustomKeyboard();
            }
            // The plate keyboard is hidden on every focus change of the card field, whether focus
            // was gained or lost.
            mCustomKeyboard.hideCustomKeyboard();
         }
      });

      TargaRiferimento.setOnClickListener(new View.OnClickListener() {
         String CopyText;
         @Override
         public void onClick(View view) {
            // Copies the shown plate, with spaces removed, to the clipboard; if the plate field is
            // empty it also refills both fields with the last searched plate and card number, so
            // the same search can be run again.
            CopyText = TargaRiferimento.getText().toString().replace(" ", "");
            if (targa.length() == 0) {
               targa.setText(CopyText);
               int offset = targa.getText().length();
               targa.setSelection(offset);
               cartacircolazione.setText(cartacircolazione1);
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Clip", CopyText);
            toast = Toast.makeText(getApplicationContext(), "Targa copiata negli appunti", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 220);
            toast.show();
            clipboard.setPrimaryClip(clip);
         }
      });

      buttonCopia.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Builds a plain-text summary from the visible result fields, so the copied text
            // matches what is on screen, not the HTML copies.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            String web = "CONTROLLO VEICOLO ESTERO by Targ@link";
            web += "\n\n";
            web += "STATO: SLOVENIA";
            web += "\n\n";
            web += "TARGA " + targa1;
            web += "\n\n";
            if (!rispostaWeb.getText().toString().equals("")) { web += rispostaWeb.getText().toString() + "\n\n"; }
            if (!rispostaBlack.getText().toString().equals("")) { web += rispostaBlack.getText().toString() + "\n\n"; }
            web += "\n\n by Targ@link";
            ClipData clip = ClipData.newPlainText("Clip", web);
            toast = Toast.makeText(getApplicationContext(), "Dati copiati negli appunti", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 220);
            toast.show();
            clipboard.setPrimaryClip(clip);
         }
      });

      // Opens a save-or-share dialog; save always rewrites the PDF, while share writes it only
      // when it has not been written yet for this search and otherwise shares the existing file.
      ExportPdf.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View arg0) {
            View view = LayoutInflater.from(Web_Esteri_Slovenia.this).inflate(R.layout.condividi, null);
            Button Salvapdf = (Button) view.findViewById(R.id.salvapdf);
            Button Condividipdf = (Button) view.findViewById(R.id.condividipdf);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Web_Esteri_Slovenia.this);
            alertDialogBuilder.setTitle("Salva il File o Condividilo");
            alertDialogBuilder.setView(view);
            alertDialogBuilder.setCancelable(true);
            final AlertDialog condividiAlertDialog = alertDialogBuilder.create();
            condividiAlertDialog.show();
            Salvapdf.setOnClickListener(new Button.OnClickListener() {
               public void onClick(View v) {
                  condividiAlertDialog.dismiss();
                  flagCondividi = false;
                  generatePDF();
               }
            });
            Condividipdf.setOnClickListener(new Button.OnClickListener() {
               @Override
               public void onClick(View v) {
                  if (!FlagFilePDFcreato) { flagCondividi = true; generatePDF();
                  } else { CondividiPDF(); }
                  condividiAlertDialog.dismiss();
               }
            });
         }
      });

      help.setOnClickListener(new View.OnClickListener() {
         public void onClick(View arg0) {
            // Shows a help dialog with the Slovenian registration-card image; its OK button only
            // closes it.
            final Dialog tutor = new Dialog(context);
            tutor.requestWindowFeature(Window.FEATURE_NO_TITLE);
            tutor.setContentView(R.layout.help);
            tutor.setCancelable(true);
            tutor.show();
            Button ok = (Button) tutor.findViewById(R.id.ok);
            ImageView imageView = (ImageView) tutor.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.schedaslovenia);
            ok.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View arg0) {
                  tutor.dismiss();
               }
            });
         }
      });

      Ricerca.setOnClickListener(new View.OnClickListener() {
         public void onClick(View arg0) {
            // Clears all per-search state and hides every result view first, so that nothing from
            // the previous search is shown, exported or stored with the new one.
            rispostaBlackHTML = "";
            rispostaWebHTML = "";
            IndirizzoCompleto = "";
            Allarme = false;
            fattotutto = false;
            DatiSalvatiDataBase = false;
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

            InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            lManager.hideSoftInputFromWindow(targa.getWindowToken(), 0);
            mCustomKeyboard.hideCustomKeyboard();
            numeriCustomKeyboard.hideCustomKeyboard();

            // The inputs are captured into static fields before the input fields are cleared
            // further down, and the tasks read only these copies.
            targa1 = targa.getText().toString().trim();
            cartacircolazione1 = cartacircolazione.getText().toString().trim();

            // Vehicle registration document type codes used by the search form
            if (tipoCdC.getSelectedItem().toString().equals("B")) { tipoCdC1 = "101"; }
            if (tipoCdC.getSelectedItem().toString().equals("BI")) { tipoCdC1 = "102"; }
            if (tipoCdC.getSelectedItem().toString().equals("BM")) { tipoCdC1 = "103"; }
            if (tipoCdC.getSelectedItem().toString().equals("P")) { tipoCdC1 = "33"; }
            if (tipoCdC.getSelectedItem().toString().equals("PI")) { tipoCdC1 = "35"; }
            if (tipoCdC.getSelectedItem().toString().equals("PM")) { tipoCdC1 = "36"; }
            
            // Plate and card number each need at least 4 characters; on failure the matching
            // keyboard reopens and no task starts, so no finish flag is changed.
            if (targa.getText().length() < 4) {
               toast = Toast.makeText(getApplicationContext(), "Inserire Targa", Toast.LENGTH_SHORT);
               toast.setGravity(Gravity.TOP, 0, 200);
               toast.show();
               mCustomKeyboard.showCustomKeyboard(targa);
               targa.requestFocus();
               return;
            }

            if (cartacircolazione.getText().length() < 4) {
               toast = Toast.makeText(getApplicationContext(), "Inserire Numero Carta Circolazione", Toast.LENGTH_SHORT);
               toast.setGravity(Gravity.TOP, 0, 200);
               toast.show();
               numeriCustomKeyboard.showCustomKeyboard(cartacircolazione);
               cartacircolazione.requestFocus();
               return;
            }
            
            // The progress dialog is cancelable; cancelling only hides it, the tasks keep running
            // and completion still dismisses it.
            pDialog1 = new ProgressDialog(Web_Esteri_Slovenia.this, R.style.CustomDialog);
            pDialog1.setMessage("Attendere...");
            pDialog1.setIndeterminate(false);
            pDialog1.setCancelable(true);
            pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            pDialog1.show();

            // The input fields are emptied and the searched plate is shown in the reference frame,
            // where a tap can copy it or bring it back.
            targa.setText("");
            cartacircolazione.setText("");
            FrameTarga.setVisibility(View.VISIBLE);
            TargaRiferimento.setText(Html.fromHtml("<b>" + targa1));
            
            // Fine1 is cleared before the chain starts; the list and geocode lookups run only when
            // enabled, and a disabled one has its flag set to true right away so completion does
            // not wait for it. Example: with both disabled, completion waits only for Fine1.
            Fine1 = false;
            SessionTask session = new SessionTask();
            session.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (Configurazione.CntrBlackWhiteList) {
               FineBlack = false;
               BlackWhiteTask BlackWhite = new BlackWhiteTask();
               BlackWhite.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else { FineBlack = true; }

            
            if (Configurazione.CntrLocalizzazione) {
               FineLocalizzazione = false;
               // Geocoding starts now with whatever position has been stored so far, rather than
               // waiting for a new fix.
               GeocodeTask localizzazione = new GeocodeTask();
               localizzazione.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else { FineLocalizzazione = true; }

         }
      });
   }
   
   @Override
   public void onLocationChanged(Location location) {
      // Stores each new fix only while location is enabled in the configuration; GeocodeTask reads
      // the latest stored values.
      if(Configurazione.CntrLocalizzazione) {
         Latitudine = location.getLatitude();
         Longitidine = location.getLongitude();
      }
   }
   
   @Override
   public void onStatusChanged(String provider, int status, Bundle extras) { }

   @Override
   public void onProviderEnabled(String provider) { }
   
   @Override
   public void onProviderDisabled(String provider) {
      // When a provider is switched off and location is enabled, the system location settings
      // screen is opened.
      if(Configurazione.CntrLocalizzazione) {
         Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
         startActivity(settingsIntent);
      }
   }
   
   @SuppressLint("MissingPermission")
   @Override
   protected void onResume() {
      super.onResume();
      // With location enabled, the position is reset and updates are requested from GPS and
      // network providers with no minimum time or distance, so every change is delivered; without
      // the fine-location permission it returns before registering. The last known network
      // position seeds the fields at once.
      if(Configurazione.CntrLocalizzazione) {
         Latitudine = 0.0;
         Longitidine = 0.0;
         locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
         if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
         if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) { locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this); }
         if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) { locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this); }
         Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
         if (lastLocation != null) { onLocationChanged(lastLocation); }
      } else {
         // With location disabled, updates are removed; locationManager may still be null if it
         // was never created, and that exception is swallowed.
         try { locationManager.removeUpdates(this); } catch(Exception e) { }
      }
   }
   
   @Override
   protected void onPause() {
      super.onPause();
      // Updates stop whenever the screen is paused, and onResume registers them again.
      try {locationManager.removeUpdates(this);} catch (Exception e) {}
   }
   
   @Override
   public void onBackPressed() {
      // A first back press only closes any open custom keyboard; a back press with no keyboard
      // open stops location updates and closes the screen.
      if(mCustomKeyboard.isCustomKeyboardVisible() | numeriCustomKeyboard.isCustomKeyboardVisible()) {
         mCustomKeyboard.hideCustomKeyboard();
         numeriCustomKeyboard.hideCustomKeyboard();
      } else {
         try { locationManager.removeUpdates(this); } catch(Exception e) { }
         finish();
      }
   }
}
