/*
 * Settings screen that loads the values held in Configurazione into radio buttons, check boxes and
 * text fields, and writes every control back on the Salva button. Each value goes both to the
 * private preferences file and to the matching Configurazione field. On entry, only the radio
 * choice is read from the preferences; every other control takes its value from memory, so
 * Configurazione must already hold the loaded settings when the screen opens. The app-lock box is
 * kept apart from Salva: checking or unchecking it opens a password dialog, and only that dialog
 * stores or clears the lock.
 */
package com.calmevio.targafree;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * This is the settings screen. It restores the in-memory settings into the controls and writes
 * them back to both the preferences and Configurazione on Salva. It also manages the app lock password
 * and the ACI login button.
 */
public class Impostazioni extends Activity {

    
    /**
     * Name of the private preferences file. Salva and both lock dialogs open it by this name, so
     * renaming it leaves values saved earlier under the old name unread.
     */
    private static final String MY_PREFERENCES = "ImpostazioniTargafree";

    // Some key names
    private static final String CheckA_DATA_KEY = "CheckA_DATA_KEY";
    private static final String CntrAssicurazione_DATA_KEY = "CntrAssicurazione_DATA_KEY";
    private static final String CntrUltimaRevisione_DATA_KEY = "CntrUltimaRevisione_DATA_KEY";
    private static final String CntrMarcaVeicolo_DATA_KEY = "CntrMarcaVeicolo_DATA_KEY";
    private static final String DatiProprietaUnipol_DATA_KEY = "DatiProprietaUnipol_DATA_KEY";
    private static final String CntrNeoPatentato_DATA_KEY = "CntrNeoPatentato_DATA_KEY";
    /**
     * Despite its name, this key stores the state of the CntrDatiVeicoloAci box, as the Salva
     * handler shows.
     */
    private static final String CntrUltimaFormalita_DATA_KEY = "CntrUltimaFormalita_DATA_KEY";
    private static final String CntrProvImmatricolazione_DATA_KEY = "CntrProvImmatricolazione_DATA_KEY";
    private static final String CntrLocalizzazione_DATA_KEY = "CntrLocalizzazione_DATA_KEY";
    private static final String TastieraPrimoPiano_DATA_KEY = "TastieraPrimoPiano_DATA_KEY";
    private static final String CntrSuona_DATA_KEY = "CntrSuona_DATA_KEY";
    private static final String CntrVibra_DATA_KEY = "CntrVibra_DATA_KEY";
    private static final String CntrRubata_DATA_KEY = "CntrRubata_DATA_KEY";
    private static final String CntrBlackWhiteList_DATA_KEY = "CntrBlackWhiteList_DATA_KEY";
    /**
     * These three stored names have no _DATA_KEY suffix, so any other reader of the lock or
     * display settings must use exactly these strings.
     */
    private static final String BloccoPassword_DATA_KEY = "BloccoPassword";
    private static final String BloccoAttivo_DATA_KEY = "BloccoAttivo";
    private static final String AttivoDisplay_DATA_KEY = "AttivoDisplay";
    private static final String InserimentoAutomatico_DATA_KEY = "InserimentoAutomatico_DATA_KEY";
    private static final String CntrAltriDatiVeicolo_DATA_KEY = "CntrAltriDatiVeicolo_DATA_KEY";
    private static final String CntrCodiceAttivazione_DATA_KEY = "CntrCodiceAttivazione_DATA_KEY";
    private static final String BWlistNomeEnte_DATA_KEY = "BWlistNomeEnte_DATA_KEY";
    private static final String UnipolSaiUsername_DATA_KEY = "UnipolSaiUsername_DATA_KEY";
    private static final String UnipolSaiPassword_DATA_KEY = "UnipolSaiPassword_DATA_KEY";
    private static final String ApiKeyCaptcha_DATA_KEY = "ApiKeyCaptcha_DATA_KEY";
    private static final String CntrApiKeyCaptcha_DATA_KEY = "CntrApiKeyCaptcha_DATA_KEY";

    /**
     * Used only for writes. The fields that this class also reads statically are static, so values
     * written through this instance are shared with the rest of the app.
     */
    Configurazione globali = new Configurazione();

