/*
 * Runs a screen for a shared black and white list of plates and documents kept on a remote server.
 * From it the user can look up one document, insert a new entry, or list the entries visible only
 * to the configured entity name and export them to PDF or CSV. A spinner picks the mode and
 * toggles which widgets are visible. Buttons start AsyncTask subclasses that send a GET request
 * built from activity fields and parse the HTML-like reply by scanning for text labels. Click
 * handlers pass input to the tasks through shared fields such as TargaTelaioVin, txtNote, the flag
 * ints and numeroIDdataBase. Each operation opens pDialog1 before its task starts, and the task
 * closes it at the end through ProgressDismisser.
 */
package com.calmevio.targafree;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.itextpdf.text.Document;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.FontFactoryImp;
import com.itextpdf.text.html.simpleparser.HTMLWorker;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerFontProvider;
import com.itextpdf.tool.xml.XMLWorkerHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The tasks and the adapter are inner classes, so they read and write this activity's fields
 * directly. Their onPostExecute runs on the UI thread, which is why they can switch widget
 * visibility there without posting back.
 */
public class WebBlackWhiteList extends Activity {
	TextView textView0,textView1,textView2,textView3;
	/**
	 * numeroTutto is the search input and targaTelaioVin the insert input. riferimento shows,
	 * read-only in practice, the document of the row chosen for editing.
	 */
	EditText numeroTutto,targaTelaioVin,riferimento;
	ListView listView; 
	EditText note;
	Button Ricerca,Salva,menu,exportPDF,exportCSV;
	/**
	 * The cancel and modify buttons of a list row copy that row's values into these strings.
	 * numeroIDdataBase becomes the ID parameter of UpdateTask and DeleteTask, while
	 * modificabileTutti and nomeEnte decide whether the row may be touched at all.
	 */
	String numeroIDdataBase ="";
	String modificabileTutti ="";
	String nomeEnte ="";
	/**
	 * listaNote, listaBlack, listaWhite and documento1 prefill the edit form opened from a row's
	 * modify button.
	 */
	String listaNote="";
	String listaBlack="";
	String listaWhite="";
	String documento1="";
	/**
	 * Status area for every task: each onPostExecute clears it and then sets or appends short
	 * HTML-formatted messages.
	 */
	EditText rispostaTotale1;
	Toast toast;	
	private CheckBox checkBoxBlack,checkBoxWhite,checkStraniero;
	/**
	 * Set to true by the first text change in any of the three inputs. While it is still false, a
	 * back press closes the screen at once instead of first hiding a keyboard.
	 */
	boolean Avvio=false;
	Spinner tipoOperazione;
	CustomKeyboard salvaCustomKeyboard,mCustomKeyboard; 
	/**
	 * Set just before SaveTask or UpdateTask starts and cleared at the top of their onPostExecute.
	 * Salva clicks arriving in between return immediately, so only one save request is in flight.
	 */
	boolean SalvataggioInCorso=false;
	/**
	 * One progress dialog shared by all operations. Every start builds a new one into this field,
	 * and ProgressDismisser closes whichever instance the field holds at that moment.
	 */
	ProgressDialog pDialog1;
	Configurazione glo = new Configurazione();
	/**
	 * 0/1 values copied from the checkboxes and sent as URL parameters. flagStraniero is sent only
	 * by SaveTask.
	 */
	int flagBlack,flagWhite,flagStraniero;
	/**
	 * Adapter position of the row whose cancel or modify button was tapped last. DeleteTask
	 * removes the item at this position after a successful delete.
	 */
	int posizioneIndiceListView;
	/**
	 * Trimmed document text. The search path fills it from numeroTutto and the insert path from
	 * targaTelaioVin, then the matching task reads it on its worker thread.
	 */
	String TargaTelaioVin="";
	String txtNote = "";
	/**
	 * True while a result list, a saved form or an edit form has replaced the start screen.
	 * onBackPressed then clicks the menu button instead of leaving.
	 */
	boolean flagMenu;
	LinearLayout LinearLayout4;
	/**
	 * The list and export buttons reset this to 0. PdfFetchTask asks for a confirmation and a row
	 * limit only when it is 1 and the server reports more than 2000 records.
	 */
	int valoreTutti;
	
	/**
	 * Back press is resolved in order: with flagMenu set it returns to the start screen via the
	 * menu button; before any typing it finishes; otherwise it first hides any visible custom
	 * keyboard and finishes only on a later press. Example: after typing in the search box with
	 * its keyboard open, the first press hides the keyboard and the second closes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (flagMenu==true) menu.performClick();
		else {
			if (Avvio==false) finish();
			else {
				if(salvaCustomKeyboard.isCustomKeyboardVisible()|mCustomKeyboard.isCustomKeyboardVisible()) {
					salvaCustomKeyboard.hideCustomKeyboard();    	    
					mCustomKeyboard.hideCustomKeyboard();
				}
				else finish();
			}
		}
	}


	/**
	 * Returns true when the package manager can resolve the given package name, and false when
	 * getPackageInfo throws NameNotFoundException.
	 */
	public static boolean isAppAvailable(Context context, String appName){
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
	 * Closes the current pDialog1. Each task ends through this helper on its success, empty and
	 * error paths, so the dialog opened by the click handler does not stay on screen.
	 */
	public class ProgressDismisser {
		public void dismiss() {
			pDialog1.dismiss();
		}
	}
	/**
	 * The activity itself, kept as a final field so listeners nested inside the adapter and tasks
	 * can build dialogs with it.
	 */
	final Context context = this;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Binds the widgets, hides everything except the mode spinner, the search field and the
		// Ricerca button, then wires the keyboards and listeners. Later visibility changes all
		// start from this layout.
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.webblackwhite);

		LinearLayout4 = (LinearLayout) findViewById(R.id.LinearLayout4);
		tipoOperazione=(Spinner) findViewById(R.id.tipoOperazione);
		Ricerca=(Button) findViewById(R.id.ricerca);
		Salva=(Button) findViewById(R.id.Salva);
		menu=(Button) findViewById(R.id.menu);
		exportCSV=(Button) findViewById(R.id.exportCSV);
		exportPDF=(Button) findViewById(R.id.exportPDF);
		rispostaTotale1 = (EditText) findViewById(R.id.rispostaTotale1);
		numeroTutto=(EditText) findViewById(R.id.numeroTutto);
		targaTelaioVin=(EditText) findViewById(R.id.targaTelaioVin);
		note=(EditText) findViewById(R.id.note);
		riferimento=(EditText) findViewById(R.id.riferimento);
		listView = (ListView) findViewById(R.id.listView);
		textView0=(TextView) findViewById(R.id.textView0);
		textView1=(TextView) findViewById(R.id.textView1);
		textView2=(TextView) findViewById(R.id.textView2);
		textView3=(TextView) findViewById(R.id.textView3);
		checkBoxBlack = (CheckBox) findViewById(R.id.checkBoxBlack);
		checkBoxWhite = (CheckBox) findViewById(R.id.checkBoxWhite);
		checkStraniero = (CheckBox) findViewById(R.id.checkStraniero);

		// The status area stays hidden until a task has something to report.
		rispostaTotale1.setBackgroundColor(Color.TRANSPARENT);
		rispostaTotale1.setTextColor(Color.BLACK);
		rispostaTotale1.setVisibility(View.GONE);

		// Insert, list, edit and export widgets start hidden; the spinner listener and the tasks
		// reveal them per mode.
		targaTelaioVin.setVisibility(View.GONE);
		checkBoxBlack.setVisibility(View.GONE);
		checkBoxWhite.setVisibility(View.GONE);
		checkStraniero.setVisibility(View.GONE);
		textView2.setVisibility(View.GONE);
		textView3.setVisibility(View.GONE);
		note.setVisibility(View.GONE);
		Salva.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		menu.setVisibility(View.GONE);
		riferimento.setVisibility(View.GONE);
		exportCSV.setVisibility(View.GONE);
		exportPDF.setVisibility(View.GONE);

		riferimento.setTextColor(Color.BLACK);
		textView0.setTextColor(Color.YELLOW);

		// Two custom keyboards are used. The search one is registered with numeroTutto and
		// Ricerca, and the save one with targaTelaioVin and Salva. The focus listeners below hide
		// the system input method and show the matching custom keyboard.
		mCustomKeyboard= new CustomKeyboard(WebBlackWhiteList.this, R.id.keyboardview, R.xml.keyblackwhitelist);
		mCustomKeyboard.registerEditText(R.id.numeroTutto);     
		mCustomKeyboard.registerRiceraButton(Ricerca);

		salvaCustomKeyboard= new CustomKeyboard(WebBlackWhiteList.this, R.id.keyboardview1, R.xml.keyblackwhitesalva);
		salvaCustomKeyboard.registerEditText(R.id.targaTelaioVin);     
		salvaCustomKeyboard.registerRiceraButton(Salva);

		numeroTutto.setSelectAllOnFocus(true);
		numeroTutto.setBackgroundResource(R.drawable.editlostfocus);
		numeroTutto.setTextColor(Color.BLACK);
		numeroTutto.setSingleLine(true);
		numeroTutto.setLines(1);
		numeroTutto.setHint("Targa, Documento");
		targaTelaioVin.setHint("Targa, Documento");
		note.setHint("note");
		numeroTutto.setHintTextColor(Color.LTGRAY);
		targaTelaioVin.setHintTextColor(Color.LTGRAY);
		note.setHintTextColor(Color.LTGRAY);


		// The listener and the click handlers compare the selected item with these exact strings,
		// so renaming an entry means changing every comparison too.
		List<String> tipoOperazione1 = new ArrayList<String>();
		tipoOperazione1.add("RICERCA");
		tipoOperazione1.add("NUOVO INSERIMENTO");	
		tipoOperazione1.add("DATI VISIBILI DA QUESTO ENTE");


		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(WebBlackWhiteList.this, android.R.layout.simple_spinner_dropdown_item, tipoOperazione1);
		tipoOperazione.setAdapter(dataAdapter);
		tipoOperazione.setBackgroundResource(R.drawable.editlostfocus2);
		tipoOperazione.setFocusableInTouchMode(true);
		tipoOperazione.setFocusable(false);  

		// Opens the search keyboard straight away, matching the default RICERCA mode.
		mCustomKeyboard.showCustomKeyboard(numeroTutto);

