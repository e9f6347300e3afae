/*
 * Mounts a folder by appending its mount line to the bstfolder.mounts file, once its name is a
 * line of the exports file and its mount point under windows is a directory; unmount removes that
 * exact line.
 */
package com.mirino.os;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * Stand-in for the device's "bstfolder" system service, which on the device mounts the host's
 * shared folders through a kernel file system. Here a folder is "mounted" by a line in the mount
 * table file, and the exported folders are the lines of the exports file: the same two files that
 * AutoMounter reads, named by the system properties bstfolder.exports and bstfolder.mounts.
 */
public class BstFolderStandIn extends IBstFolderService.Stub {
    private static final Path EXPORTS =
        Paths.get(System.getProperty("bstfolder.exports", "/proc/bstfolder_exports"));
    private static final Path MOUNTS =
        Paths.get(System.getProperty("bstfolder.mounts", "/proc/mounts"));

    public boolean mount(String name, boolean maint) {
        File dir = mountPoint(name);
        String why = null;
        try {
            if (!Files.readAllLines(EXPORTS).stream().anyMatch(l -> l.trim().equals(name))) {
                why = name + " is not exported";
            } else if (!dir.isDirectory()) {
                why = dir + " is not a directory";
            } else {
                Files.writeString(MOUNTS, mountLine(name, dir) + "\n",
                        StandardOpenOption.APPEND);
                return true;
            }
        } catch (IOException e) {
            why = e.toString();
        }
        if (maint) Log.w("BstFolder-StandIn", "Cannot mount " + name + ": " + why);
        return false;
    }

    public boolean unmount(String name, boolean maint) {
        try {
            List<String> lines = Files.readAllLines(MOUNTS);
            boolean had = lines.remove(mountLine(name, mountPoint(name)));
            if (had) Files.write(MOUNTS, lines);
            return had;
        } catch (IOException e) {
            return false;
        }
    }

    private static File mountPoint(String name) {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/windows",
                name);
    }

    /** Like the kernel's mount table, writes a space in a field as \040. */
    public static String mountLine(String name, File dir) {
        return name.replace(" ", "\\040") + " " + dir.getAbsolutePath().replace(" ", "\\040")
            + " bstfolder rw 0 0";
    }
}
