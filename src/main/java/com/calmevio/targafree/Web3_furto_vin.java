package com.calmevio.targafree;

import android.app.Activity;
import android.os.Bundle;

public class Web3_furto_vin extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web3_furto_vin);
	}
}
