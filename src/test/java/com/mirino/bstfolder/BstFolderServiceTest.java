/*
 * Robolectric tests of BstFolderService against the mount table and exports files named by system
 * properties. setUp empties the SD card folder and the mount table and registers BstFolderStandIn
 * as the "bstfolder" binder service. A test then writes the exported names and starts the service
 * through start, and polls with await until the mount table or the log shows the expected state.
 * await idles the main looper between polls, so broadcasts the service sends reach the test's
 * receivers. tearDown destroys whatever service the test left in the field.
 */
package com.mirino.bstfolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.mirino.os.BstFolderStandIn;
import com.mirino.os.IBstFolderService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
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
 * AutoMounter resolves its paths once per class loader, so every test uses the same SD card
 * folder, exports file and mount table (named in the pom) and resets their contents.
 */
@RunWith(RobolectricTestRunner.class)
public class BstFolderServiceTest {
    /**
     * An unset property makes Paths.get or new File throw, so the class fails to initialise rather
     * than using some default path.
     */
    private static final Path EXPORTS = Paths.get(System.getProperty("bstfolder.exports"));
    private static final Path MOUNTS = Paths.get(System.getProperty("bstfolder.mounts"));
    private static final File SDCARD = new File(System.getProperty("bstfolder.sdcard"));
    /**
     * BstFolderStandIn puts mount points under the external storage directory plus "/windows", and
     * setUp makes that directory SDCARD, so this is the same folder.
     */
    private static final File WINDOWS = new File(SDCARD, "windows");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start or by the boot test and destroyed in tearDown; a test that destroys it itself
     * must null it so it is not destroyed twice.
     */
    private ServiceController<BstFolderService> service;

    @Before
    public void setUp() throws Exception {
        // Reverse order puts every path ahead of its parent, so each directory is already empty
        // when File.delete reaches it.
        if (SDCARD.exists()) {
            Files.walk(SDCARD.toPath()).sorted(Collections.reverseOrder())
                    .forEach(p -> p.toFile().delete());
        }
        SDCARD.mkdirs();
        // An empty table means no mount line from an earlier test can count as mounted.
        Files.writeString(MOUNTS, "");
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowServiceManager.addBinderService("bstfolder", IBstFolderService.class,
                new BstFolderStandIn());
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    @Test
    public void bootCompletedStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued broadcast, so the receiver has asked for the service before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(new ComponentName("com.mirino.bstfolder",
                "com.mirino.bstfolder.BstFolderService"), started.getComponent());
        // Kept in the field so tearDown destroys what it created.
        service = Robolectric.buildService(BstFolderService.class, started).create();
    }

    @Test
    public void mountsEachExportedFolderNotYetMounted() throws Exception {
        new File(WINDOWS, "a").mkdirs();
        // b's line is of another file system type, so b still counts as not mounted.
        Files.writeString(MOUNTS,
                mountLine("a") + "\nb " + new File(WINDOWS, "b") + " tmpfs rw 0 0\n");
        start("a", "b");
        service.startCommand(0, 2); // a repeated start leaves the one thread running
        await(() -> mounted("b"));
        // Mounting a again would append a second identical line, so a count of one shows that a
        // was skipped.
        assertEquals(1, Collections.frequency(Files.readAllLines(MOUNTS), mountLine("a")));
        assertTrue(new File(WINDOWS, ".nomedia").exists());
    }

    @Test
    public void unmountsAFolderNoLongerExported() throws Exception {
        // The space is written as \040 in the table, and mounted builds its line the same way, so
        // the names must match with that escaping.
        start("my docs");
        await(() -> mounted("my docs"));
        // An empty exports file; the folder must be unmounted and its mount point removed as well.
        exports();
        await(() -> !mounted("my docs") && !new File(WINDOWS, "my docs").exists());
    }

