/*
 * Static entry points for scheduling sound notifications, managing their sound files and reading
 * app manifest meta-data, routed through one manager held in a static field. The manager is
 * created or rebuilt by weakInitialize, which registerNotification and reRegister call before
 * using it. Most methods that use the manager check the field first and return false, null or an
 * empty value while it is unset. Changes to entries are followed by save so that they are
 * persisted, and arrays handed out by getNotifications stay referenced until freeTempReferences is
 * called.
 */
package jp.co.cyberagent.melo;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;

public class SoundNotificationUtil {

	/**
	 * Set only by weakInitialize; it stays null until that has run with a non-null context.
	 */
	private static SoundNotificationManager manager;

	/**
	 * One shared instance, so weakInitialize can unregister and re-register the same object and
	 * isForeground reads the state it tracks.
	 */
	private static SoundNotificationLifecycleCallbacks lifecycleCallbacks = new SoundNotificationLifecycleCallbacks();

	// GCされないよう一時的に保持するための領域
	private static HashSet<Object> tempReferences = new HashSet<Object>();

	static final String TAG = "SoundNotificationUtil";

	/**
	 * Levels 22 to 25 return false; every other level counts as legacy.
	 */
	public static boolean isLegacySoundApi() {
		// API 26以上、またはAPI 22未満ではlegacy動作
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return true;
		}

		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	public static boolean hasSameEntry(final SoundNotificationEntry entry) {
		if (manager == null) {
			return false;
		}
		return manager.hasSameEntry(entry);
	}

	/**
	 * Resolves a resource id from the meta-data name and type, falling back to a drawable named
	 * ic_stat_notify_template; getIdentifier returns 0 when no such resource exists, and 0 is also
	 * returned when there is no context or resources.
	 */
	public static int getSoundNotificationIcon() {
		int ret = 0;
		final Context ctx = manager.getContext();
		if (ctx != null && ctx.getResources() != null) {
			final String name = getMetadataStringValue(SoundNotificationDefine.KEY_META_DATA_ICON_NAME, "ic_stat_notify_template");
			final String type = getMetadataStringValue(SoundNotificationDefine.KEY_META_DATA_ICON_TYPE, "drawable");
			ret = ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
		}
		return ret;
	}

	public static String classToName(Class<?> c) {
		return (c == null) ? null : c.getCanonicalName();
	}

	/**
	 * Returns null instead of throwing when the class cannot be found, after logging the
	 * exception.
	 */
	public static Class<?> stringToClass(String s) {
		Class<?> c = null;
		try {
			c = Class.forName(s);
		} catch (Exception e) {
			logException(e);
		}
		return c;
	}

	public static String getMetadataStringValue(String key) {
		Bundle metadata = getMetadata();
		if (metadata != null && metadata.containsKey(key)) {
			return metadata.getString(key);
		}
		return null;
	}

	/**
	 * A key that is present but mapped to null also yields defaultValue, because Bundle.getString
	 * with a default does so.
	 */
	public static String getMetadataStringValue(String key, String defaultValue) {
		Bundle metadata = getMetadata();
		if (metadata != null && metadata.containsKey(key)) {
			return metadata.getString(key, defaultValue);
		}
		return defaultValue;
	}

	public static Object getMetadataValue(String key) {
		Bundle metadata = getMetadata();
		if (metadata != null && metadata.containsKey(key)) {
			return metadata.get(key);
		}
		return null;
	}

