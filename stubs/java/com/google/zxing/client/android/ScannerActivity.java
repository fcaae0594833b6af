package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the barcode scanner bundled with the app (the device's camera part), for both of
 * its actions: SCAN shows a field where the code is typed (there is no camera here), Ok returns it
 * as SCAN_RESULT and Back cancels; ENCODE shows ENCODE_DATA as text in place of the barcode.
 */
public class ScannerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ("com.phonegap.plugins.barcodescanner.ENCODE".equals(getIntent().getAction())) {
			TextView text = new TextView(this);
			text.setText(getIntent().getStringExtra("ENCODE_DATA"));
			setContentView(text);
			return;
		}
		final EditText code = new EditText(this);
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", code.getText().toString()));
				finish();
			}
		});
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.addView(code);
		form.addView(ok);
		setContentView(form);
	}
}
