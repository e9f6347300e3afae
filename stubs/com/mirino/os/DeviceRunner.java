/*
 * Runs one boot under Robolectric: sets up the SD card and the "bstfolder" service, sends
 * BOOT_COMPLETED, starts whichever service the receiver asked for, logs ACTION_MEDIA_MOUNTED
 * broadcasts, idles the main looper every 200 ms for bstfolder.seconds seconds (60 by default),
 * then destroys the service.
 */
package com.mirino.os;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the device: does the host's part of a boot under Robolectric, and no more. It
 * mounts the SD card folder given by bstfolder.sdcard, registers the stand-in "bstfolder" service,
 * sends BOOT_COMPLETED, starts the service that the receiver asks for, prints the log, and after
 * bstfolder.seconds seconds destroys the service. A receiver that logs ACTION_MEDIA_MOUNTED stands
 * in for the media scanner. The normal test run leaves it out; the README tells how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRunner {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ShadowEnvironment.setExternalStorageDirectory(
                Paths.get(System.getProperty("bstfolder.sdcard")));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowServiceManager.addBinderService("bstfolder", IBstFolderService.class,
                new BstFolderStandIn());

        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme("file");
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Log.i("MediaScanner", "Got " + intent.getAction() + " for " + intent.getData());
            }
        }, filter);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Looper main = Looper.getMainLooper();
        shadowOf(main).idle();

        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<? extends Service> service = Robolectric.buildService(
                Class.forName(start.getComponent().getClassName()).asSubclass(Service.class),
                start).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 1000 * Long.getLong("bstfolder.seconds", 60);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200);
            shadowOf(main).idle();
        }
        service.destroy();
    }
}
