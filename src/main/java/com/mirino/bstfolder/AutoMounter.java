/*
 * Every five seconds, compares the volume names listed in the exports file with the bstfolder
 * mounts under MOUNT_DIR found in the mounts table. It mounts names that are exported but not
 * mounted, and unmounts names that are mounted but no longer exported, through the bstfolder
 * system service. The media-scanner flag is read once when the thread starts. It decides whether a
 * .nomedia file is kept in MOUNT_DIR and whether a media-mounted broadcast follows a pass that
 * changed something. shutdown() ends the loop by setting mDone, interrupting the thread and
 * joining it.
 */
package com.mirino.bstfolder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.ServiceManager;
import android.util.Log;

import com.mirino.os.IBstFolderService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A thread that auto mounts shared folders at the correct places on sdcard.
 */
public class AutoMounter extends Thread {
    private static final String SDCARD_LOC =
        Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String MOUNT_DIR   = SDCARD_LOC + "/windows";
    private static final String SHADOW_MOUNT_DIR = SDCARD_LOC + "/shadow-windows";
    private static final String ENABLE_MEDIA_SCANNER =
        SDCARD_LOC + "/.bstfolder_enable_media_scanner";
    /**
     * Both file paths can be overridden through system properties; otherwise the /proc defaults
     * are read.
     */
    private static final String EXPORTS_FILE =
        System.getProperty("bstfolder.exports", "/proc/bstfolder_exports");
    private static final String MOUNTS_FILE =
        System.getProperty("bstfolder.mounts", "/proc/mounts");
    /**
     * Set by shutdown(); the loop checks it only between passes, so the interrupt is what cuts a
     * pending sleep short.
     */
    private boolean  mDone;
    private boolean  mEnableMediaScanner;
    private Context  mContext;
    private IBstFolderService mService;
    /**
     * Names whose mount attempt failed, so that repeated failures are logged only the first time.
     */
    private HashSet  mBadMountSet;

    /**
     * Creates a new instance of this class.
     * @param context the context used to create this instance
     */
    public AutoMounter(Context context) {
        mDone = false;
        mEnableMediaScanner = false;
        mContext = context;
        mService = IBstFolderService.Stub.asInterface(
                ServiceManager.getService("bstfolder"));
        mBadMountSet = new HashSet();
    }

    /**
     * Thread entry point.
     */
    public void run() {
        Log.i("BstFolder-AutoMounter", "Starting auto-mounter " +
                "thread, mount dir = " + MOUNT_DIR);
        try {
            runInternal();
        } catch (Exception e) {
            Log.e("BstFolder-AutoMounter",
                    "Caught fatal exception: " + e.getMessage());
            e.printStackTrace();
        }
        Log.i("BstFolder-AutoMounter", "Stopping auto-mounter thread");
    }

    private void runInternal() throws Exception {
        File file = new File(ENABLE_MEDIA_SCANNER);
        Log.i("BstFolder-AutoMounter",
                "Checking for the existence of " + file);
        if (file.exists()) {
            Log.i("BstFolder-AutoMounter", "Media scanner is enabled");
            mEnableMediaScanner = true;
        } else {
            Log.i("BstFolder-AutoMounter", "Media scanner is disabled");
            mEnableMediaScanner = false;
        }
        // Keeps pass starts about five seconds apart: if a pass takes 1200 ms the thread sleeps
        // 3800 ms, and if it takes over 5000 ms the next pass starts at once. An interrupt during
        // the sleep throws out of runInternal, and run() logs it and returns.
        while (!mDone) {
            long start = Calendar.getInstance().getTimeInMillis();
            updateMounts();
            long end = Calendar.getInstance().getTimeInMillis();
            if (end < start + 5000) Thread.sleep(5000 - end + start);
        }
    }

    /**
     * Shuts down this instance of auto-mounter.
     * @exception InterruptedException interrupted while shutting down
     */
    public void shutdown() throws InterruptedException {
        // The flag is set before the interrupt so the loop cannot begin another pass; join() then
        // waits for the thread to finish.
        mDone = true;
        this.interrupt();
        this.join();
    }

