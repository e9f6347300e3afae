package com.mirino.bstfolder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * A service to auto-mount shared folders at boot time.
 */
public class BstFolderService extends Service {
	private AutoMounter mAutoMounter;

	static {
		// The native library loads when the class is first loaded, before any instance is created.
		System.loadLibrary("bstfolder_jni");
	}

	/**
	 * Called by the system when the service is first created.
	 */
	public void onCreate() {
		super.onCreate();
		// The thread is created here but started only in onStart().
		mAutoMounter = new AutoMounter(this);
	}

	/**
	 * Called by the system once the service is no longer used.
	 */
	public void onDestroy() {
		super.onDestroy();
		try {
			// shutdown() blocks until the mount thread has exited.
			mAutoMounter.shutdown();
		} catch (InterruptedException e) {
			Log.i("BstFolder-Service",
					"Cannot shutdown automounter thread: " + e.getMessage());
			e.printStackTrace();
		}
		mAutoMounter = null;
	}

	/**
	 * A client is binding to the service with bindService().
	 * @param in intent
	 * @return null
	 */
	public IBinder onBind(Intent in) {
		Log.i("BstFolder-Service", "onBind()");
		// Returning null means clients cannot bind. The service only works when it is started.
		return null;
	}

	/**
	 * Called when new clients have connected to the service, after it had
	 * previously been notified that all had disconnected in its onUnbind().
	 * This will be called instead of onBind() if the service had previously
	 * been notified of the clients disconnecting in onUnbind().
	 * @param in intent
	 */
	public void onRebind(Intent in) {
		Log.i("BstFolder-Service", "onRebind()");
		super.onRebind(in);
	}

	/**
	 * Called by the system when it detects low memory.
	 */
	public void onLowMemory() {
		Log.i("BstFolder-Service", "onLowMemory()");
		super.onLowMemory();
	}

	/**
	 * Called by the system each time the service is started.
	 */
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The mount loop begins on the first start rather than on creation; later starts leave it
		// running.
		if (mAutoMounter.getState() == Thread.State.NEW) mAutoMounter.start();
	}
}
