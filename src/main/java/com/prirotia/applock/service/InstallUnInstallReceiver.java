/*
 * Passes package broadcasts on to DatabaseRefresher, except for this app itself, then broadcasts
 * APP_INSTALL so the accessibility service rebuilds its package filter.
 */
package com.prirotia.applock.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallUnInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Removes the first eight characters of the data URI, so "package:com.x" becomes "com.x".
		String pkg = intent.getData().toString().substring(8);
		Intent i = new Intent(context, DatabaseRefresher.class);
		i.setAction(intent.getAction());
		i.putExtra("pkg", pkg);
		if (!context.getPackageName().equalsIgnoreCase(pkg))
			context.startService(i);
		context.sendBroadcast(new Intent("com.prirotia.applock.APP_INSTALL"));
	}
}
