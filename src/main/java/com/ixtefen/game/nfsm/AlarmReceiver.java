/*
 * Receives an alarm broadcast and passes its context and intent, together with the
 * OBBDownloaderService class, to the downloader's startDownloadServiceIfRequired; a NameNotFoundException from that call is printed and
 * otherwise ignored.
 */
package com.ixtefen.game.nfsm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderService;

public class AlarmReceiver extends BroadcastReceiver {
	// Hands the alarm over to the expansion file downloader service
	@Override
	public void onReceive(Context context, Intent intent) {
		try {		
			DownloaderService.startDownloadServiceIfRequired(context, intent, OBBDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}
}
