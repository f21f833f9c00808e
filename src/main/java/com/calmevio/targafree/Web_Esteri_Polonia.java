/*
 * Looks up a vehicle registered in Poland from its plate, VIN and first-registration date by
 * scraping a public vehicle history website, optionally checks the plate against a black and white
 * list service and reverse-geocodes the device position, then shows, copies, exports to PDF and
 * stores the result. A search click resets state and starts SessioneTask, which fetches the start
 * page for session cookies and form tokens and then chains RevisioneTask to post the form and
 * parse the report, while BlackWhiteTask and Localizzazione run alongside when enabled. Each final
 * outcome of these tasks sets a completion flag and calls Completamento.open, which acts only once
 * all flags are set, so the last task to finish dismisses the progress dialog, raises any alarm
 * and saves the record. Search inputs, cookies and tokens sit in static fields read by the tasks,
 * while the on-screen text and the matching HTML strings for the PDF and database are built up in
 * instance fields.
 */
package com.calmevio.targafree;

import android.Manifest;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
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
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
 * Also registered as its own LocationListener: onResume subscribes it to location updates and
 * onPause and onBackPressed unsubscribe it, so Latitudine and Longitidine hold the newest fix
 * while the screen is active.
 */
public class Web_Esteri_Polonia extends Activity implements LocationListener {
	EditText targa;
	EditText telaio;
	FrameLayout FrameTarga;
	TextView TargaRiferimento;
	Button buttonCopia;
	Button Ricerca;
	Button help;
	Button ExportPdf;
	TextView Risposta;
	/**
	 * Result areas, one per section, each mirrored by an HTML string below; Completamento makes
	 * visible only those that received text.
	 */
	EditText rispostaWeb;
	EditText rispostaBlack;
	EditText rispostaAltriDati;
	EditText rispostaRevisione;
	EditText dataImmatricolazione;
	CustomKeyboard mCustomKeyboard;
	CustomKeyboard numeriCustomKeyboard;
	/**
	 * Created in the search handler and dismissed by Completamento; the completion flags start
	 * false and only all turn true after a search has started, so the dialog exists by then.
	 */
	ProgressDialog pDialog1;
	/**
	 * Search inputs as read by the last search click. They are static, so they outlive the
	 * activity instance and are still read by the tasks, the PDF name and the plate-recall click
	 * after the input fields are cleared.
	 */
	private static String targa1 = "";
	private static String telaio1 = "";
	private static String dataImmatricolazione1 = "";
	private static String dataImmatricolazione2 = "";
	/**
	 * Address line written by Localizzazione on a background thread and saved with the record;
	 * reset to empty at each search, so it stays empty when geocoding finds nothing.
	 */
	public static String IndirizzoCompleto = "";
	/**
	 * Coordinates reset to 0.0 in onCreate and onResume and updated by onLocationChanged;
	 * Localizzazione geocodes whatever they hold when it runs.
	 */
	public static Double Latitudine;
	public static Double Longitidine;
	/**
	 * Session cookies and form tokens scraped by SessioneTask and sent by RevisioneTask; when a
	 * marker is missing from a response the static field keeps the value it held before, since the
	 * search handler does not reset these four.
	 */
	private static String JSESSIONID = "";
	private static String dtCookie = "";
	private static String ViewState = "";
	private static String p_auth = "";
	private LocationManager locationManager;
	Toast toast;
	Configurazione glo = new Configurazione();
	final Context context = this;
	/**
	 * Completion flags: Fine1 for the report chain, Fine2 for a branch marked done as soon as the
	 * search starts, FineBlack for the list check and FineLocalizzazione for geocoding. fattotutto
	 * makes Completamento act once per search, Allarme turns on sound and vibration, flagCondividi
	 * tells generatePDF to share the file once written, and FlagFilePDFcreato records that this
	 * search's PDF exists.
	 */
	Boolean flagCondividi = false, FlagFilePDFcreato = false, FineBlack = false, Fine1 = false, Fine2 = false;
	Boolean Allarme = false, Avvio = false, fattotutto=false, DatiSalvatiDataBase=false;
	Boolean erroreServerDue=false;
	/**
	 * HTML copies of the result sections, grown alongside the on-screen text and used for the PDF
	 * and the database record; each is reset at every search.
	 */
	String rispostaBlackHTML="", rispostaWebHTML="", rispostaAltriDatiHTML="", rispostaRevisioneHTML="";
	/**
	 * Failed start-page fetches in the current search; SessioneTask retries while the count stays
	 * below 4.
	 */
	int TentativiSito1=0;
	Boolean FineLocalizzazione=false;
	int NumeroAttese;

	private static String ModelloVeicolo = "";
	private static String MarcaVeicolo2 = "";
	private static String NumeroCertRegistrazione = "";
	private static String DataRilascioCertRegistrazione = "";
	private static String DataScadenzaCertRegistrazione = "";
	private static String DataRicezioneaCertRegistrazione = "";
	private static String NumeroCdC = "";
	private static String DataRilascioCdC = "";
	private static String ROUTEID = "";
	private static String JSESSIONID_B = "";
	private static String requestId = "";
	private static String NumeroAdesivo = "";
	private static String DataRilascioAdesivo = "";
	private static String NumeroEtichette = "";
	private static String DataRilascioEtichette = "";
	private static String TS0cookie = "";

	/**
	 * Counts occurrences of toBeFound in mainString, overlaps included, by comparing character by
	 * character at every start position: contaParole("aa", "aaa") is 2. A needle longer than the
	 * text gives 0, and an empty needle matches at every position, giving length + 1. Used to know
	 * how many inspection entries the report lists.
	 */
	public int contaParole(String toBeFound, String mainString) {
		int count = 0;
		int i = 0, j = 0;
		int flag = 0;
		// the outer loop will loop through every character
		// of the mainString and inner loop will check for the
		// match of the word
		while (i <= mainString.length() - toBeFound.length()) {
			flag = 1;
			for (j = 0; j < toBeFound.length(); j++)
				if (mainString.charAt(i + j) == toBeFound.charAt(j))
					continue;
				else {
					flag = 0;
					break;
				}

			if (flag == 1)

				count++;
			// i moves on by one even after a match, which is why overlapping matches are all
			// counted.
			i++;
		}
		return count;
	}

	/**
	 * First step of the report lookup: a GET of the start page that captures the session cookies
	 * and the ViewState and p_auth tokens, then hands over to RevisioneTask. Any exception becomes
	 * a string carrying the >GROSSO ERRORE< marker, which onPostExecute tests for in place of a
	 * separate error channel.
	 */
	public class SessioneTask extends AsyncTask<String, Void, String> {
		/**
		 * HTTP status written on the background thread and read in onPostExecute; it stays 0 when
		 * the request fails before a response.
		 */
		int code = 0;

