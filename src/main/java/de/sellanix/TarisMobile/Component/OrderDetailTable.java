/*
 * Builds a read-only detail table for a Fahrt. CreateStatusTable clears the table, then adds one
 * label/value row per field and skips any field whose trimmed value is empty, with one-pixel lines
 * between rows. Rows come from a plain layout, or from a button layout where a click listener is
 * supplied (status, each phone number, pickup and destination address). The row helpers depend on
 * the inflater that CreateStatusTable stores first.
 */
package de.sellanix.TarisMobile.Component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import de.sellanix.TarisMobile.Obj.Fahrt;
import de.sellanix.TarisMobile.R;
import de.sellanix.TarisMobile.Utils;
import de.sellanix.TarisMobile.dParameter.Objects.Status;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class OrderDetailTable extends TableLayout{
    public OrderDetailTable(){super(null);}
    public OrderDetailTable(Context context, AttributeSet attr){super(context, attr);}
    /**
     * Set by each CreateStatusTable call before any row is built, so the private row helpers never
     * run without it.
     */
    private LayoutInflater vi;
    
    public void CreateStatusTable(Fahrt f, LayoutInflater vi, OnClickListener onPhoneClicked, OnClickListener onStatusClicked, OnClickListener onSygicFromClicked, OnClickListener onSygicToClicked){
    	this.vi = vi;
    	Resources myRes = this.getResources();
    	// Clears earlier rows so that a repeated call rebuilds the table instead of appending to
    	// it; with a null Fahrt the table stays empty.
    	this.removeAllViews();
    	
    	if (f != null)
    	{
    		if (onStatusClicked != null)
    			AddStatusTableRow(f.Status, onStatusClicked);
    		AddTableRow(myRes.getString(R.string.OrderDetail_PickUpDateTime),new SimpleDateFormat("HH:mm | dd.MM.yyyy", Locale.getDefault()).format(f.Datum));
    		AddTableRow(myRes.getString(R.string.OrderDetail_Payment),PaymentTranslator(f.Berechnung));
    		
    		//Kunde
    		String tmpKunde = "";
    		// String.split drops trailing empty parts, so only a five-part address shows its first
    		// two parts, e.g. "a,b,c,d,e" gives "a, b". Any other count, including "a,b,,," which
    		// splits into two parts, shows only the first part.
    		String[] kundenArray = f.KdAdresse.split("\\,");
        	if (kundenArray.length == 5)
        		tmpKunde += kundenArray[0] + ", "+ kundenArray[1];
        	else
        		tmpKunde += kundenArray[0];
    		AddTableRow(myRes.getString(R.string.OrderDetail_Customer),tmpKunde);
    		AddTableRow(myRes.getString(R.string.OrderDetail_Passenger),f.NameFahrgast);
    		
    		
    		if (!Utils.emptyStr(f.Telefon) ){
    			if(onPhoneClicked != null){
    	    		// Several numbers separated by semicolons each get their own row, e.g.
    	    		// "111;222" makes two. The rows share one listener, which can tell them apart
    	    		// only by the clicked view.
    	    		String[] TelefonArray = f.Telefon.split(";");
    	    		for(String s : TelefonArray)
    	    		{
    	    			TextView btn = AddButtonTableRow(myRes.getString(R.string.OrderDetail_Phone),s);
    	    			btn.setOnClickListener(onPhoneClicked);
    	    		}
    			}else
    				AddTableRow(myRes.getString(R.string.OrderDetail_Phone),f.Telefon);
    		}
    		//Von String
    		String adress = "";
    		// The parts are assigned by position, and missing parts become empty. For example,
    		// "Berlin|10115|Hauptstr" with house number "5" yields "Hauptstr 5 10115 Berlin". Only
    		// the outer spaces are trimmed, so gaps left by empty parts stay inside the text.
    		String[] fromAdress = Utils.GetSygicAdress(f.VonStr).split("\\|");
    		String strFrom = fromAdress.length < 3 ? "" : fromAdress[2];
    		String plzFrom = fromAdress.length < 2 ? "" : fromAdress[1];
    		String ortFrom = fromAdress.length < 1 ? "" : fromAdress[0];
    		
    		adress = strFrom + " " +
    				 f.VonHausNr + " " +
    				 plzFrom + " " + 
    				 ortFrom;
    		adress = adress.trim();
    		
    		// An address that is blank after trimming falls through to the plain row, which skips
    		// it, so no empty button is created.
    		if (onSygicFromClicked != null && adress.length() > 0){
    			TextView btn = AddButtonTableRow(myRes.getString(R.string.OrderDetail_From),adress);
    			btn.setOnClickListener(onSygicFromClicked);	
    		}
    		else    		
    			AddTableRow(myRes.getString(R.string.OrderDetail_From),adress);
    		
    		adress = "";
    		// Same assembly and fallback as the pickup address, using the destination fields.
    		String[] toAdress = Utils.GetSygicAdress(f.ZuStr).split("\\|");
    		String strTo = toAdress.length < 3 ? "" : toAdress[2];
    		String plzTo = toAdress.length < 2 ? "" : toAdress[1];
    		String ortTo = toAdress.length < 1 ? "" : toAdress[0];
    		
    		adress = strTo + " " +
    				 f.ZuHausNr + " " +
    				 plzTo + " " +
    				 ortTo;
    		adress = adress.trim();
    		
    		if (onSygicToClicked != null && adress.length() > 0)
    		{
    			TextView btn = AddButtonTableRow(myRes.getString(R.string.OrderDetail_To),adress);
    			btn.setOnClickListener(onSygicToClicked);	
    		}
    		else
    			AddTableRow(myRes.getString(R.string.OrderDetail_To),adress);
    		
    		// A count of zero shows no row.
    		if (f.AnzPersonen != 0)
    			AddTableRow(myRes.getString(R.string.OrderDetail_CountPassenger),f.AnzPersonen + "");
    		AddTableRow(myRes.getString(R.string.OrderDetail_Note),f.Info);
    		AddTableRow(myRes.getString(R.string.OrderDetail_CostCenter),f.Kostenstelle);
    		AddTableRow(myRes.getString(R.string.OrderDetail_CostCenter),f.Sachbearbeiter);
    		AddTableRow(myRes.getString(R.string.OrderDetail_ServiceType),f.SatzArt);
    		AddTableRow(myRes.getString(R.string.OrderDetail_FlightNo),f.FlugNr);

    		// A decimal comma is turned into a point before parsing, e.g. "12,5" becomes 12.5. It
    		// is shown with exactly two decimals in the default locale's format plus the euro
    		// sign; a parsed zero shows no row.
    		if (f.Preis.length() > 0){
    			NumberFormat nf = NumberFormat.getNumberInstance();
    			nf.setMinimumFractionDigits(2);
    			nf.setMaximumFractionDigits(2);
    			double zahl = Double.valueOf(f.Preis.replace(',', '.').trim());
    			if (zahl != 0)
    				AddTableRow(myRes.getString(R.string.OrderDetail_Price),nf.format(zahl) + " \u20AC");
    		}
    	}
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        //index errors while drawing the children are ignored
        try {
            super.dispatchDraw(canvas);
        }catch(IndexOutOfBoundsException ex) { 
            return;
        }
    }
    /**
     * Maps the first letter of a payment code to a German label, e.g. "Bar" gives "Barfahrt". An
     * unknown letter returns the input unchanged; for empty or null input, charAt throws, the
     * exception is caught and the input itself is returned.
     */
    public static String PaymentTranslator(String berechnung){
    	try{
	    	switch(berechnung.charAt(0)){
	    		case 'A':
	    			return "Abgerechnet";
	    		case 'B':
	    			return "Barfahrt";
	    		case 'C':
	    			return "Kreditkarte";
	    		case 'K':
	    			return "Krankentransport";
	    		case 'R':
	    			return "Rechnungsfahrt";
	    		case 'T':
	    			return "AST-Fahrt";
	    	}
    	}catch(Exception e){}
    	return berechnung;
    }
    
    private void AddSeparator(){
    	// Adds a line only when rows already exist, so the first row has none above it.
    	if (this.getChildCount() > 0)
		{
			View sep = new View(this.getContext());
			TableLayout.LayoutParams lparam = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,1);
			sep.setLayoutParams(lparam);
			sep.setBackgroundResource(R.color.separator);
        	this.addView(sep);
		}
    }
    
    private void AddTableRow(String FieldDescription, String Value){
    	AddTableRow(FieldDescription, Value, vi.inflate(R.layout.order_detail_table_row, null));
    }
    
    private TextView AddButtonTableRow(String FieldDescription, String Value){
    	return AddTableRow(FieldDescription, Value, vi.inflate(R.layout.order_detail_table_row_button, null));
    }
    
    /**
     * A blank value adds nothing, not even a separator, and returns null. Otherwise the trimmed
     * value goes into text2, and that view is returned so callers can attach a listener.
     */
    private TextView AddTableRow(String FieldDescription, String Value, View v){
    	TextView txt = null;
    	if (Value.trim().length() > 0){
			AddSeparator();
			
			TextView text1TextView = (TextView)v.findViewById(R.id.text1);
			text1TextView.setText(FieldDescription);
        	txt = (TextView)v.findViewById(R.id.text2);
        	txt.setText(Value.trim());
        	
        	this.addView(v);
    	}
    	return txt;
    }
    
    /**
     * Shown without a blank check, with text and colors taken from the Status looked up for the
     * int.
     */
    private void AddStatusTableRow(int Status, OnClickListener onStatusClicked){

		AddSeparator();
		View v = vi.inflate(R.layout.order_detail_table_row_button, null);
		TextView text2TextView = (TextView)v.findViewById(R.id.text2);
		Status myStatus = Utils.GetStatusDetailsFromValue(Status, this.getContext());
		
		text2TextView.setText(myStatus.statusText);
		text2TextView.setTextColor(Color.parseColor(myStatus.foreColor));
		
		GradientDrawable d = (GradientDrawable) getResources().getDrawable(R.drawable.button_order_detail_status);
        d.setColor(Color.parseColor(myStatus.backgroundColor));
        text2TextView.setBackgroundDrawable(d);
        
		TextView text1TextView = (TextView)v.findViewById(R.id.text1);
		text1TextView.setText("Status:");

		if(onStatusClicked != null)
			text2TextView.setOnClickListener(onStatusClicked);
		
		this.addView(v);
        
    }

}
