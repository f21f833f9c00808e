/*
 * Runs a plate check for a vehicle registered in the Netherlands. The user types a plate on a
 * custom keyboard, and a search starts parallel background tasks; each task shows its result in
 * its own text area and also adds it to an HTML string. The vehicle lookup takes two steps:
 * ViewStateTask fetches the lookup form and its hidden tokens, then VehicleInfoTask posts the
 * plate with them and may chain a TranslateTask for the registration status. BlackWhiteTask
 * queries a list server, and GeocodeTask turns the stored coordinates into an address. Each task
 * sets its done flag and calls FinishChecker, which acts the first time all flags are true: it
 * closes the progress dialog, signals any alarm and stores the result once through ControlliDb.
 * The HTML strings later feed the PDF export and sharing, and the visible text feeds the clipboard
 * copy.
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
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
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
import org.json.JSONException;
import org.json.JSONObject;

public class Web_Esteri_Olanda extends Activity implements LocationListener {
private LocationManager locationManager;
/**
 * Static, so the normalized plate is shared across instances of the activity. Every task, the PDF
 * file name and the database record read it rather than the input field, which is cleared when a
 * search starts.
 */
private static String targa1 = "";
/**
 * Appended to the vehicle data by FinishChecker, and only when datiRicavati is true; each search
 * resets both this and Assicurato to empty.
 */
private static String Rubato = "";
private static String Assicurato = "";
/**
 * Public static coordinates written by onLocationChanged and read by GeocodeTask. They are reset
 * to 0.0 in onCreate and onResume, so a search made before any fix geocodes the point 0.0, 0.0.
 */
public static Double Latitudine; 
public static Double Longitidine; 
/**
 * Filled by GeocodeTask with the first address line found and saved with the database record. Each
 * search clears it, so it stays empty when localization is off or no address comes back.
 */
public  static String IndirizzoCompleto = "";
	/**
	 * Configuration instance whose flags decide keep-screen-on and which optional checks run
	 * (black and white list, localization). They also decide whether the keyboard returns after a
	 * search and whether sound or vibration signals an alarm.
	 */
	com.calmevio.targafree.Configurazione glo = new com.calmevio.targafree.Configurazione();
	
	/**
	 * flagCondividi tells generatePDF to share the file right after writing it. FlagFilePDFcreato
	 * lets the share button reuse a file already written for the current search; it is reset at
	 * each search and whenever the file is not found.
	 */
	Boolean flagCondividi = false;
	Boolean FlagFilePDFcreato = false;
	/**
	 * Done flags, one per branch of a search: FineBlack for the list query, Fine1 for the vehicle
	 * page, Fine2 for the registration-status translation, Fine3 set true at each search, and
	 * FineLocalizzazione further down. FinishChecker acts only when all of them are true.
	 */
	Boolean FineBlack = false;
	Boolean Fine1 = false;
	Boolean Fine2 = false;
	Boolean Fine3 = false;
	/**
	 * Set by a black-list hit or by an expired revision. It triggers sound and vibration, and it
	 * keeps the custom keyboard from reopening at the end of a search.
	 */
	Boolean Allarme = false;
	Boolean Avvio = false;
	/**
	 * One-shot guard: several tasks call FinishChecker, but its completion work runs once per
	 * search. DatiSalvatiDataBase likewise limits the database insert to one per search.
	 */
	Boolean fattotutto = false;
	Boolean DatiSalvatiDataBase = false;
	
	/**
	 * True when VehicleInfoTask found at least one vehicle field; FinishChecker appends the Rubato
	 * and Assicurato lines only in that case.
	 */
	Boolean datiRicavati = false;
	/**
	 * HTML copies of the three result sections, built in step with the text views. The PDF and the
	 * database record are made from these strings, not from the views.
	 */
	String rispostaBlackHTML = "";
	String rispostaSitoHTML = "";
	String rispostaDatiHTML = "";
	List<String> cookies = null;
	
	/**
	 * Activity reference kept for the inner tasks; the Geocoder and FileProvider use it.
	 */
	final Context context = this;
	FrameLayout FrameTarga;
	Button Ricerca;
	Button ExportPdf;
	Button buttonCopia;
	Boolean FineLocalizzazione = false;
	TextView Risposta;
	TextView TargaRiferimento;
	ProgressDialog pDialog1;
	EditText rispostaWeb;
	EditText rispostaBlack;
	EditText targa;
	EditText rispostaDati;
	Toast toast;
	CustomKeyboard mCustomKeyboard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_esteri_olanda);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    // The keep-screen-on setting is read only here, at creation.
    if (glo.AttivoDisplay )getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
    Latitudine = 0.0; Longitidine = 0.0; 
	
	FrameTarga = (FrameLayout) findViewById(R.id.FrameTarga);
	ExportPdf = (Button) findViewById(R.id.buttonPdf);
	buttonCopia = (Button) findViewById(R.id.buttonCopia);
	Ricerca = (Button) findViewById(R.id.ricerca);
	Risposta = (TextView) findViewById(R.id.risposta);
	TargaRiferimento = (TextView) findViewById(R.id.TargaRiferimento);
	rispostaWeb = (EditText) findViewById(R.id.rispostaWeb);
	rispostaBlack = (EditText) findViewById(R.id.rispostaBlack);
    rispostaDati = (EditText) findViewById(R.id.rispostaDati);
	targa = (EditText) findViewById(R.id.targa);

	// The result areas and the copy and PDF buttons start hidden. Each task shows the area it
	// fills, and FinishChecker shows the two buttons.
	FrameTarga.setVisibility(View.GONE);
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

	
	// Plate entry goes through the custom keyboard, which is wired to the plate field and the
	// search button and is shown at once with focus on the field.
	mCustomKeyboard= new CustomKeyboard(this, R.id.keyboardview, R.xml.keytarga );
	mCustomKeyboard.registerEditText(R.id.targa);
	mCustomKeyboard.registerRiceraButton(Ricerca);
	    targa.requestFocus();
	    targa.setBackgroundResource(R.drawable.editgotfocus);
		targa.setTextColor(Color.BLACK);
		targa.setSingleLine(true);
		targa.setLines(1);		
		targa.setHint("Targa");
		targa.setHintTextColor(Color.LTGRAY);

	   mCustomKeyboard.showCustomKeyboard(targa);
       targa.requestFocus();
	
       TargaRiferimento.setOnClickListener(new View.OnClickListener() {
   		   String CopyText;

   		    @Override
   		    public void onClick(View v) {
   		   	// Spaces are removed before copying, so a shown plate "AB 12 CD" is copied as
   		   	// "AB12CD". The plate is also put back into the input field, with the cursor at its
   		   	// end, but only when that field is empty.
   		   	CopyText = TargaRiferimento.getText().toString().replace(" ","");
   		    	if (targa.length() ==0 ) { targa.setText(CopyText);
				int pos=targa.getText().length();
				targa.setSelection(pos);
				}
   		        android.content.ClipboardManager clipboard =(android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
   		        android.content.ClipData clip = android.content.ClipData.newPlainText("Clip", CopyText);
   		    	toast = Toast.makeText(getApplicationContext(), "Targa copiata negli appunti", Toast.LENGTH_SHORT);
   				toast.setGravity(Gravity.TOP, 0,220);
   				toast.show();
   		        clipboard.setPrimaryClip(clip);
   		    }
   		});
	buttonCopia.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					android.content.ClipboardManager clipboard =(android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					// Plain text from the result areas is copied in the order vehicle data,
					// revision, black and white list; each area is followed by a blank line and
					// skipped when empty. The plate comes from targa1 because the input field has
					// already been cleared.
					String TestoDaCopiare = "CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: OLANDA\n\nTARGA " + targa1 + "\n\n";
					if (!rispostaDati.getText().toString().equals("")) {TestoDaCopiare=TestoDaCopiare + rispostaDati.getText().toString() +"\n\n";}
					if (!rispostaWeb.getText().toString().equals("")) {TestoDaCopiare=TestoDaCopiare + rispostaWeb.getText().toString() +"\n\n";}
					if (!rispostaBlack.getText().toString().equals("")) {TestoDaCopiare=TestoDaCopiare + rispostaBlack.getText().toString() +"\n\n";
						}
					TestoDaCopiare=TestoDaCopiare + "\n\n by Targ@link";
					android.content.ClipData clip = android.content.ClipData.newPlainText("Clip", TestoDaCopiare);
					toast = Toast.makeText(getApplicationContext(), "Dati copiati negli appunti", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 220);
					toast.show();
					clipboard.setPrimaryClip(clip);
				}
		});

		ExportPdf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater layoutInflater =  LayoutInflater.from(Web_Esteri_Olanda.this);
				// The dialog offers save or share. Save always rewrites the PDF, while Share
				// writes it only when FlagFilePDFcreato is false and otherwise shares the file
				// already made for this search.
				View promptView = layoutInflater.inflate(R.layout.condividi, null);
				final Button salva = (Button) promptView.findViewById(R.id.salvapdf);
				final Button condividi = (Button) promptView.findViewById(R.id.condividipdf);
				AlertDialog.Builder alertD = new AlertDialog.Builder(Web_Esteri_Olanda.this);

				alertD.setTitle("Salva il File o Condividilo");
				alertD.setView(promptView);
				alertD.setCancelable(true);
				final AlertDialog dialog = alertD.create();
				dialog.show();

				salva.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
						// flagCondividi must be set before generatePDF runs, because generatePDF
						// reads it at the end to choose between sharing and showing the saved-file
						// toast.
						flagCondividi = false;
						generatePDF();
					}
				});

				condividi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (FlagFilePDFcreato == false) {
							flagCondividi = true;
							generatePDF();
						}
						else {CondividiPDF();
						}
						dialog.dismiss(); 					}
				});
			}});

