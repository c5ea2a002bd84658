/*
 * Shows one message as its date, in the format day.month.year hours:minutes in the default locale,
 * then a blank line and the text in f.Unterschrift. An OK button closes the screen. All four slide
 * gestures return false, and the service callback does nothing.
 */
package de.sellanix.TarisMobile.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.sellanix.TarisMobile.Component.Activity;
import de.sellanix.TarisMobile.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageActivity extends Activity {
	@Override
	public void onServiceCallback(int option) {
	}

	@Override
	protected boolean slideUp() {
		return false;
	}

	@Override
	protected boolean slideDown() {
		return false;
	}

	@Override
	protected boolean slideLeft() {
		return false;
	}

	@Override
	protected boolean slideRight() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_message);
		// Nachricht mit Datum anzeigen
		((TextView) MessageActivity.this.findViewById(R.id.MessageDialogTextView)).setText(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(f.Datum) + ":\n\n" + f.Unterschrift);
		((Button) MessageActivity.this.findViewById(R.id.MessageDialogOkayButton)).setOnClickListener(new View.OnClickListener() {
			// Closing is the only action; nothing is sent or stored when the message is confirmed.
			public void onClick(View v) {
				MessageActivity.this.finish();
			}
		});
	}
}
