/*
 * Collects a free-text message, shows how many of 160 characters remain, and sends it through the
 * bound service as status 52. A TextWatcher keeps the counter in step with the field. The send
 * button packs the text into a new Fahrt, passes it to mservice.sendStatus and closes the screen.
 */
package de.sellanix.TarisMobile.Activity;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.sellanix.TarisMobile.Component.Activity;
import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.Obj.Fahrt;
import de.sellanix.TarisMobile.R;
import de.sellanix.TarisMobile.Utils;

public class SendMessageActivity extends Activity
{
	private EditText sendMessageTextField;
	private TextView sendMessageTextView;
	
	@Override
	public void onServiceCallback(int option) {}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.layout_send_message);
	    
	    // Anzahl der noch verfügbaren Zeichen bei jeder Textänderung anzeigen
	    sendMessageTextView = (TextView) findViewById(R.id.SendMessageTextView);
		// Starts at the full 160 because the field is empty when the screen opens.
		sendMessageTextView.setText("Noch verfügbare Zeichen: " + 160);	    
	    sendMessageTextField = (EditText) findViewById(R.id.SendMessageTextField);
		sendMessageTextField.addTextChangedListener(new TextWatcher() 
	    {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) 
			{
				// Recomputed after every edit from the field length; for example, a 25-character
				// text shows 135.
				sendMessageTextView.setText("Noch verfügbare Zeichen: " 
										+ (160-sendMessageTextField.length()) );
			}
		});
	    
		final Button okay = (Button) findViewById(R.id.SendMessageButton);
		okay.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
		    	// Whitespace-only input is ignored: nothing is sent and the screen stays open.
		    	if(sendMessageTextField.getText().toString().trim().length()>0)
		    	{
					try 
				    {
				    	Fahrt f = new Fahrt();
						f.Status = 52;
						// The message text travels in the Unterschrift field of the Fahrt, with
						// Status and the sendStatus code both set to 52.
						f.Unterschrift = sendMessageTextField.getText().toString();
				    	mservice.sendStatus(52, "SMS", Utils.getExtrasForFahrt(f), false);
					} 
				    catch (RemoteException e) 
					{
						Log.e("Fehler", e.getLocalizedMessage());
					} 

			    	// Runs even if the remote call failed, so a failed send still closes the
			    	// screen after the error is logged.
			    	finish();
		    	}
			}
		});
	}

	@Override
	protected boolean slideUp() 	{ return false; }
	
	@Override
	protected boolean slideDown() 	{ return false; }
	
	@Override
	protected boolean slideLeft() 	{ return false; }
	
	@Override
	protected boolean slideRight() 	{ return false; }
}
