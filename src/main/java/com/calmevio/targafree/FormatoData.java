package com.calmevio.targafree;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

// Turns a site's date yyyy-MM-dd (or yyyy.MM.dd) into dd/MM/yyyy; anything else comes back unchanged.
public class FormatoData {

	public String SistemaData(String data) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY);
		format.setLenient(false);
		try {
			return new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(format.parse(data.trim().replace('.', '-')));
		} catch (ParseException e) {
			return data;
		}
	}
}
