/*
 * Holds a long and masks it with Constants.UNSIGNED_32_MASK when it is set or read.
 */
package de.sellanix.TarisMobile;

public class UInt32
{	
	public static final UInt32 ZERO = new UInt32(0);
	
	private long value;
	
	public UInt32(long value)
	{
		this.value = value;
			
	}
	
	public long getValue()
	{
		// The constructor stores the unmasked value, so this mask keeps reads within range.
		return this.value&Constants.UNSIGNED_32_MASK;
	}
	
	public long setValue(long value)
	{
		return this.value = Constants.UNSIGNED_32_MASK&value;
	}
}
