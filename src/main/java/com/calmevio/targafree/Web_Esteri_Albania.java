/*
 * Checks a foreign vehicle registered in Albania: the user enters a plate and the last seven
 * chassis characters on a custom keyboard, and the search button clears the previous result and
 * starts up to three background tasks. VehicleSearchTask posts both values to a remote booking
 * service and may chain TranslateExpiryTask to turn the inspection-expiry month into a number.
 * BlackWhiteListTask queries a plate list, and LocationLookupTask reverse-geocodes the last
 * position fix. Each task sets its own completion flag on the UI thread and then calls
 * ResultsFinalizer.open, which acts only once all flags are true. Results are kept both as styled
 * text in the EditTexts and as HTML strings, which feed the PDF export and the saved database
 * record.
 */
package com.calmevio.targafree;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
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
import com.itextpdf.text.Element;
import com.itextpdf.text.html.simpleparser.HTMLWorker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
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

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Web_Esteri_Albania extends Activity implements LocationListener {
	/**
	 * Replaces the system keyboard for the plate and chassis fields; the back key and every focus
	 * change show or hide it.
	 */
	CustomKeyboard mCustomKeyboard;
	EditText targa,vin;
	TextView TargaRiferimento,Risposta;
	EditText rispostaDatiVeicolo,rispostaWeb,rispostaBlack;
	com.calmevio.targafree.Configurazione glo = new com.calmevio.targafree.Configurazione();
	FrameLayout FrameTarga;
	ProgressDialog pDialog1;
	Button buttonCopia;
	Button ExportPdf;
	Button Ricerca;
	Button help;
	/**
	 * Static copy of the trimmed plate, taken when a search starts, because the input field is
	 * cleared right after; the tasks, the PDF file name and the clipboard text all read it.
	 */
	private static String targa1="";
	/**
	 * Static copy of the trimmed chassis characters for the same reason; it is sent in the vehicle
	 * query and put back into the field when the reference plate is tapped.
	 */
	private static String vin1="";
	/**
	 * Raw inspection-expiry text from the vehicle response; TranslateExpiryTask rewrites it in
	 * place into a numeric date, and each new search resets it.
	 */
	private static String CertificateExpiryString="";
	final Context context = this;
	private LocationManager locationManager;
	Toast toast;
	/**
	 * Tells generatePDF whether to open the share chooser after writing the file (true) or only to
	 * report the folder (false).
	 */
	Boolean flagCondividi=false;
	/**
	 * True once the PDF for the current search has been written, so sharing can reuse that file; a
	 * new search resets it, and so does a share attempt that finds no file.
	 */
	Boolean FlagFilePDFcreato=false;
	/**
	 * FineBlack, Fine1, Fine2 and FineLocalizzazione are the per-task completion flags checked by
	 * ResultsFinalizer. Allarme marks an expired inspection or a black-list hit. fattotutto and
	 * DatiSalvatiDataBase make finalization and the database insert run once per search.
	 */
	Boolean FineBlack=false,Fine1=false,Fine2=false,Allarme=false,Avvio=false,fattotutto=false,DatiSalvatiDataBase=false;
	/**
	 * Last known coordinates: onLocationChanged writes them and LocationLookupTask reads them.
	 * They are static so the inner task can read them directly.
	 */
	public static Double Latitudine,Longitidine;
	/**
	 * HTML versions of the three result sections, built up alongside the on-screen text and reused
	 * by generatePDF and the database insert.
	 */
	String rispostaBlackHTML="",rispostaSitoHTML="",rispostaDatiVeicoloHTML="";
	/**
	 * Street address from the reverse geocode; it stays empty when lookup is off or finds nothing,
	 * and is stored with the database record.
	 */
	public static String IndirizzoCompleto = "";
	Boolean FineLocalizzazione=false;

	/**
	 * Shares the PDF generatePDF wrote for the current plate, rebuilding the same path: the
	 * CartellaPdf folder plus targa1 and the "_Albania.pdf" suffix.
	 */
	private void CondividiPDF() {
		CartellaPdf ControllaESistemaCartella = new CartellaPdf();
		File cartellaPdf =	ControllaESistemaCartella.Directory(Web_Esteri_Albania.this);
		File file = new File(cartellaPdf + "/"+targa1+"_Albania"+".pdf");
		if (file.exists()) {
			final Intent intent;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Intent share = new Intent(Intent.ACTION_SEND);
				Uri pdfUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

				share.setType("application/pdf");
				share.putExtra(Intent.EXTRA_STREAM, pdfUri);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent = Intent.createChooser(share, "Condividi");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("application/pdf");
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				intent = Intent.createChooser(share, "Condividi");
			}
			startActivity(intent);
		} else {
 			// With no file on disk, clearing the flag makes the next share tap call generatePDF
 			// instead of CondividiPDF again.
 			Toast.makeText(getApplicationContext(), "FILE .pdf non trovato", Toast.LENGTH_LONG).show();
			
			
			FlagFilePDFcreato = false;
		}
	}
	
	/**
	 * Builds the report PDF with iText. It adds the logo and three fixed heading blocks, then each
	 * non-empty HTML section in the order vehicle data, inspection, list, each followed by a line
	 * break. Finally it saves or shares depending on flagCondividi.
	 */
	private void generatePDF(){
		Document document=new com.itextpdf.text.Document();
		CartellaPdf ControllaESistemaCartella = new CartellaPdf();
		File cartellaPdf =	ControllaESistemaCartella.Directory(Web_Esteri_Albania.this);
		OutputStream file = null;
		try
		{
			  // Opens the output under the same name CondividiPDF looks for; a second export for
			  // the same plate overwrites the earlier file.
			  file = new FileOutputStream(new File(cartellaPdf,targa1+"_Albania"+".pdf"));
			  com.itextpdf.text.pdf.PdfWriter.getInstance(document, file);
			  document.open();
			  com.itextpdf.text.html.simpleparser.HTMLWorker htmlWorker = new HTMLWorker(document);
			  ByteArrayOutputStream stream = new ByteArrayOutputStream();
			  // The launcher logo is re-encoded to PNG bytes because iText's Image.getInstance
			  // takes encoded image data, not an Android Bitmap.
			  Bitmap bm = BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.logo);
			  bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
			  com.itextpdf.text.Image image = com.itextpdf.text.Image.getInstance(stream.toByteArray());
			  image.setAlignment(Element.ALIGN_CENTER); 
	  	  	  document.add(image);
	  	  	 	  	  	 	  	  	  
	  	  	 htmlWorker.parse(new StringReader("<br>" +
		  	  	 								"<DIV ALIGN=CENTER>" +
		  	  	 								"<b>" +
		  	  	 									"<body bgcolor=#0000FF>" +
		  	  	 										"<font size=7 color=#808000>Targ@link</font>" +
		  	  	 								"</DIV>" +
		  	  	 								"</b>"));
	  	  	 
	  	  	htmlWorker.parse(new StringReader("<br>" +
  	  	 								"<DIV ALIGN=CENTER>" +
  	  	 								"<b>" +
  	  	 									"<font size=5 color=#559AD5>CONTROLLO VEICOLO ESTERO</font>" +
  	  	 								"</DIV>" +
  	  	 								"</b>"));
	  	  	htmlWorker.parse(new StringReader("<br>" +
  	  	 								"<DIV ALIGN=CENTER><b>" +
  	  	 									"<font size=5 color=#000000>Numero TARGA "+targa1+" Albania</font>" +
  	  	 								"</DIV>" +
  	  	 								"</b>"));
	  	  	 
	  	  	 // Empty sections are skipped, so a search where, say, the list check was off produces
	  	  	 // no empty block or stray break.
	  	  	 if (!rispostaDatiVeicoloHTML.equals("")) {
		 	  	 htmlWorker.parse(new StringReader(rispostaDatiVeicoloHTML));
		 	  	 htmlWorker.parse(new StringReader("<br>"));
		  		}

	  	  	 if (!rispostaSitoHTML.equals("")) {
		 	  	 htmlWorker.parse(new StringReader(rispostaSitoHTML));
		 	  	 htmlWorker.parse(new StringReader("<br>"));
	  	  	 }
		  		
	  	  	 if (!rispostaBlackHTML.equals("")) {
		 	  	 htmlWorker.parse(new StringReader(rispostaBlackHTML));
		 	  	htmlWorker.parse(new StringReader("<br>"));
		  		}
	  	  	 
			  // The document is closed before the stream so iText can write the PDF trailer; only
			  // then is the file complete and the flag set.
			  document.close();
			  file.close();
			  FlagFilePDFcreato = true;
			  if (flagCondividi) {
				  CondividiPDF();
			}else{
				
				toast= Toast.makeText(getApplicationContext(), "File salvato in: "+cartellaPdf, Toast.LENGTH_SHORT);
				  toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				  toast.show();
			}
			  
			
		}
		catch (Exception e)
		{			
			 // Any failure, including a missing folder or logo, ends here; the stream may still be
			 // null, so its close is wrapped in its own try.
			 try {file.close();} catch (Exception e1) {}
			 Toast.makeText(getApplicationContext(), "Errore nel salvare File .pdf", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onBackPressed() {
	    // A first back press only hides the custom keyboard; a later one stops location updates
	    // and closes the activity.
	    if( mCustomKeyboard.isCustomKeyboardVisible() ) mCustomKeyboard.hideCustomKeyboard(); else {

			try {
				// locationManager is null if onResume never got the location service, so the
				// exception is swallowed.
				locationManager.removeUpdates(this);
			}catch (Exception e){}

	    finish();
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_esteri_albania);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Keeps the screen on while this activity is shown when the setting in Configurazione asks
		// for it.
		if(glo.AttivoDisplay){getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}

		// Starts from 0,0 so a geocode that runs before any fix still has numbers to query.
		Latitudine=0.0;
		Longitidine=0.0;
		 

		FrameTarga = (FrameLayout) findViewById(R.id.FrameTarga);
		ExportPdf = (Button) findViewById(R.id.buttonPdf);
		buttonCopia = (Button) findViewById(R.id.buttonCopia);
		Ricerca = (Button) findViewById(R.id.ricerca);
		help = (Button) findViewById(R.id.help);
		Risposta = (TextView) findViewById(R.id.risposta);
		TargaRiferimento = (TextView) findViewById(R.id.TargaRiferimento);
		rispostaDatiVeicolo = (EditText) findViewById(R.id.rispostaDatiVeicolo);
		rispostaWeb = (EditText) findViewById(R.id.rispostaWeb);
		 rispostaBlack = (EditText) findViewById(R.id.rispostaBlack);
		 targa = (EditText) findViewById(R.id.targa);
		 vin = (EditText) findViewById(R.id.vin);

		
		
		//-------------NASCONDI COMPONENTI
		FrameTarga.setVisibility(View.GONE);
		buttonCopia.setVisibility(View.GONE);
		ExportPdf.setVisibility(View.GONE);
		rispostaDatiVeicolo.setBackgroundColor(Color.TRANSPARENT);
		rispostaDatiVeicolo.setTextColor(Color.BLACK);
		rispostaDatiVeicolo.setVisibility(View.GONE);
		rispostaWeb.setBackgroundColor(Color.TRANSPARENT);
		rispostaWeb.setTextColor(Color.BLACK);
		rispostaWeb.setVisibility(View.GONE);
		rispostaBlack.setBackgroundColor(Color.TRANSPARENT);
		rispostaBlack.setTextColor(Color.BLACK);
		rispostaBlack.setVisibility(View.GONE);
		//--------------FINE NASCONDI COMPONENTI			
	      
		//---------------------------inizio tastiera
		mCustomKeyboard = new CustomKeyboard( this,R.id.keyboardview,R.xml.keytarga );
		mCustomKeyboard.registerEditText(R.id.targa);
		mCustomKeyboard.registerEditText(R.id.vin);
		mCustomKeyboard.registerRiceraButton(Ricerca);
		//---------------------------fine tastiera
						
		targa.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12), filter});
		vin.setFilters(new InputFilter[] { new InputFilter.LengthFilter(7), filter});
		   		   
		 targa.requestFocus();
		   targa.setBackgroundResource(R.drawable.editgotfocus);		
		   targa.setTextColor(Color.BLACK);
		   targa.setSingleLine(true);
		   targa.setLines(1);
		   targa.setHint("Targa");
		   targa.setHintTextColor(Color.LTGRAY);
		   vin.setHint("Telaio ultimi 7 caratt.");
		   vin.setHintTextColor(Color.LTGRAY);
		
     
				
	   mCustomKeyboard.showCustomKeyboard( targa ) ;
	   targa.requestFocus();
	   targa.addTextChangedListener(new TextWatcher() {
		        // Gives a 12 ms vibration per edit and forces uppercase. The setText call fires
		        // this listener again, but the text is then already uppercase, so there is no
		        // further rewrite. The saved cursor position is restored afterwards.
		        public void afterTextChanged(Editable s) {
		        	Vibrator vibrato = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		        	vibrato.vibrate(12);
		        	targa.setTextColor(Color.BLACK);
		        	targa.setTypeface(null, Typeface.NORMAL);
		        	String TestoOriginale = s.toString();
		        	int Posizione = targa.getSelectionStart();
		        	if (!TestoOriginale.equals(TestoOriginale.toUpperCase())) {
		        		TestoOriginale = TestoOriginale.toUpperCase();
		        		targa.setText(TestoOriginale);
					}
		        	targa.setSelection(Posizione);
		          }
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		            
		          }
		        public void onTextChanged(CharSequence s, int start, int before,int count) {
		         
		          }
			 });
	   
	   targa.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus the system soft keyboard is hidden and the custom one shown. The search
				// button is made unfocusable so keyboard navigation cannot move focus off the
				// input fields.
				if (hasFocus) {
					Avvio=true;
		  			targa.setBackgroundResource(R.drawable.editgotfocus);
		  			targa.setTextColor(Color.BLACK);
					Ricerca.setFocusable(false);
					Ricerca.setFocusableInTouchMode(false);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(targa.getWindowToken(), 0);
					mCustomKeyboard.showCustomKeyboard( targa ) ;
				}else {
					targa.setBackgroundResource(R.drawable.editlostfocus);
					targa.setTextColor(Color.WHITE); 
					mCustomKeyboard.hideCustomKeyboard();
					mCustomKeyboard.hideCustomKeyboard();

				}
			}
		});
	   
	   

	   vin.addTextChangedListener(new TextWatcher() {
	        // Same uppercase-and-vibrate handling as the plate field, applied to the chassis
	        // input.
	        public void afterTextChanged(Editable s) {
	        	Vibrator vibrato = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	        	vibrato.vibrate(12);
	        	vin.setTextColor(Color.BLACK);
	        	vin.setTypeface(null, Typeface.NORMAL);
	        	String TestoOriginale = s.toString();
	        	int Posizione = vin.getSelectionStart();
	        	if (!TestoOriginale.equals(TestoOriginale.toUpperCase())) {
	        		TestoOriginale = TestoOriginale.toUpperCase();
	        		vin.setText(TestoOriginale);
				}
	        	vin.setSelection(Posizione);
	          }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	            
	          }
	        public void onTextChanged(CharSequence s, int start, int before,int count) {
	         
	          }
		 });
	   
	   vin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			
			// Mirrors the plate field's focus handling, showing the custom keyboard bound to the
			// chassis field.
			if(hasFocus){
					Avvio=true;
					vin.setBackgroundResource(R.drawable.editgotfocus);
					vin.setTextColor(Color.BLACK);
					Ricerca.setFocusable(false);
					Ricerca.setFocusableInTouchMode(false);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(targa.getWindowToken(), 0);
					mCustomKeyboard.showCustomKeyboard( vin ) ;
				}else {
					vin.setBackgroundResource(R.drawable.editlostfocus);
					vin.setTextColor(Color.WHITE); 
					mCustomKeyboard.hideCustomKeyboard();

				}
			}
		});
	   

	   TargaRiferimento.setOnClickListener(new View.OnClickListener() {
	        
	        String CopyText;

	        @Override
	        public void onClick(View v) {
	        // Takes the displayed reference plate without spaces. If the plate field is empty it
	        // also refills both inputs, so the last search can be repeated. In every case it
	        // copies the plate to the clipboard.
	        CopyText=TargaRiferimento.getText().toString().replace(" ", "");
	                    if (targa.length()==0) {
		        		targa.setText(CopyText);
		        		int Posizione = targa.getText().length();
		        		targa.setSelection(Posizione);
		        		vin.setText(vin1);
					}
	                    android.content.ClipboardManager c = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	                    ClipData data = ClipData.newPlainText("Clip", CopyText);
		      			toast= Toast.makeText(getApplicationContext(), "Targa copiata negli appunti", Toast.LENGTH_SHORT);
						   toast.setGravity(Gravity.TOP, 0, 220);
						   toast.show();
		      			c.setPrimaryClip(data);
	                      }
	    });
	   
	   
		//Bottone Copia su Appunti
	    buttonCopia.setOnClickListener(new View.OnClickListener() {
	        
	        @Override
	        public void onClick(View v) {

	        	
	        	android.content.ClipboardManager c = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	            // Builds a plain-text report from the visible result fields, adding only the
	            // non-empty ones, each followed by a blank line.
	            String testoDaCopiare = "CONTROLLO VEICOLO ESTERO by Targ@link\n\nSTATO: ALBANIA\n\n"+"TARGA "+targa1+"\n\n";
	      
				if (!rispostaDatiVeicolo.getText().toString().equals("")) {
						testoDaCopiare= testoDaCopiare+rispostaDatiVeicolo.getText().toString()+"\n\n";
				}
				if (!rispostaWeb.getText().toString().equals("")) {
						testoDaCopiare= testoDaCopiare+rispostaWeb.getText().toString()+"\n\n";
				}
				if (!rispostaBlack.getText().toString().equals("")) {
						testoDaCopiare= testoDaCopiare+rispostaBlack.getText().toString()+"\n\n";
				}
				testoDaCopiare= testoDaCopiare+"\n\n"+" by Targ@link";
	      		 ClipData data = ClipData.newPlainText("Clip", testoDaCopiare);
	      		 toast= Toast.makeText(getApplicationContext(), "Dati copiati negli appunti", Toast.LENGTH_SHORT);
				   toast.setGravity(Gravity.TOP, 0, 220);
				   toast.show();
	      		 c.setPrimaryClip(data);
	        }
	 });
		    
		//Bottone Scrivi PDF
	    ExportPdf.setOnClickListener(new View.OnClickListener() {
	        
	        @Override
	        public void onClick(View v) {

	        	// Shows a small dialog with save and share buttons, taken from the condividi
	        	// layout.
	        	LayoutInflater inflater = LayoutInflater.from(Web_Esteri_Albania.this);
	            View promptView  = inflater.inflate(R.layout.condividi, null);
				Button salvaPdf = (Button) promptView.findViewById(R.id.salvapdf);
				Button condividiPdf = (Button) promptView.findViewById(R.id.condividipdf);
	            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Web_Esteri_Albania.this);	                      
	            alertDialogBuilder.setTitle("Salva il File o Condividilo");
	            alertDialogBuilder.setView(promptView);
	            alertDialogBuilder.setCancelable(true);
	            AlertDialog alertDialog = alertDialogBuilder.create();
	            alertDialog.show();


				salvaPdf.setOnClickListener (new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						// Saving always writes the file again and only reports its folder.
						flagCondividi=false;
						generatePDF();
					}
				});

				condividiPdf.setOnClickListener (new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sharing writes the PDF first only if none exists for this search;
						// otherwise it shares the existing file.
						if (!FlagFilePDFcreato) {
							flagCondividi=true;
							generatePDF();				
						}else{
							CondividiPDF();
						}
						alertDialog.dismiss();
					}
				});
	                    
	        }
	 });
	   
	   
		//Bottone Cerca Targa
	    Ricerca.setOnClickListener(new View.OnClickListener() {
	        
	        @Override
	        public void onClick(View v) {
	        	// Resets every result string, widget and flag from the previous search, so neither
	        	// the PDF nor the database record mixes old and new data.
	        	CertificateExpiryString = "";
	        	IndirizzoCompleto = "";
	        	rispostaBlackHTML="";
	        	rispostaSitoHTML="";
	        	rispostaDatiVeicoloHTML="";
	        	FlagFilePDFcreato=false;
	        	FrameTarga.setVisibility(View.GONE);
                ExportPdf.setVisibility(View.GONE);
				buttonCopia.setVisibility(View.GONE);
				Risposta.setText("");
				Risposta.setVisibility(View.GONE);
				rispostaDatiVeicolo.setText("");
				rispostaDatiVeicolo.setBackgroundColor(Color.TRANSPARENT);
				rispostaDatiVeicolo.setVisibility(View.GONE);
				rispostaWeb.setText("");
				rispostaWeb.setBackgroundColor(Color.TRANSPARENT);
				rispostaWeb.setVisibility(View.GONE);
				rispostaBlack.setText("");
				rispostaBlack.setBackgroundColor(Color.TRANSPARENT);
				rispostaBlack.setVisibility(View.GONE);
				TargaRiferimento.setText("");
				TargaRiferimento.setBackgroundColor(Color.TRANSPARENT);
				//imposta bool fine
				Allarme = false;fattotutto = false;DatiSalvatiDataBase=false;
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(targa.getWindowToken(), 0);
				mCustomKeyboard.hideCustomKeyboard();
	            // The inputs are copied into the static fields before validation and before the
	            // fields are cleared further down.
	            targa1 = targa.getText().toString().trim();
	            vin1 = vin.getText().toString().trim();
	            // Requires at least 4 plate characters and 7 chassis characters. Because the
	            // chassis filter caps input at 7, exactly 7 are needed, for example the last seven
	            // of a 17-character chassis number.
	            if (targa.getText().length()<4) {
	    			toast= Toast.makeText(getApplicationContext(), "Inserire Targa", Toast.LENGTH_SHORT);
	    			   toast.setGravity(Gravity.TOP, 0, 200);
	    			   toast.show();					
	    					mCustomKeyboard.showCustomKeyboard( targa ) ;
	    					targa.requestFocus();
					}else if (vin.getText().length()<7) {
						toast= Toast.makeText(getApplicationContext(), "Ultime 7 cifre del telaio", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 200);
						toast.show();
						mCustomKeyboard.showCustomKeyboard( vin ) ;
						vin.requestFocus();
					}else {
						
						////////////////AVVIO PROGRESS DIALOG
	            		final Web_Esteri_Albania.VehicleSearchTask task1 = new Web_Esteri_Albania.VehicleSearchTask();
	    		        final Web_Esteri_Albania.LocationLookupTask task3 = new Web_Esteri_Albania.LocationLookupTask();
						// The dialog stays up until ResultsFinalizer dismisses it once all tasks
						// have finished.
						pDialog1 = new ProgressDialog(Web_Esteri_Albania.this, R.style.CustomDialog);
						pDialog1.setMessage("Attendere...");
						pDialog1.setIndeterminate(false);
						pDialog1.setCancelable(true);
						pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
						pDialog1.show();
						// Inputs are cleared now, which is why the search uses targa1 and vin1
						// from here on.
						targa.setText("");
						vin.setText("");
						///////////////FINE PROGRESS DIALOG
						FrameTarga.setVisibility(View.VISIBLE);
						TargaRiferimento.setText(Html.fromHtml("<b>"+targa1));
						// The vehicle lookup runs only from Lollipop (API 21) on. Below that a
						// notice is shown, both vehicle flags are set to done, and the finalizer
						// is called at once.
						int currentapiVersion = android.os.Build.VERSION.SDK_INT;
						if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
							// Both vehicle flags are cleared before the task starts. Fine2 covers
							// the optional translation step that VehicleSearchTask may chain.
							Fine1 = false;
							Fine2 = false;
							task1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							Risposta.setVisibility(View.VISIBLE);
							Risposta.append(Html.fromHtml("<small>Controllo Revisione Albanese <b><font color=#FF0000>Solo da Android 5<br>"));
							Fine1 = true;
							Fine2 = true;
							new ResultsFinalizer().open();

						}
						// The list query runs only when enabled in Configurazione; otherwise its
						// flag is set to done at once so finalization does not wait for it.
						if (glo.CntrBlackWhiteList) {
							FineBlack = false;
							new BlackWhiteListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}else {FineBlack = true;}
						
						// The same applies to the address lookup: disabled means already finished.
						if (glo.CntrLocalizzazione) {
							FineLocalizzazione=false;
							task3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}else {FineLocalizzazione = true;}
					}//chiudo il 2do ramo controllo caratteri
	        }
	    });//chiudo setOnClickListener che avvisa della pressione
	}//chiudo onCreate
	
	
	/**
	 * Single exit point for a search, called by every task when it completes. Each call tests all
	 * flags, so only the last task to finish passes the check.
	 */
	public class ResultsFinalizer {
	public void open() {
		// Uses & on Booleans, so every flag must be true; fattotutto makes the body run at most
		// once per search even if several tasks call it after the last flag turns true.
		if (FineBlack & Fine1 & Fine2 & FineLocalizzazione & fattotutto==false) {
			fattotutto=true;
			pDialog1.dismiss();
			buttonCopia.setVisibility(View.VISIBLE);
			ExportPdf.setVisibility(View.VISIBLE);
			targa.requestFocus();
			mCustomKeyboard.hideCustomKeyboard();
			//se tastiera attiva riapri PRIMA DI ALLARME
			if (glo.TastieraPrimoPiano&!Allarme) {
				targa.requestFocus();
				mCustomKeyboard.showCustomKeyboard( targa ) ;
			}
			if (glo.CntrSuona&Allarme){
				MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alert);
				// The player releases itself when the sound finishes, since nothing else keeps a
				// reference to it.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer m) { m.release(); } });
				mediaPlayer.start();
			}

			if (glo.CntrVibra&Allarme){
				Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				// Pattern in milliseconds: start at once, vibrate 500, pause 550, vibrate 600; the
				// repeat index -1 plays it once.
				long[] pattern = {0, 500, 550, 600};
				
				v.vibrate(pattern,-1);
			}


			// Guards the insert so one search is stored once, with the current date in dd/MM/yyyy
			// and time in HH:mm.
			if (DatiSalvatiDataBase==false) {
				DatiSalvatiDataBase = true;
				Date oggi  = Calendar.getInstance().getTime();
				SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy");
				String dataInserimento = formatoData.format(oggi);


				// All three HTML sections are joined with breaks as the stored result; sections
				// that were never filled add only an empty string.
				String rispostaTotale = rispostaDatiVeicoloHTML + "<br>" + rispostaSitoHTML + "<br>" + rispostaBlackHTML;


				ControlliDb controlmioDb3;
				controlmioDb3= new ControlliDb(getApplicationContext());
				controlmioDb3.open();
				// The plate is stored with an " Albania" suffix, an empty second value, date,
				// time, address and the combined HTML.
				controlmioDb3.insertControllo(targa1+" Albania", "",dataInserimento,new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime()),IndirizzoCompleto, rispostaTotale);
				controlmioDb3.close();

			}
		}
	}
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

	

	public class VehicleSearchTask extends AsyncTask<String,Void,String>{
		/**
		 * HTTP status of the last request, set in the background and read in onPostExecute; only
		 * 200 is parsed.
		 */
		int code=0;
		@Override
		protected String doInBackground(String... params) {
			// Form body in the urlencoded format declared below. The values are inserted as typed,
			// which the input filter limits to uppercase letters and digits.
			String parametriDaInviare = "registration="+targa1+"&vinNumber="+vin1;
			try {
				URL url = new URL("https://autorezervim.sgs.com/Booking/FindVehicle");
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setReadTimeout(5000);
				urlConnection.setConnectTimeout(5000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);

				// The headers copy those a browser sends with an AJAX call from the service's
				// booking page.
				urlConnection.addRequestProperty("Host", "autorezervim.sgs.com");
				urlConnection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:56.0) Gecko/20100101 Firefox/56.0");
				urlConnection.addRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
				urlConnection.addRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
				// Because Accept-Encoding is set by hand, HttpURLConnection does not decompress
				// the reply itself, so the code checks Content-Encoding and wraps the stream in
				// GZIPInputStream when needed.
				urlConnection.addRequestProperty("Accept-Encoding", "gzip");
				urlConnection.addRequestProperty("Referer", "https://autorezervim.sgs.com/Booking/Main");
				urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				urlConnection.addRequestProperty("X-Requested-With", "XMLHttpRequest");
				urlConnection.addRequestProperty("Connection", "keep-alive");


				OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
				out.write(parametriDaInviare);
				out.flush();
				out.close();
				// Reading the status code sends the request and waits for the reply before the
				// body stream is opened.
				code = urlConnection.getResponseCode();

				InputStream responseStream = null;

				final String contentEncoding = urlConnection.getContentEncoding();

				if ("gzip".equals(contentEncoding)) {
					responseStream = new GZIPInputStream(urlConnection.getInputStream());
				} else {
					responseStream = urlConnection.getInputStream();
				}

				InputStreamReader isr = new InputStreamReader(responseStream);

				// Reads one character at a time with the platform default charset until end of
				// stream.
				int data = isr.read();
				StringBuilder buildersitoWeb = new StringBuilder();

				while (data != -1) {
					char current = (char) data;
					buildersitoWeb.append(current);
					data = isr.read();
				}

				return buildersitoWeb.toString();

			}//Chiudo try
			catch (Exception e) {
				// Every failure, including a non-2xx status that makes getInputStream throw,
				// becomes this marker plus the exception text; onPostExecute looks for "GROSSO
				// ERRORE<".
				return ">GROSSO ERRORE<"+e;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// On a network failure both vehicle flags are set at once, since no translation step
			// will follow.
			if (result.indexOf("GROSSO ERRORE<",0) > -1) {
				Risposta.setVisibility(View.VISIBLE);
				Risposta.append(Html.fromHtml("<b><font color=#FF0000>Servizio non disponibile<br>"));
				Fine1 = true;
				Fine2 = true;
				new ResultsFinalizer().open();

			} else	{

				int IndexStop;
				// Removes all quotes and turns every closing brace into a comma, so each value,
				// nested ones included, ends at a comma. For example {"Year":2015} becomes
				// {Year:2015, and the reads below can stop at the next comma.
				result=result.replaceAll("[\"]","");
				result=result.replaceAll("[}]",",");

				if(code==200){

				String MarcaVeicolo = "",
						nome = "",
						cognome = "",
						VehicleId = "",
						registration = "",
						vinNumber = "",
						year = "",
						ModelloVeicolo = "",
						TipoVeicolo = "",
						NumeroPosti = "",
						TipoCombustibile = "",
						CilindrataVeicolo = "",
						Colore= "",
						CurrentBookingId="",
						Phone="",
						MobilePrefix="";
						
				
					// Each plain field follows one pattern: find "Key:", start after its length,
					// stop at the next comma. A missing key gives indexOf -1, so IndexStart is the
					// key length minus one and fails the greater-than check; for "VehicleId:" that
					// is -1+10=9, and 9 is not greater than 10.
					IndexStop = result.indexOf("VehicleId:");
					int IndexStart = IndexStop + 10;
					IndexStop = result.indexOf(",", IndexStart);
					if (IndexStart > 10 & IndexStop > IndexStart) {
						VehicleId = result.substring(IndexStart, IndexStop).trim().toUpperCase();
					}

					IndexStop = result.indexOf("Registration:");
					IndexStart = IndexStop + 13;
					IndexStop = result.indexOf(",", IndexStart);
					if (IndexStart > 13 & IndexStop > IndexStart) {
						registration = result.substring(IndexStart, IndexStop).trim().toUpperCase();
					}

					IndexStop = result.indexOf("VinNumber:");
					IndexStart = IndexStop + 10;
					IndexStop = result.indexOf(",", IndexStart);
					if (IndexStart > 10 & IndexStop > IndexStart) {
						vinNumber= result.substring(IndexStart, IndexStop).trim().toUpperCase();
					}

					IndexStop = result.indexOf("Year:");
					IndexStart = IndexStop + 5;
					IndexStop = result.indexOf(",", IndexStart);
					if (IndexStart > 5 & IndexStop > IndexStart) {
						year = result.substring(IndexStart, IndexStop).trim().toUpperCase();
					}

					IndexStop = result.indexOf("CertificateExpiry:");
					IndexStart = IndexStop + 18;
					IndexStop = result.indexOf(",", IndexStart);

					IndexStop = result.indexOf("EngineSize:");
					IndexStart = IndexStop + 11;
					IndexStop = result.indexOf(",", IndexStart);
					if (IndexStart > 11 & IndexStop > IndexStart) {
						CilindrataVeicolo = result.substring(IndexStart, IndexStop).trim().toUpperCase();
					}

					IndexStop = result.indexOf("PassengerQuantity:");
					IndexStart = IndexStop + 18;
					IndexStop = result.indexOf(",", IndexStart);
					if (IndexStart > 18 & IndexStop > IndexStart) {
						NumeroPosti = result.substring(IndexStart, IndexStop).trim().toUpperCase();
					}

					IndexStop = result.indexOf("CurrentBookingId:");
					IndexStart = IndexStop + 17;
					IndexStop = result.indexOf(",", IndexStart);
					if (IndexStart > 17 & IndexStop > IndexStart) {
						CurrentBookingId = result.substring(IndexStart, IndexStop).trim().toUpperCase();
					}

					IndexStop = result.indexOf("Phone:");
					IndexStart = IndexStop + 6;
					IndexStop = result.indexOf(",", IndexStart);
					// A JSON null arrives as the text null, which is uppercased to NULL here and
					// then blanked, so it is not shown as a phone number.
					if (IndexStart > 6 & IndexStop > IndexStart) {

						Phone = result.substring(IndexStart, IndexStop).trim().toUpperCase();
						if (Phone.equals("NULL")) {Phone="";}
					}

					IndexStop = result.indexOf("MobilePrefix:");
					IndexStart = IndexStop + 13;
					IndexStop = result.indexOf(",", IndexStart);
					if (IndexStart > 13 & IndexStop > IndexStart) {
						MobilePrefix = result.substring(IndexStart, IndexStop).trim().toUpperCase();
						if (MobilePrefix.equals("NULL")) {MobilePrefix="";}
					}

					IndexStop = result.indexOf("Forename:");
					IndexStart = IndexStop + 9;
					IndexStop = result.indexOf(",", IndexStart);
					if (IndexStart > 9 & IndexStop > IndexStart) {
						nome = result.substring(IndexStart, IndexStop).trim().toUpperCase();
					}

					IndexStop = result.indexOf("Surname:");
					IndexStart = IndexStop + 8;
					IndexStop = result.indexOf(",", IndexStart);
					if (IndexStart > 8 & IndexStop > IndexStart) {
						cognome = result.substring(IndexStart, IndexStop).trim().toUpperCase();
					}

					// Make is a nested object, so its text is cut from "Make:" up to the next
					// "Model" and its Name read inside. A reply with Make:{Id:3,Name:FIAT},Model
					// gives the temp text {ID:3,NAME:FIAT,, and the brand FIAT.
					IndexStop = result.indexOf("Make:");
					IndexStart = IndexStop + 5;
					IndexStop = result.indexOf("Model", IndexStart);
					if (IndexStart > 5 & IndexStop > IndexStart) {
						String temp = result.substring(IndexStart, IndexStop).trim().toUpperCase();
						int IndexStopFinale = temp.indexOf("NAME:") + 5;
						int IndexStartFinale = temp.indexOf(",", IndexStopFinale);
						if (IndexStopFinale > 5 && IndexStartFinale > IndexStopFinale) {
							MarcaVeicolo = temp.substring(IndexStopFinale, IndexStartFinale).trim().toUpperCase();
						}
					}

					// Model, TaxClass, FuelType and Colour use the same nested read. Each ends at
					// the key the reply is expected to place next (TaxClass, FuelType,
					// CertificateExpiryString, Make), so if the service reorders its keys these
					// fields come out empty.
					IndexStop = result.indexOf("Model:");
					IndexStart = IndexStop + 6;
					IndexStop = result.indexOf("TaxClass", IndexStart);
					if (IndexStart > 6 & IndexStop > IndexStart) {
						String temp = result.substring(IndexStart, IndexStop).trim().toUpperCase();
						int IndexStopFinale = temp.indexOf("NAME:") + 5;
						int IndexStartFinale = temp.indexOf(",", IndexStopFinale);
						if (IndexStopFinale > 5 && IndexStartFinale > IndexStopFinale) {
							ModelloVeicolo = temp.substring(IndexStopFinale, IndexStartFinale).trim().toUpperCase();
						}
					}

					IndexStop = result.indexOf("FuelType:");
					IndexStart = IndexStop + 9;
					IndexStop = result.indexOf("CertificateExpiryString", IndexStart);
					if (IndexStart > 9 & IndexStop > IndexStart) {
						String temp = result.substring(IndexStart, IndexStop).trim().toUpperCase();
						int IndexStopFinale = temp.indexOf("NAME:") + 5;
						int IndexStartFinale = temp.indexOf(",", IndexStopFinale);
						if (IndexStopFinale > 5 && IndexStartFinale > IndexStopFinale) {
							TipoCombustibile = temp.substring(IndexStopFinale, IndexStartFinale).trim().toUpperCase();
						}
					}

					IndexStop = result.indexOf("TaxClass:");
					IndexStart = IndexStop + 9;
					IndexStop = result.indexOf("FuelType", IndexStart);
					if (IndexStart > 9 & IndexStop > IndexStart) {
						String temp = result.substring(IndexStart, IndexStop).trim().toUpperCase();
						int IndexStopFinale = temp.indexOf("NAME:") + 5;
						int IndexStartFinale = temp.indexOf(",", IndexStopFinale);
						if (IndexStopFinale > 5 && IndexStartFinale > IndexStopFinale) {
							TipoVeicolo = temp.substring(IndexStopFinale, IndexStartFinale).trim().toUpperCase();
						}
					}

					IndexStop = result.indexOf("Colour:");
					IndexStart = IndexStop + 7;
					IndexStop = result.indexOf("Make", IndexStart);
					if (IndexStart > 7 & IndexStop > IndexStart) {
						String temp = result.substring(IndexStart, IndexStop).trim().toUpperCase();
						int IndexStopFinale = temp.indexOf("NAME:") + 5;
						int IndexStartFinale = temp.indexOf(",", IndexStopFinale);
						if (IndexStopFinale > 5 && IndexStartFinale > IndexStopFinale) {
							Colore = temp.substring(IndexStopFinale, IndexStartFinale).trim().toUpperCase();
						}
					}

					// Stored in the static field so TranslateExpiryTask can rewrite it and the
					// finalizer's record can show it.
					IndexStop = result.indexOf("CertificateExpiryString:");
					IndexStart = IndexStop + 24;
					IndexStop = result.indexOf(",", IndexStart);
					if (IndexStart > 24 & IndexStop > IndexStart) {
						CertificateExpiryString = result.substring(IndexStart, IndexStop).trim().toUpperCase();
					}
					//////------------STAMPO								
					if (registration.equals("")) {
						Risposta.setVisibility(View.VISIBLE);
						Risposta.append(Html.fromHtml("<b><font color=#FF0000>Nessuna dato trovato<br>"));
						Fine1 = true;
						Fine2 = true;
						new ResultsFinalizer().open();
						return;

					}
					
					
					rispostaDatiVeicolo.setVisibility(View.VISIBLE);
					rispostaDatiVeicolo.setText(Html.fromHtml("<b><big><font color=#808000>DATI VEICOLO</font>"));
					// The HTML copy uses its own markup for iText's HTMLWorker, while the
					// on-screen text goes through Html.fromHtml.
					rispostaDatiVeicoloHTML=rispostaDatiVeicoloHTML+"<br><font size 4 color=#808000><b>DATI VEICOLO</b></font>";

					if (MarcaVeicolo != "") {
						rispostaDatiVeicolo.append(Html.fromHtml("<br></b>Marca: <b>"+MarcaVeicolo));
						rispostaDatiVeicoloHTML=rispostaDatiVeicoloHTML+"<br>Marca: "+MarcaVeicolo;
						
					}

					if (ModelloVeicolo != "") {
						rispostaDatiVeicolo.append(Html.fromHtml("<br></b>Modello: <b>"+ModelloVeicolo));
						rispostaDatiVeicoloHTML=rispostaDatiVeicoloHTML+"<br>Modello: "+ModelloVeicolo;
						
					}

					if (vinNumber != "") {
						rispostaDatiVeicolo.append(Html.fromHtml("<br></b>Telaio: <b>"+vinNumber));
						rispostaDatiVeicoloHTML=rispostaDatiVeicoloHTML+"<br>Telaio: "+vinNumber;
						
					}

					if (registration != "") {
						rispostaDatiVeicolo.append(Html.fromHtml("<br></b>Targa: <b>"+registration));
						rispostaDatiVeicoloHTML=rispostaDatiVeicoloHTML+"<br>Targa: "+registration;
						
					}

					if (VehicleId != "") {
						rispostaDatiVeicolo.append(Html.fromHtml("<br></b>ID Veicolo: <b>"+VehicleId));
						rispostaDatiVeicoloHTML=rispostaDatiVeicoloHTML+"<br>VehicleId: "+VehicleId;
						
					}

					if (TipoVeicolo != "") {
						rispostaDatiVeicolo.append(Html.fromHtml("<br></b>Tipo Veicolo: <b>"+TipoVeicolo));
						rispostaDatiVeicoloHTML=rispostaDatiVeicoloHTML+"<br>Tipo Veicolo: "+TipoVeicolo;
						
					}

					if (NumeroPosti != "") {
						rispostaDatiVeicolo.append(Html.fromHtml("<br></b>Numero posti: <b>"+NumeroPosti));
						rispostaDatiVeicoloHTML=rispostaDatiVeicoloHTML+"<br>Numero posti: "+NumeroPosti;
						
					}

					if (year != "") {
						rispostaDatiVeicolo.append(Html.fromHtml("<br></b>Anno: <b>" + year));
						rispostaDatiVeicoloHTML=rispostaDatiVeicoloHTML+"<br>Anno: "+year;
						
					}

					if (TipoCombustibile != "") {
						rispostaDatiVeicolo.append(Html.fromHtml("<br></b>Carburante: <b>"+TipoCombustibile));
						rispostaDatiVeicoloHTML=rispostaDatiVeicoloHTML+"<br>Carburante: "+TipoCombustibile;
						
					}

					if (CilindrataVeicolo != "") {
						rispostaDatiVeicolo.append(Html.fromHtml("<br></b>Cilindrata: <b>"+CilindrataVeicolo));
						rispostaDatiVeicoloHTML=rispostaDatiVeicoloHTML+"<br>Cilindrata: "+CilindrataVeicolo;
						
					}

					if (Colore != "") {
						rispostaDatiVeicolo.append(Html.fromHtml("<br></b>Colore: <b>"+Colore));
						rispostaDatiVeicoloHTML=rispostaDatiVeicoloHTML+"<br>Colore: "+Colore;
						
					}

					if (CurrentBookingId != "") {
						rispostaDatiVeicolo.append(Html.fromHtml("<br></b>ID di prenotazione: <b>"+CurrentBookingId));
						rispostaDatiVeicoloHTML=rispostaDatiVeicoloHTML+"<br>ID di prenotazione: "+CurrentBookingId;
						
					}

					if (Phone != "") {
						rispostaDatiVeicolo.append(Html.fromHtml("<br></b>Numero Cellulare: <b>"+Phone));
						rispostaDatiVeicoloHTML=rispostaDatiVeicoloHTML+"<br>Numero Cellulare: "+Phone;
						
					}

					if (MobilePrefix != "") {
						rispostaDatiVeicolo.append(Html.fromHtml("<br></b>Prefisso Cellulare: <b>"+MobilePrefix));
						rispostaDatiVeicoloHTML=rispostaDatiVeicoloHTML+"<br>Prefisso Cellulare: "+MobilePrefix;
						
					}


					// Keeps only the uppercase letters of the expiry text, leaving the month word:
					// "12 JUNE 2024" gives "JUNE". Fine2 stays false until the translation
					// finishes. With no expiry text Fine2 is done at once.
					if (!CertificateExpiryString.equals("")) {
						Fine2=false;
						new TranslateExpiryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,CertificateExpiryString.replaceAll("[^A-Z]", ""));
					}else{Fine2=true;}

				}else{
					// With any status other than 200, only the notice is shown and no translation
					// is chained.
					Risposta.setVisibility(View.VISIBLE);
					Risposta.append(Html.fromHtml("<b><font color=#FF0000>Servizio non disponibile<br>"));
					Fine2=true;
				}
				// Reached by both the 200 and the non-200 paths; the vehicle step is done, and
				// Fine2 decides whether the finalizer must still wait.
				Fine1=true;
				new ResultsFinalizer().open();
			}
		}
	}

	/**
	 * Translates the English month word to Italian with a public translation API, maps the Italian
	 * month name to its number, and shows the inspection as valid or expired.
	 */
	public class TranslateExpiryTask extends AsyncTask<String,Void,String>{
		String DatoOriginale="";

		@Override
		protected String doInBackground(String... params) {
			// The untranslated word is kept so it can be replaced inside CertificateExpiryString
			// afterwards.
			DatoOriginale=params[0];
			StringBuilder builderInput;
			try{
				// The word is lowercased and URL-encoded; langpair en|it is written with the bar
				// already encoded as %7C.
				URL url = new URL("https://api.mymemory.translated.net/get?q="+ URLEncoder.encode(params[0].toLowerCase(), "utf-8") +"&langpair=en%7Cit");
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setReadTimeout(3000);
				urlConnection.setConnectTimeout(3000);
				urlConnection.setRequestProperty("Host", "api.mymemory.translated.net");
				urlConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; rv:56.0) Gecko/20100101 Firefox/56.0");
				urlConnection.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				urlConnection.setRequestProperty("Accept-Language", "it-IT,it;q=0.8,en-US;q=0.5,en;q=0.3");
				urlConnection.setRequestProperty("Accept-Encoding", "gzip");
				urlConnection.setRequestProperty("Connection", "keep-alive");
				urlConnection.setRequestProperty("Upgrade-Insecure-Requests", "1");
				InputStreamReader isr;


				final String contentEncoding = urlConnection.getContentEncoding();
				if ("gzip".equals(contentEncoding)) {
					isr = new InputStreamReader(new GZIPInputStream(urlConnection.getInputStream()));
				} else {
					isr = new InputStreamReader(urlConnection.getInputStream());
				}
				int data=isr.read();
				builderInput = new StringBuilder();
				while(data!=-1){
					char current=(char)data;
					builderInput.append(current);
					data=isr.read();
				}
				return builderInput.toString();
			}
			catch(Exception e){
				return ">GROSSO ERRORE<"+e;

			}
		}

		@Override
	protected void onPostExecute(String result) {
			// If the translation request fails, the raw expiry text is shown without a valid or
			// expired verdict, and Fine2 is still set so the search can finish.
			if (result.indexOf("GROSSO ERRORE<",0) > -1) {
				rispostaWeb.setVisibility(View.VISIBLE);
				rispostaWeb.setText(Html.fromHtml("<b><big><font color=#808000>REVISIONE</font>"));
				rispostaSitoHTML=rispostaSitoHTML+"<br><font size 4 color=#808000><b>REVISIONE</b></font>";

				rispostaWeb.append(Html.fromHtml("<br></b>Scadenza Revisione: <b>" + CertificateExpiryString));
				rispostaSitoHTML =rispostaSitoHTML+ "<br>Scadenza Revisione: " + CertificateExpiryString+"</font>";
				Fine2 = true;
				new ResultsFinalizer().open();
			}else	{

					// An untouched copy is kept for the fallback branches, because the month
					// mapping rewrites the shared field.
					String salvavoltadata=CertificateExpiryString;
					try{
						JSONObject json = new JSONObject(result);
						// The translation sits in responseData.translatedText and is uppercased to
						// match the month names below.
						result = json.getJSONObject("responseData").getString("translatedText").toUpperCase();
					if(result!=""){
						// Replaces the English word with the month number between slashes: for "12
						// JUNE 2024", GIUGNO turns "JUNE" into "/06/", giving "12 /06/ 2024". If
						// no name matches, the text is left as it was.
						if (result.equals("GENNAIO")) {CertificateExpiryString=CertificateExpiryString.replace(DatoOriginale, "/01/").trim();}
						if (result.equals("FEBBRAIO")) {CertificateExpiryString=CertificateExpiryString.replace(DatoOriginale, "/02/").trim();}
						if (result.equals("MARZO")) {CertificateExpiryString=CertificateExpiryString.replace(DatoOriginale, "/03/").trim();}
						if (result.equals("APRILE")) {CertificateExpiryString=CertificateExpiryString.replace(DatoOriginale, "/04/").trim();}
						if (result.equals("MAGGIO")) {CertificateExpiryString=CertificateExpiryString.replace(DatoOriginale, "/05/").trim();}
						if (result.equals("GIUGNO")) {CertificateExpiryString=CertificateExpiryString.replace(DatoOriginale, "/06/").trim();}
						if (result.equals("LUGLIO")) {CertificateExpiryString=CertificateExpiryString.replace(DatoOriginale, "/07/").trim();}
						if (result.equals("AGOSTO")) {CertificateExpiryString=CertificateExpiryString.replace(DatoOriginale, "/08/").trim();}
						if (result.equals("SETTEMBRE")) {CertificateExpiryString=CertificateExpiryString.replace(DatoOriginale, "/09/").trim();}
						if (result.equals("OTTOBRE")) {CertificateExpiryString=CertificateExpiryString.replace(DatoOriginale, "/10/").trim();}
						if (result.equals("NOVEMBRE")) {CertificateExpiryString=CertificateExpiryString.replace(DatoOriginale, "/11/").trim();}
						if (result.equals("DICEMBRE")) {CertificateExpiryString=CertificateExpiryString.replace(DatoOriginale, "/12/").trim();}	

						// Removing spaces finishes the example as "12/06/2024".
						CertificateExpiryString=CertificateExpiryString.replaceAll("[ ]","");

						Boolean Scaduta = false;
						// When the check on d_2 returns false, the inspection counts as expired
						// and Allarme is raised, so the finalizer plays the alert sound or
						// vibration if enabled.
						if (!new d_2().DataMaggioreUgualeOggi(CertificateExpiryString)) {
							Scaduta = true;
							Allarme = true;
						}
						String ColoreControllo = "<font color=#00B600>";
						String TestoControllo = "REVISIONE VALIDA";
						if (Scaduta) {
							TestoControllo = "REVISIONE SCADUTA";
							ColoreControllo = "<font color=#FF0000>";
						}
						rispostaWeb.setVisibility(View.VISIBLE);
						rispostaWeb.setText(Html.fromHtml("<b><big><font color=#808000>REVISIONE</font>"));
						rispostaSitoHTML=rispostaSitoHTML+"<br><font size 4 color=#808000><b>REVISIONE</b></font>";
						
						rispostaWeb.append(Html.fromHtml("<br><b>"+ColoreControllo + TestoControllo));
						rispostaSitoHTML=rispostaSitoHTML+"<br>"+ColoreControllo + TestoControllo+"</font>";
						rispostaWeb.append(Html.fromHtml("<br></b>Scadenza Revisione: <b>" + ColoreControllo + CertificateExpiryString));
						rispostaSitoHTML=rispostaSitoHTML+ "<br>Scadenza Revisione: " + ColoreControllo + CertificateExpiryString+"</font>";

					}
					else{
						rispostaWeb.setVisibility(View.VISIBLE);
						rispostaWeb.setText(Html.fromHtml("<b><big><font color=#808000>REVISIONE</font>"));
						rispostaSitoHTML=rispostaSitoHTML+"<br><font size 4 color=#808000><b>REVISIONE</b></font>";

						rispostaWeb.append(Html.fromHtml("<br></b>Scadenza Revisione: <b>" + salvavoltadata));
						rispostaSitoHTML = rispostaSitoHTML + "<br>Scadenza Revisione: " + salvavoltadata + "</font>";
					}
					Fine2 = true;
					new ResultsFinalizer().open();
					}
					catch(Exception e){
						rispostaWeb.setVisibility(View.VISIBLE);
						rispostaWeb.setText(Html.fromHtml("<b><big><font color=#808000>REVISIONE</font>"));
						rispostaSitoHTML=rispostaSitoHTML+"<br><font size 4 color=#808000><b>REVISIONE</b></font>";

						rispostaWeb.append(Html.fromHtml("<br></b>Scadenza Revisione: <b>" + salvavoltadata));
						rispostaSitoHTML =rispostaSitoHTML+ "<br>Scadenza Revisione: " + salvavoltadata+"</font>";
						Fine2 = true;
						new ResultsFinalizer().open();
					}

				}
	}
	}

	/**
	 * Turns the last known coordinates into a street address in the background; the result goes
	 * only into the static IndirizzoCompleto field.
	 */
	public class LocationLookupTask extends AsyncTask<String,Void,String>{

		@Override
		protected String doInBackground(String... params) {
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> indirizzi = null;

			try {
				// indirizzo dalle ultime coordinate note
				indirizzi = geocoder.getFromLocation(Web_Esteri_Albania.Latitudine, Web_Esteri_Albania.Longitidine, 1);
			} catch (IOException e1) {
			}

			// salva l'indirizzo completo
			if (indirizzi != null && indirizzi.size() > 0) {
				// Only the first address line is kept.
				IndirizzoCompleto = indirizzi.get(0).getAddressLine(0);

			}
			return null;
		}

	@Override
	protected void onPostExecute(String result) {
		// The flag is set whether or not an address was found, so a failed lookup never blocks
		// finalization.
		FineLocalizzazione = true;
		new ResultsFinalizer().open();

	}

	}

	/**
	 * Queries the remote black/white list for the current plate and the configured agency name,
	 * then shows every returned entry and raises Allarme on a black-list hit.
	 */
	public class BlackWhiteListTask extends AsyncTask<String,Void,String>{


		protected String doInBackground(String... params) {

			String urlhttp="";
			// 5000 ms for both connect and socket read, through the Apache HttpClient parameters.
			int timeout = 5000;
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			String result="";
			try{
				// Both the plate and the agency name from Configurazione are URL-encoded as query
				// parameters.
				urlhttp ="https://bwlist-server.example/info/targafast/targafreeBWcercaSingolo.php?doc="
						+URLEncoder.encode(targa1,"UTF-8")
						+"&NomeEnte="
						+URLEncoder.encode(glo.BWlistNomeEnte,"UTF-8");

				HttpResponse response = httpclient.execute(new HttpGet(urlhttp));

				result= EntityUtils.toString(response.getEntity());
			}catch (ClientProtocolException e) {
				// Both catch blocks return the same marker text that onPostExecute checks for.
				return ">GROSSO ERRORE< "+e.toString();
			}catch (Exception e){
				return ">GROSSO ERRORE< "+e.toString();

			}

			return result;
		}

	@Override
	protected void onPostExecute(String result) {
	if (result.indexOf("GROSSO ERRORE<",0) >= 0) {
		Risposta.setVisibility(View.VISIBLE);
		Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=#FF0000>Errore Server<br>"));
	FineBlack = true;
		new ResultsFinalizer().open();
	}else {
		String RispostaServer = "",
				DataInserimento = "";
		
		String NomeEnte1 = "",
		     Note="",
		     Tutti="",
				FlagBlack="",
				FlagWhite="";

		int numeroInsRicevuti=-1,ciclo,indexoriginaleStop=0,indexoiginaleStart=0;


		// Reads the entry count between ">INSERIMENTI TROVATI:" and the next "<br>"; for example
		// ">INSERIMENTI TROVATI: 2<br>" gives 2.
		int IndexStop=result.indexOf(">INSERIMENTI TROVATI:",0);
		int IndexStart=IndexStop+21;
		IndexStop=result.indexOf("<br>",IndexStart);
		if(IndexStart>21&IndexStop>IndexStart){RispostaServer=result.substring(IndexStart,IndexStop).trim();}

		// If the count is missing or not a number, it stays -1 and is reported as a server error.
		try{numeroInsRicevuti=Integer.parseInt(RispostaServer);}catch(Exception e){}
		if(numeroInsRicevuti==-1){
			Risposta.setVisibility(View.VISIBLE);
			Risposta.append(Html.fromHtml("<small>Black & White List: <b><font color=#FF0000>Errore Server<br>"));
			FineBlack = true;
			new ResultsFinalizer().open();
		}else{
			rispostaBlack.setVisibility(View.VISIBLE);
			// A count of zero gives the green "no report" section, and the list step is done.
			if (numeroInsRicevuti == 0) {
				rispostaBlack.setText(Html.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font><small><b><br><font color=#00C000>NESSUNA SEGNALAZIONE"));
				rispostaBlackHTML=rispostaBlackHTML+"<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";
				rispostaBlackHTML=rispostaBlackHTML+"<br><font color=#00C000>NESSUNA SEGNALAZIONE</font>";
				FineBlack = true;
				new ResultsFinalizer().open();
			}else{
				rispostaBlack.setText(Html.fromHtml("<b><big><font color=#808000>BLACK & WHITE LIST</font>"));
				rispostaBlackHTML=rispostaBlackHTML+"<br><font size=4 color=#808000><b>BLACK & WHITE LIST</b></font>";
				// Runs once per reported entry. The search start indexoiginaleStart moves past
				// each entry's "Tutti:" line, so each pass reads the next entry in order: date,
				// white flag, black flag, note, agency name, then Tutti.
				for (ciclo = 1; ciclo<numeroInsRicevuti+1; ciclo++) {
					IndexStop=result.indexOf("<br>Data Inserimento:",indexoiginaleStart);
					IndexStart=IndexStop+21;
					IndexStop=result.indexOf("<br>",IndexStart);
					// Fields not found are blanked, so one entry's date, flags or note never carry
					// over to the next.
					if(IndexStart>21&IndexStop>IndexStart){DataInserimento=result.substring(IndexStart,IndexStop).trim();}else{DataInserimento="";}

					IndexStop=result.indexOf("<br>Flag White:",IndexStart);
					IndexStart=IndexStop+15;
					IndexStop=result.indexOf("<br>",IndexStart);
					if(IndexStart>15&IndexStop>IndexStart){FlagWhite=result.substring(IndexStart,IndexStop).trim();}else{FlagWhite="";}

					IndexStop=result.indexOf("<br>Flag Black:",IndexStart);
					IndexStart=IndexStop+15;
					IndexStop=result.indexOf("<br>",IndexStart);
					if(IndexStart>15&IndexStop>IndexStart){FlagBlack=result.substring(IndexStart,IndexStop).trim();}else{FlagBlack="";}

					IndexStop=result.indexOf("Note:",IndexStart);
					IndexStart=IndexStop+5;
					IndexStop=result.indexOf("<br>",IndexStart);
					if(IndexStart>5&IndexStop>IndexStart){Note=result.substring(IndexStart,IndexStop).trim();}else{Note="";}

					IndexStop=result.indexOf("Nome Ente:",IndexStart);
					IndexStart=IndexStop+10;
					IndexStop=result.indexOf("<br>",IndexStart);
					if(IndexStart>10&IndexStop>IndexStart){NomeEnte1=result.substring(IndexStart,IndexStop).trim();}

					// The end of the Tutti line becomes the starting point for the next entry's
					// search.
					indexoriginaleStop=result.indexOf("<br>Tutti:",IndexStart);
					indexoiginaleStart=indexoriginaleStop+10;
					indexoriginaleStop=result.indexOf("<br>",indexoiginaleStart);
					if(indexoiginaleStart>10&indexoriginaleStop>indexoiginaleStart){Tutti=result.substring(indexoiginaleStart,indexoriginaleStop).trim();}

					// Entries are numbered only when there is more than one.
					if (numeroInsRicevuti>1) {
						rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#69981E>Dato n°"+ciclo+"<big>"));
						rispostaBlackHTML=rispostaBlackHTML+"<br><font size 3 color=#69981E>Dato n°"+ciclo+"</font>";

					}
					
					
					// The flags compare against the text "1"; an entry can be listed as both white
					// and black, and each one present gets its own block.
					if (FlagWhite.equals("1")){
						rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#32AFF8>PRESENTE IN WHITE LIST<big>"));
						rispostaBlackHTML=rispostaBlackHTML+"<br><font size 3 color=#32AFF8>PRESENTE IN WHITE LIST</font>";
						if (Note != "") {
							rispostaBlack.append(Html.fromHtml("<br></b>Note: <b>" + Note));
							rispostaBlackHTML=rispostaBlackHTML+"<br>Note: "+ Note;
						}
						if (DataInserimento != "") {
							rispostaBlack.append(Html.fromHtml("<br></b>Data Registrazione: <b>" + DataInserimento));
							rispostaBlackHTML=rispostaBlackHTML+"<br>Data Registrazione: "+ DataInserimento;
						}
					}

					if (FlagBlack.equals("1")){
						rispostaBlack.append(Html.fromHtml("<b><small><br><font color=#FF0000>PRESENTE IN BLACK LIST<big>"));
						rispostaBlackHTML=rispostaBlackHTML+"<br><font size 3 color=#FF0000>PRESENTE IN BLACK LIST</font>";
						if (Note != "") {
							rispostaBlack.append(Html.fromHtml("<br></b>Note: <b>" + Note));
							rispostaBlackHTML=rispostaBlackHTML+"<br>Note: "+ Note;
						}
						if (DataInserimento != "") {
							rispostaBlack.append(Html.fromHtml("<br></b>Data Registrazione: <b>" + DataInserimento));
							rispostaBlackHTML=rispostaBlackHTML+"<br>Data Registrazione: "+ DataInserimento;
						}
						// Any black-list entry raises the alarm used by the finalizer.
						Allarme = true;
					}
					
					
				}

				// Set after the loop, so the finalizer sees the list as done only after every
				// entry has been added.
				FineBlack = true;
				new ResultsFinalizer().open();

			}
		}
	}}
	}

	@Override
	public void onLocationChanged(Location location) {
		 // Coordinates are updated only when location lookup is enabled; LocationLookupTask reads
		 // them at search time.
		 if (glo.CntrLocalizzazione){
		 Latitudine = location.getLatitude();
		 Longitidine = location.getLongitude();
			
		 }
		
		
	}


	@Override
	public void onProviderEnabled(String provider) {
		
		
	}


	@Override
	public void onProviderDisabled(String provider) {
		// If a provider is switched off while lookup is enabled, the system location settings
		// screen is opened.
		if (glo.CntrLocalizzazione){
		
		Intent intent = new Intent (Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		 startActivity (intent);
		
		}
		
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
		
	}
	
	@Override
	protected void onResume() {    	
	    super.onResume();
	    // Coordinates are reset on every resume and then filled from live updates or the last
	    // network fix.
	    if (glo.CntrLocalizzazione){
    	Latitudine=0.0;
		Longitidine=0.0;
	    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	   // Without fine-location permission the method returns here: locationManager is set, but no
	   // updates are requested.
	   if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
	   List<String> providers = locationManager.getAllProviders();           
	   if (providers.contains(LocationManager.GPS_PROVIDER)) {
		   // Asks for every update (0 ms, 0 m) from GPS and from network, where each exists;
		   // onPause and the back press remove them.
		   locationManager.requestLocationUpdates(
		   		LocationManager.GPS_PROVIDER, 0, 0, this);
		}
	   if (providers.contains(LocationManager.NETWORK_PROVIDER)){
	       locationManager.requestLocationUpdates(
            LocationManager.NETWORK_PROVIDER, 0, 0, this);
	   }
	   // Seeds the coordinates from the last network fix so a search right after resume can still
	   // geocode.
	   Location lastfix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
       if (lastfix != null) {
	     onLocationChanged(lastfix);
	   }
	   

	    }else {
			// With lookup disabled, any earlier registration is removed; locationManager may still
			// be null here, so the exception is swallowed.
			try {
				locationManager.removeUpdates(this);
			}catch (Exception e){}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops location updates whenever the activity leaves the foreground; onResume registers
		// them again.
		try {locationManager.removeUpdates(this);} catch (Exception e) {}
	}
	
}