		@Override
		protected String doInBackground(String... urls) {
			// this runs on a background thread, so it can be used for long
			// running network or file I/O operations
			try {
				URL url = new URL("https://historiapojazdu.gov.pl/strona-glowna");
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setReadTimeout(15000 /* milliseconds */);
				urlConnection.setConnectTimeout(15000 /* milliseconds */);
				urlConnection.setRequestProperty("Host", "historiapojazdu.gov.pl");
				// Browser-like headers; gzip is requested, so the body is unwrapped below when the
				// server answers with that encoding.
				urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:56.0) Gecko/20100101 Firefox/56.0");
				urlConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				urlConnection.setRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
				urlConnection.setRequestProperty("Accept-Encoding", "gzip");
				urlConnection.setRequestProperty("Connection", "keep-alive");
				urlConnection.setRequestProperty("Upgrade-Insecure-Requests", "1");
				// Reading the headers opens the connection. If no Set-Cookie header comes back,
				// cookiesHeader is null and the toString below throws, which the catch turns into
				// the error marker and so into a retry.
				Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
				List<String> cookiesHeader = headerFields.get("Set-Cookie");

				// The cookie value runs from just after JSESSIONID= to the next semicolon in the
				// joined header list. When the name is absent indexOf gives -1, i becomes 10 and
				// the i > 11 test keeps the old value.
				int i = cookiesHeader.toString().indexOf("JSESSIONID=") + 11;
				int e = cookiesHeader.toString().indexOf(";", i);

				if (i > 11 & e > i) {
					JSESSIONID = cookiesHeader.toString().substring(i, e).trim();
				}

				// Same extraction for the 9-character dtCookie= name: a missing name gives i = 8,
				// which fails i > 9.
				i = cookiesHeader.toString().indexOf("dtCookie=") + 9;
				e = cookiesHeader.toString().indexOf(";", i);

				if (i > 9 & e > i) {
					dtCookie = cookiesHeader.toString().substring(i, e).trim();
				}

				// The status is read first; a status of 400 or more makes getInputStream throw,
				// which lands in the catch, while other non-200 answers are read and rejected in
				// onPostExecute.
				code = urlConnection.getResponseCode();
				InputStreamReader in;
				if ("gzip".equals(urlConnection.getContentEncoding())) { // check
																			// for
																			// gzip
																			// content-encoding
					GZIPInputStream gstream = new GZIPInputStream(urlConnection.getInputStream());
					in = new InputStreamReader(gstream);
				} else {
					in = new InputStreamReader(urlConnection.getInputStream());
				}
				int carattere;
				StringBuilder resultStringBuilder = new StringBuilder();
				// Reads one char at a time through a reader built without a charset, so the
				// platform default decodes the bytes.
				while ((carattere = in.read()) != -1) {
					resultStringBuilder.append((char) carattere);
				}
				in.close();
				urlConnection.disconnect();
				return resultStringBuilder.toString();

			} catch (Exception e) {
				// The exception text follows the marker; callers only look for the marker.
				return ">GROSSO ERRORE<" + e;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// this method will be running on UI thread

			if (result.indexOf("GROSSO ERRORE<") > -1) {

				// Four attempts in all: the first failure makes the count 1 and retries, the
				// fourth makes it 4 and reports the error. The count is reset by each search
				// click.
				TentativiSito1++;
				if (TentativiSito1 < 4) {
					SessioneTask sessioneTask = new SessioneTask();
					sessioneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					Risposta.setVisibility(View.VISIBLE);
					Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Errore Server<br>"));
					// Both report flags are set so Completamento can still finish once the other
					// tasks are done, even though no report arrived.
					Fine2 = true;
					Fine1 = true;
					Completamento fine = new Completamento();
					fine.open();
				}

			} else {

				if (code == 200) {

					// Quotes are removed first so attributes read value=... and the fixed markers
					// below match without quotes.
					result = result.replaceAll("[\"]", "");
					int indiceInizio;
					int indiceFine;

					// ViewState lies between the 28-character marker and the next autocomplete
					// attribute, trimmed; it is URL-encoded because it goes into the form body.
					indiceInizio = result.indexOf("javax.faces.ViewState value=", 0) + 28;
					indiceFine = result.indexOf("autocomplete", indiceInizio);
					if (indiceInizio > 28 & indiceFine > indiceInizio) {
						ViewState = result.substring(indiceInizio, indiceFine).trim();
					}
					try {
						ViewState = URLEncoder.encode(ViewState, "utf-8");
					} catch (UnsupportedEncodingException e1) {
					}

					// p_auth runs from after the 8-character ?p_auth= up to the next class
					// attribute and is URL-encoded for the query string of the form post.
					indiceInizio = result.indexOf("?p_auth=", 0) + 8;
					indiceFine = result.indexOf("class", indiceInizio);
					if (indiceInizio > 8 & indiceFine > indiceInizio) {
						p_auth = result.substring(indiceInizio, indiceFine).trim();
					}
					try {
						p_auth = URLEncoder.encode(p_auth, "utf-8");
					} catch (UnsupportedEncodingException e1) {
					}

					// The form post starts only after a 200 here, so it runs with the tokens just
					// captured, or with earlier ones when a marker was missing.
					RevisioneTask revisioneTask = new RevisioneTask();
					revisioneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					Risposta.setVisibility(View.VISIBLE);
					Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Servizio non disponibile<br>"));
					Fine2 = true;
					Fine1 = true;
					Completamento fine = new Completamento();
					fine.open();
				}
			}
		}
	}

	/**
	 * Second step: posts the search form with plate, VIN and registration date plus the captured
	 * ViewState to the report address carrying p_auth, and turns the returned HTML into the
	 * vehicle and inspection sections. Every outcome ends in Completamento.open.
	 */
	public class RevisioneTask extends AsyncTask<String, Void, String> {
		int code = 0;

