package com.mirino.bstfolder;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Invoked when boot is complete.
 */
public class BstFolderBootIntentReceiver extends BroadcastReceiver {
    /**
     * Called when boot is complete.
     * @param context context
     * @param intent intent received
     */
    public void onReceive(Context context, Intent intent) {
        // Start the BstFolderService
        Intent serviceIntent = new Intent();
        // The explicit component sends the intent only to this package's service.
        ComponentName comp =
            new ComponentName("com.mirino.bstfolder",
                              "com.mirino.bstfolder.BstFolderService");
        serviceIntent.setComponent(comp);
        try {
            // Failure is logged and not rethrown, so a service that cannot start does not fail the
            // boot broadcast.
            context.startService(serviceIntent);
        } catch (Exception e) {
            Log.e("BstFolderBootIntent-Receiver",
                    "Cannot start BstFolderService: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