Ricerca.setOnClickListener(new View.OnClickListener() {

	@Override
	public void onClick(View v) {
		// The previous result is cleared first: HTML buffers, flags, the address, the stolen and
		// insured values and the result views. Without this, data from an earlier plate would
		// reach the new PDF or database record.
		rispostaBlackHTML = "";
     	rispostaSitoHTML = "";
     	rispostaDatiHTML = "";
     	IndirizzoCompleto = "";
     	Allarme = false;
        fattotutto = false;
    	DatiSalvatiDataBase = false;
    	datiRicavati = false;
    	FlagFilePDFcreato = false;
    	FrameTarga.setVisibility(View.GONE);	
    	ExportPdf.setVisibility(View.GONE);	
    	buttonCopia.setVisibility(View.GONE);	
    	Risposta.setText("");
    	Risposta.setVisibility(View.GONE);
     	rispostaDati.setBackgroundColor(Color.TRANSPARENT);
     	rispostaDati.setTextColor(Color.BLACK);
     	rispostaDati.setVisibility(View.GONE);
    	rispostaWeb.setText("");
    	rispostaWeb.setBackgroundColor(Color.TRANSPARENT);
    	rispostaWeb.setVisibility(View.GONE);
    	rispostaBlack.setText("");
    	rispostaBlack.setBackgroundColor(Color.TRANSPARENT);
    	rispostaBlack.setVisibility(View.GONE);
     	TargaRiferimento.setText("");
    	TargaRiferimento.setBackgroundColor(Color.TRANSPARENT);
    	// Both the system keyboard and the custom one are hidden while the search runs.
    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(targa.getWindowToken(), 0);
    	mCustomKeyboard.hideCustomKeyboard();
    	Rubato = "";
        Assicurato = "";
    	    	// targa1 is taken before the field is cleared below, and every task reads targa1
    	    	// rather than the field. Example: "AB  12   CD" becomes "AB 12 CD".
    	    	targa1 = targa.getText().toString().trim().replaceAll(" {1,}" , " ");  // tutti i multipli spazi
    	    	// This check counts the raw field, spaces included. Input shorter than four
    	    	// characters shows a toast and reopens the keyboard without starting any task.
    	    	if (targa.getText().length() < 4)  
    	    		{toast = Toast.makeText(getApplicationContext(), "Inserire Targa", Toast.LENGTH_SHORT);
    	    		toast.setGravity(Gravity.TOP, 0,200);
    	    		toast.show();
    	        	mCustomKeyboard.showCustomKeyboard(targa);
    	    		}
    	    	else
    	    		{
             		// Cancelable progress dialog; FinishChecker dismisses it when the last branch
             		// completes.
             		pDialog1= new ProgressDialog(Web_Esteri_Olanda.this, R.style.CustomDialog);
        	    	pDialog1.setMessage("Attendere...");
        	    	pDialog1.setIndeterminate(false);
        	    	pDialog1.setCancelable(true);
                    pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
        	    	pDialog1.show();
                     // The field is cleared and the plate is shown in the reference box; from here
                     // on only targa1 holds it.
                     targa.setText("");
                     FrameTarga.setVisibility(View.VISIBLE);	
                	 TargaRiferimento.setText(Html.fromHtml("<b>" + targa1));
                	 Fine1 = false;
                	 // ViewStateTask starts the vehicle chain: it launches VehicleInfoTask, which
                	 // may launch TranslateTask. Task callbacks run on the main thread, which is
                	 // busy in this handler, so the flags set after this line are in place before
                	 // any callback can run.
                	 ViewStateTask viewStateTask = new ViewStateTask(); viewStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                     Fine2 = false;
		        	 // Fine3 belongs to no task and is set true so it never holds back completion.
		        	 Fine3 = true;
                   	 // Each optional check either starts its task with its flag false, or sets its
                   	 // flag true at once so FinishChecker does not wait for it.
                   	 if (glo.CntrBlackWhiteList) {
                   		 FineBlack = false;
                 		   BlackWhiteTask task = new BlackWhiteTask(); task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                   	 }
                   	 else {FineBlack = true;}
                   	if (glo.CntrLocalizzazione ) 
                  	{FineLocalizzazione = false;
                 		    // The geocoder uses whatever coordinates onLocationChanged has stored
                 		    // so far; it does not wait for a new fix.
                 		    GeocodeTask task = new GeocodeTask(); task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                   	 }
                   	 else {FineLocalizzazione = true;}
    	    			}
    	    	
		
	}
});	



targa.addTextChangedListener(new TextWatcher() {
    @Override
    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }
    @Override
    public void afterTextChanged(Editable edt) {
    	((Vibrator)Web_Esteri_Olanda.this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(12);
    	targa.setTextColor(Color.BLACK);
    	targa.setTypeface(null, Typeface.NORMAL);
    	
        // Input is forced to uppercase. setText fires this listener again, but by then the text is
        // already uppercase, so the nested call changes nothing and the recursion stops after one
        // level.
        String input = edt.toString();
    
        // The cursor position is read before setText, which would move it, and restored
        // afterwards.
        int pos = targa.getSelectionStart();

        if(!input.equals(input.toUpperCase())) {
            targa.setText(input.toUpperCase());
        }
    
        targa.setSelection(pos);
    
    }
});

targa.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	public void onFocusChange(View v, boolean focused) {
		// On losing focus the field switches to its idle look and the custom keyboard hides. On
		// gaining focus the system keyboard is hidden and the custom one is shown instead.
		if (!focused) { targa.setBackgroundResource(R.drawable.editlostfocus);
		targa.setTextColor(Color.WHITE);
		mCustomKeyboard.hideCustomKeyboard();
    }
		else {Avvio = true;
			targa.setBackgroundResource(R.drawable.editgotfocus);
			targa.setTextColor(Color.BLACK);
			// The search button is made non-focusable so it never takes focus from the plate
			// field.
			Ricerca.setFocusable(false);
			Ricerca.setFocusableInTouchMode(false);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(targa.getWindowToken(), 0);
			mCustomKeyboard.showCustomKeyboard(targa);
		}
       
	}});
	}

 
