/*
 * Text view that mirrors the service's current state. SetService supplies the service. Each later
 * SetMyCurrentStatus call asks the service for the state and applies that status's text, text
 * color and background color.
 */
package de.sellanix.TarisMobile.Component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import de.sellanix.TarisMobile.IMobileService;
import de.sellanix.TarisMobile.Utils;
import de.sellanix.TarisMobile.dParameter.Objects.Status;

public class StatusTextView extends TextView {

	public StatusTextView(){
        super(null);
    }

	public StatusTextView(Context context){
        super(context);
        this.context = context;
    }
    
    public StatusTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
    }
    private IMobileService mservice;
    private Context context;
    
    public void SetService(IMobileService service){
    	mservice = service;
    }
    public void SetMyCurrentStatus(){
		// Nothing happens until SetService has given a service. Any failure, whether in the remote
		// call, in color parsing or from a background that is not a GradientDrawable, is
		// swallowed, and the view keeps its previous look.
		if (mservice != null){
			try { 
				Status myStatus = Utils.GetStatusDetailsFromValue(mservice.GetCurrentState(),context); 
				this.setText(myStatus.statusText); 
				this.setTextColor(Color.parseColor(myStatus.foreColor));
				GradientDrawable sd = (GradientDrawable)this.getBackground().mutate();
				sd.setColor(Color.parseColor(myStatus.backgroundColor));
				sd.invalidateSelf();				
			}catch (Exception ex){}
		}
	}
}
