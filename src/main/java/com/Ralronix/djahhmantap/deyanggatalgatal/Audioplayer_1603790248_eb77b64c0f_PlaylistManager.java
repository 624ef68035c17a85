/*
 * Runs playlist loading, expanding and saving on a background worker, one queued intent at a time,
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which
 * keeps the status in a field and also writes it to SharedPreferences, so the static helpers
 * readStatus, isLoading, isSaving and isExpanding can query it from other components. A successful
 * load or expand is stored in the static currentPlaylist, and EXPAND and SAVE work on whatever is
 * stored there, so they need an earlier LOAD or a setCurrentPlaylist call. A CANCEL intent is
 * acted on in onStartCommand, on the main thread, by flagging this instance and signalling the
 * loader or expander that is running.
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

public class Audioplayer_1603790248_eb77b64c0f_PlaylistManager extends IntentService {
    // Actions the service can perform
    final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extras the actions might take
    final static String EXTRA_FILES_RES_ID = getExtraPrefix() + "extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = getExtraPrefix() + "extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_FILENAME = getExtraPrefix() + "extra.FILENAME";
    /**
     * The value is in milliseconds, and 0 turns off the staleness check in loadPlaylist.
     */
    final static String EXTRA_MAX_AGE = getExtraPrefix() + "extra.MAX_AGE_MILLISECS";
    final static String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_PLAYLIST_ID = getExtraPrefix() + "extra.PLAYLIST_ID";
    final static String EXTRA_STATUS = getExtraPrefix() + "extra.STATUS";

    // BroadCast Messages the service can send out
    final static String ACTION_NOTIFY_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    final static String ACTION_NOTIFY_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    final static String ACTION_NOTIFY_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    final static String ACTION_NOTIFY_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    final static String ACTION_NOTIFY_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread to cancel work in flight.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once onStartCommand sets this, nothing in this class clears it, so any LOAD or EXPAND that
     * this instance still handles reports cancellation. SAVE does not check it.
     */
    private volatile boolean cancelled;

    /**
     * Each new instance starts at UNKNOWN, while the copy saved in preferences carries over
     * between instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The field is static, so the playlist outlives each service instance and stays readable
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1603790248_eb77b64c0f_PlaylistManager() {
        super("Audioplayer_1603790248_eb77b64c0f_PlaylistManager");
    }

    /**
     * The max age is set to 0, so the file is loaded however old it is. An intent that lacks
     * EXTRA_MAX_AGE gets a one-day limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1603790248_eb77b64c0f_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE, 0L);

        return result;
    }

    /**
     * Returns null on every path except a fresh read: cancelled, failed, stale, missing or I/O
     * error. The status it leaves tells the caller which case happened. The loader goes into the
     * field before open, so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistFile();

        try {
            // The time is taken before the file is opened, so the age is measured from when the
            // request began.
            final long now = System.currentTimeMillis();

            loader.open(this, filename);
            if (loader.isCancelled() ||
                    loader.isFailed()) {
                // A cancel is reported by the caller. A failure is reported here as ERROR_LOADING.
                if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }

            // Suppose maxAge is 86,400,000 ms (one day) and the timestamp is 90,000,000 ms before
            // now. Then fileAge is 90,000,000, which is more than maxAge, so the result is STALE
            // and the file is never read. A negative age, where the timestamp is later than now,
            // also counts as stale.
            final long fileAge = now - loader.timestamp;
            if (maxAge > 0
                    && (fileAge < 0 || fileAge > maxAge)
                    ) {
               setStatus(PlaylistStatus.STALE);
            } else {
                result = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent stores it as
                // currentPlaylist and sends the broadcast.
                AudioService.playlistLoaded(result);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return result;
        }

        return result;
    }

    private static String getExtraPrefix () {
        return "com.Ralronix.djahhmantap.deyanggatalgatal.PlaylistManager.";
    }

    /**
     * Reads the file-private preferences under the same name and key that persistStatus writes. A
     * stored string that matches no enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.Ralronix.djahhmantap.deyanggatalgatal.Audioplayer_1603790248_eb77b64c0f.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null &&
                prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    public static String getActionPrefix () {
        return "com.Ralronix.djahhmantap.deyanggatalgatal.Audioplayer_1603790248_eb77b64c0f.PlaylistManager.";
    }

    /**
     * Lets other code choose the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist useThis) {
        currentPlaylist = useThis;
    }

    private void savePlaylist(Playlist toSave, String filename) {
        // A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
        // broadcast, and nothing is written.
        if (toSave == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field is replaced with a writer wrapping the playlist, so onDestroy and
        // onStartCommand act on the save while it runs.
        loader = new Playlist.PlaylistFile(toSave);

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated before the status is persisted. Broadcasts read the field, and the
     * static helpers read the persisted copy.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bMsg = new Intent();
        bMsg.setAction(ACTION_NOTIFY_SAVED);
        bMsg.addCategory(Intent.CATEGORY_DEFAULT);
        bMsg.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bMsg);
    }

    private void persistStatus(String tag, PlaylistStatus newStatus) {
        SharedPreferences prefs = this.getSharedPreferences(
                "com.Ralronix.djahhmantap.deyanggatalgatal.Audioplayer_1603790248_eb77b64c0f.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
            prefsEditor.putString(tag, newStatus.name());
            // commit writes synchronously on the calling worker thread, so the new status can be
            // read back once setStatus returns.
            prefsEditor.commit();
        }
    }

    /**
     * The current status name is always included, so receivers can tell which kind of failure
     * occurred. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String requestingPlaylistID) {
        Intent bMsg = new Intent();
        bMsg.setAction(ACTION_NOTIFY_ERROR);
        bMsg.addCategory(Intent.CATEGORY_DEFAULT);
        bMsg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bMsg.putExtra(EXTRA_FILENAME, filename);
        }
        if (requestingPlaylistID != null) {
            bMsg.putExtra(EXTRA_PLAYLIST_ID, requestingPlaylistID);
        }
        broadcaster.sendBroadcast(bMsg);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and isSaving counts it as saving too.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING
                ;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING
                ;
    }

    @Override
    public void onCreate (){
        super.onCreate();
        // All broadcasts from this class go through this LocalBroadcastManager, so they reach only
        // receivers registered in this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not switched to immediate cancel, so a save in
        // progress is left to run. A read or write under any other status is cut short.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isReading() || loader.isWriting())) {
                loader.cancelMode = Playlist.PlaylistFile.CancelMode.IMMEDIATE;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns at once and leaves the status unchanged.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so an empty filename moves from
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

            if (filename == null ||
                    "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation is checked before the result, so a playlist that was read successfully
            // is still dropped if a cancel arrived during the load. An expander cancelled earlier
            // in this instance also counts.
            if (cancelled ||
                    (loader != null && loader.isCancelled())  ||
                    (expander != null && expander.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                Intent bMsg = new Intent();
                bMsg.setAction(ACTION_NOTIFY_LOADED);
                bMsg.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only when a load succeeds. A failed load leaves the
                // previous playlist in place.
                currentPlaylist = playlist;

                bMsg.putExtra(EXTRA_FILENAME, filename);
                bMsg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcaster.sendBroadcast(bMsg);
            } else {
                Intent bMsg = new Intent();
                bMsg.setAction(ACTION_NOTIFY_NOT_LOADED);
                bMsg.addCategory(Intent.CATEGORY_DEFAULT);
                // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, whichever
                // loadPlaylist left.
                bMsg.putExtra(EXTRA_STATUS, status.name());
                bMsg.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(bMsg);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The playlist is copied into a local, so the rest of this action works on one
            // playlist even if setCurrentPlaylist runs on another thread meanwhile.
            final Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String requestingPlaylistID = playlist.id;

            // All four extras must name string-array resources of the same track order. An absent
            // extra gives 0, which names no resource.
            final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns saving off here. A null filename still lets the save
            // run, and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded;
            // This check runs before an expander is created, so a cancel that arrived earlier
            // skips the resource reads entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            final Resources res = getResources();
            if (res != null) {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                final String[] files = res.getStringArray(filesResID);
                final String[] titles = res.getStringArray(titlesResID);
                final String[] descriptions = res.getStringArray(descriptionsResID);
                final String[] trackTypesStr = res.getStringArray(trackTypesResID);

                // Metadata is copied from the current playlist, while the tracks come only from
                // the resource arrays.
                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.genre = playlist.genre;
                expander.artwork = playlist.artwork;

                expanded = expander.addTracks(files, titles, descriptions, trackTypesStr).build();
            } else {
                expanded = null;
            }

            // The cancel is checked after build, so a cancel during building throws away the
            // expanded playlist without touching currentPlaylist.
            if (expander != null &&
                    expander.isCancelled() ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, requestingPlaylistID);
                return;
            }

            // On success the status becomes EXPANDED, AudioService is told, and currentPlaylist is
            // replaced before the broadcast. An optional save follows, moving the status on to
            // SAVING and then SAVED or ERROR_SAVING.
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.playlistExpanded(expanded);
                Intent bMsg = new Intent();
                bMsg.setAction(ACTION_NOTIFY_EXPANDED);
                bMsg.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                bMsg.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                broadcaster.sendBroadcast(bMsg);
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, requestingPlaylistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here even though savePlaylist may change it to ERROR_SAVING at once
            // when its input is invalid.
            setStatus(PlaylistStatus.SAVING);

            final Playlist toSave = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(toSave, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * earlier work is still running. The intent is still passed to super and queued, and
     * onHandleIntent ignores it. stopSelf leads on to onDestroy, which repeats the cancel checks.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistFile.CancelMode.IMMEDIATE;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
