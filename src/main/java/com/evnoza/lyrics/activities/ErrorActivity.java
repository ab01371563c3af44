/*
 * Shows a fixed, centred error message on a screen built in code, with no layout file.
 */
package com.evnoza.lyrics.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.evnoza.lyrics.R;

/**
 * The error page: a request failed or the network is down.
 */
public class ErrorActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView message = new TextView(this);
		// The id lets the message be found like a view inflated from a layout.
		message.setId(R.id.message);
		message.setGravity(Gravity.CENTER);
		message.setText(R.string.error_message);
		setContentView(message);
	}
}