/**
 * Reverse-geocodes the stored coordinates into IndirizzoCompleto off the main thread, asking for
 * at most one result. An IOException leaves the address empty.
 */
public class GeocodeTask extends AsyncTask<String, Void, String> {
	@Override
	protected String doInBackground(String... params) {
		List<Address> addresses = null;
		Geocoder geocoder;
		geocoder = new Geocoder(context, Locale.getDefault());
		try {  addresses = geocoder.getFromLocation(Latitudine, Longitidine, 1);} catch (IOException e) {}// 1 = max number of results
		if (addresses != null && addresses.size() > 0){IndirizzoCompleto=addresses.get(0).getAddressLine(0);}
		return null;
	}
	
    @Override
    protected void onPostExecute(String result) {
    	 // Completion is reported even when no address was found, so localization never blocks the
    	 // end of a search.
    	 FineLocalizzazione = true;
 		    FinishChecker fine = new FinishChecker();
 		    fine.open();
    }
}

	
/**
 * Gate called at the end of every task. It acts only when all done flags are true and fattotutto
 * is still false, so the work below runs once per search, on whichever callback completes the set.
 */
public class FinishChecker {
    public void open() {  
           
    	    	if (FineBlack & Fine1 & Fine2 & Fine3 & FineLocalizzazione & !fattotutto)
    	    	{
    	    		// fattotutto is set before anything else, so a later call from another task
    	    		// finds the gate closed.
    	    		fattotutto = true;
    	    	    pDialog1.dismiss();
    	    		buttonCopia.setVisibility(View.VISIBLE);	
    	    		ExportPdf.setVisibility(View.VISIBLE);	
    	         	
    	    		// The stolen and insured lines land after the registration status:
    	    		// TranslateTask appends that status and must finish, setting Fine2, before
    	    		// this code can run.
    	    		if (datiRicavati) 
    	    		{
        		if (Rubato!="") {rispostaDati.append(Html.fromHtml("<br></b>Rubato: <b>" + Rubato));
       		 		rispostaDatiHTML=rispostaDatiHTML + "<br>Rubato: " + Rubato;
      			}
        		if (Assicurato!="") {rispostaDati.append(Html.fromHtml("<br></b>Assicurato: <b>" + Assicurato));
       		 		rispostaDatiHTML=rispostaDatiHTML + "<br>Assicurato: " + Assicurato;
      			}
    	    		}
    	    		// The keyboard comes back only when there is no alarm, which leaves alarm
    	    		// results on screen. Sound and vibration each need their own setting plus an
    	    		// alarm.
    	    		if (glo.TastieraPrimoPiano & !Allarme)
    	    			{targa.requestFocus();
    	    			mCustomKeyboard.showCustomKeyboard(targa);}
        			if (glo.CntrSuona  & Allarme) {MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.alert);
        			// Each MediaPlayer releases itself when playback completes, since no reference
        			// to it is kept.
        			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer m) { m.release(); } });
        			mp.start();}
			        // Vibration pattern with no repeat (-1): start at once, vibrate 500 ms, pause
			        // 550 ms, vibrate 600 ms.
			        if (glo.CntrVibra & Allarme) ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{0,500,550,600},-1);	    	    		
			        // The record is stored once per search. It holds the date as dd/MM/yyyy, the
			        // time as HH:mm, the plate with " Olanda" appended and the address. It also
			        // holds the three HTML sections joined with <br> in the order vehicle data,
			        // revision, black and white list.
			        if (!DatiSalvatiDataBase) { DatiSalvatiDataBase = true;		
				        Calendar c = Calendar.getInstance();
				        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
				        String formattedDate = df.format(c.getTime());
				        SimpleDateFormat dfOra = new SimpleDateFormat("HH:mm");
				        String formattedTime = dfOra.format(Calendar.getInstance().getTime());
				    	String DatiTestoHTML = rispostaDatiHTML + "<br>" + rispostaSitoHTML + "<br>" + rispostaBlackHTML;
				        // The database is opened and closed around the single insert.
				        ControlliDb datasource = new ControlliDb(getApplicationContext());
				        datasource.open();
				        datasource.insertControllo(targa1+ " Olanda", "",formattedDate,formattedTime,IndirizzoCompleto,DatiTestoHTML );
				        datasource.close();  }    	
					
    	    	}

    }
}



