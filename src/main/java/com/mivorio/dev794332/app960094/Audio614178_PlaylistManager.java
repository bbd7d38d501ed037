/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent picks the work from the action string built on
 * actionPrefix. LOAD reads a named file and checks its age. EXPAND builds a new playlist from the
 * static current playlist plus four string-array resources. SAVE writes the current playlist to a
 * named file. Loading and expanding replace the static currentPlaylist, and SAVE reads it. Each
 * status change goes into the status field and also into private preferences, so the static status
 * helpers can read it from any context. CANCEL is handled on the main thread in onStartCommand and
 * flags whatever file or expander is in use.
 */
package com.mivorio.dev794332.app960094;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio614178_PlaylistManager extends IntentService {

	/**
	 * Preferences file whose only key, "STATUS", holds the name of the last status set.
	 */
	private static final String 	PREFS_NAME = "com.mivorio.dev794332.app960094.Audio614178.PlaylistManager";
	// Extras use a prefix without the "Audio614178." part
	private static final String 	EXTRA_PREFIX = "com.mivorio.dev794332.app960094.PlaylistManager.";
	/**
	 * The same prefix builds both the incoming action names and the outgoing broadcast names.
	 */
	private static String       	actionPrefix = "com.mivorio.dev794332.app960094.Audio614178.PlaylistManager.";
	/**
	 * Static, so it lives beyond one intent: LOAD and EXPAND replace it, while EXPAND and SAVE
	 * read it.
	 */
	private static Playlist 		currentPlaylist;
	private LocalBroadcastManager		broadcaster;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it.
	 */
	private volatile boolean    	cancelled;

	/**
	 * Replaced by every load or save, and read from the main thread by onDestroy and the CANCEL
	 * handling.
	 */
	private volatile Playlist.PlaylistFile 		playlistFile;
	private volatile Playlist.PlaylistExpander 	expander;
	private volatile 
	PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio614178_PlaylistManager() {
		super("Audio614178_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this, and onCreate runs before any intent reaches
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone; other file work is cancelled
		if (status != PlaylistStatus.SAVING) {
			// The playlist file also does the writing in savePlaylist, so checking SAVING keeps a
			// save from being cancelled.
			if (playlistFile != null && ( playlistFile.isLoading() || playlistFile.isSaving() )) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status, unlike the file above.
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is caught here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would queue it behind the work it is meant to stop.
			if ( (actionPrefix + "action.CANCEL").equals(action) ) {
				this.cancelled = true;
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				if (expander != null) expander.cancel();
				this.stopSelf();
			}
		}
		// The super call still queues every intent, CANCEL included, which then reaches the empty
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();

		// Load a saved playlist file and broadcast the result
		if ( (actionPrefix + "action.LOAD").equals(action) ) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// A missing extra gives 86,400,000 ms (one day); createLoadIntent passes 0, which
			// turns the age check off.
			final long maxAgeInMs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000) );

			// No FILENAME extra is added to this error broadcast, because the filename is null or
			// empty.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeInMs);

			// Cancellation is checked only after loadPlaylist returns, so a cancelled load reports
			// CANCELLED_LOADING rather than NOT_LOADED.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				// The saved file was loaded, so broadcast that it's loaded
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( actionPrefix + "broadcast.PLAYLIST_LOADED" );
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The loaded playlist becomes the source for a later EXPAND or SAVE.
					setCurrentPlaylist(playlist);

					broadcastIntent.putExtra( EXTRA_PREFIX + "extra.FILENAME", filename );
					broadcastIntent.putExtra( EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id );
					broadcaster.sendBroadcast(broadcastIntent);
				}

				
			} else {
				// playlist == null so report why it wasn't loaded
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( actionPrefix + "broadcast.PLAYLIST_NOT_LOADED" );
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is the one loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
				broadcastIntent.putExtra( EXTRA_PREFIX + "extra.STATUS", status.name() );
				broadcastIntent.putExtra( EXTRA_PREFIX + "extra.FILENAME", filename );
				broadcaster.sendBroadcast(broadcastIntent);			
			}
		}
		else if ( (actionPrefix + "action.EXPAND").equals(action) ) {
			setStatus(PlaylistStatus.EXPANDING);
			final String playlistId;
			final String filename;

			final int fileResId;
			final int titlesResId;
			final int descResId;
			final int trackTypesResId;

			final Playlist sourcePlaylist;
			Playlist result = null;

			// Expanding needs a loaded or already expanded playlist; without one, the error
			// broadcast carries only the ERROR_EXPANDING status.
			final Playlist currentPlaylist = Audio614178_PlaylistManager.getCurrentPlaylist();
			
			if (currentPlaylist != null) {
				sourcePlaylist = currentPlaylist;
			} else {
				sourcePlaylist = null;
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = sourcePlaylist.id;

			// Extract extras we'll need to expand the playlist
			fileResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
			// Each resource id defaults to 0 when its extra is missing.
			titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
			descResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
			trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
			
			// A null filename passes the empty-string test below, so a requested save still runs
			// and savePlaylist reports ERROR_SAVING for it.
			filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			final boolean saveAfterExpand = (
					!"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false)
					);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
			} else if (sourcePlaylist != null) {
				final Resources resources = getResources();

				if (resources != null) {

					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (expander != null) {
						final String[] files		= resources.getStringArray(fileResId);
						final String[] titles		= resources.getStringArray(titlesResId);
						final String[] desc			= resources.getStringArray(descResId);
						final String[] trackTypes	= resources.getStringArray(trackTypesResId);

						// The expander takes the current playlist's channel fields and screen; the
						// resource arrays give the tracks.
						expander.description = sourcePlaylist.description;
						expander.author = sourcePlaylist.author;
						expander.link = sourcePlaylist.link;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expander.className = sourcePlaylist.className;

						// The resource arrays supply the tracks. A null result falls through to
						// ERROR_EXPANDING below.
						result = expander.withTracks(files, titles, desc, trackTypes).expand();
					}
				}
			}

			// If the expander was cancelled, report it
			if (expander != null && expander.isCancelled()) {
				// Cancellation is tested before the result, so a cancelled expand is reported as
				// cancelled even when it returned a playlist.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (result != null) {
				// Otherwise broadcast success
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist before the broadcast goes out and before
				// it replaces the current one.
				AudioService.onPlaylistExpanded(result);

				if (result != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( actionPrefix + "broadcast.PLAYLIST_EXPANDED" );
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// From here a SAVE without expanding writes the expanded playlist.
					setCurrentPlaylist(result);
					broadcastIntent.putExtra( EXTRA_PREFIX + "extra.PLAYLIST_ID", result.id );
					broadcaster.sendBroadcast(broadcastIntent);
				}

				// The save runs on the same worker thread, so status goes EXPANDED, then SAVING,
				// then SAVED or ERROR_SAVING, and a second broadcast follows the expand broadcast.
				if (saveAfterExpand) {
					// Resave the file if requested to do so
					savePlaylist(result, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} 
		}
		else if ( (actionPrefix +"action.SAVE").equals(action) ) {
			setStatus(PlaylistStatus.SAVING);
			// The playlist comes from the static current one, not from an extra; a null here ends
			// in ERROR_SAVING.
			final Playlist playlist = Audio614178_PlaylistManager.getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			savePlaylist(playlist, filename);
		}
		else if ( (actionPrefix +"action.CANCEL").equals(action) ) {
		}
	}


	private Playlist loadPlaylist(final String filename, final long maxAgeInMs) {
		Playlist playlist = null;
		// Stored in the field before loading starts, so onDestroy or CANCEL can mark this load as
		// cancelled.
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// The time is read before loading, so the time spent loading is not counted in the
				// file's age.
				final long now = System.currentTimeMillis();

				playlistFile.load(this, filename);
				// A cancelled load sets no status here, so LOADING stays until the caller sees the
				// cancellation.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					final long ageInMs = now - playlistFile.timestamp;
					// With maxAgeInMs 0 any age is accepted. With 86,400,000 and a timestamp
					// 90,000,000 ms old, the age is over the limit, so the status is STALE. A
					// timestamp in the future gives a negative age and is also STALE.
					if ( !(maxAgeInMs > 0 && (ageInMs < 0 || ageInMs > maxAgeInMs)) ) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);


				} else if (playlistFile.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// The file doesn't exist yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null for a stale, missing, failed or cancelled file.
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null filename or an empty filename skips the save and falls to the
		// error broadcast below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}

			try {
				// A save that succeeds returns early, so the error lines run only on a failed
				// guard or an IOException.
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved( filename );
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field serves this instance's broadcasts, and the preference serves getStatus callers
	 * elsewhere.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which suits the worker thread this runs on.
				editor.commit();
			}
		}
	}

	/**
	 * UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException for a name
	 * that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(actionPrefix + "action.LOAD", null, context, Audio614178_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}

	// Send broadcasts
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction( Audio614178_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( EXTRA_PREFIX + "extra.FILENAME", filename );
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * STATUS is read from the status field, so callers set the status before calling this;
	 * FILENAME and PLAYLIST_ID are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction( Audio614178_PlaylistManager.getActionPrefix() + "broadcast.ERROR" );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( EXTRA_PREFIX + "extra.STATUS", status.name() );
		if (filename != null) intent.putExtra( EXTRA_PREFIX + "extra.FILENAME", filename );
		if (playlistId != null) intent.putExtra( EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId );
		broadcaster.sendBroadcast(intent);
	}
}