		tipoOperazione.setOnItemSelectedListener(new OnItemSelectedListener() {
			// First hides both keyboards, clears flagMenu and every input, and hides all mode
			// widgets. Then it reveals only the set for the chosen entry. The same reset runs when
			// the menu button moves the spinner back to its first entry.
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				salvaCustomKeyboard.hideCustomKeyboard();
				mCustomKeyboard.hideCustomKeyboard();
				flagMenu = false;
				numeroTutto.setText("");
				numeroTutto.setVisibility(View.GONE);
				Ricerca.setVisibility(View.GONE);
				textView1.setVisibility(View.GONE);
				targaTelaioVin.setVisibility(View.GONE);
				checkBoxBlack.setVisibility(View.GONE);
				checkBoxWhite.setVisibility(View.GONE);
				checkStraniero.setVisibility(View.GONE);
				textView2.setVisibility(View.GONE);
				textView3.setVisibility(View.GONE);
				note.setVisibility(View.GONE);
				Salva.setVisibility(View.GONE);
				riferimento.setVisibility(View.GONE);
				exportCSV.setVisibility(View.GONE);
				exportPDF.setVisibility(View.GONE);

				note.setText("");
				targaTelaioVin.setText("");
				rispostaTotale1.setText("");
				rispostaTotale1.setVisibility(View.GONE);

				String selectedItemText = (String) parentView.getItemAtPosition(position);

				// RICERCA shows the search field, and Ricerca then starts SearchTask. NUOVO
				// INSERIMENTO shows the insert form with all boxes unticked, and Salva then starts
				// SaveTask. The third entry shows Ricerca, which loads SearchAllTask, plus the two
				// export buttons.
				if(selectedItemText.equals("RICERCA")) {
					numeroTutto.setVisibility(View.VISIBLE);
					Ricerca.setVisibility(View.VISIBLE);
					textView1.setVisibility(View.VISIBLE);
					numeroTutto.requestFocus();
				} else  if(selectedItemText.equals("NUOVO INSERIMENTO")) {
					targaTelaioVin.setVisibility(View.VISIBLE);
					checkBoxBlack.setVisibility(View.VISIBLE);
					checkBoxBlack.setChecked(false);
					checkBoxWhite.setVisibility(View.VISIBLE);
					checkBoxWhite.setChecked(false);
					checkStraniero.setVisibility(View.VISIBLE);
					checkStraniero.setChecked(false);
					textView2.setVisibility(View.VISIBLE);
					textView3.setVisibility(View.VISIBLE);
					note.setVisibility(View.VISIBLE);
					Salva.setVisibility(View.VISIBLE);		
					targaTelaioVin.requestFocus();
					LinearLayout4.setVisibility(View.VISIBLE);
				} else if(selectedItemText.equals("DATI VISIBILI DA QUESTO ENTE")) {
					Ricerca.setVisibility(View.VISIBLE);
					exportCSV.setVisibility(View.VISIBLE);
					exportPDF.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		tipoOperazione.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Touching the spinner hides the search keyboard so it does not cover the
				// dropdown.
				if(hasFocus) mCustomKeyboard.hideCustomKeyboard();
			}
		});
		numeroTutto.addTextChangedListener(new TextWatcher() {

			// Each edit vibrates for 12 ms and marks Avvio. It then upper-cases the text and
			// restores the cursor. Calling setText runs this watcher again, but the text is then
			// already upper case, so the nested call only restores the cursor and the recursion
			// stops. Example: typing "ab1" leads to "AB1" with the cursor kept at position 3.
			@Override
			public void afterTextChanged(Editable line) {
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(12);
				Avvio=true;
				String  txt = line.toString();
				int pos = numeroTutto.getSelectionStart();
				if(!txt.equals(txt.toUpperCase())) {
					numeroTutto.setText(txt.toUpperCase());
				}
				numeroTutto.setSelection(pos);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		numeroTutto.setOnFocusChangeListener(new OnFocusChangeListener() {

			// On focus the field switches to the focused look and Ricerca is made non-focusable so
			// focus stays in the field. The system keyboard is dismissed and the custom one shown.
			// On blur the look reverts and the custom keyboard is hidden.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					numeroTutto.setBackgroundResource(R.drawable.editlostfocus);
					numeroTutto.setTextColor(Color.WHITE);
					mCustomKeyboard.hideCustomKeyboard();
				}
				else {
					numeroTutto.setBackgroundResource(R.drawable.editgotfocus);
					numeroTutto.setTextColor(Color.BLACK);
					Ricerca.setFocusable(false);
					Ricerca.setFocusableInTouchMode(false); 
					InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(numeroTutto.getWindowToken(), 0);
					mCustomKeyboard.showCustomKeyboard(v);
				}
			}
		});

		targaTelaioVin.addTextChangedListener(new TextWatcher() {

			// Same upper-casing as the search field, for the insert input; the text saved later is
			// this upper-case form, trimmed.
			@Override
			public void afterTextChanged(Editable line) {
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(12);
				Avvio=true;
				String  txt = line.toString();
				int pos = targaTelaioVin.getSelectionStart();
				if(!txt.equals(txt.toUpperCase())) {
					targaTelaioVin.setText(txt.toUpperCase());
				}
				targaTelaioVin.setSelection(pos);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		targaTelaioVin.setOnFocusChangeListener(new OnFocusChangeListener() {

			// Mirrors the search field's focus handling, but uses the save keyboard bound to
			// Salva.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					targaTelaioVin.setBackgroundResource(R.drawable.editlostfocus);
					targaTelaioVin.setTextColor(Color.WHITE);
					salvaCustomKeyboard.hideCustomKeyboard();
				}
				else {
					targaTelaioVin.setBackgroundResource(R.drawable.editgotfocus);
					targaTelaioVin.setTextColor(Color.BLACK);
					Ricerca.setFocusable(false);
					Ricerca.setFocusableInTouchMode(false); 
					InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(targaTelaioVin.getWindowToken(), 0);
					salvaCustomKeyboard.showCustomKeyboard(v);
				}
			}
		});
		note.addTextChangedListener(new TextWatcher() {

			// Notes only vibrate and mark Avvio; unlike the document fields they keep their
			// original letter case.
			@Override
			public void afterTextChanged(Editable line) {
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(12);
				Avvio=true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		note.setOnFocusChangeListener(new OnFocusChangeListener() { 

			// Notes use the system keyboard: focus asks the input method to show it, and blur
			// restores the unfocused look and hides the search keyboard.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					note.setBackgroundResource(R.drawable.editlostfocus);
					note.setTextColor(Color.WHITE);
					mCustomKeyboard.hideCustomKeyboard();
				}
				else {
					note.setBackgroundResource(R.drawable.editgotfocus);
					note.setTextColor(Color.BLACK);
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(note, 0);
				}
			}
		});
		note.setOnClickListener(new View.OnClickListener() {

			// A tap reopens the system keyboard even when the field already has focus, because no
			// focus change happens then.
			@Override
			public void onClick(View v) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(note, 0);        
			}
		}); 
		checkBoxWhite.setOnClickListener(new View.OnClickListener() {

			// All three checkbox handlers do the same thing. They reset both text fields to the
			// unfocused look, hide both custom keyboards and clear focus. They then move focus to
			// the note field, whose focus listener opens the system keyboard for the next input.
			@Override
			public void onClick(View v) {
				note.setBackgroundResource(R.drawable.editlostfocus);
				note.setTextColor(Color.WHITE); 
				targaTelaioVin.setBackgroundResource(R.drawable.editlostfocus);
				targaTelaioVin.setTextColor(Color.WHITE); 
				mCustomKeyboard.hideCustomKeyboard();
				salvaCustomKeyboard.hideCustomKeyboard();
				note.clearFocus();
				targaTelaioVin.clearFocus();
				note.requestFocusFromTouch();
			}
		});
		checkBoxBlack.setOnClickListener(new View.OnClickListener() {  

			@Override
			public void onClick(View v) {
				note.setBackgroundResource(R.drawable.editlostfocus);
				note.setTextColor(Color.WHITE); 
				targaTelaioVin.setBackgroundResource(R.drawable.editlostfocus);
				targaTelaioVin.setTextColor(Color.WHITE); 
				mCustomKeyboard.hideCustomKeyboard();
				salvaCustomKeyboard.hideCustomKeyboard();
				note.clearFocus();
				targaTelaioVin.clearFocus();
				note.requestFocusFromTouch();
			}
		});
		checkStraniero.setOnClickListener(new View.OnClickListener() {  

			@Override
			public void onClick(View v) {
				note.setBackgroundResource(R.drawable.editlostfocus);
				note.setTextColor(Color.WHITE); 
				targaTelaioVin.setBackgroundResource(R.drawable.editlostfocus);
				targaTelaioVin.setTextColor(Color.WHITE); 
				mCustomKeyboard.hideCustomKeyboard();
				salvaCustomKeyboard.hideCustomKeyboard();
				note.clearFocus();
				targaTelaioVin.clearFocus();
				note.requestFocusFromTouch();
			}
		});
		Salva.setOnClickListener(new OnClickListener() {

			// Has two branches chosen by the spinner text. The insert branch validates the form
			// and starts SaveTask. The update branch is reached from the edit form that a row's
			// modify button opens while the spinner is still on a search mode, and it starts
			// UpdateTask.
			@Override
			public void onClick(View v) {

				/////////  INSERISCI  ///////////
				if(SalvataggioInCorso)  return;
				// Checks run in this order: entity name configured, document at least 3
				// characters, exactly one of black or white ticked, note not empty. Example: with
				// both boxes ticked, or with neither, the same toast appears and nothing is sent.
				// A failed check returns before the progress dialog or the guard flag is touched.
				if(tipoOperazione.getSelectedItem().toString() == "NUOVO INSERIMENTO"){


					salvaCustomKeyboard.hideCustomKeyboard();	

					mCustomKeyboard.hideCustomKeyboard();	

					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(note.getWindowToken(), 0);  

					if(Configurazione.BWlistNomeEnte.equals("")){

						toast = Toast.makeText(getApplicationContext(), "Nome Ente non registrato. Andare in IMPOSTAZIONI", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
						toast.show();
						return;				

					}       
					if(targaTelaioVin.getText().length()<3) {
						toast = Toast.makeText(getApplicationContext(), "Documento troppo corto", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
						toast.show();
						return;
					}                                       
					if(checkBoxBlack.isChecked() & checkBoxWhite.isChecked()) {
						toast = Toast.makeText(getApplicationContext(), "Selezionare Black o White List !!", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
						toast.show();
						return;
					}   
					if((checkBoxBlack.isChecked()==false) & (checkBoxWhite.isChecked()==false)) {
						toast = Toast.makeText(getApplicationContext(), "Selezionare Black o White List !!", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
						toast.show();
						return;
					}
					if(note.getText().toString().equals("")) {
						toast = Toast.makeText(getApplicationContext(), "Inserire le note", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
						toast.show();
						note.requestFocus();
						return;
					}

					// Values are copied into fields before the task starts because SaveTask reads
					// them from its worker thread.
					TargaTelaioVin = targaTelaioVin.getText().toString().trim(); 
					txtNote = note.getText().toString().trim();
					if(checkBoxBlack.isChecked()) flagBlack=1;
					else flagBlack=0;
					if(checkBoxWhite.isChecked()) flagWhite=1;
					else flagWhite=0;
					// The foreign flag is independent of the black/white choice and is sent as its
					// own parameter.
					if(checkStraniero.isChecked()) flagStraniero=1;
					else flagStraniero=0;
					pDialog1 = new ProgressDialog(WebBlackWhiteList.this,R.style.CustomDialog);
					pDialog1.setMessage("Attendere...");
					pDialog1.setTitle("Registrazione in corso");
					pDialog1.setIndeterminate(false);
					pDialog1.setCancelable(true);
					pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
					pDialog1.show();
					// Set before execute so a second tap during the request hits the guard at the
					// top of this handler.
					SalvataggioInCorso=true;
					new SaveTask().execute();
				}

				////////////  AGGIORNA  /////////////
				if((tipoOperazione.getSelectedItem().toString() == "RICERCA")|(tipoOperazione.getSelectedItem().toString() == "DATI VISIBILI DA QUESTO ENTE")){


					// Applies the same checks as insert except the document length, since the
					// record is picked by numeroIDdataBase, already set by the row button. The
					// foreign flag is not sent on update.
					salvaCustomKeyboard.hideCustomKeyboard();	

					mCustomKeyboard.hideCustomKeyboard();	

					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(note.getWindowToken(), 0);  

					if(Configurazione.BWlistNomeEnte.equals("")){
						toast = Toast.makeText(getApplicationContext(), "Nome Ente non registrato. Andare in IMPOSTAZIONI", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
						toast.show();
						return;				
					}       
					if(checkBoxBlack.isChecked() & checkBoxWhite.isChecked()) {
						toast = Toast.makeText(getApplicationContext(), "Selezionare Black o White List !!", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
						toast.show();
						return;
					}   
					if((checkBoxBlack.isChecked()==false) & (checkBoxWhite.isChecked()==false)) {
						toast = Toast.makeText(getApplicationContext(), "Selezionare Black o White List !!", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
						toast.show();
						return;
					}
					if(note.getText().toString().equals("")) {
						toast = Toast.makeText(getApplicationContext(), "Inserire le note", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
						toast.show();
						note.requestFocus();
						return;
					}

					if(checkBoxBlack.isChecked()) flagBlack=1;
					else flagBlack=0;
					if(checkBoxWhite.isChecked()) flagWhite=1;
					else flagWhite=0;
					txtNote = note.getText().toString().trim(); 
					pDialog1 = new ProgressDialog(WebBlackWhiteList.this,R.style.CustomDialog);
					pDialog1.setMessage("Attendere...");
					pDialog1.setTitle("Modifiche in corso");
					pDialog1.setIndeterminate(false);
					pDialog1.setCancelable(true);
					pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
					pDialog1.show();
					SalvataggioInCorso=true;
					new UpdateTask().execute();
				}           


			}
		});      
		Ricerca.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the status area and hides every keyboard before either request starts.
				rispostaTotale1.setText("");
				rispostaTotale1.setBackgroundColor(Color.TRANSPARENT);
				rispostaTotale1.setVisibility(View.GONE);
				mCustomKeyboard.hideCustomKeyboard();
				salvaCustomKeyboard.hideCustomKeyboard();

				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(note.getWindowToken(), 0); 

				// In the entity-list mode, Ricerca loads every entry visible only to this entity
				// instead of searching one document.
				if(tipoOperazione.getSelectedItem().toString().equals("DATI VISIBILI DA QUESTO ENTE")) {
					pDialog1 = new ProgressDialog(WebBlackWhiteList.this,R.style.CustomDialog);
					pDialog1.setMessage("Attendere...");
					pDialog1.setIndeterminate(false);
					pDialog1.setCancelable(true);
					pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
					pDialog1.show();
					valoreTutti=0;
					new SearchAllTask().execute(); 
					return;
				}

				// The trimmed search text is sent as is; an empty field still produces a request.
				TargaTelaioVin = numeroTutto.getText().toString().trim();

				pDialog1 = new ProgressDialog(WebBlackWhiteList.this,R.style.CustomDialog);
				pDialog1.setMessage("Attendere...");
				pDialog1.setIndeterminate(false);
				pDialog1.setCancelable(true);
				pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
				pDialog1.show();

				new SearchTask().execute();

			} 

		});     
		menu.setOnClickListener(new OnClickListener() {

			// Returns to the start screen. It selects the first spinner entry, re-enables the
			// inputs that SaveTask disabled, hides list, edit and export widgets, and clears the
			// search text and status area.
			@Override
			public void onClick(View v) {
				flagMenu = false;
				tipoOperazione.setSelection(0);
				targaTelaioVin.setEnabled(true);
				note.setEnabled(true);
				checkBoxBlack.setEnabled(true);		
				checkBoxWhite.setEnabled(true);				
				checkStraniero.setEnabled(true);	
				listView.setVisibility(View.GONE);	
				menu.setVisibility(View.GONE);			
				checkBoxBlack.setVisibility(View.GONE);
				checkBoxWhite.setVisibility(View.GONE);
				textView2.setVisibility(View.GONE);
				textView3.setVisibility(View.GONE);
				targaTelaioVin.setVisibility(View.GONE);
				checkStraniero.setVisibility(View.GONE);
				note.setVisibility(View.GONE);
				Salva.setVisibility(View.GONE);
				riferimento.setVisibility(View.GONE);
				exportCSV.setVisibility(View.GONE);
				exportPDF.setVisibility(View.GONE);
				textView0.setVisibility(View.VISIBLE);
				tipoOperazione.setVisibility(View.VISIBLE);
				textView1.setVisibility(View.VISIBLE);
				numeroTutto.setVisibility(View.VISIBLE);
				Ricerca.setVisibility(View.VISIBLE);
				LinearLayout4.setVisibility(View.VISIBLE);
				numeroTutto.setText("");
				rispostaTotale1.setVisibility(View.GONE);
				rispostaTotale1.setText("");
			}

		});        
		exportPDF.setOnClickListener(new OnClickListener() {

			// Does anything only in the entity-list mode. It fetches the list again through
			// PdfFetchTask rather than reusing what is on screen.
			@Override
			public void onClick(View v) {
				if(tipoOperazione.getSelectedItem().toString().equals("DATI VISIBILI DA QUESTO ENTE")) {

					pDialog1 = new ProgressDialog(WebBlackWhiteList.this,R.style.CustomDialog);
					pDialog1.setMessage("Attendere...");
					pDialog1.setIndeterminate(false);
					pDialog1.setCancelable(true);
					pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
					pDialog1.show();
					valoreTutti=0;
					new PdfFetchTask().execute();
				}
			}
		}); 
		exportCSV.setOnClickListener(new OnClickListener() {

			// Same as the PDF button, but the fetched list goes to CsvExportTask, which writes a
			// CSV file.
			@Override
			public void onClick(View v) {
				if(tipoOperazione.getSelectedItem().toString().equals("DATI VISIBILI DA QUESTO ENTE")) {

					pDialog1 = new ProgressDialog(WebBlackWhiteList.this,R.style.CustomDialog);
					pDialog1.setMessage("Attendere...");
					pDialog1.setIndeterminate(false);
					pDialog1.setCancelable(true);
					pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
					pDialog1.show();
					valoreTutti=0;
					new CsvExportTask().execute();
				}
			}
		});     
	}

	/**
	 * Looks up one document: sends the document and entity name, reads the reply, and turns each
	 * found record into a BwListItem shown in listView.
	 */
	public class SearchTask extends AsyncTask<String,Void,String> {

		/**
		 * Issues the GET request and joins the reply lines without separators. Later parsing
		 * therefore relies on the "<br>" markers inside the text, not on line breaks. Any
		 * exception, from a bad URL to a timeout or an HTTP error, is turned into the sentinel
		 * string checked by onPostExecute.
		 */
		private String leggiPagina() {
			try {
				// Encoding keeps spaces and symbols intact; for example "AB 123" becomes "AB+123"
				// in the query string.
				String EnteDoc = URLEncoder.encode(TargaTelaioVin, "UTF-8");
				String myURL = "https://blackwhite-server.example/info/targafast/targafreeBWcerca_free.php?doc="+EnteDoc+"&NomeEnte="+URLEncoder.encode(Configurazione.BWlistNomeEnte, "UTF-8");
				java.net.URL url = new URL(myURL);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Content-Type", "text/xml");
				// Both the connect and read timeouts are 15 000 ms, so a silent server ends in the
				// sentinel after about 15 seconds per phase.
				connection.setReadTimeout(15 * 1000);
				connection.setConnectTimeout(15 * 1000);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
				String inputLine;
				StringBuilder response = new StringBuilder();

				while ((inputLine = in.readLine()) != null)
					response.append(inputLine);
				in.close();
				connection.disconnect();
				return response.toString();

			} catch (Exception e) {

				return "Errore Collegamento";
			}     

		}
		/**
		 * Runs leggiPagina off the UI thread; the varargs are ignored because every input comes
		 * from activity fields.
		 */
		@Override
		protected String doInBackground(String... urls) {

			return leggiPagina();
		}

		/**
		 * Parses the reply: first the record count, then one block per record. A zero count keeps
		 * the search form and shows a message. Otherwise the screen switches to the list with the
		 * menu button.
		 */
		@Override
		protected void onPostExecute(String result) {
			rispostaTotale1.setVisibility(View.VISIBLE);
			rispostaTotale1.setText("");
			if (result.equals("Errore Collegamento")) {
				rispostaTotale1.append(Html.fromHtml("<b><font color=#FF0000>Errore Server<br>"));
				new ProgressDismisser().dismiss();
				return;
			}
			//////////////////
			int start1 = result.indexOf(">INSERIMENTI TROVATI:", 0) + 21;
			// start1 points just past the 21-character label, and the count runs up to the next
			// "<br>". When the label is absent, indexOf gives -1 and start1 becomes 20, which
			// fails the > 21 test, so the count stays empty and becomes 0. Example: ">INSERIMENTI
			// TROVATI: 3<br>" yields "3".
			int fine1 = result.indexOf("<br>", start1);

			String risultato1="";
			if (start1 > 21 & fine1 > start1) {
				risultato1 = result.substring(start1, fine1).trim();
			}
			int NumeroDati = risultato1.equals("") ? 0 : Integer.parseInt(risultato1);
			if(NumeroDati==0) {		
				listView.setVisibility(View.GONE);
				rispostaTotale1.setText(Html.fromHtml("<big><b><br><font color=#808000>NESSUN DATO TROVATO"));
				new ProgressDismisser().dismiss();
				return;
			}

			if(NumeroDati>0) rispostaTotale1.setText(Html.fromHtml("<big><b><font color=#808000>TROVATI "+NumeroDati+" DATI"));
			//////////////////////
			flagMenu = true;
			// Only the list, the status area and the menu button remain on screen; back press now
			// acts as the menu button through flagMenu.
			listView.setVisibility(View.VISIBLE);	
			menu.setVisibility(View.VISIBLE);
			textView0.setVisibility(View.GONE);
			tipoOperazione.setVisibility(View.GONE);
			textView1.setVisibility(View.GONE);
			numeroTutto.setVisibility(View.GONE);
			Ricerca.setVisibility(View.GONE);
			textView2.setVisibility(View.GONE);
			targaTelaioVin.setVisibility(View.GONE);
			checkBoxBlack.setVisibility(View.GONE);
			checkBoxWhite.setVisibility(View.GONE);
			checkStraniero.setVisibility(View.GONE);
			textView3.setVisibility(View.GONE);
			note.setVisibility(View.GONE);
			Salva.setVisibility(View.GONE);
			exportCSV.setVisibility(View.GONE);
			exportPDF.setVisibility(View.GONE);
			LinearLayout4.setVisibility(View.GONE);

			final List<BwListItem> array = new ArrayList<BwListItem>();

			int d=1;
			int posizione1 = 0;
			int start9 = 0;
			int fine9 = 0;
			int start4 = 0;
			int fine4 = 0;
			int start5 = 0;
			int fine5 = 0;
			int start6 = 0;
			int fine6 = 0;
			int start7 = 0;
			int fine7 = 0;
			int start10 = 0;
			int fine10 = 0;
			int start11 = 0;
			int fine11 = 0;
			int start3 = 0;
			int fine3 = 0;
			int start2= 0;
			int fine2 = 0;
			int start8= 0;
			int fine8 = 0;
			int start100= 0;
			int fine100 = 0;

			// Each field label is searched starting from the previous label's start. The reply
			// must therefore list a record's fields in exactly this order, and a missing label
			// leaves that value empty. At the end the cursor moves to the last field so the next
			// pass finds the next record's Identificativo.
			while(d<=NumeroDati){

				// The block starts with a "Dato n°" heading numbered from 1; white and black
				// sections are appended after it.
				String risultato_finale="<small><b><br><font color=#808000>Dato n \u00b0"+d+"</font><big>";

				//////// ID id del dato
				start9 = result.indexOf("<br>Identificativo:", posizione1) + 19;
				// The label is 19 characters, so start9 is the first character of the value; the
				// same pattern of label length plus a "> length" test repeats for every field
				// below.
				fine9 = result.indexOf("<br>", start9); 
				String risultato9="";
				if (start9 > 19 & fine9 > start9) {
					risultato9 = result.substring(start9, fine9).trim();
				} 
				/////////// Documento
				posizione1 = start9;     
				// "<br>Documento:" is 14 characters long; the value is the plate or document shown
				// as Targa-Documento.
				start4 = result.indexOf("<br>Documento:", posizione1) + 14;
				fine4 = result.indexOf("<br>", start4); 
				String risultato4="";
				if (start4 > 14 & fine4 > start4) {
					risultato4 = result.substring(start4, fine4).trim(); 
				}
				/////////// Straniero
				posizione1 = start4;     
				// A value of "1" adds the "(Straniero)" suffix after the document in the row text.
				start100 = result.indexOf("<br>Straniero:", posizione1) + 14;
				fine100 = result.indexOf("<br>", start100); 
				String risultato100="";
				if (start100 > 14 & fine100 > start100) {
					risultato100 = result.substring(start100, fine100).trim(); 
				}
				///// Data creazione
				posizione1 = start100;       
				// Two dates are read here: insertion (21-character label) and modification
				// (18-character label); both appear only when non-empty.
				start2 = result.indexOf("<br>Data Inserimento:", posizione1) + 21;
				fine2 = result.indexOf("<br>", start2); 
				String risultato2="";
				if (start2 > 21 & fine2 > start2) {
					risultato2 = result.substring(start2, fine2).trim(); 
				} 
				///// Data modifica
				posizione1 = start2;       
				start11 = result.indexOf("<br>Data Modifica:", posizione1) + 18;
				fine11 = result.indexOf("<br>", start11); 
				String risultato11="";
				if (start11 > 18 & fine11 > start11) {
					risultato11 = result.substring(start11, fine11).trim(); 
				}         
				///// white
				posizione1 = start11;       
				// The white and black flags are compared with "1"; any other value, including an
				// empty one, counts as not set.
				start3 = result.indexOf("<br>Flag White:", posizione1) + 15;
				fine3 = result.indexOf("<br>", start3); 
				String risultato3="";
				if (start3 > 15 & fine3 > start3) {
					risultato3 = result.substring(start3, fine3).trim(); 
				}
				///// black
				posizione1 = start3;       
				start5 = result.indexOf("<br>Flag Black:", posizione1) + 15;
				fine5 = result.indexOf("<br>", start5); 
				String risultato5="";
				if (start5 > 15 & fine5 > start5) {
					risultato5 = result.substring(start5, fine5).trim(); 
				}               
				///// NOTE
				posizione1 = start5;       
				// Note, Nome Ente, Tutti and ModificabileTutti labels start with ">" rather than
				// "<br>", so they match whatever tag precedes them in the reply.
				start6 = result.indexOf(">Note:", posizione1) + 6;
				fine6 = result.indexOf("<br>", start6); 
				String risultato6="";
				if (start6 > 6 & fine6 > start6) {
					risultato6 = result.substring(start6, fine6).trim(); 
				}
				///// NOME ente
				posizione1 = start6;       
				// The entity that inserted the record; the row buttons compare it with
				// Configurazione.BWlistNomeEnte to allow or refuse changes.
				start7 = result.indexOf(">Nome Ente:", posizione1) + 11;
				fine7 = result.indexOf("<br>", start7); 
				String risultato7="";
				if (start7 > 11 & fine7 > start7) {
					risultato7 = result.substring(start7, fine7).trim(); 
				}                       
				///// Tutti
				posizione1 = start7;       
				// Tutti is read but not put into the list item; it serves here as a step for the
				// cursor toward ModificabileTutti.
				start8 = result.indexOf(">Tutti:", posizione1) + 7;
				fine8 = result.indexOf("<br>", start8); 
				String risultato8="";
				if (start8 > 7 & fine8 > start8) {
					risultato8 = result.substring(start8, fine8).trim(); 
				}               
				///// tutti in modifica
				posizione1 = start8;       
				// Stored in the item as modificabileTutti; "0" means only the inserting entity may
				// edit or delete the row.
				start10 = result.indexOf(">ModificabileTutti:", posizione1) + 19;
				fine10 = result.indexOf("<br>", start10); 
				String risultato10="";
				if (start10 > 19 & fine10 > start10) {
					risultato10 = result.substring(start10, fine10).trim(); 
				}               

				// A record with the white flag gets a white section and becomes one item. If the
				// black flag is also "1", the black section is appended to the same text and a
				// second item is added, so such a record appears twice. The item stores id, black,
				// white, note, document, modificabileTutti and entity name for the row buttons.
				if(risultato3.equals("1")) {
					risultato_finale += "<small><b><br><font color=#32AFF8>PRESENTE IN WHITE LIST</font><big></b>";
					if(risultato4!="") risultato_finale += "<br></b>Targa-Documento: <b>" + risultato4+"</b>";
					if(risultato100.equals("1")) risultato_finale +=" (Straniero)";
					if(risultato6!="") risultato_finale += "<br>Note: <b>" + risultato6+" </b>";   
					if(risultato2!="") risultato_finale += "<br>Data Registrazione: <b>" + risultato2+"</b>";
					if(risultato11!="") risultato_finale += "<br>Data Modifica: <b>" + risultato11+"</b>";
					array.add(new BwListItem(risultato_finale,risultato9,risultato5,risultato3,risultato6,risultato4,risultato10,risultato7));
				}

				// Black-list section in red, built like the white one and with the same optional
				// document, suffix, note and dates.
				if(risultato5.equals("1")){
					risultato_finale += "<small><b><br><font color=#FF0000>PRESENTE IN BLACK LIST</font><big></b>";
					if(risultato4!="") risultato_finale += "<br></b>Targa-Documento: <b>"+ risultato4+"</b>";   
					if(risultato100.equals("1")) risultato_finale +=" (Straniero)";
					if(risultato6!="") risultato_finale += "<br>Note: <b>"+ risultato6+" </b>";
					if(risultato2!="") risultato_finale += "<br>Data Registrazione: <b>" + risultato2+"</b>";
					if(risultato11!="") risultato_finale += "<br>Data Modifica: <b>" + risultato11+"</b>";
					array.add(new BwListItem(risultato_finale,risultato9,risultato5,risultato3,risultato6,risultato4,risultato10,risultato7));
				}

				// the next record is searched after the current one
				posizione1 = start10;
				d++;
			}

			// A new adapter replaces the old one on every search; DeleteTask removes rows through
			// this field.
			adapterListView = new BwListAdapter(WebBlackWhiteList.this,R.layout.custom_listview_bwlist,array);
			listView.setAdapter(adapterListView);
			new ProgressDismisser().dismiss();
		}

	}   
	/**
	 * Fills each list row from a BwListItem and wires the row's cancel and modify buttons. The
	 * buttons copy the row's values into activity fields before acting on them.
	 */
	public class BwListAdapter extends ArrayAdapter<BwListItem>{
		private int layoutResource;

		public BwListAdapter(Context context,int layoutResource, List<BwListItem> array){
			super(context,layoutResource,array);
			this.layoutResource = layoutResource;
		}

		/**
		 * convertView is reused when available, so text and listeners are set again on every call
		 * and always match the item at this position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = convertView;
			if(view == null){
				LayoutInflater layoutInflater;
				layoutInflater = LayoutInflater.from(getContext());
				view = layoutInflater.inflate(layoutResource, null);
			}

			final BwListItem item = getItem(position);
			final Button buttonCancella = (Button) view.findViewById(R.id.cancella);
			Button buttonModifica = (Button) view.findViewById(R.id.modifica);

			// Each text view is filled only if the layout has it; values pass through
			// Html.fromHtml so the formatted text shows as styled text.
			if(item!=null){

				TextView textListaTotale = (TextView) view.findViewById(R.id.listaTotale);     
				TextView textIndiceID = (TextView) view.findViewById(R.id.indiceID);
				TextView textFlagBlack = (TextView) view.findViewById(R.id.flagBlack);
				TextView textFlagWhite = (TextView) view.findViewById(R.id.flagWhite);
				TextView textNote = (TextView) view.findViewById(R.id.note);
				TextView textDocumento = (TextView) view.findViewById(R.id.documento);
				TextView textModificabileTutti = (TextView) view.findViewById(R.id.modificabileTutti1);
				TextView textNomeEnte = (TextView) view.findViewById(R.id.nomeEnte);

				if(textListaTotale!=null) textListaTotale.setText(Html.fromHtml(item.getTesto()));
				if(textIndiceID!=null) textIndiceID.setText(Html.fromHtml(item.getId()));
				if(textFlagBlack!=null) textFlagBlack.setText(Html.fromHtml(item.getFlagBlack()));
				if(textFlagWhite!=null) textFlagWhite.setText(Html.fromHtml(item.getFlagWhite()));
				if(textNote!=null) textNote.setText(Html.fromHtml(item.getNote()));
				if(textDocumento!=null) textDocumento.setText(Html.fromHtml(item.getDocumento()));		
				if(textModificabileTutti!=null) textModificabileTutti.setText(Html.fromHtml(item.getModificabileTutti()));	
				if(textNomeEnte!=null) textNomeEnte.setText(Html.fromHtml(item.getNomeEnte()));	


			}

			buttonCancella.setOnClickListener(new View.OnClickListener() {

				// Records the row position and copies the item's values. It then checks edit
				// rights, asks for confirmation, and on yes starts DeleteTask, which reads
				// numeroIDdataBase and posizioneIndiceListView.
				@Override
				public void onClick(View v) {
					View v1 = (View) v.getParent();
					posizioneIndiceListView = listView.getPositionForView(v1);

					numeroIDdataBase = item.getId();
					listaBlack = item.getFlagBlack();
					listaWhite = item.getFlagWhite();
					listaNote = item.getNote();
					documento1=item.getDocumento();
					modificabileTutti = item.getModificabileTutti();
					nomeEnte = item.getNomeEnte();

					// Only the combination of modificabileTutti "0" and a different entity is
					// refused here. Any other value, for example "1" or empty, lets the dialog
					// open, and the server reply is still checked for "Nome Ente errato".
					if(modificabileTutti.equals("0")) if(nomeEnte.equals(Configurazione.BWlistNomeEnte)==false) {
						toast = Toast.makeText(getApplicationContext(), "Non cancellabile!!!!\n\nSolo chi ha inserito pu\u00f2 cancellare", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
						toast.show();
						return;
					}		

					// The dialog cannot be cancelled by back or outside taps, so it ends only
					// through the yes or no button.
					final Dialog dialog = new Dialog(context);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.deletedb);
					dialog.setCancelable(false);   	

					TextView text = (TextView) dialog.findViewById(R.id.textView1);
					Button buttonSI = (Button) dialog.findViewById(R.id.dialogButtonSI);
					Button buttonNO = (Button) dialog.findViewById(R.id.dialogButtonNO);

					text.setText("Vuoi procedere con la cancellazione?");

					buttonSI.setOnClickListener(new OnClickListener() {

						// Closes the confirmation first, then shows the delete progress and starts
						// the request.
						@Override
						public void onClick(View v) {

							dialog.dismiss();

							pDialog1 = new ProgressDialog(WebBlackWhiteList.this,R.style.CustomDialog);
							pDialog1.setMessage("Attendere...");
							pDialog1.setTitle("Cancellazione in corso");
							pDialog1.setIndeterminate(false);
							pDialog1.setCancelable(true);
							pDialog1.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
							pDialog1.show();								
							new DeleteTask().execute();

						}
					});
					buttonNO.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							dialog.dismiss();
						}
					});

					dialog.show();	        	

				}
			});
			buttonModifica.setOnClickListener(new OnClickListener() {

				// Uses the same rights check as cancel. It then swaps the list for the edit form,
				// prefilled with the row's note, flags and document. The spinner still shows a
				// search mode, so the following Salva tap takes the update branch.
				@Override
				public void onClick(View v) {
					View v1 = (View) v.getParent();
					posizioneIndiceListView = listView.getPositionForView(v1);

					numeroIDdataBase = item.getId();
					listaBlack = item.getFlagBlack();
					listaWhite = item.getFlagWhite();
					listaNote = item.getNote();
					documento1=item.getDocumento();
					modificabileTutti = item.getModificabileTutti();
					nomeEnte = item.getNomeEnte();

					if(modificabileTutti.equals("0")) if(nomeEnte.equals(Configurazione.BWlistNomeEnte)==false) {
						toast = Toast.makeText(getApplicationContext(), "Non modificabile!!!!\n\nSolo chi ha inserito pu\u00f2 modificare", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
						toast.show();
						return;
					}	

					flagMenu = true;
					listView.setVisibility(View.GONE);	
					menu.setVisibility(View.VISIBLE);	
					checkBoxBlack.setVisibility(View.VISIBLE);
					checkBoxWhite.setVisibility(View.VISIBLE);
					textView3.setVisibility(View.VISIBLE);
					note.setVisibility(View.VISIBLE);
					Salva.setVisibility(View.VISIBLE);   
					riferimento.setVisibility(View.VISIBLE);  
					LinearLayout4.setVisibility(View.VISIBLE);

					rispostaTotale1.setText("");
					rispostaTotale1.setVisibility(View.GONE);
					note.setText(listaNote);
					// Checkbox state is rebuilt from the stored strings; only "1" ticks a box.
					if(listaBlack.equals("1")) checkBoxBlack.setChecked(true);
					else checkBoxBlack.setChecked(false);
					if(listaWhite.equals("1")) checkBoxWhite.setChecked(true);
					else checkBoxWhite.setChecked(false);

					riferimento.setText(documento1);

				}
			});

			return view;

		}



	}
	/**
	 * Holds one list row: the ready-made HTML text plus the raw fields the row buttons need. Its
	 * values are set once in the constructor and only read afterwards.
	 */
	public class BwListItem{

		private String testo;
		private String id;
		private String flagBlackRiga;
		private String flagWhiteRiga;
		private String noteRiga;
		private String documento;
		private String modificabileTuttiRiga;
		private String nomeEnteRiga;

		public BwListItem(String testo,String id,String flagBlackRiga,String flagWhiteRiga,String noteRiga,String documento,String modificabileTuttiRiga,String nomeEnteRiga){
			this.testo = testo;
			this.id = id;   
			this.flagBlackRiga = flagBlackRiga; 
			this.flagWhiteRiga = flagWhiteRiga;
			this.noteRiga = noteRiga; 
			this.documento = documento;
			this.modificabileTuttiRiga = modificabileTuttiRiga; 
			this.nomeEnteRiga = nomeEnteRiga;
		}

		public String getTesto(){
			return testo;
		}
		public String getId(){
			return id;
		}
		public String getFlagBlack(){
			return flagBlackRiga;
		}
		public String getFlagWhite(){
			return flagWhiteRiga;
		}
		public String getNote(){
			return noteRiga;
		}
		public String getDocumento(){
			return documento;
		}
		public String getModificabileTutti(){
			return modificabileTuttiRiga;
		}
		public String getNomeEnte(){
			return nomeEnteRiga;
		}
	}   
	/**
	 * Adapter from the latest SearchTask or SearchAllTask; DeleteTask removes the deleted row from
	 * it.
	 */
	BwListAdapter adapterListView;
	/**
	 * Sends a new entry with today's date, the flags, the note and the entity name, then shows the
	 * outcome and freezes the form.
	 */
	public class SaveTask extends AsyncTask<String,Void,String> {

		/**
		 * These initializers run when the task object is built on the UI thread in the Salva
		 * handler, so the date is taken at the tap, not when the request leaves.
		 */
		GregorianCalendar calendar = new GregorianCalendar();
		int day = calendar.get (GregorianCalendar.DAY_OF_MONTH);
		int month = calendar.get(GregorianCalendar.MONTH)+1;
		int year = calendar.get(GregorianCalendar.YEAR);

		/**
		 * GregorianCalendar months start at 0, hence the +1, and nothing is zero-padded. Example:
		 * day 5 with MONTH index 2 gives the year followed by "-3-5".
		 */
		String DataOggi = year+"-"+month+"-"+day;         

		private String leggiPagina() {

			try {
				String EnteDoc = URLEncoder.encode(TargaTelaioVin, "UTF-8");
				// The date is not URL-encoded because it holds only digits and hyphens.
				String Data = DataOggi;
				int FlagWhite = flagWhite;
				int FlagBlack = flagBlack;
				int FlagStraniero = flagStraniero;
				String Note = URLEncoder.encode(txtNote, "UTF-8");
				// Tutti and TuttiModifica are sent as 0 on every insert made from this screen.
				int Tutti = 0;
				int TuttiModifica = 0;
				String myURL = "https://blackwhite-server.example/info/targafast/targafastBWsalva.php?doc="+EnteDoc+"&Data="+Data+"&FlagW="+FlagWhite+"&FlagB="+FlagBlack+"&FlagStraniero="+FlagStraniero+"&Tutti="+Tutti+"&TuttiModifica="+TuttiModifica+"&Note="+Note+"&NomeEnte="+URLEncoder.encode(Configurazione.BWlistNomeEnte, "UTF-8");
				java.net.URL url = new URL(myURL);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setReadTimeout(15 * 1000);
				connection.setConnectTimeout(15 * 1000);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
				String inputLine;
				StringBuilder response = new StringBuilder();

				while ((inputLine = in.readLine()) != null)
					response.append(inputLine);
				in.close();
				connection.disconnect();
				return response.toString();

			} catch (Exception e) {

				return "Errore Collegamento";
			}     

		}
		@Override
		protected String doInBackground(String... urls) {

			return leggiPagina();
		}

		/**
		 * The guard is cleared before anything else, so even after a connection error the user can
		 * tap Salva again. The reply is matched by substring, so both the success and the
		 * query-error message can show if both texts are present.
		 */
		@Override
		protected void onPostExecute(String result) {
			rispostaTotale1.setVisibility(View.VISIBLE);
			rispostaTotale1.setText("");           
			SalvataggioInCorso=false;
			if (result.equals("Errore Collegamento")) {
				rispostaTotale1.append(Html.fromHtml("<b><font color=#FF0000>ERRORE SERVER<br>"));
				new ProgressDismisser().dismiss();
				return;
			}

			if (result.indexOf("Nuova Registrazione Effettuata", 0) > -1) {
				rispostaTotale1.append(Html.fromHtml("<b><font color=#32AFF8>NUOVA REGISTRAZIONE EFFETTUATA<br>"));        
				toast = Toast.makeText(getApplicationContext(), "NUOVA REGISTRAZIONE EFFETTUATA", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
				toast.show();
			}
			if (result.indexOf("Errore nella query", 0) > -1) {       
				rispostaTotale1.append(Html.fromHtml("<b><font color=#FF0000>ERRORE NELLA QUERY<br>"));
				toast = Toast.makeText(getApplicationContext(), "ERRORE NELLA QUERY", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
				toast.show();
			}


			// After a reply other than a connection error, the form becomes a read-only view of
			// what was sent. The inputs are disabled and only the menu button leads back, and it
			// also re-enables them.
			flagMenu = true;
			menu.setVisibility(View.VISIBLE);	
			Salva.setVisibility(View.GONE);
			textView0.setVisibility(View.GONE);
			tipoOperazione.setVisibility(View.GONE);
			textView1.setVisibility(View.GONE);
			numeroTutto.setVisibility(View.GONE);
			Ricerca.setVisibility(View.GONE);
			exportCSV.setVisibility(View.GONE);
			exportPDF.setVisibility(View.GONE);

			targaTelaioVin.setEnabled(false);
			note.setEnabled(false);
			checkBoxBlack.setEnabled(false);		
			checkBoxWhite.setEnabled(false);	
			checkStraniero.setEnabled(false);
			note.setBackgroundResource(R.drawable.editlostfocus);
			targaTelaioVin.setBackgroundResource(R.drawable.editlostfocus);
			//////////////////////	
			new ProgressDismisser().dismiss();
		}

	}    
	/**
	 * Sends changed flags and note for the record chosen through a row's modify button, identified
	 * by numeroIDdataBase.
	 */
	public class UpdateTask extends AsyncTask<String,Void,String> {

		GregorianCalendar calendar = new GregorianCalendar();
		int day = calendar.get (GregorianCalendar.DAY_OF_MONTH);
		int month = calendar.get(GregorianCalendar.MONTH)+1;
		int year = calendar.get(GregorianCalendar.YEAR);

		String DataOggi = year+"-"+month+"-"+day;           

		private String leggiPagina() {

			try {
				// The ID goes into the URL without encoding; it is the Identificativo value taken
				// from the server's own reply.
				String ID = numeroIDdataBase;
				String Data = DataOggi;
				int FlagWhite = flagWhite;
				int FlagBlack = flagBlack;
				// TuttiModifica is sent as 0 here as well.
				int TuttiModifica = 0;
				String Note = URLEncoder.encode(txtNote,"UTF-8");

				String myURL = "https://blackwhite-server.example/info/targafast/targafastBWmodifica2.php?ID="+ID+"&Data="+Data+"&FlagW="+FlagWhite+"&FlagB="+FlagBlack+"&TuttiModifica="+TuttiModifica+"&Note="+Note+"&NomeEnte="+URLEncoder.encode(Configurazione.BWlistNomeEnte, "UTF-8");
				java.net.URL url = new URL(myURL);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setReadTimeout(15 * 1000);
				connection.setConnectTimeout(15 * 1000);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
				String inputLine;
				StringBuilder response = new StringBuilder();

				while ((inputLine = in.readLine()) != null)
					response.append(inputLine);
				in.close();
				connection.disconnect();
				return response.toString();

			} catch (Exception e) {

				return "Errore Collegamento";
			}     

		}
		@Override
		protected String doInBackground(String... urls) {

			return leggiPagina();
		}

		/**
		 * Clears the save guard and reports the result. It stays on the edit form and leaves the
		 * list from the earlier search unchanged.
		 */
		@Override
		protected void onPostExecute(String result) {
			rispostaTotale1.setVisibility(View.VISIBLE);
			rispostaTotale1.setText("");           
			SalvataggioInCorso=false;
			if (result.equals("Errore Collegamento")) {
				rispostaTotale1.append(Html.fromHtml("<b><font color=#FF0000>ERRORE SERVER<br>"));
				new ProgressDismisser().dismiss();
				return;
			}

			if (result.indexOf("Modifiche Effettuate", 0) > -1) {
				rispostaTotale1.append(Html.fromHtml("<b><font color=#32AFF8>MODIFICHE EFFETTUATE<br>"));        
				toast = Toast.makeText(getApplicationContext(), "Modifiche Effettuate", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
				toast.show();
			}
			if (result.indexOf("Errore nella query", 0) > -1) {       
				rispostaTotale1.append(Html.fromHtml("<b><font color=#FF0000>ERRORE NELLA QUERY<br>"));
				toast = Toast.makeText(getApplicationContext(), "Errore nella query", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
				toast.show();
			}
			new ProgressDismisser().dismiss();
		}

	}    

	/**
	 * Asks the server to delete the record with numeroIDdataBase on behalf of the configured
	 * entity.
	 */
	public class DeleteTask extends AsyncTask<String,Void,String> {

		private String leggiPagina() {

			try {
				String ID = numeroIDdataBase;
				String myURL = "https://blackwhite-server.example/info/targafast/targafastBWcancella.php?ID="+ID+"&NomeEnte="+URLEncoder.encode(Configurazione.BWlistNomeEnte, "UTF-8");
				java.net.URL url = new URL(myURL);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setReadTimeout(15 * 1000);
				connection.setConnectTimeout(15 * 1000);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
				String inputLine;
				StringBuilder response = new StringBuilder();

				while ((inputLine = in.readLine()) != null)
					response.append(inputLine);
				in.close();
				connection.disconnect();
				return response.toString();

			} catch (Exception e) {

				return "Errore Collegamento";
			}     

		}
		@Override
		protected String doInBackground(String... urls) {
			return leggiPagina();
		}

		/**
		 * The entity refusal is checked first and ends with a toast. A reply with "Cancellazione
		 * Effettuata" removes the row from the list. Any other reply shows a delete error. The
		 * progress dialog is closed on every path.
		 */
		@Override
		protected void onPostExecute(String result) {
			rispostaTotale1.setVisibility(View.VISIBLE);
			rispostaTotale1.setText("");           

			if (result.equals("Errore Collegamento")) {
				rispostaTotale1.append(Html.fromHtml("<b><font color=#FF0000>ERRORE SERVER<br>"));
				new ProgressDismisser().dismiss();
				return;
			}
			if (result.indexOf("Nome Ente errato", 0) > -1) {
				toast = Toast.makeText(getApplicationContext(), "Non cancellabile. Solo chi ha inserito puo cancellarlo", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
				toast.show();
				rispostaTotale1.setText("");
				rispostaTotale1.setVisibility(View.GONE);
				new ProgressDismisser().dismiss();
				return;
			}	        
			if (result.indexOf("Cancellazione Effettuata", 0) > -1) {
				toast = Toast.makeText(getApplicationContext(), "Cancellazione Effettuata", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
				toast.show();
				// The item is removed by the position captured when the cancel button was tapped;
				// notifyDataSetChanged then redraws the list.
				adapterListView.remove(adapterListView.getItem(posizioneIndiceListView));
				adapterListView.notifyDataSetChanged();
				rispostaTotale1.setText("");
				rispostaTotale1.setVisibility(View.GONE);

			}
			else {
				rispostaTotale1.append(Html.fromHtml("<b><font color=#FF0000>ERRORE NELLA CANCELLAZIONE<br>"));
				toast = Toast.makeText(getApplicationContext(), "Errore nella Cancellazione", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
				toast.show();
			}
			new ProgressDismisser().dismiss();
			return;

		}

	} 
	/**
	 * Loads all entries the server marks as visible only to the configured entity and shows them
	 * in the list, using the same label parsing as SearchTask.
	 */
	public class SearchAllTask extends AsyncTask<String,Void,String> {

		private String leggiPagina() {
			try {
				int Tutti = 0;
				// Tutti=0 selects the entries restricted to this entity.
				String myURL = "https://blackwhite-server.example/info/targafast/targafastBWcercaAll.php?NomeEnte="+URLEncoder.encode(Configurazione.BWlistNomeEnte, "UTF-8")+"&Tutti="+Tutti;
				java.net.URL url = new URL(myURL);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setReadTimeout(15 * 1000);
				connection.setConnectTimeout(15 * 1000);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
				String inputLine;
				StringBuilder response = new StringBuilder();

				while ((inputLine = in.readLine()) != null)
					response.append(inputLine);
				in.close();
				connection.disconnect();
				return response.toString();

			} catch (Exception e) {

				return "Errore Collegamento";
			}     

		}
		@Override
		protected String doInBackground(String... urls) {

			return leggiPagina();
		}

		/**
		 * Unlike SearchTask, the screen switches to the list view before the count is parsed, so
		 * even a zero result shows its message on the list screen with the menu button.
		 */
		@Override
		protected void onPostExecute(String result) {
			rispostaTotale1.setVisibility(View.VISIBLE);
			rispostaTotale1.setText("");
			if (result.equals("Errore Collegamento")) {
				rispostaTotale1.append(Html.fromHtml("<b><font color=#FF0000>Errore Server<br>"));
				new ProgressDismisser().dismiss();
				return;
			}
			////////////////////////////
			listView.setVisibility(View.VISIBLE);	
			menu.setVisibility(View.VISIBLE);
			flagMenu = true;
			textView0.setVisibility(View.GONE);
			tipoOperazione.setVisibility(View.GONE);
			textView1.setVisibility(View.GONE);
			numeroTutto.setVisibility(View.GONE);
			Ricerca.setVisibility(View.GONE);
			textView2.setVisibility(View.GONE);
			targaTelaioVin.setVisibility(View.GONE);
			checkBoxBlack.setVisibility(View.GONE);
			checkBoxWhite.setVisibility(View.GONE);
			checkStraniero.setVisibility(View.GONE);
			textView3.setVisibility(View.GONE);
			note.setVisibility(View.GONE);
			Salva.setVisibility(View.GONE);
			exportCSV.setVisibility(View.GONE);
			exportPDF.setVisibility(View.GONE);   
			LinearLayout4.setVisibility(View.GONE);
			//////////////////
			int start1 = result.indexOf(">INSERIMENTI TROVATI:", 0) + 21;
			int fine1 = result.indexOf("<br>", start1);

			String risultato1="";
			if (start1 > 21 & fine1 > start1) {
				risultato1 = result.substring(start1, fine1).trim();
			}
			int NumeroDati = risultato1.equals("") ? 0 : Integer.parseInt(risultato1);
			if(NumeroDati==0) {		
				listView.setVisibility(View.GONE);
				rispostaTotale1.setText(Html.fromHtml("<big><b><br><font color=#808000>NESSUN DATO TROVATO"));
				new ProgressDismisser().dismiss();
				return;
			}

			// The count line uses the singular form when exactly one record is found.
			if(NumeroDati>1) rispostaTotale1.append(Html.fromHtml("<b><font color=#808000>TROVATI "+NumeroDati+" DATI<br>"));
			else rispostaTotale1.append(Html.fromHtml("<b><font color=#808000>TROVATO "+NumeroDati+" DATO<br>"));

			// A second line names the entity that can see these entries.
			rispostaTotale1.append(Html.fromHtml("<b><font color=#32AFF8>Visibili solo da: "+Configurazione.BWlistNomeEnte));
			//////////////////////
			final List<BwListItem> array = new ArrayList<BwListItem>();

			int d=1;
			int posizione1 = 0;
			int start9 = 0;
			int fine9 = 0;
			int start4 = 0;
			int fine4 = 0;
			int start5 = 0;
			int fine5 = 0;
			int start6 = 0;
			int fine6 = 0;
			int start7 = 0;
			int fine7 = 0;
			int start10 = 0;
			int fine10 = 0;
			int start3 = 0;
			int fine3 = 0;
			int start2= 0;
			int fine2 = 0;
			int start100= 0;
			int fine100 = 0;

			while(d<=NumeroDati){

				String risultato_finale="<small><b><br><font color=#808000>Dato n \u00b0"+d+"</font><big>";

				//////// ID id del dato
				start9 = result.indexOf("<br>Identificativo:", posizione1) + 19;
				// Same field order as SearchTask, without the modification date and Tutti fields;
				// the cursor moves from Nome Ente straight to ModificabileTutti.
				fine9 = result.indexOf("<br>", start9); 
				String risultato9="";
				if (start9 > 19 & fine9 > start9) {
					risultato9 = result.substring(start9, fine9).trim();
				} 
				/////////// Documento
				posizione1 = start9;     
				start4 = result.indexOf("<br>Documento:", posizione1) + 14;
				fine4 = result.indexOf("<br>", start4); 
				String risultato4="";
				if (start4 > 14 & fine4 > start4) {
					risultato4 = result.substring(start4, fine4).trim(); 
				}
				/////////// Straniero
				posizione1 = start4;     
				start100 = result.indexOf("<br>Straniero:", posizione1) + 14;
				fine100 = result.indexOf("<br>", start100); 
				String risultato100="";
				if (start100 > 14 & fine100 > start100) {
					risultato100 = result.substring(start100, fine100).trim(); 
				}

				///// Data
				posizione1 = start100;       
				start2 = result.indexOf("<br>Data Inserimento:", posizione1) + 21;
				fine2 = result.indexOf("<br>", start2); 
				String risultato2="";
				if (start2 > 21 & fine2 > start2) {
					risultato2 = result.substring(start2, fine2).trim(); 
				}     
				///// white
				posizione1 = start2;       
				start3 = result.indexOf("<br>Flag White:", posizione1) + 15;
				fine3 = result.indexOf("<br>", start3); 
				String risultato3="";
				if (start3 > 15 & fine3 > start3) {
					risultato3 = result.substring(start3, fine3).trim(); 
				}
				///// black
				posizione1 = start3;       
				start5 = result.indexOf("<br>Flag Black:", posizione1) + 15;
				fine5 = result.indexOf("<br>", start5); 
				String risultato5="";
				if (start5 > 15 & fine5 > start5) {
					risultato5 = result.substring(start5, fine5).trim(); 
				}               
				///// NOTE
				posizione1 = start5;       
				start6 = result.indexOf(">Note:", posizione1) + 6;
				fine6 = result.indexOf("<br>", start6); 
				String risultato6="";
				if (start6 > 6 & fine6 > start6) {
					risultato6 = result.substring(start6, fine6).trim(); 
				}
				///// NOME ente
				posizione1 = start6;       
				start7 = result.indexOf(">Nome Ente:", posizione1) + 11;
				fine7 = result.indexOf("<br>", start7); 
				String risultato7="";
				if (start7 > 11 & fine7 > start7) {
					risultato7 = result.substring(start7, fine7).trim(); 
				}               
				///// tutti in modifica
				posizione1 = start7;       
				start10 = result.indexOf(">ModificabileTutti:", posizione1) + 19;
				fine10 = result.indexOf("<br>", start10); 
				String risultato10="";
				if (start10 > 19 & fine10 > start10) {
					risultato10 = result.substring(start10, fine10).trim(); 
				}               

				if(risultato3.equals("1")) {
					// Labels the date as "Data inserimento". As in SearchTask, a record with both
					// flags set yields two items, the second holding both sections.
					risultato_finale += "<small><b><br><font color=#00C000>PRESENTE IN WHITE LIST</font><big>";
					if(risultato4!="") risultato_finale += "<br>Targa-Documento: <b>" + risultato4+"</b>";
					if(risultato100.equals("1")) risultato_finale +=" (Straniero)";
					if(risultato6!="") risultato_finale += "<br>Note: <b>" + risultato6+" </b>";   
					if(risultato2!="") risultato_finale += "<br>Data inserimento: <b>" + risultato2+"</b>";
					array.add(new BwListItem(risultato_finale,risultato9,risultato5,risultato3,risultato6,risultato4,risultato10,risultato7));
				}

				if(risultato5.equals("1")){
					risultato_finale += "<small><b><br><font color=#FF0000>PRESENTE IN BLACK LIST</font><big>";
					if(risultato4!="") risultato_finale += "<br>Targa-Documento: <b>"+ risultato4+"</b>";   
					if(risultato100.equals("1")) risultato_finale +=" (Straniero)";
					if(risultato6!="") risultato_finale += "<br>Note: <b>"+ risultato6+" </b>";
					if(risultato2!="") risultato_finale += "<br>Data inserimento: <b>" + risultato2+"</b>";
					array.add(new BwListItem(risultato_finale,risultato9,risultato5,risultato3,risultato6,risultato4,risultato10,risultato7));
				}                                          

				// the next record is searched after the current one
				posizione1 = start10;
				// The loop runs exactly NumeroDati times, so the item count depends on the
				// server's count line, not on how many record blocks are present.
				d++;
			}

			adapterListView = new BwListAdapter(WebBlackWhiteList.this,R.layout.custom_listview_bwlist,array);
			listView.setAdapter(adapterListView);
			new ProgressDismisser().dismiss();

		}

		/**
		 * Nothing to prepare: the progress dialog is already shown by the click handler.
		 */
		@Override
		protected void onPreExecute() {
		}

	}   
	/**
	 * Fetches the entity-only list with the same request as SearchAllTask and hands the raw reply
	 * to PdfExporter on the UI thread.
	 */
	public class PdfFetchTask extends AsyncTask<String,Void,String> {

		private String leggiPagina() {
			try {
				int Tutti = 0;
				String myURL = "https://blackwhite-server.example/info/targafast/targafastBWcercaAll.php?NomeEnte="+URLEncoder.encode(Configurazione.BWlistNomeEnte, "UTF-8")+"&Tutti="+Tutti;
				java.net.URL url = new URL(myURL);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setReadTimeout(15 * 1000);
				connection.setConnectTimeout(15 * 1000);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
				String inputLine;
				StringBuilder response = new StringBuilder();

				while ((inputLine = in.readLine()) != null)
					response.append(inputLine);
				in.close();
				connection.disconnect();
				return response.toString();

			} catch (Exception e) {

				return "Errore Collegamento";
			}     

		}
		@Override
		protected String doInBackground(String... urls) {

			return leggiPagina();
		}

		/**
		 * The reply is final so the confirmation dialog's listener can pass it to the exporter
		 * later.
		 */
		@Override
		protected void onPostExecute(final String result) {
			rispostaTotale1.setVisibility(View.VISIBLE);
			rispostaTotale1.setText("");
			if (result.equals("Errore Collegamento")) {
				rispostaTotale1.append(Html.fromHtml("<b><font color=#FF0000>Errore Server<br>"));
				new ProgressDismisser().dismiss();
				return;
			}
			////////////////////////////
			listView.setVisibility(View.GONE);	
			// The list stays hidden; after an export only the menu button and a toast remain.
			menu.setVisibility(View.VISIBLE);
			flagMenu = true;
			textView0.setVisibility(View.GONE);
			tipoOperazione.setVisibility(View.GONE);
			textView1.setVisibility(View.GONE);
			numeroTutto.setVisibility(View.GONE);
			Ricerca.setVisibility(View.GONE);
			textView2.setVisibility(View.GONE);
			targaTelaioVin.setVisibility(View.GONE);
			checkBoxBlack.setVisibility(View.GONE);
			checkBoxWhite.setVisibility(View.GONE);
			checkStraniero.setVisibility(View.GONE);
			textView3.setVisibility(View.GONE);
			note.setVisibility(View.GONE);
			Salva.setVisibility(View.GONE);
			exportCSV.setVisibility(View.GONE);
			exportPDF.setVisibility(View.GONE);   
			LinearLayout4.setVisibility(View.GONE);
			//////////////////
			int start1 = result.indexOf(">INSERIMENTI TROVATI:", 0) + 21;
			// Same count parsing as the other tasks; NumeroDati is final for use in the dialog
			// listener.
			int fine1 = result.indexOf("<br>", start1);

			String risultato1="";
			if (start1 > 21 & fine1 > start1) {
				risultato1 = result.substring(start1, fine1).trim();
			}
			final int NumeroDati = risultato1.equals("") ? 0 : Integer.parseInt(risultato1);
			if(NumeroDati==0) {		
				listView.setVisibility(View.GONE);
				rispostaTotale1.setText(Html.fromHtml("<big><b><br><font color=#808000>NESSUN DATO TROVATO"));
				new ProgressDismisser().dismiss();
				return;
			}

			rispostaTotale1.setVisibility(View.GONE);

			// With valoreTutti at 1 and more than 2000 records, a dialog asks for confirmation. An
			// editable limit is prefilled with the server count and the soft keyboard is forced
			// open. Example: with 2500 records, typing 100 and pressing yes exports 100 rows.
			// Otherwise the export starts at once with every record.
			if(NumeroDati >2000 & valoreTutti==1) {
				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.blackwhitedati);
				dialog.setCancelable(false);   	

				TextView text = (TextView) dialog.findViewById(R.id.textView1);
				Button buttonSI = (Button) dialog.findViewById(R.id.dialogButtonSI);
				Button buttonNO = (Button) dialog.findViewById(R.id.dialogButtonNO);
				final EditText numeroMaxDati = (EditText) dialog.findViewById(R.id.numeroMaxDati);

				text.setText("Trovati "+ NumeroDati + " dati.\nOperazione molto Lunga.\n\nVuoi continuare?");
				numeroMaxDati.setText(risultato1, TextView.BufferType.EDITABLE);
				numeroMaxDati.setSelection(numeroMaxDati.length()); 

				final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				numeroMaxDati.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(numeroMaxDati, 0);        
					}
				}); 
				buttonSI.setOnClickListener(new OnClickListener() {

					// A blank field leaves the limit at 1 row; otherwise the typed number becomes
					// the row limit passed to the exporter.
					@Override
					public void onClick(View v) {
						int NumeroDatiMax=1;
						if(numeroMaxDati.getText().toString().trim().equals("") == false ) {
							NumeroDatiMax = Integer.parseInt(numeroMaxDati.getText().toString().trim());					
							if(Integer.parseInt(numeroMaxDati.getText().toString().trim())>NumeroDati) NumeroDatiMax = Integer.parseInt(numeroMaxDati.getText().toString().trim());
						}

						dialog.dismiss();
						// Hides the keyboard forced open for the limit field before the export
						// starts.
						getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

						new PdfExporter().export(result, NumeroDatiMax);
					}
				});
				buttonNO.setOnClickListener(new OnClickListener() {

					// Declining closes the progress and the dialog without writing a file.
					@Override
					public void onClick(View v) {
						getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						new ProgressDismisser().dismiss();
						dialog.dismiss();                   

					}
				});

				dialog.show();		
			}			
			else new PdfExporter().export(result, NumeroDati);

		}

	}


	/**
	 * Builds the PDF synchronously on the calling thread, which is the UI thread here. A title and
	 * header are parsed with HTMLWorker, and a table of the records is rendered with
	 * XMLWorkerHelper using a registered FreeSans font.
	 */
	public class PdfExporter {

		public void export(String result, int NumeroDati) {
			getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// The file name carries the entity name, so a new export to the same folder replaces
			// the previous file of that entity.
			String FILE = "Export_" +Configurazione.BWlistNomeEnte+".pdf";               
			String HTML = "<DIV ALIGN=CENTER><b><font size=4 color=#559AD5>Export: dati non visibili a tutti</font></DIV>"+ "<br>"+"<DIV ALIGN=CENTER><b><font size=4 color=#559AD5>Visibili solo da: "+Configurazione.BWlistNomeEnte+"</font></DIV>"+"<br>";
			String righeTabella = "";

			Document document = new Document();
			// Write the HTML to a PDF file
			CartellaPdf ff = new CartellaPdf();
			// The output folder comes from CartellaPdf.Directory; its path is shown in the success
			// toast.
			File file = ff.Directory(WebBlackWhiteList.this);
			OutputStream os = null;
			try {
				os = new FileOutputStream(new File(file, FILE));
				PdfWriter writer = PdfWriter.getInstance(document, os);
				document.open();
				HTMLWorker worker = new HTMLWorker(document);

				// s, s6, s1, s2, s3 and s4 are label starts and the f variables their value ends.
				// Each record's document search starts at the previous record's note start s4, so
				// the next match falls in the next record.
				int d=1;
				int s = 0;
				int s1 = 0;
				int s2 = 0;
				int s3 = 0;
				int s4 = 0;
				int s6 = 0;
				int f = 0;
				int f1 = 0;
				int f2 = 0;
				int f3 = 0;
				int f4 = 0;
				int f6 = 0;
				String documento="";
				String data = "";
				String straniero="";
				String note = "";
				String white = "";
				String black = "";
				String colore ="";

				// Runs NumeroDati times, either the server count or the limit typed in the
				// confirmation dialog.
				while(d<NumeroDati+1){       

					///// documento
					s = result.indexOf("<br>Documento:", s4) + 14;
					// Only document, foreign flag, insertion date, white, black and note are read,
					// in that order; identifiers, entity and edit flags are skipped.
					f = result.indexOf("<br>", s); 

					if ((s>14)&(f>s)) {
						documento = result.substring(s, f).trim();
					}
					else documento = "";

					///// straniero
					s6 = result.indexOf("<br>Straniero:", s) + 14;
					f6 = result.indexOf("<br>", s6); 

					if ((s6>14)&(f6>s6)) {
						straniero = result.substring(s6, f6).trim();
					}
					else straniero = "";
					///// Data
					s1 = result.indexOf("<br>Data Inserimento:", s6) + 21;
					f1 = result.indexOf("<br>", s1); 

					if ((s1>21)&(f1>s1)) {
						data = result.substring(s1, f1).trim();
					}
					else data = "";
					///// white
					s2 = result.indexOf("<br>Flag White:", s1) + 15;
					f2 = result.indexOf("<br>", s2); 

					if ((s2>15)&(f2>s2)) {
						white = result.substring(s2, f2).trim();
					}
					else white = "";
					///// black
					s3 = result.indexOf("<br>Flag Black:", s2) + 15;
					f3 = result.indexOf("<br>", s3); 

					if ((s3>15)&(f3>s3)) {
						black = result.substring(s3, f3).trim();
					}
					else black = "";
					///// NOTE
					s4 = result.indexOf(">Note:", s3) + 6;
					f4 = result.indexOf("<br>", s4); 

					if ((s4>6)&(f4>s4)) {
						note = result.substring(s4, f4).trim();
					}
					else note = "";

					// The foreign flag becomes a " (Straniero)" suffix or nothing, appended to the
					// document cell.
					if(straniero.equals("1")) straniero=" (Straniero)";
					else straniero="";
					// White alone gives a green "White" cell. Black gives a red "Black" cell even
					// when white is also "1", because it is assigned last. With neither flag the
					// row has only three cells.
					if(white.equals("1")) colore = "<td style=\"background-color:#00FF00\">White</td>";
					if(black.equals("1")) colore = "<td style=\"background-color:#FF4040\">Black</td>";
					else if(white.equals("1")==false) colore="";
					// The note is decoded from HTML to plain text and then escaped with
					// htmlEncode, so characters such as & or < become entities the XHTML parser
					// accepts.
					String HTML2 = "<tr><td>" +documento+straniero+ "</td><td>" + data + "</td><td>" + TextUtils.htmlEncode(Html.fromHtml(note).toString()) + "</td>" + colore + "</tr>";	
					righeTabella = righeTabella + HTML2;
					d++;
				}        

				// The title and the header lines go through HTMLWorker before the table, so they
				// appear above it in the same document.
				worker.parse(new StringReader("<br>"+"<DIV ALIGN=CENTER><b><font size=5 color=#559AD5>BLACK & WHITE LIST</font></DIV>"));
				worker.parse(new StringReader(HTML));
				String htmlString = "<html><head></head><body style=\"font-family: FreeSans\"><table width=\"100%\" border=\"1\" cellpadding=\"2\">"
						+ "<tr style=\"background-color:#FFFF00\"><td>TARGA-DOCUMENTO"
						+ "</td><td>DATA INSERIMENTO</td><td>NOTE</td><td>BLACK WHITE LIST</td></tr>"
						+ righeTabella+"</table></body></html>";

				// DONTLOOKFORFONTS stops the provider from scanning system fonts; only the
				// FreeSans file registered next is available to the table's font-family.
				FontFactoryImp fontProvider = new XMLWorkerFontProvider(XMLWorkerFontProvider.DONTLOOKFORFONTS);
				fontProvider.register("assets/font/FreeSans.ttf");
				FontFactory.setFontImp(fontProvider);
				ByteArrayInputStream htmlStream = new ByteArrayInputStream(htmlString.getBytes("UTF-8"));

				// The table is parsed from a UTF-8 byte stream with a matching charset, so
				// accented characters in the notes keep their values.
				XMLWorkerHelper.getInstance().parseXHtml(writer, document, htmlStream, null, Charset.forName("UTF-8"), fontProvider);

				// The document is closed before the stream so the PDF is finalised before the file
				// handle is released.
				document.close();
				os.close();  
				toast = Toast.makeText(getApplicationContext(), "File salvato in: "+file, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
				toast.show();
			} catch (Exception e) {
				// On any failure the stream is closed if possible; the nested catch also absorbs
				// the error when the file was never opened and os is still null.
				try {os.close();} catch (Exception e1) {}
				Toast.makeText(getApplicationContext(),"Errore: " + e, Toast.LENGTH_LONG).show();
			}
			// The progress dialog is closed on both the success and the error path.
			new ProgressDismisser().dismiss();
		}
	}  
	/**
	 * Fetches the entity-only list like PdfFetchTask and writes it to a CSV file in onPostExecute,
	 * one line per record.
	 */
	public class CsvExportTask extends AsyncTask<String,Void,String> {

		private String leggiPagina() {
			try {
				int Tutti = 0;
				String myURL = "https://blackwhite-server.example/info/targafast/targafastBWcercaAll.php?NomeEnte="+URLEncoder.encode(Configurazione.BWlistNomeEnte, "UTF-8")+"&Tutti="+Tutti;
				java.net.URL url = new URL(myURL);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setReadTimeout(15 * 1000);
				connection.setConnectTimeout(15 * 1000);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
				String inputLine;
				StringBuilder response = new StringBuilder();

				while ((inputLine = in.readLine()) != null)
					response.append(inputLine);
				in.close();
				connection.disconnect();
				return response.toString();

			} catch (Exception e) {

				return "Errore Collegamento";
			}     

		}
		@Override
		protected String doInBackground(String... urls) {

			return leggiPagina();
		}

		@Override
		protected void onPostExecute(String result) {
			rispostaTotale1.setVisibility(View.VISIBLE);
			rispostaTotale1.setText("");
			if (result.equals("Errore Collegamento")) {
				rispostaTotale1.append(Html.fromHtml("<b><font color=#FF0000>Errore Server<br>"));
				new ProgressDismisser().dismiss();
				return;
			}
			////////////////////////////
			listView.setVisibility(View.GONE);	
			// As with the PDF export, only the menu button stays visible; the outcome is reported
			// by toast.
			menu.setVisibility(View.VISIBLE);
			flagMenu = true;
			textView0.setVisibility(View.GONE);
			tipoOperazione.setVisibility(View.GONE);
			textView1.setVisibility(View.GONE);
			numeroTutto.setVisibility(View.GONE);
			Ricerca.setVisibility(View.GONE);
			textView2.setVisibility(View.GONE);
			targaTelaioVin.setVisibility(View.GONE);
			checkBoxBlack.setVisibility(View.GONE);
			checkBoxWhite.setVisibility(View.GONE);
			checkStraniero.setVisibility(View.GONE);
			textView3.setVisibility(View.GONE);
			note.setVisibility(View.GONE);
			Salva.setVisibility(View.GONE);
			exportCSV.setVisibility(View.GONE);
			exportPDF.setVisibility(View.GONE);   
			LinearLayout4.setVisibility(View.GONE);
			//////////////////
			int start1 = result.indexOf(">INSERIMENTI TROVATI:", 0) + 21;
			// Same count parsing; zero records show the empty message and write no file.
			int fine1 = result.indexOf("<br>", start1);

			String risultato1="";
			if (start1 > 21 & fine1 > start1) {
				risultato1 = result.substring(start1, fine1).trim();
			}
			int NumeroDati = risultato1.equals("") ? 0 : Integer.parseInt(risultato1);
			if(NumeroDati==0) {		
				listView.setVisibility(View.GONE);
				rispostaTotale1.setText(Html.fromHtml("<big><b><br><font color=#808000>NESSUN DATO TROVATO"));
				new ProgressDismisser().dismiss();
				return;
			}

			rispostaTotale1.setVisibility(View.GONE);

			String Risposta="";
			String doc ="";
			String dataInser ="";
			String note1 ="";
			String straniero ="";
			String bl1 ="";
			String wl1 ="";
			// The file is named after the entity and lives in the same folder as the PDF export,
			// replacing an earlier CSV of that entity.
			String txtNomeFile = "Export_" +Configurazione.BWlistNomeEnte+".csv";                
			CartellaPdf ff = new CartellaPdf();
			File file = ff.Directory(WebBlackWhiteList.this);


			File f = new File(file, txtNomeFile);
			try {
				// The writer uses commas as separators. The header is written from a
				// semicolon-joined literal split into four cells; the semicolons only serve that
				// split.
				CSVWriter writer = new CSVWriter(new FileWriter(f),',');
				String header = "TARGA-DOCUMENTO;DATA INSERIMENTO;NOTE;BLACK/WHITE LIST";
				writer.writeNext(header.split(";"));

				int d=1;
				int s = 0;
				int s1 = 0;
				int s2 = 0;
				int s3 = 0;
				int s4 = 0;
				int s6 = 0;
				int f1 = 0;
				int f2 = 0;
				int f3 = 0;
				int f4 = 0;
				int f5 = 0;
				int f6 = 0;
				// Same cursor chaining and field order as PdfExporter: each document search starts
				// at the previous record's note start.
				while(d<NumeroDati+1){       

					///// documento
					s = result.indexOf("<br>Documento:", s4) + 14;
					f5 = result.indexOf("<br>", s); 

					if ((s>14)&(f5>s)) {
						doc = result.substring(s, f5).trim();
					}
					else doc = "";
					///// straniero
					s6 = result.indexOf("<br>Straniero:", s) + 14;
					f6 = result.indexOf("<br>", s6); 

					if ((s6>14)&(f6>s6)) {
						straniero = result.substring(s6, f6).trim();
					}
					else straniero = "";
					///// DataInserimento
					s1 = result.indexOf("<br>Data Inserimento:", s6) + 21;
					f1 = result.indexOf("<br>", s1); 

					if ((s1>21)&(f1>s1)) {
						dataInser = result.substring(s1, f1).trim();
					}
					else dataInser = "";
					///// white
					s2 = result.indexOf("<br>Flag White:", s1) + 15;
					f2 = result.indexOf("<br>", s2); 

					if ((s2>15)&(f2>s2)) {
						wl1 = result.substring(s2, f2).trim();
					}
					else wl1 = "";
					///// black
					s3 = result.indexOf("<br>Flag Black:", s2) + 15;
					f3 = result.indexOf("<br>", s3); 

					if ((s3>15)&(f3>s3)) {
						bl1 = result.substring(s3, f3).trim();
					}
					else bl1 = "";
					///// NOTE
					s4 = result.indexOf(">Note:", s3) + 6;
					f4 = result.indexOf("<br>", s4); 

					if ((s4>6)&(f4>s4)) {
						note1 = result.substring(s4, f4).trim();
					}
					else note1 = "";
					// The foreign flag becomes a " (Straniero)" suffix on the document cell.
					if(straniero.equals("1")) straniero=" (Straniero)";
					else straniero="";
					// Black wins when both flags are "1"; white alone gives "White"; neither flag
					// gives an empty cell.
					if(wl1.equals("1")) Risposta = "White";
					if(bl1.equals("1")) Risposta = "Black";
					else if(wl1.equals("1")==false) Risposta="";

					// Each record becomes a four-cell line: document with suffix, insertion date,
					// note as received, and list type.
					writer.writeNext(new String[]{doc+straniero, dataInser, note1, Risposta});

					d++;

				}        
				// Closing the writer flushes the buffered lines to the file before the success
				// toast.
				writer.close();
				toast = Toast.makeText(getApplicationContext(), "Export salvato in : "+file, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);		    
				toast.show();

			} catch (Exception e) {
				// Any failure while creating or writing the file is shown as a long toast with the
				// exception text.
				Toast.makeText(getApplicationContext(),"Errore: " + e, Toast.LENGTH_LONG).show();
			}
			// The progress dialog is closed whether the export succeeded or failed.
			new ProgressDismisser().dismiss();
			return;


		}

	}   


}
