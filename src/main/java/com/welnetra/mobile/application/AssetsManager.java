/*
 * Works out from the installed app version and the stored "versionNameInstalled" record whether
 * this is the first launch ever, of this version, or of a new major version. It then unpacks
 * bundled asset archives into the platform documents folder on a background task. ensureLoaded
 * reads and rewrites the record once per instance, so every flag describes the launch as it was
 * before the new version was stored. copyAssetsInBackground may wipe the record and the unpacked
 * folders first, which makes the copy step treat the launch as a first launch again.
 */
package com.welnetra.mobile.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welnetra.mobile.util.FileUtils;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.UserDefaults;

import java.io.IOException;

public class AssetsManager {
	private Context context;
	
	private boolean loaded = false;
	private String lastVersion = "0.0.0";
	private String thisVersion = "0.0.0";
	private boolean isFirstLaunchEver;
	private boolean isFirstLaunchOfThisVersion;
	private boolean isFirstLaunchOfMajorVersion;

	public AssetsManager(Context context) {
		this.context = context;
	}
	
	/**
	 * True only when a previous version was recorded, the running version equals versionName, and
	 * the stored version differs; for example stored "1.2.0", running "1.3.0", called with "1.3.0"
	 * gives true.
	 */
	public boolean isUpdateAndFirstLaunchOfVersion (String versionName) {
		ensureLoaded();
		if (lastVersion.equals("0.0.0")) {
			return false;
		}
		if (!thisVersion.equals(versionName)) {
			return false;
		}
		if (!isFirstLaunchOfThisVersion()) {
			return false;
		}
		
		return true;
	}
	
	public boolean isFirstLaunchEver() {
		ensureLoaded();
		return this.isFirstLaunchEver;
	}
	
	public boolean isFirstLaunchOfThisVersion() {
		ensureLoaded();
		return this.isFirstLaunchOfThisVersion;
	}
	
	public boolean isFirstLaunchOfMajorVersion() {
		ensureLoaded();
		return this.isFirstLaunchOfMajorVersion;
	}
	
	public long getMajorVersion() {
		return getMajorVersion(getCurrentVersionName());
	}
	
	/**
	 * Runs once per instance under the lock: it captures the old record, derives all three flags
	 * from it, then overwrites the record with the running version so the next process sees this
	 * launch as already done.
	 */
	private void ensureLoaded() {
		synchronized (this) {
			if (loaded) return;
			loaded = true;
			thisVersion = getCurrentVersionName();
			lastVersion = UserDefaults.getInstance().getString("versionNameInstalled", "0.0.0");
			isFirstLaunchEver = lastVersion.equalsIgnoreCase("0.0.0");
			isFirstLaunchOfThisVersion = !thisVersion.equalsIgnoreCase(lastVersion);
			isFirstLaunchOfMajorVersion = getMajorVersion(thisVersion) != getMajorVersion(lastVersion);
			UserDefaults.getInstance().setString("versionNameInstalled", thisVersion);
		}
	}
	
	/**
	 * Clearing the record and reloading makes lastVersion "0.0.0", so afterwards the
	 * first-launch-ever flag is set and the version flags compare against "0.0.0"; ensureLoaded
	 * takes the same lock again, which Java allows.
	 */
	private void deleteVersionRecord() {
		synchronized (this) {
			loaded = false;
			UserDefaults.getInstance().deleteKey("versionNameInstalled");
			ensureLoaded();
		}
	}
	
	/**
	 * Takes the text before the first dot as the major number, so "2.5.1" gives 2.
	 */
	private long getMajorVersion(String version) {
		String[] parts = version.split("\\.");
		if (parts.length > 0) {
			return Long.parseLong(parts[0]);
		}
		return 0;
	}
	
