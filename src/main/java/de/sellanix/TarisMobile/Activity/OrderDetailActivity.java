/*
 * Shows one order's details and lets the user change its status, either with the besetzt/frei
 * button or through the status table screen, then hands the new status to the bound service.
 * Whenever mservice is null, the flags setSendStatus, sendFreeOnResume and delFahrtOnResume hold
 * the pending send until onServiceConnected replays it. Setting the free state may first open the
 * price and signature screens, chosen by whether f.Berechnung is in the sets from getDialogSet.
 * Their results return through onActivityResult and end in sendFree, which can delete the local
 * record and close the screen. A rejected state is sent as "Ablehnen" and then deleted.
 */
package de.sellanix.TarisMobile.Activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.sellanix.TarisMobile.Component.MenuActivity;
import de.sellanix.TarisMobile.Component.OrderDetailTable;
import de.sellanix.TarisMobile.Component.StatusButton;
import de.sellanix.TarisMobile.DbUtils;
import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.R;
import de.sellanix.TarisMobile.Utils;
import de.sellanix.TarisMobile.dParameter.Objects.Status;

import java.util.Set;

public class OrderDetailActivity extends MenuActivity {

	/**
	 * Filled in DataBind and rebuilt on service callback 0; stays null until DataBind has run.
	 */
	private OrderDetailTable 
		orderDetailTable;	
	/**
	 * Shows the state the order would switch to next, not its current state.
	 */
	private StatusButton
		btnBesetztFrei;	
	/**
	 * Deferral flags, set while mservice is null and consumed in onServiceConnected;
	 * delFahrtOnResume is only read when sendFreeOnResume is set.
	 */
	boolean
		sendFreeOnResume,
		delFahrtOnResume,
		setSendStatus;
	/**
	 * True only when the preference string is exactly "true". Then a free status is sent without
	 * deleting, and the alert asks whether to delete.
	 */
	private boolean
		deleteJobInfoMessage;
	/**
	 * Saved when the status becomes free and written back in sendFree whenever the record is not
	 * deleted.
	 */
	private String 
		oldNameFahrgast;
	/**
	 * Yes deletes the record, which also closes the screen. No cancels the dialog and leaves the
	 * screen.
	 */
	private AlertDialog
		alert;
	/**
	 * Berechnung values for which the price or signature screen must run before free is sent.
	 */
	private Set<String>
		priceDialog,
		signatureDialog;
	/**
	 * Handed to the table on every rebuild; the two navigation listeners are null when the app is
	 * not installed.
	 */
	private View.OnClickListener
		onPhoneClicked,      onStatusClicked,
		onSygicFromClicked, onSygicToClicked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_order_detail);
		// Reset on every creation so no deferred send carries over.
		sendFreeOnResume = false;
		delFahrtOnResume = false;
		setSendStatus = false;
		((ScrollView) findViewById(R.id.OrderDetailTableScrollView)).setOnTouchListener(new View.OnTouchListener(){
			@Override public boolean onTouch(View v, MotionEvent event) {
				// Passes scroll-view touches on to the activity's own touch handling so the slide
				// gestures still fire over the table. Returning false lets the ScrollView keep
				// scrolling.
				OrderDetailActivity.this.onTouchEvent(event);
				return false;
			}
		});
		internetWarningLayout = (LinearLayout) findViewById(R.id.OrderDetailInternetLayout);
		//.......................................................................................status button
		onStatusClicked = new View.OnClickListener(){
			@Override public void onClick(View v) {
				ShowStatusTable();
			}
		};
		//.......................................................................................phone button
		onPhoneClicked = new View.OnClickListener(){
			@Override public void onClick(View v) {
				// Spaces are removed from the shown number, so "0171 123" dials "tel:0171123".
				startActivity(new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:"+((TextView) v).getText().toString().replace(" ", ""))));				
			}
		};
		//.......................................................................................sygic buttons
		// check if sygic app is installed
		try {getPackageManager().getPackageInfo("com.sygic.aura", 0);
			// getPackageInfo throws NameNotFoundException when the package is absent, so these
			// listeners are only built when the app exists.
			onSygicFromClicked = new View.OnClickListener(){@Override public void onClick(View v) {
				// The house number is appended directly after the converted street text.
				startActivity(new Intent(Intent.ACTION_VIEW, 
					Uri.parse("http://com.sygic.aura/address|DEU|"+Utils.GetSygicAdress(f.VonStr)+f.VonHausNr+"|drive")));
			}};
			onSygicToClicked = new View.OnClickListener(){@Override public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, 
					Uri.parse("http://com.sygic.aura/address|DEU|"+Utils.GetSygicAdress(f.ZuStr)+f.ZuHausNr+"|drive")));
			}};
		} catch (PackageManager.NameNotFoundException ex) {
			// Null listeners are passed to the table as they are.
			onSygicFromClicked = null;
			onSygicToClicked   = null;
		}	
		//.......................................................................................alert
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must answer Yes or No.
		builder.setMessage(R.string.delete_order_message)
			   .setCancelable(false)
	           .setPositiveButton(R.string.Yes_String, new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {deleteFahrt();}})
	           .setNegativeButton(R.string.No_String, new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {dialog.cancel();onBackPressed();}});
		alert = builder.create();		
		//.......................................................................................init
		signatureDialog = getDialogSet(R.string.dParam_DialogSignature);
		priceDialog = getDialogSet(R.string.dParam_DialogPrice);
		deleteJobInfoMessage = prefs.getString(res.getString(R.string.dParam_DeleteJobInfoMessage), "").equals("true");
		// Runs last because the table needs the listeners created above.
		DataBind();
	}

	//.................................................................... ServiceCallback
	@Override
	public void onServiceCallback(final int option) {
		// Option 0 rebuilds the table from the current f, option 3 refreshes the internet icon,
		// and all other options are ignored.
		switch(option){
		case 0:
			if (orderDetailTable != null)
				orderDetailTable.CreateStatusTable(
					f, (LayoutInflater) OrderDetailActivity.this.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE), 
					onPhoneClicked, onStatusClicked,
					onSygicFromClicked, onSygicToClicked);
			break;
		case 3:
			SwitchInternetStatus();
			break;
		}		
	}	
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);
		// The deferred free send is replayed before any deferred status send.
		if (sendFreeOnResume) sendFree(delFahrtOnResume);
		if (setSendStatus) onSetSendStatus();	
	}
	
	@Override
	public void onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.layout.menu_logout, menu);
	}
	
	//.......................................................................................Gestures
	@Override protected boolean slideUp()    {return false;}
	@Override protected boolean slideDown()  {return false;}
	/**
	 * A left slide opens the status table, and a right slide closes the screen with the same
	 * animation as back.
	 */
	@Override protected boolean slideLeft()  {ShowStatusTable();return true;}
	@Override protected boolean slideRight() {
		finish();
		overridePendingTransition(R.anim.slide_in_to_right, R.anim.slide_out_to_right);
		return true;
	}
	@Override public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_to_right, R.anim.slide_out_to_right);
    }	

	//.......................................................................................besetzten/frei button
	// shows the next status (besetzt or frei) on the button
	public void SetStatusBesetztFreiButton(){
		// Does nothing until f is loaded.
		if(f == null) return;
		// If f is in HiredState the button offers FreeState; in any other state it offers
		// HiredState.
		int nextStatusTmp = res.getInteger(R.integer.HiredState); // besetzt
		if(f.Status == nextStatusTmp) nextStatusTmp = 
			res.getInteger(R.integer.FreeState); // frei
		Status
			buttonStatusDetails = Utils.GetStatusDetailsFromValue(
				nextStatusTmp, OrderDetailActivity.this);		
		// An unknown value leaves the button unchanged.
		if (buttonStatusDetails != null)
			btnBesetztFrei.SetStatusByStatusValue(buttonStatusDetails);
	}
	private void DataBind(){
		// Fahrt neu aus der Datenbank laden
		DbUtils db = new DbUtils(getApplicationContext());
		// Replaces f with the stored record for its FaUnID; if there is no such record, the screen
		// closes before any view is bound.
		f = db.holeFahrt(String.valueOf(f.FaUnID));db.close();
		if(f == null){finish();return;}
		orderDetailTable = ((OrderDetailTable)findViewById(R.id.OrderDetailTable));
		orderDetailTable.CreateStatusTable(
			f, (LayoutInflater) OrderDetailActivity.this.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE), 
			onPhoneClicked, onStatusClicked,
			onSygicFromClicked, onSygicToClicked);		
		TextView faunid = (TextView)findViewById(R.id.OrderDetailFaUnIdTextView);
		faunid.setText(res.getString(R.string.OrderDetail_Title) + ": " + f.FaUnID);
		//.......................................................................................besetzt/frei button
		btnBesetztFrei = (StatusButton)findViewById(R.id.StatusButtonBesetztFrei);
		SetStatusBesetztFreiButton();
		btnBesetztFrei.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	 // Adopts the status the button was showing.
		    	 f.Status = btnBesetztFrei.GetStatusValue().statusValue;
		    	 //......................................................... bei Status 5 AreaBoard activity mit Fahrt starten
		    	 if(f.Status == 5){
			      Intent intent  = new Intent(OrderDetailActivity.this, AreaBoardActivity.class);
			      Utils.schreibeFahrtAnIntent(intent, f);
			      startActivityForResult(intent, R.string.AreaBoardActivity);   	 
		    	 }
			     // Without a service, the status is stored in f and sent from onServiceConnected.
			     if(mservice == null) {setSendStatus = true;}
			     else OrderDetailActivity.this.onSetSendStatus();
		    	 // Moves the button on to the following state, so frei is offered after besetzt.
		    	 SetStatusBesetztFreiButton();
		     }
		});		
	}
	
	//.......................................................................................details
	private void onSetSendStatus() {
		// Cleared first so a later reconnect does not send the status again.
		setSendStatus = false;
		DbUtils db = new DbUtils(getApplicationContext());
		// The new status is stored before anything is sent, so the record keeps it even if sending
		// fails.
		db.fahrtAendern(f);
		db.close();
		
		if(f.Status == res.getInteger(R.integer.FreeState)){ // frei
			oldNameFahrgast = f.NameFahrgast;
			// Preis- und Unterschrift-Dialoge haben Vorrang vor dem Senden
			if (mservice != null && !showPriceDialog() && !showSignatureDialog()) {
				// Without the info message, the record is deleted after sending. With it, nothing
				// is deleted now and the alert asks instead.
				sendFree(!deleteJobInfoMessage);
				if(deleteJobInfoMessage) alert.show();
			}
		}else if(f.Status == res.getInteger(R.integer.RejectedState)){ // abgelehnt
			// A rejection is reported first, then the record is deleted locally and the screen
			// closes. A rejection that could not be reported keeps the record.
			if (sendStatus("Ablehnen")) deleteFahrt();
		}else{ // some status
			// Any other status is sent with the text from its status details.
			Status sd = Utils.GetStatusDetailsFromValue(
				f.Status, getApplicationContext());
			sendStatus(sd.statusText);
		}
	}	

	/**
	 * Returns false when the status could not be handed to the service.
	 */
	private boolean sendStatus(String statusText){
		if (mservice != null)
			try {
				// The last argument is always false here, unlike in sendFree.
				mservice.sendStatus(f.Status, statusText, Utils.getExtrasForFahrt(f)
						,false);
				return true;
			} catch (RemoteException e) {Log.e("OrderDetail " + statusText, e.getLocalizedMessage());}
		return false;
	}
	
	/**
	 * Startet den Dialog, wenn die Berechnungsart von f im Set enthalten ist
	 * @return true wenn er gestartet wurde, sonst false
	 */
	private boolean showDialog(Class<?> dialogClass, int requestCode, Set<String> dialog){
		boolean activityExists = false;
        // Starts nothing unless f.Berechnung is in the given set; the request code is later
        // matched in onActivityResult.
        if(dialog.contains(f.Berechnung)){
    		Intent activityDialog  = new Intent(this, dialogClass);
    		Utils.schreibeFahrtAnIntent(activityDialog, f);
    		startActivityForResult(activityDialog, requestCode);
            activityExists = true;
        }		
		return activityExists;
	}
	public boolean showPriceDialog()
	{return showDialog(PriceActivity.class, R.string.PriceActivity, priceDialog);}
	public boolean showSignatureDialog()
	{return showDialog(SignatureActivity.class, R.string.SignatureActivity, signatureDialog);}	

	/** 
	 * reset internet status icon
	 */
	public void SwitchInternetStatus() {
		// On RemoteException the icon keeps its previous state.
		try {SwitchInternetStatus(mservice.isInternetAvailable());
		}catch (RemoteException e) {}
	}
	
	//.................................................................... activities
	@Override
	protected void onResume() {
		// prüfe ob Fahrt noch vorliegt
    	DbUtils db = new DbUtils(getApplicationContext());
    	// Closes the screen when the record was deleted while another screen was in front, for
    	// example after a free send with deletion.
    	if(db.holeFahrt(String.valueOf(f.FaUnID)) == null) finish();
    	db.close();
		super.onResume();
	}
	//.................................................................... activity result
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any earlier deferral is dropped before the result decides afresh.
		sendFreeOnResume = false;
		// For RESULT_BACK_PRESSED, free is sent without deleting. A signature result still chains
		// to the price screen, and a price result does not re-read f from data.
		if (resultCode == RESULT_BACK_PRESSED)
			switch (requestCode) {
			//......................................................... Signature
			case R.string.SignatureActivity:
				// A signature result backed out still chains to the price screen and still sends
				// without deleting.
				f = Utils.leseFahrtVonIntent(data);
				if(!showPriceDialog()) HTCSamsungSendFree(false);
				break;
			//......................................................... Price
			case R.string.PriceActivity:
				HTCSamsungSendFree(false);
				break;
			}		
		if (resultCode == RESULT_OK)
			switch (requestCode) {
			case R.string.SignatureActivity:
				// A completed signature sends free and deletes. With both sets matching, the order
				// is price, then signature, then send and delete.
				f = Utils.leseFahrtVonIntent(data);
				HTCSamsungSendFree(true);
				break;
			case R.string.PriceActivity:
				f = Utils.leseFahrtVonIntent(data);
				// A completed price opens the signature screen if it applies; otherwise it sends
				// and deletes.
				if(!showSignatureDialog()) HTCSamsungSendFree(true);
				break;
			case R.string.StatusTableActivity:
				f = Utils.leseFahrtVonIntent(data);
				// Takes the same path as the besetzt/frei button.
				if(mservice == null) {setSendStatus = true;}
				else onSetSendStatus();
				break;
			}
	}
	
	//.................................................................... helper
	void ShowStatusTable(){
	    Intent statusTableIntent  = new Intent(this, StatusTableActivity.class);
	    Utils.schreibeFahrtAnIntent(statusTableIntent, f);
		startActivityForResult(statusTableIntent, R.string.StatusTableActivity);
	}
	/**
	 * With no service, remembers whether the record should be deleted once the service connects.
	 */
	void HTCSamsungSendFree(boolean deleteFahrt){if(mservice == null) {
		sendFreeOnResume = true;
		delFahrtOnResume = deleteFahrt;        
	}else sendFree(deleteFahrt);}
	private void sendFree(boolean deleteFahrt) {
		// Clears any deferral, so a later reconnect does not send it again.
		sendFreeOnResume = false;
		// name auf alten wert zurücksetzen wenn die Fahrt nicht gelöscht wird
		if(!deleteFahrt) f.NameFahrgast = oldNameFahrgast;
		// The last argument is true when a signature, a passenger name or a price is present.
		try {mservice.sendStatus(f.Status, "Frei", Utils.getExtrasForFahrt(f),
			!Utils.emptyStr(f.Unterschrift)
			 || !Utils.emptyStr(f.NameFahrgast)
			 || !Utils.emptyDoubleStr(f.Preis));
		} catch (RemoteException e) 
		{Log.e("OrderDetail Frei", e.getLocalizedMessage());return;}
		// Deletion comes after the send, and only once it was handed on. deleteFahrt also closes
		// the screen.
		if(deleteFahrt) deleteFahrt();
	}
	
	/**
	 * Deletes locally, then leaves through onBackPressed with the slide animation.
	 */
	private void deleteFahrt(){
		DbUtils db = new DbUtils(getApplicationContext());
		db.fahrtDelete(f);
		db.close();
		onBackPressed();
	}		
}