    @Test
    public void failedMountIsLoggedOnceUntilNoLongerExported() throws Exception {
        WINDOWS.mkdirs();
        // A plain file where the mount point should be, so every mount of bad fails.
        new File(WINDOWS, "bad").createNewFile();
        start("bad");
        await(() -> logged("Cannot mount bad") == 1);
        exports("bad", "a");
        // a being mounted proves that a later pass ran while bad was still exported, yet the next
        // line expects no second log.
        await(() -> mounted("a"));
        assertEquals(1, logged("Cannot mount bad"));
        exports();
        // Waiting for a to go shows that a pass saw bad unexported, so exporting it again must log
        // the failure anew.
        await(() -> !mounted("a"));
        exports("bad");
        await(() -> logged("Cannot mount bad") == 2);
    }

    @Test
    public void mediaScannerIsToldOfChangesWhenTheFlagFileExists() throws Exception {
        WINDOWS.mkdirs();
        new File(WINDOWS, ".nomedia").createNewFile();
        new File(SDCARD, ".bstfolder_enable_media_scanner").createNewFile();
        List<Uri> scanned = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        // An intent with file: data matches only a filter that names the file scheme.
        filter.addDataScheme("file");
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                scanned.add(intent.getData());
            }
        }, filter);
        start("a");
        await(() -> !scanned.isEmpty());
        // The expected URI is a fixed path, not one built from SDCARD.
        assertEquals(Uri.parse("file:///storage/sdcard"), scanned.get(0));
        // With the flag file present, the service is expected to remove .nomedia.
        assertFalse(new File(WINDOWS, ".nomedia").exists());
    }

    @Test
    public void waitsForTheSdCard() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start("a");
        // The count must be exactly one when polled; the checks after it expect nothing created
        // and nothing mounted while the card is removed.
        await(() -> logged("Waiting for SDCard") == 1);
        assertFalse(WINDOWS.exists());
        assertEquals("", Files.readString(MOUNTS));
    }

    @Test
    public void destroyingTheServiceEndsTheThreadAtOnce() throws Exception {
        start("a");
        await(() -> mounted("a"));
        long before = System.currentTimeMillis();
        service.destroy();
        service = null;
        // Two seconds is below the fifteen-second poll limit, so the thread has to stop when the
        // service is destroyed rather than finish its wait.
        assertTrue(System.currentTimeMillis() - before < 2000);
        assertEquals(1, logged("Stopping auto-mounter thread"));
    }

    private void start(String... exported) throws Exception {
        // Written before create, so the service's first pass already sees these names.
        exports(exported);
        service = Robolectric.buildService(BstFolderService.class).create().startCommand(0, 1);
    }

    /** Replaces the exports file at once, so that a pass never reads it half written. */
    private static void exports(String... names) throws Exception {
        // The temporary file sits beside EXPORTS, since an atomic move to another file store
        // fails.
        Path next = Paths.get(EXPORTS + ".next");
        // One name per line; with no names the file is empty.
        Files.write(next, Arrays.asList(names));
        Files.move(next, EXPORTS, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private static String mountLine(String name) {
        return BstFolderStandIn.mountLine(name, new File(WINDOWS, name));
    }

    private static boolean mounted(String name) {
        try {
            // Whole-line matching means b's tmpfs line does not count as mounted.
            return Files.readAllLines(MOUNTS).contains(mountLine(name));
        } catch (Exception e) {
            // BooleanSupplier cannot throw a checked exception, so an IOException becomes a test
            // failure here.
            throw new AssertionError(e);
        }
    }

    private static long logged(String message) {
        return ShadowLog.getLogsForTag("BstFolder-AutoMounter").stream()
                .filter(item -> item.msg.equals(message)).count();
    }

    /** Polls for a state for up to 15 s, three passes, delivering broadcasts meanwhile. */
    private static void await(BooleanSupplier state) throws Exception {
        // Polls every 100 ms; a state that already holds returns at once and never reaches the
        // deadline check.
        long end = System.currentTimeMillis() + 15000;
        while (!state.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
            // Delivers broadcasts the service has posted to the main looper, which otherwise stay
            // queued.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
