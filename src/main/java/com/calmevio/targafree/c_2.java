package com.calmevio.targafree;

// The same test as d_2, under the name Avvio uses for "in scadenza".
public class c_2 {

	public boolean DataMaggioreUgualeOggi2(String data) {
		return new d_2().DataMaggioreUgualeOggi(data);
	}
}
