/*
 * Looks up a Slovak plate typed on the custom keyboard. A valid click starts up to three
 * background tasks at once: the registry download, an optional black/white-list query and an
 * optional address lookup. Each task sets its own done flag on the UI thread and then calls
 * FineRicerca. Only when all three flags are true does FineRicerca close the wait dialog, report
 * the alarm and write one history row; a check that is switched off has its flag set at click
 * time. Between onResume and onPause the activity is a location listener, keeping Latitudine and
 * Longitidine current for the address task.
 */
package com.calmevio.targafree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONObject;

// Controllo veicoli slovacchi (dalla scelta Veicoli Esteri di Avvio): targa -> dati del veicolo e validità
// della revisione (STK) dal registro-slovacchia.example; Black & White List e indirizzo come gli altri Web_Esteri_*.
public class Web_Esteri_Slovacchia extends Activity implements LocationListener {
	CustomKeyboard mCustomKeyboard;
	EditText targa;
	TextView TargaRiferimento,Risposta;
	EditText rispostaDatiVeicolo,rispostaWeb,rispostaBlack;
	ProgressDialog pDialog1;
	Button Ricerca;
	/**
	 * Trimmed plate of the current search, read by the tasks on their background threads; being
	 * static, it is shared by every instance of this screen.
	 */
	private static String targa1="";
	final Context context = this;
	private LocationManager locationManager;
	/**
	 * Done flags of the three tasks, the alarm raised by an expired inspection or by the list
	 * callback, and fattotutto, which lets the closing step run once per search.
	 */
	Boolean FineBlack=false,Fine1=false,FineLocalizzazione=false,Allarme=false,fattotutto=false;
	/**
	 * Static coordinates start at 0.0 and are reset to 0.0 in onCreate and onResume;
	 * onLocationChanged overwrites them.
	 */
	public static Double Latitudine,Longitidine;
	/**
	 * HTML of the shown sections, gathered for the history row: Sezione appends to
	 * rispostaDatiHTML, while the list task replaces rispostaBlackHTML.
	 */
	String rispostaDatiHTML="",rispostaBlackHTML="";
	/**
	 * Address for the current search, cleared on each click; it stays empty when localisation is
	 * off or the lookup returns null.
	 */
	public static String IndirizzoCompleto = "";

