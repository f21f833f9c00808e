package com.calmevio.targafree;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// LOGIN ACI (da Impostazioni): la pagina di login ACI in una WebView. Quando finisce di caricare la
// pagina raggiunta dopo il login (un indirizzo diverso da quello di login) imposta
// Configurazione.AvvioLoginAci e si chiude; Impostazioni.onResume mostra "LOGIN OK".
// Il tasto Indietro esce senza impostarlo.
public class WebViewAciSpace extends Activity {

	static final String IndirizzoLoginAci = "https://aci-space.example/login";

	WebView webViewAci;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webviewacispace);

		webViewAci = (WebView) findViewById(R.id.webViewAci);
		webViewAci.getSettings().setJavaScriptEnabled(true);
		webViewAci.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (!url.startsWith(IndirizzoLoginAci)) {
					Configurazione.AvvioLoginAci = true;
					finish();
				}
			}
		});
		webViewAci.loadUrl(IndirizzoLoginAci);
	}
}
