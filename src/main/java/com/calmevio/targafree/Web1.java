/*
 * Checks an Italian plate by starting up to three AsyncTasks in parallel from the Ricerca click:
 * vehicle data as JSON from a web service, the Black & White List lookup, and reverse geocoding of
 * the current position. Each task's onPostExecute sets its own done flag and calls FineRicerca,
 * which closes the search once the three flags are true. The Configurazione switches decide which
 * tasks run and which sections are drawn, and a switched-off task gets its flag set to true up
 * front. Latitudine and Longitidine are static fields filled by onLocationChanged through the
 * LocationManager registered in onResume. The static helpers further down are also called by the
 * other control screens.
 */
package com.calmevio.targafree;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

// Controllo Targa (da Avvio): targa italiana -> marca e modello, assicurazione, revisione e furto dal servizio
// veicoli-italia.example; ogni sezione si vede solo col suo interruttore di Configurazione. Black & White List e
// indirizzo come i Web_Esteri_*; una riga di cronologia per ricerca.
public class Web1 extends Activity implements LocationListener {
	CustomKeyboard mCustomKeyboard;
	EditText targa;
	TextView TargaRiferimento,Risposta;
	EditText rispostaDatiVeicolo,rispostaAssicurazione,rispostaRevisione,rispostaRubata,rispostaBlack;
	ProgressDialog pDialog1;
	Button Ricerca;
	private static String targa1="";
	final Context context = this;
	private LocationManager locationManager;
	/**
	 * FineBlack, Fine1 and FineLocalizzazione are the three done flags FineRicerca waits for;
	 * Allarme collects any red result of the current search; fattotutto makes the closing steps
	 * run once per search.
	 */
	Boolean FineBlack=false,Fine1=false,FineLocalizzazione=false,Allarme=false,fattotutto=false;
	/**
	 * Static, so they outlive the activity; they are reset to 0.0 in onCreate and onResume, and a
	 * lookup started before a fix arrives geocodes the point 0.0, 0.0.
	 */
	public static Double Latitudine,Longitidine;
	/**
	 * HTML of the shown sections, kept apart from the widgets so FineRicerca can store it as the
	 * history text.
	 */
	String rispostaDatiHTML="",rispostaBlackHTML="";
	public static String IndirizzoCompleto = "";

	@Override
	public void onBackPressed() {
		// A first Back closes the custom keyboard and a second one leaves; locationManager stays
		// null when onResume ran with CntrLocalizzazione off, so the NullPointerException from
		// removeUpdates is swallowed here.
		if( mCustomKeyboard.isCustomKeyboardVisible() ) mCustomKeyboard.hideCustomKeyboard(); else {
			try {
				locationManager.removeUpdates(this);
			}catch (Exception e){}
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web1);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if(Configurazione.AttivoDisplay){getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
		Latitudine=0.0;
		Longitidine=0.0;

		Ricerca = (Button) findViewById(R.id.ricerca);
		Risposta = (TextView) findViewById(R.id.risposta);
		TargaRiferimento = (TextView) findViewById(R.id.TargaRiferimento);
		rispostaDatiVeicolo = (EditText) findViewById(R.id.rispostaDatiVeicolo);
		rispostaAssicurazione = (EditText) findViewById(R.id.rispostaAssicurazione);
		rispostaRevisione = (EditText) findViewById(R.id.rispostaRevisione);
		rispostaRubata = (EditText) findViewById(R.id.rispostaRubata);
		rispostaBlack = (EditText) findViewById(R.id.rispostaBlack);
		targa = (EditText) findViewById(R.id.targa);

		mCustomKeyboard = Tastiera(this, targa, Ricerca, 10);

		//Bottone Cerca Targa
		Ricerca.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Earlier output is wiped first, because the tasks append to Risposta and add to
				// the two HTML strings instead of replacing them.
				rispostaDatiHTML="";
				rispostaBlackHTML="";
				IndirizzoCompleto = "";
				Risposta.setText("");
				Risposta.setVisibility(View.GONE);
				for (EditText campo : new EditText[] {rispostaDatiVeicolo,rispostaAssicurazione,rispostaRevisione,rispostaRubata,rispostaBlack}) {
					campo.setText("");
					campo.setVisibility(View.GONE);
				}
				Allarme = false;fattotutto = false;
				mCustomKeyboard.hideCustomKeyboard();
				targa1 = targa.getText().toString().trim();
				// At least 4 characters after trim: "AB1" only shows the warning and starts no
				// task.
				if (targa1.length()<4) {
					Avviso(Web1.this, mCustomKeyboard, targa, "Inserire Targa");
					return;
				}
				pDialog1 = Attesa(Web1.this);
				// The field is emptied for the next plate, while targa1 keeps the value for the
				// tasks, the heading and the history row.
				targa.setText("");
				TargaRiferimento.setVisibility(View.VISIBLE);
				TargaRiferimento.setText(Html.fromHtml("<b>"+targa1));
				// The flags are set before the tasks start; onPostExecute runs on the UI thread
				// after this handler returns, so no task can finish while the later flags are
				// still being set.
				Fine1 = false;
				new VehicleSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				if (Configurazione.CntrBlackWhiteList) {
					FineBlack = false;
					new BlackWhiteListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else {FineBlack = true;}
				if (Configurazione.CntrLocalizzazione) {
					FineLocalizzazione=false;
					new LocationLookupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else {FineLocalizzazione = true;}
			}
		});
	}

