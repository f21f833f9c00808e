package com.calmevio.targafree;

import android.app.Activity;
import android.os.Bundle;

public class Account extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
	}
}
