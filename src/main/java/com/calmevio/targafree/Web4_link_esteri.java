package com.calmevio.targafree;

import android.app.Activity;
import android.os.Bundle;

public class Web4_link_esteri extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web4_link_esteri);
	}
}
