/*
 * Launcher screen that copies saved settings from one SharedPreferences file into static
 * Configurazione fields and fetches today's date from a web endpoint. It then sends the user into
 * one of several login paths, and those paths set the static LoginOKapp flag that gates most
 * feature buttons. A cached user ID leads to ExistingUserLogin, a typed or cached activation code
 * leads to ActivationCodeLogin, and a new user goes through RegistrationDialog. A device mismatch
 * goes through SwitchDeviceRegistration and its LoadUserTask. Each path writes login details back
 * to the database and preferences, checks expiry and block flags, and the first completed login
 * opens the password lock or the notice dialog.
 */
package com.calmevio.targafree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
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
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.b_2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Single activity that hosts every inner dialog and task class below. Those classes read and write
 * its fields, mDatabase, auth and context directly, so each one can only be created through an
 * Avvio instance, and their callbacks change this activity's views.
 */
public class Avvio extends Activity {

    /**
     * Alias of the activity, so anonymous listeners can pass the activity to Dialog constructors,
     * where this would mean the listener object instead.
     */
    final Context context = this;
    /**
     * Buttons bound in onCreate. Every one except Impostazioni, Account and webEsteri checks
     * LoginOKapp before acting. webEsteri only opens a chooser, and each country button in that
     * chooser does its own check.
     */
    Button Web1, Web2, Web3, Web4, webFacebook, Impostazioni, Account, webBlackList, webFurto, webFurtoVin, webEsteri, webEsteriLink,  tachoerrors;
    /**
     * nomeUtente shows the user name and activation code, or a connection message.
     * rispostaAbbonamento is a coloured banner for trial or subscription expiry and for a blocked
     * user, and stays hidden when none of these applies.
     */
    TextView nomeUtente,rispostaAbbonamento;
    /**
     * These views, together with richiestaRegistrazione and cambioDispositivo, are looked up only
     * when LoginDialog.open runs. ActivationCodeLogin callbacks change them later, so a login path
     * that never opened LoginDialog must not rely on them.
     */
    EditText codiceAttivazione;
    TextView textViewDescrizione, rispostaLogin;
    /**
     * LinearLayoutStart stays hidden and LinearLayoutAttendere stays shown until a login callback
     * swaps them. Without network neither swap happens.
     */
    LinearLayout LinearLayoutStart,LinearLayoutAttendere;
    Button richiestaRegistrazione,cambioDispositivo;

    Configurazione glo = new Configurazione();


    private FirebaseAuth auth;

    /**
     * Progress dialog shared by all flows. Each wait creates a fresh ProgressDialog and stores it
     * here, and callbacks dismiss whatever is current inside try blocks, because on some paths the
     * field was never set or has already been dismissed.
     */
    ProgressDialog DialogAttendere;
    /**
     * Name of the only SharedPreferences file this activity reads or writes. Every *_DATA_KEY
     * constant below names an entry in it.
     */
    private static final String MY_PREFERENCES="ImpostazioniTargafree";


    /**
     * Settings keys that onCreate reads at startup. CheckA holds an int. Most of the others hold
     * booleans stored as strings, so an empty string means never saved and onCreate substitutes a
     * per-setting default.
     */
    private static final String CheckA_DATA_KEY = "CheckA_DATA_KEY";
    private static final String CntrAssicurazione_DATA_KEY = "CntrAssicurazione_DATA_KEY";
    private static final String CntrUltimaRevisione_DATA_KEY ="CntrUltimaRevisione_DATA_KEY";
    private static final String CntrUltimaFormalita_DATA_KEY = "CntrUltimaFormalita_DATA_KEY";
    private static final String CntrMarcaVeicolo_DATA_KEY = "CntrMarcaVeicolo_DATA_KEY";
    private static final String CntrMarcaVeicolo2_DATA_KEY = "CntrMarcaVeicolo2_DATA_KEY";
    private static final String CntrProvImmatricolazione_DATA_KEY = "CntrProvImmatricolazione_DATA_KEY";
    private static final String CntrNeoPatentato_DATA_KEY = "CntrNeoPatentato_DATA_KEY";
    private static final String CntrLocalizzazione_DATA_KEY = "CntrLocalizzazione_DATA_KEY";
    private static final String TastieraPrimoPiano_DATA_KEY = "TastieraPrimoPiano_DATA_KEY";
    private static final String CntrSuona_DATA_KEY = "CntrSuona_DATA_KEY";
    private static final String CntrVibra_DATA_KEY = "CntrVibra_DATA_KEY";
    private static final String CntrBlackWhiteList_DATA_KEY = "CntrBlackWhiteList_DATA_KEY";
    /**
     * These three constants drop the _DATA_KEY suffix in the stored entry name, so the entries on
     * disk are called BloccoAttivo, BloccoPassword and AttivoDisplay.
     */
    private static final String BloccoAttivo_DATA_KEY = "BloccoAttivo";
    private static final String BloccoPassword_DATA_KEY = "BloccoPassword";
    private static final String AttivoDisplay_DATA_KEY = "AttivoDisplay";
    private static final String InserimentoAutomatico_DATA_KEY = "InserimentoAutomatico_DATA_KEY";
    private static final String CntrCodiceAttivazione_DATA_KEY = "CntrCodiceAttivazione_DATA_KEY";
    private static final String CntrAltriDatiVeicolo_DATA_KEY = "CntrAltriDatiVeicolo_DATA_KEY";
    private static final String BWlistNomeEnte_DATA_KEY = "BWlistNomeEnte_DATA_KEY";
    private static final String CntrRubata_DATA_KEY = "CntrRubata_DATA_KEY";
    /**
     * Holds the codiceID of the notice the user chose not to see again, or an empty string.
     * AvvisiDialog compares it through textTargaFreeAvvisi and rewrites it on OK or when no notice
     * is active.
     */
    private static final String targaFreeAvvisi_DATA_KEY = "targaFreeAvvisi";
    /**
     * The four App* keys cache the logged-in user's expiry date, database ID, activation code and
     * name. Each successful login path rewrites them. FetchDateTask picks the login path from the
     * cached ID and code after onCreate has loaded them into Configurazione.
     */
    private static final String AppDataScadenza_DATA_KEY = "AppDataScadenza";
    private static final String AppCodiceIDutente_DATA_KEY = "AppCodiceIDutente";
    private static final String AppCodiceAttivazione_DATA_KEY = "AppCodiceAttivazione";
    private static final String AppNomeUtente_DATA_KEY = "AppNomeUtente";
    private static final String ApiKeyCaptcha_DATA_KEY = "ApiKeyCaptcha_DATA_KEY";
    private static final String CntrApiKeyCaptcha_DATA_KEY = "CntrApiKeyCaptcha_DATA_KEY";
    private static final String UnipolSaiUsername_DATA_KEY = "UnipolSaiUsername_DATA_KEY";
    private static final String UnipolSaiPassword_DATA_KEY = "UnipolSaiPassword_DATA_KEY";
    private static final String DatiProprietaUnipol_DATA_KEY = "DatiProprietaUnipol_DATA_KEY";

    /**
     * Static session state shared by every Avvio instance in the process: the subscription data
     * filled in by the login callbacks, the code being used for login, and the flag that the
     * device-change button reads.
     */
    private static String DataScadenzaAbbonamento = "";
    private static String DataRinnovoAbbonamento = "";
    private static String NomeUtenteAbbonamento = "";
    private static String codiceAttivazione1 = "",flagCambioDispositivo = "";
    /**
     * LoginOKapp gates the feature buttons. Loginfatto records that a login finished in this
     * process, which makes ExistingUserLogin close the app instead of reopening login on a device
     * mismatch. AvvioLoginIDtelefono stops ExistingUserLogin from repeating its one-time dialogs.
     */
    private static Boolean LoginOKapp = false, Loginfatto=false, AvvioLoginIDtelefono=false;
    /**
     * Per-instance flags. PrimaAvvio lets only the first completed login open the lock or notice
     * dialog. AvvioApp tells BlockPasswordDialog whether cancelling should end the process.
     * AvvioFinestraAccountScaduto opens Account at most once on expiry. flagAvvioAuto limits
     * LoginDialog's automatic login with a stored code to a single attempt.
     */
    Boolean AvvioApp = false, PrimaAvvio = false, AvvioFinestraAccountScaduto=false,flagAvvioAuto=false;

    /**
     * One toast field that every message reassigns; only the latest Toast instance is kept.
     */
    Toast toast;
    /**
     * dialogLoginApp is replaced on each LoginDialog.open call. DismissLoginDialog closes
     * whichever instance is current.
     */
    Dialog dialogLoginApp, dialogCambioDispositivo;
    /**
     * Set when AvvisiDialog builds its dialog, and read later by that dialog's OK listener to
     * decide what to store.
     */
    CheckBox checkBoxNonMostrare1;
    String textTargaFreeAvvisi = "";

    /**
     * Assigned in onCreate before FetchDateTask is started, and FetchDateTask is what leads to
     * every login and registration query. Every database path in this class starts from this
     * field.
     */
    private  com.google.firebase.database.e_2 mDatabase;
    private com.google.firebase.database.p mSearchedLocationReferenceListener;


    /**
     * Asks googleAPI.g for a status code and returns true only when it is 0. Otherwise, if j
     * accepts that code, it shows the Dialog that k builds and returns false. onCreate ignores the
     * return value, so the date fetch and login go ahead either way.
     */
    private boolean checkPlayServices() {
        final com.google.android.gms.common.e_2 googleAPI = com.google.android.gms.common.e_2.n();
        final int result = googleAPI.g(this);
        // 0 = servizi Google Play disponibili
        if (result != 0) {
            if (googleAPI.j(result)) {
                final Dialog dialog = googleAPI.k(this, result, 2404);
                // Not cancelable, so the back key cannot close this dialog.
                dialog.setCancelable(false);
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
            return false;
        }
        return true;
    }


    //-------------------------------------------------------------------------------------
    // TROVO ID TELEFONO
    //-------------------------------------------------------------------------------------


    public String NumeroDeviceId(Context context) {

        // Returns ANDROID_ID, the value used to tie a user record to one device in both
        // IDDISPOSITIVO and UTENTILINK. An empty ID is replaced by a fixed string, so queries and
        // equality checks always get a non-empty value.
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id.equals("") ? "1234578" : android_id;
    }

    //-------------------------------------------------------------------------------------
    // CONTROLLO SE C'E' CONNESIONE INTERNET
    //-------------------------------------------------------------------------------------

    public boolean isNetworkAvailable(Context context) {

        // True only when an active network exists and reports itself connected. With no active
        // network getActiveNetworkInfo gives null and the && stops before the second call. Checked
        // once in onCreate and again on each Web1 press.
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);


        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnected();

    }

    //-------------------------------------------------------------------------------------
    // CONTROLLO SE APP E' INSTALLATA
    //-------------------------------------------------------------------------------------

    public static boolean isAppAvailable(final Context context, final String appName) {
        // Asks the package manager for appName. NameNotFoundException means the package is not
        // installed and gives false; any result means it is present.
        final PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
    }


  /**
   * Back never closes the activity directly. It opens the non-cancelable esci dialog, so the user
   * has to choose SI, which ends the process, or NO, which only closes the dialog.
   */
  @Override
  public void onBackPressed() {
    final Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.esci);
    dialog.setCancelable(false);


    Button dialogButtonSI = (Button) dialog.findViewById(R.id.dialogButtonSI);
    Button dialogButtonNO = (Button) dialog.findViewById(R.id.dialogButtonNO);


    dialogButtonSI.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // SI first calls FirebaseAuth j and g_2.b().g(), then vibrates, then ends the whole
        // process through System.exit(0).
        FirebaseAuth.getInstance().j();

        com.google.firebase.database.g_2.b().g();

