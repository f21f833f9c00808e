/*
 * Presents a search screen over a local database of vehicle checks, opened through ControlliDb,
 * where a spinner picks the operation and custom on-screen keyboards fill a plate field or a date
 * field. A search swaps the form for a result list whose rows, built as HTML and shown by
 * ControlliAdapter, can be copied, deleted, or saved and shared as a PDF. Other modes export
 * matching rows to a CSV file or wipe the database. The selected spinner text is the switch read
 * by the click handlers, the adapter and both PDF methods, so those strings must match exactly.
 * Row actions depend on fields set earlier: testoPDF and the PDF flags before generatePDF and
 * CondividiPDF run, and the row id before a delete is confirmed.
 */
package com.calmevio.targafree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import au.com.bytecode.opencsv.CSVWriter;

import com.itextpdf.text.Document;
import com.itextpdf.text.html.simpleparser.HTMLWorker;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity alternates two screens in one view tree, switched only by visibility changes: the
 * form (spinner, fields, Ricerca, Export, Cancella) and the results (list and menu button).
 */
public class Web1_B extends Activity{

	EditText targaVeicolo, dataControllo;
	 CustomKeyboard mCustomKeyboard, salvaCustomKeyboard;
	 Button Ricerca, Cancella, Export, menu;
	/**
	 * Set by the text watchers of both fields and never cleared; until it is set, back closes the
	 * activity without checking the keyboards.
	 */
	boolean Avvio=false;
	    /**
	     * Trimmed field values kept from the last search; dataControllo1 also builds the PDF file
	     * name.
	     */
	    String targaVeicolo1, dataControllo1;
	EditText rispostaErrore;
	ListView listView;
	 Toast toast;
	ControlliAdapter adapterListView;
	 /**
	  * posizioneDeleteGlobal and numeroIDglobal carry the clicked row's list index and database id
	  * from the item click to the confirm button of its dialog.
	  */
	 int posizioneDeleteGlobal, targheTotaliTrovate;
	 String numeroIDglobal;
	 TextView textView1;
	 Spinner tipoOperazione;
	 ProgressDialog pDialog1;
	 /**
	  * HTML of the row last picked for the PDF; generatePDF appends it below the headings.
	  */
	 String testoPDF;
	 /**
	  * FlagFilePDFcreato records that a PDF of testoPDF was written since the last search.
	  * flagCondividi tells generatePDF to share right after writing. flagMenu is set by each
	  * search and cleared by the menu button; while it is set, back acts as the menu button.
	  */
	 boolean FlagFilePDFcreato=false, flagCondividi=false, flagMenu;


	Configurazione glo = new Configurazione();
	 /**
	  * Final reference to the activity so the anonymous listeners can build dialogs with it.
	  */
	 final Context context = this;