	// Chiude la ricerca quando tutti i task hanno finito: allarme, tastiera, una riga di cronologia.
	private void FineRicerca() {
		// With the non-short-circuit & on Booleans and == binding tighter, this reads as all three
		// flags true and fattotutto false; setting fattotutto first keeps a later call from
		// dismissing the dialog and writing a second history row.
		if (FineBlack & Fine1 & FineLocalizzazione & fattotutto==false) {
			fattotutto=true;
			pDialog1.dismiss();
			FineControllo(this, mCustomKeyboard, targa, Allarme);
			// The history row gets an empty type, the address found (or "") and the vehicle
			// sections followed by the list HTML.
			Cronologia(this, targa1, "", IndirizzoCompleto, rispostaDatiHTML + "<br>" + rispostaBlackHTML);
		}
	}

	// Mostra una sezione e la aggiunge al testo della cronologia.
	private void Sezione(EditText campo, String titolo, String testo) {
		// The title goes in bold olive in front of the section body; the same HTML is appended to
		// rispostaDatiHTML after a "<br>".
		String html = "<b><big><font color=#808000>" + titolo + "</font></big></b>" + testo;
		campo.setVisibility(View.VISIBLE);
		campo.setText(Html.fromHtml(html));
		rispostaDatiHTML = rispostaDatiHTML + "<br>" + html;
	}

