/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with track arrays read from string-array resources, and saving it to a file.
 * Each job records its progress as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so other components can poll it through readStatus and its helpers. Each job
 * reports its outcome as a local broadcast that carries the filename, the playlist id or the
 * status name. The static currentPlaylist is shared state: a successful load or expansion replaces
 * it, and expansion and saving read it, so a load or a setCurrentPlaylist call must come before an
 * expand or save.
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

public class Audio614185_PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
	 * setStatus keeps it in step with the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and not reset anywhere in this class, so once it is set, every later
	 * load or expansion handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The file and expander of the job in progress are kept in fields so that cancel requests and
	 * onDestroy on the main thread can stop them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives service instances and is shared with callers of the getter and setter
	 * below.
	 */
	private static Playlist currentPlaylist;

	public Audio614185_PlaylistManager() {
		super("Audio614185_PlaylistManager");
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
		// Created here because every broadcast method needs it; the broadcasts stay inside this
		// app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel any load still in progress, unless a save is under way
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.playlistFile != null)) {
				if (this.playlistFile.isLoading() || this.playlistFile.isSaving()) {
					this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
		}
		if ((this.playlistExpander != null)) {
			// Only an expander that has started or is still running is cancelled.
			if (this.playlistExpander.isRunning() || this.playlistExpander.isStarted()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running job at
	 * once instead of waiting behind it. The intent is still passed to super and queued, and the
	 * queued copy finds nothing more to do in onHandleIntent's empty ACTION_CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if (Audio614185_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if ((this.playlistFile != null)) {
					// isCancelled() on the file is checked after load() returns in loadPlaylist
					// and again in onHandleIntent.
					this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if ((this.playlistExpander != null)) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audio614185_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86,400,000 ms) when the extra is absent; createLoadIntent
				// passes 0, which turns off the age check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once with ERROR_LOADING; for null, the error
				// broadcast carries no filename extra.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, because a cancelled load returns
					// null and would otherwise be reported as not loaded; a cancel that arrives
					// after the load finished also discards the playlist.
					if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(Audio614185_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist before
							// listeners hear about it, so a receiver can fetch it with
							// getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							bcIntent.putExtra(EXTRA_FILENAME, filename);
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(bcIntent);
						}
					} else {
						// Here null means loadPlaylist left a reason such as STALE, NOT_FOUND or
						// ERROR_LOADING in status, which travels in the broadcast as its name.
						Intent bcIntent = new Intent();
						bcIntent.setAction(Audio614185_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra(EXTRA_STATUS, status.name());
						bcIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcIntent);
					}
				}
			}

			else if (Audio614185_PlaylistManager.ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist, the job fails with ERROR_EXPANDING and an error
				// broadcast that has neither a filename nor an id.
				Playlist sourcePlaylist = Audio614185_PlaylistManager.currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = sourcePlaylist.id;
				Playlist expandedPlaylist = null;
				// Each id defaults to 0 when its extra is missing; getStringArray rejects 0 with
				// Resources.NotFoundException, which is not caught here.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename other than the empty string; a null
				// filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpand = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				} else {
					if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander copies the source playlist's metadata and is stored in
							// the field so that cancel requests and onDestroy can reach it.
							this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (this.playlistExpander != null) {
								String[] filesArray = res.getStringArray(filesId);
								String[] titlesArray = res.getStringArray(titlesId);
								String[] descriptionsArray = res.getStringArray(descriptionsId);
								String[] trackTypesArray = res.getStringArray(trackTypesId);
								this.playlistExpander.description = sourcePlaylist.description;
								this.playlistExpander.author = sourcePlaylist.author;
								this.playlistExpander.link = sourcePlaylist.link;
								this.playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								this.playlistExpander.className = sourcePlaylist.className;
								expandedPlaylist = this.playlistExpander.withTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).expand();
							}
						}
					}
				}
				// Whatever expand() returned is dropped when the expander reports cancellation.
				if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before listeners get the broadcast and before the
					// shared playlist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent bcIntent = new Intent();
						bcIntent.setAction(Audio614185_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(bcIntent);
					}
					// Saving runs on the same worker thread after the broadcast, so listeners
					// learn of the expansion first; the save then sets its own status and sends
					// its own broadcast.
					if (saveAfterExpand) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (Audio614185_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(Audio614185_PlaylistManager.currentPlaylist, filename);
			} else if (Audio614185_PlaylistManager.ACTION_CANCEL.equals(action)) {

			}
		}
	}

	/**
	 * Returns null when the file is stale, cancelled, failed, missing or unreadable. When loading
	 * is cancelled, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist unexpandedPlaylist = null;
			// Read the playlist from the given file
			this.playlistFile = new Playlist.PlaylistFile();
			if (this.playlistFile != null) {
				try {
					// The reference time is taken before load(), so the time spent reading does
					// not count toward the file's age.
					long now = System.currentTimeMillis();
					this.playlistFile.load(this, filename);

					if (!(this.playlistFile.isCancelled()) && (!this.playlistFile.isFailed())) {
						// With the default maxAge of 86,400,000 ms, a file saved 90,000,000 ms
						// before now has an age above maxAge, so it is STALE and null is returned;
						// a timestamp after now gives a negative age and is also STALE.
						long age = now - this.playlistFile.timestamp;

						// A positive maxAge marks files that are older (or dated in the future) as stale
						if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
							setStatus(PlaylistStatus.STALE);
						} else {
							unexpandedPlaylist = this.playlistFile.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService hears of the playlist here, before onHandleIntent
							// stores it as current and broadcasts.
							AudioService.onPlaylistLoaded(unexpandedPlaylist);
						}
					} else if (this.playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch (FileNotFoundException fnfe) {
					// A missing file is told apart from other IO failures, so listeners get
					// NOT_FOUND rather than ERROR_LOADING.
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

		return unexpandedPlaylist;
	}

	/**
	 * Saves only a non-null playlist under a non-empty filename; any other input, or an
	 * IOException from save(), leaves saved false and ends with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean saved = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// Status is set again because expansion also calls this method while its status is
			// EXPANDED; with SAVING stored, onDestroy leaves the file alone.
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if (this.playlistFile != null) {
				try {
					this.playlistFile.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change is persisted at once, so the field and the stored copy agree and readers
	 * in other components see the latest step.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		saveStatus(PREF_STATUS, this.status);
	}

	private void saveStatus(String prefName, PlaylistStatus value) {

		SharedPreferences pref = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(prefName, value.name());
				// commit() writes synchronously on the worker thread, so the value is stored
				// before the job's next step or broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that names no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(PREF_STATUS)) {
				String value = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(value);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted value, so any component with a context can check the job without binding
	 * to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit load intent with maxAge 0, so the staleness check is skipped and a file
	 * of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Audio614185_PlaylistManager.ACTION_LOAD, null, context, Audio614185_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadIntent;
	}

	private void broadcastSaved(String filename) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(Audio614185_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcIntent);
	}

	/**
	 * The status name comes from the field, so callers set the failing status first; the filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(Audio614185_PlaylistManager.BROADCAST_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			bcIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcIntent);
	}

	/**
	 * The preference file and key under which setStatus stores the status name.
	 */
	public static final String PREFERENCES = "com.mivorio.dev794332.app960094" + "."  + "Audio614185.PlaylistManager",
			PREF_STATUS = "STATUS";
			
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app960094" +
				"."  + 
				"Audio614185.PlaylistManager" + ".";
	}

	/**
	 * Actions and broadcasts use the prefix from getActionPrefix, while extras use a separate
	 * fixed prefix; senders and receivers must use these exact strings.
	 */
	public static final String 
		ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
		ACTION_LOAD = getActionPrefix() + "action.LOAD",
		ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
		ACTION_SAVE = getActionPrefix() + "action.SAVE",
		BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR",
		EXTRA_FILENAME = "com.mivorio.dev794332.app960094.PlaylistManager." + "extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app960094.PlaylistManager." + "extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app960094.PlaylistManager." + "extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app960094.PlaylistManager." + "extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app960094.PlaylistManager." + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app960094.PlaylistManager." + "extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app960094.PlaylistManager." + "extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = "com.mivorio.dev794332.app960094.PlaylistManager." + "extra.STATUS",	
		EXTRA_MAX_AGE = "com.mivorio.dev794332.app960094.PlaylistManager." + "extra.MAX_AGE_MILLISECS";
				
};
