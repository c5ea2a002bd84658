/*
 * Lists taxi stands with the cars waiting at each one, colored by their status. Once the service
 * binding completes, GetStands shows a progress dialog, arms a 10-second timeout and asks the
 * service for stands. The service answers with callback 2, and ShowTaxiStands then dismisses the
 * dialog, cancels the timer, reads the stands from the local database and fills the list through
 * TaxiStandsAdapter. If no answer arrives in time, the timeout closes the activity with a toast.
 * The refresh menu entry repeats the request, and a downward swipe closes the screen.
 */
package de.sellanix.TarisMobile.Activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.sellanix.TarisMobile.Component.ListActivity;
import de.sellanix.TarisMobile.DbUtils;
import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.Obj.JsonData;
import de.sellanix.TarisMobile.R;
import de.sellanix.TarisMobile.Utils;
import de.sellanix.TarisMobile.dParameter.Objects.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TaxiStandsActivity extends ListActivity {

	/**
	 * The last result read from the database; each entry is a stand whose data list holds its
	 * cars.
	 */
	JsonData taxiStands;
	/**
	 * Timeout for the pending stand request; ShowTaxiStands cancels it, or its own task does when
	 * it fires.
	 */
	Timer timer;
	
	@Override
	public void onServiceCallback(int what) {
		// Only code 2 is handled here, because the base class consumes codes 4 and 6 before this
		// method is called.
		switch (what) 
		{
			// the service has delivered the taxi stands
			case 2:
				ShowTaxiStands();
			break;
		}
	}

	
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
       super.onConfigurationChanged(newConfig);
    }

    
	@Override
	public void onServiceConnected(final ComponentName className, final IBinder service)
	{
		super.onServiceConnected(className, service);
   
		// The request is made here rather than in onCreate because mservice is only set once the
		// binding has connected.
		GetStands();   
	}

	private void GetStands() 
	{
		progressDialog = ProgressDialog.show(TaxiStandsActivity.this, "",
			    		"Akutelle Standplätze werden geladen...");
		
		// A refresh replaces the timeout of an earlier request.
		if (timer != null) timer.cancel();
		timer = new Timer();
		// The first run comes after 10 s; the period never matters because the task cancels the
		// timer on that first run.
		timer.schedule(onTimeout(), 10000, 10000); 
				
		try {
			
			// A false return from the service counts as no request sent, so the dialog is closed
			// at once instead of waiting for a callback.
			if (!mservice.sendGetTaxiStand() && (progressDialog != null) && progressDialog.isShowing())
				progressDialog.dismiss();
				
		} catch (RemoteException e) {
			Log.e("Fehler",e.getLocalizedMessage());
		}
	}


	private TimerTask onTimeout()
	{
		return new TimerTask() 
		{
			@Override
			public void run() 
			{
				// This runs on the timer's thread, so the toast is posted to the main looper,
				// since Toast needs a thread with a looper.
				timer.cancel();
				new Handler(getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(TaxiStandsActivity.this, R.string.TaxiStands_Timeout, Toast.LENGTH_LONG).show();						
					}
				});
								
				finish();				
			}
		};
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean retValue;
	    int action = item.getItemId();

	    switch(action) 
	    {
		    case R.id.TaxiRefreshStandsMenuButton:
		    	GetStands();
		        retValue = true;
		        break;
		    default:
		        retValue = super.onOptionsItemSelected(item);
		        break;
	    }

	    return retValue;
	}
 	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 
        setContentView(R.layout.layout_taxi_stands);
        overridePendingTransition (R.anim.slide_in_to_up,R.anim.slide_out_to_up); 
    }
		
	
	private void ShowTaxiStands()
	{		
		if ((progressDialog != null) && progressDialog.isShowing())
			progressDialog.dismiss();	
		
		// Stops the pending timeout so a late firing does not close the screen after it has been
		// filled.
		timer.cancel();
		
		// The database helper is opened just for this read and closed right after it.
		DbUtils db = new DbUtils(TaxiStandsActivity.this);
		taxiStands = db.SelectTaxiStands();
		db.close();
						
		((TextView)findViewById(R.id.TaxiStands_MainTitle)).setText(res.getString(R.string.TaxiStands) + " ("+taxiStands.getDataList().size()+")");
						
		// The stands are copied into an ArrayList because the adapter constructor takes an
		// ArrayList.
		final ArrayList<JsonData> alTaxiStands = new ArrayList<JsonData>();
						
		for (final JsonData taxiStand:taxiStands.getDataList())
			alTaxiStands.add(taxiStand);
		
		// Returning false lets the list keep its own scrolling while the gesture detector still
		// sees the touches, so swipes also work over the list.
		getListView().setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        
		        if (gestureDetector != null)
		        	gestureDetector.onTouchEvent(event);
		        
				return false;
			}
		});
							
		setListAdapter(new TaxiStandsAdapter(this, R.layout.taxi_stands_listview_item, alTaxiStands));
	}
			
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}
	
	
	private class TaxiStandsAdapter extends ArrayAdapter<JsonData> 
	{
		private ArrayList<JsonData> taxiStands;
		private List<Status> statusList;
		
		public TaxiStandsAdapter(Context context, int textViewResourceId, ArrayList<JsonData> taxiStands) 
		{
			super(context, textViewResourceId, taxiStands);
			this.taxiStands = taxiStands;
			statusList = Utils.getStatusList( context);
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.taxi_stands_listview_item, null);
			}
			
			JsonData taxiStand = taxiStands.get(position);
			if (taxiStand != null) {
				((TextView)v.findViewById(R.id.Ort)).setText(taxiStand.getName() + " (" + taxiStand.getDataList().size() + ")");
				LinearLayout taxiStandCars = ((LinearLayout)v.findViewById(R.id.LinearLayout2));
				// Rows are recycled through convertView, so the car views of an earlier stand must
				// be removed before this stand's cars are added.
				taxiStandCars.removeAllViews();
				
				for (JsonData taxiStandCar:taxiStand.getDataList())
				{
					// Each car's data is its status value as decimal text; a non-numeric value
					// throws NumberFormatException.
					int statusValue = Integer.valueOf(taxiStandCar.getData());
					
					// Fallbacks used when no entry in statusList matches: a transparent background
					// with white text and border.
					String backgroundColor = "#00000000";
					String textColor = "#FFFFFFFF";
					
					for (Status status : statusList){
						if (status.statusValue == statusValue){
							backgroundColor = status.backgroundColor;
							textColor = status.foreColor;
							break;
						}
					}
					
					TextView car = new TextView(v.getContext());
				
					// The Background Color of the Grid (as well the Border)
					car.setBackgroundResource(R.drawable.roundet_corner);
					// mutate() gives this car its own drawable state, so coloring it does not
					// recolor other views that share the roundet_corner resource.
					GradientDrawable gd = (GradientDrawable )car.getBackground().mutate();
					gd.setColor(Color.parseColor(backgroundColor));
					gd.setStroke(1, Color.parseColor(textColor));
					gd.invalidateSelf();
							
					// Setting the Grid-Text
					car.setTextColor(Color.parseColor(textColor));
					car.setText(taxiStandCar.getName());
					car.setWidth(50);
					car.setTextSize(14f);
					car.setGravity(Gravity.CENTER_HORIZONTAL);
					taxiStandCars.addView(car);
					
					// A 10-pixel transparent spacer separates the car boxes in the row.
					TextView spacer = new TextView(v.getContext());
					spacer.setBackgroundColor(Color.TRANSPARENT);
					spacer.setWidth(10);
					taxiStandCars.addView(spacer);
					
				}
			}
			return v;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(MenuInflater im,Menu m)
	{
		// The message entry is shown only when the preference holds exactly "true"; a missing
		// preference reads as "" and hides it.
		if (prefs.getString(res.getString(R.string.dParam_MessagesEnabled), "").equals("true"))
			im.inflate(R.layout.menu_send_message,m);
		im.inflate(R.layout.menu_logout,m);
		im.inflate(R.layout.menu_refresh_stands,m);
	}
	
	// Swipe down closes the activity
	
    @Override
    protected boolean slideUp() { 
        return false; 
    }
    
    /**
     * A downward swipe finishes the screen with the matching slide-down animation and reports the
     * gesture as handled.
     */
    @Override
    protected boolean slideDown() 
    { 
    	finish();     
        overridePendingTransition (R.anim.slide_in_to_down,R.anim.slide_out_to_down);
    	return true; 
    }
    
    @Override
    protected boolean slideLeft() { return false; } 
    
    @Override
    protected boolean slideRight() { return false; } 
}
