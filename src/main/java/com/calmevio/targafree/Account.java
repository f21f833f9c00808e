/*
 * Fills the account screen once, when the activity is created, from the subscription values held
 * in Configurazione, and does not refresh them afterwards. With no activation code, only a red
 * notice shows and the other three rows are hidden. Otherwise each row gets a teal label and its
 * value, the expiry date is coloured by a date check, and the renewal falls back to a trial-period
 * text.
 */
package com.calmevio.targafree;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

// Account: mostra l'abbonamento che Avvio tiene in Configurazione (utente, codice, scadenza, rinnovo).
public class Account extends Activity {

	TextView nomeUtente, codiceAttivazione, dataScadenza, dataRinnovo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);

		nomeUtente = (TextView) findViewById(R.id.nomeUtente);
		codiceAttivazione = (TextView) findViewById(R.id.codiceAttivazione);
		dataScadenza = (TextView) findViewById(R.id.dataScadenza);
		dataRinnovo = (TextView) findViewById(R.id.dataRinnovo);

		// An empty code ends setup here, so the user, expiry and renewal values are never read in
		// this case.
		if (Configurazione.CodiceAttivazione.equals("")) {
			codiceAttivazione.setText(Html.fromHtml("<b><font color=#FF0000>Nessun Codice Attivazione attivo"));
			nomeUtente.setVisibility(View.GONE);
			dataScadenza.setVisibility(View.GONE);
			dataRinnovo.setVisibility(View.GONE);
			return;
		}

		nomeUtente.setText(Html.fromHtml("<font color=#008080>Utente:</font><font color=#000000> " + Configurazione.NomeUtenteAbbonamento));
		codiceAttivazione.setText(Html.fromHtml("<font color=#008080>Codice Attivazione:</font><font color=#000000> " + Configurazione.CodiceAttivazione));

		d_2 checker = new d_2();
		// When DataMaggioreUgualeOggi returns true the date is green; when it returns false it is
		// red and followed by "Scaduto".
		if (checker.DataMaggioreUgualeOggi(Configurazione.DataScadenzaAbbonamento)) {
			dataScadenza.setText(Html.fromHtml("<font color=#008080>Data Scadenza:</font><b><font color=#00C000> " + Configurazione.DataScadenzaAbbonamento));
		} else {
			dataScadenza.setText(Html.fromHtml("<font color=#008080>Data Scadenza:</font><b><font color=#FF0000> " + Configurazione.DataScadenzaAbbonamento + " Scaduto"));
		}

		String TextPeriodoAbbonamento = Configurazione.DataRinnovoAbbonamento;
		// An empty renewal date is shown as "Periodo di Prova" instead of a blank value.
		if (TextPeriodoAbbonamento.equals("")) { TextPeriodoAbbonamento = "Periodo di Prova"; }
		dataRinnovo.setText(Html.fromHtml("<font color=#008080>Data Rinnovo:</font><font color=#000000> " + TextPeriodoAbbonamento));
	}
}
