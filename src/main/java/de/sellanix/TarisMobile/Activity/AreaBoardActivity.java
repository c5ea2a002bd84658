/*
 * Lets the user pick one of the areas returned by the bound service and sends that choice as an
 * order update. When the service connects, f is read from the launching intent and the area list
 * is fetched. One button per area is added to the board, each with a thin spacer under it. A tap
 * writes the button text into f.ZuStr, saves f locally when f.FaUnID is nonzero, sends an "order"
 * JSON message with state 5 and the mapped target area, then closes the screen.
 */
package de.sellanix.TarisMobile.Activity;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.sellanix.TarisMobile.Component.MenuActivity;
import de.sellanix.TarisMobile.DbUtils;
import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.Obj.JsonData;
import de.sellanix.TarisMobile.R;
import de.sellanix.TarisMobile.Utils;

import java.util.List;
import java.util.Vector;

public class AreaBoardActivity extends MenuActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_area_board);
		this.overridePendingTransition(R.anim.slide_in_to_left, R.anim.slide_out_to_left);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);
		// Stays empty when the service cannot be asked, so the screen closes below.
		List<String> areas = new Vector<String>();
		// f is replaced from the intent on each connect, so the click handlers below work on the
		// record passed in, not an earlier one.
		f=Utils.leseFahrtVonIntent(getIntent());
		try {
			areas = mservice.GetAreas();
		} catch (RemoteException e) {
		}
		// The screen closes when the service returns no areas or when f.ZuStr already holds text.
		if (areas.size()==0 || !Utils.emptyStr(f.ZuStr)) {
			this.finish();
		}
		for (String area : areas) {
			final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View buttonLayout = inflater.inflate(R.layout.area_button, null);
			Button button = (Button) buttonLayout.findViewById(R.id.AreaButton);
			button.setText(area);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// The button label itself becomes the area, so the shown text must be one
						// that GetAreaValue below can map.
						f.ZuStr=((Button)v).getText().toString();
						// With a FaUnID of 0 nothing is written locally, but the message is still
						// sent with orderID "0".
						if (f.FaUnID!=0) {
							// Status lokal
							DbUtils db = new DbUtils(getApplicationContext());
							db.fahrtAendern(f);
							db.close();
						}
						// Status an Taris
						JsonData data = new JsonData("order");
						// The child list is taken, filled with orderID, state and targetArea in
						// that order, and set back before the object is built into JSON.
						Vector<JsonData> subData = data.getDataList();
						subData.add(new JsonData("orderID",String.valueOf(f.FaUnID)));
						subData.add(new JsonData("state","5"));
						// The display text goes to the service to obtain the value sent as
						// targetArea.
						subData.add(new JsonData("targetArea",mservice.GetAreaValue(f.ZuStr)));
						data.setDataList(subData);
						mservice.sendJsonData(Utils.JsonBuilder(data), String.valueOf(f.FaUnID));
					} catch (RemoteException e) {
						Log.e("Fehler",e.getLocalizedMessage());
					}
					// The screen closes after a tap whether or not the send threw RemoteException.
					finish();
					AreaBoardActivity.this.overridePendingTransition(R.anim.slide_in_to_right, R.anim.slide_out_to_right);
				}
			});
			LinearLayout StatusBoard=(LinearLayout) findViewById(R.id.LinearLayout_AreaBoard);
			StatusBoard.addView(button);
			// Each spacer is a full-width empty TextView 6 pixels high, placed after its button.
			LinearLayout.LayoutParams fieldparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 6);
			TextView tv = new TextView(this);
			tv.setLayoutParams(fieldparams);
			StatusBoard.addView(tv);		
		}
	}	

	@Override
	public void onCreateOptionsMenu(MenuInflater inflater,Menu menu) {
		inflater.inflate(R.layout.menu_logout, menu);
	}
	
	/**
	 * Back closes with the rightward slide, the reverse of the leftward slide used when opening.
	 */
	public void onBackPressed() {
		this.finish();
		this.overridePendingTransition(R.anim.slide_in_to_right, R.anim.slide_out_to_right);
	}	

	/**
	 * All four slide gestures return false, so none is handled here.
	 */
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
}
