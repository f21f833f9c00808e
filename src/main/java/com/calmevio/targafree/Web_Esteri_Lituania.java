/*
 * Runs a vehicle lookup on a Lithuanian vehicle registry site by plate, VIN or
 * registration-certificate number, alongside an optional black/white-list query and a reverse
 * geocode of the device position. The search button starts a chain of AsyncTasks: a GET that
 * captures session cookies, a captcha image the user must solve, a captcha check, a registration
 * search, and then two parallel follow-up searches whose request bodies come from the registration
 * reply. Each branch sets one of four completion flags in its onPostExecute and calls
 * ResultOpener, which shows the results and stores the search in the local database only once all
 * four are set. Results are kept both as text in on-screen EditTexts and as HTML strings; the HTML
 * strings feed the PDF export and the saved record, and the on-screen text feeds the clipboard
 * copy.
 */
package com.calmevio.targafree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.html.simpleparser.HTMLWorker;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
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
 * Implements LocationListener so that the providers registered in onResume deliver fixes to
 * onLocationChanged, which keeps the static position that GeocodeTask reads when a search starts.
 */
public class Web_Esteri_Lituania extends Activity implements LocationListener
{
	Button Ricerca;
	Button ExportPdf;
	Button buttonCopia;
	Button buttonRitorna;
	LinearLayout LinearLayout0;
	/**
	 * Search values captured from the three input fields when the search starts. They are static,
	 * so every instance of this activity shares them. The request bodies, the PDF file name, the
	 * clipboard header and the database key all read them.
	 */
	private static String targa1 = "";
	private static String telaio1 = "";
	private static String cdc1 = "";
	/**
	 * Session cookie values parsed from the first GET by SessionTask and sent as the Cookie header
	 * on every later registry request. They are overwritten whenever SessionTask runs again,
	 * including the retry that follows a rejected captcha.
	 */
	private static String PHPSESSID = "";
	private static String TS0cookie = "";
	/**
	 * Captcha text typed by the user. It is cleared at each search and set from the dialog just
	 * before ControlTask starts.
	 */
	private static String codiceCaptcha = "";
	private static String execution = "";
	private static String Location = "";
	ProgressDialog pDialog1;
	Toast toast;
	private LocationManager locationManager;
	/**
	 * Last position reported by the location providers. It is reset to 0.0 in onCreate and
	 * onResume, so a search run before any fix arrives geocodes the point (0, 0).
	 */
	public static Double Latitudine;
	public static Double Longitidine;
	/**
	 * Address line produced by GeocodeTask and stored with the database record. It is cleared at
	 * each search and stays empty when geocoding fails or finds nothing.
	 */
	public static String IndirizzoCompleto = "";
	TextView Risposta;
	TextView campi;
	EditText telaio;
	EditText cdc;
	EditText targa;
	EditText rispostaBlack;
	EditText rispostaDati;
	EditText rispostaRevisione;
	Configurazione glo = new Configurazione();
	final Context context = this;
	CustomKeyboard mCustomKeyboard;
	/**
	 * True when the share button asked for the PDF. In that case generatePDF ends by opening the
	 * share chooser instead of showing the saved-file toast.
	 */
	Boolean flagCondividi = false;
	/**
	 * Set once generatePDF has written the file for the current search. It is cleared when a new
	 * search starts or when the file to share is missing. While it is true, the share button
	 * reuses the existing file instead of writing it again.
	 */
	Boolean FlagFilePDFcreato = false;
	/**
	 * Guards ResultOpener so that its display and database work run once per search, even though
	 * several tasks call open().
	 */
	Boolean fattotutto;
	/**
	 * Completion flags. FineBlack belongs to the list query, Fine1 to the revision/insurance
	 * branch, Fine2 to the transport branch and FineLocalizzazione to geocoding. Error and cancel
	 * paths in the registry chain set both Fine1 and Fine2, because after those paths the two
	 * follow-up tasks never start.
	 */
	Boolean FineBlack = false;
	Boolean Fine1 = false;
	Boolean Fine2 = false;
	/**
	 * Raised by a black-list hit, by an expiry date the check reports as past, or by insurance not
	 * reported as valid. ResultOpener uses it to play the sound, to vibrate and to keep the custom
	 * keyboard hidden.
	 */
	Boolean Allarme = false;
	Boolean Avvio = false;
	/**
	 * Ensures the database insert in ResultOpener happens at most once per search; it is reset by
	 * the search button.
	 */
	Boolean DatiSalvatiDataBase = false;
	/**
	 * While this is false, onBackPressed does not finish the activity. ResultOpener clears it when
	 * results appear and the return button sets it again, so pressing back on the result screen
	 * stays on the screen.
	 */
	Boolean EsciFinestra = true;
	/**
	 * HTML versions of the three result sections, built alongside the EditText text. They are used
	 * for the PDF and the database record and are reset to empty at each search.
	 */
	String rispostaBlackHTML = "";
	String rispostaRevisioneHTML = "";
	String rispostaDatiHTML = "";
	Boolean FineLocalizzazione = false;
	
