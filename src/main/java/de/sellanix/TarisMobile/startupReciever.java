/*
 * Answers any broadcast it gets by starting MobileService and logging the call; which broadcasts
 * arrive depends on how the receiver is registered.
 */
package de.sellanix.TarisMobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.sellanix.TarisMobile.Debug.Log;

public class startupReciever extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final Intent myIntent = new Intent(context, MobileService.class);
		context.startService(myIntent);
		Log.i("Startup", "OnRecieve called");
	}
}