///////////////////////////////////////////////////////////////////////////////////////////////////////////////
public class BlackWhiteTask extends AsyncTask<String, Void, String> {
@Override
protected void onPreExecute() {}
/**
 * Queries the black and white list server for targa1 and Configurazione.BWlistNomeEnte, both
 * URL-encoded, with 5-second connect and read timeouts. Any failure is returned as text containing
 * ">GROSSO ERRORE<", so onPostExecute can tell it apart from a real reply.
 */
@Override
protected String doInBackground(String... arg0) {
  try {
              String doc = URLEncoder.encode(targa1, "UTF-8");
          	  String  NomeEnte =URLEncoder.encode(Configurazione.BWlistNomeEnte, "UTF-8");
              String Url = "https://bwlist.example/info/targafast/targafreeBWcercaSingolo.php?doc="+doc+"&NomeEnte="+NomeEnte;
              HttpParams httpParams = new BasicHttpParams();
              int timeoutConnection = 5000;
              HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
              int timeoutSocket = 5000;
              HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
              HttpClient client = new DefaultHttpClient(httpParams);
              HttpGet request = new HttpGet(Url);                 
              HttpResponse response = client.execute(request);
              return EntityUtils.toString(response.getEntity());
              }
              catch (ClientProtocolException e) {return ">GROSSO ERRORE< "+e.toString();}
              catch (Exception e) {return ">GROSSO ERRORE< "+e.toString();}

}

@Override
protected void onPostExecute(String TestoCompletoHtml) {
	// An error reply shows a server error but still marks the branch done, so the search can
	// finish.
	if (TestoCompletoHtml.indexOf ("GROSSO ERRORE<", 0) >= 0) { Risposta.setVisibility(View.VISIBLE);Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=#FF0000>Errore Server<br>")); FineBlack = true;	FinishChecker fine = new FinishChecker();fine.open();return;}
     int a = 0;int b = 0;String RicevuteStr = "";int Primoindice=0;int Ricevute = -1;			
     // The record count follows ">INSERIMENTI TROVATI:", which is 21 characters long, and runs to
     // the next <br>. For "…>INSERIMENTI TROVATI: 2<br>…" the text is " 2", trimmed to "2". A
     // missing marker gives -1 + 21 = 20, which fails the a > 21 test.
     a = TestoCompletoHtml.indexOf (">INSERIMENTI TROVATI:", 0)+ 21;
	 b = TestoCompletoHtml.indexOf ("<br>", a);
	 if ((a > 21) & (b > a))	 {RicevuteStr = TestoCompletoHtml.substring(a, b).trim();}
	 // An absent or non-numeric count stays -1 and is reported as a server error.
	 try {Ricevute = Integer.parseInt(RicevuteStr);} catch (Exception e) { Ricevute = -1;}
        if (  Ricevute == -1  ) {Risposta.setVisibility(View.VISIBLE);Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=#FF0000>Errore Server<br>"));FineBlack = true;FinishChecker fine = new FinishChecker();fine.open();return;}
	         else {rispostaBlack.setVisibility(View.VISIBLE);}
  	 
  	 // Zero records means there is nothing to report: the code shows the header and a green
  	 // no-report line, then marks the branch done.
  	 if ( Ricevute == 0  ) {
  		rispostaBlack.setText(Html.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font><small><b><br><font color=#00C000>NESSUNA SEGNALAZIONE"));
  		rispostaBlackHTML=rispostaBlackHTML + "<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";
  		rispostaBlackHTML=rispostaBlackHTML + "<br><font color=#00C000>NESSUNA SEGNALAZIONE</font>";
  		FineBlack = true;FinishChecker fine = new FinishChecker();fine.open();return;}
  		else {rispostaBlack.setText(Html.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font>"));
  		rispostaBlackHTML=rispostaBlackHTML + "<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";
	     // One pass per record, with i from 1 to Ricevute. Inside a record the fields are searched
	     // in a fixed order, each from where the previous one was found: Data Inserimento, Flag
	     // White, Flag Black, Note, Nome Ente, Tutti. Primoindice then moves the next record's
	     // search past this one.
	     for (int i = 1; i < Ricevute+1; i++) {   	
		    	          	        	    int a1 = 0;int b1 = 0;String InserimentoStr = "";String FlagBlackStr = "";String FlagWhiteStr = "";String NoteStr="";String NomeEnteStr="";String TuttiStr="";
		    	        	        	    // Each offset equals the length of its marker
		    	        	        	    // ("<br>Data Inserimento:" is 21, "<br>Flag White:"
		    	        	        	    // 15, "Note:" 5, "Nome Ente:" 10), and each value ends
		    	        	        	    // at the next <br>.
		    	        	        	    a1 =    TestoCompletoHtml.indexOf ("<br>Data Inserimento:", Primoindice)+ 21;
		    	        	        	    b1 = TestoCompletoHtml.indexOf ("<br>", a1);
		    	        	        	    if ((a1 > 21) & (b1 > a1))	 InserimentoStr = TestoCompletoHtml.substring(a1, b1).trim();
		    	        	        	    a1 = TestoCompletoHtml.indexOf ("<br>Flag White:", a1)+ 15;
		    	        	        	    b1 = TestoCompletoHtml.indexOf ("<br>", a1);	
		    	        	        	    if ((a1 > 15) & (b1 > a1))	 FlagWhiteStr = TestoCompletoHtml.substring(a1, b1).trim();
		    	        	        	    a1 = TestoCompletoHtml.indexOf ("<br>Flag Black:", a1)+ 15;
		    	        	        	    b1 = TestoCompletoHtml.indexOf ("<br>", a1);	
		    	        	        	    if ((a1 > 15) & (b1 > a1))	FlagBlackStr = TestoCompletoHtml.substring(a1, b1).trim();
		    	        	        	    a1 = TestoCompletoHtml.indexOf ("Note:", a1)+ 5;
		    	        	        	    b1 = TestoCompletoHtml.indexOf ("<br>", a1);	
		    	        	        	    if ((a1 > 5) & (b1 > a1))	 NoteStr = TestoCompletoHtml.substring(a1, b1).trim();
		    	        	        	    a1 = TestoCompletoHtml.indexOf ("Nome Ente:", a1)+ 10;
		    	        	        	    b1 = TestoCompletoHtml.indexOf ("<br>", a1);	
		    	        	        	    if ((a1 > 10) & (b1 > a1)) NomeEnteStr = TestoCompletoHtml.substring(a1, b1).trim();
		    	        	        	    a1 = TestoCompletoHtml.indexOf ("<br>Tutti:", a1)+ 10;
		    	        	        	    b1 = TestoCompletoHtml.indexOf ("<br>", a1);	
		    	        	        	    if ((a1 > 10) & (b1 > a1)) TuttiStr = TestoCompletoHtml.substring(a1, b1).trim();
		    	        	        	    // il dato successivo si cerca dopo questo
		    	        	        	    Primoindice = a1;
		    	        	        	    	 // Records are numbered in the output only when there
		    	        	        	    	 // is more than one.
		    	        	        	    	 if ( Ricevute >1 ) {rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#69981E>Dato n°" + i + "<big>"));rispostaBlackHTML=rispostaBlackHTML + "<br><font size 3 color=#69981E>Dato n°" + i + "</font>";}
			    		    	        	// A flag value of "1" marks the record as white listed
			    		    	        	// or black listed, and one record may show both.
			    		    	        	// Within this task, only a black-list entry sets
			    		    	        	// Allarme.
			    		    	        	if(FlagWhiteStr.equals("1")) {	rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#32AFF8>PRESENTE IN WHITE LIST<big>"));rispostaBlackHTML=rispostaBlackHTML + "<br><font size 3 color=#32AFF8>PRESENTE IN WHITE LIST</font>";
			    		    	        		if (NoteStr!="") {rispostaBlack.append(Html.fromHtml("<br></b>Note: <b>" + NoteStr));rispostaBlackHTML=rispostaBlackHTML + "<br>Note: " + NoteStr;}
			    		    	        		if (InserimentoStr!="") {rispostaBlack.append(Html.fromHtml("<br></b>Data Registrazione: <b>" + InserimentoStr));rispostaBlackHTML=rispostaBlackHTML + "<br>Data Registrazione: " + InserimentoStr;	}
			    		    	        	}
			    		    	        	if(FlagBlackStr.equals("1")) {	rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#FF0000>PRESENTE IN BLACK LIST<big>"));rispostaBlackHTML=rispostaBlackHTML + "<br><font size 3 color=#FF0000>PRESENTE IN BLACK LIST</font>";
			    		    	        		if (NoteStr!="") {rispostaBlack.append(Html.fromHtml("<br></b>Note: <b>" + NoteStr));rispostaBlackHTML=rispostaBlackHTML + "<br>Note: " + NoteStr;}
			    		    	        		if (InserimentoStr!="") {rispostaBlack.append(Html.fromHtml("<br></b>Data Registrazione: <b>" + InserimentoStr));rispostaBlackHTML=rispostaBlackHTML + "<br>Data Registrazione: " + InserimentoStr;}
			    		    	        		Allarme = true;	
			    		    	        	}	    	}
	     
	     // Every non-error path ends here, after the last record, with the branch marked done.
	     FineBlack = true;FinishChecker fine = new FinishChecker();fine.open();return;}
	 
}
}
///////////////////////////////////////////////////////////////////////////////////////////////////////////////



public class TranslateTask extends AsyncTask<String, Void, String> {
	/**
	 * The original registration status, kept so onPostExecute can show it next to the translation,
	 * or alone when translation fails.
	 */
	String DatoOriginale = "";

	
@Override
protected String doInBackground(String... arg0) {
	DatoOriginale = arg0[0];
		try {
			// The status is sent URL-encoded with the language pair nl|it, where %7C is the
			// encoded |. The reply body is then read one char at a time.
			URL url = new URL("https://api.mymemory.translated.net/get?q="+java.net.URLEncoder.encode(arg0[0], "utf-8") + "&langpair=nl%7Cit");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setReadTimeout(3000);
			conn.setConnectTimeout(3000);
			conn.setRequestProperty("Host", "api.mymemory.translated.net");
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:56.0) Gecko/20100101 Firefox/56.0");
			conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			conn.setRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Upgrade-Insecure-Requests", "1");
						 
			Reader inputStreamReader = null;
            // Because Accept-Encoding is set by hand, the connection does not unzip the body by
            // itself. The code therefore checks Content-Encoding and wraps the stream in a
            // GZIPInputStream when it says gzip.
            if ("gzip".equals(conn.getContentEncoding())) {inputStreamReader = new InputStreamReader(new GZIPInputStream(conn.getInputStream()));} 
            else {inputStreamReader = new InputStreamReader(conn.getInputStream());}
            int c = 0;
            StringBuilder sb=new StringBuilder();
            while ((c = inputStreamReader.read()) != -1) {sb.append((char)c);}
            return sb.toString();
		} 
		
		catch (Exception e) {
			return ">GROSSO ERRORE<" + e;
		}
	}
	
	 @Override
	    protected void onPostExecute(String output) {  String traduzione = "";    	 
	    	 String coloreStato = "";
	    	 	
	    	// On a network error only the untranslated status is shown, and the branch is still
	    	// marked done.
	    	if (output.indexOf("GROSSO ERRORE<")  > -1) {    			 
 	    		rispostaDati.append(Html.fromHtml("<br></b>Registrazione: <b>" + DatoOriginale));
 	    		rispostaDatiHTML=rispostaDatiHTML + "<br>Registrazione: " + DatoOriginale;
 	    		Fine2 = true;
 	    		FinishChecker fine = new FinishChecker();
 	    		fine.open();
	    	 }
	 	    	
	    	else {
	 	    	try {
		    		
					// Takes responseData.translatedText from the JSON reply and uppercases it.
					JSONObject json = new JSONObject(output);
					JSONObject responseObject = json.getJSONObject("responseData");
					traduzione = responseObject.getString("translatedText");
		    		traduzione= traduzione.toUpperCase(); 
		    		
		    		
		    		// The exported status is shown in red; any other status gets no colour tag.
		    		if (DatoOriginale.equals("GEËXPORTEERD")) { coloreStato = "<font color=#FF0000>";} else { coloreStato = "";}
		    		
			    	// With a translation the line reads "status - translation"; otherwise it shows
			    	// the status alone.
			    	if (traduzione !="")
		    		{rispostaDati.append(Html.fromHtml("<br></b>Registrazione: <b>" + coloreStato + DatoOriginale + "</font>" + " - " + traduzione));
					rispostaDatiHTML=rispostaDatiHTML + "<br>Registrazione: " + coloreStato + DatoOriginale + "</font>" + " - " + traduzione;	
		    		
		    		
		    		}
			    	else {rispostaDati.append(Html.fromHtml("<br></b>Registrazione: <b>" + coloreStato + DatoOriginale + "</font>"));
					rispostaDatiHTML=rispostaDatiHTML + "<br>Registrazione: " + coloreStato + DatoOriginale + "</font>";}
				} catch (JSONException e) {rispostaDati.append(Html.fromHtml("<br></b>Registrazione: <b>" + coloreStato + DatoOriginale + "</font>"));
 	    		rispostaDatiHTML=rispostaDatiHTML + "<br>Registrazione: " + coloreStato + DatoOriginale + "</font>";
 	    		Fine2 = true;
 	    		}
	 	    		// Every non-error path, a JSON failure included, ends here with Fine2 done and
	 	    		// a completion check.
	 	    		Fine2 = true;
	 	    		FinishChecker fine = new FinishChecker();
	 	    		fine.open();
	 	    }
 	    		
		
	    		}
	
	    }

//////////////////////////////////////////////////



public class VehicleInfoTask extends AsyncTask<String, Void, String> {
	/**
	 * HTTP status of the POST, read in doInBackground and checked in onPostExecute; only 200
	 * counts as a usable page.
	 */
	int code = 0;
@Override
protected String doInBackground(String... arg0) {
try {
// Posts the lookup form back to the same page that ViewStateTask fetched, with 5-second timeouts
// and gzip handled as in the GET tasks.
URL url = new URL("https://publiek.vwe.nl/KentekenInformatieInvoer.aspx");
HttpURLConnection con = (HttpURLConnection) url.openConnection();
con.setReadTimeout(5000);
con.setConnectTimeout(5000);
con.setDoOutput(true);
con.setDoInput(true);
con.setRequestMethod("POST");
con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
con.setRequestProperty("Accept-Encoding", "gzip");
con.setRequestProperty("Host", "publiek.vwe.nl");
con.setRequestProperty("Referer", "https://publiek.vwe.nl//KentekenInformatieInvoer.aspx");
// arg0 holds the already-encoded state, generator and validation tokens, in that order; the plate
// is encoded here. The body also sends the search button's name and value.
String urlParameters = "__LASTFOCUS=&__EVENTTARGET=&__EVENTARGUMENT=&__VIEWSTATE=" + arg0[0]+"&__VIEWSTATEGENERATOR="+arg0[1]+"&__EVENTVALIDATION="+arg0[2]+"&wucKenteken%3AtxtKenteken="+ URLEncoder.encode(targa1, "UTF-8")+"&wucKenteken%3AbtnZoek=Zoeken";
OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
wr.write(urlParameters);
wr.flush();
wr.close();
code = con.getResponseCode();
Reader inputStreamReader = null;
if ("gzip".equals(con.getContentEncoding())) {inputStreamReader = new InputStreamReader(new GZIPInputStream(con.getInputStream()));}
else {inputStreamReader = new InputStreamReader(con.getInputStream());}
int c = 0;
StringBuilder sb=new StringBuilder();
while ((c = inputStreamReader.read()) != -1) {sb.append((char)c);}
return sb.toString();
}
catch (Exception e){return ">GROSSO ERRORE<" + e;}
}

@Override
protected void onPostExecute(String output) {
	System.out.println("TESTO-toit: " + output);
	int a = -1;int b = -1; String apk = "";  Boolean DatiVeicoloEsistenti = false;
	// A network error, a non-200 status or the site's limit page all end the lookup. Both Fine1
	// and Fine2 are set, because TranslateTask will not run.
	if (output.indexOf("GROSSO ERRORE<") > -1) { Risposta.setVisibility(View.VISIBLE); Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Errore Server<br>"));
	Fine2 = true;Fine1 = true;FinishChecker fine = new FinishChecker();fine.open();return;}
	if (code!=200) {Risposta.setVisibility(View.VISIBLE); Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Servizio non disponibile<br>"));
	Fine2 = true;Fine1 = true;FinishChecker fine = new FinishChecker();fine.open();return;}
	String TestoImpianto = output; 
	// Double quotes are removed first so the markers below match without quotes; for example,
	// id="wucLicensePlateInfo_lblMerk"> becomes id=wucLicensePlateInfo_lblMerk>.
	String TestoImpiantoPuro = TestoImpianto.replaceAll("[\"]" , "");
	// This text marks the site's page for too many lookups.
	if (TestoImpiantoPuro.indexOf("U heeft het maximaal")> -1)
	
	{Risposta.setVisibility(View.VISIBLE); 
	Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Troippi accessi in un breve periodo. Indirizzo IP bloccato. Riavviare cellulare per cambiare indirizzo IP<br>"));
	Fine2 = true;Fine1 = true;FinishChecker fine = new FinishChecker();fine.open();return;}
	
    
	// Each offset is the length of its marker, so the substring starts right after it and ends at
	// the next "</span>". Examples: "<h5>Datum APK</h5>" is 18, and "wucLicensePlateInfo_lblMerk>"
	// is 19 + 9 = 28. The test takes the length off again, so a missing marker (-1) leaves the field empty.
	a = TestoImpiantoPuro.indexOf("<h5>Datum APK</h5>")  + 18; b = TestoImpiantoPuro.indexOf("</span>", a);	
    // Dashes become slashes, so dd-mm-yyyy turns into dd/mm/yyyy; the date fields below do the
    // same.
    if (  ((a - 18 > -1) & (b > a))  ) { apk = TestoImpiantoPuro.substring(a, b).trim();apk = apk.toUpperCase();apk = apk.replaceAll("-", "/");}
    System.out.println("TESTO: " + apk);
    
    
    a = TestoImpiantoPuro.indexOf("wucLicensePlateInfo_lblMerk>")  + 28; b = TestoImpiantoPuro.indexOf("</span>", a);	
    String merk = "";  if (  ((a - 28 > -1) & (b > a))  ) { merk = TestoImpiantoPuro.substring(a, b).trim();merk = merk.toUpperCase();}
   a = TestoImpiantoPuro.indexOf("wucLicensePlateInfo_lblHandelsbenaming>")  + 39; b = TestoImpiantoPuro.indexOf("</span>", a);	
   String model = "";  if (  ((a - 39 > -1) & (b > a))  ) { model = TestoImpiantoPuro.substring(a, b).trim();model = model.toUpperCase();}
       a = TestoImpiantoPuro.indexOf("wucLicensePlateInfo_lblCilinderinhoud>")  + 38; b = TestoImpiantoPuro.indexOf("</span>", a);	
String cilindrata = "";  if (  ((a - 38 > -1) & (b > a))  ) { cilindrata = TestoImpiantoPuro.substring(a, b).trim();cilindrata = cilindrata.toUpperCase();}
       a = TestoImpiantoPuro.indexOf("wucLicensePlateInfo_lblVermogen>")  + 32; b = TestoImpiantoPuro.indexOf("</span>", a);	
  String kw = "";  if (  ((a - 32 > -1) & (b > a))  ) { kw = TestoImpiantoPuro.substring(a, b).trim();kw = kw.toUpperCase();}
       a = TestoImpiantoPuro.indexOf("wucLicensePlateInfo_lblMassaLeegVoertuig>")  + 41; b = TestoImpiantoPuro.indexOf("</span>", a);	
   String massa = "";  if (  ((a - 41 > -1) & (b > a))  ) { massa = TestoImpiantoPuro.substring(a, b).trim();massa = massa.toUpperCase();}
       a = TestoImpiantoPuro.indexOf("_lblDatumEersteToelating>")  + 25; b = TestoImpiantoPuro.indexOf("</span>", a);	
   String DataImmatricolazione = "";  if (  ((a - 25 > -1) & (b > a))  ) { DataImmatricolazione = TestoImpiantoPuro.substring(a, b).trim();DataImmatricolazione = DataImmatricolazione.toUpperCase();DataImmatricolazione = DataImmatricolazione.replaceAll("-", "/");}
       a = TestoImpiantoPuro.indexOf("_lblDatumEersteAfgifteNed>")  + 26; b = TestoImpiantoPuro.indexOf("</span>", a);	
   String DataImmatricolazionePaesePrimaImmatricolazione = "";  if (  ((a - 26 > -1) & (b > a))  ) { DataImmatricolazionePaesePrimaImmatricolazione = TestoImpiantoPuro.substring(a, b).trim(); DataImmatricolazionePaesePrimaImmatricolazione =  DataImmatricolazionePaesePrimaImmatricolazione.toUpperCase(); DataImmatricolazionePaesePrimaImmatricolazione =  DataImmatricolazionePaesePrimaImmatricolazione.replaceAll("-", "/");}
       a = TestoImpiantoPuro.indexOf("_lblDatumLaatsteTenaamstelling>")  + 31; b = TestoImpiantoPuro.indexOf("</span>", a);	
   String DataUltimaTenaamstelling = "";  if (  ((a - 31 > -1) & (b > a))  ) { DataUltimaTenaamstelling  = TestoImpiantoPuro.substring(a, b).trim(); DataUltimaTenaamstelling  =  DataUltimaTenaamstelling.toUpperCase();DataUltimaTenaamstelling =  DataUltimaTenaamstelling.replaceAll("-", "/");}
       a = TestoImpiantoPuro.indexOf("_lblKentekenStatus>")  + 19; b = TestoImpiantoPuro.indexOf("</span>", a);	
        // The status is uppercased here, which is why TranslateTask compares it with an uppercase
        // value.
        String statoRegistrazione = "";  if (  ((a - 19 > -1) & (b > a))  ) {statoRegistrazione = TestoImpiantoPuro.substring(a, b).trim();statoRegistrazione = statoRegistrazione.toUpperCase(); }
      a = TestoImpiantoPuro.indexOf("_lblBrandstofMilieu>")  + 20; b = TestoImpiantoPuro.indexOf("</span>", a);	
       String Carburante = "";  if (  ((a - 20 > -1) & (b > a))  ) {Carburante = TestoImpiantoPuro.substring(a, b).trim();Carburante = Carburante.toUpperCase(); }
     
	 // If any field other than DataUltimaTenaamstelling was found, the vehicle section starts with
	 // setText, which replaces earlier text, and the found fields are appended in a fixed order.
	 // DataUltimaTenaamstelling alone does not open the section.
	 if ((DataImmatricolazione != "") |
	 (DataImmatricolazionePaesePrimaImmatricolazione != "") |
	 (statoRegistrazione != "") |
	 (merk != "") |
     (model != "") |
     (cilindrata != "") |
	 (kw != "") |
	 (massa != "") |
	 (Carburante != "") ) {DatiVeicoloEsistenti = true; datiRicavati= true; rispostaDati.setVisibility(View.VISIBLE);
	 rispostaDati.setText(Html.fromHtml("<b><big><font color=#808000>DATI VEICOLO</font>"));
	 rispostaDatiHTML=rispostaDatiHTML + "<br><font size 4 color=#808000><b>DATI VEICOLO</b></font>";
	 if (merk!="") {rispostaDati.append(Html.fromHtml("<br></b>Marca: <b>"+ merk));rispostaDatiHTML=rispostaDatiHTML + "<br>Marca: " + merk;}
	 if (model!="") {rispostaDati.append(Html.fromHtml("<br></b>Modello: <b>"+  model));rispostaDatiHTML=rispostaDatiHTML + "<br>Modello: " + model;}
	 if (DataImmatricolazione!="") {rispostaDati.append(Html.fromHtml("<br></b>Data Immatricolazione: <b>"+  DataImmatricolazione));rispostaDatiHTML=rispostaDatiHTML + "<br>Data Immatricolazione: " + DataImmatricolazione;}
	 if (DataImmatricolazionePaesePrimaImmatricolazione!="") {rispostaDati.append(Html.fromHtml("<br></b>Data Prima Registrazione Stato: <b>"+  DataImmatricolazionePaesePrimaImmatricolazione));rispostaDatiHTML=rispostaDatiHTML + "<br>Data Prima Registrazione Stato: " + DataImmatricolazionePaesePrimaImmatricolazione;}
	  if (DataUltimaTenaamstelling!="") {rispostaDati.append(Html.fromHtml("<br></b>Data Inizio Ultima Risoluzione: <b>"+  DataUltimaTenaamstelling));rispostaDatiHTML=rispostaDatiHTML + "<br>Data Inizio Ultima Risoluzione: " + DataUltimaTenaamstelling;}
     if (cilindrata!="") {rispostaDati.append(Html.fromHtml("<br></b>Cilindrata: <b>" + cilindrata));rispostaDatiHTML=rispostaDatiHTML + "<br>Cilindrata: " + cilindrata;}
	 if (kw!="") {rispostaDati.append(Html.fromHtml("<br></b>Potenza: <b>" + kw));rispostaDatiHTML=rispostaDatiHTML + "<br>Potenza: " + kw;}
	 if (massa!="") {rispostaDati.append(Html.fromHtml("<br></b>Massa: <b>" + massa));rispostaDatiHTML=rispostaDatiHTML + "<br>Massa: " + massa;}
	 if (Carburante!="") {rispostaDati.append(Html.fromHtml("<br></b>Carburante: <b>" + Carburante));rispostaDatiHTML=rispostaDatiHTML + "<br>Carburante: " + Carburante;}
	 
	 }

	 // A found registration status goes to TranslateTask, which then owns Fine2 and reports
	 // completion; with no status, Fine2 is done right away.
	 if (!statoRegistrazione.equals(""))  
		       	    	    	  {Fine2 = false;TranslateTask task = new TranslateTask();
		       	    	      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, statoRegistrazione);
		       	    	      }
	 else {Fine2 = true;}
	
	
	// The APK date fills the revision section. A true result from dv.DataMaggioreUgualeOggi gives
	// a green valid verdict, false gives a red expired verdict and sets Allarme, and an exception
	// leaves out the verdict but still shows the date.
	Boolean revisioneTrovata = false;
	if (!apk.equals("")) { revisioneTrovata = true;
	String esitoRevisione  = "";
	String coloreRevisione = "";	
	d_2 dv = new d_2();

   try {
		Boolean rispostaData = dv.DataMaggioreUgualeOggi(apk);
		if (rispostaData) 
		{esitoRevisione = "REVISIONE VALIDA";coloreRevisione = "<font color=#00B600>";}
		else 
		{esitoRevisione = "REVISIONE SCADUTA";coloreRevisione = "<font color=#FF0000>";Allarme = true;}}
	    catch (Exception e) { esitoRevisione = "";coloreRevisione = "";}
		
		rispostaWeb.setVisibility(View.VISIBLE); rispostaWeb.append(Html.fromHtml("<b><big><font color=#808000>REVISIONE</font>"));  
		 rispostaSitoHTML=rispostaSitoHTML + "<br><font size=4 color=#808000><b>REVISIONE</font></b>";
		if (!esitoRevisione.equals("")){rispostaWeb.append(Html.fromHtml("<br><b>" + coloreRevisione+esitoRevisione));
		rispostaSitoHTML=rispostaSitoHTML + "<br>" + coloreRevisione+esitoRevisione+"</font>";}
		rispostaWeb.append(Html.fromHtml("<br></b>Scadenza Revisione: <b>" + coloreRevisione+apk));
		rispostaSitoHTML=rispostaSitoHTML + "<br>Scadenza Revisione: " + coloreRevisione+apk+"</font>";
		
	}
	
   // When neither vehicle fields nor an APK date were found, a no-data message is shown.
   if (!DatiVeicoloEsistenti & !revisioneTrovata) 
   
    {Fine2 = true;Risposta.setVisibility(View.VISIBLE); 
    Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Nessun Dato trovato" + "<br>"));}
   // Fine1 is set last, after any TranslateTask launch, so when a translation is pending the check
   // below waits for it.
   Fine1 = true;
    	       FinishChecker fine = new FinishChecker();
    	       fine.open();
   }
}


//////////////////////////////////////////////

public class ViewStateTask extends AsyncTask<String, Void, String> {
	/**
	 * HTTP status of the GET, checked in onPostExecute.
	 */
	int code = 0;

	
	
@Override
protected String doInBackground(String... arg0) {
		try {
			// Fetches the lookup page with browser-like headers; its hidden form tokens are needed
			// for the POST that VehicleInfoTask makes.
			URL url = new URL("https://publiek.vwe.nl/KentekenInformatieInvoer.aspx");
			HttpURLConnection conn = (HttpURLConnection) url
					.openConnection();
			conn.setRequestMethod("GET");
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			conn.setRequestProperty("Host", "publiek.vwe.nl");
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:56.0) Gecko/20100101 Firefox/56.0");
			conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			conn.setRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Upgrade-Insecure-Requests", "1");
		
			code = conn.getResponseCode();
			  Reader inputStreamReader = null;
              if ("gzip".equals(conn.getContentEncoding())) {inputStreamReader = new InputStreamReader(new GZIPInputStream(conn.getInputStream()));} 
              else {inputStreamReader = new InputStreamReader(conn.getInputStream());}
              int c = 0;
              StringBuilder sb=new StringBuilder();
              while ((c = inputStreamReader.read()) != -1) {sb.append((char)c);}
              return sb.toString();
           
		}  catch (Exception e) {
			return ">GROSSO ERRORE<" + e;
		}
	}
	@Override
	protected void onPostExecute(String output) {
		System.out.println("TESTO11: " + output);
		int a = -1;int b = -1;String __VIEWSTATEGENERATOR = "";String __EVENTVALIDATION = "";String __VIEWSTATE = "";
		// On an error, a bad status or the limit page, both Fine1 and Fine2 are set, since neither
		// VehicleInfoTask nor TranslateTask will run.
		if (output.indexOf("GROSSO ERRORE<") > -1) { Risposta.setVisibility(View.VISIBLE); Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Errore Server<br>"));
		Fine2 = true;Fine1 = true;FinishChecker fine = new FinishChecker();fine.open();return;}
	    if (code!=200) {Risposta.setVisibility(View.VISIBLE); Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Servizio non disponibile<br>"));Fine2 = true;Fine1 = true;FinishChecker fine = new FinishChecker();fine.open();return;}
	    
		String TestoImpianto = output; 
		String TestoImpiantoPuro = TestoImpianto.replaceAll("[\"]" , "");
		if (TestoImpiantoPuro.indexOf("U heeft het maximaal")> -1)
		
		{Risposta.setVisibility(View.VISIBLE); Risposta.append(Html.fromHtml("<small><b><font color=#FF0000>Troippi accessi in un breve periodo. Indirizzo IP bloccato. Riavviare cellulare per cambiare indirizzo IP<br>"));
		Fine2 = true;Fine1 = true;FinishChecker fine = new FinishChecker();fine.open();return;}
			
		// Token values come from hidden inputs after quote removal: "id=__VIEWSTATE value=abc />"
		// yields "abc", taken after the 18-character marker up to "/>" and trimmed. The space
		// inside the marker keeps it from matching __VIEWSTATEGENERATOR. Each value is then
		// URL-encoded for the form body, and a missing token is sent empty.
		a = TestoImpiantoPuro.indexOf("__VIEWSTATE value=", 0)  + 18; b = TestoImpiantoPuro.indexOf("/>", a);	
	    if (  ((a > 18) & (b > a))  ) {__VIEWSTATE = TestoImpiantoPuro.substring(a, b).trim();}
			try {__VIEWSTATE = URLEncoder.encode(__VIEWSTATE, "utf-8");} catch (UnsupportedEncodingException e) {}
	    	a = TestoImpiantoPuro.indexOf("__EVENTVALIDATION value=", 0)  + 24; b = TestoImpiantoPuro.indexOf("/>", a);	
	    	if (  ((a > 24) & (b > a))  ) {__EVENTVALIDATION = TestoImpiantoPuro.substring(a, b).trim();}
			try {__EVENTVALIDATION = URLEncoder.encode(__EVENTVALIDATION, "utf-8");} catch (UnsupportedEncodingException e) {}
	    a = TestoImpiantoPuro.indexOf("__VIEWSTATEGENERATOR value=", 0)  + 27; b = TestoImpiantoPuro.indexOf("/>", a);	
	    if (  ((a > 27) & (b > a))  ) { __VIEWSTATEGENERATOR = TestoImpiantoPuro.substring(a, b).trim();}
		try {__VIEWSTATEGENERATOR = URLEncoder.encode(__VIEWSTATEGENERATOR, "utf-8");} catch (UnsupportedEncodingException e) {}
	    
	    	    	// The arguments go in the order VehicleInfoTask reads them: state, generator,
	    	    	// validation.
	    	    	VehicleInfoTask task = new VehicleInfoTask(); task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, __VIEWSTATE, __VIEWSTATEGENERATOR, __EVENTVALIDATION);
		
	}
}

//////////////////////////////////////////////

private static void trustAllHttpsCertificates() throws KeyManagementException, NoSuchAlgorithmException {
    // Installs a process-wide default SSL socket factory for HttpsURLConnection that checks
    // servers through TrustAllManager below. It applies to every later HttpsURLConnection that
    // does not set its own factory.
    TrustManager[] trustAllCerts = new TrustManager[1]; 
    TrustManager tm = new TrustAllManager();
    trustAllCerts[0] = tm;
    SSLContext sc = SSLContext.getInstance("SSL"); 
    sc.init(null, trustAllCerts, null); 
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
}

/**
 * Despite its name, this manager's checkServerTrusted accepts a chain only when three checks pass.
 * The key-exchange type must be one of the four listed, the first certificate must be within its
 * validity dates, and the system default trust manager must accept the whole chain.
 */
public static class TrustAllManager implements TrustManager, X509TrustManager 
{
    public void checkClientTrusted(X509Certificate[] chain, String authType) {}
    /**
     * A null or empty chain or type throws IllegalArgumentException rather than
     * CertificateException. For example, authType "DHE_RSA" is not listed, so it is refused before
     * any date check.
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if ((chain == null) || (chain.length == 0)) {throw new IllegalArgumentException("Certificate is null or empty");}
        if ((authType == null) || (authType.length() == 0)) {throw new IllegalArgumentException("Authtype is null or empty");}
        if ((authType.equalsIgnoreCase("ECDHE_RSA")) || (authType.equalsIgnoreCase("ECDHE_ECDSA")) || (authType.equalsIgnoreCase("RSA")) || (authType.equalsIgnoreCase("ECDSA")))
        {
            try {chain[0].checkValidity();}
            catch (Exception e) {throw new CertificateException("Certificate is not valid or trusted");}
            // la catena deve essere riconosciuta anche dai certificati di sistema
            systemTrustManager().checkServerTrusted(chain, authType);
        }
        else {throw new CertificateException("Certificate is not trust");}
    }
    /**
     * Builds the platform default trust manager: a factory for the default algorithm, initialised
     * with a null KeyStore, uses the system CA store. The first X509TrustManager found is
     * returned; a failure, or finding none, becomes a CertificateException.
     */
    private static X509TrustManager systemTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager t : tmf.getTrustManagers()) {if (t instanceof X509TrustManager) return (X509TrustManager) t;}
        } catch (Exception e) {throw new CertificateException(e);}
        throw new CertificateException("Certificate is not valid or trusted");
    }
    public boolean isClientTrusted(X509Certificate[] cert){return true;}
    public boolean isServerTrusted(X509Certificate[] cert){return true;}
    public X509Certificate[] getAcceptedIssuers() {return null;}
}


	/**
	 * Shares targa1 + "_Olanda.pdf" from the CartellaPdf directory, for example "AB 12
	 * CD_Olanda.pdf". From Android N on, the file goes out as a FileProvider content Uri with
	 * authority package name + ".provider" and a read grant, because file Uris passed to other
	 * apps fail there. Older versions pass a file Uri.
	 */
	private void CondividiPDF() {
		CartellaPdf c = new CartellaPdf();
		File ePath = c.Directory(this);
        File file = new File(ePath + "/" + targa1 + "_Olanda" + ".pdf"); 
        
    	if (file.exists ()) {
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         			Intent intentShareFile = new Intent(Intent.ACTION_SEND);
     				Uri pdfUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
         		    intentShareFile.setType("application/pdf");
         		    intentShareFile.putExtra(Intent.EXTRA_STREAM,pdfUri);
     		        intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         		    Intent intentCondividi = Intent.createChooser(intentShareFile, "Condividi");
         		    intentCondividi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         		    startActivity(intentCondividi);

         	   }
        	else  {
        		Intent intentShareFile = new Intent(Intent.ACTION_SEND);        		
         	    intentShareFile.setType("application/pdf");
         	    intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
         	    Intent intentCondividi = Intent.createChooser(intentShareFile, "Condividi");
     		    startActivity(intentCondividi);       	}
        	
       }
        	else {Toast.makeText(getApplicationContext(), "FILE .pdf non trovato", Toast.LENGTH_LONG).show(); FlagFilePDFcreato=false; }
	}

	
	/**
	 * Writes the PDF from the HTML buffers, not the views: the centred logo, three centred title
	 * lines, then the vehicle data, revision and list sections. Each section is written only when
	 * non-empty and is followed by a <br>. The file name matches the one CondividiPDF looks for,
	 * and a new search for the same plate overwrites it.
	 */
	private void generatePDF() {
	    Document doc = new Document();
	    CartellaPdf c = new CartellaPdf();
		File ePath = c.Directory(this);
    	
	    try {
	        File file = new File(ePath, targa1 + "_Olanda" + ".pdf");
	        FileOutputStream fOut = new FileOutputStream(file);
	        PdfWriter.getInstance(doc, fOut);
	        doc.open();
	        HTMLWorker html = new HTMLWorker(doc);
	        ByteArrayOutputStream bitmapdata = new ByteArrayOutputStream();
	        // The logo resource is decoded and recompressed as PNG at quality 100, so iText can
	        // load it from bytes.
	        BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.logo).compress(Bitmap.CompressFormat.PNG, 100, bitmapdata);
		    Image myImg = Image.getInstance(bitmapdata.toByteArray());
		    myImg.setAlignment(Image.MIDDLE);
		        doc.add(myImg);
        
            html.parse( new StringReader("<br><DIV ALIGN=CENTER><b><body bgcolor=#0000FF><font size=7 color=#808000>Targ@link</font></DIV></b>"));
            html.parse( new StringReader("<br><DIV ALIGN=CENTER><b><font size=5 color=#559AD5>CONTROLLO VEICOLO ESTERO</font></DIV></b>"));
            html.parse(new StringReader("<br><DIV ALIGN=CENTER><b><font size=5 color=#000000>Numero TARGA " + targa1 + " Olanda</font></DIV></b>"));
		if (!rispostaDatiHTML.equals("")) {html.parse(new StringReader(rispostaDatiHTML)); html.parse(new StringReader("<br>")); }
		if (!rispostaSitoHTML.equals("")) {html.parse(new StringReader(rispostaSitoHTML)); html.parse(new StringReader("<br>")); }
		if (!rispostaBlackHTML.equals("")) {html.parse(new StringReader(rispostaBlackHTML)); html.parse(new StringReader("<br>")); }
		// The document is closed before the stream, so iText finishes writing before the file is
		// closed.
		doc.close();
	        fOut.close();

	        // The file is marked as made only after a complete write; it is then shared, or its
	        // folder is shown in a toast. On any exception the flag keeps its previous value and
	        // an error toast appears.
	        FlagFilePDFcreato = true;
	    	if (flagCondividi) CondividiPDF();
	    	else { toast = Toast.makeText(getApplicationContext(), "File salvato in: " + ePath , Toast.LENGTH_SHORT);
			  toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0); 
			toast.show();}
		} catch (Exception ex) {
	        Toast.makeText(getApplicationContext(), "Errore nel salvare File .pdf", Toast.LENGTH_LONG).show(); 
	    }
	}

	@Override
	public void onBackPressed() {
	// Back first closes the custom keyboard; only a press while the keyboard is hidden stops
	// location updates and finishes the activity.
	if (mCustomKeyboard.isCustomKeyboardVisible()) mCustomKeyboard.hideCustomKeyboard();
	else {try{locationManager.removeUpdates(this);}catch(Exception e){}
	finish();}
	}


	@Override
	public void onLocationChanged(Location location) {
	    // Coordinates are stored only while localization is enabled; the next GeocodeTask reads
	    // them.
	    if (glo.CntrLocalizzazione) {Latitudine = location.getLatitude(); Longitidine = location.getLongitude();}
	}

	@Override
	public void onProviderDisabled(String provider) {    
	    // When a provider becomes disabled the location settings screen is opened.
	    if (glo.CntrLocalizzazione) { Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); startActivity(intent);}

	}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	protected void onResume(){
		super.onResume();
	    	// Coordinates are reset at each resume, so after returning to the screen a new fix
	    	// must arrive before a real address can be found.
	    	if (glo.CntrLocalizzazione) { Latitudine = 0.0; Longitidine = 0.0; 
		 locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	 	// controllo del permesso di posizione: senza, nessun aggiornamento
	 	if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
	    	// Requests updates from the GPS and network providers, when present, with minimums of
	    	// 0 ms and 0 m, so every change is delivered. The last known network location then
	    	// seeds the coordinates at once.
	    	if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))  {locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);}
	    if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);	}
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {onLocationChanged(location);}
		}
    	else {try{locationManager.removeUpdates(this);}catch(Exception e){}}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Updates stop whenever the activity leaves the foreground and restart in onResume; the
		// try covers a null locationManager.
		try {locationManager.removeUpdates(this);} catch (Exception e) {}
	}
	
}
