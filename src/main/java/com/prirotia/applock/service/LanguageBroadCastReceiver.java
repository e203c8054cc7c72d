/*
 * Stores the current configuration's language code in settings and sets SHOULD_REFRESH_APPS to
 * true, the same flag DatabaseRefresher sets on failure.
 */
package com.prirotia.applock.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prirotia.applock.model.AppSettings;

public class LanguageBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String newLang = context.getResources().getConfiguration().locale.getLanguage();
		AppSettings.getInstance(context).putString("com.prirotia.applock.SYSTEM_LANGSYSTEM_LANG", newLang);
		AppSettings.getInstance(context).putBoolean("com.prirotia.applock.SHOULD_REFRESH_APPS", true);
	}
}
