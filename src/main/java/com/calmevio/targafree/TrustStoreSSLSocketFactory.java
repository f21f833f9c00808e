package com.calmevio.targafree;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

// Socket factory for the legacy http client, trusting the given key store.
public class TrustStoreSSLSocketFactory extends SSLSocketFactory {

	public TrustStoreSSLSocketFactory(KeyStore truststore) throws GeneralSecurityException {
		super(truststore);
	}
}
