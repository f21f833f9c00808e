package com.calmevio.targafree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

// Furto Documenti (da Avvio): tipo (TipiDocumento.Lista1) e numero di un documento -> segnalazione di furto o
// smarrimento dal servizio documenti-rubati.example; una riga di cronologia col tipo nella colonna tipo.
public class Web2_furto_doc extends Activity {
	f_2 mCustomKeyboard;
	Spinner tipoDocumento;
	EditText numeroDocumento;
	TextView TargaRiferimento,Risposta;
	EditText rispostaDocumento;
	ProgressDialog pDialog1;
	Button Ricerca;
	private static String numero1="",tipo1="";
	Toast toast;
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

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new TipiDocumento().Lista1);
		tipoDocumento.setAdapter(adapter);
		tipoDocumento.setBackgroundResource(R.drawable.editlostfocus2);

		//---------------------------inizio tastiera
		mCustomKeyboard = new f_2( this,R.id.keyboardview,R.xml.keytarga );
		mCustomKeyboard.registerEditText(R.id.numeroDocumento);
		mCustomKeyboard.registerRiceraButton(Ricerca);
		//---------------------------fine tastiera
		numeroDocumento.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20), filter});
		numeroDocumento.requestFocus();
		mCustomKeyboard.showCustomKeyboard( numeroDocumento ) ;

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
				if (numero1.length()<1) {
					toast= Toast.makeText(getApplicationContext(), "Inserire Numero Documento", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 200);
					toast.show();
					mCustomKeyboard.showCustomKeyboard( numeroDocumento ) ;
					numeroDocumento.requestFocus();
					return;
				}
				pDialog1 = new ProgressDialog(Web2_furto_doc.this, R.style.CustomDialog);
				pDialog1.setMessage("Attendere...");
				pDialog1.setIndeterminate(false);
				pDialog1.setCancelable(true);
				pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
				pDialog1.show();
				numeroDocumento.setText("");
				TargaRiferimento.setVisibility(View.VISIBLE);
				TargaRiferimento.setText(Html.fromHtml("<b>"+numero1));
				new DocumentSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	//------------------------------------poi filtra inserimenti Valori
	InputFilter filter = new InputFilter() {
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

	public class DocumentSearchTask extends AsyncTask<String,Void,String>{
		@Override
		protected String doInBackground(String... params) {
			try {
				URL url = new URL("https://documenti-rubati.example/segnalazioni.php?tipo="+URLEncoder.encode(tipo1,"UTF-8")
						+"&numero="+URLEncoder.encode(numero1,"UTF-8"));
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setReadTimeout(5000);
				urlConnection.setConnectTimeout(5000);
				InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
				StringBuilder buildersitoWeb = new StringBuilder();
				int data = isr.read();
				while (data != -1) {
					buildersitoWeb.append((char) data);
					data = isr.read();
				}
				isr.close();
				return buildersitoWeb.toString();
			}
			catch (Exception e) {
				return ">GROSSO ERRORE<"+e;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				rispostaHTML = "<b><big><font color=#808000>" + tipo1 + "</font></big></b>";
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
			FineRicerca();
		}
	}

	// Allarme, tastiera e una riga di cronologia: il numero, col tipo di documento nella colonna tipo.
	private void FineRicerca() {
		pDialog1.dismiss();
		if (Configurazione.TastieraPrimoPiano&!Allarme) {
			numeroDocumento.requestFocus();
			mCustomKeyboard.showCustomKeyboard( numeroDocumento ) ;
		}
		if (Configurazione.CntrSuona&Allarme){
			MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alert);
			mediaPlayer.start();
		}
		if (Configurazione.CntrVibra&Allarme){
			Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			long[] pattern = {0, 500, 550, 600};
			v.vibrate(pattern,-1);
		}
		ControlliDb controlmioDb3 = new ControlliDb(getApplicationContext());
		controlmioDb3.open();
		controlmioDb3.insertProduct(numero1, tipo1, new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime()),
				new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime()), "", rispostaHTML);
		controlmioDb3.close();
	}
}
