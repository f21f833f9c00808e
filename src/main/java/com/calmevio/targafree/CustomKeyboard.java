package com.calmevio.targafree;

// Tastiera a schermo dell'app (targa, numeri, date) costruita su KeyboardView e sui layout res/xml/key*.xml.

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.text.Editable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class CustomKeyboard {

	// Codici speciali usati negli XML delle tastiere; gli altri tasti hanno come codice il carattere.
	public static final int CODE_CANCELLA = Keyboard.KEYCODE_DELETE;   // -5: cancella un carattere
	public static final int CODE_CHIUDI   = Keyboard.KEYCODE_DONE;     // -4: nasconde la tastiera
	public static final int CODE_ANNULLA  = Keyboard.KEYCODE_CANCEL;   // -3: nasconde la tastiera
	public static final int CODE_RICERCA  = -10;                       // preme il pulsante Ricerca/Salva

	private final Activity mHostActivity;
	private final KeyboardView mKeyboardView;
	private final List<EditText> mRegistrati = new ArrayList<EditText>();
	private Button mRicerca;
	private View mUltimoCampo;   // campo passato all'ultimo showCustomKeyboard

	private final OnKeyboardActionListener mOnKeyboardActionListener = new OnKeyboardActionListener() {

		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			if (primaryCode == CODE_CHIUDI || primaryCode == CODE_ANNULLA) {
				hideCustomKeyboard();
				return;
			}
			if (primaryCode == CODE_RICERCA) {
				// solo se il pulsante si vede: alcune modalità (Web1_B export) lo nascondono
				if (mRicerca != null && mRicerca.isShown()) mRicerca.performClick();
				return;
			}
			EditText campo = campoAttivo();
			if (campo == null) return;
			Editable testo = campo.getText();
			int inizio = Math.min(campo.getSelectionStart(), campo.getSelectionEnd());
			int fine = Math.max(campo.getSelectionStart(), campo.getSelectionEnd());
			if (inizio < 0) { inizio = testo.length(); fine = inizio; }

			if (primaryCode == CODE_CANCELLA) {
				if (fine > inizio) testo.delete(inizio, fine);          // cancella la selezione
				else if (inizio > 0) testo.delete(inizio - 1, inizio);  // cancella a sinistra del cursore
			} else if (primaryCode > 0) {
				testo.replace(inizio, fine, new String(Character.toChars(primaryCode)));
			}
		}

		@Override public void onPress(int primaryCode) { }
		@Override public void onRelease(int primaryCode) { }
		@Override public void onText(CharSequence text) { }
		@Override public void swipeLeft() { }
		@Override public void swipeRight() { }
		@Override public void swipeDown() { }
		@Override public void swipeUp() { }
	};

	public CustomKeyboard(Activity host, int viewid, int layoutid) {
		mHostActivity = host;
		mKeyboardView = (KeyboardView) mHostActivity.findViewById(viewid);
		mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutid));
		mKeyboardView.setPreviewEnabled(false);
		mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
		hideCustomKeyboard();
	}

	// Il tasto di ricerca della tastiera preme questo pulsante.
	public void registerRiceraButton(Button ricerca) {
		mRicerca = ricerca;
	}

	public boolean isCustomKeyboardVisible() {
		return mKeyboardView.getVisibility() == View.VISIBLE;
	}

	public void showCustomKeyboard(View v) {
		mUltimoCampo = v;
		mKeyboardView.setVisibility(View.VISIBLE);
		mKeyboardView.setEnabled(true);
		if (v != null) nascondiTastieraDiSistema(v);
	}

	public void hideCustomKeyboard() {
		mKeyboardView.setVisibility(View.GONE);
		mKeyboardView.setEnabled(false);
	}

	public void registerEditText(int resid) {
		final EditText edittext = (EditText) mHostActivity.findViewById(resid);
		mRegistrati.add(edittext);
		// se lo schermo aveva già un suo listener lo chiamiamo comunque; se lo imposta dopo, vince il suo
		final OnFocusChangeListener precedente = edittext.getOnFocusChangeListener();
		edittext.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) showCustomKeyboard(v); else hideCustomKeyboard();
				if (precedente != null) precedente.onFocusChange(v, hasFocus);
			}
		});
		edittext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomKeyboard(v);
			}
		});
		// la tastiera di sistema non deve comparire su questi campi
		edittext.setShowSoftInputOnFocus(false);
	}

	// Campo che riceve i tasti: quello registrato col focus, altrimenti l'ultimo mostrato.
	private EditText campoAttivo() {
		View focus = mHostActivity.getWindow().getDecorView().findFocus();
		if (focus instanceof EditText && mRegistrati.contains(focus)) return (EditText) focus;
		if (mUltimoCampo instanceof EditText && mRegistrati.contains(mUltimoCampo)) return (EditText) mUltimoCampo;
		return null;
	}

	private void nascondiTastieraDiSistema(View v) {
		InputMethodManager imm = (InputMethodManager) mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
