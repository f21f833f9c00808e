package com.calmevio.targafree;

import android.app.Activity;
import android.os.Bundle;

public class Web_Esteri_Slovacchia extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_esteri_slovacchia);
	}
}