    /**
     * The order of the group's children defines the index stored under CheckA_DATA_KEY. Reordering
     * the buttons in the layout changes which button a stored index selects.
     */
    private RadioGroup GroupA;
    private RadioButton RadioButton1;
    private RadioButton RadioButton2;
    private CheckBox CntrAssicurazione;
    private CheckBox CntrUltimaRevisione;
    private CheckBox CntrDatiProprietaUnipol;

    private CheckBox CntrMarcaVeicolo;
    private CheckBox CntrNeoPatentato;
    private CheckBox CntrDatiVeicoloAci;
    private CheckBox CntrProvImmatricolazione;
    private CheckBox CntrLocalizzazione;
    private CheckBox TastieraPrimoPiano;
    private CheckBox CntrSuona;
    private CheckBox CntrVibra;
    private CheckBox CntrRubata;
    private CheckBox CntrBlackWhiteList;
    /**
     * The state of this box is saved only by the password dialogs in its click listener, never by
     * Salva.
     */
    private CheckBox BloccoApp;
    private CheckBox AttivoDisplay;
    private CheckBox InserimentoAutomatico;
    private CheckBox CntrAltriDatiVeicolo;
    private CheckBox CntrApiKeyCaptcha;
    private CheckBox CntrCodiceAttivazione;
    private Button Salva;
    private Button LoginAci;
    /**
     * Shared by all handlers. Each message replaces the reference with a new Toast.
     */
    Toast toast;
    TextView textLoginAci;
    final Context context = this;


