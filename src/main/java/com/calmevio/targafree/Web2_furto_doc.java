package com.calmevio.targafree;

import android.app.Activity;
import android.os.Bundle;

public class Web2_furto_doc extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web2_furto_doc);
	}
}