        final Vibrator v3 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrator pattern: wait 0 ms, vibrate 70 ms, pause 70 ms, vibrate 70 ms. Repeat index -1
        // plays it once.
        long[] pattern = {0, 70, 70, 70};
        v3.vibrate(pattern, -1);
        System.exit(0);
        dialog.dismiss();
      }
    });

    dialogButtonNO.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // NO gives a 25 ms buzz and only closes the confirmation.
        final Vibrator v2 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v2.vibrate(25);
        dialog.dismiss();
      }
    });
    dialog.show();
  }

    //-------------------------------------------------------------------------------------
    // ON-CREATE
    //-------------------------------------------------------------------------------------

  @Override
  protected void onCreate(Bundle savedInstanceState) {

        // Order matters here. The layout, the database root and auth are set up first. Saved
        // settings go into Configurazione, three server values get listeners, and FetchDateTask
        // starts only if a network is up, because that task opens login. Button handlers are wired
        // last; they act only once a later callback sets LoginOKapp.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.avvio);

      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


      // Marks this instance as a fresh start. The first login to complete, in ExistingUserLogin or
      // LoadUserTask, uses this flag once to open the lock or notice dialog.
      PrimaAvvio=true;

      // mDatabase and auth must exist before FetchDateTask runs, because every login and
      // registration callback reached from it uses them.
      mDatabase = com.google.firebase.database.g_2.b().e();

        auth = FirebaseAuth.getInstance();

      com.google.firebase.database.g_2.b().h();



      Web1 = (Button) findViewById(R.id.web1);
      Web2 = (Button) findViewById(R.id.web2);
      Web3 = (Button) findViewById(R.id.web3);
      Web4 = (Button) findViewById(R.id.web4);
      webFacebook = (Button) findViewById(R.id.webFacebook);
      Impostazioni = (Button) findViewById(R.id.impostazioni);
      Account = (Button) findViewById(R.id.account);
      webBlackList = (Button) findViewById(R.id.webBlackList);
      webFurto = (Button) findViewById(R.id.webFurto);
      webFurtoVin = (Button) findViewById(R.id.webFurtoVin);
      webEsteri = (Button) findViewById(R.id.webEsteri);
      webEsteriLink = (Button) findViewById(R.id.webEsteriLink);
      tachoerrors = (Button) findViewById(R.id.tachoerrors);
      nomeUtente = (TextView) findViewById(R.id.nomeUtente);
      rispostaAbbonamento = (TextView) findViewById(R.id.rispostaAbbonamento);
      LinearLayoutStart = (LinearLayout) findViewById(R.id.LinearLayoutStart);
      LinearLayoutAttendere = (LinearLayout) findViewById(R.id.LinearLayoutAttendere);
        // The try swallows any failure loading the background drawable, so the screen still opens
        // without it. Platforms older than Jelly Bean use setBackgroundResource, because
        // setBackground is not available there.
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.layoutparent);

        try {
            final Drawable draww = getResources().getDrawable(R.drawable.sfondotargafree);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                layout.setBackground(draww);
            } else {
                layout.setBackgroundResource(R.drawable.sfondotargafree);
            }
        } catch (Exception e) {}

        // Start in the waiting state. The main panel, the banner and the user line stay hidden
        // until a login callback fills and shows them.
        LinearLayoutStart.setVisibility(View.GONE);
        LinearLayoutAttendere.setVisibility(View.VISIBLE);

        rispostaAbbonamento.setVisibility(View.GONE);
        nomeUtente.setVisibility(View.GONE);


      final SharedPreferences targaFreePrefs = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);

      // Stored as an int; defaults to 0 when absent.
      Configurazione.CheckA = targaFreePrefs.getInt(CheckA_DATA_KEY, 0);


        // Every string setting below follows one rule. An empty value means never saved and takes
        // the default in the ternary. Otherwise Boolean.valueOf gives true only for "true" in any
        // letter case, so a stored "TRUE" is true and "yes" is false.
        String valorePref;



        valorePref = targaFreePrefs.getString(CntrAssicurazione_DATA_KEY, "");
        Configurazione.CntrAssicurazione = (valorePref.equals("")) ? true : Boolean.valueOf(valorePref);

        valorePref = targaFreePrefs.getString(CntrUltimaRevisione_DATA_KEY, "");
        Configurazione.CntrUltimaRevisione = (valorePref.equals("")) ? true : Boolean.valueOf(valorePref);

        valorePref = targaFreePrefs.getString(CntrUltimaFormalita_DATA_KEY, "");
        // The entry under the CntrUltimaFormalita key sets CntrDatiVeicoloFonteAci, and unlike
        // most of its neighbours it defaults to false.
        Configurazione.CntrDatiVeicoloFonteAci = valorePref.equals("") ? false : Boolean.valueOf(valorePref);

        valorePref = targaFreePrefs.getString(CntrMarcaVeicolo_DATA_KEY, "");
        Configurazione.CntrMarcaVeicolo = (valorePref.equals("")) ? true : Boolean.valueOf(valorePref);

      valorePref = targaFreePrefs.getString(CntrMarcaVeicolo2_DATA_KEY, "");

        valorePref = targaFreePrefs.getString(CntrNeoPatentato_DATA_KEY, "");
        Configurazione.CntrNeoPatentato = (valorePref.equals("")) ? true : Boolean.valueOf(valorePref);

        valorePref = targaFreePrefs.getString(CntrProvImmatricolazione_DATA_KEY, "");
        Configurazione.CntrProvImmatricolazione = (valorePref.equals("")) ? true : Boolean.valueOf(valorePref);

        valorePref = targaFreePrefs.getString(CntrLocalizzazione_DATA_KEY, "");
        Configurazione.CntrLocalizzazione = (valorePref.equals("")) ? false : Boolean.valueOf(valorePref);

        valorePref = targaFreePrefs.getString(TastieraPrimoPiano_DATA_KEY, "");
        Configurazione.TastieraPrimoPiano = (valorePref.equals("")) ? false : Boolean.valueOf(valorePref);

        valorePref = targaFreePrefs.getString(CntrSuona_DATA_KEY, "");
        Configurazione.CntrSuona = (valorePref.equals("")) ? true : Boolean.valueOf(valorePref);

        valorePref = targaFreePrefs.getString(CntrVibra_DATA_KEY, "");
        Configurazione.CntrVibra = (valorePref.equals("")) ? true : Boolean.valueOf(valorePref);

        valorePref = targaFreePrefs.getString(CntrBlackWhiteList_DATA_KEY, "");
        Configurazione.CntrBlackWhiteList = (valorePref.equals("")) ? true : Boolean.valueOf(valorePref);

        valorePref = targaFreePrefs.getString(CntrRubata_DATA_KEY, "");
        Configurazione.CntrRubata = (valorePref.equals("")) ? true : Boolean.valueOf(valorePref);

        Configurazione.BloccoPass = targaFreePrefs.getString(BloccoPassword_DATA_KEY,"");
        // BloccoAttivo skips the empty check because Boolean.valueOf("") is already false, so a
        // missing entry means no lock. BloccoPass is the exact text that BlockPasswordDialog
        // compares typed input against.
        Configurazione.BloccoAttivo = Boolean.valueOf(targaFreePrefs.getString(BloccoAttivo_DATA_KEY,""));

        valorePref = targaFreePrefs.getString(AttivoDisplay_DATA_KEY, "");
        Configurazione.AttivoDisplay = (valorePref.equals("")) ? false : Boolean.valueOf(valorePref);

        valorePref = targaFreePrefs.getString(InserimentoAutomatico_DATA_KEY,"");
        Configurazione.InserimentoAutomatico = (valorePref.equals("")) ? false : Boolean.valueOf(valorePref);

        valorePref = targaFreePrefs.getString(CntrAltriDatiVeicolo_DATA_KEY, "");
        Configurazione.CntrAltriDatiVeicolo = (valorePref.equals("")) ? true : Boolean.valueOf(valorePref);

        valorePref = targaFreePrefs.getString(CntrCodiceAttivazione_DATA_KEY, "");
        Configurazione.CntrCodiceAttivazione = (valorePref.equals("")) ? false : Boolean.valueOf(valorePref);

        // Plain strings with an empty default. The dismissed-notice code goes into an instance
        // field for AvvisiDialog.
        Configurazione.BWlistNomeEnte = targaFreePrefs.getString(BWlistNomeEnte_DATA_KEY, "");

        textTargaFreeAvvisi = targaFreePrefs.getString(targaFreeAvvisi_DATA_KEY, "");

        // Cached login data. FetchDateTask.onPostExecute tests Configurazione.CodiceAttivazione
        // and CodiceIDutente to pick between LoginDialog and ExistingUserLogin.
        DataScadenzaAbbonamento = targaFreePrefs.getString(AppDataScadenza_DATA_KEY, "");

        Configurazione.CodiceIDutente = targaFreePrefs.getString(AppCodiceIDutente_DATA_KEY, "");
        NomeUtenteAbbonamento = targaFreePrefs.getString(AppNomeUtente_DATA_KEY, "");
        Configurazione.CodiceAttivazione = targaFreePrefs.getString(AppCodiceAttivazione_DATA_KEY, "");
        Configurazione.DataScadenzaAbbonamento = DataScadenzaAbbonamento;
        Configurazione.NomeUtenteAbbonamento = NomeUtenteAbbonamento;

        // Captcha key and its on/off flag. An empty flag means off.
        final String captchaApiKeys = targaFreePrefs.getString(ApiKeyCaptcha_DATA_KEY, "");
        final String Cntrcaptchakey = targaFreePrefs.getString(CntrApiKeyCaptcha_DATA_KEY, "");

        Configurazione.ApiKeyCaptcha = captchaApiKeys;
        Configurazione.CntrCaptchaMinistero = (Cntrcaptchakey.equals("")) ? false : Boolean.valueOf(Cntrcaptchakey);

        // Stored credential strings are copied unchanged. The flag read next defaults to false.
        Configurazione.UnipolSaiUsername = targaFreePrefs.getString(UnipolSaiUsername_DATA_KEY, "");
        Configurazione.UnipolSaiPassword = targaFreePrefs.getString(UnipolSaiPassword_DATA_KEY, "");


        valorePref = targaFreePrefs.getString(DatiProprietaUnipol_DATA_KEY, "");
        Configurazione.CntrDatiProprietaUnipol = (valorePref.equals("")) ? false : Boolean.valueOf(valorePref);




      // Each of the three listeners copies snapshot.g().toString() from a child of DATI into
      // Configurazione. onCancelled does nothing, so on failure the field keeps its earlier value.
      // They run apart from login, so nothing in the login flow waits for them.
      mDatabase.u("DATI").u("SECRET_KEY1").c(new com.google.firebase.database.p() {
        @Override
        public void onDataChange(b_2 snapshot) {
          Configurazione.SECRET_KEY1 = snapshot.g().toString();
        }
        @Override
        public void onCancelled(com.google.firebase.database.c_2 databaseError) {
        }
      });

      mDatabase.u("DATI").u("SECRET_KEY2").c(new com.google.firebase.database.p() {
        @Override
        public void onDataChange(b_2 snapshot) {
          Configurazione.SECRET_KEY2 = snapshot.g().toString();
        }
        @Override
        public void onCancelled(com.google.firebase.database.c_2 databaseError) {
        }
      });

      mDatabase.u("DATI").u("IP_Server").c(new com.google.firebase.database.p() {
        @Override
        public void onDataChange(b_2 snapshot) {
          Configurazione.IP_ServerAuto = snapshot.g().toString();
        }
        @Override
        public void onCancelled(com.google.firebase.database.c_2 databaseError) {
        }
      });



      // Offline start: the message appears both as a toast and in nomeUtente. FetchDateTask is not
      // started, so no login runs in this instance, LoginOKapp stays false and the waiting panel
      // stays on screen.
      if (!isNetworkAvailable(context)) {
        toast = Toast.makeText(getApplicationContext(), "Nessuna connessione ad Interent. Controllare e riavviare targ@link", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
        LoginOKapp = false;

        nomeUtente.setVisibility(View.VISIBLE);
        nomeUtente.setText( "Nessuna connessione ad Interent. Controllare e riavviare targ@link");
      }

      else {

           // The Play services result is ignored; the date fetch and login proceed even while its
           // dialog is showing.
           checkPlayServices();


        // THREAD_POOL_EXECUTOR runs this task in parallel instead of queuing it behind other
        // AsyncTasks on the default serial executor.
        new FetchDateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

      }


        // Web1 is the only button that checks connectivity on every press, and it does so before
        // the subscription check.
        Web1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (!isNetworkAvailable(context)) {
                    toast = Toast.makeText(getApplicationContext(), "Nessuna connessione ad Interent.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    return;
                }

                // LoginOKapp is false in every non-OK state: not yet logged in, expired, blocked,
                // wrong code or server error. The toast mentions expiry in all of these cases.
                if (!LoginOKapp) {
                    toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();

                } else {

                    // 17 ms tap feedback before starting the activity. The other gated buttons use
                    // the same value.
                    final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(17);


                    {
                        Intent myIntent = new Intent(getApplicationContext(), Web1.class);
                        startActivity(myIntent);
                    }

                }
            }
        });



        Web2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {


                    // Unlike Web1, this button has no connectivity check.
                    if (!LoginOKapp) {
                        toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        return;
                    }



                    final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(17);
                    {
                        Intent myIntent = new Intent(getApplicationContext(), Web1_B.class);
                        startActivity(myIntent);
                    }

            }
        });




        Web3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {


                    if (!LoginOKapp) {
                        toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }



                    else  {
                        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(17);
                        // ACTION_VIEW with a web URI hands the address to whatever app handles it,
                        // usually a browser.
                        final Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW);
                        myWebLink.setData(Uri.parse("http://app-site.example"));
                        startActivity(myWebLink);
                    }

            }
        });




        webFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {


                    if (!LoginOKapp) {
                        toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }



                    else  {
                        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(17);
                        final Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW);
                        myWebLink.setData(Uri.parse("https://www.facebook.com/app-site.example/"));
                        startActivity(myWebLink);
                    }

            }
        });




        Web4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {



                    if (!LoginOKapp) {
                        toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }



                    else  {

                        // This button starts its link without the 17 ms vibration the other
                        // buttons give.
                        final Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW);
                        myWebLink.setData(Uri.parse("https://goo.gl/forms/EXAMPLEFORMID"));
                        startActivity(myWebLink);
                    }

            }
        });






        webBlackList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {


                    if (!LoginOKapp) {
                        toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }



                    else  {
                        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(17);
                        final Intent myIntent = new Intent(getApplicationContext(), WebBlackWhiteList.class);
                        startActivity(myIntent);
                    }


            }
        });



        // Settings and Account are not gated by LoginOKapp, so they still open after expiry or a
        // failed login.
        Impostazioni.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {


                final Intent myIntent = new Intent(getApplicationContext(), Impostazioni.class);
                startActivity(myIntent);


            }
        });



        Account.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {


              final Intent myIntent = new Intent(getApplicationContext(), Account.class);
              startActivity(myIntent);

            }
        });



      webFurto.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {

          if (!LoginOKapp) {
            toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            return;
          }

          final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
          v.vibrate(17);
          final Intent myIntent = new Intent(getApplicationContext(), Web2_furto_doc.class);
          startActivity(myIntent);

        }
      });




      webFurtoVin.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {

          if (!LoginOKapp) {
            toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            return;
          }


          final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
          v.vibrate(17);
          final Intent myIntent = new Intent(getApplicationContext(), Web3_furto_vin.class);
          startActivity(myIntent);

        }
      });




        // The chooser opens without checking LoginOKapp. Each country button checks it, so a user
        // who is not logged in sees the list but gets the expiry toast on picking a country.
        webEsteri.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(17);


                        LayoutInflater factory = LayoutInflater.from(Avvio.this);
                        // Inflated fresh on every press with a null parent; setView then attaches
                        // it to the new AlertDialog.
                        final View dialog= factory.inflate(R.layout.scelta_esteri, null);


                Button romania = (Button) dialog.findViewById(R.id.Romania);
                Button olanda = (Button) dialog.findViewById(R.id.Olanda);
                Button russia = (Button) dialog.findViewById(R.id.Russia);
                Button bulgaria = (Button) dialog.findViewById(R.id.Bulgaria);
                Button albania = (Button) dialog.findViewById(R.id.Albania);
                Button polonia = (Button) dialog.findViewById(R.id.Polonia);
                Button inghilterra = (Button) dialog.findViewById(R.id.Inghilterra);
                 Button slovacchia = (Button) dialog.findViewById(R.id.Slovacchia);

              Button lituania = (Button) dialog.findViewById(R.id.Lituania);
              Button croazia = (Button) dialog.findViewById(R.id.Croazia);
              Button slovenia = (Button) dialog.findViewById(R.id.Slovenia);
              // Slovenia is hidden here, though its listener is still attached below.
              slovenia.setVisibility(View.GONE);


                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Avvio.this);
                builder.setTitle("Controllo Veicoli Esteri");
                builder.setView(dialog);


                // Every country handler repeats the same pattern: check LoginOKapp, vibrate 17 ms,
                // start that country's activity. None of them dismisses the chooser.
                romania.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (!LoginOKapp) {
                            toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                            return;
                        }


                        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(17);

                        final Intent myIntent = new Intent(getApplicationContext(), Web_Esteri_Romania.class);
                        startActivity(myIntent);
                    }
                });




                olanda.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {


                        if (!LoginOKapp) {
                            toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                            return;
                        }


                        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(17);

                        final Intent myIntent = new Intent(getApplicationContext(), Web_Esteri_Olanda.class);
                        startActivity(myIntent);

                    }
                });




                russia.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {


                        if (!LoginOKapp) {
                            toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                            return;
                        }


                        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(17);

                        final Intent myIntent = new Intent(getApplicationContext(), Web_Esteri_Russia.class);
                        startActivity(myIntent);

                    }
                });




                bulgaria.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {


                        if (!LoginOKapp) {
                            toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                            return;
                        }



                        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(17);

                        final Intent myIntent = new Intent(getApplicationContext(), Web_Esteri_Bulgaria.class);
                        startActivity(myIntent);

                    }
                });



                albania.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {


                        if (!LoginOKapp) {
                            toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                            return;
                        }


                        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(17);

                        final Intent myIntent = new Intent(getApplicationContext(), Web_Esteri_Albania.class);
                        startActivity(myIntent);
                    }
                });




                polonia.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {


                        if (!LoginOKapp) {
                            toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                            return;
                        }


                        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(17);

                        final Intent myIntent = new Intent(getApplicationContext(), Web_Esteri_Polonia.class);
                        startActivity(myIntent);

                    }
                });







                inghilterra.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {


                        if (!LoginOKapp) {
                            toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                            return;
                        }



                        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(17);
                        final Intent myIntent = new Intent(getApplicationContext(), Web_Esteri_Inghilterra.class);
                        startActivity(myIntent);

                    }
                });






              slovacchia.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {


                  if (!LoginOKapp) {
                    toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    return;
                  }

                  final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                  v.vibrate(17);
                  final Intent myIntent = new Intent(getApplicationContext(), Web_Esteri_Slovacchia.class);
                  startActivity(myIntent);

                }
              });



              lituania.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {


                  if (!LoginOKapp) {
                    toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    return;
                  }



                  final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                  v.vibrate(17);
                  final Intent myIntent = new Intent(getApplicationContext(), Web_Esteri_Lituania.class);
                  startActivity(myIntent);

                }
              });




              croazia.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {


                  if (!LoginOKapp) {
                    toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    return;
                  }



                  final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                  v.vibrate(17);
                  final Intent myIntent = new Intent(getApplicationContext(), Web_Esteri_Croazia.class);
                  startActivity(myIntent);

                }
              });




              slovenia.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {


                  if (!LoginOKapp) {
                    toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    return;
                  }



                  final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                  v.vibrate(17);
                  final Intent myIntent = new Intent(getApplicationContext(), Web_Esteri_Slovenia.class);
                  startActivity(myIntent);

                }
              });






                // builder.show() creates and shows the dialog only after all country listeners
                // have been attached to views inside it.
                builder.show();
            }
        });



        webEsteriLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (!LoginOKapp) {
                    toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    return;
                }


                final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(17);
                final Intent myIntent = new Intent(getApplicationContext(), Web4_link_esteri.class);
                startActivity(myIntent);



            }
        });



        tachoerrors.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (!LoginOKapp) {
                    toast = Toast.makeText(getApplicationContext(), "Abbonamento Scaduto!!!!Premere ACCOUNT per il rinnovo.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    return;
                }


                final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(17);
                // Opens a store listing for a separate app through ACTION_VIEW.
                final Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.example.tachoerrors&hl=it"));
                startActivity(myWebLink);
                return;


            }
        });


    }



    /**
     * Returning true makes the menutendina menu display.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menutendina, menu);
        return true;
    }

  /**
   * super.onDestroy runs first. Any exception from mDatabase.l is swallowed, so destruction
   * finishes anyway.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    try {
      mDatabase.l(mSearchedLocationReferenceListener);
    } catch (Exception e1) {
    }
  }


    /**
     * MENU_1 opens settings, MENU_2 the about dialog and MENU_3 Account. Every path returns false,
     * including unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent myIntent = null;
        switch (id) {
            case R.id.MENU_1:
                myIntent = new Intent(getApplicationContext(), Impostazioni.class);
                break;
            case R.id.MENU_2:
                new AboutDialog().open();
                return false;

            case R.id.MENU_3:
                myIntent = new Intent(getApplicationContext(), Account.class);
                break;

            default:
                return false;
        }

        if (myIntent != null) {
            startActivity(myIntent);
        }

        return false;
    }






    //-------------------------------------------------------------------------------------
    //  CLASSE-2 AVVISI
    //-------------------------------------------------------------------------------------


  public class AvvisiDialog {



    /**
     * Queries AVVISI through k("attivo").g("ON").j(1). The notice shows only when it differs from
     * the one the user dismissed and targets a version above the installed one. Any exception
     * inside the callback, such as a version that does not parse, drops the notice with no
     * message.
     */
    public void open() {

      mDatabase.u("AVVISI").k("attivo").g("ON").j(1).b(new com.google.firebase.database.p() {

        @Override
        public void onDataChange(b_2 dataSnapshot) {
          try {


            String codiceID = "";
            String messaggio = "";
            String titolo = "";

            String SoloVersione = "";
            int versioneAvviso = 0;

            if (dataSnapshot.b()) {

              // When c() yields several children, the fields keep the last child's values.
              for (b_2 snapshot : dataSnapshot.c()) {
                Avviso avviso = snapshot.h(Avviso.class);
                codiceID = avviso.getCodiceID();
                messaggio = avviso.getMessaggio();
                titolo = avviso.getTitolo();
                SoloVersione = avviso.getVersione();
              }

              // Dots are removed before parsing, so "2.3.1" becomes 231. An empty or non-numeric
              // version throws, and the outer catch abandons the notice.
              SoloVersione = SoloVersione.replace(".", "");
              versioneAvviso = Integer.parseInt(SoloVersione);

              // The user already ticked "don't show again" for this exact codiceID.
              if (textTargaFreeAvvisi.equals(codiceID)) {
                return;
              }

              if (!messaggio.equals("")) {

                // If the package lookup fails, versioneInstallata stays 0, which is below any
                // positive notice version, so the notice still shows.
                int versioneInstallata = 0;
                try {
                  final String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                  SoloVersione = versionName.replace(".", "");
                  versioneInstallata = Integer.parseInt(SoloVersione);
                } catch (android.content.pm.PackageManager.NameNotFoundException e) {

                }

                // Worked case: installed "2.3.0" gives 230 and notice "2.3.1" gives 231. 230 >=
                // 231 is false, so the dialog is shown; with equal versions it returns here.
                if (versioneInstallata >= versioneAvviso) {
                  //Se la versione installata non è inferiore a quella dell'AVVISO esco
                  return;
                }


                // Not cancelable: it closes only through OK or the update button, whichever is
                // visible.
                final Dialog dialog = new Dialog(context);

                dialog.setContentView(R.layout.avvisotargafree);

                dialog.setCancelable(false);

                checkBoxNonMostrare1 = (CheckBox) dialog.findViewById(R.id.checkBoxNonMostrare);
                Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
                Button dialogAggiorna = (Button) dialog.findViewById(R.id.dialogAggiorna);
                TextView text = (TextView) dialog.findViewById(R.id.text);

          // The update button starts hidden, and only the AGGIORNAMENTO case shows it.
          dialogAggiorna.setVisibility(View.GONE);


                dialog.setTitle(Html.fromHtml("<big><b>" + titolo));


                // An AGGIORNAMENTO notice hides OK and the checkbox and shows the update button.
                // Because the dialog is not cancelable, it can then be closed only by going to the
                // store.
                if (titolo.equals("AGGIORNAMENTO")) {
                  text.append(Html.fromHtml("<b>Aggiornamento disponibile nella PLAY STORE<br><br><font color=#CFA261>"));
                  dialogAggiorna.setVisibility(View.VISIBLE);
                  dialogButtonOK.setVisibility(View.GONE);
                  checkBoxNonMostrare1.setVisibility(View.GONE);
                }

                if (versioneAvviso==1000)  {
                  checkBoxNonMostrare1.setVisibility(View.VISIBLE);
                  dialogButtonOK.setVisibility(View.VISIBLE);
                  dialogAggiorna.setVisibility(View.GONE);
                }


                text.append(Html.fromHtml("<br><b>" + messaggio));

                // Linkify runs after the server message is appended, so URLs inside it become
                // clickable.
                Linkify.addLinks(text, Linkify.WEB_URLS);
                ImageView image = (ImageView) dialog.findViewById(R.id.image);
                image.setImageResource(R.mipmap.logo);

                dialogAggiorna.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.calmevio.targafree");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);

                    dialog.dismiss();
                  }
                });

                // Copied into a final local because the anonymous OK listener can only capture
                // effectively final variables.
                final String codiceID1=codiceID;

                dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    // OK stores the codiceID when the box is ticked and an empty string otherwise,
                    // so an unticked OK also clears an earlier dismissal.
                    Boolean SceltaUtente = checkBoxNonMostrare1.isChecked();
                    final SharedPreferences targaFreePrefs = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
                    final SharedPreferences.Editor targaFreeEditor = targaFreePrefs.edit();

                    String codiceAvvisoNascosto = "";
                    if (SceltaUtente) {
                      codiceAvvisoNascosto = codiceID1;
                    }

                    targaFreeEditor.putString(targaFreeAvvisi_DATA_KEY, codiceAvvisoNascosto);
                    targaFreeEditor.commit();

                    dialog.dismiss();
                  }
                });

                dialog.show();
              }

            } else {
              //nessun avviso attivo
              final SharedPreferences targaFreePrefs = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
              // With no active notice, the stored dismissal is cleared, so a later notice that
              // reuses an old codiceID would show again.
              final SharedPreferences.Editor targaFreeEditor = targaFreePrefs.edit();

              targaFreeEditor.putString(targaFreeAvvisi_DATA_KEY, "");
              targaFreeEditor.commit();
            }

          } catch(Exception e) {return;}

        }

        public void onCancelled(com.google.firebase.database.c_2 databaseError) {
        }
      });
    }
  }


    //-------------------------------------------------------------------------------------
    //  CLASSE-3 LOGIN
    //-------------------------------------------------------------------------------------


    public class LoginDialog {
        /**
         * Builds the non-cancelable login dialog. With a stored activation code it starts one
         * automatic ActivationCodeLogin and returns before show(), so the dialog stays hidden. Any
         * later call while a code is stored returns without showing anything. Without a stored
         * code it shows the full dialog with its registration and exit buttons.
         */
        public void open() {

            dialogLoginApp = new Dialog(Avvio.this);
            dialogLoginApp.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoginApp.setContentView(R.layout.abbonamentologin);
            dialogLoginApp.setCancelable(false);

            codiceAttivazione = (EditText) dialogLoginApp.findViewById(R.id.codiceAttivazione);
            textViewDescrizione = (TextView) dialogLoginApp.findViewById(R.id.textViewDescrizione);
            Button btnView = (Button) dialogLoginApp.findViewById(R.id.login);
            Button esci = (Button) dialogLoginApp.findViewById(R.id.esci);
            cambioDispositivo = (Button) dialogLoginApp.findViewById(R.id.cambioDispositivo);
            richiestaRegistrazione = (Button) dialogLoginApp.findViewById(R.id.richiestaRegistrazione);
            richiestaRegistrazione.setVisibility(View.VISIBLE);
            rispostaLogin = (TextView) dialogLoginApp.findViewById(R.id.rispostaLogin);
            rispostaLogin.setVisibility(View.GONE);
            cambioDispositivo.setVisibility(View.GONE);
            // filter is the static InputFilter defined at the end of this class. It drops listed
            // symbols and characters of type SURROGATE or OTHER_SYMBOL.
            codiceAttivazione.setFilters(new InputFilter[]{filter});

            if(!Configurazione.CodiceAttivazione.equals("")) {
              if(!flagAvvioAuto) {
                flagAvvioAuto=true;
                codiceAttivazione.setText(Configurazione.CodiceAttivazione);
                // codiceAttivazione1 is the value that ActivationCodeLogin queries, so it has to
                // be set before open() is called.
                codiceAttivazione1=Configurazione.CodiceAttivazione;
                // The progress dialog exists before the login starts, because
                // ActivationCodeLogin's callbacks dismiss DialogAttendere when they finish.
                DialogAttendere = new ProgressDialog(Avvio.this, R.style.CustomDialog);
                DialogAttendere.setMessage("Attendere...");
                DialogAttendere.setIndeterminate(false);
                DialogAttendere.setCancelable(true);
                DialogAttendere.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
                DialogAttendere.show();


                new ActivationCodeLogin().open();
              }
              return;
            }



            textViewDescrizione.setVisibility(View.VISIBLE);
                    textViewDescrizione.setText(Html.fromHtml("<b><font color=#00B600>APP STUDIATA PER LE FORZE DI POLIZIA</font></b><br><br>Per Ottenere il Codice Attivazione, strettamente personale e da CONSERVARE, bisogna procedere con la REGISTRAZIONE<br><br>Targ@link è in prova gratuita per 7 giorni.<br>Poi il rinnovo parte da € 1.29 un mese"));

            textViewDescrizione.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
             }
            });


            // Resize mode shrinks the dialog above the keyboard while the code field has focus.
            codiceAttivazione.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        dialogLoginApp.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
            });

            // Forces upper case. setText re-enters this watcher, but on that second pass the text
            // is already upper case and setText is skipped, so the recursion stops after one
            // round. The cursor index read before the change is put back after setText has moved
            // it.
            codiceAttivazione.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    String inputString = s.toString();
                    int cursorPosition = codiceAttivazione.getSelectionStart();
                    if (!inputString.equals(inputString.toUpperCase())) {
                        cursorPosition = codiceAttivazione.getSelectionStart();
                        String s3 = inputString.toUpperCase();
                        codiceAttivazione.setText(s3);
                    }

                    codiceAttivazione.setSelection(cursorPosition);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });


            // Registration first shows a warning about existing codes. Only the warning's OK opens
            // RegistrationDialog, and the warning is then dismissed.
            richiestaRegistrazione.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                final Dialog alertDialog = new Dialog(context);
                alertDialog.setContentView(R.layout.info);
                alertDialog.setCancelable(true);
                alertDialog.setTitle(Html.fromHtml("<big><b>LEGGERE BENE"));
                Button dialogButtonOK = (Button) alertDialog.findViewById(R.id.dialogButtonOK);
                TextView text = (TextView) alertDialog.findViewById(R.id.text);
                CheckBox checkBoxAccetto = (CheckBox) alertDialog.findViewById(R.id.checkAccetto);
                checkBoxAccetto.setVisibility(View.GONE);
                text.setText(Html.fromHtml("<big>Non procedere alla registrazione se disponete di un Codice di Attivazione.<br><br>Se state cambiando dispositivo dovete usare il Codice di Attivazione ricevuto in precedenza."));

                dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    new RegistrationDialog().open();
                    try {
                      alertDialog.dismiss();
                    } catch (Exception e1) {
                    }
                  }
                });

                alertDialog.show();
              }
            });


            btnView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {



                    // The trimmed text goes into codiceAttivazione1, which ActivationCodeLogin
                    // reads once its first query returns.
                    codiceAttivazione1 = codiceAttivazione.getText().toString().trim();

                    rispostaLogin.setText("");
                    rispostaLogin.setVisibility(View.GONE);

                    if (codiceAttivazione.getText().length() < 1) {
                        toast = Toast.makeText(getApplicationContext(), "Inserire Codice Attivazione", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, 200);
                        toast.show();
                        codiceAttivazione.requestFocus();
                        return;
                    }




                    // The keyboard is hidden and progress shown before the asynchronous login
                    // begins; the login's callbacks dismiss the progress.
                    codiceAttivazione.requestFocus();
                    InputMethodManager targafreeInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    targafreeInputMethodManager.hideSoftInputFromWindow(codiceAttivazione.getWindowToken(), 0);

                    DialogAttendere = new ProgressDialog(Avvio.this, R.style.CustomDialog);
                    DialogAttendere.setMessage("Attendere...");
                    DialogAttendere.setIndeterminate(false);
                    DialogAttendere.setCancelable(true);
                    DialogAttendere.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
                    DialogAttendere.show();




                    new ActivationCodeLogin().open();

                    // Clearing the field right after starting does not affect the login, because
                    // the query uses codiceAttivazione1.
                    codiceAttivazione.setText("");


                }
            });

            // Closes the dialog and finishes the activity. Unlike SI in onBackPressed, this does
            // not call System.exit.
            esci.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    try {
                        dialogLoginApp.dismiss();
                    } catch (Exception e1) {
                    }
                    Avvio.super.finish();

                }
            });



            cambioDispositivo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // flagCambioDispositivo comes from the user record read by ActivationCodeLogin
                    // or LoadUserTask. "1" refuses another device change and explains why; any
                    // other value clears the message and continues.
                    if (flagCambioDispositivo.equals("1")) {
                        rispostaLogin.setVisibility(View.VISIBLE);
                        rispostaLogin.setText("Operazione già stata eseguita.\n\nNon è ammessa questa operazione di modo continuato.\n\nAttendere alcuni giorni per essere abilitati nuovamente dallo sviluppatore, poi ripetere l'operazione.");
                        return;
                    } else {
                        rispostaLogin.setVisibility(View.GONE);
                        rispostaLogin.setText("");
                    }




                    dialogCambioDispositivo = new Dialog(context);
                    dialogCambioDispositivo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogCambioDispositivo.setContentView(R.layout.cambiodispositivo);
                    dialogCambioDispositivo.setCancelable(false);
                    Button dialogButtonSI = (Button) dialogCambioDispositivo.findViewById(R.id.dialogButtonSI);
                    Button dialogButtonNO = (Button) dialogCambioDispositivo.findViewById(R.id.dialogButtonNO);
                    // SI shows progress, closes the confirmation and calls
                    // SwitchDeviceRegistration, which writes this device's ID into the current
                    // user's record.
                    dialogButtonSI.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            DialogAttendere = new ProgressDialog(Avvio.this, R.style.CustomDialog);
                            DialogAttendere.setMessage("Attendere...");
                            DialogAttendere.setIndeterminate(false);
                            DialogAttendere.setCancelable(true);
                            DialogAttendere.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
                            DialogAttendere.show();



                            dialogCambioDispositivo.dismiss();

                            new SwitchDeviceRegistration().open();

                        }
                    });

                    dialogButtonNO.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogCambioDispositivo.dismiss();
                        }
                    });

                    dialogCambioDispositivo.show();


                }
            });





            // Any exception from show() is ignored.
            try {
                dialogLoginApp.show();
            } catch (Exception e1) {
            }


        }
    }

    //-------------------------------------------------------------------------------------
    //  LOGIN
    //-------------------------------------------------------------------------------------


  public class ActivationCodeLogin {
        String getDeviceId=null;

        /**
         * Two chained queries. First IDDISPOSITIVO is searched by this device's ID, then
         * UTENTILINK by codiceAttivazione1. The second query is started inside the first callback,
         * so IdDispositivoRegistrato is already set when it is read, and the outcome is decided
         * only in the second callback.
         */
        public void open() {

            getDeviceId = NumeroDeviceId(Avvio.this);

            // A one-element array because the anonymous callback cannot assign a captured local.
            // The array reference stays final while its slot changes.
            final Boolean IdDispositivoRegistrato[] = new Boolean[1];
            IdDispositivoRegistrato[0] = false;


            mDatabase.u("IDDISPOSITIVO").k("deviceID").g(getDeviceId).b(new com.google.firebase.database.p() {
                @Override
                public void onCancelled(com.google.firebase.database.c_2 databaseError) {
                    // A cancelled query only shows a toast and clears LoginOKapp.
                    toast = Toast.makeText(getApplicationContext(), "Errore Server GOOGLE!!!!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 220);
                    toast.show();

                    LoginOKapp = false;

                    return;
                }

                @Override
                public void onDataChange(b_2 dataSnapshot) {

                    // Becomes true only when b() is true and d() is greater than 1; otherwise the
                    // flag keeps its false start.
                    if (dataSnapshot.b()) {
                        if (dataSnapshot.d() > 1) {
                            IdDispositivoRegistrato[0] = true;
                        }
                    }


                    // Runs inside the first callback, so it never starts before the device query
                    // has answered.
                    mDatabase.u("UTENTILINK").k("codiceAttivazione").g(codiceAttivazione1).b(new com.google.firebase.database.p() {
                        @Override
                        public void onCancelled(com.google.firebase.database.c_2 databaseError) {
                            toast = Toast.makeText(getApplicationContext(), "Errore Server GOOGLE!!!!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP, 0, 220);
                            toast.show();
                            LoginOKapp = false;
                            return;
                        }

                        @Override
                        public void onDataChange(b_2 dataSnapshot) {

                            final SharedPreferences targaFreePrefs = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
                            final SharedPreferences.Editor targaFreeEditor = targaFreePrefs.edit();

                            // These stay empty when dataSnapshot.b() is false, and the method then
                            // reaches the wrong-code message at the end.
                            String DeviceID = "", DataScadenza = "", flagRegistrato= "";
                            if (dataSnapshot.b()) {
                                // The last child's values win. Besides these locals, the loop sets
                                // Configurazione.CodiceIDutente, flagCambioDispositivo and the two
                                // static subscription strings as side effects.
                                for (b_2 snapshot : dataSnapshot.c()) {
                                    DatiUtente I = snapshot.h(DatiUtente.class);
                                    Configurazione.CodiceIDutente = I.getCodiceIDutente();
                                    DeviceID = I.getDeviceID();
                                    DataScadenza = I.getDataScadenza();
                                    flagRegistrato= I.getFlagRegistrato();
                                    flagCambioDispositivo= I.getFlagCambioDispositivo();
                                    DataRinnovoAbbonamento = I.getDataRinnovo().trim();
                                    NomeUtenteAbbonamento = I.getUtente().trim();
                                }

                                if(DeviceID==null) DeviceID="";
                                if(DataScadenza==null) DataScadenza="";

                                // A record without CodiceIDutente stops the login, since every
                                // later write uses that value as a path segment.
                                if((Configurazione.CodiceIDutente==null)||(Configurazione.CodiceIDutente.equals(""))) {
                                    rispostaLogin.setVisibility(View.VISIBLE);
                                    rispostaLogin.setText(Html.fromHtml("<b><big><font color=#FF0000>ERRORE FATALE</font>"));
                                    LoginOKapp = false;
                                    try {
                                        DialogAttendere.dismiss();
                                    } catch (Exception e1) {
                                    }
                                    return;
                                }

                                String TextPeriodoAbbonamento="Abbonamento ";
                                //  ************************* DEVICE NUOVO ***************************************
                                if (DeviceID.equals("")) {
                                    // An empty DeviceID means no device is bound yet, so the
                                    // banner wording switches to trial.
                                    TextPeriodoAbbonamento="Periodo di Prova " ;
                                    // The device query flagged this device. Login is refused with
                                    // a message, an esisteGia marker with this device ID is
                                    // written under the found record, the four cached App* entries
                                    // are cleared and the method returns. LoginOKapp is not
                                    // changed here.
                                    if (IdDispositivoRegistrato[0]) {


                                        textViewDescrizione.setVisibility(View.GONE);
                                        try {
                                            DialogAttendere.dismiss();
                                        } catch (Exception e1) {
                                        }
                                        cambioDispositivo.setVisibility(View.GONE);
                                        richiestaRegistrazione.setVisibility(View.GONE);

                                        rispostaLogin.setVisibility(View.VISIBLE);



                                        rispostaLogin.setText(Html.fromHtml("<big><font color=#FF0000><big>ATTENZIONE:<small></font><br><br>E’ stato rilevato che Lei dispone già di un Codice di Attivazione. Può essere richiesto un solo codice di attivazione per Utente.<br><br>Pertanto Si invita ad utilizzarlo. Se il periodo di prova è scaduto può contribuire allo sviluppo dell’app attivando un abbonamento.<br><br>Grazie.<br>"));
                                        mDatabase.u("UTENTILINK").u(Configurazione.CodiceIDutente).u("esisteGia").y("ELIMINARE. Device="+ getDeviceId);

                                        // Each put is committed on its own. With all four entries
                                        // cleared, the next start has no cached code and
                                        // FetchDateTask opens LoginDialog.
                                        targaFreeEditor.putString(AppCodiceIDutente_DATA_KEY, "");
                                        targaFreeEditor.commit();

                                        targaFreeEditor.putString(AppDataScadenza_DATA_KEY, "");
                                        targaFreeEditor.commit();

                                        targaFreeEditor.putString(AppNomeUtente_DATA_KEY, "");
                                        targaFreeEditor.commit();

                                        targaFreeEditor.putString(AppCodiceAttivazione_DATA_KEY, "");
                                        targaFreeEditor.commit();


                                        return;
                                    }

                                    // ******************************************** INSERISCO ID DEVICE ************************************************
                                    Loginfatto = true;
                                    // First use on this device: the ID is bound in both
                                    // IDDISPOSITIVO and UTENTILINK. DeviceID is then set locally,
                                    // so the mismatch check below passes and the normal login
                                    // continues on the same pass.
                                    DatiUtente A = new DatiUtente();
                                    A.setDeviceID(getDeviceId);
                                    mDatabase.u("IDDISPOSITIVO").u(Configurazione.CodiceIDutente).y(A);
                                    mDatabase.u("UTENTILINK").u(Configurazione.CodiceIDutente).u("deviceID").y(getDeviceId);
                                    DeviceID = getDeviceId;

                                    // Formatting and parsing drop the time of day, so the trial
                                    // ends at midnight 7 days from today; day 26 of a 30-day month
                                    // gives day 3 of the next month. A parse failure leaves today
                                    // as the current moment.
                                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
                                    Calendar calendar = Calendar.getInstance();
                                    Date today = new Date();

                                    try {
                                        String Oggi = format.format(calendar.getTime());
                                        today = format.parse(Oggi);
                                    } catch (ParseException e) {
                                    }
                                    // scadenza del periodo di prova: oggi + 7 giorni
                                    calendar.setTime(today);
                                    calendar.add(Calendar.DATE, 7);
                                    Date result = calendar.getTime();
                                    DataScadenza = format.format(result).toString();

                                    // The new trial expiry is written to the record, and
                                    // DataScadenza now holds it for the expiry checks below.
                                    mDatabase.u("UTENTILINK").u(Configurazione.CodiceIDutente).u("dataScadenza").y(DataScadenza);

                                    // The terms dialog opens without blocking; this callback keeps
                                    // running behind it.
                                    new TermsDialog().open();



                                }

                                // ***************************************************  F I N E   REGISTRO DEVICE ID NUOVO

                                // ******************* SE è DIVERSO IL DEVICEID allora registro il cambio dispositivo o REINSTALLAZIONE APP
                                if (!DeviceID.equals(getDeviceId)) {

                                    // The record is bound to another device.
                                    // SwitchDeviceRegistration writes this device's ID and loads
                                    // the user itself, so this callback stops here.
                                    new SwitchDeviceRegistration().open();

                                    return;
                                }


                                //-----------------------BLOCCO E DATA SCADENZA ACCOUNT-----------------------------

                                final SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
                                // Today's date and HH:mm time, written to the record as the last
                                // login.
                                final Calendar calendar2 = Calendar.getInstance();
                                final String Oggi = format2.format(calendar2.getTime());
                                final SimpleDateFormat format3 =new SimpleDateFormat("HH:mm", Locale.ITALIAN);
                                final String OrarioLogin = format3.format(calendar2.getTime());



                                String versionName = "";
                                try {
                                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                                }

                                mDatabase.u("UTENTILINK").u(Configurazione.CodiceIDutente).u("ultimoLogin").y(Oggi);
                                mDatabase.u("UTENTILINK").u(Configurazione.CodiceIDutente).u("oraLogin").y(OrarioLogin);

                                // The ID, expiry, name and code are cached, so the next start with
                                // this code and ID goes to ExistingUserLogin.
                                targaFreeEditor.putString(AppCodiceIDutente_DATA_KEY, Configurazione.CodiceIDutente);
                                targaFreeEditor.commit();

                                targaFreeEditor.putString(AppDataScadenza_DATA_KEY, DataScadenza);
                                targaFreeEditor.commit();

                                targaFreeEditor.putString(AppNomeUtente_DATA_KEY, NomeUtenteAbbonamento);
                                targaFreeEditor.commit();

                                targaFreeEditor.putString(AppCodiceAttivazione_DATA_KEY, codiceAttivazione1);
                                targaFreeEditor.commit();

                                mDatabase.u("UTENTILINK").u(Configurazione.CodiceIDutente).u("versioneApp").y(versionName);

                                DataScadenzaAbbonamento = DataScadenza;
                                Configurazione.DataScadenzaAbbonamento = DataScadenzaAbbonamento;
                                Configurazione.CodiceAttivazione = codiceAttivazione1;
                                Configurazione.NomeUtenteAbbonamento = NomeUtenteAbbonamento;
                                nomeUtente.setVisibility(View.VISIBLE);
                                nomeUtente.setText(Html.fromHtml( "<font color=#008080>Utente:</font><font color=#000000> " + NomeUtenteAbbonamento + "</font><br><font color=#008080>Codice Attivazione:<br></font><font color=#000000> " + Configurazione.CodiceAttivazione));

                                // Set to true before the checks below, each of which can turn it
                                // back to false.
                                LoginOKapp = true;

                                rispostaAbbonamento.setVisibility(View.GONE);
                                LinearLayoutStart.setVisibility(View.VISIBLE);
                                LinearLayoutAttendere.setVisibility(View.GONE);

                                d_2 checker = new d_2();
                                Boolean LoginOK1 = checker.DataMaggioreUgualeOggi(DataScadenzaAbbonamento.toString());

                                // Expired case: when the expiry is non-empty and
                                // DataMaggioreUgualeOggi returns false for it, the red banner
                                // shows, LoginOKapp goes false and Account opens once per
                                // instance. An empty expiry skips this check.
                                if (!DataScadenzaAbbonamento.toString().equals("")&!LoginOK1) {
                                    rispostaAbbonamento.setVisibility(View.VISIBLE);
                                    rispostaAbbonamento.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#EB5353"), Color.parseColor("#F2BF26")}));
                                    rispostaAbbonamento.setText(TextPeriodoAbbonamento + "Scaduto: " + DataScadenzaAbbonamento.toString());
                                    LoginOKapp = false;

                                    if (!AvvioFinestraAccountScaduto) {
                                        AvvioFinestraAccountScaduto = true;
                                        Intent myIntent = new Intent(getApplicationContext(), Account.class);
                                        startActivity(myIntent);
                                    }
                                }

                                //Controllo Se abbonamento in scadenza -10 giorni prima della sua scadenza

                                if (!DataScadenzaAbbonamento.toString().equals("")&LoginOKapp) {

                                    // Near-expiry warning, only when still logged in. The expiry
                                    // minus 10 days is formatted; an expiry on day 20 of a month
                                    // is checked as day 10. If DataMaggioreUgualeOggi returns
                                    // false for that date, the green banner shows. An unparsable
                                    // expiry falls back to the current moment.
                                    Calendar calendar = Calendar.getInstance();
                                    Date today = new Date();
                                    String dateString = "";

                                    try {
                                        today = format2.parse(DataScadenzaAbbonamento);
                                    } catch (ParseException e) {
                                    }
                                    calendar.setTime(today);
                                    calendar.add(Calendar.DATE, -10);
                                    Date result = calendar.getTime();

                                    dateString = format2.format(result);
                                    if (!checker.DataMaggioreUgualeOggi(dateString)) {
                                        rispostaAbbonamento.setVisibility(View.VISIBLE);
                                        rispostaAbbonamento.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#31C931"), Color.parseColor("#00FF00")}));
                                        rispostaAbbonamento.setText(TextPeriodoAbbonamento + "in Scadenza: " + DataScadenzaAbbonamento);
                                    }

                                }



                                // ----------------------------------------------
                                // CONTROLLO SE BLOCCATO UTENTE da parte amministratore
                                // --------------------------------------------------

                                if(flagRegistrato.equals("0")) {

                                    // flagRegistrato "0" marks a blocked user: a toast, the red
                                    // banner and LoginOKapp false. This runs after the expiry
                                    // checks, so its banner replaces theirs.
                                    toast = Toast.makeText(getApplicationContext(), "UTENTE BLOCCATO\n\nContattare Sviluppatore, indicando il Vs Nome Utente", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.TOP, 0, 220);
                                    toast.show();

                                    rispostaAbbonamento.setVisibility(View.VISIBLE);
                                    rispostaAbbonamento.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#EB5353"), Color.parseColor("#F2BF26")}));
                                    rispostaAbbonamento.setText("UTENTE BLOCCATO" );
                                    LoginOKapp = false;


                                }


                                // -------------------- CHIUDO FINESTRA DI LOGIN --------------

                                new DismissLoginDialog().open();

                                // A successful pass ends by closing the login dialog and then the
                                // progress dialog.
                                try {
                                    DialogAttendere.dismiss();
                                } catch (Exception e1) {
                                }
                                return;
                            }

                            // Reached when dataSnapshot.b() is false: the dialog shows the
                            // wrong-code message, LoginOKapp goes false and progress closes.
                            rispostaLogin.setVisibility(View.VISIBLE);
                            rispostaLogin.setText(Html.fromHtml("<b><big><font color=#FF0000>CODICE ATTIVAZIONE ERRATO</font>"));

                            LoginOKapp = false;
                            try {
                                DialogAttendere.dismiss();
                            } catch (Exception e1) {
                            }

                        }

                    });
                }

            });

        }
    }




  /**
   * Non-cancelable reminder that shows Configurazione.CodiceAttivazione. ExistingUserLogin opens
   * it when the CntrCodiceAttivazione setting is false; OK just dismisses it.
   */
  public class ShowActivationCodeDialog {
    public void open() {
      final Dialog alertDialog = new Dialog(context);
      alertDialog.setContentView(R.layout.info);
      alertDialog.setCancelable(false);
      alertDialog.setTitle(Html.fromHtml("<big><b>IMPORTANTE"));
      Button dialogButtonOK = (Button) alertDialog.findViewById(R.id.dialogButtonOK);

      TextView text = (TextView) alertDialog.findViewById(R.id.text);
      CheckBox checkBoxAccetto = (CheckBox) alertDialog.findViewById(R.id.checkAccetto);
      checkBoxAccetto.setVisibility(View.GONE);
      text.setText(Html.fromHtml("<big>Questo è il suo<br>CODICE DI ATTIVAZIONE<br><br><big><big><font color=#00C000>" + Configurazione.CodiceAttivazione + "</font><small><small><br><br>Bisogna conservarlo e memorizzarlo<br><br>Utilizzarlo nel caso di cambio smartphone o reinstallazione app."));

      dialogButtonOK.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          alertDialog.dismiss();
        }
      });

      try {
        alertDialog.show();
      } catch (Exception e) {}
    }
  }






    //-------------------------------------------------------------------------------------
    //  REGISTRAZIONE DISPOSITIVO
    //-------------------------------------------------------------------------------------


  public class RegistrationDialog {
        String getDeviceId = null;


        /**
         * Shows the registration form at once, then wires its views. Registering checks that
         * IDDISPOSITIVO has no entry for this device, calls auth.c with an address built from the
         * name, and on success writes the user record, the device entry and the cached
         * preferences.
         */
        public void open() {

            getDeviceId = NumeroDeviceId(Avvio.this);


            final Dialog dialogRegistrazioneApp = new Dialog(Avvio.this);
            dialogRegistrazioneApp.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogRegistrazioneApp.setContentView(R.layout.registrazione);
            dialogRegistrazioneApp.setCancelable(false);

            // setContentView has already built the views, so looking them up after show() still
            // finds them.
            dialogRegistrazioneApp.show();

            final EditText nomeUtenteRegistrazione = (EditText) dialogRegistrazioneApp.findViewById(R.id.nomeUtenteRegistrazione);

            final TextView risposta = (TextView) dialogRegistrazioneApp.findViewById(R.id.risposta);
            Button registraUtente = (Button) dialogRegistrazioneApp.findViewById(R.id.registraUtente);
            Button esci = (Button) dialogRegistrazioneApp.findViewById(R.id.esci);



            nomeUtenteRegistrazione.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        dialogRegistrazioneApp.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
            });


            // Mirror of the upper-case watcher in LoginDialog, but forcing lower case. The name
            // becomes part of the generated activation code.
            nomeUtenteRegistrazione.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    String inputString = s.toString();
                    int cursorPosition = nomeUtenteRegistrazione.getSelectionStart();
                    if (!inputString.equals(inputString.toLowerCase())) {
                        cursorPosition = nomeUtenteRegistrazione.getSelectionStart();
                        String s3 = inputString.toLowerCase();
                        nomeUtenteRegistrazione.setText(s3);
                    }

                    nomeUtenteRegistrazione.setSelection(cursorPosition);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });



            // Each insertion must be only ASCII letters and spaces, or the whole insertion is
            // dropped. Typing "a" is kept; pasting "ab1" is discarded entirely, because returning
            // "" replaces all of it.
            nomeUtenteRegistrazione.setFilters(new InputFilter[]{
                    new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {


                            if (source.equals("")) { // for backspace
                                return source;
                            }
                            if (source.toString().matches("[a-zA-Z ]+")) {
                                return source;
                            }



                            return "";
                        }
                    }
            });





            // Closing registration leaves the login dialog underneath still open.
            esci.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    try {
                        dialogRegistrazioneApp.dismiss();
                    } catch (Exception e1){}

                }
            });



            registraUtente.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Any earlier error is cleared before a new attempt.
                    risposta.setVisibility(View.GONE);
                    risposta.setText("");

                    InputMethodManager targafreeInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    targafreeInputMethodManager.hideSoftInputFromWindow(nomeUtenteRegistrazione.getWindowToken(), 0);

                    // At least 9 characters after trimming: "aaaa bbbbb" (10) passes and "aaa bbb"
                    // (7) is refused.
                    if (nomeUtenteRegistrazione.getText().toString().trim().length() < 9) {

                        toast = Toast.makeText(getApplicationContext(), "Inserire Nome e Cognome VALIDI!!! Almeno 9 caratteri", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, 220);
                        toast.show();
                        return;
                    }

                    DialogAttendere = new ProgressDialog(Avvio.this, R.style.CustomDialog);
                    DialogAttendere.setMessage("Attendere...");
                    DialogAttendere.setIndeterminate(false);
                    DialogAttendere.setCancelable(true);
                    DialogAttendere.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
                    try {
                        DialogAttendere.show();
                    } catch (Exception e1){}



                    // Same device query as in ActivationCodeLogin. Any result with b() true stops
                    // registration and shows the stored deviceID, which the user can quote when
                    // asking for the lost code.
                    mDatabase.u("IDDISPOSITIVO").k("deviceID").g(getDeviceId).b(new com.google.firebase.database.p() {
                        @Override
                        public void onCancelled(com.google.firebase.database.c_2 databaseError) {
                          try {
                            DialogAttendere.dismiss();
                          } catch (Exception e1){}
                        }

                        @Override
                        public void onDataChange(b_2 dataSnapshot) {

                            String deviceID = "";
                            //Dispositivo già registrato: non si crea un nuovo codice
                            if (dataSnapshot.b()) {

                                for (b_2 snapshot : dataSnapshot.c()) {
                                    DatiUtente I = snapshot.h(DatiUtente.class);
                                    deviceID = I.getDeviceID();
                                }

                                if (deviceID == null) { deviceID = "";   }

                                    risposta.setVisibility(View.VISIBLE);
                                    risposta.setText(Html.fromHtml("<big><font color=#FF0000><big>ATTENZIONE:<small></font><br><br>E’ stato rilevato che Lei dispone già di un Codice di Attivazione.<br>Un UTENTE può disporre di un solo codice di attivazione per dispositivo.<br><br>Pertanto Si invita ad utilizzarlo. Se il periodo di prova è scaduto può contribuire allo sviluppo dell’app attivando un abbonamento.<br><br>Se non ricorda il suo CODICE ATTIVAZIONE può richiederlo allo Sviluppatore comunicando questo Numero:<br><font color=#00C000><b>" + deviceID + "</b></font><br><br>Grazie.<br>"));


                                try {
                                  DialogAttendere.dismiss();
                                } catch (Exception e1){}

                                return;
                            }



                          // nextInt(899) yields 0 to 898, so IDUtente falls in 101 to 999 and
                          // always has three digits.
                          int IDUtente = new SecureRandom().nextInt(899) + 101;   //(max - min + 1)) + min

                            // Worked example: typed "aaaa  bbbbb" becomes NomeRegistrato "aaaa
                            // bbbbb". With IDUtente 437, MailUtente is "aaaabbbbb437", and its
                            // upper-case form "AAAABBBBB437" becomes the activation code. The
                            // password is a 130-bit random number written in base 32.
                            final String NomeRegistrato=nomeUtenteRegistrazione.getText().toString().trim().replaceAll(" {1,}", " ");
                            final String MailUtente = NomeRegistrato.replaceAll(" ", "").toLowerCase()+Integer.toString(IDUtente);
                            // password dell'account casuale: non si ricava dal nome (l'accesso usa il codice attivazione)
                            final String PasswordUtente = new BigInteger(130, new SecureRandom()).toString(32);

                            //SE L'UTENTE NON DISPONE DI ID LO CREO

                            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
                            Calendar calendar = Calendar.getInstance();
                            final String Oggi = format.format(calendar.getTime());
                            final SimpleDateFormat format3 =new SimpleDateFormat("HH:mm", Locale.ITALIAN);
                            final String OrarioLogin = format3.format(calendar.getTime());

                            // Formatting and parsing strip the time, so the 7-day trial ends at
                            // midnight; a parse failure keeps the current moment.
                            Date date = new Date();
                            try {
                                String Oggi2 = format.format(calendar.getTime());
                                date = format.parse(Oggi2);
                            } catch (ParseException e) {
                            }
                            // scadenza del periodo di prova: oggi + 7 giorni
                            calendar.setTime(date);
                            calendar.add(Calendar.DATE, 7);
                            Date result = calendar.getTime();

                            final String  DataScadenza = format.format(result);


                            // auth.c gets the generated name before the @ and R.string.fireBase
                            // after it, plus the random password. The result arrives in
                            // onComplete, tied to this activity.
                            auth.c(MailUtente + "@"+getResources().getString(R.string.fireBase) , PasswordUtente )

                                    .addOnCompleteListener(Avvio.this, new OnCompleteListener() {
                                        @Override
                                        public void onComplete(Task task) {



                                            if (task.isSuccessful()) {


                                              String versionName = "";
                                              try {
                                                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                                                }

                                                final DatiUtente I= new DatiUtente();
                                                // auth.e().B() is used as the record key, the
                                                // CodiceIDutente field and the cached ID, so the
                                                // writes below all land under one child.
                                                I.setCodiceIDutente(auth.e().B());
                                                I.setUtente(NomeRegistrato);
                                                I.setCodiceAttivazione(MailUtente.toUpperCase());
                                                I.setDeviceID(getDeviceId);
                                                I.setDataScadenza(DataScadenza);
                                                I.setFlagRegistrato("1");
                                                I.setFlagCambioDispositivo("0");
                                                I.setDataRinnovo("");
                                                I.setPaypal("");
                                                I.setVersioneApp(versionName);
                                                I.setUltimoLogin(Oggi);
                                                I.setOraLogin(OrarioLogin);

                                                // DataAttribuzione takes the date FetchDateTask
                                                // stored in DataOdierna, or today's device date if
                                                // that is empty.
                                                if(Configurazione.DataOdierna.equals("")) {
                                                    I.setDataAttribuzione(Oggi);
                                                } else {
                                                    I.setDataAttribuzione(Configurazione.DataOdierna);
                                                }


                                                // The full record goes under UTENTILINK and a
                                                // device-only record under IDDISPOSITIVO, both keyed
                                                // by the same ID. Later device queries in login and
                                                // registration search that second tree.
                                                mDatabase.u("UTENTILINK").u(auth.e().B()).y(I);



                                              final DatiUtente A= new DatiUtente();
                                              A.setDeviceID(getDeviceId);

                                              mDatabase.u("IDDISPOSITIVO").u(auth.e().B()).y(A);


                                                final SharedPreferences targaFreePrefs = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
                                                final SharedPreferences.Editor targaFreeEditor = targaFreePrefs.edit();

                                                targaFreeEditor.putString(AppCodiceIDutente_DATA_KEY, auth.e().B());
                                                targaFreeEditor.commit();

                                                targaFreeEditor.putString(AppDataScadenza_DATA_KEY, DataScadenza);
                                                targaFreeEditor.commit();

                                                targaFreeEditor.putString(AppNomeUtente_DATA_KEY, NomeRegistrato);
                                                targaFreeEditor.commit();

                                                targaFreeEditor.putString(AppCodiceAttivazione_DATA_KEY, MailUtente.toUpperCase());
                                                targaFreeEditor.commit();



                                                Configurazione.CodiceIDutente = auth.e().B();
                                                Configurazione.DataScadenzaAbbonamento = DataScadenza;
                                                Configurazione.CodiceAttivazione = MailUtente.toUpperCase();
                                                Configurazione.NomeUtenteAbbonamento = NomeRegistrato;
                                                nomeUtente.setVisibility(View.VISIBLE);
                                                nomeUtente.setText(Html.fromHtml("<font color=#008080>Utente:</font><font color=#000000> " + NomeRegistrato + "</font><br><font color=#008080>Codice Attivazione:</font><font color=#000000> " + Configurazione.CodiceAttivazione));



                                                rispostaAbbonamento.setVisibility(View.GONE);
                                                LinearLayoutStart.setVisibility(View.VISIBLE);
                                                LinearLayoutAttendere.setVisibility(View.GONE);

                                                // A new account always starts in trial, and the
                                                // green "in Scadenza" banner shows its 7-day expiry
                                                // right away.
                                                String TextPeriodoAbbonamento="Periodo di Prova ";

                                                rispostaAbbonamento.setVisibility(View.VISIBLE);
                                                rispostaAbbonamento.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#31C931"), Color.parseColor("#00FF00")}));
                                                rispostaAbbonamento.setText(TextPeriodoAbbonamento + "in Scadenza: " + Configurazione.DataScadenzaAbbonamento);

                                                LoginOKapp = true;

                                                //-------------------------------------------------------------------
                                                //  ATTIVA LE FINESTRE INFORMATIVE
                                                //-----------------------------------------------------------------

                                                new TermsDialog().open();
                                                // Both informational dialogs open one after the
                                                // other, and neither waits for the other to close.
                                                new ActivationCodeInfoDialog().open();


                                                // -------------------- CHIUDO FINESTRA DI LOGIN--------------

                                                new DismissLoginDialog().open();
                                                try {
                                                    dialogRegistrazioneApp.dismiss();
                                                } catch (Exception e1){}

                                                  try {
                                                    DialogAttendere.dismiss();
                                                  } catch (Exception e1){}


                                                 return;



                                            }


                                            // Registrazione fallita: messaggio in base all'errore


                                            if (task.getException().toString().indexOf("email address is already") > 1) {

                                                // The address comes from the name plus three random
                                                // digits, so an already-used address is reported as
                                                // a name to change.
                                                risposta.setVisibility(View.VISIBLE);
                                                risposta.setText(Html.fromHtml("<big><font color=#FF0000><big>ATTENZIONE:</font><br><br>Nome e Cognome non accettati dal sistema.<br><br>Cambiare Nome Utente!!!<br><br>"));

                                                try {
                                                  DialogAttendere.dismiss();
                                                } catch (Exception e1){}

                                                return;

                                            }

                                            else if (task.getException().toString().indexOf("network error") > 1) {

                                                // Network failures show the exception text after the
                                                // retry hint.
                                                risposta.setVisibility(View.VISIBLE);
                                                risposta.setText(Html.fromHtml("<big><font color=#FF0000><big>ATTENZIONE:<br><br>Errore Connessione Server GOOGLE!!!</font><br><br>Riprovare più tardi.<br><br>"+task.getException().toString()));

                                              try {
                                                DialogAttendere.dismiss();
                                              } catch (Exception e1){}

                                                return;

                                            }


                                            else {


                                                // Any other failure gets the generic message and
                                                // keeps the form open.
                                                risposta.setVisibility(View.VISIBLE);
                                                risposta.setText(Html.fromHtml("<big><font color=#FF0000><big>ATTENZIONE:<br><br>Errore Connessione Server GOOGLE!!!</font><br><br>Riprovare più tardi.<br><br>Se il problema persiste dipende dal Suo dispositivo per conflitti di software.<br><br><font color=#00C000>SOLUZIONE:</font><br>formattare il dispositivo, in modo da portare il sistema operativo allo stato di fabbrica e risolvere eventuali conflitti di software."));

                                                try {
                                                  DialogAttendere.dismiss();
                                                } catch (Exception e1){}

                                          return;
                                            }

                                        }
                                    });


                        }

                    });


                }
            });

        }


    }




    //-------------------------------------------------------------------------------------
    //  LOGIN UTENTE GIA' REGISTRATO SUL TELEFONO
    //-------------------------------------------------------------------------------------



    public class ExistingUserLogin {
        String getDeviceId=null;

        /**
         * Reads UTENTILINK under the cached CodiceIDutente through c(...). With data it checks the
         * device binding, caches the user, writes login fields and the device ID, sets LoginOKapp,
         * then runs the expiry and block checks. Without data it opens LoginDialog. The one-time
         * part at the end runs once per process.
         */
        public void open() {

            getDeviceId = NumeroDeviceId(Avvio.this);




            mDatabase.u("UTENTILINK").u(Configurazione.CodiceIDutente).c(new com.google.firebase.database.p() {
                @Override
                public void onCancelled(com.google.firebase.database.c_2 databaseError) {
                    LoginOKapp = false;

                    nomeUtente.setVisibility(View.VISIBLE);
                    nomeUtente.setText(Html.fromHtml( "<big><big><b>Errore Connessione Server GOOGLE!!!<br><br>Riprovare più tardi"));

                }


                @Override
                public void onDataChange(b_2 dataSnapshot) {

                    if (dataSnapshot.b()) {

                        SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);

                        final SharedPreferences targaFreePrefs = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
                        final SharedPreferences.Editor targaFreeEditor = targaFreePrefs.edit();

                        String DeviceID = "", NomeUtente = "", DataScadenza = "", flagRegistrato= "", DataRinnovo="";

                        // The record is mapped straight from the snapshot, unlike the query paths
                        // that loop over c().
                        DatiUtente I = dataSnapshot.h(DatiUtente.class);
                        DeviceID = I.getDeviceID();
                        NomeUtente = I.getUtente();
                        DataScadenza = I.getDataScadenza();
                        flagRegistrato= I.getFlagRegistrato();
                        DataRinnovo=I.getDataRinnovo();
                        Configurazione.CodiceAttivazione=I.getCodiceAttivazione();

                        // Null fields become empty strings, so the equals checks below cannot
                        // throw.
                        if (NomeUtente == null) { NomeUtente = ""; }
                        if (DataScadenza == null) { DataScadenza = ""; }
                        if (DataRinnovo == null) { DataRinnovo = ""; }
                         if (DeviceID == null) { DeviceID = ""; }
                        if (flagRegistrato== null) { flagRegistrato=""; }


                        String TextPeriodoAbbonamento="Abbonamento ";

                        Configurazione.DataScadenzaAbbonamento=DataScadenza;
                        Configurazione.NomeUtenteAbbonamento=NomeUtente;
                        Configurazione.DataRinnovoAbbonamento=DataRinnovo;

                        // An empty renewal date means the user never renewed, so the banners use
                        // trial wording.
                        if(  DataRinnovo.equals("")  ) { TextPeriodoAbbonamento="Periodo di Prova " ;}



                        //------------------------------------------------------------------------------------
                        //  ID REGISTRATO SU DATABASE DIVERSO DA QUELLO DEL TELEFONO
                        //------------------------------------------------------------------------------------

                        if (!DeviceID.equals("")&!getDeviceId.equals("")&!DeviceID.equals(getDeviceId)) {

                            // Device mismatch, meaning both IDs are non-empty and differ. If
                            // Loginfatto is already true, which only a completed login sets, the
                            // whole app closes. Otherwise LoginDialog asks for the code.
                            if (Loginfatto)    {

                                finishAffinity();
                                System.exit(0);
                            } else {

                                new LoginDialog().open();
                            }

                            return;

                        }



                        //-------------------NOME UTENTE E CODICE ATTIVAZIONE SU PRIMA RIGA--------------------------
                        nomeUtente.setVisibility(View.VISIBLE);
                        nomeUtente.setText(Html.fromHtml( "<font color=#008080>Utente:</font><font color=#000000> " + NomeUtente + "</font><br><font color=#008080>Codice Attivazione:<br></font><font color=#000000> " + Configurazione.CodiceAttivazione));



                        // Expiry, name and code are cached. The ID is not written again because it
                        // is the key this read used.
                        targaFreeEditor.putString(AppDataScadenza_DATA_KEY, DataScadenza);
                        targaFreeEditor.commit();

                        targaFreeEditor.putString(AppNomeUtente_DATA_KEY, NomeUtente);
                        targaFreeEditor.commit();

                        targaFreeEditor.putString(AppCodiceAttivazione_DATA_KEY, Configurazione.CodiceAttivazione);
                        targaFreeEditor.commit();

                        Calendar calendar3 = Calendar.getInstance();
                        final String Oggi = format2.format(calendar3.getTime());
                        final SimpleDateFormat format3 =new SimpleDateFormat("HH:mm", Locale.ITALIAN);
                        final String OrarioLogin = format3.format(calendar3.getTime());


                        String versionName = "";
                        try {   versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;  } catch (android.content.pm.PackageManager.NameNotFoundException e) { }
                        // Login bookkeeping plus the device binding. After the mismatch check
                        // above, this either rewrites the same ID or fills in an empty one.
                        mDatabase.u("UTENTILINK").u(Configurazione.CodiceIDutente).u("ultimoLogin").y(Oggi);
                        mDatabase.u("UTENTILINK").u(Configurazione.CodiceIDutente).u("oraLogin").y(OrarioLogin);
                        mDatabase.u("UTENTILINK").u(Configurazione.CodiceIDutente).u("versioneApp").y(versionName);
                        mDatabase.u("UTENTILINK").u(Configurazione.CodiceIDutente).u("deviceID").y(getDeviceId);
                        final DatiUtente A= new DatiUtente();
                        A.setDeviceID(getDeviceId);
                        mDatabase.u("IDDISPOSITIVO").u(Configurazione.CodiceIDutente).y(A);

                        LoginOKapp = true;


                        // This path may have no progress dialog, and the try absorbs that.
                        try {
                            DialogAttendere.dismiss();
                        } catch (Exception e1){}



                        rispostaAbbonamento.setVisibility(View.GONE);
                        LinearLayoutStart.setVisibility(View.VISIBLE);
                        LinearLayoutAttendere.setVisibility(View.GONE);


                        //-----------------------BLOCCO E DATA SCADENZA ACCOUNT-----------------------------

                        d_2 checker = new d_2();
                        c_2 checker2 = new c_2();


                        try {
                            // Same expiry rule as ActivationCodeLogin, but with && inside a try,
                            // so a throw there only skips the banner.
                            if (!DataScadenza.toString().equals("") && !checker.DataMaggioreUgualeOggi(DataScadenza.toString())) {

                                rispostaAbbonamento.setVisibility(View.VISIBLE);
                                rispostaAbbonamento.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#EB5353"), Color.parseColor("#F2BF26")}));
                                rispostaAbbonamento.setText(TextPeriodoAbbonamento + "Scaduto: " + DataScadenza);
                                LoginOKapp = false;

                                if (!AvvioFinestraAccountScaduto) {
                                    AvvioFinestraAccountScaduto = true;
                                    final Intent myIntent = new Intent(getApplicationContext(), Account.class);
                                    startActivity(myIntent);
                                }
                            }
                        } catch (Exception e) {}


                            try {
                        // Near-expiry check: the date 10 days before expiry goes to
                        // c_2.DataMaggioreUgualeOggi2, and a false result shows the green banner.
                        if (!DataScadenza.toString().equals("") & LoginOKapp) {

                                Calendar calendar = Calendar.getInstance();
                            Date today = new Date();
                            String dateString = "";

                            try {
                              today = format2.parse(DataScadenza);
                            } catch (ParseException e) {
                            }
                            calendar.setTime(today);
                            calendar.add(Calendar.DATE, -10);
                            Date result = calendar.getTime();


                            dateString = format2.format(result);

                            if (!dateString.toString().equals("") && !checker2.DataMaggioreUgualeOggi2(dateString)) {
                                rispostaAbbonamento.setVisibility(View.VISIBLE);
                                rispostaAbbonamento.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#31C931"), Color.parseColor("#00FF00")}));
                                rispostaAbbonamento.setText(TextPeriodoAbbonamento + "in Scadenza: " + DataScadenza);
                            }

                        }
                        } catch (Exception e) {}



// ----------------------------------------------
// CONTROLLO SE BLOCCATO UTENTE da parte amministratore
// --------------------------------------------------

                        if(flagRegistrato.equals("0")) {

                            // Blocked user: this overrides the expiry banners and clears
                            // LoginOKapp.
                            toast = Toast.makeText(getApplicationContext(), "UTENTE BLOCCATO\n\nContattare Sviluppatore, indicando il Vs Nome Utente", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP, 0, 220);
                            toast.show();

                            rispostaAbbonamento.setVisibility(View.VISIBLE);
                            rispostaAbbonamento.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#EB5353"), Color.parseColor("#F2BF26")}));
                            rispostaAbbonamento.setText("UTENTE BLOCCATO" ) ;
                            LoginOKapp = false;

                        }



                        // The rest runs once per process, because the static flag is reset only in
                        // FetchDateTask.onPostExecute just before this class is started.
                        if(AvvioLoginIDtelefono) return;

                        AvvioLoginIDtelefono=true;


                        // -------------------- GESTISCO BLOCCO APP E AVVISI --------------

                        if (PrimaAvvio) {
                            // PrimaAvvio is consumed here, so the lock or notice opens once per
                            // instance. With the lock on, AvvioApp stays false, and cancelling the
                            // lock ends the process.
                            PrimaAvvio = false;
                            boolean BloccoAttivo=Configurazione.BloccoAttivo;

                            if (BloccoAttivo) {
                            AvvioApp= false;
                                new BlockPasswordDialog().open();
                            } else {
                            AvvioApp=true;
                            new AvvisiDialog().open();}
                        }



                        // -------------ATTIVO FINESTRA INFORMATIVA CODICE ATTIVAZIONE --

                        if (!Configurazione.CntrCodiceAttivazione) {
                            // Shows the code reminder unless the CntrCodiceAttivazione setting is
                            // true.
                            new ShowActivationCodeDialog().open();
                        }
                        // Set last, so a mismatch seen on a later onDataChange closes the app
                        // instead of showing LoginDialog.
                        Loginfatto = true;


                    } else

                    new LoginDialog().open();
                }


            });


        }


    }



  /**
   * Non-cancelable dialog showing the new activation code, opened right after a successful
   * registration; OK only dismisses it.
   */
  public class ActivationCodeInfoDialog {
    public void open() {
      final Dialog alertDialog = new Dialog(context);

      alertDialog.setContentView(R.layout.info);
      alertDialog.setCancelable(false);
      alertDialog.setTitle(Html.fromHtml("<big><b>IMPORTANTE"));
      Button dialogButtonOK = (Button) alertDialog.findViewById(R.id.dialogButtonOK);

      TextView text = (TextView) alertDialog.findViewById(R.id.text);
      CheckBox checkBoxAccetto = (CheckBox) alertDialog.findViewById(R.id.checkAccetto);
      checkBoxAccetto.setVisibility(View.GONE);
      text.setText(Html.fromHtml("<big><big>Il suo<br>CODICE DI ATTIVAZIONE<br>è questo:<br><br><big><font color=#FF0000>" + Configurazione.CodiceAttivazione + "</font><small><br><br>CODICE DI ATTIVAZIONE da conservare.<br>Da utilizzare nel caso di cambio telefono, reinstallazione app o quando richiesto"));

      dialogButtonOK.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          alertDialog.dismiss();
        }
      });
      alertDialog.show();
    }
  }



  /**
   * dialogLoginApp is null until LoginDialog.open has run. The try swallows that case and repeated
   * dismissals.
   */
  public class DismissLoginDialog {
    public void open() {

      try {
        dialogLoginApp.dismiss();
      } catch (Exception e) {}

    }
  }


    /**
     * Shape check for "dd/MM/yyyy" text: length 10, digits at positions 0, 1, 3, 4, 6, 7, 8 and 9,
     * and '/' at 2 and 5. Only characters are checked, so "12/34/5678" passes, while null or the
     * 9-character "1/23/4567" fails.
     */
    public class DateValidator {

        public boolean isThisDateValida (String dateToValidate) {

            if(dateToValidate==null){
                return false; }

            if (dateToValidate.length()!=10) {return false;}
            int Caratt1=0, Caratt2=0, Caratt3=0, Caratt4=0, Caratt5=0, Caratt6=0, Caratt7=0, Caratt8=0, Caratt9=0,Caratt10=0;

            // formato atteso: dd/MM/yyyy
            for(int i=0; i<dateToValidate.length(); i++) {
                String subCaratt = dateToValidate.substring(i,i+1);
                char ahahah = subCaratt.charAt(0);


                // In Java char values, 47 is '/' and 48 to 57 are '0' to '9'. Each position that
                // matches sets its flag to 1.
                if(i==0) { if(ahahah>47 & ahahah<58) {Caratt1=1;} }
                if(i==1) { if(ahahah>47 & ahahah<58) {Caratt2=1;} }
                if(i==2) { if(ahahah==47) {Caratt3=1;} }
                if(i==3) { if(ahahah>47 & ahahah<58) {Caratt4=1;} }
                if(i==4) { if(ahahah>47 & ahahah<58) {Caratt5=1;} }
                if(i==5) { if(ahahah==47) {Caratt6=1;} }
                if(i==6) { if(ahahah>47 & ahahah<58) {Caratt7=1;} }
                if(i==7) { if(ahahah>47 & ahahah<58) {Caratt8=1;} }
                if(i==8) { if(ahahah>47 & ahahah<58) {Caratt9=1;} }
                if(i==9) { if(ahahah>47 & ahahah<58) {Caratt10=1;} }


            }

            // The bitwise AND of the ten flags is 1 only when every position matched.
            if((Caratt1&Caratt2&Caratt3&Caratt4&Caratt5&Caratt6&Caratt7&Caratt8&Caratt9&Caratt10)==1) { return true; }

            else return false;


        }
    }



    //-------------------------------------------------------------------------------------
    //  DATA ODIERNA DAL SERVER E AVVIO LOGIN
    //-------------------------------------------------------------------------------------




    public class FetchDateTask extends AsyncTask<String, Void, String> {


        /**
         * HTTP status saved by doInBackground and read in onPostExecute. It stays 0 when the
         * request fails before a response arrives.
         */
        int code=0;

        /**
         * Runs off the UI thread: a GET with 10-second connect and read timeouts that returns the
         * body joined without line breaks. On any exception it returns ">GROSSO ERRORE<" followed
         * by the exception. That prefix alone is 15 characters, so the result can never pass
         * DateValidator's length-10 rule.
         */
        @Override

        protected String doInBackground(String... params) {

            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL("http://app-backend.example/dataOdierna.php").openConnection();
                c.setRequestMethod("GET");
                c.setReadTimeout(10000);
                c.setConnectTimeout(10000);


                code = c.getResponseCode();
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;



                // readLine strips line endings, so a body ending in a newline still yields the
                // bare date text.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                c.disconnect();

                return sb.toString();
            }


            catch (Exception e) {
                try {c.disconnect();} catch (Exception e1) {}
                return ">GROSSO ERRORE<"+e;
            }



        }

        /**
         * Runs on the UI thread once the fetch is done, and both sets DataOdierna and starts the
         * right login path.
         */
        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(String data) {



            // The device date is the default, so DataOdierna is never left empty.
            SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
            Calendar Oggi2 = Calendar.getInstance();
            Configurazione.DataOdierna=format2.format(Oggi2.getTime());

            DateValidator checkValidDate=new DateValidator();

            // Worked case: status 200 with a 10-character "dd/MM/yyyy" body replaces the device
            // date, while a 404 or the error text keeps it.
            if((code==200) & checkValidDate.isThisDateValida(data)) {
                Configurazione.DataOdierna=data;
            }


            // No stored code opens LoginDialog. A stored code plus a stored ID leads to
            // ExistingUserLogin. A stored code without an ID opens LoginDialog, which then logs in
            // automatically with that code.
            if(Configurazione.CodiceAttivazione.equals("")) {

                new LoginDialog().open();

            }

            else if (!Configurazione.CodiceIDutente.equals("")) {
                // Reset just before starting, so ExistingUserLogin's one-time dialogs run on this
                // login.
                AvvioLoginIDtelefono = false;
                new ExistingUserLogin().open();

            }


            else {

                new LoginDialog().open();

            }
        }



    }



    //-------------------------------------------------------------------------------------
    //  BLOCCO APP
    //-------------------------------------------------------------------------------------


  public class BlockPasswordDialog {
        /**
         * Password gate opened on the first login when BloccoAttivo is set. The dialog is
         * cancelable, but cancelling while AvvioApp is false ends the process, and so does the
         * exit button. Getting past it therefore needs the stored password.
         */
        public void open() {

            LayoutInflater factory = LayoutInflater.from(Avvio.this);
            final View dialog = factory.inflate(R.layout.blocco_app_no, null);
            final EditText passwordInput = (EditText) dialog.findViewById(R.id.password1);
            Button OkButton = (Button) dialog.findViewById(R.id.Ok);
            Button esciApp = (Button) dialog.findViewById(R.id.esci);
            esciApp.setVisibility(View.VISIBLE);

            passwordInput.setText("", TextView.BufferType.EDITABLE);
            final AlertDialog.Builder builder = new AlertDialog.Builder(Avvio.this);

            builder.setView(dialog);
            builder.setCancelable(true);
            final AlertDialog alertdialog = builder.create();

            alertdialog.show();

            // Back or an outside tap triggers this listener. Once AvvioApp is true, cancelling
            // only closes the dialog.
            alertdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!AvvioApp) {
                        System.exit(1);
                    }

                }
            });



            esciApp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    System.exit(1);
                }
            });



            OkButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    InputMethodManager targafreeInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    targafreeInputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);

                    // Plain string equality with Configurazione.BloccoPass. A wrong entry keeps
                    // the dialog open and AvvioApp false.
                    if (!passwordInput.getText().toString().equals(Configurazione.BloccoPass)) {

                        toast = Toast.makeText(getApplicationContext(), "Password non corretta", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        AvvioApp = false;

                        return;
                    }


                    // AvvioApp must become true before cancel() below, because cancel() fires the
                    // OnCancelListener, which would otherwise end the process.
                    AvvioApp = true;

                    new AvvisiDialog().open();

                    alertdialog.cancel();
                }
            });


        }
    }



    //-------------------------------------------------------------------------------------
    //  CLASSE AGGIORNA DISPOSITIVO
    //-------------------------------------------------------------------------------------


  public class SwitchDeviceRegistration {
        /**
         * Writes this device's ID for Configurazione.CodiceIDutente without reading the record
         * first: login date, time, version and deviceID under UTENTILINK, and deviceID under
         * IDDISPOSITIVO. It then closes the progress and login dialogs, caches the code and ID,
         * and hands the rest of the login to LoadUserTask.
         */
        @SuppressWarnings("deprecation")

      public void open() {
            String deviceId = NumeroDeviceId(Avvio.this);

            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
            Calendar calendar = Calendar.getInstance();
            final String Oggi = format.format(calendar.getTime());


            final SimpleDateFormat format3 =new SimpleDateFormat("HH:mm", Locale.ITALIAN);
            final String OrarioLogin = format3.format(calendar.getTime());


            String versionName = "";
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {


            }


            mDatabase.u("UTENTILINK").u(Configurazione.CodiceIDutente).u("ultimoLogin").y(Oggi);
            mDatabase.u("UTENTILINK").u(Configurazione.CodiceIDutente).u("oraLogin").y(OrarioLogin);
            mDatabase.u("UTENTILINK").u(Configurazione.CodiceIDutente).u("versioneApp").y(versionName);
            mDatabase.u("UTENTILINK").u(Configurazione.CodiceIDutente).u("deviceID").y(deviceId);
            // Only the deviceID child is written here, while the other paths replace the whole
            // IDDISPOSITIVO entry with a DatiUtente.
            mDatabase.u("IDDISPOSITIVO").u(Configurazione.CodiceIDutente).u("deviceID").y(deviceId);



            try {
                DialogAttendere.dismiss();
            } catch (Exception e1){}


            //  -------- CHIUDO FINESTRA DI LOGIN---------

            new DismissLoginDialog().open();


            final SharedPreferences targaFreePrefs = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
            final SharedPreferences.Editor targaFreeEditor = targaFreePrefs.edit();

            // codiceAttivazione1 holds the code typed in LoginDialog or the stored code used for
            // automatic login. LoadUserTask later overwrites Configurazione.CodiceAttivazione with
            // the record's own value.
            targaFreeEditor.putString(AppCodiceAttivazione_DATA_KEY, codiceAttivazione1);
            targaFreeEditor.commit();

            targaFreeEditor.putString(AppCodiceIDutente_DATA_KEY, Configurazione.CodiceIDutente);
            targaFreeEditor.commit();

            Configurazione.CodiceAttivazione=codiceAttivazione1;

            // Called last so the record read sees the device ID written above.
            new LoadUserTask().open();

        }



        //-------------------------------------------------------------------------------------
        //  CARICAMENTO DATI UTENTE
        //-------------------------------------------------------------------------------------


        public class LoadUserTask {
            /**
             * Reads the user record after a device switch and finishes the login much like
             * ExistingUserLogin, but with no device-mismatch check and no AvvioLoginIDtelefono
             * guard. Each onDataChange call reruns the UI and expiry checks, while PrimaAvvio
             * still limits the lock or notice to one showing.
             */
            public void open() {


                mDatabase.u("UTENTILINK").u(Configurazione.CodiceIDutente).c(new com.google.firebase.database.p() {

                    // On failure LoginOKapp goes false, the error shows in nomeUtente, and both
                    // dialogs close so the screen is not left waiting.
                    public void onCancelled(com.google.firebase.database.c_2 databaseError) {

                        toast = Toast.makeText(getApplicationContext(), "Errore Connessione. Riavviare targ@link", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        LoginOKapp = false;

                        nomeUtente.setVisibility(View.VISIBLE);
                        nomeUtente.setText( "Errore Connessione Server Google. Riavviare targ@link");


                        new DismissLoginDialog().open();

                        try {
                            DialogAttendere.dismiss();
                        } catch (Exception e1) {
                        }

                    }


                    public void onDataChange(b_2 dataSnapshot) {

                        if (dataSnapshot.b()) {

                            String TextPeriodoAbbonamento="Abbonamento ";

                            SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);


                            final SharedPreferences targaFreePrefs = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
                            final SharedPreferences.Editor targaFreeEditor = targaFreePrefs.edit();



                            DatiUtente I = dataSnapshot.h(DatiUtente.class);
                            // Fills the static subscription fields and flagCambioDispositivo,
                            // which the device-change button reads.
                            NomeUtenteAbbonamento = I.getUtente();
                            DataScadenzaAbbonamento = I.getDataScadenza();
                            final String flagRegistrato= I.getFlagRegistrato();
                            flagCambioDispositivo= I.getFlagCambioDispositivo();
                            Configurazione.CodiceAttivazione=I.getCodiceAttivazione();
                            DataRinnovoAbbonamento=I.getDataRinnovo();

                            // Null dates become empty strings, so the equals checks below cannot
                            // throw.
                            if (DataRinnovoAbbonamento == null) { DataRinnovoAbbonamento = ""; }
                            if (DataScadenzaAbbonamento == null) { DataScadenzaAbbonamento = ""; }

                            Configurazione.DataScadenzaAbbonamento = DataScadenzaAbbonamento;
                            Configurazione.DataRinnovoAbbonamento = DataRinnovoAbbonamento;

                            if(  DataRinnovoAbbonamento.equals("")  ) { TextPeriodoAbbonamento="Periodo di Prova " ;}



                            nomeUtente.setVisibility(View.VISIBLE);
                            nomeUtente.setText(Html.fromHtml( "<font color=#008080>Utente:</font><font color=#000000> " + NomeUtenteAbbonamento + "</font><br><font color=#008080>Codice Attivazione:<br></font><font color=#000000> " + Configurazione.CodiceAttivazione));

                            targaFreeEditor.putString(AppDataScadenza_DATA_KEY, DataScadenzaAbbonamento);
                            targaFreeEditor.commit();

                            targaFreeEditor.putString(AppNomeUtente_DATA_KEY, NomeUtenteAbbonamento);
                            targaFreeEditor.commit();

                            targaFreeEditor.putString(AppCodiceAttivazione_DATA_KEY, Configurazione.CodiceAttivazione);
                            targaFreeEditor.commit();

                            Configurazione.NomeUtenteAbbonamento = NomeUtenteAbbonamento;

                            // Set to true before the checks below, which can turn it back to
                            // false.
                            LoginOKapp = true;

                                    rispostaAbbonamento.setVisibility(View.GONE);
                                    LinearLayoutStart.setVisibility(View.VISIBLE);
                                    LinearLayoutAttendere.setVisibility(View.GONE);



                                    //-----------------------BLOCCO E DATA SCADENZA ACCOUNT-----------------------------

                                    d_2 checker = new d_2();
                                    c_2 checker2 = new c_2();

                                    try {
                                        // Expired: red banner, LoginOKapp false and Account once
                                        // per instance. A throw is swallowed and skips the banner.
                                        if (!DataScadenzaAbbonamento.toString().equals("") && !checker.DataMaggioreUgualeOggi(DataScadenzaAbbonamento.toString())) {

                                            rispostaAbbonamento.setVisibility(View.VISIBLE);
                                            rispostaAbbonamento.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#EB5353"), Color.parseColor("#F2BF26")}));
                                            rispostaAbbonamento.setText(TextPeriodoAbbonamento + "Scaduto: " + DataScadenzaAbbonamento.toString());
                                            LoginOKapp = false;

                                            if (!AvvioFinestraAccountScaduto) {
                                                AvvioFinestraAccountScaduto = true;
                                                final Intent myIntent = new Intent(getApplicationContext(), Account.class);
                                                startActivity(myIntent);
                                            }
                                        }
                                    } catch (Exception e) {}



                                    //Controllo Se abbonamento in scadenza -10 giorni prima della sua scadenza

                                    try {
                                    // Near-expiry: the date 10 days before expiry goes to
                                    // DataMaggioreUgualeOggi2, and a false result shows the green
                                    // banner.
                                    if (!DataScadenzaAbbonamento.toString().equals("") & LoginOKapp) {

                                        Calendar calendar = Calendar.getInstance();
                                        Date today = new Date();
                                        String dateString = "";

                                        try {
                                            today = format2.parse(DataScadenzaAbbonamento);
                                        } catch (ParseException e) {
                                        }
                                        calendar.setTime(today);
                                        calendar.add(Calendar.DATE, -10);
                                        Date result = calendar.getTime();


                                        dateString = format2.format(result);

                                        if (!dateString.toString().equals("") && !checker2.DataMaggioreUgualeOggi2(dateString)) {
                                            rispostaAbbonamento.setVisibility(View.VISIBLE);
                                            rispostaAbbonamento.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#31C931"), Color.parseColor("#00FF00")}));
                                            rispostaAbbonamento.setText(TextPeriodoAbbonamento + "in Scadenza: " + DataScadenzaAbbonamento);
                                        }

                                    }
                                    } catch (Exception e) {}



                                    // ----------------------------------------------
                                    // CONTROLLO SE BLOCCATO UTENTE da parte amministratore
                                    // --------------------------------------------------


                                    if(flagRegistrato.equals("0")) {

                                        // Blocked user: this overrides any expiry banner and
                                        // clears LoginOKapp.
                                        toast = Toast.makeText(getApplicationContext(), "UTENTE BLOCCATO\n\nContattare Sviluppatore, indicando il Vs Nome Utente", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.TOP, 0, 220);
                                        toast.show();

                                        rispostaAbbonamento.setVisibility(View.VISIBLE);
                                        rispostaAbbonamento.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#EB5353"), Color.parseColor("#F2BF26")}));
                                        rispostaAbbonamento.setText("UTENTE BLOCCATO" ) ;
                                        LoginOKapp = false;

                                    }



                                   // -------------------- CHIUDO FINESTRA DI LOGIN, GESTISCO BLOCCO APP E AVVISI --------------

                                    new DismissLoginDialog().open();

                                    // Only the first completed login in this instance opens the
                                    // lock or the notices. With the lock on, AvvioApp stays false
                                    // so that cancelling the lock ends the process.
                                    if (PrimaAvvio) {
                                        PrimaAvvio = false;
                                        if (Configurazione.BloccoAttivo) {
                                            AvvioApp = false;
                                            new BlockPasswordDialog().open();
                                        } else {
                                            AvvioApp = true;
                                            new AvvisiDialog().open();
                                        }
                                    }

                                    try {
                                        DialogAttendere.dismiss();
                                    } catch (Exception e1){}


                                } else {

                                // No record found: LoginOKapp is false, but the main panel is
                                // still shown, so the gated buttons answer with the expiry toast.
                                LoginOKapp = false;
                                rispostaAbbonamento.setVisibility(View.GONE);
                                LinearLayoutStart.setVisibility(View.VISIBLE);
                                LinearLayoutAttendere.setVisibility(View.GONE);

                            }

                    }


                });


            }


            }



        }


    //-------------------------------------------------------------------------------------
    //  TERMINI
    //-------------------------------------------------------------------------------------


  public class TermsDialog {



        /**
         * Non-cancelable terms text. ActivationCodeLogin opens it when it binds a device for the
         * first time, and RegistrationDialog opens it after a new account. Acceptance is not
         * stored here.
         */
        public void open() {
            final Dialog alertDialog = new Dialog(context);
            alertDialog.setContentView(R.layout.info);
            alertDialog.setCancelable(false);
            alertDialog.setTitle(Html.fromHtml("<big><b>LEGGERE BENE"));

            final Button dialogButtonOK = (Button) alertDialog.findViewById(R.id.dialogButtonOK);
            final TextView text = (TextView) alertDialog.findViewById(R.id.text);
            final CheckBox checkBoxAccetto = (CheckBox) alertDialog.findViewById(R.id.checkAccetto);
            checkBoxAccetto.setVisibility(View.VISIBLE);
            text.setText(Html.fromHtml("Tutti i diritti relativi all’applicazione targ@link sono riservati.<br>Il Distributore declina ogni responsabilità in ordine all’accuratezza delle informazioni ottenute dalle interrogazioni ai vari servizi presenti nell’applicazione targ@link, pertanto non potrà essere ritenuto responsabile, a qualsivoglia titolo, per eventuali danni di qualsiasi natura che fossero originati dall’utilizzo di tali dati.<br>Il Distributore inoltre non sarà ritenuto responsabile e <b>sarà sollevato a corrispondere rimborsi,</b> in caso di rinnovo abbonamento, qualora i vari servizi presenti nell’applicazione targ@link dovessero non essere più funzionali indipendenti dalla propria volontà ovvero da eventi di forza maggiore.<br>L’Utente è responsabile dell’uso che fa dell’applicazione targ@link nonché dei dati ottenuti dai vari servizi e che condivide."));

            dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK does nothing until the accept box is ticked, so the terms cannot be
                    // closed without it.
                    if (checkBoxAccetto.isChecked()) {
                        alertDialog.dismiss();
                    }

                }
            });

            alertDialog.show();

        }
    }


  public class AboutDialog {

    public void open() {

      final Dialog alertDialog = new Dialog(context);
      alertDialog.setContentView(R.layout.info);
      alertDialog.setTitle(Html.fromHtml("<big><big><b>Targ@link<br><br>"));
      String versionName = "";
      try {
        versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      } catch (android.content.pm.PackageManager.NameNotFoundException E) {
        E.printStackTrace();
      }

      final TextView text = (TextView) alertDialog.findViewById(R.id.text);

      text.append(Html.fromHtml("Versione: " + versionName + "<br><br>"));
      text.append(Html.fromHtml("Copyright ©2017 ExampleCorp<br><br>"));


      text.append(Html.fromHtml("email: <br><b><font color=#0071C0>info@app-support.example</font><br>"));
      // Runs after the append, so the address in the appended text becomes clickable.
      Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES);

      ImageView image = (ImageView) alertDialog.findViewById(R.id.image);
      image.setImageResource(R.mipmap.logo);

      Button dialogButtonOK = (Button) alertDialog.findViewById(R.id.dialogButtonOK);
      dialogButtonOK.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          alertDialog.dismiss();
        }
      });
      alertDialog.show();
    }
  }


    //-------------------------------------------------------------------------------------
    //  FILTRI
    //-------------------------------------------------------------------------------------


    public static InputFilter filter = new InputFilter() {

        // Returning null keeps the insertion unchanged; returning "" drops it. First, the whole
        // inserted text is rejected if it appears inside Block, which for one typed character
        // means any listed symbol. Then each character from start to end is checked by type.
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            if (source != null) {
                String Block = "~^^&<>" + '\u20ac' + '\u00a3' + '\u00a5' + '\u20a9' + "~`" + '\u00a4' + '\u2661' + '\u2665' + '\u300A' + '\u300B' + '\u00A1' + '\u00BF' + '\u00B0' + '\u2022' + '\u25CB' + '\u25CF' + '\u25A1' + '\u25A0' + '\u25C7' + '\u25C6' + '\u2667' + '\u2663' + '\u25B2' + '\u25BC' + '\u25B6' + '\u25C0' + '\u2191' + '\u2193' + '\u2190' + '\u2192' + '\u2606' + '\u2605' + '\u25AA';
                if (Block.contains("" + source)) {
                    return "";
                }
            }

            // SURROGATE covers characters outside the Basic Multilingual Plane, because they
            // arrive as surrogate pairs. Pasting "AB" followed by an OTHER_SYMBOL character drops
            // all three, because the whole insertion is replaced by "".
            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }

            }
            // No rule matched, so the text is accepted as typed.
            return null;
        }
    };

}
