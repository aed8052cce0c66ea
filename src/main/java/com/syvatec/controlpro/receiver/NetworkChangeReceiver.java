/*
 * Reacts to connectivity broadcasts by writing the shared static LoadActivity.isLive flag from the
 * active network's state, then queues the phone and tablet UI update runnables so they run after
 * the flag has been set.
 */
package com.syvatec.controlpro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.syvatec.controlpro.activity.LoadActivity;
import com.syvatec.controlpro.view.MenuView;
import com.syvatec.controlpro.view.MenuViewTablet;

public class NetworkChangeReceiver extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent){
		ConnectivityManager cm;
		NetworkInfo netInfo;
		
		cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		netInfo = cm.getActiveNetworkInfo();
		// A null active network counts as offline; a connection still being set up counts as live.
		if(netInfo != null && netInfo.isConnectedOrConnecting()){
			LoadActivity.isLive = true;
		}else{
			LoadActivity.isLive = false;
		}
		// The Handler binds to the looper of the thread delivering this broadcast, so both posts
		// run on that thread after onReceive returns.
		Handler NWHandler = new Handler();
		NWHandler.post(MenuView.updatePhoneUI); 	//update phone ui
		NWHandler.post(MenuViewTablet.updateTabletUI); //update tablet ui
	}
}