	//------------------------------------poi filtra inserimenti Valori
	private static final InputFilter filter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			if (source.equals("")){
				return source;
			}
			if(source.toString().matches("[a-zA-Z0-9 ]+"))
			{
				return source.toString().toUpperCase().replaceAll(" ","");
			}
			return "";
		}
	};
	//---------------------------------- fine filtra  valori

	public class VehicleSearchTask extends AsyncTask<String,Void,String>{
		@Override
		protected String doInBackground(String... params) {
			// On failure the result is a string that is not JSON, so new JSONObject in
			// onPostExecute throws and the screen shows "Servizio non disponibile".
			try {
				return Scarica("https://veicoli-italia.example/veicolo.php?targa="+URLEncoder.encode(targa1,"UTF-8"));
			}
			catch (Exception e) {
				return ">GROSSO ERRORE<"+e;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				// A JSON answer without the "targa" key is read as an unknown plate, and no
				// sections are drawn.
				if (!json.has("targa")) {
					Risposta.setVisibility(View.VISIBLE);
					Risposta.append(Html.fromHtml("<b><font color=#FF0000>Veicolo non trovato<br>"));
				} else {
					if (Configurazione.CntrMarcaVeicolo) {
						Sezione(rispostaDatiVeicolo, "DATI VEICOLO", "<br>Marca: <b>" + json.getString("marca")
								+ "</b><br>Modello: <b>" + json.getString("modello") + "</b>");
					}
					if (Configurazione.CntrAssicurazione) {
						// When new d_2().DataMaggioreUgualeOggi(scadenza) returns false, the text
						// turns red, reads SCADUTA and raises Allarme; otherwise it stays green.
						String scadenza = json.getString("scadenzaAssicurazione");
						String Colore = "<font color=#00B600>", Testo = "ASSICURAZIONE VALIDA";
						if (!new d_2().DataMaggioreUgualeOggi(scadenza)) {
							Colore = "<font color=#FF0000>";
							Testo = "ASSICURAZIONE SCADUTA";
							Allarme = true;
						}
						Sezione(rispostaAssicurazione, "ASSICURAZIONE", "<br><b>" + Colore + Testo + "</font></b><br>Compagnia: <b>"
								+ json.getString("compagnia") + "</b><br>Scadenza Assicurazione: <b>" + Colore + scadenza + "</font></b>");
					}
					if (Configurazione.CntrUltimaRevisione) {
						String scadenza = json.getString("scadenzaRevisione");
						String Colore = "<font color=#00B600>", Testo = "REVISIONE VALIDA";
						if (!new d_2().DataMaggioreUgualeOggi(scadenza)) {
							Colore = "<font color=#FF0000>";
							Testo = "REVISIONE SCADUTA";
							Allarme = true;
						}
						Sezione(rispostaRevisione, "REVISIONE", "<br><b>" + Colore + Testo + "</font></b><br>Ultima Revisione: <b>"
								+ json.getString("dataRevisione") + "</b><br>Scadenza Revisione: <b>" + Colore + scadenza + "</font></b>");
					}
					if (Configurazione.CntrRubata) {
						// getBoolean throws on a missing key, like the getString calls above; the
						// catch then adds the error line, and the sections already drawn stay on
						// screen.
						if (json.getBoolean("rubata")) {
							Sezione(rispostaRubata, "FURTO", "<br><b><font color=#FF0000>VEICOLO RUBATO</font></b>");
							Allarme = true;
						} else {
							Sezione(rispostaRubata, "FURTO", "<br><b><font color=#00C000>NESSUNA SEGNALAZIONE</font></b>");
						}
					}
				}
			} catch (Exception e) {
				Risposta.setVisibility(View.VISIBLE);
				Risposta.append(Html.fromHtml("<b><font color=#FF0000>Servizio non disponibile<br>"));
			}
			// Set after the try/catch, so a failed or unknown plate still counts as finished and
			// the dialog can close.
			Fine1 = true;
			FineRicerca();
		}
	}

	public class LocationLookupTask extends AsyncTask<String,Void,String>{
		@Override
		protected String doInBackground(String... params) {
			// Geocoder lookups can block on the network, so this runs off the UI thread; a null
			// result leaves IndirizzoCompleto as the "" set by the click.
			String trovato = Indirizzo(context, Latitudine, Longitidine);
			if (trovato != null) IndirizzoCompleto = trovato;
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			FineLocalizzazione = true;
			FineRicerca();
		}
	}

	public class BlackWhiteListTask extends AsyncTask<String,Void,String>{
		@Override
		protected String doInBackground(String... params) {
			return ScaricaBlackWhiteList(targa1);
		}

		@Override
		protected void onPostExecute(String result) {
			String html = MostraBlackWhiteList(result, Risposta, rispostaBlack, new Runnable() {
				@Override
				public void run() {
					Allarme = true;
				}
			});
			// With a server error the list text stays "" and the history row only gets the "<br>"
			// separator in its place.
			if (html != null) rispostaBlackHTML = html;
			FineBlack = true;
			FineRicerca();
		}
	}

	// ---------------------------------- parti comuni agli schermi di controllo (Web1, Web2_furto_doc,
	// Web3_furto_vin, Web_Esteri_Slovacchia)

	// Il testo dopo chiave fino al "<br>" seguente; "" se manca.
	static String Campo(String testo, String chiave) {
		// Example: in "Flag White: 1 <br>Note: x" with key "Flag White:" it returns "1"; it
		// returns "" when the key is missing, when no "<br>" follows it, or when nothing sits
		// between them.
		int inizio = testo.indexOf(chiave);
		if (inizio < 0) return "";
		inizio = inizio + chiave.length();
		int fine = testo.indexOf("<br>", inizio);
		return fine > inizio ? testo.substring(inizio, fine).trim() : "";
	}

	static String NoteData(String Note, String DataInserimento) {
		String testo = "";
		// Empty notes or date add nothing, so two empty inputs give "".
		if (!Note.equals("")) testo = testo + "<br>Note: <b>" + Note + "</b>";
		if (!DataInserimento.equals("")) testo = testo + "<br>Data Registrazione: <b>" + DataInserimento + "</b>";
		return testo;
	}

	// La CustomKeyboard sul campo, col suo tasto di ricerca su Ricerca; il campo prende al più lunghezza lettere e cifre.
	static CustomKeyboard Tastiera(Activity a, EditText campo, Button Ricerca, int lunghezza) {
		// The same keytarga layout serves all the control screens; the field gets a length cap and
		// the character filter above.
		CustomKeyboard tastiera = new CustomKeyboard( a,R.id.keyboardview,R.xml.keytarga );
		tastiera.registerEditText(campo.getId());
		tastiera.registerRiceraButton(Ricerca);
		campo.setFilters(new InputFilter[] { new InputFilter.LengthFilter(lunghezza), filter});
		// Focus and keyboard are set at creation so the screen opens ready to type.
		campo.requestFocus();
		tastiera.showCustomKeyboard( campo ) ;
		return tastiera;
	}

	// Dato mancante o troppo corto: l'avviso in alto e la tastiera di nuovo sul campo.
	static void Avviso(Activity a, CustomKeyboard tastiera, EditText campo, String testo) {
		Toast toast= Toast.makeText(a.getApplicationContext(), testo, Toast.LENGTH_SHORT);
		// The toast sits near the top, 200 px down, and the keyboard comes back on the field so
		// the user can type again at once.
		toast.setGravity(Gravity.TOP, 0, 200);
		toast.show();
		tastiera.showCustomKeyboard( campo ) ;
		campo.requestFocus();
	}

	// La finestra "Attendere..." durante la ricerca.
	static ProgressDialog Attesa(Activity a) {
		ProgressDialog pDialog1 = new ProgressDialog(a, R.style.CustomDialog);
		pDialog1.setMessage("Attendere...");
		pDialog1.setIndeterminate(false);
		// Cancelable, so Back can close the dialog; the tasks keep running, and the final dismiss
		// acts on a dialog that is already closed.
		pDialog1.setCancelable(true);
		pDialog1.setIndeterminateDrawable(a.getResources().getDrawable(R.drawable.my_progress_indeterminate));
		pDialog1.show();
		return pDialog1;
	}

	// La risposta del servizio all'indirizzo, come testo.
	static String Scarica(String indirizzo) throws Exception {
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(indirizzo).openConnection();
		// Connect and read time out after 5 seconds each; a timeout or an HTTP error status throws
		// from getInputStream or read, and the callers turn that into their error text.
		urlConnection.setReadTimeout(5000);
		urlConnection.setConnectTimeout(5000);
		InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		StringBuilder buildersitoWeb = new StringBuilder();
		// The body is read one char at a time as UTF-8 until read returns -1.
		int data = isr.read();
		while (data != -1) {
			buildersitoWeb.append((char) data);
			data = isr.read();
		}
		isr.close();
		return buildersitoWeb.toString();
	}

	// Fine di un controllo: senza allarme torna la tastiera; con l'allarme suono e vibrazione, se attivi.
	static void FineControllo(Activity a, CustomKeyboard tastiera, EditText campo, boolean Allarme) {
		// Without an alarm, and with TastieraPrimoPiano on, the keyboard returns for the next
		// search; after an alarm it stays hidden.
		if (Configurazione.TastieraPrimoPiano&!Allarme) {
			campo.requestFocus();
			tastiera.showCustomKeyboard( campo ) ;
		}
		if (Configurazione.CntrSuona&Allarme){
			MediaPlayer mediaPlayer = MediaPlayer.create(a.getApplicationContext(), R.raw.alert);
			// The player is released when the sound ends.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer m) { m.release(); } });
			mediaPlayer.start();
		}
		if (Configurazione.CntrVibra&Allarme){
			Vibrator v = (Vibrator) a.getSystemService(VIBRATOR_SERVICE);
			// Starts at once, vibrates 500 ms, pauses 550 ms, vibrates 600 ms; -1 plays the
			// pattern once.
			long[] pattern = {0, 500, 550, 600};
			v.vibrate(pattern,-1);
		}
	}

	// Una riga di cronologia, con la data e l'ora di adesso.
	static void Cronologia(Context c, String targa, String tipo, String indirizzo, String dati) {
		// The database is opened and closed around one insert; date and time come from two
		// separate Calendar reads formatted as dd/MM/yyyy and HH:mm.
		ControlliDb controlmioDb3 = new ControlliDb(c.getApplicationContext());
		controlmioDb3.open();
		controlmioDb3.insertControllo(targa, tipo, new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime()),
				new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime()), indirizzo, dati);
		controlmioDb3.close();
	}

	// Black & White List: la risposta del server per la targa (">GROSSO ERRORE<" se non risponde).
	static String ScaricaBlackWhiteList(String targa1) {
		try{
			// The plate and Configurazione.BWlistNomeEnte are URL-encoded into the query.
			return Scarica("https://bwlist-server.example/info/targafast/targafreeBWcercaSingolo.php?doc="
					+URLEncoder.encode(targa1,"UTF-8")
					+"&NomeEnte="
					+URLEncoder.encode(Configurazione.BWlistNomeEnte,"UTF-8"));
		}catch (Exception e){
			// This text has no ">INSERIMENTI TROVATI:" marker, so MostraBlackWhiteList treats it
			// as a server error.
			return ">GROSSO ERRORE< "+e.toString();
		}
	}

	// Mostra la risposta della Black & White List e ne restituisce il testo per la cronologia (null se il server non
	// ha risposto); un dato in Black List chiama allarme.
	static String MostraBlackWhiteList(String result, TextView Risposta, EditText rispostaBlack, Runnable allarme) {
		int numeroInsRicevuti=-1;
		// A missing count makes Campo return "" and parseInt throw, which leaves -1.
		try{numeroInsRicevuti=Integer.parseInt(Campo(result, ">INSERIMENTI TROVATI:"));}catch(Exception e){}
		// anche ">GROSSO ERRORE<" non ha il conteggio: resta -1
		if (numeroInsRicevuti==-1) {
			Risposta.setVisibility(View.VISIBLE);
			Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=#FF0000>Errore Server<br>"));
			return null;
		}
		// The HTML starts with "<br>": substring(4) drops it for the widget, while the returned
		// text keeps it for the history.
		String rispostaBlackHTML = "<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";
		if (numeroInsRicevuti == 0) {
			rispostaBlackHTML = rispostaBlackHTML + "<br><font color=#00C000>NESSUNA SEGNALAZIONE</font>";
		}
		// un dato per ogni "<br>Data Inserimento:", nell'ordine Data Inserimento, Flag White, Flag Black, Note
		String[] dati = result.split("<br>Data Inserimento:");
		for (int ciclo = 1; ciclo < dati.length && ciclo <= numeroInsRicevuti; ciclo++) {
			// The split removes the marker, so it is put back for Campo to find the date.
			String dato = "<br>Data Inserimento:" + dati[ciclo];
			String DataInserimento = Campo(dato, "<br>Data Inserimento:"), Note = Campo(dato, "Note:");
			if (numeroInsRicevuti>1) {
				rispostaBlackHTML = rispostaBlackHTML + "<br><font color=#69981E>Dato n°" + ciclo + "</font>";
			}
			// Both flags can be "1" in one entry, which then gets a White line and a Black line;
			// each Black entry calls allarme.
			if (Campo(dato, "<br>Flag White:").equals("1")) {
				rispostaBlackHTML = rispostaBlackHTML + "<br><font color=#32AFF8>PRESENTE IN WHITE LIST</font>" + NoteData(Note, DataInserimento);
			}
			if (Campo(dato, "<br>Flag Black:").equals("1")) {
				rispostaBlackHTML = rispostaBlackHTML + "<br><font color=#FF0000>PRESENTE IN BLACK LIST</font>" + NoteData(Note, DataInserimento);
				allarme.run();
			}
		}
		rispostaBlack.setVisibility(View.VISIBLE);
		rispostaBlack.setText(Html.fromHtml(rispostaBlackHTML.substring(4)));
		return rispostaBlackHTML;
	}

	// L'indirizzo del punto (null se il Geocoder non ne trova).
	static String Indirizzo(Context context, Double Latitudine, Double Longitidine) {
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		try {
			// One result at most; an IOException, a null or an empty list gives null.
			List<Address> indirizzi = geocoder.getFromLocation(Latitudine, Longitidine, 1);
			if (indirizzi != null && indirizzi.size() > 0) {
				return indirizzi.get(0).getAddressLine(0);
			}
		} catch (IOException e1) {
		}
		return null;
	}

	// Chiede la posizione a GPS e rete per ascolta, che ha subito l'ultima nota della rete; restituisce il LocationManager.
	static LocationManager Posizione(Context c, LocationListener ascolta) {
		LocationManager locationManager = (LocationManager) c.getSystemService(LOCATION_SERVICE);
		// Without fine location permission nothing is registered and the manager is returned as it
		// is.
		if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return locationManager;
		List<String> providers = locationManager.getAllProviders();
		if (providers.contains(LocationManager.GPS_PROVIDER)) {
			// Updates with no minimum time or distance, from both providers when present,
			// delivered on this thread's looper.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, ascolta);
		}
		if (providers.contains(LocationManager.NETWORK_PROVIDER)){
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, ascolta);
		}
		// The last known network fix is passed on at once, so the position is set before a new fix
		// arrives.
		Location lastfix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (lastfix != null) {
			ascolta.onLocationChanged(lastfix);
		}
		return locationManager;
	}

	@Override
	public void onLocationChanged(Location location) {
		// With localization off, fixes are ignored and the coordinates keep their last value.
		if (Configurazione.CntrLocalizzazione){
			Latitudine = location.getLatitude();
			Longitidine = location.getLongitude();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resuming zeroes the point and registers again, so coming back from another screen does
		// not reuse an old position.
		if (Configurazione.CntrLocalizzazione){
			Latitudine=0.0;
			Longitidine=0.0;
			locationManager = Posizione(this, this);
		}else {
			try {
				locationManager.removeUpdates(this);
			}catch (Exception e){}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Updates stop while the screen is not in front; the try swallows the NullPointerException
		// when locationManager was never set.
		try {locationManager.removeUpdates(this);} catch (Exception e) {}
	}

	// Trust manager that accepts every certificate.
	public static class TrustAllManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
