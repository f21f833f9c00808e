/*
 * Looks up a document's theft or loss report: the type comes from a Spinner filled with
 * TipiDocumento().Lista1 and the number from a field typed on the shared custom keyboard, capped
 * at 20 characters. The Ricerca click clears the earlier output, checks the number, opens the wait
 * dialog and starts one DocumentSearchTask. Its onPostExecute draws the JSON answer or an error
 * line and calls FineRicerca for the alarm, the keyboard and the history row. Keyboard, warning,
 * dialog, download, alarm and history come from the static helpers of Web1.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONObject;

// Furto Documenti (da Avvio): tipo (TipiDocumento.Lista1) e numero di un documento -> segnalazione di furto o
// smarrimento dal servizio documenti-rubati.example; una riga di cronologia col tipo nella colonna tipo.
public class Web2_furto_doc extends Activity {
	CustomKeyboard mCustomKeyboard;
	Spinner tipoDocumento;
	EditText numeroDocumento;
	TextView TargaRiferimento,Risposta;
	EditText rispostaDocumento;
	ProgressDialog pDialog1;
	Button Ricerca;
	/**
	 * Static, and read by the background task after the click has emptied the field.
	 */
	private static String numero1="",tipo1="";
	Boolean Allarme=false;
	String rispostaHTML="";

	@Override
	public void onBackPressed() {
		if( mCustomKeyboard.isCustomKeyboardVisible() ) mCustomKeyboard.hideCustomKeyboard(); else finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web2_furto_doc);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if(Configurazione.AttivoDisplay){getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}

		Ricerca = (Button) findViewById(R.id.ricerca);
		Risposta = (TextView) findViewById(R.id.risposta);
		TargaRiferimento = (TextView) findViewById(R.id.TargaRiferimento);
		rispostaDocumento = (EditText) findViewById(R.id.rispostaDocumento);
		numeroDocumento = (EditText) findViewById(R.id.numeroDocumento);
		tipoDocumento = (Spinner) findViewById(R.id.tipoDocumento);

		// The Spinner shows the list of document types from TipiDocumento, and the chosen entry
		// goes to the query and to the history.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new TipiDocumento().Lista1);
		tipoDocumento.setAdapter(adapter);
		tipoDocumento.setBackgroundResource(R.drawable.editlostfocus2);

		mCustomKeyboard = Web1.Tastiera(this, numeroDocumento, Ricerca, 20);

		//Bottone Cerca Documento
		Ricerca.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rispostaHTML="";
				Risposta.setText("");
				Risposta.setVisibility(View.GONE);
				rispostaDocumento.setText("");
				rispostaDocumento.setVisibility(View.GONE);
				Allarme = false;
				mCustomKeyboard.hideCustomKeyboard();
				numero1 = numeroDocumento.getText().toString().trim();
				tipo1 = tipoDocumento.getSelectedItem().toString();
				// An empty number only shows the warning, and no request starts.
				if (numero1.length()<1) {
					Web1.Avviso(Web2_furto_doc.this, mCustomKeyboard, numeroDocumento, "Inserire Numero Documento");
					return;
				}
				pDialog1 = Web1.Attesa(Web2_furto_doc.this);
				// The field is emptied for the next search; numero1 keeps the value for the task
				// and the history.
				numeroDocumento.setText("");
				TargaRiferimento.setVisibility(View.VISIBLE);
				TargaRiferimento.setText(Html.fromHtml("<b>"+numero1));
				new DocumentSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	public class DocumentSearchTask extends AsyncTask<String,Void,String>{
		@Override
		protected String doInBackground(String... params) {
			try {
				// Type and number are URL-encoded; on failure the returned text is not JSON, so
				// onPostExecute lands in its catch.
				return Web1.Scarica("https://documenti-rubati.example/segnalazioni.php?tipo="+URLEncoder.encode(tipo1,"UTF-8")
						+"&numero="+URLEncoder.encode(numero1,"UTF-8"));
			}
			catch (Exception e) {
				return ">GROSSO ERRORE<"+e;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				// The heading is set before the keys are read, so if "esito" is missing the
				// history still gets the heading while the screen shows the error line.
				rispostaHTML = "<b><big><font color=#808000>" + tipo1 + "</font></big></b>";
				// Only an esito of "SEGNALATO" turns the result red, adds reason, report date and
				// office, and raises Allarme; any other value counts as no report.
				if (json.getString("esito").equals("SEGNALATO")) {
					rispostaHTML = rispostaHTML + "<br><b><font color=#FF0000>DOCUMENTO SEGNALATO</font></b>"
							+ "<br>Motivo: <b>" + json.getString("motivo") + "</b>"
							+ "<br>Data Denuncia: <b>" + json.getString("dataDenuncia") + "</b>"
							+ "<br>Ufficio: <b>" + json.getString("ufficio") + "</b>";
					Allarme = true;
				} else {
					rispostaHTML = rispostaHTML + "<br><b><font color=#00C000>NESSUNA SEGNALAZIONE</font></b>";
				}
				rispostaDocumento.setVisibility(View.VISIBLE);
				rispostaDocumento.setText(Html.fromHtml(rispostaHTML));
			} catch (Exception e) {
				Risposta.setVisibility(View.VISIBLE);
				Risposta.append(Html.fromHtml("<b><font color=#FF0000>Servizio non disponibile<br>"));
			}
			// Called after the try/catch, so the dialog closes on errors too; with a single task
			// there are no done flags to wait for.
			FineRicerca();
		}
	}

	// Allarme, tastiera e una riga di cronologia: il numero, col tipo di documento nella colonna tipo.
	private void FineRicerca() {
		pDialog1.dismiss();
		Web1.FineControllo(this, mCustomKeyboard, numeroDocumento, Allarme);
		// The number goes in the plate column and the document type in the type column, with no
		// address.
		Web1.Cronologia(this, numero1, tipo1, "", rispostaHTML);
	}
}
