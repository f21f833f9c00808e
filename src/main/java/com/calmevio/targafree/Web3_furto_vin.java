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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

// Furto Veicoli (da Avvio): telaio (VIN) -> segnalazione di furto dal servizio veicoli-rubati.example; una riga di
// cronologia.
public class Web3_furto_vin extends Activity {
	f_2 mCustomKeyboard;
	EditText telaio;
	TextView TargaRiferimento,Risposta;
	EditText rispostaTelaio;
	ProgressDialog pDialog1;
	Button Ricerca;
	private static String vin1="";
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
		setContentView(R.layout.web3_furto_vin);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if(Configurazione.AttivoDisplay){getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}

		Ricerca = (Button) findViewById(R.id.ricerca);
		Risposta = (TextView) findViewById(R.id.risposta);
		TargaRiferimento = (TextView) findViewById(R.id.TargaRiferimento);
		rispostaTelaio = (EditText) findViewById(R.id.rispostaTelaio);
		telaio = (EditText) findViewById(R.id.telaio);

		//---------------------------inizio tastiera
		mCustomKeyboard = new f_2( this,R.id.keyboardview,R.xml.keytarga );
		mCustomKeyboard.registerEditText(R.id.telaio);
		mCustomKeyboard.registerRiceraButton(Ricerca);
		//---------------------------fine tastiera
		telaio.setFilters(new InputFilter[] { new InputFilter.LengthFilter(17), filter});
		telaio.requestFocus();
		mCustomKeyboard.showCustomKeyboard( telaio ) ;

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
				if (vin1.length()<5) {
					toast= Toast.makeText(getApplicationContext(), "Inserire Telaio", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 200);
					toast.show();
					mCustomKeyboard.showCustomKeyboard( telaio ) ;
					telaio.requestFocus();
					return;
				}
				pDialog1 = new ProgressDialog(Web3_furto_vin.this, R.style.CustomDialog);
				pDialog1.setMessage("Attendere...");
				pDialog1.setIndeterminate(false);
				pDialog1.setCancelable(true);
				pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
				pDialog1.show();
				telaio.setText("");
				TargaRiferimento.setVisibility(View.VISIBLE);
				TargaRiferimento.setText(Html.fromHtml("<b>"+vin1));
				new VinSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

	public class VinSearchTask extends AsyncTask<String,Void,String>{
		@Override
		protected String doInBackground(String... params) {
			try {
				URL url = new URL("https://veicoli-rubati.example/telaio.php?vin="+URLEncoder.encode(vin1,"UTF-8"));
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
				rispostaHTML = "<b><big><font color=#808000>FURTO VEICOLO</font></big></b>";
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
			FineRicerca();
		}
	}

	// Allarme, tastiera e una riga di cronologia.
	private void FineRicerca() {
		pDialog1.dismiss();
		if (Configurazione.TastieraPrimoPiano&!Allarme) {
			telaio.requestFocus();
			mCustomKeyboard.showCustomKeyboard( telaio ) ;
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
		controlmioDb3.insertProduct(vin1, "", new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime()),
				new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime()), "", rispostaHTML);
		controlmioDb3.close();
	}
}
