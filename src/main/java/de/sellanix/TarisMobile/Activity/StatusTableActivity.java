package de.sellanix.TarisMobile.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import de.sellanix.TarisMobile.Component.StatusButton;
import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.Obj.Fahrt;
import de.sellanix.TarisMobile.R;
import de.sellanix.TarisMobile.Utils;
import de.sellanix.TarisMobile.dParameter.Objects.Status;

import java.util.List;

/**
 * Shows one button per status. Tapping a button with a value above 0 applies that status to the
 * trip and closes the screen.
 */
public class StatusTableActivity extends MenuActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_state_overview);
        
        // Slides in from the right. Every closing path uses the matching slide_*_to_right pair.
        overridePendingTransition (R.anim.slide_in_to_left,R.anim.slide_out_to_left);
        
        //Loading the StatusList
        List<Status> MyStatusList =	Utils.getStatusList(this);
        //Get the Layout where I add the MyStateButtonItems
        LinearLayout StatusBoard = (LinearLayout)findViewById(R.id.LinearLayout_StatusBoard);
        //Get the ScrollView where I add a Touch-Listener to let the Slide-Right work
        ScrollView StatusBoardScroll = (ScrollView)findViewById(R.id.ScrollView_StatusBoard);
        
        //Preventing the ScrollView to filter the Touch so the Slide-Right Works
        StatusBoardScroll.setOnTouchListener(new View.OnTouchListener(){
        	// The ScrollView would otherwise consume the touches, so they are forwarded to the
        	// activity's gesture detector.
        	public boolean onTouch(View v, final MotionEvent e)
        	{
        		StatusTableActivity.this.onTouchEvent(e);
        		
        		// Returning false leaves the event to the ScrollView, so scrolling still works.
        		return false;
        	}
        });
        
        //Starting to loop through the MyStatusList to generate the MyStateButtonItems
        for(final Status Mystate : MyStatusList)
        {
        	//Status 9 only appears when there is an order (FaUnID != 0)
        	if ((Mystate.statusValue != 9) || (f.FaUnID != 0))
        	{
        		final LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	//Inflating the Layout from the state_button.xml and referencing to the StateButton
	        	final StatusButton mySB = (StatusButton)inflater.inflate(R.layout.state_button,null).findViewById(R.id.MyStateButton);
	        	mySB.SetStatusByStatusValue(Mystate);
	        	//Adding the Button to the StatusBoard
	        	StatusBoard.addView(mySB);
	        	//Generating LayoutParams for a little padding
	        	LinearLayout.LayoutParams fieldparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,6);
	        	// An empty 6-pixel-high view used as a gap after every button.
	        	TextView tv = new TextView(this);
	        	tv.setLayoutParams(fieldparams);
	        	//Adding the padding TextView
	        	StatusBoard.addView(tv);
	        	//If the Status-value isn't smaller than 1 set eventlistener
	        	if (Mystate.statusValue > 0)
	        	{
	        	mySB.setOnClickListener(new View.OnClickListener()
	        	{					
					public void onClick(View v) {
						try {
							// The trip is re-read from the launching intent at click time and gets
							// the chosen status.
							Fahrt f = Utils.leseFahrtVonIntent(getIntent());
							f.Status = Mystate.statusValue;
							// Status 5 also opens the area board. The result and send code below
							// still runs, and this screen finishes right after.
							if (f.Status == 5){
								Intent intent = new Intent(StatusTableActivity.this,AreaBoardActivity.class);
								if (f.FaUnID > 0)
									Utils.schreibeFahrtAnIntent(intent,f);
								startActivityForResult(intent,R.string.AreaBoardActivity);
							}
							// With a trip (FaUnID > 0), the status goes back to the caller as the
							// activity result. Without one, it is sent straight to the service.
							if (f.FaUnID > 0){
		    					// i is the launching intent kept by the base class; the changed
		    					// trip is written back into it.
		    					Utils.schreibeFahrtAnIntent(i,f);
		    					setResult(RESULT_OK, i);
		    				}
		    				else
		    					mservice.sendStatus(Mystate.statusValue,Mystate.statusText,Utils.getExtrasForFahrt(f),false);
						}catch (RemoteException excep){
							Log.e("Fehler",excep.getLocalizedMessage());
						}
						
						// Runs even when sending fails, so the screen always closes after a tap.
						finish();
			        	overridePendingTransition (R.anim.slide_in_to_right,R.anim.slide_out_to_right);
					}
	        	});
	        	}
        	}
        }
	}
	
	@Override
	public void onCreateOptionsMenu(MenuInflater inflater, Menu menu){
		inflater.inflate(R.layout.menu_logout,menu);
	}
	
    /**
     * Only a right swipe closes this screen; the other directions are ignored.
     */
    @Override
    protected boolean slideUp() { return false; }
    
    @Override
    protected boolean slideDown() { return false; }
	
    @Override
    protected boolean slideLeft() { return false; } 
    
	
	@Override
    public void onBackPressed() {
    		finish();
    		overridePendingTransition (R.anim.slide_in_to_right,R.anim.slide_out_to_right);
    }
    
	@Override
    protected boolean slideRight() { 
		// Same close and animation as the back button.
		finish();
		overridePendingTransition (R.anim.slide_in_to_right,R.anim.slide_out_to_right);
		return true; 
	}

	
}