	/**
	 * Falls back to "0.0.0" when the package lookup fails.
	 */
	private String getCurrentVersionName() {
		String version = "0.0.0";
		try {
			PackageInfo pinfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return version;
	}
	
	public void copyAssetsInBackground(boolean resetOnFirstLaunch, boolean alwaysCopyConfigAndExtras, boolean forceReset, boolean resetOnMajorVersion, TaskUtils.ITask completion) {
		this.ensureLoaded();

		// && binds tighter than ||, so a reset happens on forceReset, on a first launch ever when
		// resetOnFirstLaunch is set, or on a new major version when resetOnMajorVersion is set;
		// failed deletions are ignored.
		if (forceReset || resetOnFirstLaunch && this.isFirstLaunchEver() || resetOnMajorVersion && this.isFirstLaunchOfMajorVersion()) {
			this.deleteVersionRecord();
			try {
				FileUtils.deleteDirectory(NetUtils.PLATFORM_DOCUMENTS + "tours");
				FileUtils.deleteDirectory(NetUtils.PLATFORM_DOCUMENTS + "tours_images");
				FileUtils.deleteDirectory(NetUtils.PLATFORM_DOCUMENTS + "extras");
				FileUtils.deleteDirectory(NetUtils.PLATFORM_DOCUMENTS + "logs");
			} catch (IOException e) {}
		}
		
		TaskUtils.runTaskInBackground(new ReallyCopyAssetsTask(alwaysCopyConfigAndExtras), completion);
	}
	
	private class ReallyCopyAssetsTask implements TaskUtils.ITask {
		boolean alwaysCopyConfigAndExtras;
		ReallyCopyAssetsTask(boolean alwaysCopyConfigAndExtras) {
			this.alwaysCopyConfigAndExtras = alwaysCopyConfigAndExtras;
		}
		@Override
		public void run() {
			reallyCopyAssets(alwaysCopyConfigAndExtras);
		}
	}
	
	/**
	 * Always runs on the background task; a failed config copy stops the run before the tour
	 * archives are unpacked.
	 */
	private void reallyCopyAssets(boolean alwaysCopyConfigAndExtras) {
		if (alwaysCopyConfigAndExtras) {
			try {
				FileUtils.deleteDirectory(NetUtils.PLATFORM_DOCUMENTS + "logs");
			} catch (IOException e) {}
			try {
				FileUtils.deleteDirectory(NetUtils.PLATFORM_DOCUMENTS + "extras");
			} catch (IOException e) {}
			try {
				this.copyConfigAndExtras();
			} catch (IOException e) {
				LogUtils.log("Error during copyAssets");
				return;
			}
		}
		
		try {
			// Apart from the forced config copy above, nothing is copied unless this is the first
			// launch of the running version.
			if (!this.isFirstLaunchOfThisVersion()) {
				return;
			}

			if (!alwaysCopyConfigAndExtras) {
				this.copyConfigAndExtras();
			}
		} catch (IOException e) {
			LogUtils.log("Error during copyAssets");
			return;
		}
		
		try {
			// The last flag differs from the one used for the extras and logs archives, and a
			// missing or broken archive is skipped silently.
			FileUtils.expandIntoDirectory(this.context.getAssets(), "data/" + "tours" + ".zip", "", false);
		} catch (IOException e) {
		}
		try {
			FileUtils.expandIntoDirectory(this.context.getAssets(), "data/" + "tours_images" + ".zip", "", false);
		} catch (IOException e) {
		}

	}
	
	/**
	 * Only a failure of the XML copy reaches the caller; deletion and archive errors are
	 * swallowed.
	 */
	private void copyConfigAndExtras() throws IOException {
		try {
			FileUtils.deleteDirectory(NetUtils.PLATFORM_DOCUMENTS + "extras");
		} catch (IOException e) {}
		try {
			FileUtils.deleteDirectory(NetUtils.PLATFORM_DOCUMENTS + "logs");
		} catch (IOException e) {}
		FileUtils.copyXmlFilesFromAssets(this.context.getAssets(), "data");
		try {
			FileUtils.expandIntoDirectory(this.context.getAssets(), "data/" + "extras" + ".zip", "", true);
		} catch (IOException e) {
		}
		try {
			FileUtils.expandIntoDirectory(this.context.getAssets(), "data/" + "logs" + ".zip", "", true);
		} catch (IOException e) {
		}
	}
}
