/*
 * Keeps a static, volatile flag of whether the screen is on; it starts true and only the two
 * screen actions change it, while any other action leaves it as it was.
 */
package com.velbenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the screen: Main registers it for ACTION_SCREEN_OFF and ACTION_SCREEN_ON.
 */
public class ScreenReceiver extends BroadcastReceiver {
    public static volatile boolean screenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenOn = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            screenOn = true;
        }
    }
}