	/**
	 * Reads the application-level meta-data from the manifest through the package manager; returns
	 * null with no manager, no context, or when the lookup throws.
	 */
	private static Bundle getMetadata() {
		Context ctx = (manager != null) ? manager.getContext() : null;
		if (ctx == null) {
			return null;
		}
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (ai != null) {
				return ai.metaData;
			}
		} catch (Exception e) {
			logException(e);
		}
		return null;

	}

	public static void registerNotification(Context ctx, SoundNotificationEntry entry) {
		weakInitialize(ctx);
		if (manager == null) {
			return;
		}
		// The entry is stored first, then save persists the updated list.
		manager.register(entry, false);
		manager.save();
	}

	public static String[] getNotifications() {
		if (manager == null) {
			return new String[] {};
		}
		String[] ret = manager.getEntryJson();

		// Stored so the returned array stays reachable until freeTempReferences clears the set.
		tempReferences.add(ret);

		return ret;
	}

	public static boolean hasSoundFile(String filename) {
		if (manager == null) {
			return false;
		}
		File f = manager.getVoiceFile(filename);
		// A missing file yields false, since canRead is false for a path that does not exist.
		return f.canRead();
	}

	public static boolean copySoundFile(String filename, String source) {
		Log.d(TAG, "copySoundFile");
		if (manager == null) {
			return false;
		}
		return manager.copySoundFile(source, filename);
	}

	public static boolean deleteSoundFile(String filename) {
		Log.d(TAG, "deleteSoundFile: " + filename);
		return manager != null && manager.deleteSoundFile(filename);
	}

	public static boolean deleteSoundFileAll() {
		Log.d(TAG, "deleteSoundFileAll");
		return manager != null && manager.deleteSoundFileAll();
	}

	public static boolean addNotification(final int requestCode, final long startTime, final int dayOfWeekMask, final String soundName,
			final String title, final String body) {
		Log.d(TAG, "addNotification");
		if (manager == null) {
			return false;
		}

		final Context ctx = manager.getContext();
		if (ctx == null) {
			return false;
		}

		try {
			SoundNotificationEntry entry = new SoundNotificationEntry();
			entry.icon = getSoundNotificationIcon();
			entry.requestCode = requestCode;
			// Null strings are stored as empty strings, and the ticker repeats the title.
			entry.soundName = soundName != null ? soundName : "";
			entry.title = title != null ? title : "";
			entry.ticker = title != null ? title : "";
			entry.message = body != null ? body : "";
			entry.callbackActivityName = getMetadataStringValue(SoundNotificationDefine.KEY_META_DATA_CALLBACK_ACTIVITY, SoundNotificationDefine.UNITY_ACTIVITY);
			entry.startTime = startTime;
			entry.dayOfWeekMask = dayOfWeekMask;
			entry.isPrewarm = true;
			entry.channelId = getNotificationChannelId();

			// Passing the manager's own context means weakInitialize does not rebuild the manager
			// here.
			registerNotification(ctx, entry);

			return true;
		} catch (Exception e) {
			logException(e);
		}

		return false;
	}

	public static boolean removeNotification(int requestCode) {
		Log.d(TAG, "removeNotification");
		if (manager == null) {
			return false;
		}

		manager.unregister(requestCode);
		manager.save();

		// Runs after save, so it reads back the data that was just written.
		manager.load();

		return true;
	}

	public static boolean addSubNotification(final int targetRequestCode, final int requestCode, final long startTime, final String soundName,
			final String title, final String body) {
		Log.d(TAG, "addSubNotification");
		return manager != null && manager.addSubNotification(requestCode, targetRequestCode, startTime, soundName, title, body);
	}

	public static boolean stopSubNotificationByTargetRequestCode(int targetRequestCode) {
		return manager != null && manager.stopSubNotificationByTargetRequestCode(targetRequestCode);
	}

	public static ArrayList<SoundNotificationEntry> getSubNotification(int targetRequestCode) {
		return (manager != null) ? manager.getSubNotification(targetRequestCode) : new ArrayList<SoundNotificationEntry>();
	}

	public static boolean removeSubNotification(int targetRequestCode, int requestCode) {
		return manager != null && manager.removeSubNotification(requestCode, targetRequestCode);
	}

	public static void clearNotificationAll() {
		Log.d(TAG, "clearNotificationAll");
		if (manager == null) {
			return;
		}
		manager.clear(false);
		manager.save();
	}

	public static void freeTempReferences() {
		tempReferences.clear();
	}

	public static void weakInitialize(Context ctx) {
		if (ctx == null) {
			Log.e(TAG, "weakInitialize: ctx == null");
			return;
		}
		// Activity or service contexts are swapped for their application context, so the cast
		// below works and the manager is not tied to a short-lived context.
		if (!(ctx instanceof Application)) {
			Log.w(TAG, "weakInitialize: ctx instanceof Application == false");
			ctx = ctx.getApplicationContext();
		}

		Application app = (Application) ctx;

		// 再登録
		app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		app.registerActivityLifecycleCallbacks(lifecycleCallbacks);

		// Managerを新規作成または再生成
		if (manager == null) {
			Log.d(TAG, "new SoundNotificationManager");
			manager = new SoundNotificationManager(ctx);
		} else if (!manager.isTargetingContext(ctx)) {
			Log.d(TAG, "Rebuild SoundNotificationManager");
			manager.rebuildByContext(ctx);
		}
	}

	public static String getNotificationChannelName() {
		return manager != null ? manager.getNotificationChannelName() : null;
	}

	public static String getNotificationChannelId() {
		return manager != null ? manager.getNotificationChannelId() : null;
	}

	public static boolean isForeground() {
		return lifecycleCallbacks != null && lifecycleCallbacks.isForeground();
	}

	/**
	 * weakInitialize runs first so that a manager exists even when this is the first call in the
	 * process, for example after a boot broadcast.
	 */
	public static void reRegister(Context ctx, boolean isBootBroadcast) {
		weakInitialize(ctx);

		Log.d(TAG, "reRegister");
		if (manager != null) {
			manager.reRegister(isBootBroadcast);
		}
	}

	/**
	 * Captures the full stack trace as text; errors while closing the writers are ignored, so the
	 * result is returned regardless.
	 */
	public static String exceptionToString(Exception e) {
		String ret = null;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			e.printStackTrace(pw);
			pw.flush();
			ret = sw.toString();
		} finally {
			try {
				pw.close();
				sw.close();
			} catch (Exception ex) {
				// no care.
			}
		}
		return ret;
	}

	public static void logException(Exception e) {
		if (e != null) {
			Log.e(TAG, exceptionToString(e));
		}
	}

	/**
	 * Both URI methods return null while no manager exists.
	 */
	public static Uri getVoiceFileFileProviderUri(String filename) {
		return manager != null ? manager.getVoiceFileFileProviderUri(filename) : null;
	}

	public static Uri getVoiceFileUri(String filename) {
		return manager != null ? manager.getVoiceFileUri(filename) : null;
	}

}