		@Override
		protected String doInBackground(String... urls) {
			// this runs on a background thread, so it can be used for long
			// running network or file I/O operations
			String body = "_historiapojazduportlet_WAR_historiapojazduportlet_%3Aformularz=_historiapojazduportlet_WAR_historiapojazduportlet_%3Aformularz&javax.faces.encodedURL=https%3A%2F%2Fhistoriapojazdu.gov.pl%2Fstrona-glowna%3Fp_p_id%3Dhistoriapojazduportlet_WAR_historiapojazduportlet%26p_p_lifecycle%3D2%26p_p_state%3Dnormal%26p_p_mode%3Dview%26p_p_cacheability%3DcacheLevelPage%26p_p_col_id%3Dcolumn-1%26p_p_col_count%3D1%26_historiapojazduportlet_WAR_historiapojazduportlet__jsfBridgeAjax%3Dtrue%26_historiapojazduportlet_WAR_historiapojazduportlet__facesViewIdResource%3D%252Fviews%252Findex.xhtml&_historiapojazduportlet_WAR_historiapojazduportlet_%3Arej="
					+ targa1 + "&_historiapojazduportlet_WAR_historiapojazduportlet_%3Avin=" + telaio1 + "&_historiapojazduportlet_WAR_historiapojazduportlet_%3Adata=" + dataImmatricolazione1
					+ "&_historiapojazduportlet_WAR_historiapojazduportlet_%3AbtnSprawdz=Sprawd%C5%BA+pojazd+%C2%BB&javax.faces.ViewState=" + ViewState;
			// The body above is form-urlencoded text with targa1, telaio1 and
			// dataImmatricolazione1 inserted as read from the inputs, while ViewState was already
			// encoded by SessioneTask.
			try {
				// create connection
				URL url = new URL("https://historiapojazdu.gov.pl/strona-glowna/-/hipo/historiaPojazdu/cepik?p_auth=" + p_auth);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

				// set connection timeout and other parameters
				urlConnection.setReadTimeout(15000 /* milliseconds */);
				urlConnection.setConnectTimeout(15000 /* milliseconds */);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.addRequestProperty("Host", "historiapojazdu.gov.pl");
				urlConnection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:56.0) Gecko/20100101 Firefox/56.0");
				urlConnection.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				urlConnection.addRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
				urlConnection.addRequestProperty("Accept-Encoding", "gzip");
				urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConnection.addRequestProperty("Referer", "https://historiapojazdu.gov.pl/strona-glowna");
				urlConnection.addRequestProperty("Connection", "keep-alive");
				urlConnection.addRequestProperty("Upgrade-Insecure-Requests", "1");
				// The two cookies from SessioneTask tie this post to the session whose ViewState
				// is sent in the body.
				urlConnection.addRequestProperty("Cookie", "JSESSIONID=" + JSESSIONID + "; dtCookie=" + dtCookie);

				// The body is written with the default charset and the writer closed before the
				// response code is read.
				OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
				out.write(body);
				out.flush();
				out.close();

				code = urlConnection.getResponseCode();
				InputStreamReader in;
				if ("gzip".equals(urlConnection.getContentEncoding())) { // check
																			// for
																			// gzip
																			// content-encoding
					GZIPInputStream gstream = new GZIPInputStream(urlConnection.getInputStream());
					in = new InputStreamReader(gstream);
				} else {
					in = new InputStreamReader(urlConnection.getInputStream());
				}
				int carattere;
				StringBuilder resultStringBuilder = new StringBuilder();
				while ((carattere = in.read()) != -1) {
					resultStringBuilder.append((char) carattere);
				}
				in.close();
				urlConnection.disconnect();
				return resultStringBuilder.toString();

			} catch (Exception e) {
				return ">GROSSO ERRORE<" + e;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// this method will be running on UI thread

			if (result.indexOf("GROSSO ERRORE<", 0) > -1) {

				// A failed post is reported as the service being unavailable, with no retry, and
				// both report flags are set so completion can go on.
				Risposta.setVisibility(View.VISIBLE);
				Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Servizio attualmente non disponibile. Provare più tardi.<br>"));
				Fine2 = true;
				Fine1 = true;
				Completamento fine = new Completamento();
				fine.open();

			} else {
				if (code == 200) {

					String htmlDataStrippedAll = result;
					String DatiPulitiAll = "";
					// A } is put before every closing tag starting with </s, so once tags are
					// stripped each such element's text ends with }, the delimiter every lookup
					// below relies on: <span>Paliwo: </span> ends up as Paliwo: }.
					htmlDataStrippedAll = htmlDataStrippedAll.replaceAll("</s", "}</s");
					// Non-greedy removal of every tag; then line breaks and tabs become #, quotes
					// go, and runs of spaces or # shrink to one.
					htmlDataStrippedAll = htmlDataStrippedAll.replaceAll("\\<.*?\\>", "");
					htmlDataStrippedAll = htmlDataStrippedAll.replaceAll("[\\n\\t]", "#");
					htmlDataStrippedAll = htmlDataStrippedAll.replaceAll("[\"]", "");
					htmlDataStrippedAll = htmlDataStrippedAll.replaceAll(" {2,}", " ");
					htmlDataStrippedAll = htmlDataStrippedAll.replaceAll("#{2,}", "#");

					// The marker text means no vehicle matches the three inputs; this is shown as
					// not found and the search finishes with no sections.
					int Nv = htmlDataStrippedAll.indexOf("nie ma pojazdu", 0);
					if (Nv > -1) {
						Risposta.setVisibility(View.VISIBLE);
						Risposta.setText(Html.fromHtml("<b><font color=#FF0000>VEICOLO NON TROVATO<br>"));
						Fine2 = true;
						Fine1 = true;
						Completamento fine = new Completamento();
						fine.open();
					} else {

						// Inputs are cleared only when a report is found; the static copies keep
						// the values for display, the PDF name and the plate-recall click.
						targa.setText("");
						telaio.setText("");
						dataImmatricolazione.setText("");

						int indiceInizio;
						int indiceFine;
						String DatiPuliti = "";
						String DatiPuliti2 = "";
						String DatiPuliti3 = "";

						// The free report part runs from after the 16-character heading to the end
						// of Informacje}, the + 11 keeping that 11-character marker. If either
						// marker is missing DatiPulitiAll stays empty and every field below comes
						// out empty.
						indiceInizio = htmlDataStrippedAll.indexOf("Bezpłatny raport") + 16;
						indiceFine = htmlDataStrippedAll.indexOf("Informacje}", indiceInizio);
						if (indiceInizio > 16 & indiceFine > indiceInizio) {
							DatiPulitiAll = htmlDataStrippedAll.substring(indiceInizio, indiceFine + 11).trim();
						}

						// Each field is the trimmed text between its label and the next }. The
						// number added to indexOf is the label length, so a missing label gives
						// length − 1, which fails the > test and leaves the field empty. Commas in
						// the make become spaces.
						indiceInizio = DatiPulitiAll.indexOf("RAPORT O POJEŹDZIE") + 18;
						indiceFine = DatiPulitiAll.indexOf("}", indiceInizio);
						if (indiceInizio > 18 & indiceFine > indiceInizio) {
							DatiPuliti = DatiPulitiAll.substring(indiceInizio, indiceFine).trim();
							DatiPuliti = DatiPuliti.replaceAll(",", " ");
						}

						indiceInizio = DatiPulitiAll.indexOf("Rok produkcji:") + 14;
						indiceFine = DatiPulitiAll.indexOf("}", indiceInizio);
						if (indiceInizio > 14 & indiceFine > indiceInizio) {
							DatiPuliti2 = DatiPulitiAll.substring(indiceInizio, indiceFine).trim();
						}

						indiceInizio = DatiPulitiAll.indexOf("VIN:") + 4;
						indiceFine = DatiPulitiAll.indexOf("}", indiceInizio);
						if (indiceInizio > 4 & indiceFine > indiceInizio) {
							DatiPuliti3 = DatiPulitiAll.substring(indiceInizio, indiceFine).trim();
						}

						String marca = DatiPuliti;
						String annoProduzione = DatiPuliti2;
						String telaioSito = DatiPuliti3;

						DatiPuliti = "";
						// Polish status words are swapped for Italian ones by exact text; any
						// other wording is shown as the site sent it.
						indiceInizio = DatiPulitiAll.indexOf("Polisa OC:") + 10;
						indiceFine = DatiPulitiAll.indexOf("}", indiceInizio);
						if (indiceInizio > 10 & indiceFine > indiceInizio) {
							DatiPuliti = DatiPulitiAll.substring(indiceInizio, indiceFine).trim();
							DatiPuliti = DatiPuliti.replaceAll("aktualna", "valida");
						}

						String assicurazione = DatiPuliti;

						DatiPuliti = "";
						indiceInizio = DatiPulitiAll.indexOf("Badanie techniczne:") + 19;
						indiceFine = DatiPulitiAll.indexOf("}", indiceInizio);
						if (indiceInizio > 19 & indiceFine > indiceInizio) {
							DatiPuliti = DatiPulitiAll.substring(indiceInizio, indiceFine).trim();
							DatiPuliti = DatiPuliti.replaceAll("aktualne", "valida");
							DatiPuliti = DatiPuliti.replaceAll("brak informacji o ważnym badaniu technicznym", "nessuna informazione valida sulla revisione");
						}

						String revisione = DatiPuliti;

						DatiPuliti = "";
						// The odometer label is 37 characters; spaces are removed so a reading
						// split into digit groups shows as one number.
						indiceInizio = DatiPulitiAll.indexOf("Ostatni zarejestrowany stan licznika:") + 37;
						indiceFine = DatiPulitiAll.indexOf("}", indiceInizio);
						if (indiceInizio > 37 & indiceFine > indiceInizio) {
							DatiPuliti = DatiPulitiAll.substring(indiceInizio, indiceFine).trim();
							DatiPuliti = DatiPuliti.replaceAll(" ", "");
						}

						String contachilometri = DatiPuliti;

						DatiPuliti = "";
						indiceInizio = DatiPulitiAll.indexOf("Status rejestracji:") + 19;
						indiceFine = DatiPulitiAll.indexOf("}", indiceInizio);
						if (indiceInizio > 19 & indiceFine > indiceInizio) {
							DatiPuliti = DatiPulitiAll.substring(indiceInizio, indiceFine).trim();
							DatiPuliti = DatiPuliti.replaceAll("zarejestrowany", "registrato");
							DatiPuliti = DatiPuliti.replaceAll("nie posiada siedziby", "non registrato");
						}

						String statoVeicolo = DatiPuliti;

						// The technical part runs from Dane techniczne to the end marker, the + 11
						// keeping the first 11 of that marker's 19 characters. When either is
						// missing DatiPulitiAll becomes empty, which also empties the inspection
						// list below.
						indiceInizio = htmlDataStrippedAll.indexOf("Dane techniczne") + 15;
						indiceFine = htmlDataStrippedAll.indexOf("Minister Cyfryzacji", indiceInizio);
						if (indiceInizio > 15 & indiceFine > indiceInizio) {
							DatiPulitiAll = htmlDataStrippedAll.substring(indiceInizio, indiceFine + 11).trim();
						} else {
							DatiPulitiAll = "";
						}

						DatiPuliti = "";
						// Labels in this part include the } that closed the label element, so the
						// value is the text of the following element up to its own }.
						indiceInizio = DatiPulitiAll.indexOf("Pojemność silnika: }") + 20;
						indiceFine = DatiPulitiAll.indexOf("}", indiceInizio);
						if (indiceInizio > 20 & indiceFine > indiceInizio) {
							DatiPuliti = DatiPulitiAll.substring(indiceInizio, indiceFine).trim();
						}

						String cilindrata = DatiPuliti;

						DatiPuliti = "";
						indiceInizio = DatiPulitiAll.indexOf("Moc silnika: }") + 14;
						indiceFine = DatiPulitiAll.indexOf("}", indiceInizio);
						if (indiceInizio > 14 & indiceFine > indiceInizio) {
							DatiPuliti = DatiPulitiAll.substring(indiceInizio, indiceFine).trim();
						}

						String potenza = DatiPuliti;

						DatiPuliti = "";
						indiceInizio = DatiPulitiAll.indexOf("Paliwo: }") + 9;
						indiceFine = DatiPulitiAll.indexOf("}", indiceInizio);
						if (indiceInizio > 9 & indiceFine > indiceInizio) {
							DatiPuliti = DatiPulitiAll.substring(indiceInizio, indiceFine).trim();

							// Lowercased before each replacement, so the fuel always shows in
							// lower case. The longer benzyna phrase goes first; in the other order
							// the plain benzyna rule would leave benzina followed by the rest of
							// the Polish phrase.
							DatiPuliti = DatiPuliti.toLowerCase().replaceAll("olej napędowy", "diesel");
							DatiPuliti = DatiPuliti.toLowerCase().replaceAll("benzyna bezołowiowa", "benzina");
							DatiPuliti = DatiPuliti.toLowerCase().replaceAll("benzyna", "benzina");

						}

						String alimentazione = DatiPuliti;

						DatiPuliti = "";
						indiceInizio = DatiPulitiAll.indexOf("Liczba miejsc siedzących: }") + 27;
						indiceFine = DatiPulitiAll.indexOf("}", indiceInizio);
						if (indiceInizio > 27 & indiceFine > indiceInizio) {
							DatiPuliti = DatiPulitiAll.substring(indiceInizio, indiceFine).trim();
						}

						String postiSedere = DatiPuliti;

						DatiPuliti = "";
						indiceInizio = DatiPulitiAll.indexOf("Masa własna pojazdu: }") + 22;
						indiceFine = DatiPulitiAll.indexOf("}", indiceInizio);
						if (indiceInizio > 22 & indiceFine > indiceInizio) {
							DatiPuliti = DatiPulitiAll.substring(indiceInizio, indiceFine).trim();
						}

						String massaVeicolo = DatiPuliti;

						DatiPuliti = "";
						indiceInizio = DatiPulitiAll.indexOf("przyczepy z hamulcem: }") + 23;
						indiceFine = DatiPulitiAll.indexOf("}", indiceInizio);
						if (indiceInizio > 23 & indiceFine > indiceInizio) {
							DatiPuliti = DatiPulitiAll.substring(indiceInizio, indiceFine).trim();
						}

						String massaRimorchiabile = DatiPuliti;

						DatiPuliti = "";
						indiceInizio = DatiPulitiAll.indexOf("Data wydania aktualnego dowodu rejestracyjnego: }") + 49;
						indiceFine = DatiPulitiAll.indexOf("}", indiceInizio);
						if (indiceInizio > 49 & indiceFine > indiceInizio) {
							DatiPuliti = DatiPulitiAll.substring(indiceInizio, indiceFine).trim();
							// Dates are shown with slashes in place of the site's dots, e.g.
							// 01.02.2015 becomes 01/02/2015.
							DatiPuliti = DatiPuliti.replaceAll("[.]", "/");
						}

						String dataRegistrazioneCertificato = DatiPuliti;

						DatiPuliti = "";
						indiceInizio = DatiPulitiAll.indexOf("Data wydania karty pojazdu: }") + 29;
						indiceFine = DatiPulitiAll.indexOf("}", indiceInizio);
						if (indiceInizio > 29 & indiceFine > indiceInizio) {
							DatiPuliti = DatiPulitiAll.substring(indiceInizio, indiceFine).trim();
							DatiPuliti = DatiPuliti.replaceAll("[.]", "/");
						}

						String dataEmissione = DatiPuliti;

						// Each line goes to the EditText through Html.fromHtml and to
						// rispostaWebHTML for the PDF and database; setText here replaces earlier
						// text, while the HTML string only grows and was reset by the search.
						rispostaWeb.setText(Html.fromHtml("<b><big><font color=#808000>DATI VEICOLO</font>"));
						rispostaWebHTML = rispostaWebHTML + "<br><font size 4 color=#808000><b>DATI VEICOLO</b></font>";

						// Fields that came out empty are left out; plate and registration date
						// always appear since they come from the inputs.
						if (!marca.equals("")) {
							rispostaWeb.append(Html.fromHtml("<br>Marca Veicolo: <b>" + marca));
							rispostaWebHTML = rispostaWebHTML + "<br>Marca Veicolo: " + marca;
						}
						rispostaWeb.append(Html.fromHtml("<br>Targa: <b>" + targa1));
						rispostaWebHTML = rispostaWebHTML + "<br>Targa: " + targa1;
						if (!telaioSito.equals("")) {
							rispostaWeb.append(Html.fromHtml("<br>Telaio: <b>" + telaioSito));
							rispostaWebHTML = rispostaWebHTML + "<br>Telaio: " + telaioSito;
						}
						rispostaWeb.append(Html.fromHtml("<br>Data Immatricolazione: <b>" + dataImmatricolazione1.replaceAll("[.]", "/")));
						rispostaWebHTML = rispostaWebHTML + "<br>Data Immatricolazione: " + dataImmatricolazione1.replaceAll("[.]", "/");

						if (!annoProduzione.equals("")) {
							rispostaWeb.append(Html.fromHtml("<br>Anno di produzione: <b>" + annoProduzione));
							rispostaWebHTML = rispostaWebHTML + "<br>Anno di produzione: " + annoProduzione;
						}

						if (!assicurazione.equals("")) {
							rispostaWeb.append(Html.fromHtml("<br>Assicurazione: <b>" + assicurazione));
							rispostaWebHTML = rispostaWebHTML + "<br>Assicurazione: " + assicurazione;
						}

						if (!revisione.equals("")) {
							rispostaWeb.append(Html.fromHtml("<br>Revisione: <b>" + revisione));
							rispostaWebHTML = rispostaWebHTML + "<br>Revisione: " + revisione;
						}
						if (!contachilometri.equals("")) {
							rispostaWeb.append(Html.fromHtml("<br>Ultima lettura del contachilometri (km): <b>" + contachilometri));
							rispostaWebHTML = rispostaWebHTML + "<br>Ultima lettura del contachilometri (km): " + contachilometri;
						}
						if (!statoVeicolo.equals("")) {
							rispostaWeb.append(Html.fromHtml("<br>Stato Veicolo: <b>" + statoVeicolo));
							rispostaWebHTML = rispostaWebHTML + "<br>Stato Veicolo: " + statoVeicolo;
						}
						if (!dataRegistrazioneCertificato.equals("")) {
							rispostaWeb.append(Html.fromHtml("<br>Data Registrazione Certificato: <b>" + dataRegistrazioneCertificato));
							rispostaWebHTML = rispostaWebHTML + "<br>Data Registrazione Certificato: " + dataRegistrazioneCertificato;
						}
						if (!dataEmissione.equals("")) {
							rispostaWeb.append(Html.fromHtml("<br>Data Emissione: <b>" + dataEmissione));
							rispostaWebHTML = rispostaWebHTML + "<br>Data Emissione: " + dataEmissione;
						}
						if (!cilindrata.equals("")) {
							rispostaWeb.append(Html.fromHtml("<br>Cilindrata: <b>" + cilindrata));
							rispostaWebHTML = rispostaWebHTML + "<br>Cilindrata: " + cilindrata;
						}
						if (!potenza.equals("")) {
							rispostaWeb.append(Html.fromHtml("<br>Potenza: <b>" + potenza));
							rispostaWebHTML = rispostaWebHTML + "<br>Potenza: " + potenza;
						}
						if (!alimentazione.equals("")) {
							rispostaWeb.append(Html.fromHtml("<br>Alimentazione: <b>" + alimentazione));
							rispostaWebHTML = rispostaWebHTML + "<br>Alimentazione: " + alimentazione;
						}
						if (!postiSedere.equals("")) {
							rispostaWeb.append(Html.fromHtml("<br>Posti a Sedere: <b>" + postiSedere));
							rispostaWebHTML = rispostaWebHTML + "<br>Posti a Sedere: " + postiSedere;
						}
						if (!massaVeicolo.equals("")) {
							rispostaWeb.append(Html.fromHtml("<br>Massa Veicolo: <b>" + massaVeicolo));
							rispostaWebHTML = rispostaWebHTML + "<br>Massa Veicolo: " + massaVeicolo;
						}
						if (!massaRimorchiabile.equals("")) {
							rispostaWeb.append(Html.fromHtml("<br>Massa Rimorchiabile: <b>" + massaRimorchiabile));
							rispostaWebHTML = rispostaWebHTML + "<br>Massa Rimorchiabile: " + massaRimorchiabile;
						}

						// **************DATA****************//

						d_2 check = new d_2();

						// **************Verifica
						// Revisione****************//

						int TotParole = contaParole("badanie techniczne (ważne do", DatiPulitiAll);

						// TotParole counts the inspection entries in the technical part and is
						// then lowered to the index of the last one, which the loop reaches at g
						// == TotParole; with three entries the loop runs g = 0, 1, 2.
						if (TotParole > 0) {

							TotParole = TotParole - 1;

							rispostaRevisione.append(Html.fromHtml("<b><big><font color=#808000>DATI REVISIONE</font>"));
							rispostaRevisioneHTML = rispostaRevisioneHTML + "<font size 4 color=#808000><b>DATI REVISIONE</b></font>";

							// Stays empty until the last pass sets it, so earlier expiry dates
							// carry no colour tag.
							String colore = "";
							for (int g = 0; g <= TotParole; g++) {
								// The search resumes from indiceInizio as the previous lookup left
								// it, so each pass lands on the next entry after the last; the
								// date inside the brackets is the expiry.
								indiceInizio = DatiPulitiAll.indexOf("badanie techniczne (ważne do", indiceInizio) + 28;
								indiceFine = DatiPulitiAll.indexOf(")", indiceInizio);
								if (indiceInizio > 28 & indiceFine > indiceInizio) {
									DatiPuliti = DatiPulitiAll.substring(indiceInizio, indiceFine).trim();
									DatiPuliti = DatiPuliti.replaceAll("[.]", "/");

									// The inspection date is taken at a fixed place: the 11
									// characters lying 20 to 9 characters before the 28-character
									// marker, that is 48 to 37 before the expiry start.
									DatiPuliti2 = DatiPulitiAll.substring(indiceInizio - 48, indiceInizio - 37).trim();
									DatiPuliti2 = DatiPuliti2.replaceAll("[.]", "/");
								} else {
									DatiPuliti = "";
									DatiPuliti2 = "";
								}

								dataRegistrazioneCertificato = DatiPuliti;

								// only the most recent inspection decides the colour and the alarm
								if (g == TotParole) {
									// An expiry for which check.DataMaggioreUgualeOggi returns
									// true is green; otherwise it is red and Allarme makes
									// Completamento sound and vibrate when those options are on.
									if (check.DataMaggioreUgualeOggi(dataRegistrazioneCertificato)) {
										colore = "<font color=#00C000>";
									} else {
										Allarme = true;
										colore = "<font color=#FF0000>";
									}
								}

								if (!DatiPuliti2.equals("")) {
									rispostaRevisione.append(Html.fromHtml("<br>Data Effettuazione Revisione: <b>" + DatiPuliti2));
									rispostaRevisioneHTML = rispostaRevisioneHTML + "<br>Data Effettuazione Revisione: " + DatiPuliti2;
								}

								if (!DatiPuliti.equals("")) {
									rispostaRevisione.append(Html.fromHtml("<br>Data Scadenza Revisione: <b>" + colore + DatiPuliti + "<br>"));
									// The HTML copy closes the colour tag, while the on-screen
									// text ends with a line break.
									rispostaRevisioneHTML = rispostaRevisioneHTML + "<br>Data Scadenza Revisione: " + colore + DatiPuliti + "</font>";
								}

							}
						}

						// Only Fine1 is set here; Fine2 was set when the search started.
						Fine1 = true;
						Completamento fine = new Completamento();
						fine.open();

					}
				} else {
					// A status other than 200 is reported the same way as a failed request.
					Risposta.setVisibility(View.VISIBLE);
					Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Servizio attualmente non disponibile. Provare più tardi.<br>"));
					Fine2 = true;
					Fine1 = true;
					Completamento fine = new Completamento();
					fine.open();
				}
			}

		}
	}