    private void updateMounts() throws Exception {
        boolean change = false;
        // Nothing is scanned while external storage is unavailable; the next pass checks again.
        if (!isSdCardMounted()) {
            Log.i("BstFolder-AutoMounter", "Waiting for SDCard");
            return;
        }
        createMountDirectory();

        // Find out which shared folders are exported from the host and which
        // are already mounted on sdcard.
        HashSet exportedSet = getExportedVolumes();
        HashSet mountedSet  = getMountedVolumes();

        // Find out which shared folders to mount and which to unmount.
        HashSet mountSet = (HashSet)exportedSet.clone();
        mountSet.removeAll(mountedSet);
        HashSet unmountSet = (HashSet)mountedSet.clone();
        unmountSet.removeAll(exportedSet);

        // Forget failed volumes that are no longer exported; volumes that
        // keep failing are retried quietly.
        mBadMountSet.retainAll(exportedSet);

        Iterator it = mountSet.iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
            try {
                // The second argument is true only when the name has no earlier recorded failure.
                mountVolume(name, !mBadMountSet.contains(name));
                change = true;
            } catch (Exception e) {
                if (!mBadMountSet.contains(name)) {
                    Log.e("BstFolder-AutoMounter", "Cannot mount " + name);
                    e.printStackTrace();
                }
                // A later successful mount does not remove the name; it leaves the set only when
                // retainAll drops it after the name is no longer exported.
                mBadMountSet.add(name);
            }
        }

        it = unmountSet.iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
            try {
                unmountVolume(name, true);
                change = true;
            } catch (Exception e) {
                Log.e("BstFolder-AutoMounter", "Cannot unmount " + name);
                e.printStackTrace();
            }
        }

        // The broadcast is sent only if at least one mount or unmount succeeded in this pass.
        if (change && mEnableMediaScanner) notifyMediaScanner();
    }

    private boolean isSdCardMounted() throws Exception {
        return Environment.getExternalStorageState()
            .equals(Environment.MEDIA_MOUNTED);
    }

    private void createMountDirectory() throws Exception {
        File dir = new File(MOUNT_DIR);
        File nomedia = new File(dir, ".nomedia");

        // mkdirs also creates any missing parents on external storage, so mountVolume can use
        // plain mkdir.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + MOUNT_DIR);
        }
        // A .nomedia file makes the Android media scanner skip this tree, so it is removed only
        // when scanning is enabled.
        if (mEnableMediaScanner) {
            nomedia.delete();
        } else {
            nomedia.createNewFile();
        }
    }

    private HashSet getExportedVolumes() throws Exception {
        BufferedReader r = new BufferedReader(
                new FileReader(EXPORTS_FILE));
        HashSet set = new HashSet();
        String line;
        while ((line = r.readLine()) != null) set.add(line.trim());
        r.close();
        return set;
    }

    private HashSet getMountedVolumes() throws Exception {
        BufferedReader r = new BufferedReader(new FileReader(MOUNTS_FILE));
        HashSet set = new HashSet();
        String line;
        while ((line = r.readLine()) != null) {
            // Fields are split on single spaces: device, mount point, then filesystem type; lines
            // with fewer than three fields are skipped.
            String[] comp = line.split(" ");
            if (comp.length < 3) {
                Log.w("BstFolder-AutoMounter",
                        "Got malformed mount line: " + line);
                continue;
            }
            // The mount table writes a space in a field as \040, for example "my\040docs".
            for (int i = 0; i < 2; i++) comp[i] = comp[i].replace("\\040", " ");
            // A line counts only when the device field equals the subdirectory name, e.g. "docs
            // MOUNT_DIR/docs bstfolder ..." yields "docs".
            if (comp[2].equals("bstfolder") &&
                    comp[1].startsWith(MOUNT_DIR + "/")) {
                String name = comp[1].substring(MOUNT_DIR.length() + 1);
                if (comp[0].equals(name)) set.add(name);
            }
        }
        r.close();
        return set;
    }

    private void mountVolume(String name, boolean maint) throws Exception {
        File dir = new File(MOUNT_DIR, name);

        if (!dir.exists() && !dir.mkdir()) {
            throw new IOException(
                    "Cannot create directory " + dir.getAbsolutePath());
        }
        // A false result from the service becomes an IOException, which updateMounts catches and
        // records in mMountBadSet.
        if (!mService.mount(name, maint)) {
            throw new IOException("Cannot mount " + name);
        }
        Log.i("BstFolder-AutoMounter", "Mounted shared folder " + name);
    }

    private void unmountVolume(String name, boolean maint) throws Exception {
        File dir = new File(MOUNT_DIR, name);

        // The directory is deleted only after a successful unmount. A failed delete only warns,
        // and a leftover directory is reused later because mountVolume creates it only if it is
        // missing.
        if (!mService.unmount(name, maint)) {
            throw new IOException("Cannot unmount " + name);
        }
        if (!dir.delete()) {
            Log.w("BstFolder-AutoMounter",
                    "Cannot remove directory " + dir.getAbsolutePath());
        }
        Log.i("BstFolder-AutoMounter", "Unmounted shared folder " + name);
    }

    private void notifyMediaScanner() {
        Intent intent =
            new Intent(Intent.ACTION_MEDIA_MOUNTED,
                       Uri.parse("file:///storage/sdcard"));
        mContext.sendBroadcast(intent);
    }
}
