package com.calmevio.targafree;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// True when the date dd/MM/yyyy is today or later; false when it is earlier or not a date.
public class d_2 {

	public boolean DataMaggioreUgualeOggi(String data) {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
		format.setLenient(false);
		try {
			Date giorno = format.parse(data.trim());
			Calendar oggi = Calendar.getInstance();
			oggi.set(Calendar.HOUR_OF_DAY, 0);
			oggi.set(Calendar.MINUTE, 0);
			oggi.set(Calendar.SECOND, 0);
			oggi.set(Calendar.MILLISECOND, 0);
			return !giorno.before(oggi.getTime());
		} catch (ParseException e) {
			return false;
		}
	}
}
