package com.calmevio.targafree;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

// The same socket factory as p, under the second name the code uses.
public class g_2 extends p {

	public g_2(KeyStore truststore) throws GeneralSecurityException {
		super(truststore);
	}
}
