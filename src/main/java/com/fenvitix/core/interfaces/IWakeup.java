package com.fenvitix.core.interfaces;

import android.content.Intent;

/** A plugin that turns the intents that start or wake the game into callbacks. */
public interface IWakeup {
    void notifyReceiveIntent(Intent intent);
}
