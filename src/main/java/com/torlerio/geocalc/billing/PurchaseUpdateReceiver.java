/*
 * Broadcast receiver that turns any intent it receives into one call to the listener given at
 * construction, ignoring the intent's action and extras; with a null listener, broadcasts are
 * dropped.
 */
package com.torlerio.geocalc.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PurchaseUpdateReceiver extends BroadcastReceiver {
    private final PurchaseUpdateListener callback;

    public PurchaseUpdateReceiver(PurchaseUpdateListener callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (this.callback != null) {
            this.callback.onTriggered();
        }
    }

    public interface PurchaseUpdateListener {
        void onTriggered();
    }
}
