/*
 * Shows the details of f with an accept button and, unless the reject preference says otherwise, a
 * reject button. Accept calls SendStateAendern and reject calls SendStateDelete, each with its
 * state number from resources. On each resume f is reloaded from the local database by FaUnID. The
 * screen closes if the record is gone or its IncommingDate is later than the one held before.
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

import java.util.Date;

public class OrderAcceptRejectActivity extends SoundActivity {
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
		// The IncommingDate from before the reload is kept so a later date on the stored record
		// can be detected.
		Date incommingDate=null;
		if (f!=null) {
			incommingDate=f.IncommingDate;
		}
		DbUtils db = new DbUtils(getApplicationContext());
		f = db.holeFahrt(String.valueOf(f.FaUnID));
		db.close();
		if (f==null) {
			finish();
		} else {
			// A held time of 0 skips the check. Example: held 10:00 and reloaded 10:05 makes
			// before() true, so the screen closes.
			if (f!=null && incommingDate!=null && incommingDate.getTime()!=0) {
				if (incommingDate.before(f.IncommingDate)) {
					finish();
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_order_detail_accept);
		
		TextView tv = (TextView) findViewById(R.id.OrderDetailFaUnIdTextView);
		tv.setText(res.getString(R.string.OrderAccept_Title) + ": " + f.FaUnID);
		
		OrderDetailTable OrderTable = (OrderDetailTable) findViewById(R.id.OrderDetailTable);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		OrderTable.CreateStatusTable(f, inflater, null, null, null, null);
		
		StatusButton bAccept = (StatusButton) findViewById(R.id.StatusButtonAccept);
		// The second argument is false here, while the storno screen passes true.
		bAccept.SetStatusByIntValue(res.getInteger(R.integer.AcceptedState), false);
		bAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SendStateAendern(res.getInteger(R.integer.AcceptedState),"Annehmen",v,"OrderAcceptRejectActivity");
			}
		});
		
		StatusButton bReject = (StatusButton) findViewById(R.id.StatusButtonReject);
		// Unlike the menu flags, a missing value defaults to "true", so reject shows unless the
		// preference is set to something else.
		if (prefs.getString(res.getString(R.string.dParam_RejectEnabled), "true").equals("true")) {
			bReject.SetStatusByIntValue(res.getInteger(R.integer.RejectedState), false);
			bReject.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SendStateDelete(res.getInteger(R.integer.RejectedState),"Ablehnen",v,"OrderAcceptRejectActivity");
				}
			});
		} else {
			// GONE removes the button from the layout instead of leaving empty space.
			bReject.setVisibility(View.GONE);
		}
		// The preference must parse as an integer or Integer.valueOf throws NumberFormatException;
		// the default "0" means no timer.
		int autoReject=Integer.valueOf(prefs.getString(res.getString(R.string.dParam_AutoRejectJob), "0"));
		if (autoReject>0) {
			// A positive value starts SetTimer on the reject button with that number.
			SetTimer(bReject,autoReject);
		}
	}
}