	//Se il filtro non prevede stringa vuota, se il BACKSPACE non lo mette per il copia incolla
	InputFilter filter = new InputFilter() { 
		// Returning an empty string rejects the whole inserted chunk, so a paste containing any
		// character other than letters, digits or spaces is dropped entirely; for example, pasting
		// "AB-12" inserts nothing.
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
			if ( source.equals("")) return source;
            // Accepted text is uppercased and its spaces are removed, so typing or pasting "ab 12"
            // inserts "AB12". The regex admits spaces only so that they can be stripped here.
            if ( source.toString().matches("[a-zA-Z0-9 ]+") ) { return source.toString().toUpperCase().replaceAll(" ","");} 
            else { return ""; } 
	}};
			
	/**
	 * Builds the input screen. Result views and action buttons start hidden, the three inputs get
	 * length limits plus the shared filter, and the custom keyboard is bound to the inputs and to
	 * the search button.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_esteri_lituania);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The screen is kept awake only when the configuration enables it.
		if (Configurazione.AttivoDisplay) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    // The position starts at zero until onLocationChanged supplies a fix.
	    Latitudine=0.0;
		Longitidine=0.0;
	    	
	    LinearLayout0 = (LinearLayout) findViewById(R.id.LinearLayout0);
	    ExportPdf = (Button) findViewById(R.id.buttonPdf);
		buttonCopia = (Button) findViewById(R.id.buttonCopia);
		buttonRitorna = (Button)findViewById(R.id.buttonRitorna);
		Ricerca = (Button)findViewById(R.id.ricerca);
		Risposta = (TextView) findViewById(R.id.risposta);
		campi = (TextView) findViewById(R.id.campi);
		rispostaRevisione = (EditText) findViewById(R.id.rispostaRevisione);
		rispostaDati = (EditText) findViewById(R.id.rispostaDati);
		rispostaBlack = (EditText) findViewById(R.id.rispostaBlack);
		telaio = (EditText) findViewById(R.id.telaio);
		cdc = (EditText) findViewById(R.id.cdc);
		targa = (EditText) findViewById(R.id.targa);
			
		buttonCopia.setVisibility(View.GONE);
		ExportPdf.setVisibility(View.GONE);
		
		rispostaRevisione.setBackgroundColor(Color.TRANSPARENT);
		rispostaRevisione.setTextColor(Color.BLACK); 
		rispostaRevisione.setVisibility(View.GONE);
		rispostaBlack.setBackgroundColor(Color.TRANSPARENT);
		rispostaBlack.setTextColor(Color.BLACK);
		rispostaBlack.setVisibility(View.GONE);
		rispostaDati.setBackgroundColor(Color.TRANSPARENT);
		rispostaDati.setTextColor(Color.BLACK);
		rispostaDati.setVisibility(View.GONE);
		buttonRitorna.setVisibility(View.GONE);
		
		// The VIN is limited to 17 characters and the plate and certificate to 10. The length
		// filter comes first in the array, so it trims input before the character filter sees it.
		telaio.setFilters(new InputFilter[] { new InputFilter.LengthFilter(17), filter});
		cdc.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10), filter});
		targa.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10), filter});
		
		// The custom keyboard replaces the system one for these fields. Each focus listener below
		// hides the soft input and shows this keyboard for the focused field instead.
		mCustomKeyboard= new CustomKeyboard(this, R.id.keyboardview, R.xml.keytarga);
		mCustomKeyboard.registerEditText(R.id.telaio);
		mCustomKeyboard.registerEditText(R.id.cdc);
		mCustomKeyboard.registerEditText(R.id.targa);
		mCustomKeyboard.registerRiceraButton(Ricerca);
		
		targa.setBackgroundResource(R.drawable.editgotfocus);
		targa.setTextColor(Color.BLACK);
		targa.setSingleLine(true);
		targa.setLines(1);
		targa.setHint("Targa");				
		targa.setHintTextColor(Color.LTGRAY);
		telaio.setBackgroundResource(R.drawable.editlostfocus);
		telaio.setTextColor(Color.BLACK);
		telaio.setSingleLine(true);
		telaio.setLines(1);
		telaio.setHint("Telaio");
		telaio.setHintTextColor(Color.LTGRAY);
		cdc.setBackgroundResource(R.drawable.editlostfocus);
		cdc.setTextColor(Color.BLACK);
		cdc.setSingleLine(true);
		cdc.setLines(1);
		cdc.setHint("Carta Circolazione");
		cdc.setHintTextColor(Color.LTGRAY);
		
		mCustomKeyboard.showCustomKeyboard(telaio);
		campi.setVisibility(View.VISIBLE);
		telaio.setVisibility(View.VISIBLE);
		cdc.setVisibility(View.VISIBLE);
		targa.setVisibility(View.VISIBLE);
		targa.requestFocus();
							
		
		
		// Each change triggers a 12 ms vibration and forces uppercase. The setText call inside
		// afterTextChanged re-enters this watcher, but the second pass finds the text already
		// uppercase and skips setText, so the recursion stops after one level.
		telaio.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable edt)
			{
				Vibrator vb=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				vb.vibrate(12);
				telaio.setTextColor(Color.BLACK);
				telaio.setTypeface(null, Typeface.NORMAL);
				String s1 = edt.toString(); 
				// The cursor position is read before setText and restored afterwards; otherwise
				// replacing the text would move the cursor.
				int posizionecursore = telaio.getSelectionStart(); 
				if(!s1.equals(s1.toUpperCase())) 
				{ 
					s1 = s1.toUpperCase();
					telaio.setText(s1); 
				} 
				telaio.setSelection(posizionecursore); 
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// Losing focus restyles the field and hides the custom keyboard. Gaining focus sets Avvio,
		// makes the search button non-focusable, hides the system soft input and shows the custom
		// keyboard for this field.
		telaio.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean focus) 
			{
				if (!focus) 
				{
					telaio.setBackgroundResource(R.drawable.editlostfocus);	
					telaio.setTextColor(Color.WHITE);
					mCustomKeyboard.hideCustomKeyboard();												
				}
				else 
				{
					Avvio=true;
					telaio.setBackgroundResource(R.drawable.editgotfocus);
					telaio.setTextColor(Color.BLACK);
					Ricerca.setFocusable(false);
					Ricerca.setFocusableInTouchMode(false);
					InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
 					inputManager.hideSoftInputFromWindow(telaio.getWindowToken(), 0);
					mCustomKeyboard.showCustomKeyboard(telaio);
					
				}
			}
		});
				
		
		// Same uppercase handling and vibration as the VIN field, applied to the
		// registration-certificate number.
		cdc.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable edt)
			{
				Vibrator vb=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				vb.vibrate(12);
				cdc.setTextColor(Color.BLACK);
				cdc.setTypeface(null, Typeface.NORMAL);
				String s2 = edt.toString(); 
				int posizionecursore = cdc.getSelectionStart(); 
				if(!s2.equals(s2.toUpperCase())) 
				{ 
					s2 = s2.toUpperCase(); 
					cdc.setText(s2); 
				} 
				cdc.setSelection(posizionecursore); 
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// Same behaviour as the VIN focus listener, except that it does not set Avvio.
		cdc.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean focus) 
			{
				if (!focus) 
				{
					cdc.setBackgroundResource(R.drawable.editlostfocus);
					cdc.setTextColor(Color.WHITE);
					mCustomKeyboard.hideCustomKeyboard();											
				}
				else 
				{
					cdc.setBackgroundResource(R.drawable.editgotfocus);
					cdc.setTextColor(Color.BLACK);
					Ricerca.setFocusable(false);
					Ricerca.setFocusableInTouchMode(false);
					InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
 					inputManager.hideSoftInputFromWindow(cdc.getWindowToken(), 0);
					mCustomKeyboard.showCustomKeyboard(cdc);
					
				}		
			}
		});
	
		
		// Same uppercase handling and vibration as the VIN field, applied to the plate.
		targa.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable edt)
			{
				Vibrator vb=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				vb.vibrate(12);
				targa.setTextColor(Color.BLACK);
				targa.setTypeface(null, Typeface.NORMAL);
				String s3 = edt.toString(); 
				int posizionecursore = targa.getSelectionStart(); 
				if(!s3.equals(s3.toUpperCase())) 
				{ 
					s3 = s3.toUpperCase(); 
					targa.setText(s3); 
				} 
				targa.setSelection(posizionecursore);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		// Same behaviour as the certificate focus listener, applied to the plate field.
		targa.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean focus) 
			{
				if (!focus) 
				{
					targa.setBackgroundResource(R.drawable.editlostfocus);
					targa.setTextColor(Color.WHITE);
					mCustomKeyboard.hideCustomKeyboard();
				}
				else 
				{
					targa.setBackgroundResource(R.drawable.editgotfocus);
					targa.setTextColor(Color.BLACK);
					Ricerca.setFocusable(false);
					Ricerca.setFocusableInTouchMode(false);
					InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
 					inputManager.hideSoftInputFromWindow(targa.getWindowToken(), 0);
					mCustomKeyboard.showCustomKeyboard(targa);
				}
			}
		});
			
		
		// Builds a plain-text summary from the displayed result fields, skips any section that is
		// empty, and puts the summary on the clipboard. It reads the shown text rather than the
		// HTML strings, so colour markup is not copied. The header always carries telaio1, even
		// when the search used only the plate and the certificate.
		buttonCopia.setOnClickListener(new View.OnClickListener() 
		{
			@Override
	    	public void onClick(View v) 
			{
	        	ClipboardManager myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
	        	String risposta = "CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: LITUANIA\n\nTELAIO " + telaio1 + "\n\n";
	        		if(!rispostaDati.getText().toString().equals("")) risposta += rispostaDati.getText().toString() + "\n\n"; 
					if(!rispostaRevisione.getText().toString().equals("")) risposta += rispostaRevisione.getText().toString() + "\n\n";
					if(!rispostaBlack.getText().toString().equals("")) risposta += rispostaBlack.getText().toString() + "\n\n";
					risposta += "\n\n by Targ@link";
				ClipData myClip = ClipData.newPlainText("Clip", risposta);
				toast = Toast.makeText(getApplicationContext(), "Dati copiati negli appunti", Toast.LENGTH_SHORT);
	    		toast.setGravity(Gravity.TOP, 0, 220);
	    		toast.show();
	    		myClipboard.setPrimaryClip(myClip);
	        }
		});

		// Restores the input screen for a new search. It clears and hides all result views and
		// buttons, empties the three inputs, focuses the plate and allows back to leave again. The
		// HTML strings are not reset here; the next search click resets them.
		buttonRitorna.setOnClickListener(new View.OnClickListener() 
		{
	    	@Override
	        public void onClick(View v) 
			{
	    		LinearLayout0.setVisibility(View.VISIBLE);
	    		rispostaDati.setText("");
	    		rispostaDati.setBackgroundColor(Color.TRANSPARENT);
	    		rispostaDati.setVisibility(View.GONE);
	    		rispostaRevisione.setText("");
	    		rispostaRevisione.setBackgroundColor(Color.TRANSPARENT);
	    		rispostaRevisione.setVisibility(View.GONE);
	    		rispostaBlack.setText("");
	    		rispostaBlack.setBackgroundColor(Color.TRANSPARENT);
	    		rispostaBlack.setVisibility(View.GONE);
	    		ExportPdf.setVisibility(View.GONE);
	    		buttonCopia.setVisibility(View.GONE);
	    		buttonRitorna.setVisibility(View.GONE);
	    		Risposta.setText("");
	    		Risposta.setVisibility(View.GONE);
	    		telaio.setVisibility(View.VISIBLE);
	    		cdc.setVisibility(View.VISIBLE);
	    		targa.setVisibility(View.VISIBLE);
	    		telaio.setText("");
	    		cdc.setText("");
	    		targa.setText("");
	    		targa.requestFocus();
	    		EsciFinestra = true;
	        }
		});


		// Offers save or share in a dialog. Save always writes the file again. Share writes the
		// file only when this search has none yet and otherwise shares the existing file.
		ExportPdf.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				LayoutInflater li = LayoutInflater.from(Web_Esteri_Lituania.this);
				View promptsView = li.inflate(R.layout.condividi, null);
				final Button salva = (Button) promptsView.findViewById(R.id.salvapdf);
				Button condividi = (Button) promptsView.findViewById(R.id.condividipdf);
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Web_Esteri_Lituania.this);				
				alertDialogBuilder.setTitle("Salva il File o Condividilo");
				alertDialogBuilder.setView(promptsView);								
				alertDialogBuilder.setCancelable(true);
				final AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				
				salva.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						alertDialog.dismiss();
						// flagCondividi must be cleared before generatePDF runs; otherwise a save
						// following an earlier share would open the chooser.
						flagCondividi = false;
						generatePDF();
				    }
				});
				
				condividi.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						if (FlagFilePDFcreato==false)
						{
							flagCondividi = true;
							generatePDF();
						}
						else
						{
							CondividiPDF();
						}
						// The dialog is dismissed after the PDF work, which runs synchronously on
						// the UI thread.
						alertDialog.dismiss();
				    }
				});
			}
		});
            		
		
    	// All per-search state is reset before anything else, because ResultOpener, the PDF code
    	// and the copy button read these fields and flags.
    	Ricerca.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				IndirizzoCompleto = "";
				codiceCaptcha = "";
				rispostaDatiHTML = "";
		        rispostaRevisioneHTML = "";
		        rispostaBlackHTML = "";
				fattotutto = false;
				Allarme = false;
		    	DatiSalvatiDataBase = false;
		    	FlagFilePDFcreato = false;
		    	ExportPdf.setVisibility(View.GONE);
		    	buttonCopia.setVisibility(View.GONE);
				buttonRitorna.setVisibility(View.GONE);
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
				
	        	InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	        	inputManager.hideSoftInputFromWindow(telaio.getWindowToken(), 0);
	        	inputManager.hideSoftInputFromWindow(cdc.getWindowToken(), 0);
	        	mCustomKeyboard.hideCustomKeyboard();
	        			
				// Each search value is trimmed and its runs of spaces are collapsed to one before
				// it is used in requests and names.
				telaio1 = telaio.getText().toString().trim().replaceAll(" {1,}", " ");
				cdc1 = cdc.getText().toString().trim().replaceAll(" {1,}", " ");
				targa1 = targa.getText().toString().trim().replaceAll(" {1,}", " ");
				
				// At least two of the three fields must be filled. Plate plus VIN gives punti = 2
				// and the search proceeds; a plate alone gives 1, and the user gets a toast and is
				// sent back to the plate field with no task started.
				int punti = 0;
				if (targa.getText().length()>0) ++punti;
				if (telaio.getText().length()>0) ++punti;
				if (cdc.getText().length()>0) ++punti;
				if (punti<2)
				{
					toast = Toast.makeText(getApplicationContext(), "Inserire almeno due campi", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 200);
			    	toast.show();	
			    	mCustomKeyboard.showCustomKeyboard(targa);
			    	return;
			    }
				
				// The progress dialog is dismissed only by ResultOpener, once every branch has
				// reported completion.
				pDialog1 = new ProgressDialog(Web_Esteri_Lituania.this, R.style.CustomDialog);
				pDialog1.setMessage("Attendere...");
				pDialog1.setIndeterminate(false);
				pDialog1.setCancelable(true);
				pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
		        pDialog1.show();  
				
		        // Fine1 and Fine2 are cleared before the registry chain starts. Each of the list
		        // and geocode flags is either cleared and its task started, or set at once when
		        // that feature is off, so ResultOpener never waits on a disabled branch.
		        Fine1 = false;
				Fine2 = false;
				
				// The tasks run on the thread pool, so the registry chain, the list query and
				// geocoding proceed in parallel instead of queuing on the serial executor.
				new SessionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
				if (Configurazione.CntrBlackWhiteList)
				{
					FineBlack = false;
					new BlackListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else FineBlack = true;
				
				if (Configurazione.CntrLocalizzazione)
				{
					FineLocalizzazione = false;
					new GeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else FineLocalizzazione = true;
			}
		});
	}
	
	/**
	 * Back first closes the custom keyboard if it is open. Otherwise it stops location updates and
	 * finishes only when EsciFinestra allows it, clearing the flag before calling finish.
	 */
	@Override public void onBackPressed()
	{
		if (mCustomKeyboard.isCustomKeyboardVisible()) mCustomKeyboard.hideCustomKeyboard() ;
	    else 
			{
	        try 
			{ 
				// The try/catch covers the case where locationManager was never assigned because
				// localisation is off.
				locationManager.removeUpdates(this);
	        }
	        catch (Exception ex) {}
			if(EsciFinestra) 
			{
				EsciFinestra=false;
				finish();
			}
		}
	}
	
	
	/**
	 * Writes the current search's HTML sections into a PDF in the folder returned by CartellaPdf.
	 * The content order is logo, title lines, the file name, then vehicle data, revision/insurance
	 * and list sections; each section appears only if its HTML is non-empty and is followed by a
	 * line break. Any exception shows an error toast and leaves FlagFilePDFcreato unset, so a
	 * later share attempt writes the file again.
	 */
	@SuppressWarnings("deprecation")
	private void generatePDF()
	{
       	Document documento = new Document();
    	File cartellaPdf = new CartellaPdf().Directory(Web_Esteri_Lituania.this);
    	String NomeFile;
		// The name is built from the first non-empty of plate, VIN and certificate: plate "AB123"
		// gives AB123_Lituania.pdf. CondividiPDF and ResultOpener repeat the same priority, so the
		// three places must stay in step.
		if (!targa1.equals("")) NomeFile = targa1 + "_Lituania";
		else if (!telaio1.equals("")) NomeFile = telaio1 + "_Lituania";
		else NomeFile = cdc1 + "_Lituania";

        try 
		{
			File file = new File(cartellaPdf, NomeFile + ".pdf");
            FileOutputStream outstream = new FileOutputStream(file);
            PdfWriter writer = PdfWriter.getInstance(documento, outstream);
            documento.open();
            HTMLWorker htmlWorker = new HTMLWorker(documento);
                    		
        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The app logo is decoded, re-encoded to PNG bytes and handed to iText as an image
			// centred above the text.
			BitmapFactory.decodeResource(getBaseContext().getResources(),R.mipmap.logo).compress(Bitmap.CompressFormat.PNG, 100, stream);
			Image myImg = Image.getInstance(stream.toByteArray());
			myImg.setAlignment(Image.MIDDLE);
			documento.add(myImg);
			                    
			htmlWorker.parse(new StringReader("<br><DIV ALIGN=CENTER><b><body bgcolor=#0000FF><font size=7 color=#808000>Targ@link</font></DIV></b>"));
        	String ss1 = "<br><DIV ALIGN=CENTER><b><font size=5 color=#559AD5>CONTROLLO VEICOLO ESTERO</font></DIV></b>";
			htmlWorker.parse(new StringReader(ss1));
			String ss2 = "<br><DIV ALIGN=CENTER><b><font size=5 color=#000000>" + NomeFile + "</font></DIV></b>";
			htmlWorker.parse(new StringReader(ss2));
			if(!rispostaDatiHTML.equals("")){
				htmlWorker.parse(new StringReader(rispostaDatiHTML));
				htmlWorker.parse(new StringReader("<br>"));
			}
			if(!rispostaRevisioneHTML.equals("")){
				htmlWorker.parse(new StringReader(rispostaRevisioneHTML));
				htmlWorker.parse(new StringReader("<br>"));
			}
			if(!rispostaBlackHTML.equals("")){
				htmlWorker.parse(new StringReader(rispostaBlackHTML));
				htmlWorker.parse(new StringReader("<br>"));
			}
			
            // Closing the document finishes writing the PDF. Only after that is the file marked as
            // created, and then either shared or announced with its folder.
            documento.close();
            outstream.close();
			FlagFilePDFcreato = true;
			if (flagCondividi) CondividiPDF();
			else
			{
				toast = Toast.makeText(getApplicationContext(), "File salvato in: " + cartellaPdf, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
        }
        catch (Exception er)
		{
        	Toast.makeText(getApplicationContext(),"Errore nel salvare File .pdf", Toast.LENGTH_LONG).show();
        }
    }
	
	/**
	 * Rebuilds the same file name as generatePDF and shares the file through a chooser. A missing
	 * file shows a toast and clears FlagFilePDFcreato, so the next share writes the file again.
	 */
	private void CondividiPDF() 
	{
	  String NomeFile;
	  if (!targa1.equals("")) NomeFile = targa1 + "_Lituania";
	  else if (!telaio1.equals("")) NomeFile = telaio1 + "_Lituania";
	  else NomeFile = cdc1 + "_Lituania";
	  CartellaPdf cartellaPdf=new CartellaPdf();
	  File directory = cartellaPdf.Directory(Web_Esteri_Lituania.this);
	  File file = new File(directory+"/"+NomeFile+".pdf"); 
	  Intent share;
	  if (file.exists())      
	  {
		 // From Android N, file Uris may not be passed to other apps. For those versions a content
		 // Uri from FileProvider, with authority equal to the package name plus ".provider", is
		 // used and read permission is granted on the intent. Older versions pass a plain file
		 // Uri.
		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		 {
		  share = new Intent(Intent.ACTION_SEND); 
		  Uri pdfUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
		  share.setType("application/pdf"); 
		  share.putExtra(Intent.EXTRA_STREAM, pdfUri);
		  share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		  share = Intent.createChooser(share, "Condividi"); 
		  // NEW_TASK is added to the chooser intent only on the FileProvider path.
		  share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 }
		 else
		 {
		  share = new Intent(Intent.ACTION_SEND);
		  share.setType("application/pdf"); 
		  share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)); 
		  share = Intent.createChooser(share, "Condividi"); 
		 }
	     startActivity(share); 
	  } 
	  else
	  {
		Toast.makeText(getApplicationContext(), "FILE .pdf non trovato", Toast.LENGTH_LONG).show();
		FlagFilePDFcreato = false;
	  } 
	}
	
	/**
	 * Reverse-geocodes the current Latitudine/Longitidine into a single address line on a
	 * background thread. An IOException or an empty result list leaves IndirizzoCompleto empty.
	 */
	public class GeocodeTask extends AsyncTask<String, Void, String>
	{
		Context context = Web_Esteri_Lituania.this;
		protected String doInBackground(String... urls)
		{
			String rispostafinale="";
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> indirizzi = null;
			try {
			indirizzi = geocoder.getFromLocation(Latitudine, Longitidine, 1);
			}
			catch (IOException e1){}
			if(indirizzi != null && indirizzi.size() > 0) 
			{
				rispostafinale= indirizzi.get(0).getAddressLine(0);
				IndirizzoCompleto = rispostafinale;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			// FineLocalizzazione is set whatever the geocoding outcome, so a failed lookup never
			// blocks the search from finishing.
			FineLocalizzazione = true;
			new ResultOpener().open();
		}
		
	}
		
	/**
	 * Queries a list service with the VIN (telaio1) and the configured entity name, both
	 * URL-encoded, using 5-second connect and read timeouts. The reply is kept in the field
	 * risposta rather than returned. Any exception stores a string starting with the ">GROSSO
	 * ERRORE<" marker, which onPostExecute reports as a server error.
	 */
	public class BlackListTask extends AsyncTask<String, Void, String>
	{
		String risposta = "ERROR";
		
		protected void onPreExecute() {}
	
		@Override
		protected String doInBackground(String... urls)
		{	
		    try 
			{
		    	String doc = URLEncoder.encode(telaio1, "UTF-8");
				String indirizzo = "https://bwlist.example/info/targafast/targafreeBWcercaSingolo.php?doc="+doc+"&NomeEnte="+URLEncoder.encode(Configurazione.BWlistNomeEnte, "UTF-8");
				HttpParams params = new BasicHttpParams();
		        int TimeOut = 5000;
				HttpConnectionParams.setConnectionTimeout(params, TimeOut);
		        HttpConnectionParams.setSoTimeout(params, TimeOut);
		        HttpClient client = new DefaultHttpClient(params);
		        HttpGet method = new HttpGet(indirizzo);			
		        HttpResponse res = client.execute(method);
		        HttpEntity entity = res.getEntity();
		        risposta = EntityUtils.toString(entity);
			}
			catch(ClientProtocolException e) {risposta=">GROSSO ERRORE< " + e.toString();} 		
		    catch(Exception e1) {risposta=">GROSSO ERRORE< " + e1.toString();}	    
			return null;
		}	
		
		@Override
		protected void onPostExecute(String result) 
		{
			int indice, indice2, indice3, indice4, limite, numeroDato, indice5, indice6;
			String elemento, flagBlack, note, nomeEnte, flagWhite, tutti;
			
			// Each outcome of the parsing sets FineBlack and calls ResultOpener: server error,
			// unreadable count, no entries, or a list of entries.
			indice = risposta.indexOf(">GROSSO ERRORE<", 0);
			if(indice >= 0) 
			{
				Risposta.setVisibility(View.VISIBLE);
				Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=#FF0000>Errore Server<br>"));
				FineBlack = true;
				new ResultOpener().open();					
			}
			else
			{
		    	// The entry count is the text after ">INSERIMENTI TROVATI:" up to the next <br>.
		    	// Adding the 21-character marker length means a missing marker yields 20, which
		    	// fails the > 21 test and leaves elemento empty.
		    	indice = risposta.indexOf(">INSERIMENTI TROVATI:", 0)+21;
		    	indice2 = risposta.indexOf("<br>", indice);
		    	if (indice > 21 & indice2 > indice) elemento = risposta.substring(indice, indice2).trim(); 
		    	else elemento = "";
		    		    	
		    	// The value stays -1 when the count is missing or is not a number, and that case
		    	// is reported the same way as a server error.
		    	int totaleInserimenti = -1;
		    	try { totaleInserimenti = Integer.parseInt(elemento);}
                catch (Exception ex) {}    
		    	if (totaleInserimenti == -1) 
				{
					Risposta.setVisibility(View.VISIBLE);
					Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=#FF0000>Errore Server<br>"));
					FineBlack = true;
					new ResultOpener().open();
				}
		    	else
		    	{
			    	rispostaBlack.setVisibility(View.VISIBLE);
				
					// A count of 0 shows a single "no reports" line, in green on screen and in the
					// HTML.
					if(totaleInserimenti == 0)
					{
						rispostaBlack.setText(Html.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font><small><b><br><font color=#00C000>NESSUNA SEGNALAZIONE"));
						rispostaBlackHTML += "<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";
						rispostaBlackHTML += "<br><font color=#00C000>NESSUNA SEGNALAZIONE</font>";
						FineBlack = true;
						new ResultOpener().open();
					}
					else
					{
						rispostaBlack.setText(Html.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font>"));
						rispostaBlackHTML += "<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";
						
						// limite is one more than the count, so the loop runs once per entry; for
						// example, 3 entries give numeroDato 1, 2 and 3. indice3 carries the
						// search position forward, so each pass starts after the previous entry's
						// last field and picks up the next entry.
						limite = totaleInserimenti+1; numeroDato = 1; indice3 = 0;
						while (numeroDato < limite)
						{
							// Each entry is read as labelled fields in a fixed order: insertion
							// date, white flag, black flag, note, entity name and "Tutti". Every
							// lookup starts where the previous one ended, so the fields must
							// appear in that order in the reply. Each value runs to the next <br>,
							// and a missing label gives an empty value.
							indice = risposta.indexOf("<br>Data Inserimento:", indice3)+21;
						    indice2 = risposta.indexOf("<br>", indice);
						    if (indice > 21 & indice2 > indice) elemento = risposta.substring(indice, indice2).trim();
							else elemento = "";
							indice5 = risposta.indexOf("<br>Flag White:", indice)+15;
							indice6 = risposta.indexOf("<br>", indice5);
							if (indice5 > 15 & indice6 > indice5) flagWhite = risposta.substring(indice5, indice6).trim();
							else flagWhite = "";
							indice3 = risposta.indexOf("<br>Flag Black:", indice5)+15;
							indice4 = risposta.indexOf("<br>", indice3);
							if (indice3 > 15 & indice4 > indice3) flagBlack = risposta.substring(indice3, indice4).trim();
							else flagBlack = "";
							indice3 = risposta.indexOf("Note:", indice3)+5;
						    indice4 = risposta.indexOf("<br>", indice3);
							if (indice3 > 5 & indice4 > indice3) note = risposta.substring(indice3, indice4).trim();
							else note = "";
						    indice3 = risposta.indexOf("Nome Ente:", indice3)+10;
						    indice4 = risposta.indexOf("<br>", indice3);
							if (indice3 > 10 & indice4 > indice3) nomeEnte = risposta.substring(indice3, indice4).trim();
							else nomeEnte = "";
							indice3 = risposta.indexOf("<br>Tutti:", indice3)+10;
						    indice4 = risposta.indexOf("<br>", indice3);
							if (indice3 > 10 & indice4 > indice3) tutti = risposta.substring(indice3, indice4).trim();
							else tutti = "";
							
							// Entry numbers are shown only when there is more than one entry, that
							// is when limite > 2.
							if(limite > 2)
							{
								rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#69981E>Dato n°" + numeroDato + "<big>"));
								rispostaBlackHTML+="<br><font size 3 color=#69981E>Dato n°"+numeroDato+"</font>";
							}
							// A flag value of exactly "1" marks presence in the white or black
							// list. An entry can show both, and only a black-list presence sets
							// Allarme.
							if(flagWhite.equals("1")){
								rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#32AFF8>PRESENTE IN WHITE LIST<big>"));
								rispostaBlackHTML+="<br><font size 3 color=#32AFF8>PRESENTE IN WHITE LIST</font>";
								if(note!="") {
								rispostaBlack.append(Html.fromHtml("<br></b>Note: <b>" + note)); 
								rispostaBlackHTML += "<br>Note: "+ note;
								}
								if(elemento!="") {
									rispostaBlack.append(Html.fromHtml("<br></b>Data Registrazione: <b>" + elemento)); 
									rispostaBlackHTML += "<br>Data Registrazione: "+elemento;
								}
							}
							if(flagBlack.equals("1")){
								rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#FF0000>PRESENTE IN BLACK LIST<big>"));
								rispostaBlackHTML+="<br><font size 3 color=#FF0000>PRESENTE IN BLACK LIST</font>";
								if(note!="") {
								rispostaBlack.append(Html.fromHtml("<br></b>Note: <b>" + note)); 
								rispostaBlackHTML += "<br>Note: "+ note;
								}
								if(elemento!="") {
									rispostaBlack.append(Html.fromHtml("<br></b>Data Registrazione: <b>" + elemento)); 
									rispostaBlackHTML += "<br>Data Registrazione: "+elemento;
								}
								Allarme=true;
							}
			
							numeroDato++;
						}
						FineBlack = true;
						new ResultOpener().open();
					}
		    	}
			}
		}
	}
	
	/**
	 * Opens the registry search page to obtain session cookies. Only the status code drives what
	 * happens next: 200 starts CaptchaTask. Any other code, including 0 when an exception was
	 * thrown before the status was read, ends the registry branch with a "service unavailable"
	 * message.
	 */
	public class SessionTask  extends AsyncTask<String, Void, String>
	{
		
		String indirizzoSessione = "https://www.eregitra.lt/viesa/paiesk/Index.php";
	    int code=0;
	    
		protected String doInBackground(String... urls)
		{
			String response="";
			
			try
	        {
				HttpURLConnection conn = (HttpURLConnection) (new URL(indirizzoSessione)).openConnection();															    
	            conn.setReadTimeout(15000); 
 				conn.setConnectTimeout(15000);
	            conn.setRequestMethod("GET");
				conn.setRequestProperty("Host", "www.eregitra.lt");
				conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:58.0) Gecko/20100101 Firefox/58.0");
				conn.setRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
				conn.setRequestProperty("Accept-Encoding", "gzip");
				conn.setRequestProperty("Connection", "keep-alive");
				conn.setRequestProperty("Upgrade-Insecure-Requests", "1");
				// Reading the header fields sends the request, so the request properties must be
				// set before this line.
				List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
				// The cookie list is searched in its printed form, for example "[PHPSESSID=abc;
				// path=/, TS01=xyz; Path=/]". PHPSESSID takes the text after the 10-character
				// "PHPSESSID=" up to the next ';', here "abc". TS0cookie takes from the "TS" after
				// ", " up to the next ';', here "TS01=xyz", which is later sent as a whole
				// name=value pair.
				int indice1 = cookies.toString().indexOf("PHPSESSID=")+10; 
				int indice2 = cookies.toString().indexOf(";", indice1);	
				if(indice1>10 & indice2>indice1) PHPSESSID = cookies.toString().substring(indice1,indice2).trim();
				indice1 = cookies.toString().indexOf(", TS")+2; 
				indice2 = cookies.toString().indexOf(";", indice1);	
				if(indice1>2 & indice2>indice1) TS0cookie = cookies.toString().substring(indice1,indice2).trim(); 
				code = conn.getResponseCode();
	            InputStream is;
	            // The body is decompressed only when the server reports gzip, which this request
	            // allows through its Accept-Encoding header.
	            if ("gzip".equals(conn.getContentEncoding())) is = new GZIPInputStream(conn.getInputStream());
	            else is = conn.getInputStream();
	            InputStreamReader isr = new InputStreamReader(is);

				StringBuilder sb=new StringBuilder();
				int read;
				while ((read=isr.read()) != -1) {
					sb.append((char) read);
				}
				response =sb.toString();
				return response;
		   }
		   catch(Exception e)
		   {
		   		return ">GROSSO ERRORE<" + e;
		    }	
		}

		 
   		@Override
    	protected void onPostExecute(String result) 
		{
    		if(code==200) new CaptchaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    		else 
			{
				Risposta.setVisibility(View.VISIBLE);
				Risposta.append(Html.fromHtml("<b><font color=#FF0000>Servizio non disponibile<br>"));
				Fine1 = true;
				Fine2 = true;
				new ResultOpener().open();
    		}
		}
	}
	/**
	 * Downloads the captcha image within the same session by sending both cookies, and decodes the
	 * bytes into a Bitmap. Any exception returns null, which ends the registry branch as
	 * unavailable.
	 */
	public class CaptchaTask extends AsyncTask<String, Void, Bitmap>
	{
		int code=0;
		@Override
		protected Bitmap doInBackground(String... urls)
		{
		 	try
			{
				Bitmap bitmap = null;
			    
			  	HttpURLConnection connection = (HttpURLConnection) (new URL("https://www.eregitra.lt/viesa/paiesk/SEC/sec_img.php")).openConnection();
				connection.setRequestMethod("GET"); 
	            connection.setReadTimeout(5000); 
 				connection.setConnectTimeout(5000); 
				connection.setRequestProperty("Host", " www.eregitra.lt");
				connection.setRequestProperty("Accept", "*/*");
				connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:58.0) Gecko/20100101 Firefox/58.0");
				connection.setRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
				connection.setRequestProperty("Accept-Encoding", "identity");
				connection.setRequestProperty("Connection", "keep-alive");
				connection.setRequestProperty("Cookie", "PHPSESSID=" + PHPSESSID + "; " + TS0cookie);
				InputStream in = connection.getInputStream();
				BufferedInputStream buf = new BufferedInputStream(in, 8192);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int read;
				while ((read = buf.read(buffer)) != -1) 
				{
					bos.write(buffer, 0, read);
				}
				bos.close();
				buf.close();
				bitmap = BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.toByteArray().length);
				return bitmap;
			}
		    catch(Exception e)
		    {
		    	return null;
		    }
		}
				
		@Override
   		protected void onPostExecute(Bitmap response) 
		{
			   if (response!=null)
			   {
					// The dialog shows the image and a text input. The registry chain now waits on
					// the user, with the progress dialog still open behind it.
					final Dialog dialogCaptha = new Dialog(context);
					dialogCaptha.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogCaptha.setContentView(R.layout.captchalituania);
					dialogCaptha.setCancelable(true);
					// chiuso con indietro o fuori: la ricerca finisce come con annulla
					dialogCaptha.setOnCancelListener(new DialogInterface.OnCancelListener() 
					{
						@Override
						public void onCancel(DialogInterface dialog) 
						{
							Fine1 = true;
							Fine2 = true;
							new ResultOpener().open();
						}
					});
	    			dialogCaptha.show();
	    			final EditText editCaptcha = (EditText)dialogCaptha.findViewById(R.id.captcha);
					Button ok = (Button) dialogCaptha.findViewById(R.id.ok);
					Button cancel = (Button) dialogCaptha.findViewById(R.id.annulla);  
	    			ImageView imageView = (ImageView) dialogCaptha.findViewById(R.id.imageView);
	                imageView.setImageBitmap(response);
	                
    			 	ok.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							// OK with an empty field does nothing and leaves the dialog open.
							if(editCaptcha.getText().toString().equals("")) return;
							codiceCaptcha = editCaptcha.getText().toString().trim().replaceAll(" {1,}", " ");
							new ControlTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							// dismiss, unlike cancel, does not fire the cancel listener, so this
							// path leaves the completion flags to ControlTask's chain.
							dialogCaptha.dismiss();
				    	}
					});
					cancel.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							// The annulla button calls dismiss rather than cancel, so it sets both
							// flags itself to end the registry branch.
							dialogCaptha.dismiss();
							Fine1 = true;
							Fine2 = true;
							new ResultOpener().open();
						}
					});
				}
				else
				{
				Risposta.setVisibility(View.VISIBLE);
				Risposta.append(Html.fromHtml("<b><font color=#FF0000>Servizio non disponibile<br>"));
				Fine1 = true;
				Fine2 = true;
				new ResultOpener().open();
				}
			}
	    }
	    
		/**
		 * Posts the captcha check: the three search values, three search-option switches, the
		 * captcha answer and the language code. Redirects are not followed, so the status and body
		 * reflect this endpoint's own answer.
		 */
		public class ControlTask extends AsyncTask<String, Void, String>
		{
	        String corpo;
	 		int code=0;
	 
	    	protected String doInBackground(String... urls)
	    	{
	    		try
	    		{
					corpo = "CRT=" + cdc1 + "&VIN=" + telaio1 + "&VNZ=" + targa1 + "&transeksta=on&draudimas=on&policija=on&code=" + codiceCaptcha + "&lang=lt" ;
					URL url = new URL("https://www.eregitra.lt/viesa/paiesk/control_cap.php");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setInstanceFollowRedirects(false);
					conn.setReadTimeout(15000);
		            conn.setConnectTimeout(15000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Host", " www.eregitra.lt");
					conn.setRequestProperty("Accept", "*/*");
					conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:58.0) Gecko/20100101 Firefox/58.0");
					conn.setRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
					conn.setRequestProperty("Accept-Encoding", "gzip");
					conn.setRequestProperty("Connection", "keep-alive");
					conn.setRequestProperty("Cookie", "PHPSESSID=" + PHPSESSID + "; " + TS0cookie);
					OutputStreamWriter wr= new OutputStreamWriter(conn.getOutputStream());
					wr.write(corpo);
					wr.flush();
					wr.close();
					code = conn.getResponseCode();
					InputStreamReader is;
					if ("gzip".equals(conn.getContentEncoding())) is = new InputStreamReader(new GZIPInputStream(conn.getInputStream()));
					else is = new InputStreamReader(conn.getInputStream());
					StringBuilder sb = new StringBuilder();
					int read;
					while ((read=is.read()) != -1) sb.append((char) read);
					return sb.toString();
				}
				catch(Exception e) {return ">GROSSO ERRORE<" + e;}
			}  
					
			@Override
			protected void onPostExecute(String response)
			{
				int indice1, indice2;
				String codeRG = "";
				// Double quotes are removed first so that the CODE_RG value can be cut at a single
				// quote. A reply containing "pakartotas" restarts the session-and-captcha round
				// through SessionTask, which shows a new captcha while the progress dialog stays
				// open.
				response = response.replaceAll("[\"]", "" );
				
				if (response.indexOf("pakartotas")>-1) new SessionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
				{
					if(code==200)
					{
						// codeRG runs from the start of "CODE_RG" up to the next single quote, so
						// it keeps the parameter name. For a reply fragment CODE_RG=7' it is
						// "CODE_RG=7", and the registration body then ends with "&CODE_RG=7". If
						// CODE_RG is absent, RegistrationTask still runs with an empty value.
						indice1 = response.indexOf("CODE_RG"); 
						if(indice1>-1) 
						{
							indice2 = response.indexOf("'",indice1);
							if (indice1>-1 & indice2>indice1) codeRG = response.substring(indice1,indice2).trim();
						} 
						new RegistrationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, codeRG);
					}
					else
					{
						Risposta.setVisibility(View.VISIBLE);
						Risposta.append(Html.fromHtml("<b><font color=#FF0000>Servizio non disponibile<br>"));
						Fine1 = true;
						Fine2 = true;
						new ResultOpener().open();
					}
				}
			}
		}
		   
		/**
		 * Posts the search values plus the CODE_RG parameter to the registration search. The reply
		 * both holds the vehicle fields and carries the request bodies for the revision/insurance
		 * and transport searches.
		 */
		public class RegistrationTask extends AsyncTask<String, Void, String>
		{
	        String corpo;
	 		int code=0;
	 
	    	protected String doInBackground(String... urls)
			{
	    		try
	    		{
					// urls[0] is the codeRG string passed by ControlTask and is appended as-is
					// after the final '&'.
					corpo = "VNZ=" + targa1 + "&VIN=" + telaio1 + "&CRT=" + cdc1 + "&tais_s=1&draud_s=1&itpr_s=1&lang=lt&" + urls[0];
					URL url = new URL("https://www.eregitra.lt/viesa/paiesk/regitra_search.php");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setInstanceFollowRedirects(false);
					conn.setReadTimeout(15000);
		            conn.setConnectTimeout(15000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Host", " www.eregitra.lt");
					conn.setRequestProperty("Accept", "*/*");
					conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:58.0) Gecko/20100101 Firefox/58.0");
					conn.setRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
					conn.setRequestProperty("Accept-Encoding", "gzip");
					conn.setRequestProperty("Connection", "keep-alive");
					conn.setRequestProperty("Cookie", "PHPSESSID=" + PHPSESSID + "; " + TS0cookie);
					OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
					wr.write(corpo);
					wr.flush();
					wr.close();
					code = conn.getResponseCode();
					InputStreamReader is;
					if ("gzip".equals(conn.getContentEncoding())) is = new InputStreamReader(new GZIPInputStream(conn.getInputStream()));
					else is = new InputStreamReader(conn.getInputStream());
					StringBuilder sb = new StringBuilder();
					int read;
					while ((read=is.read()) != -1) sb.append((char) read);
					return sb.toString();
				}
				catch(Exception e) {return ">GROSSO ERRORE<" + e;}
			}  
				
			@Override
			protected void onPostExecute(String response)
			{
				int indice1, indice2;
				String parametriRevisione, parametriTrasporto, country = "", maker = "", model = "", color = "", fday = "", category = "", registration = "";
				
				if (code==200)
				{
					// Two marker phrases in the reply mean no vehicle matched. They are checked
					// before the reply is uppercased, so they must match the reply's original
					// case. Both paths end the search through both completion flags.
					if(response.indexOf("kriterijų")>-1)
					{
						Risposta.setVisibility(View.VISIBLE);
						Risposta.append(Html.fromHtml("<b><font color=#FF0000>Nessuna dato trovato<br>"));
						Fine1 = true;
						Fine2 = true;
						new ResultOpener().open();
					}
					else if(response.indexOf("Pagal nurodytus")>-1)
					{
						Risposta.setVisibility(View.VISIBLE);
						Risposta.append(Html.fromHtml("<b><font color=#FF0000>Nessun veicolo è stato trovato secondo i criteri di ricerca specificati<br>"));
						Fine1 = true;
						Fine2 = true;
						new ResultOpener().open();
					}
					else 
					{
						// The revision/insurance body is the text between
						// "tais_draud_rezultatas','" (24 characters) and the next single quote.
						// RevisionTask starts right away and runs in parallel with TransportTask.
						// A missing marker gives an empty body; that task still runs and still
						// sets its flag.
						indice1 = response.indexOf("tais_draud_rezultatas','")+24; 
						indice2 = response.indexOf("'",indice1);
						if (indice1>24 & indice2>indice1) parametriRevisione = response.substring(indice1,indice2).trim(); 
						else parametriRevisione = "";
						new RevisionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parametriRevisione);
						// The transport body is cut the same way, after the 18-character marker
						// "itpr_rezultatas','".
						indice1 = response.indexOf("itpr_rezultatas','")+18; 
						indice2 = response.indexOf("'",indice1);
						if (indice1>18 & indice2>indice1) parametriTrasporto = response.substring(indice1,indice2).trim(); 
						else parametriTrasporto = "";
						new TransportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parametriTrasporto);
						// With quotes removed and the reply uppercased, each field is found by a
						// label word, and its value is the text after the next "ROW_VALUE>" up to
						// the following '<'. For example, a label at 500 and "ROW_VALUE>" at 540
						// give a value starting at 550 and ending at the next tag. A missing label
						// leaves its field empty, and empty fields are not shown.
						response = response.replaceAll("[\"]", "" ).toUpperCase();
						int indice = response.indexOf("VALSTYBINIS");
						if(indice>-1) 
						{
							indice1 = response.indexOf("ROW_VALUE>",indice)+10; 
							indice2 = response.indexOf("<",indice1);
							if (indice1>10 & indice2>indice1) country = response.substring(indice1,indice2).trim();
							else country = "";
						} 
						indice = response.indexOf("GAMINTOJO");
						if(indice>-1) 
						{
							indice1 = response.indexOf("ROW_VALUE>",indice)+10; 
							indice2 = response.indexOf("<",indice1);
							if (indice1>10 & indice2>indice1) maker = response.substring(indice1,indice2).trim();
							else maker = "";
						} 
						indice = response.indexOf("KOMERCINIS");
						if(indice>-1) 
						{
							indice1 = response.indexOf("ROW_VALUE>",indice)+10; 
							indice2 = response.indexOf("<",indice1);
							if (indice1>10 & indice2>indice1) model = response.substring(indice1,indice2).trim(); 
							else model = "";
						} 
						indice = response.indexOf("SPALVA");
						if(indice>-1) 
						{
							indice1 = response.indexOf("ROW_VALUE>",indice)+10; 
							indice2 = response.indexOf("<",indice1);
							if (indice1>10 & indice2>indice1) color = response.substring(indice1,indice2).trim(); 
							else color = "";
						} 
						indice = response.indexOf("PIRMOSIOS");
						if(indice>-1) 
						{
							indice1 = response.indexOf("ROW_VALUE>",indice)+10; 
							indice2 = response.indexOf("<",indice1);
							if (indice1>10 & indice2>indice1) fday = response.substring(indice1,indice2).trim(); 
							else fday = "";
						} 
						indice = response.indexOf("KATEGORIJA");
						if(indice>-1) 
						{
							indice1 = response.indexOf("ROW_VALUE>",indice)+10; 
							indice2 = response.indexOf("<",indice1);
							if (indice1>10 & indice2>indice1) category = response.substring(indice1,indice2).trim(); 
							else category = "";
						} 
						indice = response.indexOf("REGISTRE");
						if(indice>-1) 
						{
							indice1 = response.indexOf("ROW_VALUE>",indice)+10; 
							indice2 = response.indexOf("<",indice1);
							if (indice1>10 & indice2>indice1) 
							{
								registration = response.substring(indice1,indice2).trim();
								// The registration state is replaced by coloured Italian labels
								// written as HTML, so the colour appears both on screen and in the
								// PDF.
								registration = registration.replaceAll("IŠREGISTRUOTA", "<font color=#FF0000>NON REGISTRATO</font>").replaceAll("ĮREGISTRUOTA", "<font color=#00B600>REGISTRATO</font>");
							}
							else registration = "";
						} 
						
						
						// This branch does not set Fine1 or Fine2; RevisionTask and TransportTask
						// set them when they finish. TransportTask appends to rispostaDati, and
						// every onPostExecute runs on the main thread, so its line always follows
						// this header.
						rispostaDati.setVisibility(View.VISIBLE);
						rispostaDati.setText(Html.fromHtml("<b><big><font color=#808000>DATI VEICOLO</font>"));
						rispostaDatiHTML += "<br><font size 4 color=#808000><b>DATI VEICOLO</b></font>";
							
						
						if(!country.equals("")) {
						rispostaDati.append(Html.fromHtml("<br></b>Targa: <b>" + country));
						rispostaDatiHTML += "<br>Targa: "+ country;
						} 	
						if(!maker.equals("")) {
						rispostaDati.append(Html.fromHtml("<br></b>Marca Veicolo: <b>" + maker));
						rispostaDatiHTML += "<br>Marca Veicolo: "+ maker;
						}
						if(!model.equals("")) {
						rispostaDati.append(Html.fromHtml("<br></b>Modello Veicolo: <b>" + model));
						rispostaDatiHTML += "<br>Modello Veicolo: "+ model;
						}
						if(!color.equals("")) {
						rispostaDati.append(Html.fromHtml("<br></b>Colore Veicolo: <b>" + color));
						rispostaDatiHTML += "<br>Colore Veicolo: "+ color;
						}
						if(!fday.equals("")) {
						rispostaDati.append(Html.fromHtml("<br></b>Immatricolazione: <b>" + fday));
						rispostaDatiHTML += "<br>Immatricolazione: "+ fday;
						}
						if(!category.equals("")) {
						rispostaDati.append(Html.fromHtml("<br></b>Categoria: <b>" + category));
						rispostaDatiHTML += "<br>Categoria: "+ category;
						}
						if(!registration.equals("")) {
						rispostaDati.append(Html.fromHtml("<br></b>Registrazione Stato: <b>" + registration));
						rispostaDatiHTML += "<br>Registrazione Stato: "+ registration;
						}
					}			
				}
				else
				{
					Risposta.setVisibility(View.VISIBLE);
					Risposta.append(Html.fromHtml("<b><font color=#FF0000>Servizio non disponibile<br>"));
					Fine1 = true;
					Fine2 = true;
					new ResultOpener().open();
				}
			}
		}
			
		/**
		 * Posts the body taken unchanged from the registration reply, then parses the technical
		 * inspection result, the last and expiry dates, and the insurance state. It sets Fine1
		 * whatever the outcome, so a failed request simply leaves this section out.
		 */
		public class RevisionTask extends AsyncTask<String, Void, String>
		{
	        String corpo;
	 		int code=0;
	 
	    	protected String doInBackground(String... urls)
			{
	    		try
	    		{
					corpo = urls[0];
					
					URL url = new URL("https://www.eregitra.lt/viesa/paiesk/tais_draud_search.php");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setInstanceFollowRedirects(false);
					conn.setReadTimeout(15000);
		            conn.setConnectTimeout(15000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Host", " www.eregitra.lt");
					conn.setRequestProperty("Accept", "*/*");
					conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:58.0) Gecko/20100101 Firefox/58.0");
					conn.setRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
					conn.setRequestProperty("Accept-Encoding", "gzip");
					conn.setRequestProperty("Connection", "keep-alive");
					conn.setRequestProperty("Cookie", "PHPSESSID=" + PHPSESSID + "; " + TS0cookie);
					OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
					wr.write(corpo);
					wr.flush();
					wr.close();
					code = conn.getResponseCode();
					InputStreamReader is;
					if ("gzip".equals(conn.getContentEncoding())) is = new InputStreamReader(new GZIPInputStream(conn.getInputStream()));
					else is = new InputStreamReader(conn.getInputStream());
					StringBuilder sb = new StringBuilder();
					int read;
					while ((read=is.read()) != -1) sb.append((char) read);
					return sb.toString();
				}
				catch(Exception e) {return ">GROSSO ERRORE<" + e;}
			}  
				
			@Override
			protected void onPostExecute(String response)
			{
				int indice1, indice2;
				String revision = "", lastrevision = "", expirationrevision = "", insurance = "", fcolor = "", icolor = "";
				
				if (code==200)
				{
					int indice = -1;
					
					response = response.replaceAll("[\"]", "" ).toUpperCase();
					FormatoData formatoData = new FormatoData();
					indice = response.indexOf("TECHNIN");
					if(indice>-1) 
					{
						indice1 = response.indexOf("ROW_VALUE>",indice)+10; 
						indice2 = response.indexOf("<",indice1);
						// NEGALIOJA is replaced before GALIOJA because the first word contains the
						// second; the reverse order would turn NEGALIOJA into "NE" followed by the
						// valid label.
						if (indice1>10 & indice2>indice1) revision = response.substring(indice1,indice2).trim().replaceAll("NEGALIOJA", "<font color=#FF0000>NON VALIDO</font>").replaceAll("GALIOJA", "<font color=#00B600>VALIDO</font>");
						else  revision = "";
					} 
					indice = response.indexOf("ATLIKIMO");
					if(indice>-1) 
					{
						indice1 = response.indexOf("ROW_VALUE>",indice)+10; 
						indice2 = response.indexOf("<",indice1);
						// Dates pass through FormatoData.SistemaData before display, and the
						// expiry date is also compared in that form.
						if (indice1>10 & indice2>indice1) lastrevision = formatoData.SistemaData(response.substring(indice1,indice2).trim());
						else lastrevision = "";
					} 
					indice = response.indexOf("GALIOJIMO");
					if(indice>-1) 
					{
						indice1 = response.indexOf("ROW_VALUE>",indice)+10; 
						indice2 = response.indexOf("<",indice1);
						if (indice1>10 & indice2>indice1) expirationrevision = formatoData.SistemaData(response.substring(indice1,indice2).trim());
						else expirationrevision = "";
					} 
					indice = response.indexOf("DRAUDIMAS");
					if(indice>-1) 
					{
						indice1 = response.indexOf("ROW_VALUE>",indice)+10; 
						indice2 = response.indexOf("<",indice1);
						if (indice1>10 & indice2>indice1) insurance = response.substring(indice1,indice2).trim().replaceAll("NEGALIOJA", "NON VALIDA").replaceAll("GALIOJA", "VALIDA");
						else insurance = "";
					} 
					
					 // When the expiry date is present, the result of d_2's DataMaggioreUgualeOggi
					 // decides the colour: true gives green, false gives red and raises Allarme. A
					 // missing expiry date leaves fcolor empty and raises no alarm.
					 if (!expirationrevision.equals(""))
					 {
						boolean ris=new d_2().DataMaggioreUgualeOggi(expirationrevision);
						if(ris) fcolor="<font color=#00B600>";
						else
						{
							Allarme = true;
							fcolor = "<font color=#FF0000>";
						}
					}
					// Any insurance value other than exactly VALIDA, including an empty one when
					// the field is missing, raises Allarme and is shown in red. The same
					// replacement order as for the inspection result applies to NEGALIOJA and
					// GALIOJA.
					if (!insurance.equals("VALIDA"))
					{
						Allarme = true;
						icolor = "<font color=#FF0000>";
					}
					else icolor = "<font color=#00B600>";
							
					
					// With status 200 the section header is always shown, even when every field
					// came back empty.
					rispostaRevisione.setVisibility(View.VISIBLE);
					rispostaRevisione.setText(Html.fromHtml("<b><big><font color=#808000>REVISIONE E ASSICURAZIONE</font>"));
					rispostaRevisioneHTML += "<br><font size 4 color=#808000><b>REVISIONE E ASSICURAZIONE</b></font>";
					
					if(!revision.equals("")) {
					rispostaRevisione.append(Html.fromHtml("<br></b>Esito Revisione: <b>" + fcolor + revision + "</font>"));
					rispostaRevisioneHTML += "<br>Esito Revisione: "+ fcolor + revision + "</font>";
					}
					if(!lastrevision.equals("")) {
					rispostaRevisione.append(Html.fromHtml("<br></b>Data Ultima Revisione: <b>" + lastrevision));
					rispostaRevisioneHTML += "<br>Data Ultima Revisione: "+ lastrevision;
					}
					if(!expirationrevision.equals("")) {
					rispostaRevisione.append(Html.fromHtml("<br></b>Data Scadenza Revisione: <b>" + fcolor + expirationrevision + "</font>"));
					rispostaRevisioneHTML += "<br>Data Scadenza Revisione: "+ fcolor + expirationrevision + "</font>";
					}
					if(!insurance.equals("")) {
					rispostaRevisione.append(Html.fromHtml("<br><br></b>Assicurazione: <b>" + icolor + insurance + "</font>"));
					rispostaRevisioneHTML += "<br>Assicurazione: "+ icolor + insurance + "</font>";
					}
					
										
					Fine1 = true;
					new ResultOpener().open();
				}
				else
				{
					Fine1 = true;
					new ResultOpener().open();
				}
			}
		}
			
		/**
		 * Posts the transport body from the registration reply and extracts a single field, which
		 * is appended to the vehicle data section. It sets Fine2 whatever the outcome.
		 */
		public class TransportTask extends AsyncTask<String, Void, String>
		{
	        String corpo;
	 		int code=0;
	 
	    	protected String doInBackground(String... urls)
			{
	    		try
	    		{
					corpo = urls[0];
					
					URL url = new URL("https://www.eregitra.lt/viesa/paiesk/itpr_search.php");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setInstanceFollowRedirects(false);
					conn.setReadTimeout(15000);
		            conn.setConnectTimeout(15000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Host", " www.eregitra.lt");
					conn.setRequestProperty("Accept", "*/*");
					conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:58.0) Gecko/20100101 Firefox/58.0");
					conn.setRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
					conn.setRequestProperty("Accept-Encoding", "gzip");
					conn.setRequestProperty("Connection", "keep-alive");
					conn.setRequestProperty("Cookie", "PHPSESSID=" + PHPSESSID + "; " + TS0cookie);
					OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
					wr.write(corpo);
					wr.flush();
					wr.close();
					code = conn.getResponseCode();
					InputStreamReader is;
					if ("gzip".equals(conn.getContentEncoding())) is = new InputStreamReader(new GZIPInputStream(conn.getInputStream()));
					else is = new InputStreamReader(conn.getInputStream());
					StringBuilder sb = new StringBuilder();
					int read;
					while ((read=is.read()) != -1) sb.append((char) read);
					return sb.toString();
				}
				catch(Exception e) {return ">GROSSO ERRORE<" + e;}
			}  
				
			@Override
			protected void onPostExecute(String response)
			{
				int indice1, indice2;
				
				if (code==200)
				{
					int indice = -1;
						
					// Single quotes are removed here as well as double quotes, before the label
					// search.
					response = response.replaceAll("[\"]", "" ).toUpperCase().replaceAll("[']", "");
					indice = response.indexOf("TRANSPORTO");
					String confermato = "";
					if(indice>-1) 
					{
						indice1 = response.indexOf("ROW_VALUE>",indice)+10; 
						indice2 = response.indexOf("<",indice1);
						// The value NEIEŠKOMA is shown as NEGATIVO; any other value is shown as
						// the registry sent it.
						if (indice1>10 & indice2>indice1) confermato = response.substring(indice1,indice2).trim().replaceAll("NEIEŠKOMA", "NEGATIVO");
						else confermato = "";
					}
					else confermato = "";


					if(!confermato.equals("")) {
					rispostaDati.append(Html.fromHtml("<br></b>Veicolo da Ricercare: <b>" + confermato));
					rispostaDatiHTML += "<br>Veicolo da Ricercare : "+confermato;
					}
					
					Fine2 = true;
					new ResultOpener().open();
				}
				else
				{
					Fine2 = true;
					new ResultOpener().open();
				}
			}
		}
			
	
	// Mostra i risultati e salva la ricerca solo quando tutte le richieste sono terminate
	public class ResultOpener
	{
		/**
		 * Every task calls this method when it finishes. The body runs only when all four flags
		 * are set and fattotutto is still false, so the first call that finds every branch
		 * complete does the work and any later call does nothing.
		 */
		public void open() 
		{
			String risposta = "";
			if (FineBlack & Fine1 & Fine2 & FineLocalizzazione & !fattotutto) 
			{
				fattotutto = true;
	    		// Shows the result screen and hides the inputs, and clears EsciFinestra so that
	    		// back does not leave until the return button is used.
	    		pDialog1.dismiss();
				buttonCopia.setVisibility(View.VISIBLE);
				ExportPdf.setVisibility(View.VISIBLE);
				buttonRitorna.setVisibility(View.VISIBLE);
				LinearLayout0.setVisibility(View.GONE);
				telaio.setVisibility(View.GONE);
				cdc.setVisibility(View.GONE);
				targa.setVisibility(View.GONE);
				EsciFinestra = false;

				// The keyboard comes back on the VIN field only when the configuration asks for it
				// and no alarm was raised, so an alarm result stays fully visible.
				if(Configurazione.TastieraPrimoPiano & !Allarme)
				{
					telaio.requestFocus();
					mCustomKeyboard.showCustomKeyboard(telaio);
				}
				
				if(Configurazione.CntrSuona & Allarme) 
				{
					MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.alert);
					// Each MediaPlayer releases itself when playback completes, because no
					// reference to it is kept.
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer m) { m.release(); } });
					mp.start();
				}
				if(Configurazione.CntrVibra & Allarme) 
				{
					Vibrator vibra=(Vibrator)getSystemService(VIBRATOR_SERVICE);
					// The pattern starts at once, vibrates 500 ms, pauses 550 ms, vibrates 600 ms
					// and does not repeat (-1).
					vibra.vibrate(new long[]{0,500,550,600},-1);
				}
			
				// The record is keyed by the same plate, VIN or certificate priority as the PDF,
				// with a space before "Lituania". It also stores the date as dd/MM/yyyy, the time
				// as HH:mm, the geocoded address, and the three HTML sections joined by <br>.
				if(DatiSalvatiDataBase == false)
				{
					DatiSalvatiDataBase = true;
					Date nowDate = Calendar.getInstance().getTime();
		    	    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		    	    String rilevazione = dateFormat.format(nowDate);  
		    	    
		    	    String rispostaDB = rispostaDatiHTML + "<br>" + rispostaRevisioneHTML + "<br>" + rispostaBlackHTML;

		    	    String oggettoRicerca = "";
		    	    if (!targa1.equals("")) oggettoRicerca = targa1 + " Lituania";
					else if (!telaio1.equals("")) oggettoRicerca = telaio1 + " Lituania";
					else oggettoRicerca = cdc1 + " Lituania";

					SimpleDateFormat dateFormatHours = new SimpleDateFormat("HH:mm");
		    	    String oraOdierna = dateFormatHours.format(Calendar.getInstance().getTime());
		    	    
			 	    ControlliDb db=new ControlliDb(getApplicationContext());
			 	    db.open();
			 	    db.insertControllo(oggettoRicerca, risposta, rilevazione, oraOdierna, IndirizzoCompleto, rispostaDB);
			 	    db.close(); 
				}
			}
		}
	}
   
	/**
	 * When localisation is on, the position is reset and fine-location permission is required;
	 * without that permission the method returns and the position stays at 0.0. GPS and network
	 * updates are requested with zero minimum time and distance, and the last known network fix,
	 * if any, seeds the position at once.
	 */
	@Override protected void onResume()
	{
        super.onResume(); 
        if (Configurazione.CntrLocalizzazione) 
	    {
        	Latitudine=0.0;
		    Longitidine=0.0;
		    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
            if ( locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) )  locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            if ( locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) )  locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);	    		 	    
    	    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) onLocationChanged(location);
	    }
	    else
	    {
	    	// When localisation is off, updates are removed. The try/catch covers locationManager
	    	// still being null, since it is assigned only in the branch above.
	    	try { locationManager.removeUpdates(this);} catch (Exception ex) {} 
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Updates stop while the activity is not in the foreground; onResume registers them again.
		try {locationManager.removeUpdates(this);} catch (Exception e) {}
	}
	
	@Override public void onLocationChanged(Location location) 
	{	
		if (Configurazione.CntrLocalizzazione) 
		{
		    // The fix is stored only while localisation is enabled, and GeocodeTask reads it at
		    // the next search.
		    Latitudine = location.getLatitude();
		    Longitidine = location.getLongitude();
		}
	}

	@Override public void onProviderDisabled(String provider) 
	{
		// When localisation is on and a provider is switched off, the system location settings
		// screen is opened.
		if (Configurazione.CntrLocalizzazione) startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	@Override public void onProviderEnabled(String provider) {}

	@Override public void onStatusChanged(String provider, int status, Bundle extras) {}

}
