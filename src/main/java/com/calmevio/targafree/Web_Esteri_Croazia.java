/*
 * Looks up a foreign vehicle chassis number by starting up to three background tasks from the
 * search button. One posts the number to a Croatian inspection service once for each month from 1
 * to 12. One optionally queries a black/white list server, and one optionally reverse-geocodes the
 * current position. Each task sets its own completion flag and then calls ResultFinisher.open,
 * which acts only once all three flags are true. It then closes the progress dialog, shows the
 * copy/export buttons, alerts on a black-list hit and stores the search in the database. Each
 * result section is kept twice, as styled text in its view and as an HTML string that feeds the
 * PDF and the database record. Location updates are requested in onResume and removed in onPause
 * or on back.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class Web_Esteri_Croazia extends Activity  implements LocationListener  {

	/**
	 * Holds the switches read throughout the screen: list check, localisation, sound, vibration,
	 * keyboard focus and the list owner name.
	 */
	Configurazione glo=new Configurazione();

	TextView Risposta;
	EditText rispostaBlack;
	EditText rispostaDati;
	EditText rispostaRevisione;

	EditText telaio;

	Button Ricerca;
	Button ExportPdf;
	Button buttonCopia;

	/**
	 * Read by generatePDF to decide whether to open the share chooser or just show where the file
	 * was saved.
	 */
	Boolean flagCondividi=false;

	/**
	 * True once the PDF for the current search has been written, so sharing can skip regeneration.
	 * Cleared by a new search and by CondividiPDF when the file is no longer there.
	 */
	Boolean FlagFilePDFcreato=false;

	Toast toast;

	ProgressDialog pDialog1;

	/**
	 * Completion gates checked together by ResultFinisher: FineBlack for the list task, Fine1 for
	 * the month loop and FineLocalizzazione for geocoding. Each must be false before its task
	 * starts, or true when its check is switched off.
	 */
	Boolean FineBlack=false;
	Boolean Fine1=false;
	/**
	 * Set only when a list record has Flag Black equal to 1; it turns on sound and vibration and
	 * stops the keyboard from being brought back.
	 */
	Boolean Allarme=false;
	Boolean Avvio=false;

	/**
	 * fattotutto makes the finishing work run once per search. DatiSalvatiDataBase guards the
	 * single database insert. RevisioneTrovata makes the REVISIONE header appear once across all
	 * twelve month requests.
	 */
	Boolean fattotutto=false;
	Boolean DatiSalvatiDataBase=false;
	Boolean RevisioneTrovata=false;

	/**
	 * HTML copies of the three result sections, emptied at each search and appended to by the
	 * tasks. generatePDF skips any that are still empty.
	 */
	String rispostaBlackHTML="";
	String rispostaDatiHTML="";
	String rispostaRevisioneHTML="";

	/**
	 * Normalised chassis number of the current search, used in the requests, the PDF file name,
	 * the clipboard text and the database row. Being static, it is shared by every instance of
	 * this screen.
	 */
	private static String telaio1="";

	/**
	 * Month number sent with each inspection request. It runs from 1 to 12, and VehicleTask chains
	 * the next request until it reaches 13.
	 */
	int TentativiMese=1;

	// GPS E LOCALIZZAZIONE *************************************** INIZIO
	private LocationManager locationManager;

	/**
	 * Static position fields, reset to 0.0 in onCreate and onResume and written by
	 * onLocationChanged. LocationTask reads them and writes IndirizzoCompleto, which ends up in
	 * the database row.
	 */
	public static Double Latitudine;
	public static Double Longitidine;
	public static String IndirizzoCompleto="";
	Boolean FineLocalizzazione=false;

	final Context context = this;

	// GPS E LOCALIZZAZIONE *************************************** FINE


	CustomKeyboard mCustomKeyboard;

	//---------------------CONDIVIDI PDF-----------------------------------
	private void CondividiPDF() {

		// The file name "<chassis>_Croazia.pdf" must match the one generatePDF writes in the same
		// directory.
		File dir = new CartellaPdf().Directory(Web_Esteri_Croazia.this);

		// CREATING FILE OBJECT
		File file = new File(dir + "/" + telaio1 + "_Croazia" + ".pdf");

		//IF FILE EXISTS
		if (file.exists()) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Intent target = new Intent(Intent.ACTION_SEND);
				Uri pdfUri = FileProvider.getUriForFile(
						context,
						context.getPackageName() + ".provider", file);
				target.setType("application/pdf");
				target.putExtra(Intent.EXTRA_STREAM, pdfUri);
				target.addFlags(Intent. FLAG_GRANT_READ_URI_PERMISSION);
				Intent intent = Intent.createChooser(target, "Condividi");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			else{
			//CREATING FILE INTENT
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("application/pdf");


				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				Intent chooser = Intent.createChooser(intent, "Condividi");
				startActivity(chooser);
			}

		} else {
			// Clearing the flag makes the next share press build the PDF again instead of looking
			// for the missing file.
			Toast.makeText(getApplicationContext(), "FILE .pdf non trovato",Toast.LENGTH_LONG).show();
			FlagFilePDFcreato=false;
		}
	}

	/**
	 * Writes the PDF in a fixed order: logo, three centred header lines, then the vehicle data,
	 * inspection and list sections, each only if its HTML is not empty. Any exception only shows a
	 * toast, so FlagFilePDFcreato keeps its earlier value.
	 */
	private void generatePDF() {
		Document mDoc = new Document();
		File dir = new CartellaPdf().Directory(Web_Esteri_Croazia.this);
		String mFileName = telaio1 + "_Croazia" ;
		try {

			FileOutputStream mFileOutputStream = new FileOutputStream(new File(dir, mFileName + ".pdf"));
			PdfWriter.getInstance(mDoc, mFileOutputStream);
			mDoc.open();
			HTMLWorker htmlWorker = new HTMLWorker(mDoc);
			String stringhtml;

			//INSERISCE IMMAGINE
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The launcher logo is decoded and re-encoded as PNG bytes, because the PDF Image is
			// built from a byte array.
			BitmapFactory.decodeResource(getBaseContext().getResources(),R.mipmap.logo).compress(Bitmap.CompressFormat.PNG, 100, stream);
			Image logo = Image.getInstance(stream.toByteArray());
			logo.setAlignment(Image.ALIGN_CENTER);
			mDoc.add(logo);


			stringhtml="<br><DIV ALIGN=CENTER><b><body bgcolor=#0000FF><font size=7 color=#808000>Targ@link</font></DIV></b>";
			htmlWorker.parse(new StringReader(stringhtml));
			stringhtml="<br><DIV ALIGN=CENTER><b><font size=5 color=#559AD5>CONTROLLO VEICOLO ESTERO</font></DIV></b>";
			htmlWorker.parse(new StringReader(stringhtml));
			// The title line shows the normalised chassis number, not the text left in the input
			// field.
			stringhtml="<br><DIV ALIGN=CENTER><b><font size=5 color=#000000>Numero Telaio " + telaio1 +" Croazia</font></DIV></b>";
			htmlWorker.parse(new StringReader(stringhtml));
			if (!rispostaDatiHTML.equals("")) {
				stringhtml=rispostaDatiHTML;
				htmlWorker.parse(new StringReader(stringhtml));
				stringhtml="<br>";
				htmlWorker.parse(new StringReader(stringhtml));
			}
			if (!rispostaRevisioneHTML.equals("")) {
				stringhtml=rispostaRevisioneHTML;
				htmlWorker.parse(new StringReader(stringhtml));
				stringhtml="<br>";
				htmlWorker.parse(new StringReader(stringhtml));
			}
			if (!rispostaBlackHTML.equals("")) {
				stringhtml=rispostaBlackHTML;
				htmlWorker.parse(new StringReader(stringhtml));
				stringhtml="<br>";
				htmlWorker.parse(new StringReader(stringhtml));
			}


			// The document is closed before the stream so the writer can flush the PDF trailer
			// into the file.
			mDoc.close();
			mFileOutputStream.close();
			FlagFilePDFcreato=true;
			// Runs only after a successful write, so sharing never starts on a half-written file.
			if (flagCondividi) {
				CondividiPDF();
			}
			else {
			toast = Toast.makeText(getApplicationContext(), "File salvato in: " + dir, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			}

		} catch (Exception e) {

			Toast.makeText(getApplicationContext(), "Errore nel salvare File .pdf",	Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Counts overlapping matches by comparing the needle with every substring of the same length.
	 * For example, "aa" in "aaa" gives 2. A needle longer than the text gives 0, and an empty
	 * needle gives the text length plus one.
	 */
	public int contaParole(String daCercare, String cercaQui) {
		int count=0;
		int lungdaCercare=daCercare.length();
		int lungCercaQui=cercaQui.length();
		for (int pos=0; pos<=(lungCercaQui-lungdaCercare); pos++) {
			if (cercaQui.subSequence(pos, (pos+lungdaCercare)).equals(daCercare)) {
				count=count+1;
			}
		}
		return count;
	}

	// QUESTO RIGUARDA IL TASTO "BACK" *********************************  INIZIO



	@Override
	public void onBackPressed() {

		// A first back press only hides the custom keyboard. Otherwise location updates are
		// stopped before finishing; the catch covers a locationManager that onResume never set.
		if( mCustomKeyboard.isCustomKeyboardVisible() )
			mCustomKeyboard.hideCustomKeyboard();
		else {
			try {
				locationManager.removeUpdates(this);
			} catch (Exception e) {
			}

		finish();}
	}

	// QUESTO RIGUARDA IL TASTO "BACK" **********************************  FINE


	//INIZIO AsyncTask<...> per BlackWhiteTask****************** INIZIO

	public class BlackWhiteTask extends AsyncTask<String , Void, String>{

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String ... arg0) {

			try {

				//URL - Cerca lista Black_White -----------------

				String doc = telaio1;
				// Both the chassis number and the owner name are URL-encoded as query parameters.
				String encodedDoc = URLEncoder.encode(doc, "UTF-8");

				String link = "https://bwlist-server.example/info/targafast/targafreeBWcercaSingolo.php?doc="
						+ encodedDoc + "&NomeEnte="
						+ URLEncoder.encode(glo.BWlistNomeEnte, "UTF-8");

				//Codice per la Timeout della richiesta
				BasicHttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is established.
				// The default value is zero, that means the timeout is not used.
				int timeoutConnection = 5000;
				// Connecting and waiting for data each give up after 5 seconds, and the failure
				// then surfaces through the catch blocks below.
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);


				HttpGet request = new HttpGet(link);
				HttpResponse response = client.execute(request);

				// The body is returned raw for parsing on the UI thread. Every exception is turned
				// into a string with the error marker, so onPostExecute always gets a non-null
				// result.
				String text = EntityUtils.toString(response.getEntity());
				return (text);


			} catch (ClientProtocolException e) {
				return (">GROSSO ERRORE< " + e.toString());
			} catch (Exception e) {
				return (">GROSSO ERRORE< " + e.toString());
			}

		}

		@Override
		protected void onPostExecute(String result) {
			int inizioData = 0;
			int inizioWhite = 0;
			int inizioBlack = 0;
			int idNomeE = 0;
			int idTutti = 0;

			String solodata = "";
			String flagBlack = "";
			String flagWhite = "";

			int NumeroBlack_White = 0;

			int startBlack = 0;

			int inizioNumero = 0;

			// CONTROLLO SE C'E LA LISTA "BLACK" o "WHITE"*********************************
			// INIZIO

			if (result.indexOf("GROSSO ERRORE<", 0) >= 0) {
				Risposta.setVisibility(View.VISIBLE);
				Risposta.append(Html
						.fromHtml("<small>Black & White List:"
								+ " <b><font color=#FF0000>Errore Server<br>"));
				FineBlack = true;
				ResultFinisher finisher=new ResultFinisher();
				finisher.open();
			} else {
			// The record count follows ">INSERIMENTI TROVATI:", which is 21 characters long. For
			// example, "...>INSERIMENTI TROVATI: 2<br>..." yields "2". If the label is missing,
			// indexOf gives -1, the start becomes 20 and fails the >21 check, and parsing the
			// empty string falls to -1.
			startBlack = result.indexOf(">INSERIMENTI TROVATI:", 0);
			inizioNumero = startBlack + 21;
			int fineNumero = result.indexOf("<br>", inizioNumero);

			String numeroTrovati = "";
			if ((inizioNumero > 21) & (fineNumero > inizioNumero)) {
				numeroTrovati = result.substring(inizioNumero, fineNumero).trim();
			}

			try {
				NumeroBlack_White = Integer.parseInt(numeroTrovati);
			} catch (Exception eb) {
				NumeroBlack_White = -1;

			}

			// -1 means the count could not be read, which is reported as a server error rather
			// than as no match.
			if (NumeroBlack_White==-1){
				Risposta.setVisibility(View.VISIBLE);
				Risposta.append(Html
						.fromHtml("<small>Black & White List:"
								+ " <b><font color=#FF0000>Errore Server<br>"));
				FineBlack = true;
				ResultFinisher finisher=new ResultFinisher();
				finisher.open();
			} else {

			rispostaBlack.setVisibility(View.VISIBLE);

			// A count of zero still fills the section, so the PDF and the database record a clean
			// result.
			if (NumeroBlack_White == 0) {

				rispostaBlack
						.setText(Html
								.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font><small><b><br>"
										+ "<font color=#00C000>NESSUNA SEGNALAZIONE"));

				rispostaBlackHTML = rispostaBlackHTML
										+ "<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";
				rispostaBlackHTML = rispostaBlackHTML
						+ "<br><font color=#00C000>NESSUNA SEGNALAZIONE</font>";


				FineBlack = true;
				ResultFinisher finisher=new ResultFinisher();
				finisher.open();

			} else {

				rispostaBlack
						.setText(Html
								.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font>"));

				rispostaBlackHTML = rispostaBlackHTML
						+ "<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";

				// Each record is searched from where the previous one ended, so the n-th match of
				// each label belongs to the n-th record.
				int inizioRicerca=0;

				int inizioNote=0;

				// Each offset added to indexOf equals the length of its label, so a missing label
				// gives a start equal to the offset minus one and fails the check. For example, a
				// missing "<br>Flag White:" gives -1 + 15 = 14, which is not > 15, so the flag
				// stays empty.
				for (int n = 1; n < NumeroBlack_White + 1; n++) {

					// ogni campo vale "" se l'etichetta o il "<br>" finale mancano
					inizioData = result.indexOf(
							"<br>Data Inserimento:", inizioRicerca) + 21;
					int fineCampo = result.indexOf("<br>", inizioData);
					solodata = ((inizioData > 21) & (fineCampo > inizioData))
							? result.substring(inizioData, fineCampo).trim() : "";

					inizioWhite = result.indexOf("<br>Flag White:",inizioData) + 15;
					fineCampo = result.indexOf("<br>", inizioWhite);
					flagWhite = ((inizioWhite > 15) & (fineCampo > inizioWhite))
							? result.substring(inizioWhite, fineCampo).trim() : "";

					inizioBlack = result.indexOf("<br>Flag Black:", inizioWhite) + 15;
					fineCampo = result.indexOf("<br>", inizioBlack);
					flagBlack = ((inizioBlack > 15) & (fineCampo > inizioBlack))
							? result.substring(inizioBlack, fineCampo).trim() : "";

					inizioNote=result.indexOf("Note:", inizioBlack) + 5;
					fineCampo = result.indexOf("<br>", inizioNote);
					String NoteWhiteBlack = ((inizioNote > 5) & (fineCampo > inizioNote))
							? result.substring(inizioNote, fineCampo).trim() : "";

						idNomeE = result.indexOf("Nome Ente:",
								inizioNote) + 10;
						fineCampo = result.indexOf("<br>", idNomeE);
						String NomeEnte = ((idNomeE > 10) & (fineCampo > idNomeE))
								? result.substring(idNomeE, fineCampo).trim() : "";

					idTutti=result.indexOf("<br>Tutti:", idNomeE) + 10;
					fineCampo = result.indexOf("<br>", idTutti);
					String all = ((idTutti > 10) & (fineCampo > idTutti))
							? result.substring(idTutti, fineCampo).trim() : "";

					// The next record's search starts at this record's "Tutti" field.
					inizioRicerca=idTutti;


					// Records are numbered only when there is more than one.
					if (NumeroBlack_White > 1) {
						rispostaBlack.append(Html
								.fromHtml("<b><small><br>"
										+ "<font color=#69981E>Dato n°"
										+ n + "<big>"));
						rispostaBlackHTML = rispostaBlackHTML
								+ "<br><font size 3 color=#69981E>Dato n°"
								+ n + "</font>";
					}
					// White and black flags are checked independently, so a record flagged in both
					// lists shows both blocks, each with its own notes and date.
					if (flagWhite.equals("1")) {
						rispostaBlack
								.append(Html
										.fromHtml("<b><small><br>"
												+ "<font color=#32AFF8>PRESENTE IN WHITE LIST<big>"));

						rispostaBlackHTML = rispostaBlackHTML
								+ "<br><font size 3 color=#32AFF8>PRESENTE IN WHITE LIST</font>";
						if (!NoteWhiteBlack.equals("")) {
							rispostaBlack.append(Html
									.fromHtml("<br></b>Note: <b>" + NoteWhiteBlack));
							rispostaBlackHTML = rispostaBlackHTML
									+ "<br>Note: " + NoteWhiteBlack;
						}


						if (!solodata.equals("")) {
							rispostaBlack
									.append(Html
											.fromHtml("<br></b>Data Registrazione: <b>"
													+ solodata));

							rispostaBlackHTML = rispostaBlackHTML
									+ "<br>Data Registrazione: " + solodata;
						}
					}

					if (flagBlack.equals("1")) {
						rispostaBlack
								.append(Html
										.fromHtml("<b><small><br>"
												+ "<font color=#FF0000>PRESENTE IN BLACK LIST<big>"));

						rispostaBlackHTML = rispostaBlackHTML
								+ "<br><font size 3 color=#FF0000>PRESENTE IN BLACK LIST</font>";
						if (!NoteWhiteBlack.equals("")) {
							rispostaBlack.append(Html
									.fromHtml("<br></b>Note: <b>" + NoteWhiteBlack));
							rispostaBlackHTML = rispostaBlackHTML
									+ "<br>Note: " + NoteWhiteBlack;
						}


						if (!solodata.equals("")) {
							rispostaBlack
									.append(Html
											.fromHtml("<br></b>Data Registrazione: <b>"
													+ solodata));

							rispostaBlackHTML = rispostaBlackHTML
									+ "<br>Data Registrazione: " + solodata;
						}
						Allarme = true;

					}


				}
				// Runs after all records are shown, so Allarme is final before ResultFinisher
				// reads it.
				FineBlack = true;
				ResultFinisher finisher=new ResultFinisher();
				finisher.open();

			}

		}}}

	}
	//INIZIO AsyncTask<...> per BlackWhiteTask****************** FINE



	//INIZIO AsyncTask<...> per LocationTask****************** INIZIO

	public class LocationTask extends AsyncTask<String , Void, String>{

		@Override
		protected String doInBackground(String ... arg0) {

			//GESTIONE LOCALIZZAZIONE E INDIRIZZO --------INIZIO

			Geocoder geocoder;
			List<Address> addresses = null;
			geocoder = new Geocoder(context, Locale.getDefault());
			try {
				// Only the first address line of the first result is kept. An IOException leaves
				// IndirizzoCompleto as the empty string set when the search started.
				addresses = geocoder.getFromLocation(Latitudine.doubleValue(),Longitidine.doubleValue(), 1);
				if (addresses != null && addresses.size() > 0) {
					IndirizzoCompleto = addresses.get(0).getAddressLine(0);
				}

			} catch (IOException e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, so setting the flag and calling the finisher
			// cannot interleave with the other tasks' callbacks.
			FineLocalizzazione=true;
			ResultFinisher finisher=new ResultFinisher();
			finisher.open();

		}

	}

	//INIZIO AsyncTask<...> per LocationTask****************** FINE

	//INIZIO AsyncTask<...> per VehicleTask****************** INIZIO

	public class VehicleTask extends AsyncTask<String , Void, String>{

		/**
		 * Set in doInBackground and read in onPostExecute of the same instance, which is why each
		 * month needs a new task.
		 */
		int code=0;

		@Override
		protected String doInBackground(String ... arg0) {
			// invia al server i dati -----------------------------------

			try {

				// Form body carrying the chassis number and the month counter of this attempt.
				String postData = "VIN="+telaio1+"&month="+TentativiMese;

				// HttpRequest to fetch Remote Server Response
				URL url = new URL("http://www.cvh.hr/Umbraco/Surface/TabsSurface/mot");

				HttpURLConnection con = (HttpURLConnection) url.openConnection();

				con.setReadTimeout(5000);
				con.setConnectTimeout(5000);
				con.setDoOutput(true);
				con.setDoInput(true);

				con.setRequestMethod("POST");

				// The headers make the call a form-encoded XMLHttpRequest POST that accepts gzip.
				con.setRequestProperty("Host", "www.cvh.hr");
				con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:58.0) Gecko/20100101 Firefox/58.0");
				con.setRequestProperty("Accept","*/*");
				con.setRequestProperty("Accept-Language","it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
				con.setRequestProperty("Accept-Encoding","gzip");
				con.setRequestProperty("Referer", "http://www.cvh.hr/naslovnica/?tab=1");
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				con.setRequestProperty("X-Requested-With","XMLHttpRequest");
				con.setRequestProperty("Connection", "keep-alive");


				// Send POST output.
				OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
				writer.write(postData);
				writer.flush();
				writer.close();

				code = con.getResponseCode();

				Reader is;
				// When Accept-Encoding is set by hand, HttpURLConnection no longer decompresses
				// the body itself, so a gzip response is unwrapped here.
				if ("gzip".equals(con.getContentEncoding())) {
					is = new InputStreamReader(new GZIPInputStream(con.getInputStream()));
				} else {
					is = new InputStreamReader(con.getInputStream());
				}

				StringBuilder sb = new StringBuilder();

				int read = 0;
				// The reply is read one character at a time with the platform default charset
				// until end of stream.
				while ((read = is.read()) != -1) {
					sb.append((char) read);
				}
				is.close();
				con.disconnect();

				String text = sb.toString();

				return text;


			} catch (Exception e) {
				return (">GROSSO ERRORE<" + e);
			}

		}

		@Override
		protected void onPostExecute(String result) {
			String esito="";

			int inizioData=0;
			int inizioDati=0;

			// CONTROLLO SE C'E LA REVISIONE*********************************
			// INIZIO
			if (result.indexOf("GROSSO ERRORE<") > -1) {
				Risposta.setVisibility(View.VISIBLE);
				Risposta.append(Html
						.fromHtml("<small><b><font color=#FF0000>Errore Server<br>"));
				Fine1=true;
				ResultFinisher finisher=new ResultFinisher();
				finisher.open();
			}
			else {
				//Codice OK---------------------------------------------------------

				if (code == HttpURLConnection.HTTP_OK) {

					// The vehicle block lies between "VOZILO" plus 7 characters and the next "- -
					// -". It is upper-cased first because the Croatian field labels being replaced
					// are matched in upper case. Each label is then swapped for an Italian one
					// with line breaks and bold markers.
					if (result.indexOf("VOZILO") > -1) {
						inizioDati = result.indexOf("VOZILO")+7;
						int fineDati = result.indexOf("- - -", inizioDati);
						String subResult = "";
						if ((inizioDati > 7) & (fineDati > inizioDati)) {
							subResult = result.substring(inizioDati, fineDati).trim();
							subResult=subResult.toUpperCase();
							subResult = subResult.replaceAll("VRSTA VOZILA",	"</b>Tipo Veicolo<b>");
							subResult = subResult.replaceAll("VIN OZNAKA",	"<br></b>Telaio<b>");
							subResult = subResult.replaceAll("MARKA VOZILA",	"<br></b>Marca Veicolo<b>");
							subResult = subResult.replaceAll("TIP VOZILA",	"<br></b>Modello Veicolo<b>");
							subResult = subResult.replaceAll("GODINA PROIZVODNJE",	"<br></b>Anno Produzione<b>");
							subResult = subResult.replaceAll("MOTOR",	"<br></b>Carburante-Euro<b>");
							subResult = subResult.replaceAll("KO\u010cNICE",	"<br></b>Freni<b>");
						}

						// The vehicle section is filled only by the first month whose reply
						// contains it; later months leave it as it is.
						if (!subResult.equals("") && rispostaDatiHTML.equals("")) {
							rispostaDati.setVisibility(View.VISIBLE);
							rispostaDati.setText(Html
									.fromHtml("<b><big><font color=#808000>DATI VEICOLO</font>"));
							rispostaDatiHTML = rispostaDatiHTML
											+ "<br><font size 4 color=#808000><b>DATI VEICOLO</b></font>";
							rispostaDati.append(Html
									.fromHtml("<br>" + subResult));
							rispostaDatiHTML = rispostaDatiHTML
									+ "<br>" + subResult;
						}


						// Each "Datum:" in the reply is taken as one inspection entry.
						int numeroDatum = contaParole("Datum:", result);

						if (numeroDatum>0) {
						if (!RevisioneTrovata) {
							rispostaRevisione.setVisibility(View.VISIBLE);
							rispostaRevisione.setText(Html
									.fromHtml("<b><big><font color=#808000>REVISIONE</font>"));
							rispostaRevisioneHTML = rispostaRevisioneHTML
									+ "<br><font size 4 color=#808000><b>REVISIONE</b></font>";

						}

						RevisioneTrovata=true;

						String testoCampo = "";
						String dataRevisione = "";
						int inizioEsito=0;

						// The date runs from after "Datum:" to the next "<strong>". It is cut to
						// 10 characters, dots become slashes, and a slash at index 9 is dropped.
						// For example, "12.03.2019." becomes "12/03/2019", and "1.03.2019."
						// becomes "1/03/2019/" and then "1/03/2019".
						for (int n = 0; n < numeroDatum; n++) {
							// se un campo manca resta il valore del giro precedente
							inizioData = result.indexOf(
									"Datum:",
									inizioEsito) + 6;
							int fineData = result.indexOf("<strong>", inizioData);
							if ((inizioData > 7) & (fineData > inizioData)) {
								testoCampo = result.substring(
										inizioData,
										fineData).trim();
								testoCampo=testoCampo.toUpperCase();

								if (testoCampo.length()>10) {
									testoCampo=testoCampo.substring(0,10);
								}

								dataRevisione=testoCampo.replaceAll("[.]",	"/");

								if  ((dataRevisione.length()>9) && (dataRevisione.substring(9,10).equals("/"))) {
									dataRevisione=dataRevisione.substring(0,9);
								}
							}

							// The verdict follows "OCJENA:</strong>" (16 characters) up to the
							// next "</strong>". The two known Croatian verdict sentences become
							// coloured Italian text, and any other verdict is shown upper-cased as
							// it is. The next entry's search starts from this point.
							inizioEsito = result.indexOf("OCJENA:</strong>",inizioData)+16;
							int fineEsito = result.indexOf("</strong>", inizioEsito);
							if ((inizioEsito > 16) & (fineEsito > inizioEsito)) {
								testoCampo = result.substring(inizioEsito, fineEsito).trim();
								testoCampo=testoCampo.toUpperCase();
								testoCampo = testoCampo.replaceAll("VOZILO JE TEHNI\u010cKI ISPRAVNO",	"<font color=#00C000>REVISIONE REGOLARE</font>");
								testoCampo = testoCampo.replaceAll("VOZILO NIJE TEHNI\u010cKI ISPRAVNO",	"<font color=#FF0000>REVISIONE NON REGOLARE</font>");
								esito=testoCampo;
							}


							rispostaRevisione.append(Html
										.fromHtml("<br>Data Revisione: <b>"
												+ dataRevisione));
							rispostaRevisioneHTML = rispostaRevisioneHTML
								+ "<br></b>Data Revisione: <b>" + dataRevisione;

							rispostaRevisione.append(Html
										.fromHtml("<br>Esito Revisione: <b>"
												+ esito + "<br>"));
							rispostaRevisioneHTML = rispostaRevisioneHTML
									+ "<br></b>Esito Revisione: <b>"
									+ esito + "<br>";
						}

					}}
					// After every HTTP 200 reply, with or without data, a new task asks for the
					// next month. An AsyncTask can run only once, hence a new instance. After
					// month 12 the loop ends and "no data" is shown if no inspection entry was
					// found in any month.
					TentativiMese=TentativiMese+1;
					if (TentativiMese<13) {
						VehicleTask task = new VehicleTask();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else {
						if (!RevisioneTrovata) {
							Risposta.setVisibility(View.VISIBLE);
							Risposta.append(Html
									.fromHtml("<small><b><font color=#FF0000>Nessun dato trovato<br>"));
						}
						Fine1 = true;
						new ResultFinisher().open();
					}

				}
				else {
					//CODICE ERRORE=---------------------------------------------------------
					Risposta.setVisibility(View.VISIBLE);
					Risposta.append(Html
							.fromHtml("<small><b><font color=#FF0000>Servizio non disponibile<br>"));
					Fine1=true;
					ResultFinisher finisher=new ResultFinisher();
					finisher.open();
				}


			}

		}

	}

	//INIZIO AsyncTask<...> per VehicleTask****************** FINE


	InputFilter filter;

	public Web_Esteri_Croazia() {
		// Lets through only chunks of letters, digits and spaces, upper-cased and with spaces
		// removed. A chunk with any other character is dropped whole. For example, "ab 1" becomes
		// "AB1" and "a-b" is rejected. An empty source passes so deletions work.
		filter = new InputFilter() {		//Filtro caratteri: solo lettere e numeri, in maiuscolo, senza spazi
			@Override
			public CharSequence filter(CharSequence source, int start, int end,	Spanned dest, int dstart, int dend) {

				if (source.equals("")){
					return source;
				}

				if	(source.toString().matches("[a-zA-Z0-9 ]+")){
					return source.toString().toUpperCase().replaceAll(" ","");
				}
				return "";
			}
		};

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below.
		setContentView(R.layout.web_esteri_croazia);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		//SCHERMO ATTIVO----
		if (Configurazione.AttivoDisplay){

			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		//SCHERMO ATTIVO----


		// GPS E LOCALIZZAZIONE *************************************** INIZIO


		Latitudine=0.0;
		Longitidine=0.0;

		// GPS E LOCALIZZAZIONE *************************************** FINE
		ExportPdf = (Button) findViewById(R.id.buttonPdf);
		buttonCopia = (Button) findViewById(R.id.buttonCopia);


		Ricerca = (Button) findViewById(R.id.ricerca);

		Risposta = (TextView) findViewById(R.id.risposta);

		rispostaBlack = (EditText) findViewById(R.id.rispostaBlack);
		rispostaDati = (EditText) findViewById(R.id.rispostaDati);
		rispostaRevisione = (EditText) findViewById(R.id.rispostaRevisione);

		telaio = (EditText) findViewById(R.id.telaio);


		// The result views and the copy/export buttons stay hidden until a search produces output;
		// ResultFinisher brings the buttons back.
		buttonCopia.setVisibility(View.GONE);
		ExportPdf.setVisibility(View.GONE);

		rispostaBlack.setBackgroundColor(Color.TRANSPARENT);
		rispostaBlack.setTextColor(Color.BLACK);
		rispostaBlack.setVisibility(View.GONE);

		rispostaDati.setBackgroundColor(Color.TRANSPARENT);
		rispostaDati.setTextColor(Color.BLACK);
		rispostaDati.setVisibility(View.GONE);

		rispostaRevisione.setBackgroundColor(Color.TRANSPARENT);
		rispostaRevisione.setTextColor(Color.BLACK);
		rispostaRevisione.setVisibility(View.GONE);

		//TASTIERA PERSONALIZZATA ---------


		mCustomKeyboard= new CustomKeyboard(this,R.id.keyboardview,R.xml.keytarga);
		// The custom keyboard is tied to the chassis field and to the search button.
		mCustomKeyboard.registerEditText(R.id.telaio);
		mCustomKeyboard.registerRiceraButton(Ricerca);

		//TASTIERA PERSONALIZZATA ----------


		telaio.requestFocus();
		telaio.setBackgroundResource(R.drawable.editgotfocus);
		telaio.setTextColor(Color.BLACK);
		telaio.setSingleLine(true);
		telaio.setLines(1);
		telaio.setHint("Telaio");
		telaio.setHintTextColor(Color.LTGRAY);




		mCustomKeyboard.showCustomKeyboard( telaio );
		// The 17-character limit runs first, then the character filter.
		telaio.setFilters(new InputFilter[] {new InputFilter.LengthFilter(17), filter});

		telaio.requestFocus();



		// On every change it vibrates for 12 ms and upper-cases the text if needed, restoring the
		// cursor position. The setText it calls fires this watcher again, but the text is then
		// already upper case, so it does not loop.
		telaio.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {

				Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vib.vibrate(12);
				telaio.setTextColor(Color.BLACK);
				telaio.setTypeface(null, Typeface.NORMAL);
				String testo = arg0.toString();
				int Start=telaio.getSelectionStart();
				if(!testo.equals(testo.toUpperCase()))
				{
					testo = testo.toUpperCase();
					telaio.setText(testo);
				}
				telaio.setSelection(Start);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}
		});
		telaio.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {

				// On losing focus the field switches to its unfocused look and the custom keyboard
				// closes.
				if (!hasFocus) {
					// Nascondo la tastiera personalizzata
					telaio.setBackgroundResource(R.drawable.editlostfocus);
					telaio.setTextColor(Color.WHITE);
					mCustomKeyboard.hideCustomKeyboard();

				}
				else {
					Avvio=true;
					telaio.setBackgroundResource(R.drawable.editgotfocus);
					telaio.setTextColor(Color.BLACK);
					// Making the search button unfocusable keeps focus on the field. The system
					// keyboard is hidden so only the custom one appears.
					Ricerca.setFocusable(false);
					Ricerca.setFocusableInTouchMode(false);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(telaio.getWindowToken(), 0);
					mCustomKeyboard.showCustomKeyboard(telaio);



				}

			}

		});


		buttonCopia.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Builds plain text from the visible result views in the same order as the PDF:
				// data, inspection, then list.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				String potrebniPodatki = "CONTROLLO VEICOLO ESTERO by Targ@link\n";
				potrebniPodatki = potrebniPodatki + "\nSTATO: CROAZIA\n";
				potrebniPodatki = potrebniPodatki + "\nTELAIO " + telaio1 + "\n\n";
				if (!rispostaDati.getText().toString().equals("")) {
					potrebniPodatki = potrebniPodatki + rispostaDati.getText().toString() + "\n\n";
				}
				if (!rispostaRevisione.getText().toString().equals("")) {
					potrebniPodatki = potrebniPodatki + rispostaRevisione.getText().toString() + "\n\n";
				}

				if (!rispostaBlack.getText().toString().equals("")) {
					potrebniPodatki = potrebniPodatki + rispostaBlack.getText().toString() + "\n\n";
				}

				potrebniPodatki = potrebniPodatki+"\n\n by Targ@link";
				ClipData clip = ClipData.newPlainText("Clip", potrebniPodatki);

				toast = Toast.makeText(getApplicationContext(),"Dati copiati negli appunti", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 220);
				toast.show();

				clipboard.setPrimaryClip(clip);
			}
		});

		
		//"COSA SUCCEDE QUANDO SI PREME ESPORTA PDF"------------------------------------
		ExportPdf.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Opens a dialog with save and share buttons. Both go through generatePDF, and
				// sharing can reuse a file already written for this search.
				LayoutInflater layoutInflaterAndroid = LayoutInflater.from(Web_Esteri_Croazia.this);
				View mView = layoutInflaterAndroid.inflate(R.layout.condividi, null);
				Button salvaPDF = (Button)mView.findViewById(R.id.salvapdf);
				Button condividiPDF = (Button) mView.findViewById(R.id.condividipdf);

				AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(Web_Esteri_Croazia.this);
				alertDialogBuilderUserInput.setTitle("Salva il File o Condividilo");
				alertDialogBuilderUserInput.setView(mView);
				alertDialogBuilderUserInput.setCancelable(true);

				final AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
				alertDialogAndroid.show();

				salvaPDF.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						alertDialogAndroid.dismiss();
						flagCondividi=false;
						generatePDF();
					}
				});
				condividiPDF.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {


						// An existing PDF is shared directly only if it was written since the last
						// search; otherwise it is generated with the share flag set.
						if (!FlagFilePDFcreato) {
							flagCondividi = true;
							generatePDF();
						}
						else {
							CondividiPDF();
						}
						alertDialogAndroid.dismiss();
					}
				});
			}

		});



		Ricerca.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Clears all per-search state and hides the old results, so the finisher, the
				// month loop and the once-only guards start from scratch.
				rispostaBlackHTML="";
				rispostaDatiHTML="";
				rispostaRevisioneHTML="";
				FlagFilePDFcreato=false;

				//GEO------------------------------------ // GEO
				IndirizzoCompleto="";
				//GEO------------------------------------ // GEO

				//TASTO NUMERO TENTATIVI MESE----------------


				TentativiMese=1;

				//TASTO NUMERO TENTATIVI MESE----------------




				Allarme=false;

				fattotutto=false;
				DatiSalvatiDataBase=false;
				RevisioneTrovata=false;



				ExportPdf.setVisibility(View.GONE);
				buttonCopia.setVisibility(View.GONE);


				Risposta.setText("");
				Risposta.setVisibility(View.GONE);

				rispostaDati.setText("");
				rispostaDati.setBackgroundColor(Color.TRANSPARENT);
				rispostaDati.setVisibility(View.GONE);

				rispostaRevisione.setText("");
				rispostaRevisione.setBackgroundColor(Color.TRANSPARENT);
				rispostaRevisione.setVisibility(View.GONE);

				rispostaBlack.setText("");
				rispostaBlack.setBackgroundColor(Color.TRANSPARENT);
				rispostaBlack.setVisibility(View.GONE);

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(telaio.getWindowToken(), 0);
				mCustomKeyboard.hideCustomKeyboard();

				//RIDUCE GLI SPAZI MULTIPLI A UNO SOLO

				Pattern doppiospazio = Pattern.compile("( {2,})");
				String searchtext = telaio.getText().toString();
				telaio1 = searchtext.trim();
				Matcher mS = doppiospazio.matcher(telaio1);
				telaio1 = mS.replaceAll(" ");
				//--------------------------------------------

				if (!(telaio.getText().length() < 1)) {

					// The progress dialog is closed only by ResultFinisher once every started task
					// has reported.
					pDialog1 = new ProgressDialog(Web_Esteri_Croazia.this, R.style.CustomDialog);
					pDialog1.setMessage("Attendere...");
					pDialog1.setIndeterminate(false);
					pDialog1.setCancelable(true);
					pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
					pDialog1.show();
					telaio.setText("");


					// Each optional task either starts with its flag false or marks itself done at
					// once, so the finisher never waits on a check that is switched off.
					Fine1=false;
					//Inizio AsyncTask<...>
					VehicleTask task = new VehicleTask();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);



					if (glo.CntrBlackWhiteList) {
						FineBlack=false;
						//Inizio AsyncTask<...>
						BlackWhiteTask bw=new BlackWhiteTask();
						bw.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else {FineBlack=true;}

					if (glo.CntrLocalizzazione) {
						FineLocalizzazione=false;
						//Inizio AsyncTask<...>
						LocationTask loctsk=new LocationTask();
						loctsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else {FineLocalizzazione=true;}


				} else {

					toast = Toast.makeText(getApplicationContext(),	"Inserire Telaio", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 200);
					toast.show();

					mCustomKeyboard.showCustomKeyboard(telaio);

				}

			}

		});

	}



	//FINE Gestione pulsante di RICERCA **************************************

	//LOCALIZZAZIONE*******************************

	@Override
	public void onLocationChanged(Location location) {

		// Positions are recorded only while localisation is enabled in the configuration.
		if (glo.CntrLocalizzazione) {
			Latitudine = location.getLatitude();
			Longitidine = location.getLongitude();

		}

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {


	}

	@Override
	public void onProviderDisabled(String provider) {

		// When a provider is turned off, the system location settings open if localisation is
		// required.
		if (glo.CntrLocalizzazione) {
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
	}

	@Override
	public void onProviderEnabled(String provider) {


	}
	@Override
	protected void onResume(){
		super.onResume();

		// GPS and network updates are requested at zero minimum time and distance. The last known
		// network fix, if any, seeds the position. Without fine-location permission it returns
		// early and the position stays at 0.0.
		if (glo.CntrLocalizzazione) {

			Latitudine = 0.0;
			Longitidine = 0.0;
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
			if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			}

			if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			}

			Location lastLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastLoc != null) {
				onLocationChanged(lastLoc);
			}
		}
		else {
			// locationManager is still null if localisation was never enabled, so the resulting
			// exception is swallowed.
			try {locationManager.removeUpdates(this);}catch (Exception ex) {
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Updates are stopped whenever the screen leaves the foreground and are requested again in
		// onResume.
		try {locationManager.removeUpdates(this);} catch (Exception e) {}
	}

	//FINE  RIGUARDA IL RITORNO DA ALTRA ATTIVITA'------------------->

	public class ResultFinisher
	{
		/**
		 * Every task calls this on completion, but the work runs only when all three flags are
		 * true. fattotutto then stops later calls from repeating it. All state lives in the outer
		 * activity, so a new instance per call is enough.
		 */
		public void open()
		{
			if(FineBlack & Fine1 & FineLocalizzazione & !fattotutto)
			{
				fattotutto=true;

				pDialog1.dismiss();

				buttonCopia.setVisibility(View.VISIBLE);
				ExportPdf.setVisibility(View.VISIBLE);

				// Controllo se mettere la Tastiera Numerica al Primo Piano
				if (glo.TastieraPrimoPiano & !Allarme) {
					telaio.requestFocus();
					mCustomKeyboard.showCustomKeyboard( telaio );
				}

				// CONTROLLO SE SUONARE IL CAMPANELLO ************
				if (glo.CntrSuona & Allarme) {

					MediaPlayer mp = MediaPlayer.create(getApplicationContext(),
							R.raw.alert);
					// The player releases itself when the sound ends.
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer m) { m.release(); } });
					mp.start();

				}
				// CONTROLLO SE VIBRARE ************************
				if (glo.CntrVibra & Allarme) {

					Vibrator vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					// The pattern waits 0 ms, vibrates 500 ms, pauses 550 ms, vibrates 600 ms, and
					// -1 means it does not repeat.
					vb.vibrate(new long[] { 0, 500, 550, 600 }, -1);
				}

				if (!DatiSalvatiDataBase) {
					DatiSalvatiDataBase=true;
					Date DATE = Calendar.getInstance().getTime();
					String day="";
					String month="";
					String Y="";

					SimpleDateFormat sdf = new SimpleDateFormat("dd");
					day = sdf.format(DATE);
					sdf = new SimpleDateFormat("MM");
					month = sdf.format(DATE);
					sdf = new SimpleDateFormat("yyyy");
					Y = sdf.format(DATE);
					String DataCompleta=day+"/"+month+"/"+Y;
					// The stored record joins the three HTML sections with breaks, even when a
					// section is empty.
					String DatiRicercaTexthtml=rispostaDatiHTML+"<br>"+rispostaRevisioneHTML+"<br>"+rispostaBlackHTML;


					ControlliDb mDb = new ControlliDb(getApplicationContext());
					mDb.open();
					// Saves the chassis number tagged " Croazia", an empty second field, the date
					// as dd/MM/yyyy, the time as HH:mm, the geocoded address and the combined
					// HTML.
					mDb.insertControllo(telaio1+" Croazia", "", DataCompleta, new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime()), IndirizzoCompleto,DatiRicercaTexthtml);
					mDb.close();

				}
			}}
	}

}
