/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can poll it through readStatus and its
 * helpers. The loaded or expanded playlist is kept in a static field, which expand and save then
 * read, so a load (or setCurrentPlaylist) must come before either of them. Cancel requests are
 * handled on the main thread in onStartCommand, which sets flags that the worker checks between
 * steps.
 */
package com.mivorio.dev794332.app960094;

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

public class Audio614177_PlaylistManager extends IntentService {
	// Constants for actions this service responds to
	public static final String ACTION_PREFIX                =
            "com.mivorio.dev794332.app960094.Audio614177.PlaylistManager.";

    public static final String ACTION_CANCEL                = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD                  = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND                = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE                  = ACTION_PREFIX + "action.SAVE";

	// Constants for broadcasts that may be sent by this service
    public static final String AUDIO_BROADCAST_PREFIX       = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED    = AUDIO_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED     = AUDIO_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED  = AUDIO_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED= AUDIO_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR              = AUDIO_BROADCAST_PREFIX + "ERROR";

	// Constants for extras in intents for this service
    public static final String EXTRA_PREFIX                 = "com.mivorio.dev794332.app960094.PlaylistManager.extra.";
    
    // Extras on input intent
	public static final String EXTRA_FILENAME               = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// Extras on output intent in broadcast
	public static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS                 = EXTRA_PREFIX + "STATUS";

	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) writes or cancels it while
	 * onHandleIntent reads it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Last status set through updateStatus; broadcastError and the not-loaded broadcast copy its
	 * name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by ACTION_CANCEL; checked after a load and before an expand starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared by every request in the
	 * process.
	 */
	private static Playlist currentPlaylist;

	public Audio614177_PlaylistManager() {
		super("Audio614177_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * A file that is loading or saving is marked cancelled unless the status is SAVING, so a save
	 * that has begun is not interrupted when the service stops.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
        super.onDestroy();
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches running work
	 * instead of waiting in the queue behind it; the intent is still queued, and onHandleIntent
	 * ignores it.
	 */
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			Playlist playlist;
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The default is DAY_IN_MILLIS (24 hours). createLoadIntent passes 0, and any value
				// of 0 or less turns off the staleness check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel flags, set during the load, turns the outcome into
					// CANCELLED_LOADING even if a playlist was read.
					if (!cancelled
							&& (playlistFile == null || !playlistFile.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Notify listeners that playlist has been loaded
							// successfully
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
							    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending so a receiver can fetch it with
								// getCurrentPlaylist using the broadcast ID.
								currentPlaylist = playlist;
							    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							    broadcastManager.sendBroadcast(broadcastIntent);
							}
							return;
						} else {
							// Notify listeners that playlist has not been loaded
							// successfully
							Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
						    // ERROR_LOADING.
						    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						    broadcastManager.sendBroadcast(broadcastIntent);
							return;
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;

				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// Any resource ID that is missing from the intent comes back as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                    // Null saveAs passes this test; if the flag is also true, savePlaylist then
                    // rejects the null name and broadcasts ERROR_SAVING after the expanded
                    // broadcast.
                    boolean saveAfterExpand = !"".equals(saveAs)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

                    playlist = null;

                    // Checked before the resource arrays are read, so a cancel that arrived
                    // earlier skips expansion entirely.
                    if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						Resources resources = getResources();

						if (sourcePlaylist != null && resources != null) {
							// The expander starts from the source ID and title; the metadata
							// fields copied below carry over the rest of the source playlist's
							// details.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

							if (expander != null) {
								String[] filenames = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.link = sourcePlaylist.link;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.className = sourcePlaylist.className;

								// The four arrays are passed together in the same order as their
								// resource IDs.
								playlist = expander.withTracks(filenames, titles, descriptions, trackTypes)
										.expand();
							}
						}
					}

                    // A cancel during expand() wins over any result, so no expanded broadcast or
                    // save follows it.
                    if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then listeners are sent the broadcast.
						AudioService.onPlaylistExpanded(playlist);
						// Notify listeners that playlist has been expanded
						// successfully
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Recipients look up the playlist by its ID
							currentPlaylist = playlist;

						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Save updated playlist
						if (saveAfterExpand) {
							savePlaylist(playlist, saveAs);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// Reached only when no playlist is current; playlistId is still null, so the error
				// carries no ID.
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// If nothing is current, savePlaylist gets null and reports ERROR_SAVING.
				playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// ACTION_CANCEL is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
	 * with status STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING in place when the file was
	 * cancelled. The field is replaced first so a cancel or onDestroy can reach this load.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;

		if (playlistFile != null) {
			try {
				// Taken before the load, so age is measured from when the request began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;

					// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
					// maxAge and the result is STALE with null returned; a timestamp after now
					// gives a negative age and is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge))
						updateStatus(PlaylistStatus.STALE);
					else {
						playlist = playlistFile.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.isFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException fnf) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Succeeds only when save() returns normally, giving SAVED and a saved broadcast; a null
	 * playlist, a null or empty name, or an IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			boolean saved = false;

			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				saved = true;
				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (!saved) {
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes to the field and to preferences together, so readStatus in another
	 * component matches what this service last set.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPreference("STATUS", status);
	}

	private void putStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev794332.app960094.Audio614177.PlaylistManager",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit;
		if (prefs != null) {
			edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so the status is on disk
				// before the next step's broadcast.
				edit.commit();
			}
		}
		return;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev794332.app960094.Audio614177.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit intent aimed at this service; the caller still has to start it.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio614177_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent intent= new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}

	/**
	 * EXTRA_STATUS comes from the current field, so each caller sets the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent= new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(intent);
	}

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
