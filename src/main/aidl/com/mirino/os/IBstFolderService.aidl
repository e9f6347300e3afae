package com.mirino.os;

/**
 * The device's "bstfolder" system service, which mounts the folders that the host shares.
 */
interface IBstFolderService {
    boolean mount(String name, boolean maint);
    boolean unmount(String name, boolean maint);
}
