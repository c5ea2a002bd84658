/*
 * Button that displays a Status. Both setters apply its text color, optionally its text, and its
 * background color, and they keep the applied Status for GetStatusValue. The int setter first
 * looks up the Status through Utils.
 */
package de.sellanix.TarisMobile.Component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import de.sellanix.TarisMobile.Utils;
import de.sellanix.TarisMobile.dParameter.Objects.Status;

public class StatusButton extends Button {
	
	private Status statusValue;
	
	public StatusButton(){
        super(null);
    }
	
	public StatusButton(Context context){
        super(context);
    }
    
    public StatusButton(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void SetStatusByStatusValue(Status StatusValue)
    {
    	SetStatus(StatusValue, true);
    }
    public void SetStatusByIntValue(int StatusValue, boolean overrideText)
    {
    	SetStatus(Utils.GetStatusDetailsFromValue(StatusValue, getContext()), overrideText);
    }
    
    private void SetStatus(Status StatusValue, boolean overrideText)
    {
    	statusValue = StatusValue;
		this.setTextColor(Color.parseColor(statusValue.foreColor));
		if (overrideText) this.setText(statusValue.statusText);
		// Fully transparent replaces the background with a plain color. Any other color recolors
		// the existing GradientDrawable, which is mutated first so that other views sharing that
		// drawable keep their color.
		if (statusValue.backgroundColor.equals("#00000000"))
			this.setBackgroundColor(Color.parseColor(statusValue.backgroundColor));
		else
		{
	        GradientDrawable gd = (GradientDrawable)this.getBackground().mutate();
	        gd.setColor(Color.parseColor(statusValue.backgroundColor));
	        gd.invalidateSelf();
		}
    }
    public Status GetStatusValue()
    {
    	return statusValue;
    }
}
