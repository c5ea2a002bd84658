/*
 * Input filter that accepts an edit only if the whole field still reads as a price afterwards.
 */
package de.sellanix.TarisMobile;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets a price into the field: digits and one decimal comma or point with at most two digits
 * after it.
 */
public class PriceInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Splices the inserted text into the current content at the edit range, giving the text
		// the field would show after the edit.
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
		// Null keeps the edit and an empty string drops it: 12,5 and ,5 and 12, and an empty field
		// pass, while 12,345 or 1.2.3 is refused.
		return result.matches("[0-9]*([.,][0-9]{0,2})?") ? null : "";
	}
}
