package com.ixtefen.game.nfsm;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The game's expansion file (OBB) download service, restarted by AlarmReceiver.
 */
public class OBBDownloaderService extends DownloaderService {
}
