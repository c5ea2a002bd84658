/*
 * Lists the orders stored in the database and shows the current status plus internet, GPS and taxi
 * stand banners, all refreshed by service callbacks and on connect. Tapping an order opens the
 * accept/reject screen for TransmittedState, otherwise the detail screen. onResume shows the list
 * before the service connects, but returns to the start screen once a connected service reports no
 * login. Rows whose StornoDate is after IncommingDate open the storno screen while the list is
 * being drawn.
 */
package de.sellanix.TarisMobile.Activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.sellanix.TarisMobile.Component.ListActivity;
import de.sellanix.TarisMobile.Component.StatusTextView;
import de.sellanix.TarisMobile.DbUtils;
import de.sellanix.TarisMobile.Obj.Fahrt;
import de.sellanix.TarisMobile.R;
import de.sellanix.TarisMobile.Utils;
import de.sellanix.TarisMobile.dParameter.Objects.Status;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class OrderOverviewActivity extends ListActivity {

	/**
	 * Filled by ShowMyCurrentOrders; the same list backs the adapter, so click positions index
	 * into it.
	 */
	ArrayList<Fahrt> 
		fahrten;
	/**
	 * False until the first onServiceConnected, so onResume can show the list before the service
	 * is up.
	 */
	boolean serviceConnected = false;
	private StatusTextView 
		statusTextView;
	// stand, internet and gps layouts
	private LinearLayout 
		standLayout,
		internetWarningLayout,
		gpsWarningLayout;	
	private TextView
		standName,
		standDate;
	

	
	//.................................................................... ServiceCallback
	@Override
	public void onServiceCallback(int option) {
		// Option 0 refreshes the status text, 3 the internet banner, 1 the taxi stand, 5 GPS;
		// other options are ignored.
		switch(option){
		case 0:
			statusTextView.SetMyCurrentStatus();
			break;
		case 3:
			SwitchInternetStatus();
			break;			
		case 1:
			SwitchStand();
			break;			
		case 5:
			SwitchGpsStatus();
			break;
		}			
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		super.onServiceDisconnected(name);
		// Opens the start screen without finishing this one.
		startActivity(new Intent(this, StartscreenActivity.class));
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);
		serviceConnected = true;
		// The service is given to the status view before it is asked to show the status.
		statusTextView.SetService(mservice);
		statusTextView.SetMyCurrentStatus();
		
		SwitchInternetStatus();
		SwitchGpsStatus();
		SwitchStand();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_order_overview);
		// button init
		((Button)findViewById(R.id.OrderOverviewGoToStatusTableOverview_Button)).setOnClickListener(
			new View.OnClickListener(){
				@Override public void onClick(View v) {
					startActivity(new Intent(v.getContext(), StatusTableActivity.class));					
				}
			});
		// status init
		statusTextView = (StatusTextView)findViewById(R.id.OrderOverviewMyStatusTextView);
		standLayout = (LinearLayout) findViewById(R.id.OrderOverviewStandLayout);
		standName = (TextView) findViewById(R.id.OrderOverviewStand);
		standDate = (TextView) findViewById(R.id.OrderOverviewStandDate);
		internetWarningLayout = (LinearLayout) findViewById(R.id.OrderOverviewInternetLayout);
		gpsWarningLayout = (LinearLayout) findViewById(R.id.OrderOverviewGpsLayout);
	}

	//.................................................................... Bindings	
	@Override
	protected void onResume() {
		try {
			// Not yet connected means show the list. Connected and logged in also shows it.
			// Connected with mservice null or not logged in goes to the start screen and finishes.
			if(!serviceConnected || (mservice != null && mservice.IsLoggedIn())){
				ShowMyCurrentOrders();
				statusTextView.SetMyCurrentStatus();
			}else if(serviceConnected)
				{
				startActivity(new Intent(this, StartscreenActivity.class));
				finish();
				}
		} catch (RemoteException e) {
			// A failed login check also returns to the start screen.
			startActivity(new Intent(this, StartscreenActivity.class));
			finish();
		}
		super.onResume();
	}	

	// ArrayAdapter for the items
    private class OrderAdapter extends ArrayAdapter<Fahrt> {
        private ArrayList<Fahrt> items;
		public OrderAdapter(Context context, int textViewResourceId,ArrayList<Fahrt> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Inflates only when no recycled row is offered.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.order_overview_listview_item, null);
            }
            Fahrt f = items.get(position);
            if (f != null) {
            	//................................................... storno activity handling
            	if(f.IncommingDate.before(f.StornoDate)){
            		Intent stornoActivity  = new Intent(v.getContext(), OrderAcceptStornoActivity.class);
            		stornoActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		Utils.schreibeFahrtAnIntent(stornoActivity, f);
            		OrderOverviewActivity.this.startActivity(stornoActivity);
            	}else{	
                TextView statusTextView = (TextView) v.findViewById(R.id.StatusTextView);
                // Any exception, for example an unknown status or an unparsable colour, stops
                // filling at that point; the remaining fields keep what the view already showed.
                try{
                	Status buttonStatusDetails = Utils.GetStatusDetailsFromValue(f.Status,getContext());
                	statusTextView.setText(buttonStatusDetails.statusText);
                	statusTextView.setTextColor(Color.parseColor(buttonStatusDetails.foreColor));
                	// mutate keeps the colour change from reaching other views that share the same
                	// background drawable.
                	GradientDrawable sd = (GradientDrawable)statusTextView.getBackground().mutate();
            		sd.setColor(Color.parseColor(buttonStatusDetails.backgroundColor));
            		sd.invalidateSelf();
	                ((TextView) v.findViewById(R.id.PickUpDateTimeTextView)).setText(
	                    new SimpleDateFormat("HH:mm | dd.MM.yyyy", Locale.getDefault()).format(f.Datum));
	                // Missing parts become empty, so "A|B" gives ort A, plz B and an empty street,
	                // shown as " Nr B A".
	                String[] adressSplit = Utils.GetSygicAdress(f.VonStr).split("\\|");
                    String str = adressSplit.length<3?"":adressSplit[2];
                    String plz = adressSplit.length<2?"":adressSplit[1];
                    String ort = adressSplit.length<1?"":adressSplit[0];
	                ((TextView) v.findViewById(R.id.text2)).setText(str + " "
	                		+ f.VonHausNr + " " + plz + " " + ort);
	                adressSplit = Utils.GetSygicAdress(f.ZuStr).split("\\|");
                    str = adressSplit.length<3?"":adressSplit[2];
                    plz = adressSplit.length<2?"":adressSplit[1];
                    ort = adressSplit.length<1?"":adressSplit[0];
	                ((TextView) v.findViewById(R.id.text3)).setText(str + " "
	                		+ f.ZuHausNr + " " + plz + " " + ort);
	                
	                String customerName;
	                // Exactly five comma parts show the first two, so "A,B,C,D,E" shows "A, B";
	                // any other count shows only the first part.
	                String[] customerName_split = f.KdAdresse.split("\\,");
	                if (customerName_split.length==5){
	                    customerName = customerName_split[0] + ", " + customerName_split[1];
	                }else{customerName = customerName_split[0];}
	                ((TextView) v.findViewById(R.id.text4)).setText(customerName);
                }catch(Exception ex){}
            	}
            }
            return v;
        }
}
   @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// f position in listView
		Fahrt f = fahrten.get(position);
        // TransmittedState opens accept/reject; every other status opens the detail screen.
        Intent itemActivity  = new Intent(v.getContext(), 
        	(f.Status == getResources().getInteger(R.integer.TransmittedState)?
        		 OrderAcceptRejectActivity.class:
                 OrderDetailActivity.class));
        Utils.schreibeFahrtAnIntent(itemActivity, f);
        // wenn Einträge geklickt werden, soll diese einzeln aufgehen
        startActivity(itemActivity);
		overridePendingTransition(R.anim.slide_in_to_left, R.anim.slide_out_to_left);
	}
	
	@Override
	public void onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		// Each optional menu is added only when its preference is exactly "true"; logout is always
		// added.
		if( prefs.getString(res.getString(R.string.dParam_MessagesEnabled), "")
			.equals("true"))
			inflater.inflate(R.layout.menu_send_message, menu);
		inflater.inflate(R.layout.menu_logout, menu);
		if( prefs.getString(res.getString(R.string.dParam_TaxiStandEnabled), "")
			.equals("true"))
		inflater.inflate(R.layout.menu_taxi_stands, menu);
	}	
	
	private void ShowMyCurrentOrders() {
		DbUtils db = new DbUtils(this);
		// Reloaded on every resume, so the count in the title and the rows reflect the database.
		fahrten = db.fahrtenListeHolen();
        // Set title with number of orders
        ((TextView)findViewById(R.id.OrderOverview_MainTitleMyOrders)).setText(
            this.res.getString(R.string.OrdersOverview_MyOrders)+" ("+fahrten.size()+")");
        setListAdapter(new OrderAdapter(this, R.layout.order_overview_listview_item, fahrten));
	}
	
	//.......................................................................................Internet
	/** 
	 * reset internet status icon
	 */
	public void SwitchInternetStatus() {
		// Height 0 hides the warning while internet is available; WRAP_CONTENT shows it.
		try {internetWarningLayout.setLayoutParams(
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				mservice.isInternetAvailable() ? 0:LinearLayout.LayoutParams.WRAP_CONTENT));
		} catch (RemoteException e) { }
	}	

	//.......................................................................................Gps
	/** reset gps status */
	public void SwitchGpsStatus() {
		try {gpsWarningLayout.setLayoutParams(
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				mservice.isGpsAvailable() ? 0:LinearLayout.LayoutParams.WRAP_CONTENT));				
		} catch (RemoteException e) { }
	}		
	
	//.......................................................................................Stand
	/** reset stand status */
	public void SwitchStand() {
		try {
			// Reversed compared with the warnings: the stand banner is shown only while logged in
			// to a stand.
			standLayout.setLayoutParams(
				new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					mservice.isTaxiStandLoggedin() ? 
	                    LinearLayout.LayoutParams.WRAP_CONTENT:0));
			// Name and date are set even when the banner is hidden.
			standName.setText(mservice.getTaxiStandName());
			standDate.setText(mservice.getTaxiStandDate());
		} catch (RemoteException e) { }
	}		
	//.......................................................................................Gestures
	@Override protected boolean slideUp() {
		// An up slide opens taxi stands only when the feature preference is "true"; otherwise the
		// gesture is not consumed.
		if( prefs.getString(res.getString(R.string.dParam_TaxiStandEnabled), "")
			.equals("true")){
			startActivity(new Intent(getApplicationContext(), TaxiStandsActivity.class));
			return true;
		}
		return false;
	}
	@Override protected boolean slideDown()  {return false;}
	@Override protected boolean slideLeft()  {
		// A left slide opens the status table, like the button.
		startActivity(new Intent(getApplicationContext(), StatusTableActivity.class));
		return true;}
	@Override protected boolean slideRight() {return false;}
	  
}
