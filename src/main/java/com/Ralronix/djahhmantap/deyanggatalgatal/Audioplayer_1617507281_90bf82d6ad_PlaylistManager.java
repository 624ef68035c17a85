/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * adding tracks from string-array resources to the current playlist, and saving it. Each job first
 * records a PlaylistStatus in private SharedPreferences, so the static
 * isLoading/isExpanding/isSaving checks can read progress from any component. Results go out as
 * local broadcasts. The static currentPlaylist links the jobs: a load or an expand sets it, and a
 * later expand or save reads it. A cancel intent is handled on the main thread in onStartCommand,
 * which flags the running file or expander that the worker thread is polling.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617507281_90bf82d6ad_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.Ralronix.djahhmantap.deyanggatalgatal.Audioplayer_1617507281_90bf82d6ad.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.Ralronix.djahhmantap.deyanggatalgatal.Audioplayer_1617507281_90bf82d6ad.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.Ralronix.djahhmantap.deyanggatalgatal.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Ralronix.djahhmantap.deyanggatalgatal.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.Ralronix.djahhmantap.deyanggatalgatal.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Ralronix.djahhmantap.deyanggatalgatal.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Ralronix.djahhmantap.deyanggatalgatal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Ralronix.djahhmantap.deyanggatalgatal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.Ralronix.djahhmantap.deyanggatalgatal.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Ralronix.djahhmantap.deyanggatalgatal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.Ralronix.djahhmantap.deyanggatalgatal.PlaylistManager.extra.STATUS";

    static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Created in onCreate, so no broadcast can be sent before the service is created.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy on the main thread reads it. It
     * mirrors the persisted value, and sendError copies it into error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance between queued intents. It is not volatile, so
     * it is read and written without synchronisation.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load or save. onStartCommand and onDestroy read it from the main thread to
     * cut an in-progress read or write short.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never reset, so it stays true for every intent this instance
     * handles afterwards.
     */
    private volatile boolean cancelled;

    public Audioplayer_1617507281_90bf82d6ad_PlaylistManager() {
        super("Audioplayer_1617507281_90bf82d6ad_PlaylistManager");
    }

    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1617507281_90bf82d6ad_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. The one-day default in
        // onHandleIntent applies only when this extra is absent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Asks for the current playlist to be expanded with the tracks of the four string arrays and
     * then saved to filename.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResId,
                                     int titlesResId, int descriptionsResId, int trackTypesResId) {
        Intent expandIntent = new Intent(ACTION_EXPAND, null, context,
                Audioplayer_1617507281_90bf82d6ad_PlaylistManager.class);
        expandIntent.putExtra(EXTRA_FILENAME, filename);
        expandIntent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        expandIntent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        expandIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return expandIntent;
    }

    /**
     * Returns null with STALE, NOT_FOUND or ERROR_LOADING already set, ERROR_LOADING also when the
     * file reports failed after open. If it reports cancelled, null is returned and the status
     * stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistFile();

        try {
            // The clock is read before open, so time spent opening the file does not count towards
            // the playlist's age.
            long now = System.currentTimeMillis();
            playlistFile.open(this, filename);
            if ((!playlistFile.isCancelled()) && (!playlistFile.isFailed())) {
                long age = now - playlistFile.timestamp;
                // With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
                // STALE. A timestamp in the future gives a negative age and is also STALE.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The status becomes FRESH only after readPlaylist returns, so an IOException
                // thrown while reading still ends in ERROR_LOADING.
                Playlist playlist = playlistFile.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.playlistLoaded(playlist);
                return playlist;
            } else if (!playlistFile.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

        return null;
    }

    /**
     * Reads the status persisted by setStatus. With no stored value it returns UNKNOWN.
     * Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(
                        sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private void savePlaylist(Playlist playlist,
                              String filename) {
        // An empty or null filename, or no playlist (as for a save before any load), fails before
        // any file is touched. The error broadcast then carries ERROR_SAVING.
        if ((playlist == null) ||
                (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the field so onDestroy and onStartCommand can reach the writer while save runs.
        playlistFile = new Playlist.PlaylistFile(playlist);

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // Each status change is written to disk before the job goes on, so readStatus in another
        // component sees it.
        saveStatus("STATUS", playlistStatus);
    }

    private void sendPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, unlike apply, so the stored status is current when this
        // returns.
        editor.commit();
    }

    /**
     * Sends the current status value, so callers must call setStatus before this.
     */
    private void sendError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading and as saving, because an expand can end in a save.
        return (playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cut short when the service is destroyed, so the file is not
        // left half-written. Any other read or write is told to stop at once.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) &&
                    ((playlistFile.isReading()) || (playlistFile.isWriting()))) {
                playlistFile.cancelMode =
                        Playlist.PlaylistFile.CancelMode.IMMEDIATE;
            }
        }
        if ((playlistExpander != null) &&
                ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Before the filename check, so even a rejected request passes through LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked in three ways: the flag set by a cancel intent, the
                // file's own state, and an expander left over from an earlier expand. Any of them
                // turns the result into CANCELLED_LOADING and an error broadcast, even if a
                // playlist was read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }
                if (playlistFile != null) {
                    if (playlistFile.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                        return;
                    }
                }
                if (playlistExpander != null) {
                    if (playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                        return;
                    }
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers that call getCurrentPlaylist get
                    // the new playlist.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING as set by loadPlaylist.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already loaded or expanded by an earlier intent,
                // because it builds on currentPlaylist.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A missing filename is null, which passes
                // this check, so savePlaylist later reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!("".equals(filename))) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                    return;
                }
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the current playlist's id and name, and the four
                    // fields copied below carry its remaining metadata. Only the tracks come from
                    // the four resource arrays.
                    playlistExpander =
                            new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    final String[] fileNames = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    playlistExpander.description = playlist.description;
                    playlistExpander.author = playlist.author;
                    playlistExpander.artwork = playlist.artwork;
                    playlistExpander.sortOrder = playlist.sortOrder;
                    expandedPlaylist = playlistExpander.addTracks(
                            fileNames,
                            titles,
                            descriptions,
                            trackTypes).build();
                }
                // A cancel that arrives while addTracks or build runs is detected here, and the
                // expanded result is then dropped.
                if ((playlistExpander != null) &&
                        (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(expandedPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast and before the save, so both see the expanded
                    // playlist.
                    setCurrentPlaylist(expandedPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here is overwritten by ERROR_SAVING in savePlaylist when there is
                // no current playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before earlier queued intents finish,
        // which is what lets a cancel reach a running job. The intent is still passed to super,
        // which queues it.
        if ((intent != null) &&
                (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.cancelMode =
                        Playlist.PlaylistFile.CancelMode.IMMEDIATE;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels any pending or running expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
