/*
 * Shows the details of f under the storno title with a single button that calls SendStateDelete
 * with the storno-accepted state. On each resume f is reloaded from the local database by FaUnID.
 * The screen closes if the record is gone or its StornoDate is earlier than its IncommingDate. A
 * positive auto-storno preference starts a timer on the button.
 */
package de.sellanix.TarisMobile.Activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.sellanix.TarisMobile.Component.OrderDetailTable;
import de.sellanix.TarisMobile.Component.SoundActivity;
import de.sellanix.TarisMobile.Component.StatusButton;
import de.sellanix.TarisMobile.DbUtils;
import de.sellanix.TarisMobile.R;

public class OrderAcceptStornoActivity extends SoundActivity  {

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
	protected void onResume() {
		super.onResume();
		DbUtils db = new DbUtils(getApplicationContext());
		// No earlier date is kept here; both dates come from the reloaded record.
		f = db.holeFahrt(String.valueOf(f.FaUnID));
		db.close();
		if (f==null) {
			finish();
		} else {
			// Example: StornoDate 09:00 and IncommingDate 09:30 makes before() true, so the screen
			// closes.
			if (f!=null && f.StornoDate.before(f.IncommingDate)) {
				finish();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_order_detail_storno);
		
		TextView tv = (TextView) findViewById(R.id.OrderDetailFaUnIdTextView);
		tv.setText(res.getString(R.string.OrderStorno_Title) + ": " + f.FaUnID);
		
		OrderDetailTable OrderTable = (OrderDetailTable) findViewById(R.id.OrderDetailTable);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		OrderTable.CreateStatusTable(f, inflater, null, null, null, null);
		
		StatusButton AcceptStornoButton = (StatusButton) findViewById(R.id.StatusButtonAcceptStorno);
		// true is passed as the second argument, where the accept and reject buttons pass false.
		AcceptStornoButton.SetStatusByIntValue(res.getInteger(R.integer.StornoAcceptedState), true);
		AcceptStornoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SendStateDelete(res.getInteger(R.integer.StornoAcceptedState),"Storno",v,"OrderAcceptStornoActivity");
			}
		});
		// Parsed like the auto-reject preference: the default "0" means no timer, and a positive
		// value starts SetTimer on this button.
		int autoStorno=Integer.valueOf(prefs.getString(res.getString(R.string.dParam_AutoStornoJob), "0"));
		if (autoStorno>0) {
			SetTimer(AcceptStornoButton,autoStorno);
		}
	}
}
