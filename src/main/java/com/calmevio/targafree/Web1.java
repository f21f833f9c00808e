package com.calmevio.targafree;

import android.app.Activity;
import android.os.Bundle;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class Web1 extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web1);
	}

	// Trust manager that accepts every certificate.
	public static class a1 implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
