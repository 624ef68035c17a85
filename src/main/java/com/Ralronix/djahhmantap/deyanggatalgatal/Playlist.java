/*
 * Holds a playlist's details and tracks. PlaylistFile stores them in a binary file in the app's
 * private storage, and PlaylistExpander assembles a playlist from parallel arrays. Both helpers
 * keep volatile flags, so another thread can watch their progress and cancel them, and
 * cancellation is checked once per track. The file has no field names, so open and save must keep
 * exactly the same field order.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String description = "";
    public String author = "";
    public String artwork = "";
    public String genre = "";
    public int sortOrder;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A playlist stored in the app's private files: the time it was saved, the playlist's details
     * and its tracks. Setting cancelMode to IMMEDIATE stops a read or write in progress.
     */
    public static class PlaylistFile {
        public enum CancelMode {
            NONE,
            IMMEDIATE
        }

        /**
         * Volatile so that a value set from another thread is seen by the per-track check in open
         * or save.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set either by the one-argument constructor before a save or by a complete open. save
         * needs it to be set.
         */
        private Playlist playlist;
        private volatile boolean reading;
        private volatile boolean writing;
        private volatile boolean failed;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file. A missing file throws FileNotFoundException. A cancel during the
         * read leaves no playlist.
         */
        public void open(Context context, String filename) throws IOException {
            reading = true;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    context.openFileInput(filename)))) {
                // Fields come back in the exact order save writes them. Java evaluates the two
                // constructor arguments left to right, so the first string is the id and the
                // second is the name.
                timestamp = in.readLong();
                Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.description = in.readUTF();
                read.author = in.readUTF();
                read.artwork = in.readUTF();
                read.genre = in.readUTF();
                read.sortOrder = in.readInt();
                // The count written before the tracks drives this loop, and a count of zero or
                // less reads no tracks.
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        return;
                    }
                    read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Only a read that reached the end replaces the field, so a failed read keeps
                // whatever playlist was held before.
                playlist = read;
            } catch (IOException e) {
                // A missing file, a truncated file or bad UTF data all land here. failed stays set
                // for isFailed, and the exception still reaches the caller.
                failed = true;
                throw e;
            } finally {
                reading = false;
            }
        }

        /**
         * Returns the playlist that open read, or null if it read none.
         */
        public Playlist readPlaylist(Context context) {
            return isCancelled() ? null : playlist;
        }

        /**
         * Writes the playlist to the named file, stamped with the current time. The file is only
         * replaced once the whole playlist is written, so a cancel leaves the old one.
         */
        public void save(Context context, String filename) throws IOException {
            writing = true;
            File file = context.getFileStreamPath(filename);
            // openFileOutput writes by bare name into the same directory that getFileStreamPath
            // points at, so the temp file sits next to the target and the rename stays within one
            // directory.
            File temp = new File(file.getPath() + ".tmp");
            try {
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        context.openFileOutput(temp.getName(), Context.MODE_PRIVATE)))) {
                    timestamp = System.currentTimeMillis();
                    out.writeLong(timestamp);
                    // text turns null into an empty string because writeUTF can't take null. A
                    // string whose modified UTF-8 form exceeds 65535 bytes makes writeUTF throw,
                    // and that marks the save as failed.
                    out.writeUTF(text(playlist.id));
                    out.writeUTF(text(playlist.name));
                    out.writeUTF(text(playlist.description));
                    out.writeUTF(text(playlist.author));
                    out.writeUTF(text(playlist.artwork));
                    out.writeUTF(text(playlist.genre));
                    out.writeInt(playlist.sortOrder);
                    // The full count goes out before the loop, so a cancel partway through leaves
                    // a file whose count disagrees with its tracks. The check after the stream
                    // closes deletes such a file instead of renaming it.
                    out.writeInt(playlist.tracks.size());
                    for (AudioItem track : playlist.tracks) {
                        if (isCancelled()) {
                            break;
                        }
                        out.writeUTF(text(track.title));
                        out.writeUTF(text(track.location));
                        out.writeUTF(text(track.description));
                        out.writeUTF(text(track.type));
                    }
                }
                if (isCancelled()) {
                    temp.delete();
                } else if (!temp.renameTo(file)) {
                    temp.delete();
                    throw new IOException("Unable to write " + file);
                }
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                writing = false;
            }
        }

        private static String text(String value) {
            return value == null ? "" : value;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.IMMEDIATE;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }
    }

    /**
     * Builds the full playlist from the track lists, keeping the source playlist's id and
     * details. cancel() stops it between tracks.
     */
    public static class PlaylistExpander {
        public String description;
        public String author;
        public String artwork;
        public String genre;
        public int sortOrder;
        private final Playlist playlist;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Adds one track for each entry of files, with the entry of the same index in the other
         * arrays.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            started = true;
            running = true;
            // Every other array must be at least as long as files, or this throws
            // ArrayIndexOutOfBoundsException. With three files and a cancel after the second add,
            // two tracks stay, and build then returns null.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            return this;
        }

        /**
         * Returns the expanded playlist, or null once cancelled.
         */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            // Copies the public fields, whose strings are still null if nobody set them. save
            // later writes those as empty strings.
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.sortOrder = sortOrder;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True until addTracks starts.
         */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
