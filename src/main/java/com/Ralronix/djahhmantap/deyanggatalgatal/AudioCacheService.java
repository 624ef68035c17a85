package com.Ralronix.djahhmantap.deyanggatalgatal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages a disk cache for audio files.
 * <p/>
 * The cached files are registered in an {@link AudioCacheMap}. The service keeps one active cache and
 * a set of registered caches keyed by their file names. Caches are loaded and saved by
 * {@link AudioCacheLoader} and {@link AudioCacheSaver}, files are downloaded by {@link FileDownloader},
 * and downloads that belong to another cache file are handed to {@link AudioCacheUpdater}.
 * Results are reported through local broadcasts.
 */

public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * One ID serves both the foreground notification and the progress updates.
	 */
	static final int DOWNLOAD_NOTIFICATION_ID = R.id.audio_download_notification;
	/**
	 * Map of registered cache instances keyed by cache names.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Name of the active cache.
	 * <p/>
	 * Empty but not null if not set.
	 */
	private String currentFileName = "";
	/**
	 * Name of a cache which is being saved. Empty but not null if nothing is being saved.
	 */
	private String savingFileName;
	private String loadingFileName;
    /**
     * Name of a cache to load once the running save has finished.
     */
    private String queuedFileName = "";
    /**
	 * Time of the last successful save of the current cache.
	 */
	private long lastSaveTime;
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
	 * Number of times the download notification has been put in the foreground and not yet released.
	 */
	private int activeDownloads;
	/**
	 * Downloads that haven't been reported as done yet.
	 * <p/>
	 * Null when no pending downloads exist.
	 */
	private Set<String> pendingDownloads;

    /**
     * The builder is built once and reused, so values set for one notification stay on the next
     * one unless overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use and set back to null whenever it empties. isPending handles
     * the null state.
     */
    private void addPendingDownload(String fileName) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fileName);
	}

	/**
	 * Returns true if a download of the given file has been started and not yet reported as done.
	 * False if there's no such download or the given fileName is null.
	 *
	 * @param fileName Name of a file to query for.
	 */
	final boolean isPending(String fileName) {
		return (pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName));
	}
    static int getDefaultCacheSize() {
		return 1024;
	}
	/**
	 * Registers a cache under the given file name, or removes the registration when the cache is null.
	 */
    public static void registerCache(String fileName, AudioCacheMap cache) {
		// Null or empty names are ignored. The map is static, so registrations outlive this
		// service instance. ConcurrentHashMap takes no null values, so a null cache means removal.
		if (fileName != null && fileName.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (cache != null) {
				caches.put(fileName, cache);
			} else {
				caches.remove(fileName);
			}
		}
	}
	/**
	 * Returns the cache registered for fileName, or null if the name is null, empty or has no registered cache.
	 *
	 * @param fileName Name of the cache file to look for.
	 */
	public static AudioCacheMap getCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && caches != null) {
			return caches.get(fileName);
		}
		return null;
	}
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Stores "notfound_" plus the name as true. mergeAndDelete reads the same key,
					// and this class never clears it.
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Each call must be matched by one decrement, in a receiver or in releaseForegroundNotification,
	 * before the foreground is left.
	 */
	private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(DOWNLOAD_NOTIFICATION_ID, notification);
    }
	/**
	 * Takes back one foreground start for a download request that started no download, and leaves
	 * the foreground when no download is left.
	 */
	private void releaseForegroundNotification() {
		if (--activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
	}
    /**
	 * Hands a finished download that belongs to another cache file to AudioCacheUpdater.
	 */
	private void startCacheUpdate(String cacheFileName, String key, String path, Intent source) {
		if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent updateIntent = new Intent("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheUpdater.action.SET_DOWNLOADED",
					null, getApplicationContext(), AudioCacheUpdater.class);
			if (source != null) {
				// All extras of the downloader broadcast are copied first, so AUTOPLAY and
				// AUTOPLAY_INTENT reach the updater. The three puts below then win over any copied
				// value with the same key.
				updateIntent.putExtras(source.getExtras());
			}
			updateIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.AUDIO_CACHE_FILENAME", cacheFileName);
			updateIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.KEY", key);
			updateIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.PATH", path);
			ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
		}
	}
    /**
	 * Registers the cache and starts AudioCacheSaver to write it to the given file, unless that file is already
	 * being saved. Null or empty file names and null caches are ignored.
	 */
	private void startSaving(String fileName, AudioCacheMap cache) {
		if (fileName == null || fileName.length() <= 0 || cache == null) return;
		// Skips a second save of a file already being saved. savingFileName is cleared by the
		// saver receiver on SAVED, CANCELLED or ERROR for that name.
		if (fileName.equals(savingFileName)) return;

		Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		// Registers the cache before starting the saver, so it is in the registry under this name
		// when the saver runs.
		registerCache(fileName, cache);
		saveIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME", fileName);
		savingFileName = fileName;
		ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
	}
	/**
	 * Saves current cache to its backing file when the current cache has been changed.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaving(currentFileName, currentCache);
		}
	}
	/**
	 * Saves the current cache to the given file.
	 */
	private void saveCache(String fileName) {
		startSaving(fileName, currentCache);
	}
	/**
	 * Returns true if the current cache has changed since it was last saved.
	 */
	private boolean hasChangedSinceSave() {
		// Compares millisecond timestamps with a strict greater-than. For example, a change at
		// 1000 and a save at 1500 gives false, and a change in the same millisecond as the save
		// also gives false.
		return (lastChangeTime > lastSaveTime);
	}
	/**
	 * Makes the cache registered under the given name the active cache. If no cache is registered under
	 * that name, a new empty cache is registered and the file is loaded.
	 *
	 * @param newFileName   Name of the new cache. The backing file may or may not exist.
	 * @param copyAndMerge  If true, the old current cache is merged into the registered one.
	 */
	private void switchToCache(String newFileName, boolean copyAndMerge) {
		AudioCacheMap otherCache = getCache(newFileName);
		if (otherCache == null) {
			// A new cache is registered before its file is loaded, empty unless the old current
			// cache is merged into it. When LOADED arrives, switchToCache finds it through getCache.
			AudioCacheMap oldCache = currentCache;
			currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			currentCache.statusListener = statusListener;
			if (copyAndMerge && oldCache != null) currentCache.merge(oldCache);
			registerCache(newFileName, currentCache);
			loadFile(newFileName);
		} else {
			// Listeners are set again so status changes and deletions in a registered cache reach
			// this service.
			otherCache.deleteListener = mapListener;
			otherCache.statusListener = statusListener;
			if (copyAndMerge && currentCache != null && otherCache != currentCache) {
				otherCache.merge(currentCache);
			}
			currentCache = otherCache;
		}
		currentFileName = newFileName;
	}
	private void broadcastAlreadyInCache(String fileName, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FROM_URI", fileName);
		broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcast);
	}
    /**
	 * Starts AudioCacheLoader for the given cache file, unless that file is already being loaded.
	 *
	 * @param fileName      Name of the cache file to load. Null or empty values are silently ignored.
	 */
	final void loadFile(String fileName) {
		if (fileName == null || fileName.length() <= 0) return;
		// Skips a file already being loaded. loadingFileName is cleared by the loader receiver.
		if (fileName.equals(loadingFileName)) return;
		Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		loadIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(loadIntent);
		// the queued file is now being loaded
		if (fileName.equals(queuedFileName)) queuedFileName = "";
	}

    @Override
    public final void setItemSize(String key, int size) {
        if (currentCache != null) currentCache.setSize(key, size);
    }

    @Override
    public final void setItemSizeAndState(String key, int size, CacheItem.State state) {
        if (currentCache != null) currentCache.setSizeAndState(key, size, state);
    }

    @Override
    public final void setItemState(String key, CacheItem.State state) {
        if (currentCache != null) currentCache.setState(key, state);
    }

	final void broadcastDownloaded(String fromUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcast);
	}

    @Override
    public final void setItemDownloaded(String key, boolean downloaded) {
        if (currentCache != null) currentCache.setDownloaded(key, downloaded);
    }

    @Override
    public final boolean download(String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Runs before the foreground start, so a repeated request for a file already in flight
		// returns true without raising activeDownloads a second time.
		if (isPending(fileName)) return true;

        // Each call past the pending check counts one foreground start. The receivers count it
        // back down on DOWNLOADED, CANCELLED or ERROR, and leave the foreground when the count
        // reaches zero. A call that starts no download takes its count back before returning.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (currentCache != null && fileName != null && fileName.length() > 0) {
			// A downloaded item whose file still exists is reported as ALREADY_IN_CACHE. If the
			// file is gone, it is downloaded again.
			if (!overwrite && currentCache.isDownloaded(fileName)) {
				String path = currentCache.getPath(fileName);
				File checkFile = new File(path);
				if (checkFile.exists()) {
					// file seems to exist. assume that it's valid.
					currentCache.setState(fileName, CacheItem.State.READY);
					broadcastAlreadyInCache(fileName, path);
					releaseForegroundNotification();
					return true;
				}
			}
			if (ConnectivityChecker.isConnected()) {
				// time to download the file
				currentCache.setState(fileName, CacheItem.State.QUEUED);
				// make sure the folder exists
				new File(currentCache.getDirectory()).mkdirs();
				// The item's path is switched to the temp path before the intent is built, so
				// TO_PATH below carries the temp path, not the final one.
				String tmpPath = currentCache.getTempPath(fileName);
				currentCache.setPath(fileName, tmpPath);
				Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				downloadIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FROM_URI", fileName);
				downloadIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.TO_PATH", currentCache.getPath(fileName));
				downloadIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache that is active now. FileDownloaderReceiver
				// compares this name with currentFileName when the result arrives. If the active
				// cache has changed by then, the result is also handed to AudioCacheUpdater for
				// the tagged file.
				downloadIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloadIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The overwrite argument only decides whether the existing-file check above runs.
				// FileDownloader is always sent false here.
				downloadIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.OVERWRITE", false);

				ArrayList<String> unacceptableList = new ArrayList<>();
				// Responses typed text/html are rejected, since only audio is expected.
				unacceptableList.add("text/html");	// we're expecting audio
				downloadIntent.putStringArrayListExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.UNACCEPTABLE_MIME_TYPES", unacceptableList);
				startService(downloadIntent);
				// Added after the service has been started. The DOWNLOADING broadcast adds the
				// same name again, and the set keeps one copy.
				addPendingDownload(fileName);
				return true;
			}
		}
		// False when there is no current cache, the name is empty, or there is no connection.
		releaseForegroundNotification();
		return false;
	}
	/**
	 * Returns the directory of the current cache, or an empty string if there is no current cache.
	 */
	public final String getCacheDirectory() {
		if (currentCache != null)
			return currentCache.getDirectory();
		return "";
	}
	final void broadcastDeleted(String fileName, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FROM_URI", fileName);
		broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcast);
	}

    @Override
    public final void mergeAndDelete(String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + fileName, false);
			}
			// Files marked not found are skipped, as is the active cache, which cannot be merged
			// into itself.
			if (!notFound) {
				// don't process an already active cache, or an already non-existent one
				if (!fileName.equals(currentFileName)) {
					Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
					loadIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME", fileName);
					loadIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.MERGE_AND_DELETE", true);
					startService(loadIntent);
				}
			}
		}
	}
	/**
	 * Broadcasts an error with a message for the given file.
	 */
	final void broadcastErrorMessage(String fileName, String errorMsg) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.ERROR_MESSAGE", errorMsg);
		broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * Makes the given cache file the active one. The previous active cache stays registered and is saved.
	 */
	public final void switchToFile(String fileName) {
		if (fileName.length() > 0) {
			if (currentCache != null) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				// An unnamed current cache holds items gathered before any file was chosen. It is
				// merged into the target instead of being saved under an empty name.
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchToCache(fileName, true);
					return;
				}
				// The old cache stays registered under its own name and is saved before the
				// switch. The target then gets no merge.
				registerCache(currentFileName, currentCache);
				saveCache(currentFileName);
			}
			switchToCache(fileName, false);
		}
	}
	public final boolean download(String fileName) {
		return download(fileName, false, false, null);
	}
	/**
	 * Asks FileDownloader to cancel the download of the given file if it is queued or running.
	 */
	public final void cancelDownload(String fileName) {
		if (currentCache != null && fileName != null && fileName.length() > 0) {
			CacheItem.State state = currentCache.getState(fileName);
			// Only queued or running downloads get a cancel. The cache name is sent so the
			// CANCELLED broadcast matches the current cache.
			if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.Ralronix.djahhmantap.deyanggatalgatal.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FROM_URI", fileName);
				cancelIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}
	/**
	 * Deletes the downloaded file of the given item and resets the item's downloaded flag.
	 * Returns false if the item isn't downloaded or there's no connection.
	 */
	public final boolean deleteFromCache(final String fileName) {
		// Returns true once the request is accepted. The outcome arrives later as DELETED or ERROR
		// from the delete task.
		if (currentCache != null && fileName != null && fileName.length() > 0 && ConnectivityChecker.isConnected()
				&& currentCache.isDownloaded(fileName)) {
			final String path = currentCache.getPath(fileName);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public final void onDeleteResult(boolean deleted) {
							if (deleted) {
								AudioCacheService.this.currentCache.setDownloaded(fileName, false);
								AudioCacheService.this.currentCache.setState(fileName, CacheItem.State.READY);
								broadcastDeleted(fileName, path);
								return;
							}
							broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
						}
					}).execute(path);
				} else {
					currentCache.setDownloaded(fileName, false);
					currentCache.setState(fileName, CacheItem.State.READY);
				}
			}
			return true;
		}
		return false;
	}
	public final CacheItem getItem(String fileName) {
		if (currentCache != null) {
			return currentCache.getItem(fileName);
		}
		// With no current cache an empty item is returned, never null.
		return CacheItem.empty();
	}
	public final boolean isItemPresent(String fileName) {
		if (currentCache != null) {
			return currentCache.isPresent(fileName);
		}
		return false;
	}
	public final boolean isItemDownloaded(String fileName) {
		if (currentCache != null) {
			return currentCache.isDownloaded(fileName);
		}
		return false;
	}
	public final String getItemPath(String fileName) {
		if (currentCache != null) {
			return currentCache.getPath(fileName);
		}
		return "";
	}
	public final String getItemFileName(String fileName) {
		if (currentCache != null) {
			return currentCache.getFileName(fileName);
		}
		return "";
	}
	final void broadcastLoaded(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	final void broadcastCancelled(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	@Override
	public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// register a notification channel on api 26 and above
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and above a notification needs a channel. "audio_cache" must match the ID used
        // by the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // set map listeners for the current cache. some cache maps are already init-ed

		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		}
		currentCache.statusListener = statusListener;
		/*
		 * BROADCAST RECEIVERS.
		 */

		if (downloaderReceiver == null) {
			// register downloader receiver if not registered yet
			IntentFilter filter = new IntentFilter("com.Ralronix.djahhmantap.deyanggatalgatal.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.Ralronix.djahhmantap.deyanggatalgatal.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.Ralronix.djahhmantap.deyanggatalgatal.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.Ralronix.djahhmantap.deyanggatalgatal.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.Ralronix.djahhmantap.deyanggatalgatal.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			// register saver receiver if not registered yet
			IntentFilter filter = new IntentFilter("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// Starts with no save in progress, so the equality guards compare against an empty
			// name instead of null.
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			// register loader receiver if not registered yet
			IntentFilter filter = new IntentFilter("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			// Starts with no load in progress.
			loadingFileName = "";
		}
		if (updaterReceiver == null) {
			// register updater receiver if not registered yet
			IntentFilter filter = new IntentFilter("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	@Override
	public void onDestroy() {
		/*
		 * BROADCAST RECEIVERS	unregister all receivers
		 */
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// save if dirty & instance exists
		saveIfChanged();
		// clear instance internals
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.action.SAVE_CACHE")) {
			// get the intent argument. use the current filename if not given
			String fileName = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME");
			// A missing name falls back to the current cache file.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED set, an unchanged cache is not saved again.
			if (!intent.getBooleanExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
				// save unless asked to save only a changed cache and nothing has changed
				saveCache(fileName);
			}
		} else if (action.equals("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.action.LOAD_CACHE")) {
			// get the intent argument. use the current filename if not given
			String fileName = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadFile(fileName);
		} else if (action.equals("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FROM_URI"),
                    intent.getBooleanExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.action.DELETE")) {
			deleteFromCache(intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FROM_URI"));
        }
		// The service is not restarted with a null intent after being killed.
		return START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// allow rebinding
		return true;
    }

	/**
	 * Reports the results of deleting files of the active cache.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onItemDeleted(String key, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Field initializers run in textual order, so mapListener must be declared above this line or
	 * the first cache would get a null delete listener. statusListener is assigned only after this
	 * line, which is why onCreate sets it on the cache again.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void statusChanged(String key, CacheItem.State status) {
			// Every status change marks the cache dirty, so it is saved on the next saveIfChanged.
			lastChangeTime = System.currentTimeMillis();
			// send this as a local broadcast and also call the external listener if registered.
			Intent intent = new Intent();
			intent.setAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.STATUS", status.name());
			intent.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.statusChanged(key, status);
            }
        }
    };
	/**
	 * Status change listener called for the current cache.
	 */
	private StatusListener externalListener;
    LocalBroadcastManager localBroadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
    /**
	 * Handles results of AudioCacheLoader.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME");
				if (fileName == null || fileName.length() <= 0) return;
				// MERGE_AND_DELETE loads come from mergeAndDelete. The loaded cache absorbs the
				// current one, takes over as current under the current name, and its own file is
				// deleted and marked not found.
				if (intent.getBooleanExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.MERGE_AND_DELETE", false)) {
					// process the request loader
					boolean isMerged = false;
					if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
						// merge only if necessary
						AudioCacheMap otherCache = getCache(fileName);
						if (otherCache != null) {
							// merge the current cache into the loaded one
							otherCache.deleteListener = mapListener;
							otherCache.statusListener = statusListener;
							if (otherCache != currentCache && currentCache != null) {
								otherCache.merge(currentCache);
							}
							// loaded cache becomes the new current cache
							currentCache = otherCache;
							isMerged = true;
							// register current name + cache
							registerCache(currentFileName, currentCache);
							// delete the obsolete file
							File cacheFile = getFileStreamPath(fileName);
							String path = cacheFile.getAbsolutePath();
							if (cacheFile.exists()) {
								new FileDeleteTask(new IgnoredDeleteCallback(AudioCacheService.this, path)).execute(path);
							}
							// mark obsolete
							markNotFound(AudioCacheService.this, fileName);
							// remove cache from the registered caches
							if (caches != null) caches.remove(fileName);
						}
					}
					// Setting lastChangeTime makes the merged cache count as changed, so the next
					// saveIfChanged writes it.
					if (isMerged) {
						// send broadcast loaded, we merged with the current cache
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(fileName);
					}
				} else {
					// A plain LOADED for a name that is no longer current is dropped, and
					// loadingFileName stays set in that case.
					if (fileName.equals(currentFileName)) {
						// perform the switch to an actual cache file
						switchToCache(fileName, true);
						if (fileName.equals(queuedFileName)) queuedFileName = "";
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			} else if ("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME");
				// A missing file during merge-and-delete is marked so it isn't tried again, and no
				// error is broadcast.
				if (intent.getBooleanExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.MERGE_AND_DELETE", false)) {
					// process the request loader
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME");
				// Errors of merge-and-delete loads are ignored.
				if (!intent.getBooleanExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.MERGE_AND_DELETE", false)) {
					// process the request loader
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	/*
	 * BROADCAST RECEIVER FOR SAVING CACHE.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME");
				// Results for a file other than the one being saved are ignored. lastSaveTime is
				// only set for the tracked save, and only while its file is still the current one.
				if (fileName == null || !fileName.equals(savingFileName)) return;
				// set last save time to the current cache
				if (fileName.equals(currentFileName)) lastSaveTime = System.currentTimeMillis();
				// send save broadcast
				Intent broadcast = new Intent();
				broadcast.setAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.broadcast.SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME", fileName);
				localBroadcastManager.sendBroadcast(broadcast);
				// reset save state
				savingFileName = "";
				// if a next cache is queued, load that one immediately
				if (queuedFileName != null && queuedFileName.length() > 0) {
					loadFile(queuedFileName);
					queuedFileName = "";
				}
			} else if ("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// make aware that we got cancelled
					broadcastCancelled(fileName);
					// reset save state
					savingFileName = "";
					// if a next cache is queued, load that one immediately
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// make aware that saving failed
					broadcastError();
					// reset save state
					savingFileName = "";
					// if a next cache is queued, load that one immediately
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}
	/*
	 * BROADCAST RECEIVER FOR UPDATES OF ANOTHER CACHE FILE.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String path = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.PATH");
					if (intent.getBooleanExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.AUTOPLAY", false)) {
						// try to execute autoplay react intent if defined
						PendingIntent autoplayPending = intent.getParcelableExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.AUTOPLAY_INTENT");
						if (autoplayPending != null) {
							try {
								autoplayPending.send();
							} catch (PendingIntent.CanceledException cancelError) {
							}
						}
					}
					// Same bookkeeping as FileDownloaderReceiver: a download this service tracks
					// releases one foreground count. DOWNLOADED is broadcast either way.
					if (isPending(fromUri)) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;

                        broadcastDownloaded(fromUri, path);

                        --activeDownloads;
						if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
					} else {
                        broadcastDownloaded(fromUri, path);
                    }
				}
			} else if ("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        --activeDownloads;
						if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
					}
				}
			} else if ("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        --activeDownloads;
						if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
					}
				}
			}
		}
	}
	/*
	 * BROADCAST RECEIVER FOR FILE DOWNLOADS.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.AUDIO_CACHE_FILENAME");
			// Decided per broadcast. Results for an item present in the current cache are still
			// applied when the tag names another cache file.
			boolean isCacheAction = (cacheFileName != null && cacheFileName.equals(currentFileName));

			if ("com.Ralronix.djahhmantap.deyanggatalgatal.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCacheAction || currentCache.isPresent(fromUri)) {
						String path = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.TO_PATH");
						currentCache.setState(fromUri, CacheItem.State.DOWNLOADING);
						addPendingDownload(fromUri);

						Intent broadcast = new Intent();
						broadcast.setAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FROM_URI", fromUri);
						broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			}

			if ("com.Ralronix.djahhmantap.deyanggatalgatal.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCacheAction || currentCache.isPresent(fromUri)) {
						String path = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.TO_PATH");
						currentCache.setDownloaded(fromUri, true);
						currentCache.setState(fromUri, CacheItem.State.DOWNLOADED);
						if (intent.getBooleanExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.AUTOPLAY", false)) {
							// try to execute autoplay react intent if defined
							PendingIntent autoplayPending = intent.getParcelableExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.AUTOPLAY_INTENT");
							if (autoplayPending != null) {
								try {
									autoplayPending.send();
								} catch (PendingIntent.CanceledException cancelError) {
								}
							}
						}
						// remove from tracking
						boolean trackerRemove = (isCacheAction || isPending(fromUri));
						if (trackerRemove) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                        }
						broadcastDownloaded(fromUri, path);
                        if (trackerRemove) {
                            --activeDownloads;
                            // The count is clamped at zero. Reaching zero saves a changed cache
                            // and removes the download notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
					// Runs even when the item was also updated in the current cache above, so the
					// tagged cache file records the download as well.
					if (!isCacheAction) {
						// the download belongs to another cache file, let AudioCacheUpdater record it there
						String path = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.TO_PATH");
						startCacheUpdate(cacheFileName, fromUri, path, intent);
					}
				}
			} else if ("com.Ralronix.djahhmantap.deyanggatalgatal.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCacheAction || currentCache.isPresent(fromUri)) {
						long progressBytes = intent.getLongExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.TO_PATH");
						String displayname = "";
						if (path != null) {
							// get the simple file name for displaying
							int pos = path.lastIndexOf('/');
							if (pos < 0) pos = path.lastIndexOf('\\');
							if (pos >= 0) path = path.substring(pos + 1);
							displayname = path;
						}
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayname)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same ID as startForeground, so progress updates replace the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, notification);
                    }
                }
			} else if ("com.Ralronix.djahhmantap.deyanggatalgatal.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCacheAction || currentCache.isPresent(fromUri)) {
						currentCache.setState(fromUri, CacheItem.State.CANCELLED);
					}
					// Same release rule as for DOWNLOADED, also for an item that a cache
					// switch has taken out of the current cache.
					if (isCacheAction || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                }
			} else if ("com.Ralronix.djahhmantap.deyanggatalgatal.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCacheAction || currentCache.isPresent(fromUri)) {
						currentCache.setState(fromUri, CacheItem.State.ERROR);
						String errorMessage = intent.getStringExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.Ralronix.djahhmantap.deyanggatalgatal.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.ERROR_MESSAGE", errorMessage);
							broadcast.putExtra("com.Ralronix.djahhmantap.deyanggatalgatal.extra.FILE", fromUri);
							localBroadcastManager.sendBroadcast(broadcast);
						} else {
							broadcastError();
						}
					}
					// Same release rule as for DOWNLOADED, also for an item that a cache
					// switch has taken out of the current cache.
					if (isCacheAction || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                }
            }
        }
    }
}