	 /**
	  * Shares the PDF written by generatePDF for the current mode. The file name is rebuilt here
	  * with the same rules as in generatePDF, so both must change together or the file will not be
	  * found.
	  */
	 private void CondividiPDF(){


		 String nomeCompletoPDF="";
		 if(tipoOperazione.getSelectedItem().toString().equals("RICERCA PER DATA CONTROLLO")){
		 // Slashes in the date are replaced because they would act as path separators; a date
		 // typed as dd/mm/yyyy gives Cronologia_data_dd-mm-yyyy.pdf.
		 nomeCompletoPDF = "Cronologia_data_"+dataControllo1.replaceAll("/","-") + ".pdf";

			 }
		 if(tipoOperazione.getSelectedItem().toString().equals("RICERCA")){
			 nomeCompletoPDF = "Cronologia_Controlli_" + "." + "pdf";

		 }





		 File pdfFolder = new  CartellaPdf().Directory(this);


		 File finalPdf = new File(pdfFolder + "/"+ nomeCompletoPDF);

		 if(finalPdf.exists()) {

			 Intent send;

			 // From Android 7 a file URI handed to another app raises an exception, so a content
			 // URI is used instead. The authority packageName + ".provider" must match the
			 // FileProvider declared in the manifest, and the read grant lets the receiving app
			 // open the file.
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				 send = new Intent(Intent.ACTION_SEND);


				 Uri FileUri = FileProvider.getUriForFile(context,
						 context.getPackageName() + ".provider",
						 finalPdf);

				 send.setType("application/pdf");
				 send.putExtra(Intent.EXTRA_STREAM, FileUri);
				 send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				 send = Intent.createChooser(send, "Condividi");
				 send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			 } else {

				 // Older versions accept a plain file URI, so no provider and no grant are needed.
				 send = new Intent(Intent.ACTION_SEND);

				 Uri FileUri1 = Uri.fromFile(finalPdf);

				 send.setType("application/pdf");
				 send.putExtra(Intent.EXTRA_STREAM, FileUri1);


				 String subject = "Condividi";

				 send = Intent.createChooser(send, subject);

			 }

			 startActivity(send);

		 } else{

			 Toast.makeText(getApplicationContext(), "FILE "+".pdf non trovato", Toast.LENGTH_LONG).show();
			 // Clearing the flag makes the next share write the file again instead of looking for
			 // it here.
			 FlagFilePDFcreato = false;
		 }
	 }

	/**
	 * Writes testoPDF under a title and a mode line into a PDF in the folder returned by
	 * CartellaPdf. It uses the same mode-based name as CondividiPDF so the share step can find the
	 * file; testoPDF must already hold the row HTML.
	 */
	private void generatePDF() {

		String nomeCompletoPDF="";
		if(tipoOperazione.getSelectedItem().toString().equals("RICERCA PER DATA CONTROLLO")){
			nomeCompletoPDF = "Cronologia_data_"+dataControllo1.replaceAll("/","-") + ".pdf";

		}
		if(tipoOperazione.getSelectedItem().toString().equals("RICERCA")){
			nomeCompletoPDF = "Cronologia_Controlli_" + "." + "pdf";

		}


		Document document = new Document();
		File pdfFolder = new  CartellaPdf().Directory(this);
		OutputStream file = null;

		try
		{


			file = new FileOutputStream(new File(pdfFolder,nomeCompletoPDF));
			// The writer ties the document to the file stream; content is accepted only after
			// open().
			PdfWriter.getInstance(document, file);
			document.open();
			// HTMLWorker turns each parsed HTML string into PDF elements in call order, so the
			// title, then the mode line, then the row text appear top to bottom.
			HTMLWorker htmlWorker = new HTMLWorker(document);
			htmlWorker.parse(new StringReader("<br><DIV ALIGN=CENTER><b><font size=5 color=#559AD5>CRONOLOGIA CONTROLLI EFFETTUATI</font></DIV>"));

			if(tipoOperazione.getSelectedItem().toString().equals("RICERCA PER DATA CONTROLLO")){
				htmlWorker.parse(new StringReader("<br><DIV ALIGN=CENTER><b><font size=5 color=#559AD5>RICERCA PER DATA CONTROLLO: "+dataControllo1+"</font></DIV>"));

			}
			if(tipoOperazione.getSelectedItem().toString().equals("RICERCA")){
				htmlWorker.parse(new StringReader("<br><DIV ALIGN=CENTER><b><font size=5 color=#559AD5>RICERCA PER TARGA-TELAIO</font></DIV>"));

			}
			htmlWorker.parse(new StringReader(testoPDF));
			// The document is closed before the stream so the writer can finish the PDF structure
			// into it; closing the stream first would leave an incomplete file.
			document.close();
			file.close();

			// Set only after both closes succeed, so a failed write leaves the flag false and the
			// next share tries the write again.
			FlagFilePDFcreato = true;

			// flagCondividi is set by the share button and cleared by the save button just before
			// each call.
			if(flagCondividi==true){

				CondividiPDF();
			}
			else {
				toast = Toast.makeText(getApplicationContext(), "File salvato in: " + pdfFolder, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}




		}catch(Exception e){
			// The stream is still null if the FileOutputStream constructor threw; the inner catch
			// absorbs that as well as any close error.
			try {file.close();} catch (Exception e1) {}
			Toast.makeText(getApplicationContext(), "Errore nel salvare File .pdf", Toast.LENGTH_LONG).show();
		}
	}
 
	
  /**
   * Reports whether a package with the given name is installed: getPackageInfo throws
   * NameNotFoundException when it is not, which maps to false.
   */
  public static boolean isAppAvailable(Context context, String appName)
  {
      PackageManager pm = context.getPackageManager();
      try
      {
          pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
          return true;
      }
      catch (PackageManager.NameNotFoundException e)
      {
          return false;
      }
  }

	/**
	 * Back works in layers: after a search it acts as the menu button; before any text change it
	 * closes the activity; afterwards it first hides whichever custom keyboard is open and closes
	 * only when neither is.
	 */
	@Override
	public void onBackPressed(){
		if(flagMenu==true){
			menu.performClick();
		}
		else {
			if (!Avvio) {
				finish();
			} else {
				// The single | evaluates both visibility checks; both keyboards are then hidden,
				// which does nothing to the one already hidden.
				if ((salvaCustomKeyboard.isCustomKeyboardVisible()) | (mCustomKeyboard.isCustomKeyboardVisible())) {
					salvaCustomKeyboard.hideCustomKeyboard();
					mCustomKeyboard.hideCustomKeyboard();
				} else {
					finish();
				}
			}
		}
			
	}  
    
    
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web1_b);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		listView = (ListView) findViewById(R.id.listView);
    	tipoOperazione = (Spinner) findViewById(R.id.tipoOperazione);
		 Ricerca = (Button) findViewById(R.id.ricerca);
		 Cancella = (Button) findViewById(R.id.cancella);
		 Export = (Button) findViewById(R.id.Export);
		 menu = (Button) findViewById(R.id.menu);
		 rispostaErrore = (EditText) findViewById(R.id.rispostaErrore);
		 targaVeicolo = (EditText) findViewById(R.id.targaVeicolo);
		 dataControllo = (EditText) findViewById(R.id.dataControllo);
		 textView1 = (TextView) findViewById(R.id.textView1);
		rispostaErrore.setBackgroundColor(Color.TRANSPARENT);
		rispostaErrore.setTextColor(Color.BLACK);

		// The starting state is the plain search form: heading, spinner, plate field and Ricerca.
		// Everything else stays hidden until a mode or a search needs it.
		rispostaErrore.setVisibility(View.GONE);
		textView1.setVisibility(View.VISIBLE);
		Cancella.setVisibility(View.GONE);
		dataControllo.setVisibility(View.GONE);
		Export.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		menu.setVisibility(View.GONE);
		// Lets focusable children of the rows, such as their buttons, receive focus.
		listView.setItemsCanFocus(true);

		// Each field gets its own key layout, keytarga for plates and keynumericaodierna for
		// dates; both keyboards are given Ricerca as their search button.
		mCustomKeyboard  = new CustomKeyboard(this, R.id.keyboardview, R.xml.keytarga); 
		mCustomKeyboard.registerEditText(R.id.targaVeicolo);
		mCustomKeyboard.registerRiceraButton(Ricerca);
		
		salvaCustomKeyboard  = new CustomKeyboard(this, R.id.keyboardview1, R.xml.keynumericaodierna); 
		salvaCustomKeyboard.registerEditText(R.id.dataControllo); 
		salvaCustomKeyboard.registerRiceraButton(Ricerca);
		
		 targaVeicolo.setSelectAllOnFocus(true);	 
		 targaVeicolo.setBackgroundResource(R.drawable.editlostfocus);
		 targaVeicolo.setTextColor(Color.BLACK);
		 targaVeicolo.setSingleLine(true);
		 targaVeicolo.setLines(1);
		targaVeicolo.setHint("Targa-Telaio");
		dataControllo.setHint("Data Controllo");
		targaVeicolo.setHintTextColor(Color.LTGRAY);
		dataControllo.setHintTextColor(Color.LTGRAY);
				 // These strings are compared literally in the handlers below, in the adapter and
				 // in the PDF methods. Index 0 is the default mode and the one the menu button
				 // returns to.
				 String valori[] = {"RICERCA", "RICERCA PER DATA CONTROLLO", "EXPORT TOTALE", "EXPORT PER DATA CONTROLLO", "CANCELLA DATABASE"}; 
		 final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, valori);
		 tipoOperazione.setAdapter(adapter);
		 tipoOperazione.setBackgroundResource(R.drawable.editlostfocus2);
		 tipoOperazione.setFocusableInTouchMode(true);
		tipoOperazione.setFocusable(false);

		mCustomKeyboard.showCustomKeyboard(targaVeicolo);

		// Returns from the results to the form. setSelection(0) does not call onItemSelected when
		// the spinner already shows index 0, so the visibilities of the search mode are set here
		// directly instead of relying on the listener.
		menu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				flagMenu = false;
				tipoOperazione.setSelection(0);

				listView.setVisibility(View.GONE);
				menu.setVisibility(View.GONE);
				rispostaErrore.setVisibility(View.GONE);
				dataControllo.setVisibility(View.GONE);
				Export.setVisibility(View.GONE);
				Cancella.setVisibility(View.GONE);
				textView1.setVisibility(View.VISIBLE);
				tipoOperazione.setVisibility(View.VISIBLE);
				targaVeicolo.setVisibility(View.VISIBLE);
				Ricerca.setVisibility(View.VISIBLE);



			}
		});

		 // Each selection first resets the form: both keyboards hidden, fields and message
		 // cleared, all mode controls hidden. Then only the inputs and button the chosen mode
		 // needs are shown, and focus moves to its input, whose focus listener opens the matching
		 // keyboard.
		 tipoOperazione.setOnItemSelectedListener(new OnItemSelectedListener() {
			    @Override
		        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		        	

			    	salvaCustomKeyboard.hideCustomKeyboard();
		 			mCustomKeyboard.hideCustomKeyboard();
			    	targaVeicolo.setText("");
			    	 targaVeicolo.setVisibility(View.GONE);
			    	 Ricerca.setVisibility(View.GONE);
			    	 dataControllo.setVisibility(View.GONE);
			    	 Cancella.setVisibility(View.GONE);
			    	 Export.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
			    	 dataControllo.setText("");
			    	 rispostaErrore.setText("");
					rispostaErrore.setVisibility(View.GONE);

			    String operazione = (String)parent.getItemAtPosition(position);
			        if (operazione.equals("RICERCA")) {
						targaVeicolo.setVisibility(View.VISIBLE);
						Ricerca.setVisibility(View.VISIBLE);
						targaVeicolo.requestFocus();
					}
					else if (operazione.equals("RICERCA PER DATA CONTROLLO")){
			        	dataControllo.setVisibility(View.VISIBLE);
						Ricerca.setVisibility(View.VISIBLE);
						dataControllo.requestFocus();

					}
					else if (operazione.equals("CANCELLA SINGOLA")){
						targaVeicolo.setVisibility(View.VISIBLE);
						Ricerca.setVisibility(View.VISIBLE);
						targaVeicolo.requestFocus();

					}
					else if (operazione.equals("CANCELLA DATABASE")){


				 	            // Wiping needs no input, only the button that opens the
				 	            // confirmation.
				 	            Cancella.setVisibility(View.VISIBLE);
					}
					else if (operazione.equals("EXPORT PER DATA CONTROLLO")){

						dataControllo.setVisibility(View.VISIBLE);
						Export.setVisibility(View.VISIBLE);
						dataControllo.requestFocus();

					}
					else if (operazione.equals("EXPORT TOTALE")){

						// The full export needs no filter, so only the button is shown.
						Export.setVisibility(View.VISIBLE);

					}


		        }

		        @Override
				public void onNothingSelected(AdapterView<?> arg0) {

		        }
		      });
		 
		 tipoOperazione.setOnFocusChangeListener(new OnFocusChangeListener() {

			    public void onFocusChange(View v, boolean hasFocus) {
			        // Swaps the background to mark focus; gaining focus also hides the plate
			        // keyboard.
			        if (!hasFocus) {
			        	tipoOperazione.setBackgroundResource(R.drawable.editlostfocus);
			        	} else
				        {
							tipoOperazione.setBackgroundResource(R.drawable.editgotfocus);
							 mCustomKeyboard.hideCustomKeyboard();  
				        }
			    }
			});
		
		
		targaVeicolo.addTextChangedListener(new TextWatcher() {

		    public void afterTextChanged(Editable s) {
		    	
		    	// A 12 ms vibration gives feedback on each change.
		    	Vibrator vibes = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            	vibes.vibrate(12);
            	
		    		Avvio=true;
		    		
		    		String stringa = s.toString();

		        	// The caret is read before setText, which moves it, and restored afterwards so
		        	// typing continues where it was.
		        	int position = targaVeicolo.getSelectionStart();
		        	
		        	// setText here calls afterTextChanged again; the nested call sees an
		        	// upper-case string and does not set it again, so the recursion stops after
		        	// one level. For example, typing "a" after "AB" gives "ABa", rewritten to
		        	// "ABA" with the caret kept at 3.
		        	if (!stringa.equals(stringa.toUpperCase()))
		            {
		               stringa = stringa.toUpperCase();
		               targaVeicolo.setText(stringa);
		            }
		        	
		            targaVeicolo.setSelection(position);
		       
		    	
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		    }

		    public void onTextChanged(CharSequence s, int start, int before, int count) {

		    }
		});
		
		 // On focus the system soft keyboard is dismissed and the custom plate keyboard shown in
		 // its place; on losing focus the custom keyboard is hidden and the text turns white.
		 targaVeicolo.setOnFocusChangeListener(new OnFocusChangeListener() {

			    public void onFocusChange(View v, boolean hasFocus) {
			        if (!hasFocus) {
			        	targaVeicolo.setBackgroundResource(R.drawable.editlostfocus);
				        targaVeicolo.setTextColor(Color.WHITE);
			        	 mCustomKeyboard.hideCustomKeyboard();  
			        	} else
				        {
							targaVeicolo.setBackgroundResource(R.drawable.editgotfocus);
							targaVeicolo.setTextColor(Color.BLACK);
							// Ricerca is made non-focusable so it cannot take focus away from the
							// field.
							Ricerca.setFocusable(false);
							Ricerca.setFocusableInTouchMode(false);
					        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							  imm.hideSoftInputFromWindow(targaVeicolo.getWindowToken(),0); 
							  mCustomKeyboard.showCustomKeyboard(targaVeicolo);
							  
				        }
			    }
			});
		 
		 // Same upper-casing and caret restore as the plate field; on a string of digits and
		 // slashes upper-casing changes nothing, so setText runs only if letters appear.
		 dataControllo.addTextChangedListener(new TextWatcher() {

			    public void afterTextChanged(Editable s) {
			    	
			    	Vibrator vibes = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	            	vibes.vibrate(12);
	            	
			    		Avvio=true;
			    		
			    		String stringa = s.toString();
			    	
			    		int position = dataControllo.getSelectionStart();
			    		
			    		if (!stringa.equals(stringa.toUpperCase()))
			    		{
			    			stringa = stringa.toUpperCase();
			    			dataControllo.setText(stringa);
			    		}
			    		
			    		dataControllo.setSelection(position);
			    	
			    	
			    }
			    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			    }

			    public void onTextChanged(CharSequence s, int start, int before, int count) {

			    }
			});
			
			 // Mirrors the plate field's focus handling, but with the date keyboard.
			 dataControllo.setOnFocusChangeListener(new OnFocusChangeListener() {

				    public void onFocusChange(View v, boolean hasFocus) {
				        if (!hasFocus) {
				        	dataControllo.setBackgroundResource(R.drawable.editlostfocus);
				        	dataControllo.setTextColor(Color.WHITE);
				        	 salvaCustomKeyboard.hideCustomKeyboard();  
				        	} else
					        {
				        		dataControllo.setBackgroundResource(R.drawable.editgotfocus);
				        		dataControllo.setTextColor(Color.BLACK);
				        		Ricerca.setFocusable(false);
								Ricerca.setFocusableInTouchMode(false);
						        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								  imm.hideSoftInputFromWindow(dataControllo.getWindowToken(),0); 
								  salvaCustomKeyboard.showCustomKeyboard(dataControllo);
								  
					        }
				    }
				});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{

				// Acts only in CANCELLA SINGOLA mode: asks for confirmation, then deletes the row
				// by its id and removes it from the adapter by position.
				if(tipoOperazione.getSelectedItem().toString().equals("CANCELLA SINGOLA")) {
					//Gets which item user clicked on
					posizioneDeleteGlobal = position;
					// getView writes the row id into this view, so the id is read back from the
					// row itself.
					final TextView indiceDaGestire = (TextView) v.findViewById(R.id.indiceBWlist);
					numeroIDglobal = indiceDaGestire.getText().toString();
					final Dialog dialog = new Dialog(context);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.deletedb);
					dialog.setCancelable(false);
					TextView text = (TextView) dialog.findViewById(R.id.textView1);
					Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonSI);
					Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonNO);
					text.setText("Vuoi procedere con la cancellazione?");

					// if button is clicked, delete the row and close the custom dialog
					dialogButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							ControlliDb databaseV;
							databaseV = new ControlliDb(getApplicationContext());
							databaseV.open();
							// parseInt throws NumberFormatException if the text is not an integer.
							databaseV.QueryDeleteRow(Integer.parseInt(numeroIDglobal));
							databaseV.close();

							// The database delete and the adapter removal are separate steps, so
							// the list shrinks without another query.
							adapterListView.remove(adapterListView.getItem(posizioneDeleteGlobal));
							adapterListView.notifyDataSetChanged();

							toast = Toast.makeText(getApplicationContext(), "Targa Cancellata", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toast.show();
						}
					});

					// if button is clicked, close the custom dialog
					dialogButton1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();

						}
					});

					dialog.show();

				}

			}
		});
  	   // Runs a search. The column and value come from the mode: "data" with the typed date or
  	   // "targa" with the typed plate. On zero hits only the message appears and the form stays;
  	   // otherwise the rows become ListItems and the list replaces the form.
  	   Ricerca.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				flagMenu=true;

				// A new search makes any PDF from an earlier result stale, so the next share
				// writes the file again.
				FlagFilePDFcreato = false;

				Cursor cursorDatabase;
				String descrizioneLV="";
				targheTotaliTrovate=0;
				rispostaErrore.setText("");
				rispostaErrore.setBackgroundColor(Color.TRANSPARENT);
				rispostaErrore.setVisibility(View.GONE);
				 mCustomKeyboard.hideCustomKeyboard();  
				 salvaCustomKeyboard.hideCustomKeyboard();
				 
				 ControlliDb databaseV;
				 databaseV = new ControlliDb(getApplicationContext());
				 databaseV.open();

				String nomeColonnaQuery="", valoreQuery="";

				if(tipoOperazione.getSelectedItem().toString().equals("RICERCA PER DATA CONTROLLO")){

					 dataControllo1 = dataControllo.getText().toString().trim();
					valoreQuery = dataControllo.getText().toString().trim();

				// The date must have at least 10 characters with '/' at indexes 2 and 5, the shape
				// dd/mm/yyyy; digits are not checked. "1234567890" passes the length test but
				// fails because index 2 holds '3'. The length test comes first so substring(5, 6)
				// cannot go out of range.
				if(valoreQuery.length()<10) {
					toast = Toast.makeText(getApplicationContext(), "Data non corretta", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					dataControllo.requestFocus();
					// Every early return closes the database opened above.
					databaseV.close();
					return;
				}

					boolean prova1=false, prova2=false;
					char car='/';
					String separatore=Character.toString(car);

					prova1 = valoreQuery.substring(2, 3).equals(separatore);
					prova2= valoreQuery.substring(5, 6).equals(separatore);
						boolean dataCorretta = (prova1 & prova2);

						if(dataCorretta==false){
							toast = Toast.makeText(getApplicationContext(), "Data non corretta", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toast.show();
							dataControllo.requestFocus();
							databaseV.close();
							return;
						}
					nomeColonnaQuery = "data";
			 }

				if(tipoOperazione.getSelectedItem().toString().equals("RICERCA")){

					targaVeicolo1 = targaVeicolo.getText().toString().trim();
					valoreQuery = targaVeicolo.getText().toString().trim();
					nomeColonnaQuery = "targa";
				}
				if(tipoOperazione.getSelectedItem().toString().equals("CANCELLA SINGOLA")){

					valoreQuery = targaVeicolo.getText().toString().trim();
					nomeColonnaQuery = "targa";


				}

					cursorDatabase = databaseV.Query(nomeColonnaQuery, valoreQuery); 
				 	rispostaErrore.setVisibility(View.VISIBLE);
					// The message bar gets a two-colour vertical gradient for every search,
					// including one with no hits.
					GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#EB5353"),Color.parseColor("#F2BF26")});
					rispostaErrore.setBackgroundDrawable(gd);
				
				// The count is stored before the zero check, so it is kept even when nothing is
				// found.
				targheTotaliTrovate=cursorDatabase.getCount();
				if(cursorDatabase.getCount()==0){
						rispostaErrore.append(Html.fromHtml("<b><font color=#000000>NESSUN DATO TROVATO"));
				cursorDatabase.close();
				databaseV.close();
			}
			else{
				if(cursorDatabase.getCount()==1){
						rispostaErrore.append(Html.fromHtml("<b><font color=#000000>DATO TROVATO"));
				}
				if(cursorDatabase.getCount()>1){
						rispostaErrore.append(Html.fromHtml("<b><font color=#000000>DATI TROVATI N°"+cursorDatabase.getCount()));
				}
				// Indices are looked up by column name, so the query's column order does not
				// matter here; getColumnIndex returns -1 for a missing column.
				int targaC = cursorDatabase.getColumnIndex("targa");
				int tipo = cursorDatabase.getColumnIndex("tipo");
				int datac = cursorDatabase.getColumnIndex("data");
				int ora = cursorDatabase.getColumnIndex("ora");
				int indirizzo = cursorDatabase.getColumnIndex("indirizzo");
				int dati = cursorDatabase.getColumnIndex("dati");
				int idFirst = cursorDatabase.getColumnIndex("id");
					
				// The dialog is shown and dismissed within this same click on the main thread,
				// around the building of the list.
				pDialog1 = new ProgressDialog(Web1_B.this, R.style.CustomDialog);
			    pDialog1.setMessage("Attendere...");
				pDialog1.setIndeterminate(false);
			    pDialog1.setCancelable(true);
			    pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
			    pDialog1.show();
			    
			    
					List<ListItem> voci = new ArrayList<ListItem>();

					// Rows for deletion are shorter (plate, type and a small date-time line); the
					// other modes also add the address when it is not empty and the dati column.
					if(tipoOperazione.getSelectedItem().toString().equals("CANCELLA SINGOLA")) {

						if (cursorDatabase.moveToFirst()) {

							do {

								descrizioneLV = "<b><font size 4 color=#32AFF8>" + cursorDatabase.getString(targaC) + "</font></b><font color=#000000>"
										+ "  -  " + cursorDatabase.getString(tipo) + "</font>";

									descrizioneLV = descrizioneLV + "<br></b><small>DATA ORA CONTROLLO: <b>" + cursorDatabase.getString(datac) + " - " + cursorDatabase.getString(ora);

								voci.add(new ListItem(descrizioneLV, cursorDatabase.getString(idFirst)));


						} while (cursorDatabase.moveToNext());


					}

					// The layout passed here is what getView inflates for every row of this
					// result.
					adapterListView = new ControlliAdapter(Web1_B.this, R.layout.custom_listview_delete, voci);

				} else{

						if (cursorDatabase.moveToFirst()) {

							do {

												descrizioneLV = "<b><font size 4 color=#32AFF8>" + cursorDatabase.getString(targaC) + "</font></b><font color=#000000>"
														+ "  -  " + cursorDatabase.getString(tipo) + "</font>";

												descrizioneLV = descrizioneLV + "<br></b>DATA ORA CONTROLLO: <b>" + cursorDatabase.getString(datac) + " - " + cursorDatabase.getString(ora);

										// The address line is skipped only when the column holds
										// the empty string.
										if (!"".equals(cursorDatabase.getString(indirizzo))) {
											descrizioneLV = descrizioneLV + "<br></b>" + cursorDatabase.getString(indirizzo);
										}
										descrizioneLV = descrizioneLV + "<br>" + cursorDatabase.getString(dati);

									voci.add(new ListItem(descrizioneLV, cursorDatabase.getString(idFirst)));


								} while (cursorDatabase.moveToNext());


						}

						adapterListView = new ControlliAdapter(Web1_B.this, R.layout.custom_listview_controlli, voci);
					}
				// Swaps to the result view: list and menu button shown, the whole form hidden.
				listView.setAdapter(adapterListView); 
				 listView.setVisibility(View.VISIBLE);
					menu.setVisibility(View.VISIBLE);
				textView1.setVisibility(View.GONE);
				tipoOperazione.setVisibility(View.GONE);
				targaVeicolo.setVisibility(View.GONE);
				dataControllo.setVisibility(View.GONE);
				Ricerca.setVisibility(View.GONE);
				
				pDialog1.dismiss();
			
				// The cursor is closed only after all rows were copied into ListItems, so the
				// adapter keeps no reference to it.
				cursorDatabase.close();
				databaseV.close();

			}
				

			
				
		}
});	

		// Wipes the whole database after confirmation; the dialog is not cancelable, so only its
		// two buttons close it.
		Cancella.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both the system and the custom keyboards are hidden so the dialog is not
				// covered.
				final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(targaVeicolo.getWindowToken(), 0);
				mCustomKeyboard.hideCustomKeyboard();
				salvaCustomKeyboard.hideCustomKeyboard();

				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.deletedb);
				dialog.setCancelable(false);

				Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonSI);
				Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonNO);

				// if button is clicked, delete the database and close the custom dialog
				dialogButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						Vibrator v1 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						// Pattern: no delay, then 120 ms on, 120 ms off, 120 ms on; repeat index
						// -1 plays it once.
						long[] pattern = {0, 120, 120, 120};

						v1.vibrate(pattern, -1);

						ControlliDb databaseV;
						databaseV = new ControlliDb(getApplicationContext());
						databaseV.open();
						// deleteDatabase is called between open and close of the same helper
						// instance.
						databaseV.deleteDatabase(Web1_B.this);
						databaseV.close();

						toast = Toast.makeText(getApplicationContext(), "Database Cancellato", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();


						dialog.dismiss();
					}
				});

				// if button is clicked, close the custom dialog
				dialogButton1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();

					}
				});

				dialog.show();


			}
		});
  	   
  	   // Exports rows to CSV. In the by-date mode the date passes the same checks as in the
  	   // search; the full export queries column "targa" with an empty value. The file is always
  	   // /sdcard/Download/Export_Controlli.csv, and FileWriter truncates it, so each export
  	   // replaces the previous one.
  	   Export.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					mCustomKeyboard.hideCustomKeyboard();  
					salvaCustomKeyboard.hideCustomKeyboard();
					rispostaErrore.setText("");
					
					String valoreQuery="";
					Cursor cursorD=null;
					String separatore="";

					ControlliDb databaseV;
					databaseV = new ControlliDb(getApplicationContext());
					databaseV.open();

			      if(tipoOperazione.getSelectedItem().toString().equals("EXPORT PER DATA CONTROLLO")){

					  valoreQuery = dataControllo.getText().toString().trim();

					  if(valoreQuery.length()<10) {
						  toast = Toast.makeText(getApplicationContext(), "Data non corretta", Toast.LENGTH_SHORT);
						  toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						  toast.show();
						  dataControllo.requestFocus();
						  databaseV.close();
						  return;
					  }

						  boolean prova1=false, prova2=false;
						  char car='/';
						  separatore=Character.toString(car);

						  prova1 = valoreQuery.substring(2, 3).equals(separatore);
						  prova2= valoreQuery.substring(5, 6).equals(separatore);


						  if(!(prova1 & prova2)){
							  toast = Toast.makeText(getApplicationContext(), "Data non corretta", Toast.LENGTH_SHORT);
							  toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							  toast.show();
							  dataControllo.requestFocus();
							  databaseV.close();
							  return;

						  }
							  cursorD = databaseV.Query("data", valoreQuery);
			      }
			     
			     if(tipoOperazione.getSelectedItem().toString().equals("EXPORT TOTALE")){
			    	 cursorD = databaseV.Query("targa", ""); 
			      }
			     
				
			     	rispostaErrore.setVisibility(View.VISIBLE);
					GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#EB5353"),Color.parseColor("#F2BF26")});
					rispostaErrore.setBackgroundDrawable(gd);
					
					if(cursorD.getCount()==0){
							rispostaErrore.append(Html.fromHtml("<b><font color=#000000>NESSUN DATO TROVATO"));
				    	databaseV.close();
						cursorD.close();
					}
					else{
						if(cursorD.getCount()==1){
									rispostaErrore.append(Html.fromHtml("<b><font color=#000000>DATO TROVATO N°1"));
						}
						if(cursorD.getCount()>1){
									rispostaErrore.append(Html.fromHtml("<b><font color=#000000>DATI TROVATI N°"+cursorD.getCount()));
						}
						
						pDialog1 = new ProgressDialog(Web1_B.this);
					    pDialog1.setMessage("Attendere...");
					    pDialog1.setTitle("Ricerca...");
						pDialog1.setIndeterminate(false);
						pDialog1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					    pDialog1.setCancelable(true);
					    pDialog1.show();
						
							 	CSVWriter csvWrite = null;
							 	try {
							 		
								    File sdCard = new File("/sdcard/Download");		
								    if(!sdCard.exists()) {
									    // mkdirs also creates any missing parent folders.
									    sdCard.mkdirs();
									   
									}	    	
									File f = new File(sdCard, "Export_Controlli.csv");

									// Fields are written in double quotes (opencsv's default), so a
									// value that contains a comma stays in its own column.
									csvWrite = new CSVWriter(new FileWriter(f), ',');

									String[] intestazioni = {"TARGA-VIN", "TIPO VEICOLO", "DATA CONTROLLO", "ORA CONTROLLO", "INDIRIZZO"};

									// The header is written first, so the file has one more line
									// than the match count.
									csvWrite.writeNext(intestazioni);

									    // A fresh cursor sits before its first row, so moveToNext
									    // at the top of the loop visits every row starting from
									    // the first.
									    while (cursorD.moveToNext()) {
									    	// Columns are read by position 1 to 5, so the table's
									    	// column order must line up with the five headers;
									    	// position 0 is not exported.
									    	String valoriRiga[] ={cursorD.getString(1), cursorD.getString(2),cursorD.getString(3), cursorD.getString(4), cursorD.getString(5)};
									    	csvWrite.writeNext(valoriRiga);
									              
									        }
									    csvWrite.close();
									    cursorD.close();
									 	databaseV.close();
									 	 pDialog1.dismiss();
									 	toast = Toast.makeText(getApplicationContext(), "File salvato nella cartella: DOWNLOAD", Toast.LENGTH_LONG);
									 	 toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
										 toast.show();
							 	   }
							 	catch(Exception e){
							 		// csvWrite is still null if creating the FileWriter failed;
							 		// the inner catch covers that as well as a failing close.
							 		try {csvWrite.close();} catch (Exception e1) {}
							 		cursorD.close();
								 	databaseV.close();
								 	pDialog1.dismiss();
							 		Toast.makeText(getApplicationContext(), "Errore nel salvare il file.", Toast.LENGTH_LONG).show();
							 	}
						
					}


				}
			});
						 	    		
			}

	 /**
	  * Adapter for the result list: fills each row's text and id views from a ListItem and, in the
	  * two search modes, wires the row's delete, PDF and copy buttons to that row.
	  */
	 public class ControlliAdapter extends ArrayAdapter<ListItem>
		{
			/**
			 * Layout id inflated for every row.
			 */
			int resource;

			public ControlliAdapter(Context context, int resource, List<ListItem> items)
			{
				super(context, resource, items);
				this.resource = resource;

			}

			@SuppressLint("NewApi")
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{

				View viewR = convertView;
				// Rows are recycled: a new view is inflated only when none is passed in. Listeners
				// are set again on each call, so a recycled view always acts on the row it now
				// shows.
				if (viewR == null)
				{
					LayoutInflater inflater;
					inflater = LayoutInflater.from(getContext());
					viewR = inflater.inflate(resource, null);
				}


				final ListItem voce = getItem(position);

				if (voce != null)
				{
					TextView info1 = (TextView) viewR.findViewById(R.id.listaBWlist);
					TextView info2 = (TextView) viewR.findViewById(R.id.indiceBWlist);


					if (info1 != null)
					{
							// The stored HTML is rendered as styled text.
							info1.setText(Html.fromHtml(voce.getTesto()));
					}

					if (info2 != null)
					{
							// The id also passes through Html.fromHtml; plain digits come out
							// unchanged, and the list's item click handler reads this text back as
							// the id.
							info2.setText(Html.fromHtml(voce.getId()));
					}

				}

				// Row buttons are handled only in the search modes
				if((tipoOperazione.getSelectedItem().toString().equals("RICERCA"))|(tipoOperazione.getSelectedItem().toString().equals("RICERCA PER DATA CONTROLLO"))){

					final Button elimina = (Button)viewR.findViewById(R.id.cancella);
					Button condividi = (Button)viewR.findViewById(R.id.pdf);
					Button copia = (Button)viewR.findViewById(R.id.copia);

					// Stores this row's HTML for generatePDF. Save always writes the file again;
					// share writes it only when no file of this row has been made since the last
					// search, and otherwise shares the existing one.
					condividi.setOnClickListener(new OnClickListener() {
				        @Override
				        public void onClick(View v) 
				        {

							// The PDF file name depends only on the mode, so every row shares one
							// file. If this row's HTML differs from the last one, the flag is
							// cleared so sharing writes this row instead of sending the previous
							// row's file.
							if (!voce.getTesto().equals(testoPDF)) FlagFilePDFcreato = false;
							testoPDF = voce.getTesto();
							 LayoutInflater li = LayoutInflater.from(Web1_B.this);
							   View promptsView = li.inflate(R.layout.condividi, null);
							   Button salvapdf = (Button) promptsView.findViewById(R.id.salvapdf);
						    	Button condividipdf = (Button) promptsView.findViewById(R.id.condividipdf);

				        	// custom dialog
		         	 	   AlertDialog.Builder builder = new AlertDialog.Builder(Web1_B.this);
						      builder.setTitle("Salva il File o Condividilo");
						      builder.setView(promptsView);
						            
						            builder.setCancelable(true);
							 	final AlertDialog alert = builder.create();
						
								alert.show();
				        	
						        // Saving clears flagCondividi, so generatePDF ends with a toast
						        // naming the folder instead of sharing.
						        salvapdf.setOnClickListener(new OnClickListener() 
						        {
						
						        	public void onClick(View v) 
									{
										alert.dismiss();
										flagCondividi=false;
										generatePDF();
										
										
									}
								});
						        
						      condividipdf.setOnClickListener(new OnClickListener() 
						        {
						
						        	public void onClick(View v) 
									{
						        		// The file is written first only when needed; generatePDF
						        		// then calls CondividiPDF itself because flagCondividi is
						        		// set.
						        		if(FlagFilePDFcreato==false) {
											flagCondividi = true;
											generatePDF();
										} else{
											CondividiPDF();
										}
										alert.dismiss();
									}
								});
						           
				        }
				    });

				 copia.setOnClickListener(new View.OnClickListener()
				{
					@SuppressLint("NewApi")
					@Override
					public void onClick(View v)
					{
						Spanned testo;
							// fromHtml drops the tags, so the clipboard receives the visible text
							// of the row.
							testo = Html.fromHtml(voce.getTesto());
						    	ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				        		ClipData clip = ClipData.newPlainText("Clip", testo);

							toast = Toast.makeText(getApplicationContext(), "Dati copiati negli appunti", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP, 0, 220);
							toast.show();
							
						    clipboard.setPrimaryClip(clip);
					    
					}
				});
				 
				
				 elimina.setOnClickListener(new OnClickListener()
				 {
					@Override
					public void onClick(View v) {
						// id holds the row id, which must parse as an integer.
						numeroIDglobal = voce.getId();

							final Dialog dialog = new Dialog(context);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.deletedb);
							dialog.setCancelable(false);
							TextView text = (TextView) dialog.findViewById(R.id.textView1);
					    	Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonSI);
					    	Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonNO);
					    	text.setText("Vuoi procedere con la cancellazione?");
							
							// if button is clicked, delete the row and close the custom dialog
							dialogButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									ControlliDb databaseV;
									databaseV = new ControlliDb(getApplicationContext());
									databaseV.open();
							    	// Deletes the row from the database first, then removes this
							    	// row's item from the adapter.
							    	databaseV.QueryDeleteRow(Integer.parseInt(numeroIDglobal));
									databaseV.close();
									
									// position is the index this view was bound with;
									// notifyDataSetChanged rebinds the remaining rows so their
									// captured positions match the list again.
									adapterListView.remove(adapterListView.getItem(position));
									adapterListView.notifyDataSetChanged();
							    	
									toast = Toast.makeText(getApplicationContext(), "Targa Cancellata", Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
									toast.show();
									// The count message is hidden because it no longer matches the
									// list.
									rispostaErrore.setVisibility(View.GONE);
									
								}
							});
							
							// if button is clicked, close the custom dialog
							dialogButton1.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									
								}
							});
						 	
							dialog.show();

					}
				});

					// Clicks on the row itself do nothing
					viewR.setOnClickListener(new OnClickListener() {
						// Because the row view handles the click itself, the list's item click
						// listener is not reached for these rows.
						public void onClick(View v) {

						}
					});

		}

				return viewR;
			}
		}
	 

	/**
	 * Row model: testo holds the row HTML and id holds the row id as text.
	 */
	public class ListItem {
	     private String testo;
	     private String id;
	 
	     public ListItem(String testo, String id) {
	         this.testo = testo;
	         this.id = id;
	     }
	 
	     public String getTesto() {
	         return testo;
	     }

		 public String getId() {
			 return id;
		 }
	 }


		 
	 }