    EditText BWlistNomeEnte;
    EditText UnipolUsername;
    EditText UnipolPassword;
    EditText ApiKeyCaptcha;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.impostazioni);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Keeps the keyboard closed when the screen opens, even though the screen contains edit
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //blok tastiera
        
        // Assegno alle variabili le checkbox e radio cliccabili
        GroupA = (RadioGroup)findViewById(R.id.GruppoA);
        RadioButton1 = (RadioButton)findViewById(R.id.radioButton1);
        RadioButton2 = (RadioButton)findViewById(R.id.radioButton2);
        CntrAssicurazione = (CheckBox)findViewById(R.id.checkBox1);
        CntrUltimaRevisione = (CheckBox)findViewById(R.id.checkBox2);
        CntrMarcaVeicolo = (CheckBox)findViewById(R.id.checkBox4);
        CntrDatiProprietaUnipol = (CheckBox)findViewById(R.id.checkBoxUnipol);
        CntrNeoPatentato = (CheckBox)findViewById(R.id.checkBox7);
        CntrDatiVeicoloAci = (CheckBox)findViewById(R.id.checkBox8);
        CntrProvImmatricolazione = (CheckBox)findViewById(R.id.checkBox9);
        CntrLocalizzazione = (CheckBox)findViewById(R.id.checkBox11);
        TastieraPrimoPiano = (CheckBox)findViewById(R.id.checkBox12);
        CntrSuona = (CheckBox)findViewById(R.id.checkBox13);
        CntrVibra = (CheckBox)findViewById(R.id.checkBox14);
        CntrRubata = (CheckBox)findViewById(R.id.checkBox15);
        CntrBlackWhiteList = (CheckBox)findViewById(R.id.checkBox16);
        BloccoApp = (CheckBox)findViewById(R.id.checkBoxBlocco);
        AttivoDisplay = (CheckBox)findViewById(R.id.checkBoxDisplay);
        InserimentoAutomatico = (CheckBox)findViewById(R.id.checkBox17);
        CntrAltriDatiVeicolo = (CheckBox)findViewById(R.id.checkBox18);
        CntrCodiceAttivazione = (CheckBox)findViewById(R.id.checkCodiceAttivazione);
        ApiKeyCaptcha = (EditText)findViewById(R.id.ApiKeyCaptcha);
        // The captcha checkbox uses the layout id checkBoxRubato. Its value is stored under
        // CntrApiKeyCaptcha_DATA_KEY and kept in Configurazione.CntrCaptchaMinistero.
        CntrApiKeyCaptcha = (CheckBox)findViewById(R.id.checkBoxRubato);

        Salva = (Button)findViewById(R.id.Salva);
        LoginAci = (Button)findViewById(R.id.LoginAciSpace);
        BWlistNomeEnte=(EditText)findViewById(R.id.BWlistNomeEnte);
        UnipolUsername=(EditText)findViewById(R.id.UnipolUsername);
        UnipolPassword=(EditText)findViewById(R.id.UnipolPassword);
        // Label in which onResume reports a successful ACI login.
        textLoginAci = (TextView) findViewById(R.id.textLoginAci);


        // Restore preferences
        SharedPreferences settings = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        int CheckA = settings.getInt(CheckA_DATA_KEY, 0); //se non esiste di default 0
        // Turns the stored position back into a button. Salva stores the value from indexOfChild,
        // so the two match only while the layout keeps its children in the same order. With
        // nothing stored, position 0 (the first child) is checked.
        RadioButton BtnA = (RadioButton)GroupA.getChildAt(CheckA);
        BtnA.setChecked(true);

        // The boxes are filled from the in-memory values in Configurazione, not from the preferences
        // opened above. Only the radio choice is read from storage on this screen.
        CntrAssicurazione.setChecked(Configurazione.CntrAssicurazione);
        CntrUltimaRevisione.setChecked(Configurazione.CntrUltimaRevisione);
        CntrMarcaVeicolo.setChecked(Configurazione.CntrMarcaVeicolo);
        CntrDatiProprietaUnipol.setChecked(Configurazione.CntrDatiProprietaUnipol);
        CntrNeoPatentato.setChecked(Configurazione.CntrNeoPatentato);
        // The ACI box reads CntrDatiVeicoloFonteAci, the same field Salva writes it to.
        CntrDatiVeicoloAci.setChecked(Configurazione.CntrDatiVeicoloFonteAci);
        CntrProvImmatricolazione.setChecked(Configurazione.CntrProvImmatricolazione);
        CntrLocalizzazione.setChecked(Configurazione.CntrLocalizzazione);
        TastieraPrimoPiano.setChecked(Configurazione.TastieraPrimoPiano);
        CntrSuona.setChecked(Configurazione.CntrSuona);
        CntrVibra.setChecked(Configurazione.CntrVibra);
        CntrRubata.setChecked(Configurazione.CntrRubata);
        CntrBlackWhiteList.setChecked(Configurazione.CntrBlackWhiteList);
        BloccoApp.setChecked(Configurazione.BloccoAttivo);
        AttivoDisplay.setChecked(Configurazione.AttivoDisplay);
        InserimentoAutomatico.setChecked(Configurazione.InserimentoAutomatico);
        CntrAltriDatiVeicolo.setChecked(Configurazione.CntrAltriDatiVeicolo);
        CntrCodiceAttivazione.setChecked(Configurazione.CntrCodiceAttivazione);
        // The text fields show the in-memory strings as they are. Salva trimmed them before
        // storing them there.
        BWlistNomeEnte.setText(Configurazione.BWlistNomeEnte);
        UnipolUsername.setText(Configurazione.UnipolSaiUsername);
        UnipolPassword.setText(Configurazione.UnipolSaiPassword);
        ApiKeyCaptcha.setText(Configurazione.ApiKeyCaptcha);
        CntrApiKeyCaptcha.setChecked(Configurazione.CntrCaptchaMinistero);

        // Applied again after the text fields have been filled.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //blok tastiera

        // The three fields start with white text, matching the lost-focus style that the focus
        // listeners below apply.
        BWlistNomeEnte.setTextColor(Color.WHITE);
        BWlistNomeEnte.setHint("Nome Ente");
        UnipolUsername.setTextColor(Color.WHITE);
        UnipolUsername.setHint("Email/Username");
        UnipolPassword.setTextColor(Color.WHITE);
        UnipolPassword.setHint("Password");

        // Clearing focus leaves these fields in their unfocused style when the screen opens.
        BWlistNomeEnte.clearFocus();
        UnipolUsername.clearFocus();
        UnipolPassword.clearFocus();


        // QUANDO si clicca un check della localizzazione
        CntrLocalizzazione.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the view now checked?
                boolean checked = ((CheckBox) v).isChecked();

                // The request is made only when the box has just been turned on and fine location
                // is not yet granted; turning the box off asks nothing. 100 is the request code.
                // The user's answer takes effect at Salva, which checks the permission again and
                // clears the box if it is denied.
                if (checked && (ContextCompat.checkSelfPermission (Impostazioni.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) != PackageManager.PERMISSION_GRANTED) {
                    //richiesta permessi fine location
                    ActivityCompat.requestPermissions(Impostazioni.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            100);
                }
            }
        });

        CntrDatiVeicoloAci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the view now checked?
                boolean checked = ((CheckBox)v).isChecked();

                // Only turning the box on shows the reminder. The toast sits 220 pixels below the
                // top of the screen.
                if (checked)  {
                    toast = Toast.makeText(getApplicationContext(), "Fare LOGIN ACI", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 220);
                    toast.show();
                }
            }
        });

        // Swaps style with focus: a focused field gets the editgotfocus background and black text,
        // an unfocused one gets editlostfocus and white text.
        BWlistNomeEnte.setOnFocusChangeListener(new View.OnFocusChangeListener() {@Override
        public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus)
        {
            BWlistNomeEnte.setBackgroundResource(R.drawable.editlostfocus);
            BWlistNomeEnte.setTextColor(Color.WHITE);
        }
        else
        {
            BWlistNomeEnte.setBackgroundResource(R.drawable.editgotfocus);
            BWlistNomeEnte.setTextColor(Color.BLACK);
        }
        }
        });
        
        // Same focus styling as BWlistNomeEnte.
        UnipolUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {@Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus)
            {
                UnipolUsername.setBackgroundResource(R.drawable.editlostfocus);
                UnipolUsername.setTextColor(Color.WHITE);
            }
            else
            {
                UnipolUsername.setBackgroundResource(R.drawable.editgotfocus);
                UnipolUsername.setTextColor(Color.BLACK);
            }
            }
        });

        // Same focus styling as BWlistNomeEnte.
        UnipolPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {@Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus)
            {
                UnipolPassword.setBackgroundResource(R.drawable.editlostfocus);
                UnipolPassword.setTextColor(Color.WHITE);
            }
            else
            {
                UnipolPassword.setBackgroundResource(R.drawable.editgotfocus);
                UnipolPassword.setTextColor(Color.BLACK);
            }
            }
        });

        // Same focus styling as the other fields. This is the only place ApiKeyCaptcha gets its
        // colors.
        ApiKeyCaptcha.setOnFocusChangeListener(new View.OnFocusChangeListener() {@Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus)
            {
                ApiKeyCaptcha.setBackgroundResource(R.drawable.editlostfocus);
                ApiKeyCaptcha.setTextColor(Color.WHITE);
            }
            else
            {
                ApiKeyCaptcha.setBackgroundResource(R.drawable.editgotfocus);
                ApiKeyCaptcha.setTextColor(Color.BLACK);
            }
            }
        });

        // QUANDO SI PREME "LOGIN ACI"
        LoginAci.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // After this activity returns, onResume shows the login result when
                // Configurazione.AvvioLoginAci is set.
                Intent myIntent = new Intent(getApplicationContext(), WebViewAciSpace.class);
                startActivity(myIntent);
            }
        });

        // QUANDO SI PREME "SALVA"
        Salva.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // We need an Editor object to make preference changes.
                SharedPreferences settings = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // find the radiobutton by returned id
                int radioButtonID = GroupA.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) GroupA.findViewById(radioButtonID);
                int idx = GroupA.indexOfChild(radioButton);
                editor.putInt(CheckA_DATA_KEY, idx);
                editor.commit();
                // Keeps memory equal to the index just stored.
                globali.CheckA = idx;



                // Booleans are stored as the strings "true" or "false" through Boolean.toString,
                // not with putBoolean. Readers must therefore use getString and parse the text;
                // calling getBoolean on these keys fails with a type mismatch.
                editor.putString(CntrAssicurazione_DATA_KEY,
                        Boolean.valueOf(CntrAssicurazione.isChecked()).toString());
                editor.commit();
                // Configurazione.CntrAssicurazione is read statically in onCreate, so this field is
                // static. Writing it through the instance updates the same value the next screen
                // reads.
                globali.CntrAssicurazione = CntrAssicurazione.isChecked();
                
                editor.putString(CntrUltimaRevisione_DATA_KEY,
                         Boolean.valueOf(CntrUltimaRevisione.isChecked()).toString());
                editor.commit();
                globali.CntrUltimaRevisione = CntrUltimaRevisione.isChecked();
                
                editor.putString(CntrMarcaVeicolo_DATA_KEY,
                         Boolean.valueOf(CntrMarcaVeicolo.isChecked()).toString());
                editor.commit();
                globali.CntrMarcaVeicolo = CntrMarcaVeicolo.isChecked();

                // The Unipol box is stored under DatiProprietaUnipol_DATA_KEY and kept in
                // CntrDatiProprietaUnipol.
                editor.putString(DatiProprietaUnipol_DATA_KEY,
                        Boolean.valueOf(CntrDatiProprietaUnipol.isChecked()).toString());
                editor.commit();
                globali.CntrDatiProprietaUnipol = CntrDatiProprietaUnipol.isChecked();

                editor.putString(CntrNeoPatentato_DATA_KEY,
                         Boolean.valueOf(CntrNeoPatentato.isChecked()).toString());
                editor.commit();
                globali.CntrNeoPatentato = CntrNeoPatentato.isChecked();
                
                // The ACI-source box is stored under the CntrUltimaFormalita key and held in
                // memory as CntrDatiVeicoloFonteAci.
                editor.putString(CntrUltimaFormalita_DATA_KEY,
                         Boolean.valueOf(CntrDatiVeicoloAci.isChecked()).toString());
                editor.commit();
                globali.CntrDatiVeicoloFonteAci = CntrDatiVeicoloAci.isChecked();
                
                editor.putString(CntrProvImmatricolazione_DATA_KEY,
                         Boolean.valueOf(CntrProvImmatricolazione.isChecked()).toString());
                editor.commit();
                globali.CntrProvImmatricolazione = CntrProvImmatricolazione.isChecked();
                
                // This first write of the localization box is overwritten further down, after the
                // location permission has been checked.
                editor.putString(CntrLocalizzazione_DATA_KEY,
                         Boolean.valueOf(CntrLocalizzazione.isChecked()).toString());
                editor.commit();
                globali.CntrLocalizzazione = CntrLocalizzazione.isChecked();

                editor.putString(TastieraPrimoPiano_DATA_KEY,
                         Boolean.valueOf(TastieraPrimoPiano.isChecked()).toString());
                editor.commit();
                globali.TastieraPrimoPiano = TastieraPrimoPiano.isChecked();

                editor.putString(CntrSuona_DATA_KEY,
                         Boolean.valueOf(CntrSuona.isChecked()).toString());
                editor.commit();
                globali.CntrSuona = CntrSuona.isChecked();
                
                editor.putString(CntrVibra_DATA_KEY,
                         Boolean.valueOf(CntrVibra.isChecked()).toString());
                editor.commit();
                globali.CntrVibra = CntrVibra.isChecked();

                editor.putString(CntrRubata_DATA_KEY,
                         Boolean.valueOf(CntrRubata.isChecked()).toString());
                editor.commit();
                globali.CntrRubata = CntrRubata.isChecked();

                editor.putString(CntrBlackWhiteList_DATA_KEY,
                         Boolean.valueOf(CntrBlackWhiteList.isChecked()).toString());
                editor.commit();
                globali.CntrBlackWhiteList = CntrBlackWhiteList.isChecked();

                // BloccoApp is not part of this sequence; its stored state changes only through
                // the lock dialogs.
                editor.putString(AttivoDisplay_DATA_KEY,
                         Boolean.valueOf(AttivoDisplay.isChecked()).toString());
                editor.commit();
                globali.AttivoDisplay = AttivoDisplay.isChecked();

                editor.putString(InserimentoAutomatico_DATA_KEY,
                         Boolean.valueOf(InserimentoAutomatico.isChecked()).toString());
                editor.commit();
                globali.InserimentoAutomatico = InserimentoAutomatico.isChecked();

                editor.putString(CntrAltriDatiVeicolo_DATA_KEY,
                         Boolean.valueOf(CntrAltriDatiVeicolo.isChecked()).toString());
                editor.commit();
                globali.CntrAltriDatiVeicolo = CntrAltriDatiVeicolo.isChecked();

                editor.putString(CntrCodiceAttivazione_DATA_KEY,
                         Boolean.valueOf(CntrCodiceAttivazione.isChecked()).toString());
                editor.commit();
                globali.CntrCodiceAttivazione = CntrCodiceAttivazione.isChecked();

                // getText is checked for null before use. The value is trimmed, so leading and
                // trailing spaces never reach storage or Configurazione.
                CharSequence BWlistNomeEnteText = BWlistNomeEnte.getText();
                if (BWlistNomeEnteText != null) {
                    editor.putString(BWlistNomeEnte_DATA_KEY, BWlistNomeEnteText.toString().trim());
                    editor.commit();
                    globali.BWlistNomeEnte = BWlistNomeEnte.getText().toString().trim();
                }

                CharSequence UnipolSaiUsernameText = UnipolUsername.getText();
                if (UnipolSaiUsernameText != null) {
                    editor.putString(UnipolSaiUsername_DATA_KEY, UnipolSaiUsernameText.toString().trim());
                    editor.commit();
                    globali.UnipolSaiUsername = UnipolUsername.getText().toString().trim();
                }

                CharSequence UnipolSaiPasswordText = UnipolPassword.getText();
                if (UnipolSaiPasswordText != null) {
                    editor.putString(UnipolSaiPassword_DATA_KEY, UnipolSaiPasswordText.toString().trim());
                    editor.commit();
                    globali.UnipolSaiPassword = UnipolPassword.getText().toString().trim();
                }

                // A captcha switch with no key is turned off before it is saved. For example, with
                // the box checked and the field holding "   ", the trimmed text is "", so the box
                // is cleared and "false" is stored. This step must stay ahead of the write of the
                // box below.
                if (CntrApiKeyCaptcha.isChecked() && ApiKeyCaptcha.getText().toString().trim().equals("")) {
                    CntrApiKeyCaptcha.setChecked(false);
                }
                CharSequence ApiKeyCaptchaText = ApiKeyCaptcha.getText();
                if (ApiKeyCaptchaText != null) {
                    editor.putString(ApiKeyCaptcha_DATA_KEY, ApiKeyCaptchaText.toString().trim());
                    editor.commit();
                    globali.ApiKeyCaptcha = ApiKeyCaptcha.getText().toString().trim();
                }


                // Written after the empty-key check, so it records the box as possibly cleared
                // there.
                editor.putString(CntrApiKeyCaptcha_DATA_KEY,
                        Boolean.valueOf(CntrApiKeyCaptcha.isChecked()).toString());
                editor.commit();
                globali.CntrCaptchaMinistero    = CntrApiKeyCaptcha.isChecked();

                // senza permesso di localizzazione disattivare Localizzazione
                if ((ContextCompat.checkSelfPermission(Impostazioni.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) == PackageManager.PERMISSION_DENIED) {
                    CntrLocalizzazione.setChecked(false);
                }

                // Second write of the same key and field, now after the permission check, so
                // storage and memory both end up with the corrected value.
                editor.putString(CntrLocalizzazione_DATA_KEY,
                        Boolean.valueOf(CntrLocalizzazione.isChecked()).toString());
                editor.commit();
                globali.CntrLocalizzazione = CntrLocalizzazione.isChecked();

                // Shown only after every value has been committed.
                toast = Toast.makeText(getApplicationContext(),"Dati salvati", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                // BWlistNomeEnte's window token belongs to the whole activity window, so this
                // closes the keyboard whichever field was being edited.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(BWlistNomeEnte.getWindowToken(),0);

                BWlistNomeEnte.clearFocus();

                // Set on every save, whether or not any setting changed.
                globali.CambioPassAciSpace = true;
            }
        });


        // QUANDO SI CLICCA SU "BLOCCO APP"
        BloccoApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the view now checked?
                boolean checked = ((CheckBox) v).isChecked();

                // checked is the state after the click: true means the user is turning the lock
                // on, false means turning it off.
                if (checked) {
                    // lanciare finestra per richiedere password
                    // Get the layout inflater
                    LayoutInflater inflater = LayoutInflater.from(Impostazioni.this);

                    //  Inflate and set the layout for the dialog
                    // Pass null as the parent view because its going in the dialog layout
                    final View dialogView = inflater.inflate(R.layout.blocco_app_ok,null);
                    final EditText input1 = (EditText)dialogView.findViewById(R.id.password1);
                    final EditText input2 = (EditText)dialogView.findViewById(R.id.password2);
                    final Button ExitButton = (Button)dialogView.findViewById(R.id.Salva);
                    // Both password fields start empty each time the dialog opens.
                    input1.setText("", TextView.BufferType.EDITABLE);
                    input2.setText("", TextView.BufferType.EDITABLE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(Impostazioni.this);
                    builder.setView(dialogView);
                    builder.setCancelable(true);
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    // The click's check is undone at once and the in-memory lock is cleared. Only
                    // a matching pair of passwords turns them back on, so cancelling or dismissing
                    // the dialog leaves the lock off. Stored preferences are not touched until a
                    // valid pair is entered.
                    BloccoApp.setChecked(false);
                    Configurazione.BloccoAttivo = false;
                    Configurazione.BloccoPass = "";

                    ExitButton.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // If either field is empty, a toast is shown and the dialog stays open
                            // for another try. The single | evaluates both sides, which changes
                            // nothing here because both are plain reads.
                            if (input1.getText().toString().equals("") | input2.getText().toString().equals("")) {
                                toast = Toast.makeText(getApplicationContext(),
                                        "Password non inserite", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                            } else if (!input1.getText().toString().equals(input2.getText().toString())) {
                                toast = Toast.makeText(getApplicationContext(),
                                        "Password non uguali", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                            } else {
                                    // salvare la password in memoria
                                    SharedPreferences settings = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settings.edit();

                                    CharSequence input1Text = input1.getText();
                                    // The password is stored exactly as typed, without the trim
                                    // that Salva applies to text fields, so leading and trailing
                                    // spaces are part of it.
                                    editor.putString(BloccoPassword_DATA_KEY, input1Text.toString());
                                    editor.commit();
                                    // BloccoAttivo is written as the string "true", like the
                                    // booleans in Salva.
                                    editor.putString(BloccoAttivo_DATA_KEY, Boolean.valueOf(true).toString());
                                    editor.commit();
                                    globali.BloccoPass = input1Text.toString();
                                    globali.BloccoAttivo = true;
                                    BloccoApp.setChecked(true);
                                    // Calling onResume directly reruns its ACI login check before
                                    // the dialog closes.
                                    onResume();
                                    dialog.cancel();
                                }

                        }
                    });
                }
                else
                {
                    // Lanciare finestra per sapere password e verificare se corretta
                    // Get the layout inflater
                    LayoutInflater inflater2 = LayoutInflater.from(Impostazioni.this);

                    //  Inflate and set the layout for the dialog
                    // Pass null as the parent view because its going in the dialog layout
                    final View dialogView = inflater2.inflate(R.layout.blocco_app_no ,null);
                    final EditText input1 = (EditText)dialogView.findViewById(R.id.password1);
                    final Button EnterButton = (Button)dialogView.findViewById(R.id.Ok);
                    // The entry field starts empty each time the dialog opens.
                    input1.setText("", TextView.BufferType.EDITABLE);

                    AlertDialog.Builder builder2 = new AlertDialog.Builder(Impostazioni.this);
                    builder2.setView(dialogView);
                    builder2.setCancelable(true);
                    final AlertDialog dialog2 = builder2.create();
                    dialog2.show();
                    // The click unchecked the box; it is rechecked at once, so the lock stays on
                    // unless the right password is given. Cancelling the dialog leaves it on.
                    BloccoApp.setChecked(true);

                    EnterButton.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // The entry is compared exactly, case and spaces included, with the
                            // in-memory Configurazione.BloccoPass. A wrong entry keeps the dialog
                            // open.
                            if (!input1.getText().toString().equals(Configurazione.BloccoPass)) {
                                toast = Toast.makeText(getApplicationContext(),
                                        "Password non corretta", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
                                toast.show();
                            } else {
                                // togliere la password in memoria
                                SharedPreferences settings = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                // Turning the lock off stores an empty password and the string
                                // "false", then mirrors both values in memory.
                                editor.putString(BloccoPassword_DATA_KEY, "");
                                editor.commit();
                                editor.putString(BloccoAttivo_DATA_KEY, Boolean.valueOf(false).toString());
                                editor.commit();
                                Configurazione.BloccoPass = "";
                                Configurazione.BloccoAttivo = false;
                                BloccoApp.setChecked(false);
                                onResume();
                                dialog2.cancel();
                            }
                        }
                    });
                }
            }
        });

    } // final onCreate
    
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is consumed here: it is reset before the label is set, so the success text is
        // written once per login and the label keeps showing it afterwards. When the flag is
        // false, the label is left unchanged.
        if (Configurazione.AvvioLoginAci){
            Configurazione.AvvioLoginAci = false;
            textLoginAci.setText(Html.fromHtml("<b><font color=#00FF00>LOGIN OK"));
        }
    }

} // fine Impostazioni
