/*
 * Looks up a vehicle frame number (VIN) for a theft report: the field is typed on the shared
 * custom keyboard and capped at 17 characters. The Ricerca click clears the earlier output, needs
 * at least 5 characters, opens the wait dialog and starts one VinSearchTask. Its onPostExecute
 * draws the JSON answer or an error line, then FineRicerca handles alarm, keyboard and history.
 * The helpers shared with the other control screens come from Web1.
 */
package com.calmevio.targafree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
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

// Furto Veicoli (da Avvio): telaio (VIN) -> segnalazione di furto dal servizio veicoli-rubati.example; una riga di
// cronologia.
public class Web3_furto_vin extends Activity {
	CustomKeyboard mCustomKeyboard;
	EditText telaio;
	TextView TargaRiferimento,Risposta;
	EditText rispostaTelaio;
	ProgressDialog pDialog1;
	Button Ricerca;
	/**
	 * Static, and read by the background task after the click has emptied the field.
	 */
	private static String vin1="";
	Boolean Allarme=false;
	String rispostaHTML="";

	@Override
	public void onBackPressed() {
		if( mCustomKeyboard.isCustomKeyboardVisible() ) mCustomKeyboard.hideCustomKeyboard(); else finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web3_furto_vin);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if(Configurazione.AttivoDisplay){getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}

		Ricerca = (Button) findViewById(R.id.ricerca);
		Risposta = (TextView) findViewById(R.id.risposta);
		TargaRiferimento = (TextView) findViewById(R.id.TargaRiferimento);
		rispostaTelaio = (EditText) findViewById(R.id.rispostaTelaio);
		telaio = (EditText) findViewById(R.id.telaio);

		// 17 characters, the length of a standard VIN.
		mCustomKeyboard = Web1.Tastiera(this, telaio, Ricerca, 17);

		//Bottone Cerca Telaio
		Ricerca.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rispostaHTML="";
				Risposta.setText("");
				Risposta.setVisibility(View.GONE);
				rispostaTelaio.setText("");
				rispostaTelaio.setVisibility(View.GONE);
				Allarme = false;
				mCustomKeyboard.hideCustomKeyboard();
				vin1 = telaio.getText().toString().trim();
				// Fewer than 5 characters only show the warning: "AB12" starts no request.
				if (vin1.length()<5) {
					Web1.Avviso(Web3_furto_vin.this, mCustomKeyboard, telaio, "Inserire Telaio");
					return;
				}
				pDialog1 = Web1.Attesa(Web3_furto_vin.this);
				telaio.setText("");
				TargaRiferimento.setVisibility(View.VISIBLE);
				TargaRiferimento.setText(Html.fromHtml("<b>"+vin1));
				new VinSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	public class VinSearchTask extends AsyncTask<String,Void,String>{
		@Override
		protected String doInBackground(String... params) {
			try {
				// The VIN is URL-encoded; on failure the returned text is not JSON, so
				// onPostExecute falls into its catch.
				return Web1.Scarica("https://veicoli-rubati.example/telaio.php?vin="+URLEncoder.encode(vin1,"UTF-8"));
			}
			catch (Exception e) {
				return ">GROSSO ERRORE<"+e;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				// The fixed heading is set before the keys are read, so a missing "esito" still
				// leaves it in the history text.
				rispostaHTML = "<b><big><font color=#808000>FURTO VEICOLO</font></big></b>";
				// Only "SEGNALATO" adds brand, model, plate and theft date in red and raises
				// Allarme; a missing one of these keys throws to the catch instead.
				if (json.getString("esito").equals("SEGNALATO")) {
					rispostaHTML = rispostaHTML + "<br><b><font color=#FF0000>VEICOLO RUBATO</font></b>"
							+ "<br>Marca: <b>" + json.getString("marca") + "</b>"
							+ "<br>Modello: <b>" + json.getString("modello") + "</b>"
							+ "<br>Targa: <b>" + json.getString("targa") + "</b>"
							+ "<br>Data Furto: <b>" + json.getString("dataFurto") + "</b>";
					Allarme = true;
				} else {
					rispostaHTML = rispostaHTML + "<br><b><font color=#00C000>NESSUNA SEGNALAZIONE</font></b>";
				}
				rispostaTelaio.setVisibility(View.VISIBLE);
				rispostaTelaio.setText(Html.fromHtml(rispostaHTML));
			} catch (Exception e) {
				Risposta.setVisibility(View.VISIBLE);
				Risposta.append(Html.fromHtml("<b><font color=#FF0000>Servizio non disponibile<br>"));
			}
			// Reached after success and after the catch alike, so the dialog always closes.
			FineRicerca();
		}
	}

	// Allarme, tastiera e una riga di cronologia.
	private void FineRicerca() {
		pDialog1.dismiss();
		Web1.FineControllo(this, mCustomKeyboard, telaio, Allarme);
		// The VIN goes in the plate column, with empty type and address.
		Web1.Cronologia(this, vin1, "", "", rispostaHTML);
	}
}
