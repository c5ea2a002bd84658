/*
 * Lets the user enter a price and returns it to the calling activity. Input is filtered through
 * PriceInputFilter, and the current f.Preis, passed through Utils.getWährung, serves as the hint.
 * OK writes either the typed text or that hint back into f, writes f into i and finishes with
 * RESULT_OK, while back finishes without setting a result.
 */
package de.sellanix.TarisMobile.Activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.sellanix.TarisMobile.Component.Activity;
import de.sellanix.TarisMobile.PriceInputFilter;
import de.sellanix.TarisMobile.R;
import de.sellanix.TarisMobile.Utils;

public class PriceActivity extends Activity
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
		setContentView(R.layout.layout_price);
		overridePendingTransition(R.anim.slide_in_to_left, R.anim.slide_out_to_left);
		
		editText = (EditText) findViewById(R.id.PriceDialogTextField);
		editText.setFilters(new InputFilter[] { new PriceInputFilter() });
		editText.setHint(Utils.getWährung(f.Preis));

		Button okay = (Button) findViewById(R.id.PriceDialogOkayButton);
		// The OK label depends on whether f.Berechnung is in the dialog set configured under
		// dParam_DialogSignature.
		if(getDialogSet(R.string.dParam_DialogSignature).contains(f.Berechnung))
			okay.setText(res.getString(R.string.PriceDialog_Okay));
		else
			okay.setText(res.getString(R.string.SignatureDialog_Okay));
		okay.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				setResultFinish(Activity.RESULT_OK);
			}
		});
	}
	
	private void setResultFinish(int result)
	{
		// An empty field falls back to the hint, so pressing OK without typing keeps the previous
		// price; either text goes through Utils.getWährung before it is stored.
		f.Preis=Utils.getWährung(editText.getText().toString().length()>0 ? editText.getText().toString() : editText.getHint().toString());
		Utils.schreibeFahrtAnIntent(i, f);
		setResult(Activity.RESULT_OK, i);
		finish();
		overridePendingTransition(R.anim.slide_in_to_left, R.anim.slide_out_to_left);
	}	
	@Override
	public void onBackPressed()
	{
		// No setResult is called here, so the caller receives RESULT_CANCELED and the changed f is
		// not handed back.
		finish();
		overridePendingTransition(R.anim.slide_in_to_right, R.anim.slide_out_to_right);
	}
}