	/**
	 * checkServerTrusted throws IllegalArgumentException for a null or empty chain or auth type,
	 * throws CertificateException for any auth type other than ECDHE_RSA, ECDHE_ECDSA, RSA or
	 * ECDSA compared ignoring case, and otherwise calls checkValidity on the first certificate,
	 * turning its failure into CertificateException.
	 */
	public static class TrustAllManager implements TrustManager, X509TrustManager {
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			if (certs == null || certs.length == 0) {
				throw new IllegalArgumentException("Certificate is null or empty");
			}
			if ((authType == null) || (authType.length() == 0)) {
				throw new IllegalArgumentException("Authtype is null or empty");
			}
			if (authType.equalsIgnoreCase("ECDHE_RSA") || authType.equalsIgnoreCase("ECDHE_ECDSA") || authType.equalsIgnoreCase("RSA") || authType.equalsIgnoreCase("ECDSA")) {
				try {
					certs[0].checkValidity();
				} catch (Exception e) {
					throw new CertificateException("Certificate is not valid or trusted");
				}
			} else {
				throw new CertificateException("Certificate is not trust");
			}
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType) {
		}

		public boolean isServerTrusted(X509Certificate[] certs) {
			return true;
		}

		public boolean isClientTrusted(X509Certificate[] certs) {
			return true;
		}
	}

	// -----------
	private void CondividiPDF() {

		// Shares the PDF that generatePDF writes, located by the same folder and the same
		// targa1_Polonia.pdf name.
		CartellaPdf cartellaPdf = new CartellaPdf();
		File pdfFolder = cartellaPdf.Directory(Web_Esteri_Polonia.this);
		File myFile = new File(pdfFolder + "/" + targa1 + "_Polonia.pdf");

		if (myFile.exists()) {

			Intent intent;
			// From Android 7 a file: Uri may not be passed to other apps, so the file goes through
			// the FileProvider whose authority is the package name plus .provider, with read
			// permission granted to the receiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Intent intentShareFile = new Intent(Intent.ACTION_SEND);
				Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", myFile);
				intentShareFile.setType("application/pdf");
				intentShareFile.putExtra(Intent.EXTRA_STREAM, contentUri);
				intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent = Intent.createChooser(intentShareFile, "Condividi");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			} else {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("application/pdf");
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(myFile));
				intent = Intent.createChooser(sendIntent, "Condividi");

			}
			startActivity(intent);

		} else {
			// A missing file clears FlagFilePDFcreato so the next share writes it again.
			Toast.makeText(getApplicationContext(), "FILE .pdf non trovato", Toast.LENGTH_LONG).show();
			FlagFilePDFcreato = false;
		}

	}

	/**
	 * Writes targa1_Polonia.pdf into the PDF folder with iText: the logo, three centred headings,
	 * then each non-empty HTML section in a fixed order, each followed by a line break. A file of
	 * the same name is overwritten.
	 */
	private void generatePDF() {
		Document document = new Document();

		CartellaPdf cartellaPdf = new CartellaPdf();
		File pdfFolder = cartellaPdf.Directory(Web_Esteri_Polonia.this);

		OutputStream fOut = null;
		try {
			fOut = new FileOutputStream(new File(pdfFolder, targa1 + "_Polonia.pdf"));

			PdfWriter.getInstance(document, fOut);
			document.open();

			HTMLWorker htmlWorker = new HTMLWorker(document);
			String str;

			// The logo resource is re-encoded to PNG bytes, from which iText builds its Image.
			Bitmap bm = BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.logo);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
			Image img = Image.getInstance(stream.toByteArray());
			img.setAlignment(Element.ALIGN_CENTER);
			document.add(img);

			str = "<br><DIV ALIGN=CENTER><b><body bgcolor=#0000FF><font size=7 color=#808000>Targ@link</font></DIV></b>";
			htmlWorker.parse(new StringReader(str));

			str = "<br><DIV ALIGN=CENTER><b><font size=5 color=#559AD5>CONTROLLO VEICOLO ESTERO</font></DIV></b>";
			htmlWorker.parse(new StringReader(str));

			str = "<br><DIV ALIGN=CENTER><b><font size=5 color=#000000>Numero TARGA " + targa1 + " Polonia</font></DIV></b>";
			htmlWorker.parse(new StringReader(str));

			if (!rispostaWebHTML.equals("")) {
				// adds paragraph to the document
				htmlWorker.parse(new StringReader(rispostaWebHTML));
				htmlWorker.parse(new StringReader("<br>") // here needs a print
															// return

				);
			}

			if (!rispostaAltriDatiHTML.equals("")) {
				// adds paragraph to the document
				htmlWorker.parse(new StringReader(rispostaAltriDatiHTML));
				htmlWorker.parse(new StringReader("<br>") // here needs a print
															// return

				);
			}

			if (!rispostaRevisioneHTML.equals("")) {
				// adds paragraph to the document
				htmlWorker.parse(new StringReader(rispostaRevisioneHTML));
				htmlWorker.parse(new StringReader("<br>") // here needs a print
															// return

				);
			}

			if (!rispostaBlackHTML.equals("")) {
				// adds paragraph to the document
				htmlWorker.parse(new StringReader(rispostaBlackHTML));
				htmlWorker.parse(new StringReader("<br>") // here needs a print
															// return

				);
			}


			document.close();

			// close output stream
			fOut.close();
			// The flag tells the share button this search's file exists; then the file is shared
			// or its folder announced, depending on which button called.
			FlagFilePDFcreato = true;
			if (flagCondividi) {
				CondividiPDF();
			} else {
				toast = Toast.makeText(getApplicationContext(), "File salvato in: " + pdfFolder, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}

		} catch (Exception e) {
			// Closes the stream if it was opened; when the failure came before that, fOut is null
			// and the inner catch swallows the resulting exception.
			try {fOut.close();} catch (Exception e1) {}
			Toast.makeText(getApplicationContext(), "Errore nel salvare File .pdf", Toast.LENGTH_LONG).show();
		}

	}

	// ----------

	InputFilter filter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Empty source means a deletion and is let through. Otherwise the whole inserted chunk
			// must be letters, digits or spaces: then it is uppercased with spaces removed, so ab
			// 1 becomes AB1; any other character rejects the chunk, so ab-1 inserts nothing.
			if (source.equals("")) { // for backspace
				return source;
			}
			if (source.toString().matches("[a-zA-Z0-9 ]+")) {

				return source.toString().toUpperCase().replaceAll(" ", "");
			}
			return "";
		}
	};

	@Override
	public void onBackPressed() {

		// Back first hides both custom keyboards when either is open, and leaves the screen only
		// when neither is visible.
		if (mCustomKeyboard.isCustomKeyboardVisible() | numeriCustomKeyboard.isCustomKeyboardVisible()) {
			mCustomKeyboard.hideCustomKeyboard();
			numeriCustomKeyboard.hideCustomKeyboard();
		}

		else {
			try {
				// Location updates stop before finishing; when localisation is off locationManager
				// may never have been set, and the resulting exception is ignored.
				locationManager.removeUpdates(this);
			} catch (Exception ignored) {
			}
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_esteri_polonia);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The screen stays on while this activity is shown when the configuration asks for it.
		if (Configurazione.AttivoDisplay) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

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
		rispostaAltriDati = (EditText) findViewById(R.id.rispostaAltriDati);
		rispostaRevisione = (EditText) findViewById(R.id.rispostaRevisione);
		targa = (EditText) findViewById(R.id.targa);
		dataImmatricolazione = (EditText) findViewById(R.id.dataImmatricolazione);
		telaio = (EditText) findViewById(R.id.telaio);

		// Result areas and their buttons stay hidden until a search produces something;
		// Completamento shows them.
		FrameTarga.setVisibility(View.GONE);
		buttonCopia.setVisibility(View.GONE);
		ExportPdf.setVisibility(View.GONE);

		rispostaWeb.setBackgroundColor(Color.TRANSPARENT);
		rispostaWeb.setTextColor(Color.BLACK);
		rispostaWeb.setVisibility(View.GONE);

		rispostaBlack.setBackgroundColor(Color.TRANSPARENT);
		rispostaBlack.setTextColor(Color.BLACK);
		rispostaBlack.setVisibility(View.GONE);

		rispostaAltriDati.setBackgroundColor(Color.TRANSPARENT);
		rispostaAltriDati.setTextColor(Color.BLACK);
		rispostaAltriDati.setVisibility(View.GONE);

		rispostaRevisione.setBackgroundColor(Color.TRANSPARENT);
		rispostaRevisione.setTextColor(Color.BLACK);
		rispostaRevisione.setVisibility(View.GONE);

		// Two in-app keyboards replace the system one: the plate layout serves plate and VIN, the
		// numeric one the registration date, and both are tied to the search button.
		mCustomKeyboard = new CustomKeyboard(this, R.id.keyboardview, R.xml.keytarga);
		mCustomKeyboard.registerEditText(R.id.targa);
		mCustomKeyboard.registerEditText(R.id.telaio);
		mCustomKeyboard.registerRiceraButton(Ricerca);

		numeriCustomKeyboard = new CustomKeyboard(this, R.id.keyboardview1, R.xml.keynumerica);
		numeriCustomKeyboard.registerEditText(R.id.dataImmatricolazione);
		numeriCustomKeyboard.registerRiceraButton(Ricerca);

		// Plate up to 12 characters and VIN up to 17, each passing the length limit and then the
		// character filter.
		targa.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12), filter });
		telaio.setFilters(new InputFilter[] { new InputFilter.LengthFilter(17), filter });

		targa.requestFocus();
		targa.setBackgroundResource(R.drawable.editgotfocus);
		targa.setTextColor(Color.BLACK);
		targa.setSingleLine(true);
		targa.setLines(1);
		targa.setHint("Targa");
		targa.setHintTextColor(Color.LTGRAY);

		telaio.setHint("Telaio");
		telaio.setHintTextColor(Color.LTGRAY);

		dataImmatricolazione.setHint("Data Immatr.");
		dataImmatricolazione.setHintTextColor(Color.LTGRAY);

		mCustomKeyboard.showCustomKeyboard(targa);
		targa.requestFocus();

		targa.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Each edit gives a 12 ms vibration and resets the colour and style that losing
				// focus had changed.
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(12);

				targa.setTextColor(Color.BLACK);
				targa.setTypeface(null, Typeface.NORMAL);

				String initial = s.toString();
				// avoid infinite recursion
				int cursorPosition = targa.getSelectionStart();
				// setText here fires this watcher again, but the second pass finds the text
				// already uppercase and stops; the cursor is then put back where it was.
				if (!initial.equals(initial.toUpperCase())) {
					targa.setText(initial.toUpperCase());
				}
				targa.setSelection(cursorPosition);
			}
		});

		targa.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasfocus) {
				if (hasfocus) {
					// Any input gaining focus sets Avvio, makes the search button non-focusable,
					// hides the system keyboard and shows the matching custom keyboard.
					Avvio = true;
					targa.setBackgroundResource(R.drawable.editgotfocus);
					targa.setTextColor(Color.BLACK);

					Ricerca.setFocusable(false);
					Ricerca.setFocusableInTouchMode(false);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(targa.getWindowToken(), 0);
					mCustomKeyboard.showCustomKeyboard(targa);
					numeriCustomKeyboard.hideCustomKeyboard();
				} else {
					targa.setBackgroundResource(R.drawable.editlostfocus);
					targa.setTextColor(Color.WHITE);
					mCustomKeyboard.hideCustomKeyboard();
				}
			}
		});

		telaio.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(12);

				telaio.setTextColor(Color.BLACK);
				telaio.setTypeface(null, Typeface.NORMAL);

				String initial = s.toString();
				// avoid infinite recursion
				int cursorPosition = telaio.getSelectionStart();
				if (!initial.equals(initial.toUpperCase())) {
					telaio.setText(initial.toUpperCase());
				}
				telaio.setSelection(cursorPosition);
			}
		});

		telaio.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasfocus) {
				if (hasfocus) {
					Avvio = true;
					telaio.setBackgroundResource(R.drawable.editgotfocus);
					telaio.setTextColor(Color.BLACK);

					Ricerca.setFocusable(false);
					Ricerca.setFocusableInTouchMode(false);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(telaio.getWindowToken(), 0);
					mCustomKeyboard.showCustomKeyboard(telaio);
					numeriCustomKeyboard.hideCustomKeyboard();
				} else {
					telaio.setBackgroundResource(R.drawable.editlostfocus);
					telaio.setTextColor(Color.WHITE);
					// Losing focus hides both keyboards, whichever one was open.
					numeriCustomKeyboard.hideCustomKeyboard();
					mCustomKeyboard.hideCustomKeyboard();
				}
			}
		});

		dataImmatricolazione.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(12);

				dataImmatricolazione.setTextColor(Color.BLACK);
				dataImmatricolazione.setTypeface(null, Typeface.NORMAL);

				String initial = s.toString();
				// avoid infinite recursion
				int cursorPosition = dataImmatricolazione.getSelectionStart();
				if (!initial.equals(initial.toUpperCase())) {
					dataImmatricolazione.setText(initial.toUpperCase());
				}
				dataImmatricolazione.setSelection(cursorPosition);
			}
		});

		dataImmatricolazione.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasfocus) {

				if (hasfocus) {
					Avvio = true;
					dataImmatricolazione.setBackgroundResource(R.drawable.editgotfocus);
					dataImmatricolazione.setTextColor(Color.BLACK);

					Ricerca.setFocusable(false);
					Ricerca.setFocusableInTouchMode(false);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(dataImmatricolazione.getWindowToken(), 0);
					numeriCustomKeyboard.showCustomKeyboard(dataImmatricolazione);
				} else {
					dataImmatricolazione.setBackgroundResource(R.drawable.editlostfocus);
					dataImmatricolazione.setTextColor(Color.WHITE);
					numeriCustomKeyboard.hideCustomKeyboard();
				}
				// The plate keyboard is hidden on any focus change, since only the numeric one
				// serves this field.
				mCustomKeyboard.hideCustomKeyboard();
			}
		});

		TargaRiferimento.setOnClickListener(new View.OnClickListener() {
			String CopyText;

			@Override
			public void onClick(View v) {
				// Copies the reference plate without spaces to the clipboard. When the plate field
				// is empty, as after a found report cleared it, the last search's plate, VIN and
				// date come back, the date's dots turned into slashes, ready for another search.
				CopyText = TargaRiferimento.getText().toString().replace(" ", "");

				if (targa.length() == 0) {
					targa.setText(CopyText);
					int pos = targa.getText().length();

					targa.setSelection(pos);
					dataImmatricolazione.setText(dataImmatricolazione1.replaceAll("[.]", "/"));
					telaio.setText(telaio1);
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
			public void onClick(View v) {

				String CopyText = "";
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

				// Plain-text copy built from the shown text of the sections, joined by blank
				// lines, each left out when empty.
				CopyText = "CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: POLONIA\n\nTARGA " + targa1 + "\n\n";

				if (!rispostaWeb.getText().toString().equals("")) {
					CopyText = CopyText + rispostaWeb.getText().toString() + "\n\n";
				}

				if (!rispostaAltriDati.getText().toString().equals("")) {
					CopyText = CopyText + rispostaAltriDati.getText().toString() + "\n\n";
				}

				if (!rispostaRevisione.getText().toString().equals("")) {
					CopyText = CopyText + rispostaRevisione.getText().toString() + "\n\n";
				}

				if (!rispostaBlack.getText().toString().equals("")) {
					CopyText = CopyText + rispostaBlack.getText().toString() + "\n\n";
				}

				ClipData clip = ClipData.newPlainText("Clip", CopyText + "\n\n by Targ@link");
				toast = Toast.makeText(getApplicationContext(), "Dati copiati negli appunti", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 220);
				toast.show();
				clipboard.setPrimaryClip(clip);

			}
		});

		ExportPdf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Offers save or share in a small dialog; each button dismisses it.
				final View alertLayout = LayoutInflater.from(Web_Esteri_Polonia.this).inflate(R.layout.condividi, null);
				final Button salvapdf = (Button) alertLayout.findViewById(R.id.salvapdf);
				final Button condividipdf = (Button) alertLayout.findViewById(R.id.condividipdf);

				AlertDialog.Builder alert = new AlertDialog.Builder(Web_Esteri_Polonia.this);
				alert.setTitle("Salva il File o Condividilo");
				alert.setView(alertLayout);
				alert.setCancelable(true);
				final AlertDialog dialog = alert.create();
				dialog.show();

				salvapdf.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view1) {
						dialog.dismiss();
						// Saving writes the file anew each time, with sharing off.
						flagCondividi = false;
						generatePDF();

					}
				});

				condividipdf.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view1) {

						// Sharing reuses the file already written for this search; otherwise it
						// writes it first, and generatePDF shares it when done because
						// flagCondividi is set.
						if (!FlagFilePDFcreato) {
							flagCondividi = true;
							generatePDF();
						} else {
							CondividiPDF();
						}

						dialog.dismiss();

					}
				});

			}
		});

		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Shows this country's help image in a dialog with no title, closed by its OK
				// button.
				final Dialog dialog1 = new Dialog(context);
				dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog1.setContentView(R.layout.help);
				dialog1.setCancelable(true);
				dialog1.show();
				Button ok = (Button) dialog1.findViewById(R.id.ok);
				ImageView imageView = (ImageView) dialog1.findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.schedapolonia);
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog1.dismiss();
					}
				});
			}
		});

		Ricerca.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Clears everything a previous search left, including the HTML sections and the
				// PDF and database flags, before reading the new inputs.
				IndirizzoCompleto="";
				NumeroAttese = 0;
				TentativiSito1 = 0;

				requestId = "";
				ModelloVeicolo = "";
				MarcaVeicolo2 = "";
				NumeroCertRegistrazione = "";
				DataRilascioCertRegistrazione = "";
				DataScadenzaCertRegistrazione = "";
				DataRicezioneaCertRegistrazione = "";
				NumeroCdC = "";
				DataRilascioCdC = "";
				NumeroAdesivo = "";
				DataRilascioAdesivo = "";
				NumeroEtichette = "";
				DataRilascioEtichette = "";
				rispostaBlackHTML = "";
				rispostaWebHTML = "";
				rispostaAltriDatiHTML = "";
				rispostaRevisioneHTML = "";
				erroreServerDue = false;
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

				rispostaAltriDati.setText("");
				rispostaAltriDati.setBackgroundColor(Color.TRANSPARENT);
				rispostaAltriDati.setVisibility(View.GONE);

				rispostaRevisione.setText("");
				rispostaRevisione.setBackgroundColor(Color.TRANSPARENT);
				rispostaRevisione.setVisibility(View.GONE);

				TargaRiferimento.setText("");
				TargaRiferimento.setBackgroundColor(Color.TRANSPARENT);

				InputMethodManager imm = (InputMethodManager) Web_Esteri_Polonia.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(targa.getWindowToken(), 0);
				mCustomKeyboard.hideCustomKeyboard();
				numeriCustomKeyboard.hideCustomKeyboard();

				targa1 = targa.getText().toString().trim();
				telaio1 = telaio.getText().toString().trim();
				// The date is kept with dots for the form and display, plus a %2F variant;
				// 01/02/2015 gives 01.02.2015 and 01%2F02%2F2015.
				dataImmatricolazione1 = dataImmatricolazione.getText().toString().trim().replaceAll("/", ".");
				dataImmatricolazione2 = dataImmatricolazione.getText().toString().trim().replaceAll("/", "%2F");
				// The lookup runs only from Android 5; older versions get a message and no search.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Checks in order: plate not empty, VIN at least 4 characters, date at least
					// 10, the length of a full date such as 01/02/2015. The first failure shows a
					// toast and moves focus and keyboard to that field.
					if (targa1.length() < 1) {
						toast = Toast.makeText(getApplicationContext(), "Inserire Targa", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 200);

						toast.show();
						mCustomKeyboard.showCustomKeyboard(targa);
						targa.requestFocus();

					} else if (telaio1.length() < 4) {
						toast = Toast.makeText(getApplicationContext(), "Inserire Telaio", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 200);
						toast.show();
						mCustomKeyboard.showCustomKeyboard(telaio);
						telaio.requestFocus();

					} else if (dataImmatricolazione1.length() < 10) {
						toast = Toast.makeText(getApplicationContext(), "Inserire Data Immatricolazione", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 200);
						toast.show();
						numeriCustomKeyboard.showCustomKeyboard(dataImmatricolazione);
						dataImmatricolazione.requestFocus();

					} else {

						// Cancelable progress dialog that Completamento dismisses when all work is
						// done.
						pDialog1 = new ProgressDialog(Web_Esteri_Polonia.this, R.style.CustomDialog);
						pDialog1.setMessage("Attendere...");
						pDialog1.setIndeterminate(false);
						pDialog1.setCancelable(true);
						pDialog1.setIndeterminateDrawable(Web_Esteri_Polonia.this.getResources().getDrawable(R.drawable.my_progress_indeterminate));

						// Mostra la ProgressDialog
						pDialog1.show();

						FrameTarga.setVisibility(View.VISIBLE);
						TargaRiferimento.setText(Html.fromHtml("<b>" + targa1));

						// Flags are set on the UI thread, where onPostExecute also runs, so no
						// task can reach Completamento before this handler returns, even though
						// some flags are set after their tasks start.
						Fine1 = false;

						SessioneTask sessioneTask = new SessioneTask();
						sessioneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

						// No second report source is queried here, so its flag is true at once.
						Fine2 = true;

						// Each optional check either starts a task whose end sets its flag, or
						// sets the flag at once so Completamento does not wait for it.
						if (Configurazione.CntrBlackWhiteList) {
							FineBlack = false;
							BlackWhiteTask bwt = new BlackWhiteTask();
							bwt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							FineBlack = true;
						}

						if (Configurazione.CntrLocalizzazione) {
							FineLocalizzazione=false;
							Localizzazione localizzazione = new Localizzazione();
							localizzazione.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							FineLocalizzazione=true;
						}

					}
				} else {
					Risposta.setVisibility(View.VISIBLE);
					Risposta.append(Html.fromHtml("<small>Servizio Revisione Polonia: <b><font color=#FF0000>Solo da Android 5<br>"));
				}
			}

		});

	}

	/**
	 * Gate called by each task's final outcome: its body runs only once all four flags are true,
	 * and only once per search, because fattotutto is then set until the next search clears it.
	 */
	public class Completamento {
		public void open() {
			if (FineBlack & Fine1 & Fine2 & FineLocalizzazione &!fattotutto) {

				fattotutto = true;
				// Ends the waiting state and shows only the sections that received text.
				pDialog1.dismiss();
				buttonCopia.setVisibility(View.VISIBLE);
				ExportPdf.setVisibility(View.VISIBLE);

				if (!rispostaWeb.getText().toString().equals("")) {
					rispostaWeb.setVisibility(View.VISIBLE);
				}
				if (!rispostaAltriDati.getText().toString().equals("")) {
					rispostaAltriDati.setVisibility(View.VISIBLE);
				}
				if (!rispostaRevisione.getText().toString().equals("")) {
					rispostaRevisione.setVisibility(View.VISIBLE);
				}
				if (!rispostaBlack.getText().toString().equals("")) {
					rispostaBlack.setVisibility(View.VISIBLE);
				}


				targa.requestFocus();
				mCustomKeyboard.hideCustomKeyboard();
				numeriCustomKeyboard.hideCustomKeyboard();

				// The plate keyboard is brought back for the next search only when nothing raised
				// an alarm.
				if (Configurazione.TastieraPrimoPiano & !Allarme) {
					targa.requestFocus();
					mCustomKeyboard.showCustomKeyboard(targa);
				}

				if (Configurazione.CntrSuona & Allarme) {
					MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.alert);
					// The player releases itself when the sound ends.
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer m) { m.release(); } });
					mp.start();
				}

				if (Configurazione.CntrVibra & Allarme) {
					Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					// Pattern: no delay, 500 ms on, 550 ms off, 600 ms on; -1 means no repeat.
					v.vibrate(new long[] { 0, 500, 550, 600 }, -1);
				}


				// Each search is stored once, with plate and country, today's date as dd/MM/yyyy,
				// time as HH:mm, the geocoded address, possibly empty, and the four HTML sections
				// joined by line breaks.
				if (!DatiSalvatiDataBase) {
					DatiSalvatiDataBase = true;
					Date data = Calendar.getInstance().getTime();
					Format formatter = new SimpleDateFormat("dd/MM/yyyy");
					String DataOggi = formatter.format(data);
					String risultatoHTML = rispostaWebHTML + "<br>" + rispostaAltriDatiHTML + "<br>" + rispostaRevisioneHTML + "<br>" + rispostaBlackHTML;

					ControlliDb mDbHelper;
					mDbHelper = new ControlliDb(getApplicationContext());
					mDbHelper.open();
					mDbHelper.insertControllo(targa1 + " Polonia", "", DataOggi, new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime()), IndirizzoCompleto,risultatoHTML);

					mDbHelper.close();
				}


			}
		}
	}

	// ////////Localizzazione
	public class Localizzazione extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			// Turns the coordinates held at this moment into one address line; with no fix they
			// are still 0.0, 0.0. An IOException or no result leaves IndirizzoCompleto as the
			// empty string set by the search.
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = null;
			try {
				addresses = geocoder.getFromLocation(Latitudine, Longitidine, 1);
			} catch (IOException ignored) {
			}

			if (addresses != null && addresses.size() > 0) {
				IndirizzoCompleto = addresses.get(0).getAddressLine(0);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Geocoding counts as done whatever its outcome.
			FineLocalizzazione = true;
			Completamento fine = new Completamento();
			fine.open();

		}

	}
	// ////////Localizzazione

	// /////////BlackWhiteList
	public class BlackWhiteTask extends AsyncTask<String, Void, String> {


		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urls) {
			// this runs on a background thread, so it can be used for long
			// running network or file I/O operations

			try {

				// Plate and configured entity name are URL-encoded into the query; both timeouts
				// are 5 seconds.
				String doc = URLEncoder.encode(targa1, "UTF-8");
				String NomeEnte = URLEncoder.encode(Configurazione.BWlistNomeEnte,"UTF-8");
				String documentUrl = "https://bwlist.example/info/targafast/targafreeBWcercaSingolo.php" + "?doc=" + doc + "&NomeEnte=" + NomeEnte;

				HttpParams httpParams = new BasicHttpParams();
				int timeoutConnection = 5000;
				HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

				HttpClient client = new DefaultHttpClient(httpParams);
				HttpGet request = new HttpGet(documentUrl);
				HttpResponse response = client.execute(request);

				// The whole body is returned as text; any failure returns the same marker as the
				// report tasks.
				return EntityUtils.toString(response.getEntity());

			} catch (ClientProtocolException e) {

				return ">GROSSO ERRORE< " + e;
			} catch (Exception e) {
				return ">GROSSO ERRORE< " + e;
			}
		}

		@Override
		protected void onPostExecute(String result) {

			int i, a;
			String DatoBlack = "";
			String flagWhite = "";
			String flagBlack = "";
			String note = "";
			String nomeEnte = "";
			String tutti = "";
			String RispostaInfoB= "";

			if (result.indexOf("GROSSO ERRORE<", 0) >= 0) {

				Risposta.setVisibility(View.VISIBLE);
				Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=#FF0000>Errore Server<br>"));
				FineBlack = true;
				Completamento fine = new Completamento();
				fine.open();
			} else {

				// The record count follows the 21-character >INSERIMENTI TROVATI: marker up to the
				// next <br>. A missing marker or a non-number leaves totalebl at -1, reported as a
				// server error.
				i = result.indexOf(">INSERIMENTI TROVATI:", 0) + 21;
				a = result.indexOf("<br>", i);
				if (i > 21 & a > i) {
					DatoBlack = result.substring(i, a).trim();
				} else {
					DatoBlack = "";
				}
				int totalebl = -1;

				try {
					totalebl = Integer.parseInt(DatoBlack);

				} catch (Exception e) {
				}

				if (totalebl == -1) {

					Risposta.setVisibility(View.VISIBLE);
					Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=#FF0000>Errore Server<br>"));
					FineBlack = true;
					Completamento fine = new Completamento();
					fine.open();
				} else {
					rispostaBlack.setVisibility(View.VISIBLE);
					// Zero records gives a green line saying nothing is reported.
					if (totalebl == 0) {
						RispostaInfoB = "<br><font color=#00C000>NESSUNA SEGNALAZIONE";
						rispostaBlack.setText(Html.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font><small><b>" + RispostaInfoB));
						rispostaBlackHTML = rispostaBlackHTML + "<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";
						rispostaBlackHTML = rispostaBlackHTML + RispostaInfoB + "</font>";

						FineBlack = true;
						Completamento fine = new Completamento();
						fine.open();
					} else {
						rispostaBlack.setText(Html.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font>"));
						rispostaBlackHTML = rispostaBlackHTML + "<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";

						// each record is searched from the "Tutti:" position of the previous one
						i = 0;
						for (int p = 1; p <= totalebl; p++) {

							// A label missing from the response gives an index one short of its
							// length, which fails the > test and empties that field.
							i = result.indexOf("<br>Data Inserimento:", i) + 21;
							a = result.indexOf("<br>", i);
							if (i > 21 & a > i) {
								DatoBlack = result.substring(i, a).trim();
							} else {
								DatoBlack = "";
							}

							i = result.indexOf("<br>Flag White:", i) + 15;
							a = result.indexOf("<br>", i);
							if (i > 15 & a > i) {
								flagWhite = result.substring(i, a).trim();
							} else {
								flagWhite = "";
							}

							i = result.indexOf("<br>Flag Black:", i) + 15;
							a = result.indexOf("<br>", i);
							if (i > 15 & a > i) {
								flagBlack = result.substring(i, a).trim();
							} else {
								flagBlack = "";
							}

							i = result.indexOf("Note:", i) + 5;
							a = result.indexOf("<br>", i);
							if (i > 5 & a > i) {
								note = result.substring(i, a).trim();
							} else {
								note = "";
							}

							i = result.indexOf("Nome Ente:", i) + 10;
							a = result.indexOf("<br>", i);
							if (i > 10 & a > i) {
								nomeEnte = result.substring(i, a).trim();
							} else {
								nomeEnte = "";
							}

							i = result.indexOf("<br>Tutti:", i) + 10;
							a = result.indexOf("<br>", i);
							if (i > 10 & a > i) {
								tutti = result.substring(i, a).trim();
							} else {
								tutti = "";
							}

							// Records are numbered only when there are several.
							if (totalebl > 1) {
								RispostaInfoB = "<b><small><br><font color=#69981E>Dato n°" + p + "<big>";
								rispostaBlack.append(Html.fromHtml(RispostaInfoB));
								rispostaBlackHTML = rispostaBlackHTML + "<br><font size 3 color=#69981E>Dato n°" + p + "</font>";
							}

							// A record can carry both flags and then shows both blocks; only the
							// black flag raises Allarme.
							if (flagWhite.equals("1")) {
								RispostaInfoB = "<b><small><br><font color=#32AFF8>PRESENTE IN WHITE LIST<big>";
								rispostaBlack.append(Html.fromHtml(RispostaInfoB));
								rispostaBlackHTML = rispostaBlackHTML + "<br><font size 3 color=#32AFF8>PRESENTE IN WHITE LIST</font>";

								if (!note.equals("")) {
									rispostaBlack.append(Html.fromHtml("<br></b>Note: <b>" + note));
									rispostaBlackHTML = rispostaBlackHTML + "<br>Note: " + note;
								}
								if (!DatoBlack.equals("")) {
									rispostaBlack.append(Html.fromHtml("<br></b>Data Registrazione: <b>" + DatoBlack));
									rispostaBlackHTML = rispostaBlackHTML + "<br>Data Registrazione: " + DatoBlack;
								}

							}

							if (flagBlack.equals("1")) {
								rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#FF0000>PRESENTE IN BLACK LIST<big>"));
								rispostaBlackHTML = rispostaBlackHTML + "<br><font size 3 color=#FF0000>PRESENTE IN BLACK LIST</font>";

								if (!note.equals("")) {
									rispostaBlack.append(Html.fromHtml("<br></b>Note: <b>" + note));
									rispostaBlackHTML = rispostaBlackHTML + "<br>Note: " + note;
								}
								if (!DatoBlack.equals("")) {
									rispostaBlack.append(Html.fromHtml("<br></b>Data Registrazione: <b>" + DatoBlack));
									rispostaBlackHTML = rispostaBlackHTML + "<br>Data Registrazione: " + DatoBlack;
								}

								Allarme = true;
							}

						}

						FineBlack = true;
						Completamento fine = new Completamento();
						fine.open();
					}

				}
			}
		}

	}
	// /////////BlackWhiteList

	@Override
	public void onLocationChanged(Location location) {
		// Coordinates are stored only while localisation is enabled; onResume also passes the last
		// network fix through here.
		if (Configurazione.CntrLocalizzazione) {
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
		// When a provider is switched off and localisation is enabled, the location settings
		// screen opens.
		if (Configurazione.CntrLocalizzazione) {
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (Configurazione.CntrLocalizzazione) {
			// The coordinates are reset on every resume. With the location permission granted,
			// updates are then requested from every provider present with no minimum time or
			// distance. The last network position, if any, is used at once.
			Latitudine = 0.0;
			Longitidine = 0.0;
			locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			// Without the fine location permission the method returns here, leaving the
			// coordinates at 0.0.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
			List<String> listProviders = locationManager.getAllProviders();
			if (listProviders.contains(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			}
			if (listProviders.contains(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			}
			Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastKnownLocation != null) {
				onLocationChanged(lastKnownLocation);
			}

		} else {
			// With localisation off, any earlier subscription is removed; if locationManager was
			// never set the exception is ignored.
			try {
				locationManager.removeUpdates(this);
			} catch (Exception ignored) {
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Updates stop whenever the screen leaves the foreground; onResume subscribes again.
		try {locationManager.removeUpdates(this);} catch (Exception e) {}
	}

}