	@Override
	public void onBackPressed() {
		// A first Back only hides the custom keyboard if it is showing; a later press stops
		// location updates and closes the screen. The try covers locationManager, which is
		// assigned only in onResume with localisation on.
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
		setContentView(R.layout.web_esteri_slovacchia);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if(Configurazione.AttivoDisplay){getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
		Latitudine=0.0;
		Longitidine=0.0;

		Ricerca = (Button) findViewById(R.id.ricerca);
		Risposta = (TextView) findViewById(R.id.risposta);
		TargaRiferimento = (TextView) findViewById(R.id.TargaRiferimento);
		rispostaDatiVeicolo = (EditText) findViewById(R.id.rispostaDatiVeicolo);
		rispostaWeb = (EditText) findViewById(R.id.rispostaWeb);
		rispostaBlack = (EditText) findViewById(R.id.rispostaBlack);
		targa = (EditText) findViewById(R.id.targa);

		// Web1.Tastiera builds the keyboard for the plate field and the search button; the
		// returned object is kept for the show and hide calls.
		mCustomKeyboard = Web1.Tastiera(this, targa, Ricerca, 10);

		//Bottone Cerca Targa
		Ricerca.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Everything from a previous search is cleared first, so sections the new search
				// does not fill stay hidden and the history row holds only this search.
				rispostaDatiHTML="";
				rispostaBlackHTML="";
				IndirizzoCompleto = "";
				Risposta.setText("");
				Risposta.setVisibility(View.GONE);
				for (EditText campo : new EditText[] {rispostaDatiVeicolo,rispostaWeb,rispostaBlack}) {
					campo.setText("");
					campo.setVisibility(View.GONE);
				}
				Allarme = false;fattotutto = false;
				mCustomKeyboard.hideCustomKeyboard();
				targa1 = targa.getText().toString().trim();
				// A plate shorter than 4 characters after trimming, e.g. "BA1", stops here with a
				// warning before the wait dialog exists, so no dialog and no history row appear.
				if (targa1.length()<4) {
					Web1.Avviso(Web_Esteri_Slovacchia.this, mCustomKeyboard, targa, "Inserire Targa");
					return;
				}
				// The dialog is shown before any task starts; FineRicerca dismisses it.
				pDialog1 = Web1.Attesa(Web_Esteri_Slovacchia.this);
				targa.setText("");
				TargaRiferimento.setVisibility(View.VISIBLE);
				TargaRiferimento.setText(Html.fromHtml("<b>"+targa1));
				Fine1 = false;
				// THREAD_POOL_EXECUTOR runs the tasks in parallel instead of one after another on
				// AsyncTask's default serial executor.
				new VehicleSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// A disabled check marks its flag done at once, so FineRicerca waits only for the
				// tasks actually started.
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
		// Every onPostExecute runs on the UI thread, so the last task to finish is the one that
		// passes this test, and fattotutto stops any later call from repeating it.
		if (FineBlack & Fine1 & FineLocalizzazione & fattotutto==false) {
			fattotutto=true;
			pDialog1.dismiss();
			Web1.FineControllo(this, mCustomKeyboard, targa, Allarme);
			// The history key is the plate plus " Slovacchia", e.g. "KE456ZT Slovacchia"; the data
			// are the vehicle sections followed by the list section.
			Web1.Cronologia(this, targa1+" Slovacchia", "", IndirizzoCompleto, rispostaDatiHTML + "<br>" + rispostaBlackHTML);
		}
	}

	// Mostra una sezione e la aggiunge al testo della cronologia.
	private void Sezione(EditText campo, String titolo, String testo) {
		// The bold, enlarged title is followed by the caller's HTML. The same string is shown in
		// the field and appended, after a <br>, to rispostaDatiHTML.
		String html = "<b><big><font color=#808000>" + titolo + "</font></big></b>" + testo;
		campo.setVisibility(View.VISIBLE);
		campo.setText(Html.fromHtml(html));
		rispostaDatiHTML = rispostaDatiHTML + "<br>" + html;
	}

	public class VehicleSearchTask extends AsyncTask<String,Void,String>{
		@Override
		protected String doInBackground(String... params) {
			try {
				// The plate is URL-encoded as the ecv parameter. Any exception becomes a text
				// starting with '>', which JSONObject rejects, so that search ends in the
				// "Servizio non disponibile" branch.
				return Web1.Scarica("https://registro-slovacchia.example/vozidlo.php?ecv="+URLEncoder.encode(targa1,"UTF-8"));
			}
			catch (Exception e) {
				return ">GROSSO ERRORE<"+e;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				// A JSON object without ecv counts as not found: a red notice, no sections and no
				// alarm.
				if (!json.has("ecv")) {
					Risposta.setVisibility(View.VISIBLE);
					Risposta.append(Html.fromHtml("<b><font color=#FF0000>Veicolo non trovato<br>"));
				} else {
					Sezione(rispostaDatiVeicolo, "DATI VEICOLO", "<br>Targa: <b>" + json.getString("ecv")
							+ "</b><br>Marca: <b>" + json.getString("znacka") + "</b><br>Modello: <b>" + json.getString("model")
							+ "</b><br>Colore: <b>" + json.getString("farba") + "</b><br>Anno: <b>" + json.getString("rokVyroby")
							+ "</b><br>Telaio: <b>" + json.getString("vin") + "</b>");
					// il registro scrive le date dd.MM.yyyy
					String scadenza = json.getString("platnostSTK").replace(".", "/");
					// The defaults are green and valid. If the check below returns false, text and
					// colour turn red and Allarme is raised; the same colour also wraps the shown
					// date, e.g. 30/09/2023.
					String Colore = "<font color=#00B600>", Testo = "REVISIONE VALIDA";
					if (!new d_2().DataMaggioreUgualeOggi(scadenza)) {
						Colore = "<font color=#FF0000>";
						Testo = "REVISIONE SCADUTA";
						Allarme = true;
					}
					Sezione(rispostaWeb, "REVISIONE", "<br><b>" + Colore + Testo + "</font></b><br>Scadenza Revisione: <b>"
							+ Colore + scadenza + "</font></b>");
				}
			} catch (Exception e) {
				// A download error, malformed JSON, a missing field read by getString or a failing
				// date check all end here. The data section stays visible if it was shown before
				// the failure.
				Risposta.setVisibility(View.VISIBLE);
				Risposta.append(Html.fromHtml("<b><font color=#FF0000>Servizio non disponibile<br>"));
			}
			// The flag is set whatever happened, so a failed lookup still lets the search close.
			Fine1 = true;
			FineRicerca();
		}
	}

	public class LocationLookupTask extends AsyncTask<String,Void,String>{
		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread and reads the static coordinates as they are at that moment;
			// a null result leaves IndirizzoCompleto empty.
			String trovato = Web1.Indirizzo(context, Latitudine, Longitidine);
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
			return Web1.ScaricaBlackWhiteList(targa1);
		}

		@Override
		protected void onPostExecute(String result) {
			// MostraBlackWhiteList fills Risposta and rispostaBlack from the response; the
			// Runnable it receives sets Allarme when run. A null return keeps rispostaBlackHTML
			// empty.
			String html = Web1.MostraBlackWhiteList(result, Risposta, rispostaBlack, new Runnable() {
				@Override
				public void run() {
					Allarme = true;
				}
			});
			if (html != null) rispostaBlackHTML = html;
			FineBlack = true;
			FineRicerca();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Positions are stored only while localisation is enabled.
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
		// Each resume resets the coordinates and registers this activity through Web1.Posizione,
		// keeping the returned manager for removeUpdates; with localisation off, any earlier
		// registration is removed.
		if (Configurazione.CntrLocalizzazione){
			Latitudine=0.0;
			Longitidine=0.0;
			locationManager = Web1.Posizione(this, this);
		}else {
			try {
				locationManager.removeUpdates(this);
			}catch (Exception e){}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Updates stop on every pause; the empty catch covers a locationManager that was never
		// assigned.
		try {locationManager.removeUpdates(this);} catch (Exception e) {}
	}
}
