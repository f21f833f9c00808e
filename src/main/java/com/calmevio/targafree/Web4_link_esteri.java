/*
 * Binds each link button in the layout to a fixed web address. A tap gives a short vibration and
 * hands the address to the system with ACTION_VIEW, so the page opens in whichever app handles it.
 * Each button is wired on its own, and adding a site means adding one ApriLink call with its
 * button id.
 */
package com.calmevio.targafree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;

// Link Esteri (da Avvio): un pulsante per ogni sito estero che l'app controlla; apre la sua pagina
// pubblica nel browser, come Avvio apre i suoi link.
public class Web4_link_esteri extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web4_link_esteri);

		ApriLink(R.id.linkRomania1, "https://prog.rarom.ro/rarpol/rarpol.asp");
		ApriLink(R.id.linkRomania2, "https://www.rarom.ro/date_vehicul/");
		ApriLink(R.id.linkOlanda, "https://publiek.vwe.nl/KentekenInformatieInvoer.aspx");
		ApriLink(R.id.linkRussia, "http://xn--80adjurebidw.xn--p1ai/");
		ApriLink(R.id.linkBulgaria, "https://rta.government.bg/services/check-inspection/index.html");
		ApriLink(R.id.linkAlbania, "https://autorezervim.sgs.com/Booking/Main");
		ApriLink(R.id.linkPolonia, "https://historiapojazdu.gov.pl/strona-glowna");
		ApriLink(R.id.linkInghilterra, "https://totalcarcheck.co.uk/");
		ApriLink(R.id.linkLituania, "https://www.eregitra.lt/viesa/paiesk/Index.php");
		ApriLink(R.id.linkCroazia, "http://www.cvh.hr/naslovnica/?tab=1");
		ApriLink(R.id.linkSlovenia, "http://e-uprava.gov.si/javne-evidence/motorna-vozila.html");
		ApriLink(R.id.linkSlovacchia, "https://registro-slovacchia.example/");
	}

	/**
	 * Each call's listener keeps its own final address, so buttons do not share state.
	 */
	private void ApriLink(int idPulsante, final String indirizzo) {
		Button pulsante = (Button) findViewById(idPulsante);
		pulsante.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// 17 ms of vibration as tap feedback before the page opens.
				v.vibrate(17);
				// An ACTION_VIEW intent with the parsed address lets the system choose the app
				// that opens it.
				final Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW);
				myWebLink.setData(Uri.parse(indirizzo));
				startActivity(myWebLink);
			}
		});
	}
}
