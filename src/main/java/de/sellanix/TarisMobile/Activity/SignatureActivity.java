/*
 * Captures a passenger's name and a drawn signature and returns them in f to the caller. onCreate
 * prefills the name from f.NameFahrgast, shows the price if f has one, and starts with an empty
 * DrawView. OK saves the drawing and either returns RESULT_OK or warns that the signature is
 * empty. Clear wipes the drawing, and back returns with RESULT_BACK_PRESSED.
 */
package de.sellanix.TarisMobile.Activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.sellanix.TarisMobile.Component.Activity;
import de.sellanix.TarisMobile.Component.DrawView;
import de.sellanix.TarisMobile.R;
import de.sellanix.TarisMobile.Utils;

public class SignatureActivity extends Activity
{
	private EditText editText;

	@Override
	public void onServiceCallback(int option) {}

	@Override
	protected boolean slideUp() 	{ return false; }
	@Override
	protected boolean slideDown() 	{ return false; }
	@Override
	protected boolean slideLeft() 	{ return false; }
	@Override
	protected boolean slideRight() 	{ return false; }

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_signature);
		overridePendingTransition(R.anim.slide_in_to_left, R.anim.slide_out_to_left);
		
		editText = (EditText) findViewById(R.id.SignatureTextField_Name);
		if(f.NameFahrgast!=null && f.NameFahrgast.length()>0)
			editText.setText(f.NameFahrgast);
		
		if(f.Preis!=null && f.Preis.length()>0)
		{
			TextView tv = (TextView) findViewById(R.id.SignatureTextView_Preis);
			// The price label is only filled when f.Preis is non-empty; otherwise this view is
			// left untouched.
			tv.setText("Fahrpreis: " + Utils.getWährung(f.Preis) + " €");
		}

		((DrawView) findViewById(R.id.SignatureDrawView)).clear();

		Button okay = (Button) findViewById(R.id.SignatureDialogOkayButton);
		okay.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				((DrawView) findViewById(R.id.SignatureDrawView)).save();
				// The signature is read only after save() has been called on the DrawView; an
				// empty result keeps the user on this screen with an alert instead of returning.
				f.Unterschrift=((DrawView) findViewById(R.id.SignatureDrawView)).getUnterschrift();  
				if(f.Unterschrift.length() > 0) {
					setResultFinish(Activity.RESULT_OK);
				} else {
					AlertDialog.Builder alert_box = new AlertDialog.Builder(v.getContext());
					alert_box.setMessage(R.string.SignatureDialog_Empty_Signature)
				       		.setCancelable(false)
				       		.setPositiveButton(R.string.StartScreen_Okay, null);
					alert_box.show();
				}
			}
		});
		Button clear = (Button) findViewById(R.id.SignatureDialogClearButton);
		clear.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				((DrawView) findViewById(R.id.SignatureDrawView)).clear();
			}
		});
	}
	
	private void setResultFinish(int result)
	{
		// Copies the typed name into f on every exit path, including back, before f is written
		// into i and handed back with the given result code.
		f.NameFahrgast=editText.getText().toString();
		Utils.schreibeFahrtAnIntent(i, f);
		setResult(result, i);
		finish();
	}	
	@Override
	public void onBackPressed()
	{
		// Back still returns the trip and the entered name, but with RESULT_BACK_PRESSED instead
		// of RESULT_OK. Callers must check the code before treating the signature as given.
		setResultFinish(RESULT_BACK_PRESSED);
		overridePendingTransition(R.anim.slide_in_to_right, R.anim.slide_out_to_right);
	}
}
