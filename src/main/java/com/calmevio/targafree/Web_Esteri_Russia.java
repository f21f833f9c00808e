/*
 * Runs a one-screen vehicle check for Russia by plate or by VIN, typed on a custom keyboard, and
 * shows, copies, exports and archives the result. Pressing the search button resets every result
 * field and then starts background tasks in parallel: an inspection-site lookup, a VIN decoder
 * (VIN searches only), an optional black/white list query and an optional reverse geocode of the
 * last known position. Each task writes its section into a visible EditText and into a matching
 * HTML string, sets its own completion flag and calls ResultsPresenter.open. Only the call that
 * finds every flag set finishes the search: it shows the vehicle data, raises the alarm signals
 * and stores one record in ControlliDb. The HTML strings later feed the PDF export, and the
 * on-screen texts feed the clipboard copy.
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
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.html.simpleparser.HTMLWorker;
import com.itextpdf.text.pdf.PdfWriter;

import org.apache.commons.text.StringEscapeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens for location updates, which onResume registers and onPause and onBackPressed
 * remove. The coordinates land in the static fields that LocationTask reverse-geocodes.
 */
public class Web_Esteri_Russia extends Activity 
												implements LocationListener
{
	EditText rispostaBlack, rispostaDati, rispostaWeb, targa, telaio;
	/**
	 * Shared state for the current search. The identifiers and request type come from the search
	 * click handler, and the parsed vehicle fields are filled by RevisionTask and VinDecoderTask
	 * and read by ResultsPresenter. Being static, they keep their values between searches until
	 * the click handler resets them.
	 */
	static String targa1 = "", targa2 = "", telaio1 = "", targaSito = "",Model = "",Year = "", marca = "", TelaioTS = "", TelaioTC = "", tipoRichiesta1 = "";	
	Spinner tipoRichiesta;
	TextView Risposta, TargaRiferimento;
	Configurazione glo = new Configurazione();
	CustomKeyboard mCustomKeyboard;
	Button Ricerca, ExportPdf, buttonCopia;
	ProgressDialog pDialog1; 
	FrameLayout FrameTarga;
	final Context context = this;
	Toast toast;
	List<String> cookieRomania = null;
	/**
	 * FineBlack, Fine1, Fine2 and FineLocalizzazione are the four completion flags that
	 * ResultsPresenter.open requires to all be true. Allarme is raised by an expired inspection or
	 * a black-list hit. FlagFilePDFcreato tells the share button whether a PDF for this search
	 * already exists.
	 */
	Boolean flagCondividi = false, FlagFilePDFcreato = false, FineBlack = false, Fine1 = false, Fine2 = false, Allarme = false, Avvio = false, DatiSalvatiDataBase = false;
	/**
	 * HTML copies of the three result sections (list check, inspection site, vehicle data). They
	 * are appended to as results arrive, emptied at each search, and used by generatePDF and by
	 * the archived record.
	 */
	String rispostaBlackHTML = "", rispostaSitoHTML = "", rispostaDatiVinHTML = "";
	private LocationManager locationManager;
	/**
	 * Updated by onLocationChanged and read by LocationTask. They are set to 0.0 in onCreate and
	 * onResume, so a geocode before the first fix uses 0.0, 0.0.
	 */
	public static Double Latitudine, Longitidine;
	public static String IndirizzoCompleto = "";
	/**
	 * fattotutto stops ResultsPresenter from running its final step twice for one search, and the
	 * click handler sets it back to false before any task starts.
	 */
	Boolean fattotutto, FineLocalizzazione = false;

	/**
	 * Back works in two steps: a visible custom keyboard is hidden first, and only a second press
	 * stops location updates and closes the activity.
	 */
	@Override
	public void onBackPressed() {
      		// NOTE Trap the back key: when the CustomKeyboard is still visible hide it, only when it is invisible, finish activity
      		if( mCustomKeyboard.isCustomKeyboardVisible() )
           		mCustomKeyboard.hideCustomKeyboard();  		
      		else
      		{
			// locationManager is assigned only in onResume with localization enabled, so
			// removeUpdates may throw here; the empty catch lets the activity finish anyway.
			try  
			{  
				locationManager.removeUpdates(this); 
			}  
			catch(Exception ex) {}  
			Web_Esteri_Russia.this.finish(); 
		} 
	}

	/**
	 * Shares the PDF of the current search. The name follows the same rule as generatePDF, for
	 * example plate AB12345 gives AB12345_Russia.pdf in the CartellaPdf directory.
	 */
	private void CondividiPDF() {
		final String nomeFile;
		if (tipoRichiesta1.equals("TELAIO (VIN)"))
			nomeFile = telaio1 + "_Russia";
		else
			nomeFile = targa1 + "_Russia";
		CartellaPdf DirPdf = new CartellaPdf();
		File dirPdf = DirPdf.Directory(this);
		File FilePdf = new File(dirPdf + "/" + nomeFile + ".pdf");
		if (FilePdf.exists()) {
			Intent intent;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
						Intent commintent = new Intent(Intent.ACTION_SEND);
						Uri pdfUri = FileProvider.getUriForFile(context,context.getPackageName() + ".provider",FilePdf);
						commintent.setType("application/pdf");
						commintent.putExtra(Intent.EXTRA_STREAM, pdfUri);
						commintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);				
						intent = Intent.createChooser(commintent, "Condividi");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}else{
						Intent commintent = new Intent(Intent.ACTION_SEND);
						commintent.setType("application/pdf");
						Uri pdfUri =  Uri.fromFile(FilePdf);
						commintent.putExtra(Intent.EXTRA_STREAM, pdfUri);
						intent = Intent.createChooser(commintent, "Condividi");
			}
			startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(),
					"FILE .pdf non trovato", Toast.LENGTH_LONG).show();
			FlagFilePDFcreato = false;
		}
	}

	/**
	 * Builds the PDF with iText from the logo, a title, the identifier line, and then the
	 * vehicle-data, inspection and list HTML sections in that order, each skipped when empty. It
	 * then either shares the file or reports where it was saved, depending on flagCondividi, which
	 * the caller sets beforehand.
	 */
	private void generatePDF() 
	{  
		Document document = new Document();  
		CartellaPdf DirPdf = new CartellaPdf();
		File dirPdf = DirPdf.Directory(this);
		final String nomeFile;
		if (tipoRichiesta1.equals("TELAIO (VIN)"))
			nomeFile = telaio1 + "_Russia";
		else
			nomeFile = targa1 + "_Russia";
		OutputStream file = null;
		try  
		{  
			// Writes over any earlier PDF with the same name, so repeated searches for one
			// identifier keep a single file.
			file = new FileOutputStream(new File(dirPdf, nomeFile + ".pdf"));  
			PdfWriter.getInstance(document, file);          
			document.open();  
			HTMLWorker hw = new HTMLWorker(document);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The logo resource is decoded and re-encoded as PNG bytes because iText's
			// Image.getInstance takes encoded image data, not an Android Bitmap.
			Bitmap bitmap = BitmapFactory.decodeResource(getBaseContext().getResources(),R.mipmap.logo);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			Image myImg = Image.getInstance(stream.toByteArray());
			myImg.setAlignment(Image.MIDDLE);			
			document.add(myImg);
			hw.parse(new StringReader("<br><DIV ALIGN=CENTER><b><body bgcolor=#0000FF><font size=7 color=#808000>Targ@link</font></DIV></b>"));
			hw.parse(new StringReader("<br><DIV ALIGN=CENTER><b><font size=5 color=#559AD5>CONTROLLO VEICOLO ESTERO</font></DIV></b>"));						 	
			if (tipoRichiesta1.equals("TELAIO (VIN)"))
			{
				hw.parse(new StringReader("<br><DIV ALIGN=CENTER><b><font size=5 color=#000000>Numero TELAIO " + nomeFile + "</font></DIV></b>"));
			}else{
				hw.parse(new StringReader("<br><DIV ALIGN=CENTER><b><font size=5 color=#000000>Numero TARGA " + nomeFile + "</font></DIV></b>"));
			}			
			if (!rispostaDatiVinHTML.equals(""))
			{
				hw.parse(new StringReader(rispostaDatiVinHTML));
				hw.parse(new StringReader("<br>"));					
			}	
			if (!rispostaSitoHTML.equals(""))
			{
				hw.parse(new StringReader(rispostaSitoHTML));
				hw.parse(new StringReader("<br>"));					
			}
			if (!rispostaBlackHTML.equals(""))
			{
				hw.parse(new StringReader(rispostaBlackHTML));
				hw.parse(new StringReader("<br>"));					
			}				
			// The document must be closed before the stream, because closing the document is what
			// makes PdfWriter write the rest of the file.
			document.close();  
			file.close(); 
			FlagFilePDFcreato = true;
			if (flagCondividi)
				CondividiPDF();
			else
			{	
				toast = Toast.makeText(getApplicationContext(), "File salvato in: " + dirPdf, Toast.LENGTH_SHORT);  
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0); 
				toast.show();	
			}				
		}  
		catch (Exception e)  
		{  
			// file is still null if the FileOutputStream could not be created; the inner catch
			// absorbs that so the error toast still shows.
			try {file.close();} catch (Exception e1) {}
			Toast.makeText(getApplicationContext(), "Errore nel salvare File .pdf", Toast.LENGTH_LONG).show();  
		}      
	}

	/**
	 * Wires the screen: every result widget starts hidden and the plate field starts focused with
	 * the custom keyboard shown. The listeners set up here drive the search, the copy and the PDF
	 * export.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.web_esteri_russia );
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (glo.AttivoDisplay)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Latitudine = 0.0;
		Longitidine = 0.0;	
		FrameTarga = (FrameLayout) findViewById(R.id.FrameTarga);
		ExportPdf = (Button) findViewById(R.id.buttonPdf);
		buttonCopia = (Button) findViewById(R.id.buttonCopia);
		Ricerca = (Button) findViewById(R.id.ricerca);
		Risposta = (TextView)findViewById(R.id.risposta);
		TargaRiferimento = (TextView)findViewById(R.id.TargaRiferimento);
		rispostaWeb = (EditText) findViewById(R.id.rispostaWeb);
		rispostaDati = (EditText) findViewById(R.id.rispostaDati);
		rispostaBlack = (EditText) findViewById(R.id.rispostaBlack);
		telaio = (EditText) findViewById(R.id.telaio);
		targa = (EditText) findViewById(R.id.targa);
		tipoRichiesta = (Spinner) findViewById(R.id.tipoRichiesta);
		// These two labels are also compared literally in several places, such as
		// tipoRichiesta1.equals("TELAIO (VIN)"). Renaming one here means changing every
		// comparison.
		String[] items = new String[] {"TARGA", "TELAIO (VIN)"};
		ArrayAdapter<String> adapter_spinner = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, items);
		tipoRichiesta.setAdapter(adapter_spinner);		
		tipoRichiesta.setBackgroundResource(R.drawable.editlostfocus2);	
		tipoRichiesta.setFocusableInTouchMode(true);
		tipoRichiesta.setFocusable(false);		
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
		// Both fields cap input at 17 characters, the length of a VIN, and pass it through filter,
		// which uppercases it and drops anything that is not a letter or digit.
		telaio.setFilters(new InputFilter[] {new InputFilter.LengthFilter(17) , filter});
		targa.setFilters(new InputFilter[] {new InputFilter.LengthFilter(17) , filter});
		// The custom keyboard replaces the system one for both fields, and it is given the search
		// button as well.
		mCustomKeyboard = new CustomKeyboard(this, R.id.keyboardview, R.xml.keytarga);
		mCustomKeyboard.registerEditText(R.id.telaio);
		mCustomKeyboard.registerEditText(R.id.targa);		
		mCustomKeyboard.registerRiceraButton(Ricerca);		
		targa.requestFocus();		
		targa.setBackgroundResource(R.drawable.editgotfocus);		
		targa.setTextColor(Color.BLACK);
		targa.setSingleLine (true);	
		targa.setLines(1);
		targa.setHint("Numero targa");
		targa.setHintTextColor(Color.LTGRAY);
		telaio.setVisibility(View.GONE);
		telaio.setHint("Numero telaio");
		mCustomKeyboard.showCustomKeyboard( targa );
		targa.requestFocus();
		// Switching the request type hides the keyboard and swaps which field is visible. Focusing
		// the newly visible field fires that field's focus listener, which shows the keyboard
		// again.
		tipoRichiesta.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
			{
				mCustomKeyboard.hideCustomKeyboard();					
				String selItem = (String) parent.getItemAtPosition(position);		
				if (selItem.equals("TELAIO (VIN)"))
				{
					telaio.setVisibility(View.VISIBLE);
					targa.setVisibility(View.GONE);
					telaio.requestFocus();				
				}else{
					telaio.setVisibility(View.GONE);
					targa.setVisibility(View.VISIBLE);
					targa.requestFocus();	
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
		});

		// On gaining focus the spinner calls performClick, so focusing it opens the dropdown
		// without a second tap.
		tipoRichiesta.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) 
					tipoRichiesta.setBackgroundResource(R.drawable.editlostfocus2);
				else
				{
					tipoRichiesta.setBackgroundResource(R.drawable.editgotfocus);
					tipoRichiesta.performClick();
				}												
			}
		});
		// Gives a 12 ms vibration on every edit and forces upper case. setText re-enters this
		// method once, and that second pass finds the text already upper case and stops. The
		// cursor position is read before setText and restored after it, so uppercasing does not
		// move the cursor to the start.
		telaio.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void afterTextChanged(Editable arg0) 
			{					
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(12);				
				telaio.setTextColor(Color.BLACK);
				telaio.setTypeface(null, Typeface.NORMAL); 
				String str = arg0.toString();
				int posIniziale = telaio.getSelectionStart();
				if (!str.equals(str.toUpperCase()))
				{
					str = str.toUpperCase();			
					telaio.setText(str);	
				}		
				telaio.setSelection(posIniziale);											
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
		});

		// On focus the system soft keyboard is dismissed and the custom one shown. The search
		// button is made non-focusable so focus stays on the field while keys are typed.
		telaio.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				// Without focus the field switches to the lost-focus background with white text
				// and the keyboard is hidden.
				if (!hasFocus)			
				{
					telaio.setBackgroundResource(R.drawable.editlostfocus);
					telaio.setTextColor(Color.WHITE);								
					mCustomKeyboard.hideCustomKeyboard();
				}
				else
				{
					Avvio = true;
					telaio.setBackgroundResource(R.drawable.editgotfocus);
					telaio.setTextColor(Color.BLACK);						
					Ricerca.setFocusable(false);
					Ricerca.setFocusableInTouchMode(false);								
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(telaio.getWindowToken(), 0);
					mCustomKeyboard.showCustomKeyboard(telaio);	
				}
			}
		});

		// Same upper-case, vibration and cursor handling as the VIN field's watcher.
		targa.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void afterTextChanged(Editable arg0) 
			{					
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(12);				
				targa.setTextColor(Color.BLACK);
				targa.setTypeface(null, Typeface.NORMAL); 
				String str = arg0.toString();
				int posIniziale = targa.getSelectionStart();
				if (!str.equals(str.toUpperCase()))
				{
					str = str.toUpperCase();			
					targa.setText(str);	
				}		
				targa.setSelection(posIniziale);											
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
		});

		// Same focus handling as the VIN field: the custom keyboard replaces the soft keyboard and
		// the search button is kept from taking focus.
		targa.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (!hasFocus)			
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
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(targa.getWindowToken(), 0);
					mCustomKeyboard.showCustomKeyboard(targa);	
				}
			}
		});

		// Puts the last searched plate back into the field and onto the clipboard. It uses targa2
		// because the search clears the field, and for a VIN search targa1 is also blanked while
		// targa2 keeps the typed plate.
		TargaRiferimento.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				targa.setText(targa2);
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
				ClipData clip = ClipData.newPlainText("Clip",targa2);
				toast = Toast.makeText(getApplicationContext(), "Targa copiata negli appunti", Toast.LENGTH_SHORT);  
				toast.setGravity(Gravity.TOP, 0, 220);
				toast.show();						
				clipboard.setPrimaryClip(clip); 
			}
		});

		// Builds a plain-text summary: heading, state, identifier, then the visible data,
		// inspection and list texts in screen order, each block followed by a blank line and
		// skipped when empty.
		buttonCopia.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				String ToCopy = "";
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (tipoRichiesta1.equals("TELAIO (VIN)"))
				{
					ToCopy = "CONTROLLO VEICOLO ESTERO" + "\n\n" + "STATO: " + "RUSSIA" + "\n\n" + "TELAIO " + telaio1 + "\n\n";
				}
				else
				{
					ToCopy = "CONTROLLO VEICOLO ESTERO" + "\n\n" + "STATO: " + "RUSSIA" + "\n\n" + "TARGA " + targa1 + "\n\n";
				}
				if (!rispostaDati.getText().toString().equals(""))
				{
					ToCopy = ToCopy + rispostaDati.getText().toString() + "\n\n";
				}
				if (!rispostaWeb.getText().toString().equals(""))
				{
					ToCopy = ToCopy + rispostaWeb.getText().toString() + "\n\n";
				}
				if (!rispostaBlack.getText().toString().equals(""))
				{
					ToCopy = ToCopy + rispostaBlack.getText().toString() + "\n\n";
				}
				ClipData clip = ClipData.newPlainText("Clip",ToCopy);
				toast = Toast.makeText(getApplicationContext(), "Dati copiati negli appunti", Toast.LENGTH_SHORT);  
				toast.setGravity(Gravity.TOP, 0, 220);
				toast.show();						
				clipboard.setPrimaryClip(clip); 
			}
		});

		// Opens a small dialog with save and share choices over the same PDF.
		ExportPdf.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{		     
				LayoutInflater adbInflater = LayoutInflater.from(Web_Esteri_Russia.this);
				View PdfLayout = adbInflater.inflate(R.layout.condividi, null);
				Button butsalvapdf = (Button) PdfLayout.findViewById(R.id.salvapdf);
				Button butcondividipdf = (Button) PdfLayout.findViewById(R.id.condividipdf);
				AlertDialog.Builder dialog = new AlertDialog.Builder(Web_Esteri_Russia.this);
				dialog.setTitle("Salva il File o Condividilo");
				dialog.setView(PdfLayout);
				dialog.setCancelable(true); 				
				final AlertDialog alert = dialog.create();
				alert.show();

				butsalvapdf.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						// Save always rebuilds the file, with flagCondividi cleared so generatePDF
						// ends with the saved-path toast.
						alert.dismiss();
						flagCondividi = false;
						generatePDF();
					}
				});

				butcondividipdf.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						// Share rebuilds only when no file has been made since the last search;
						// FlagFilePDFcreato is cleared at each search and when CondividiPDF finds
						// the file missing.
						if (!FlagFilePDFcreato)
						{
							flagCondividi = true;
							generatePDF();	
						} else
							CondividiPDF();
						alert.dismiss();
					}
				});			
			}
		});

		// Runs a search. It resets all result state and hides the result widgets, checks the
		// input, shows a progress dialog and starts the tasks. Every task's onPostExecute runs on
		// this same UI thread after this handler returns, so no task can see a flag before all
		// flags below are set.
		Ricerca.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				IndirizzoCompleto = "";
				rispostaBlackHTML = "";
				rispostaSitoHTML = "";
				rispostaDatiVinHTML = "";	
				TelaioTS = "";
				TelaioTC = "";	
				targaSito = "";
				Year = "";
				marca = "";
				Model = "";
				fattotutto = false;
				Allarme = false;
				DatiSalvatiDataBase = false;
				FlagFilePDFcreato = false;
				FrameTarga.setVisibility(View.GONE);
				ExportPdf.setVisibility(View.GONE);
				buttonCopia.setVisibility(View.GONE);
				Risposta.setText("");
				Risposta.setVisibility(View.GONE);
				rispostaDati.setText("");
				rispostaDati.setBackgroundColor(Color.TRANSPARENT);
				rispostaDati.setVisibility(View.GONE);
				rispostaWeb.setText("");
				rispostaWeb.setBackgroundColor(Color.TRANSPARENT);
				rispostaWeb.setVisibility(View.GONE);
				rispostaBlack.setText("");
				rispostaBlack.setBackgroundColor(Color.TRANSPARENT);
				rispostaBlack.setVisibility(View.GONE);

				TargaRiferimento.setText("");
				TargaRiferimento.setBackgroundColor(Color.TRANSPARENT);
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(telaio.getWindowToken(), 0);
				mgr.hideSoftInputFromWindow(targa.getWindowToken(), 0);							
				mCustomKeyboard.hideCustomKeyboard();			

				// Snapshots the request type and both inputs. The tasks read these statics, not
				// the fields, which are cleared further down.
				tipoRichiesta1 = tipoRichiesta.getSelectedItem().toString();
				telaio1 = telaio.getText().toString().trim();
				targa1 = targa.getText().toString().trim();				
				targa2 = targa.getText().toString().trim();
				if (tipoRichiesta1.equals("TELAIO (VIN)"))
				{
					// At least five characters are required, so for example "AB12" is refused with
					// a hint and the keyboard is reopened on that field.
					if (telaio.getText().length() < 5)
					{
						toast = Toast.makeText(getApplicationContext(), "Inserire Telaio", Toast.LENGTH_SHORT);  
						toast.setGravity(Gravity.TOP, 0, 200);
						toast.show();	
						mCustomKeyboard.showCustomKeyboard( telaio );
						return;									
					}	
				}else{
					if (targa.getText().length() < 5)
					{
						toast = Toast.makeText(getApplicationContext(), "Inserire Targa", Toast.LENGTH_SHORT);  
						toast.setGravity(Gravity.TOP, 0, 200);
						toast.show();	
						mCustomKeyboard.showCustomKeyboard( targa );
						return;									
					}
				}
				// Cancelable, so the user can dismiss it early. ResultsPresenter dismisses it when
				// the last task finishes.
				pDialog1 = new ProgressDialog(Web_Esteri_Russia.this,R.style.CustomDialog);			
				pDialog1.setMessage("Attendere...");
				pDialog1.setIndeterminate(false);
				pDialog1.setCancelable(true);	
				pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));				
				pDialog1.show();					
				telaio.setText("");
				targa.setText("");
				// A VIN search runs the inspection lookup and the VIN decoder. A plate search runs
				// only the inspection lookup and sets Fine2 to true at once, because no decoder
				// result is awaited.
				if (tipoRichiesta1.equals("TELAIO (VIN)"))
				{
					targa1 = "";			
					Fine1 = false;
					RevisionTask Revisione = new RevisionTask();		
					Revisione.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
					Fine2 = false;
					VinDecoderTask VinDecoder = new VinDecoderTask();		
					VinDecoder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					telaio1 = "";
					Fine1 = false;
					RevisionTask Revisione = new RevisionTask();		
					Revisione.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
					Fine2 = true;
					// Plates longer than six characters are shown split after the sixth:
					// "A123BC77" becomes "A123BC", three non-breaking spaces, then "77".
					if (targa1.length() > 6)
					{
						FrameTarga.setVisibility(View.VISIBLE);
						TargaRiferimento.setText(Html.fromHtml("<b>" + targa1.substring(0, 6) + "&nbsp;&nbsp;&nbsp;" + targa1.substring(6, targa1.length())));
					}					
				}	
				/* AVVIO RICERCA DA PARTE DELLE LISTE */	
				if (glo.CntrBlackWhiteList)
				{
					// When the list check is off, FineBlack is set to true at once so
					// ResultsPresenter does not wait for it. The same applies to
					// FineLocalizzazione below.
					FineBlack = false;
					BlackWhiteTask BlackWhite = new BlackWhiteTask();
					BlackWhite.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
				} else {
					FineBlack = true;															
				}									
				if (glo.CntrLocalizzazione) 
				{
					FineLocalizzazione=false;
					LocationTask Localizzazione = new LocationTask();
					Localizzazione.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);  
				}
				else
					FineLocalizzazione = true;						
			}
		});		
	}

	/**
	 * Each insertion of letters, digits and spaces comes back upper-cased with the spaces removed,
	 * and any other character rejects the whole insertion. For example, "ab 1" becomes "AB1" and
	 * "ab-1" becomes "". An empty source, as sent for deletions, passes unchanged.
	 */
	InputFilter filter = new InputFilter() 
	{  
		@Override  
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
		{  
			if (source.equals("")) 
				return source;							
			if(source.toString().matches("[a-zA-Z0-9 ]+"))
			{   
				return source.toString().toUpperCase().replaceAll(" ", "");  
			} else {  
				return "";  
			}  
		}  
	};

	/**
	 * Queries the inspection site with a form POST and hands the raw body to onPostExecute. Any
	 * exception comes back as a string starting with the ">GROSSO ERRORE<" marker instead of being
	 * thrown.
	 */
	public class RevisionTask extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... params) 
		{
			String postData;
			// All five form fields are always sent, with only VIN or REG_ZNAK filled. A plate
			// A123BC77 gives "VIN=&NOMER_KUZOVA=&NOMER_RAMY=&REG_ZNAK=A123BC77&DK_NOMER=".
			if (tipoRichiesta1.equals("TELAIO (VIN)"))
			{
				postData = "VIN=" + telaio1 +"&NOMER_KUZOVA"+"=&"+"NOMER_RAMY"+"=&"+"REG_ZNAK"+"=&"+"DK_NOMER"+"=";
			}else{
				postData = "VIN=" + "&NOMER_KUZOVA" + "=&" + "NOMER_RAMY" + "=&" + "REG_ZNAK" + "=" + targa1 + "&" + "DK_NOMER" + "=" ;
			}			
			try 
			{
				URL url = new URL("http://xn--80adjurebidw.xn--p1ai/check.php");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();    
				conn.setReadTimeout(5000);
				conn.setConnectTimeout(5000);
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("POST");
				// The headers make the request look like a browser AJAX call. Because
				// Accept-Encoding is set by hand, HttpURLConnection no longer decompresses gzip on
				// its own, which is why the reader below checks the Content-Encoding.
				conn.setRequestProperty("Accept","*/*");					
				conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
				conn.setRequestProperty("X-Requested-With","XMLHttpRequest");
				conn.setRequestProperty("Referer","http://\u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430\u0442\u043e.\u0440\u0444/");	
				conn.setRequestProperty("Accept-Language","it-IT");
				conn.setRequestProperty("Accept-Encoding","gzip");										
				conn.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; Trident/7.0; rv:11.0) like Gecko");
				conn.setRequestProperty("Host","xn--80adjurebidw.xn--p1ai");
				conn.setRequestProperty("DNT","1");				
				conn.setRequestProperty("Connection","Keep-Alive");
				conn.setRequestProperty("Pragma","no-cache");	

				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(postData);
				wr.flush();				
				wr.close();
       				String risposta = null;   
       				Reader in;
					if ("gzip".equals(conn.getContentEncoding())) {
           					in = new InputStreamReader(new GZIPInputStream(conn.getInputStream()));
       				} else {
          					in = new InputStreamReader(conn.getInputStream());
       				}

				StringBuilder StringQuery=new StringBuilder(); 

				int letto; 
				// Reads one char at a time through an InputStreamReader using the platform default
				// charset, so the body is decoded with that charset.
				while((letto=in.read())!=-1)
					StringQuery.append(((char)letto));
				in.close();
				conn.disconnect();
				risposta = StringQuery.toString();
				return risposta;				
			}catch (Exception e) {
				return ">GROSSO ERRORE< " + e;
			}
		}	

		/**
		 * Turns the site reply into the inspection section. A transport error or any occurrence of
		 * "error" in the body ends with a short message. In every case it must either set Fine1
		 * and call ResultsPresenter, or hand off to TranslateTask, which does so.
		 */
		protected void onPostExecute(String risposta) 
		{
			if (risposta.indexOf("GROSSO ERRORE<")>-1)
			{
				Risposta.setVisibility(View.VISIBLE);	
				Risposta.append(Html.fromHtml("<b><font color=#FF0000>Errore Server<br>"));
				Fine1 = true;
				ResultsPresenter open_analizza = new ResultsPresenter();
				open_analizza.open();				
				return;
			}			
			if (risposta.indexOf("error")>-1)
			{		
				rispostaWeb.setVisibility(View.VISIBLE);
				rispostaWeb.setText(Html.fromHtml("<b><big><font color=#808000>REVISIONE</font>"));
				rispostaSitoHTML = rispostaSitoHTML + "<br><font size 4 color=#808000><b>REVISIONE</b></font>";
				rispostaWeb.append(Html.fromHtml("<br>Nessuna dato trovato sul sito della Russia"));
				rispostaSitoHTML = rispostaSitoHTML + "<br>Nessuna dato trovato sul sito della Russia";

				Fine1 = true;
				ResultsPresenter open_analizza = new ResultsPresenter();
				open_analizza.open();		
				return;															
			}
			// The reply is not parsed as JSON. Removing quotes and turning each "}" into "," makes
			// every value end at a comma, so {"vin":"X1","validity":"01.02.2030"} becomes
			// {vin:X1,validity:01.02.2030, and each field is the text between its key and the next
			// comma.
			String DatoConvertito = risposta.replaceAll("\"", "");
			DatoConvertito = DatoConvertito.replaceAll("[}]",",");

			int Pos1=0,Pos2=0;
			String dkNomer = "", validity = "", registered = "", docType = "";
			Pos1 = DatoConvertito.indexOf("vin:")+("vin:").length();
			Pos2 = DatoConvertito.indexOf(",",Pos1); 
			// Pos1 greater than the key length means the key was found past index 0, since a
			// missing key gives length minus one. Pos2 greater than Pos1 means the value is not
			// empty. A missing field leaves its variable as it was.
			if ((Pos1 > ("vin:").length()) & (Pos2 > Pos1))
				TelaioTS = DatoConvertito.substring(Pos1,Pos2).trim().toUpperCase();
			Pos1 = DatoConvertito.indexOf("kuzov:")+("kuzov:").length();
			Pos2 = DatoConvertito.indexOf(",",Pos1); 
			if ((Pos1 > ("kuzov:").length()) & (Pos2 > Pos1))
				TelaioTC = DatoConvertito.substring(Pos1,Pos2).trim().toUpperCase();
			Pos1 = DatoConvertito.indexOf("validity:")+("validity:").length();
			Pos2 = DatoConvertito.indexOf(",",Pos1); 
			// Dots become slashes, so 01.02.2030 becomes 01/02/2030, the form passed to
			// DataMaggioreUgualeOggi below.
			if ((Pos1 > ("validity:").length()) & (Pos2 > Pos1))
				validity = DatoConvertito.substring(Pos1,Pos2).trim().toUpperCase().replaceAll("[.]","/");
			Pos1 = DatoConvertito.indexOf("registered:")+("registered:").length();
			Pos2 = DatoConvertito.indexOf(",",Pos1); 
			if ((Pos1 > ("registered:").length()) & (Pos2 > Pos1))
				registered = DatoConvertito.substring(Pos1,Pos2).trim().toUpperCase().replaceAll("[.]","/");	
			Pos1 = DatoConvertito.indexOf("regZnak:")+("regZnak:").length();
			Pos2 = DatoConvertito.indexOf(",",Pos1); 
			if ((Pos1 > ("regZnak:").length()) & (Pos2 > Pos1))
			{
				targaSito = DatoConvertito.substring(Pos1,Pos2).trim();
				targaSito = StringEscapeUtils.unescapeJava(targaSito).toUpperCase();
			}
			Pos1 = DatoConvertito.indexOf("dkNomer:")+("dkNomer:").length();
			Pos2 = DatoConvertito.indexOf(",",Pos1); 
			if ((Pos1 > ("dkNomer:").length()) & (Pos2 > Pos1))
				dkNomer = DatoConvertito.substring(Pos1,Pos2).trim().toUpperCase();	
			Pos1 = DatoConvertito.indexOf("docType:")+("docType:").length();
			Pos2 = DatoConvertito.indexOf(",",Pos1); 
			if ((Pos1 > ("docType:").length()) & (Pos2 > Pos1))
			{
				docType = DatoConvertito.substring(Pos1,Pos2).trim();	
				docType = StringEscapeUtils.unescapeJava(docType);
			}
			String ColoreStato = null, Stato = null;	
			// A validity date that DataMaggioreUgualeOggi accepts gives the green valid status.
			// Otherwise the status is red and Allarme is raised for ResultsPresenter. If the check
			// throws, or there is no date, the status line is left out.
			if (!validity.equals(""))
			{
				d_2 Data = new d_2();
				try {
					if (Data.DataMaggioreUgualeOggi(validity))
					{
						ColoreStato = "<font color=#00B600>";
						Stato = "REVISIONE VALIDA";
					} else 
					{
						ColoreStato = "<font color=#FF0000>";
						Stato = "REVISIONE SCADUTA";	
						Allarme = true;
					}
				} catch (Exception E) {
					ColoreStato = "";
					Stato = "";
				}
			} else {
				ColoreStato = "";
				Stato = "";					
			}
			rispostaWeb.setVisibility(View.VISIBLE);
			rispostaWeb.setText(Html.fromHtml("<b><big><font color=#808000>REVISIONE</font>"));
			rispostaSitoHTML = rispostaSitoHTML + "<br><font size 4 color=#808000><b>REVISIONE</b></font>";
			if (!Stato.equals(""))
			{	
				rispostaWeb.append(Html.fromHtml("<br><b>" + ColoreStato + Stato));
				rispostaSitoHTML = rispostaSitoHTML + "<br>" + ColoreStato + Stato + "</font>";
			}
			if (validity != "") 
			{
				rispostaWeb.append(Html.fromHtml("<br></b>Data Scadenza Revisione:<b><br>"
														+ ColoreStato + validity + "</font>"));
				rispostaSitoHTML = rispostaSitoHTML + "<br>Data Scadenza Revisione:<br>"
															 + ColoreStato + validity + "</font>"; 					
			}
			if (registered != "") {
				rispostaWeb.append(Html.fromHtml("<br></b>Data Diagnostica: <b><br>"
														+ registered + "</font>"));	
				rispostaSitoHTML = rispostaSitoHTML + "<br>Data Diagnostica: <br>"
															 + registered + "</font>"; 					
			}
			if (dkNomer != "") 
			{
				rispostaWeb.append(Html.fromHtml("<br></b>Numero Certificato Tecnico: <b><br>" + dkNomer + "</font>"));	
				rispostaSitoHTML = rispostaSitoHTML + "<br>Numero Certificato Tecnico: <br>" + dkNomer + "</font>"; 								
			}

			// The document type is sent raw to TranslateTask. Every other inspection line is
			// already appended at this point, so the document-type line always ends the inspection
			// section.
			if (!docType.equals(""))
			{
				TranslateTask TranslateDocument = new TranslateTask();		
				TranslateDocument.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,docType);				
				return; // Fine1 lo imposta TranslateTask, a tipo documento aggiunto
			}

			Fine1 = true;
			ResultsPresenter open_analizza = new ResultsPresenter();
			open_analizza.open();		
		}
	}

	/**
	 * Started only for VIN searches. It posts the language, key and VIN to the decoder service,
	 * then takes brand, model and year from the reply for ResultsPresenter to display.
	 */
	public class VinDecoderTask extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... params) 
		{
			String postData = "lang=it&f_klic=YOUR_API_KEY&f_vin=" + telaio1;
			try 
			{
				URL url = new URL("http://auto-vin-decoder.com/android/");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();    
				conn.setReadTimeout(5000);
				conn.setConnectTimeout(5000);
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");								
				conn.setRequestProperty("Host","auto-vin-decoder.com");
				conn.setRequestProperty("Connection","Keep-Alive");
				conn.setRequestProperty("User-Agent","Android");
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(postData);
				wr.flush();				
				wr.close();
       				String risposta = null;   
       				Reader in;
				int letto;
				if ("gzip".equals(conn.getContentEncoding())) {
           				in = new InputStreamReader(new GZIPInputStream(conn.getInputStream()));
       			} else {
          				in = new InputStreamReader(conn.getInputStream());
       			}
				StringBuilder StringQuery=new StringBuilder(); 		
				while((letto=in.read())!=-1)
					StringQuery.append(((char)letto));			
				in.close();
				conn.disconnect();
				risposta = StringQuery.toString();
				return risposta;				
			} 
			catch (Exception e) {
				return ">GROSSO ERRORE< " + e;
			}
		}

		protected void onPostExecute(String risposta) 
		{
			// On a transport error, Fine2 is still set, so a decoder failure only leaves the
			// brand, model and year empty instead of blocking the result.
			if (risposta.indexOf("GROSSO ERRORE<")>-1)
			{
				Fine2 = true;
				ResultsPresenter open_analizza = new ResultsPresenter();
				open_analizza.open();
			}
			else{
				String Datosegmentato = risposta;
				// Uses the same quote-stripping and key-to-comma extraction as RevisionTask. Here
				// znacka fills marca, model fills Model and rok fills Year.
				String DatoConvertito = Datosegmentato.replaceAll("\"", "");
				DatoConvertito = DatoConvertito.replaceAll("[}]",",");

				int Pos1=0,Pos2=0;
				Pos1 = DatoConvertito.indexOf("znacka:")+("znacka:").length();
				Pos2 = DatoConvertito.indexOf(",",Pos1); 
				if ((Pos1 > ("znacka:").length()) & (Pos2 > Pos1))
				{
					marca = DatoConvertito.substring(Pos1,Pos2).trim().toUpperCase();
				}					
				Pos1 = DatoConvertito.indexOf("model:")+("model:").length();
				Pos2 = DatoConvertito.indexOf(",",Pos1); 
				if ((Pos1 > ("model:").length()) & (Pos2 > Pos1))
					Model = DatoConvertito.substring(Pos1,Pos2).trim().toUpperCase();	
				Pos1 = DatoConvertito.indexOf("rok:")+("rok:").length();
				Pos2 = DatoConvertito.indexOf(",",Pos1); 
				if ((Pos1 > ("rok:").length()) & (Pos2 > Pos1))
					Year = DatoConvertito.substring(Pos1,Pos2).trim().toUpperCase();	
				Fine2 = true;
				ResultsPresenter open_analizza = new ResultsPresenter();
				open_analizza.open();				
			}
		}
	}

	/**
	 * Asks the black/white list service about the current identifier, URL-encoding both it and the
	 * configured entity name in a GET query. It uses the Apache HttpClient with 5 s connect and
	 * socket timeouts.
	 */
	public class BlackWhiteTask extends AsyncTask<String, Void, String> 
	{
		@Override
		protected void onPreExecute() 
		{}

		@Override
		protected String doInBackground(String... params) 
		{
			try {
				String url;
				if (tipoRichiesta1.equals("TELAIO (VIN)"))
				{
					url = "https://bwlist.example/info/targafast/targafreeBWcercaSingolo.php?doc="+ URLEncoder.encode(telaio1, "UTF-8") + 
						 "&NomeEnte=" + URLEncoder.encode(Configurazione.BWlistNomeEnte, "UTF-8");
				}
				else
				{
					url = "https://bwlist.example/info/targafast/targafreeBWcercaSingolo.php?doc="+ URLEncoder.encode(targa1, "UTF-8") + 
					 "&NomeEnte=" + URLEncoder.encode(Configurazione.BWlistNomeEnte, "UTF-8");
				}							
				int timeoutSocket = 5000; 
				int timeoutConnection = 5000;
				BasicHttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);	
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);	
				HttpClient http = new DefaultHttpClient(httpParameters);				
				HttpGet request = new HttpGet(url);
				HttpResponse response = http.execute(request);
				String Risposta = EntityUtils.toString(response.getEntity());         
				return Risposta;					
			}
			catch (ClientProtocolException e) 
			{	
				return ">GROSSO ERRORE< " + e.toString();
			}
			catch (Exception e) 
			{
				return ">GROSSO ERRORE< " + e.toString();
			}	
		}

		/**
		 * Turns the list reply into the list section. The number after ">INSERIMENTI TROVATI:" up
		 * to the next "<br>" says how many records follow, and anything that does not parse as an
		 * integer is treated as a server error.
		 */
		protected void onPostExecute(String DatoSegmentato) {

			ResultsPresenter open_analizza;
			int Pos1=0,Pos2=0;
			int Conta = (DatoSegmentato.indexOf("GROSSO ERRORE<",0));
			if (Conta >= 0) 
			{
				Risposta.setVisibility(View.VISIBLE);	
				Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=#FF0000>Errore Server<br>"));
				FineBlack = true;
				open_analizza = new ResultsPresenter();
				open_analizza.open();
				return;			
			}
			// For example "...>INSERIMENTI TROVATI: 2<br>..." yields " 2", trimmed to "2", so
			// NumeroResult is 2. A missing marker leaves Risultati empty and NumeroResult at -1.
			Pos1 = (DatoSegmentato.indexOf(">INSERIMENTI TROVATI:",0))+(">INSERIMENTI TROVATI:").length();
			Pos2 = (DatoSegmentato.indexOf("<br>", Pos1));
			String Risultati = "";
			if ((Pos1 > (">INSERIMENTI TROVATI:").length()) & (Pos2 > Pos1))
				Risultati = DatoSegmentato.substring(Pos1,Pos2).trim();					
			int NumeroResult = -1;
			try {
				NumeroResult = Integer.parseInt(Risultati);
			} catch (Exception e) {}	
			if (NumeroResult == -1) 
			{					
				Risposta.setVisibility(View.VISIBLE);	
				Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=#FF0000>Errore Server<br>"));
				FineBlack = true;
				open_analizza = new ResultsPresenter();
				open_analizza.open();	
				return;	
			}	

			rispostaBlack.setVisibility(View.VISIBLE);
			// Zero records gives the green no-report line and finishes at once.
			if (NumeroResult == 0)
			{					
				rispostaBlack.setText(Html.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font><small><b><br><font color=#00C000>NESSUNA SEGNALAZIONE"));
				rispostaBlackHTML = rispostaBlackHTML + "<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";
				rispostaBlackHTML = rispostaBlackHTML + "<br><font color=#00C000>NESSUNA SEGNALAZIONE</font>";
				FineBlack = true;
				open_analizza = new ResultsPresenter();
				open_analizza.open();					
				return;
			}
			else
			{														
				rispostaBlack.setText(Html.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font>"));
				rispostaBlackHTML = rispostaBlackHTML + "<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";
				// ogni inserimento successivo viene cercato a partire dalla posizione di "Tutti:" del precedente
				Pos1 = 0;										
				// Loops once per reported record, i = 1 to NumeroResult. Each label is searched
				// from the previous Pos1, so the fields of record i are read in order after those
				// of record i-1. The layout assumes labels in the order date, white flag, black
				// flag, note, entity, Tutti.
				for (int i=1; i < NumeroResult+1;i++)
				{							
					// Acquisisce Data ultimo inserimento
					Pos1 = (DatoSegmentato.indexOf("<br>Data Inserimento:", Pos1))+("<br>Data Inserimento:").length();
					Pos2 = (DatoSegmentato.indexOf("<br>", Pos1));
					String DataIns = "";
					if ((Pos1 > ("<br>Data Inserimento:").length()) & (Pos2 > Pos1))
					{
						DataIns = DatoSegmentato.substring(Pos1,Pos2).trim();
					}										
					// Acquisisce Flag White
					Pos1 = (DatoSegmentato.indexOf("<br>Flag White:", Pos1))+("<br>Flag White:").length();
					Pos2 = (DatoSegmentato.indexOf("<br>", Pos1));
					String Flag_White = "";
					if ((Pos1 > ("<br>Flag White:").length()) & (Pos2 > Pos1))
						Flag_White = DatoSegmentato.substring(Pos1,Pos2).trim();
					// Acquisisce Flag Black
					Pos1 = (DatoSegmentato.indexOf("<br>Flag Black:", Pos1))+("<br>Flag Black:").length();
					Pos2 = (DatoSegmentato.indexOf("<br>", Pos1));
					String Flag_Black = "";
					if ((Pos1 > ("<br>Flag Black:").length()) & (Pos2 > Pos1))
						Flag_Black = DatoSegmentato.substring(Pos1,Pos2).trim();										
					// Acquisisce Note
					Pos1 = (DatoSegmentato.indexOf("Note:", Pos1))+("Note:").length();
					Pos2 = (DatoSegmentato.indexOf("<br>", Pos1));
					String Note = "";
					if ((Pos1 > ("Note:").length()) & (Pos2 > Pos1))
						Note = DatoSegmentato.substring(Pos1,Pos2).trim();				
					// Acquisisce Nome Ente
					Pos1 = (DatoSegmentato.indexOf("Nome Ente:", Pos1))+("Nome Ente:").length();
					Pos2 = (DatoSegmentato.indexOf("<br>", Pos1));
					String Ente = "";
					if ((Pos1 > ("Nome Ente:").length()) & (Pos2 > Pos1))
						Ente = DatoSegmentato.substring(Pos1,Pos2).trim();
					// Acquisisce Flag Tutti
					Pos1 = (DatoSegmentato.indexOf("<br>Tutti:", Pos1))+("<br>Tutti:").length();
					Pos2 = (DatoSegmentato.indexOf("<br>", Pos1));
					String Tutti = "";
					if ((Pos1 > ("<br>Tutti:").length()) & (Pos2 > Pos1))
						Tutti = DatoSegmentato.substring(Pos1,Pos2).trim();
					// Records are numbered only when there is more than one.
					if (NumeroResult > 1) 
					{
						rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#69981E>Dato n°" + i + "<big>"));  
						rispostaBlackHTML = rispostaBlackHTML + "<br><font size 3 color=#69981E>Dato n°" + i + "</font>";
					}			

					// A record may carry both flags, and then both blocks are shown, each with its
					// own note and date. Only a black flag raises Allarme.
					if (Flag_White.equals("1"))
					{
						rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#32AFF8>PRESENTE IN WHITE LIST<big>"));
						rispostaBlackHTML = rispostaBlackHTML + "<br><font size 3 color=#32AFF8>PRESENTE IN WHITE LIST" + "</font>";
						if (Note != "")
						{
							rispostaBlack.append(Html.fromHtml("<br>" + "</b>" + "Note: " + "<b>" + Note ));
							rispostaBlackHTML = rispostaBlackHTML + "<br>" + "Note: " + Note ;
						}
						if (DataIns != "")
						{
							rispostaBlack.append(Html.fromHtml("<br>" + "</b>" + "Data Registrazione: " + "<b>" + DataIns ));
							rispostaBlackHTML = rispostaBlackHTML + "<br>" + "Data Registrazione: " + DataIns ;			
						}
					}

					if (Flag_Black.equals("1"))
					{
						rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#FF0000>PRESENTE IN BLACK LIST<big>"));
						rispostaBlackHTML = rispostaBlackHTML + "<br><font size 3 color=#FF0000>PRESENTE IN BLACK LIST" + "</font>";
						if (Note != "")
						{
							rispostaBlack.append(Html.fromHtml("<br>" + "</b>" + "Note: " + "<b>" + Note ));	
							rispostaBlackHTML = rispostaBlackHTML + "<br>" + "Note: " + Note ;		
						}
						if (DataIns != "")
						{
							rispostaBlack.append(Html.fromHtml("<br>" + "</b>" + "Data Registrazione: " + "<b>" + DataIns ));
							rispostaBlackHTML = rispostaBlackHTML + "<br>" + "Data Registrazione: " + DataIns ;		
						}									
						Allarme = true;
					}												
				}	
			}
			FineBlack = true;
			open_analizza = new ResultsPresenter();
			open_analizza.open();	
		}
	}

	/**
	 * Reverse-geocodes the stored coordinates into the first address line on a background thread.
	 * An IOException or an empty result leaves IndirizzoCompleto as the empty string set at search
	 * start.
	 */
	public class LocationTask extends AsyncTask<String, Void, String> 
	{
		protected String doInBackground(String... urls) 
		{			
			List<Address> addresses;
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());		
			addresses = null;
			try {
				addresses = geocoder.getFromLocation(Latitudine, Longitidine, 1);
			} catch (IOException e) {
			}
			if (addresses != null) {
				if (addresses.size()>0) {
					IndirizzoCompleto = addresses.get(0).getAddressLine(0);
				}
			}	
			return null;
		}

		/**
		 * FineLocalizzazione is set whatever the geocoder returned, so a failed lookup never holds
		 * up the result.
		 */
		protected void onPostExecute(String result) 
		{ 
			FineLocalizzazione = true;
			ResultsPresenter open_analizza = new ResultsPresenter();
			open_analizza.open();
		}
	}

	/**
	 * Collects the parallel tasks. Each task's last callback creates one and calls open, and only
	 * the call that finds all four completion flags true and fattotutto false does the work. In a
	 * plate search with lists and location on, three tasks call open and the last to finish
	 * completes it. All calls run on the UI thread, so two of them never overlap.
	 */
	public class ResultsPresenter 
	{	
		public void open()
		{
			if (FineBlack & Fine1 & Fine2 & FineLocalizzazione & !fattotutto) 
			{
				fattotutto = true;		
				pDialog1.dismiss();
				// The vehicle-data section appears when any of the six parsed fields has a value:
				// the VIN decoder supplies brand, model and year, and the inspection site supplies
				// both chassis numbers and the plate.
				if (!marca.equals("") | !Model.equals("") | !Year.equals("") |
				    !TelaioTS.equals("")  | !TelaioTC.equals("") | !targaSito.equals(""))
				{	
					rispostaDati.setVisibility(View.VISIBLE);
					rispostaDati.setText(Html.fromHtml("<b><big><font color=#808000>DATI VEICOLO</font>"));
					rispostaDatiVinHTML = rispostaDatiVinHTML + "<br><font size 4 color=#808000><b>DATI VEICOLO</b></font>" ;

					if (marca != "")
					{											
						rispostaDati.append(Html.fromHtml("<br>" + "</b>" + "Marca: " + "<b>" + marca ));
						rispostaDatiVinHTML = rispostaDatiVinHTML + "<br>" + "Marca: " + marca ;
					}
					if (Model != "") 
					{
						rispostaDati.append(Html.fromHtml("<br>" + "</b>" + "Modello: " + "<b>" + Model ));
						rispostaDatiVinHTML = rispostaDatiVinHTML + "<br>" + "Modello: " + Model ;				
					}		
					if (Year != "")
					{											
						rispostaDati.append(Html.fromHtml("<br>" + "</b>" + "Anno: " + "<b>" + Year ));
						rispostaDatiVinHTML = rispostaDatiVinHTML + "<br>" + "Anno: " + Year ;
					}
					if (TelaioTS != "")
					{											
						rispostaDati.append(Html.fromHtml("<br>" + "</b>" + "Telaio TS: " + "<b>" + TelaioTS ));
						rispostaDatiVinHTML = rispostaDatiVinHTML + "<br>" + "Telaio TS: " + TelaioTS ;
					}
					if (TelaioTC != "")
					{											
						rispostaDati.append(Html.fromHtml("<br>" + "</b>" + "Telaio TC: " + "<b>" + TelaioTC ));
						rispostaDatiVinHTML = rispostaDatiVinHTML + "<br>" + "Telaio TC: " + TelaioTC ;
					}
					if (targaSito != "")
					{											
						rispostaDati.append(Html.fromHtml("<br>" + "</b>" + "Targa Veicolo: " + "<b>" + targaSito ));
						rispostaDatiVinHTML = rispostaDatiVinHTML + "<br>" + "Targa Veicolo: " + targaSito ;
					}
				}
				buttonCopia.setVisibility(View.VISIBLE);
				ExportPdf.setVisibility(View.VISIBLE);

				// With TastieraPrimoPiano on and no alarm, focus returns to the field of the
				// request type just used and the keyboard reopens for the next search.
				if (glo.TastieraPrimoPiano & !Allarme)
				{							
					EditText campo = tipoRichiesta1.equals("TELAIO (VIN)") ? telaio : targa;
					campo.requestFocus();
					mCustomKeyboard.showCustomKeyboard( campo );
				}
				if (glo.CntrSuona & Allarme)
				{
					// The alert sound player releases itself when playback completes.
					MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.alert);													
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer m) { m.release(); } });
					mp.start();
				}	
				if (glo.CntrVibra & Allarme)
				{
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					// Pattern: start at once, vibrate 500 ms, pause 550 ms, vibrate 600 ms; -1
					// means no repeat.
					v.vibrate(new long[]{0, 500, 550, 600}, -1);
				}
				// Saves one record per search: the identifier plus " Russia", the date as
				// dd/MM/yyyy, the time as HH:mm, the geocoded address and the three HTML sections
				// joined with "<br>". The DatiSalvatiDataBase check, cleared at each search, keeps
				// it to one insert.
				if (!DatiSalvatiDataBase)
				{
					DatiSalvatiDataBase = true;
					Date d = Calendar.getInstance().getTime(); 								
					SimpleDateFormat formatdate = new SimpleDateFormat("dd/MM/yyyy");										
					String currentDate = formatdate.format(d);
					String Messaggio;
					Messaggio = rispostaDatiVinHTML + 
								"<br>" + rispostaSitoHTML +
								"<br>" + rispostaBlackHTML;								
					ControlliDb Archivio = new ControlliDb(getApplicationContext());
					Archivio.open();						
					if (tipoRichiesta1.equals("TELAIO (VIN)"))
					{
						SimpleDateFormat formatoraria = new SimpleDateFormat("HH:mm");
						Calendar c = Calendar.getInstance(); 											
						String currentTime = formatoraria.format(c.getTime());
						Archivio.insertControllo(telaio1 + " Russia","", currentDate, currentTime,IndirizzoCompleto, Messaggio);
					}else{							
						SimpleDateFormat formatoraria = new SimpleDateFormat("HH:mm");
						Calendar c = Calendar.getInstance(); 											
						String currentTime = formatoraria.format(c.getTime());
						Archivio.insertControllo(targa1 + " Russia","",currentDate, currentTime,IndirizzoCompleto,Messaggio);									
					}							
					Archivio.close();	
				}	
			}					
		}
	}

	/**
	 * Translates the Russian document type into Italian and appends it to the inspection section.
	 * The untranslated text is kept in DatoOriginale, so every failure path can still show it
	 * alone.
	 */
	public class TranslateTask extends AsyncTask<String, Void, String> 
	{
		private String DatoOriginale = "";
	
		@Override
		protected String doInBackground(String... params) 
		{
			DatoOriginale = params[0];
			try 
			{
				// langpair "ru%7Cit" is "ru|it" URL-encoded, meaning source Russian and target
				// Italian. The request uses shorter 3 s timeouts than the other lookups.
				URL url = new URL("http://api.mymemory.translated.net/get?q=" + URLEncoder.encode(params[0], "utf-8") + "&langpair=ru%7Cit");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setReadTimeout(3000);
				conn.setConnectTimeout(3000);
				conn.setRequestProperty("Host","api.mymemory.translated.net");						
				conn.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; rv:56.0) Gecko/20100101 Firefox/56.0");
				conn.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				conn.setRequestProperty("Accept-Language","it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
				conn.setRequestProperty("Accept-Encoding","gzip");				
				conn.setRequestProperty("Connection","keep-alive");
				conn.setRequestProperty("Upgrade-Insecure-Requests","1");

				Reader in;

				if ("gzip".equals(conn.getContentEncoding())) {
					in = new InputStreamReader(new GZIPInputStream(conn.getInputStream()));
				} else {
					in = new InputStreamReader(conn.getInputStream());
				}	       
				StringBuilder StringQuery=new StringBuilder(); 
				int letto; 
				while((letto=in.read())!=-1)
					StringQuery.append(((char)letto));
				in.close();
				conn.disconnect();
				String risposta = StringQuery.toString();

				return risposta;
			}catch (Exception e) {
				return ">GROSSO ERRORE<" + e;
			}	
		}	

		@Override
		protected void onPostExecute(String DatoSegmentato) 
		{	
			// Network, JSON and empty-translation failures all add only the original text, for
			// example "Tipo Documento: X". A successful translation adds "X - TRANSLATION"
			// upper-cased. Each path sets Fine1 and calls ResultsPresenter, because RevisionTask
			// handed completion over to this task.
			if (DatoSegmentato.indexOf("GROSSO ERRORE<")>-1)
			{
				rispostaWeb.append(Html.fromHtml("<br></b>Tipo Documento: <b>" + DatoOriginale));	
				rispostaSitoHTML = rispostaSitoHTML + "<br>Tipo Documento: " + DatoOriginale;
				Fine1 = true;
				new ResultsPresenter().open();
				return;
			}	
			try 
			{
				JSONObject JsoApp = new JSONObject(DatoSegmentato);
				JSONObject JsoResponse = JsoApp.getJSONObject("responseData");
				String DatoTradotto = JsoResponse.getString("translatedText");
				DatoTradotto = DatoTradotto.toUpperCase();
				if (DatoTradotto != "") 
				{
					rispostaWeb.append(Html.fromHtml("<br></b>Tipo Documento: <b>" + DatoOriginale + " - " + DatoTradotto));	
					rispostaSitoHTML = rispostaSitoHTML + "<br>Tipo Documento: " + DatoOriginale + " - " + DatoTradotto;
				}
				else
				{
					rispostaWeb.append(Html.fromHtml("<br></b>Tipo Documento: <b>" + DatoOriginale));	
					rispostaSitoHTML = rispostaSitoHTML + "<br>Tipo Documento: " + DatoOriginale;
				}
			}
			catch (JSONException e) {
				rispostaWeb.append(Html.fromHtml("<br></b>Tipo Documento: <b>" + DatoOriginale));	
				rispostaSitoHTML = rispostaSitoHTML + "<br>Tipo Documento: " + DatoOriginale;
			}
			Fine1 = true;
			new ResultsPresenter().open();
		}
	}

	/**
	 * Coordinates are stored only while localization is enabled in the configuration.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (glo.CntrLocalizzazione)
		{
			Latitudine = location.getLatitude();
			Longitidine = location.getLongitude();
		}		
	}

	/**
	 * With localization enabled, a provider being switched off opens the system location settings
	 * screen.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		if (glo.CntrLocalizzazione)
		{
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);	
		}	
	}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}	

	/**
	 * With localization on, coordinates are reset, and without fine-location permission the method
	 * returns before requesting anything. Otherwise GPS and network updates are requested with no
	 * minimum time or distance, and the last known network fix, if any, seeds the coordinates at
	 * once. With localization off, any registration is removed.
	 */
	@Override
	protected void onResume() {		
		super.onResume();
		if (glo.CntrLocalizzazione)
		{	
			Latitudine = 0.0;
			Longitidine = 0.0;
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);		
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) 
			{
				return;
			}		
			List<String> providers = locationManager.getAllProviders();		
			if (providers.contains(LocationManager.GPS_PROVIDER))
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);		
			if (providers.contains(LocationManager.NETWORK_PROVIDER))
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);		
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				onLocationChanged(location);
			} 	
		} else {
			try  
			{  
				locationManager.removeUpdates(this); 
			}  
			catch(Exception ex) {}  				
		}	
	}

	/**
	 * Updates stop whenever the activity leaves the foreground and are registered again in
	 * onResume. The catch covers a locationManager that was never assigned.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {locationManager.removeUpdates(this);} catch (Exception e) {}
	}
}
