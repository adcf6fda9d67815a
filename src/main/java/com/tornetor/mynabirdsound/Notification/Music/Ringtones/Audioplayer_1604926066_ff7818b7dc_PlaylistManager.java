/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action. A load reads a file through a PlaylistLoader, with an optional age limit. An expand adds
 * tracks from string-array resources to the static current playlist through a PlaylistExpander. A
 * save writes the current playlist through a loader. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static helpers can query progress from any
 * context. A cancel intent is caught in onStartCommand on the main thread, which flags the
 * volatile fields that the worker checks after each step.
 */
package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Helper methods are available:
 * <br/>{@link #createLoadIntent(Context, String)},
 * <br/>{@link #getCurrentPlaylist()},
 * <br/>{@link #getActionPrefix()},
 * <br/>{@link #isExpanding(android.content.ContextWrapper)},
 * <br/>{@link #isLoadingOrExpanding(android.content.ContextWrapper)},
 * <br/>{@link #isSavingOrExpanding(android.content.ContextWrapper)}.
 */
public class Audioplayer_1604926066_ff7818b7dc_PlaylistManager extends IntentService {
	/**
	 * Loader from the most recent load or save. onStartCommand and onDestroy set its state to
	 * CANCELLED from the main thread while the worker may still use it, which is why the field is
	 * volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Expander created by the most recent expand. The main thread cancels it in the same way as
	 * the loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set when a cancel intent arrives and never reset. Every later load or expand handled by this
	 * service instance therefore reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus. It is mirrored in shared preferences and copied into the
	 * error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it outlives the service instance. Expand and save act on whatever playlist it
	 * holds, and the loaded and expanded broadcast helpers replace it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1604926066_ff7818b7dc_PlaylistManager() {
		super("Audioplayer_1604926066_ff7818b7dc_PlaylistManager");
	}

	/**
	 * Helper method which creates an intent to the Audioplayer_1604926066_ff7818b7dc_PlaylistManager's <em>load</em> action
	 * @param context the context
	 * @param filename the name of the file from which the Playlist is being loaded
	 * @return the Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent naming this service class, so onHandleIntent receives it with
		// ACTION_LOAD. Without the age extra, the handler would fall back to the one-day default.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604926066_ff7818b7dc_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);// 0 disables the age check
		return intent;
	}

	/**
	 * Dispatch in onHandleIntent and onStartCommand compares against these strings with equals, so
	 * they must stay distinct.
	 */
	private static final String ACTION_LOAD = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.Audioplayer_1604926066_ff7818b7dc.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.Audioplayer_1604926066_ff7818b7dc.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.Audioplayer_1604926066_ff7818b7dc.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.Audioplayer_1604926066_ff7818b7dc.PlaylistManager.action.EXPAND";

	private static final String EXTRA_FILENAME = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, computed in int before widening to long. It
	 * applies when a load intent carries no age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Resource ids of the four string arrays read by an expand. A missing extra yields 0, and
	 * Resources.getStringArray throws NotFoundException for an id that does not exist.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_STATUS = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.PlaylistManager.extra.STATUS";

	/**
	 * When true and a non-empty filename extra is present, the expanded playlist is saved to that
	 * file right after the expanded broadcast.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast actions sent back to receivers. They begin with the string returned by
	 * getActionPrefix, so receivers can match on that prefix.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.Audioplayer_1604926066_ff7818b7dc.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.Audioplayer_1604926066_ff7818b7dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.Audioplayer_1604926066_ff7818b7dc.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.Audioplayer_1604926066_ff7818b7dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.Audioplayer_1604926066_ff7818b7dc.PlaylistManager.broadcast.ERROR";

	/**
	 * Carries the new playlist id on loaded and expanded broadcasts, and the prior id on expand
	 * errors.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts stay inside the app process. The manager is obtained here because any
		// handler path may broadcast.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load is cancelled only when the service is not saving. savePlaylist reuses the loader
		// field, so without this check the saver's state would be overwritten.
		boolean needToStopLoading = status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.state == Playlist.PlaylistLoader.LoadState.PENDING
						|| loader.state == Playlist.PlaylistLoader.LoadState.RUNNING);
		if (needToStopLoading) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		boolean needToStopExpanding = expander != null &&
				(expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
						|| expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING);
		if (needToStopExpanding) {
			expander.cancel();
		}

		// Called last, so the loader and expander flags are set before IntentService shuts down
		// its worker.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Set only when a load returns null without being cancelled, so exactly one NOT_LOADED
		// broadcast goes out after dispatch.
		boolean broadcastStatusBack = false;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// ================== LOAD ==================
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails at once. broadcastError leaves out the
				// filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a cancel that arrives
					// mid-load wins over the result, even when a playlist was built.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// NO OP -- status was set in loadPlaylist()
						broadcastStatusBack = true;
					} else {
						// Besides broadcasting, this call installs the playlist as the static
						// current playlist.
						broadcastPlaylistLoaded(filename, playlist);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// ================= EXPAND =================
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through the expand.
				final Playlist expandMeIntoThePlaylist = currentPlaylist;
				if (expandMeIntoThePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept before expanding, so error broadcasts report the id that receivers already
				// know.
				final String priorPlaylistId = expandMeIntoThePlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A missing one passes this test, and
				// savePlaylist then ends in ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlistExpandedIntoIt;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandMeIntoThePlaylist.id);
					playlistExpandedIntoIt = null;
					return;
				} else if (expandMeIntoThePlaylist == null) {
					playlistExpandedIntoIt = null;
				} else {
					Resources res = getResources();
					// If no Resources are available, the result stays null and the error branch
					// below reports ERROR_EXPANDING.
					playlistExpandedIntoIt = res == null? null
							: loadAudioTracksFromResourcesAndExpandThePlaylist(expandMeIntoThePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId, res);
				}

				// The expander's cancel flag is checked before the null result, so a cancelled
				// build is reported as CANCELLED_EXPANDING rather than as an error.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, priorPlaylistId);
					return;
				} else if (playlistExpandedIntoIt == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, priorPlaylistId);
					return;
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the broadcast. broadcastPlaylistExpanded
					// also makes the result current, so a later save writes the expanded tracks.
					AudioService.onPlaylistExpanded(playlistExpandedIntoIt);
					broadcastPlaylistExpanded(playlistExpandedIntoIt);
					if (saveAfterExpanding) {
						// Runs after EXPANDED is recorded, so the stored status moves on to SAVED
						// or ERROR_SAVING.
						savePlaylist(playlistExpandedIntoIt, saveAfterExpandingFilename);
					}
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// ================== SAVE ==================
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds. When it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlistBeingSaved = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistBeingSaved, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// ================= CANCEL =================
				// handled in onStartCommand()
			}
		}
		if (broadcastStatusBack) {
			final Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The status travels as its enum name, which receivers can turn back into a
			// PlaylistStatus with valueOf.
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, intent.getStringExtra(EXTRA_FILENAME));

			localBroadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Loads the Playlist for a filename.
	 * @param filename the filename
	 * @param maxAgeMillisecs how many milliseconds old the file can be to still be used.
	 *                        Pass 0 to disable the age check.
	 * @return the Playlist -- null if loading was cancelled, an error occurred or it was simply
	 * 	   too old (according to maxAgeMillisecs)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist tryMe = null;
		PlaylistStatus statusToSet;

		// A fresh loader replaces the field, so a cancel from onStartCommand reaches the load in
		// progress.
		loader = new Playlist.PlaylistLoader();
		try {
			// Taken before reading the file, so the time spent loading does not count toward the
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			// Cancelled or failed loads return null; a cancel's status is left to the calling code.
			if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
				if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) setStatus(PlaylistStatus.ERROR_LOADING);

			} else {
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the
				// age is 90,000,000, which exceeds the limit, so the status is STALE and null is
				// returned. A timestamp in the future gives a negative age, which is also STALE.
				long ageMillisecs = now - loader.timestamp;
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					tryMe = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(tryMe);
				}
			}
			// On cancellation the status stays LOADING here, and the caller sets
			// CANCELLED_LOADING.
			return tryMe;
		} catch (FileNotFoundException fnfe) {
			// Caught before IOException because it is a subclass, so a missing file is reported as
			// NOT_FOUND rather than ERROR_LOADING.
			statusToSet = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			statusToSet = PlaylistStatus.ERROR_LOADING;
		}
		// setStatus(statusToSet) also saves the status pref
		setStatus(statusToSet);
		return tryMe;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before the broadcast is sent, so receivers that
			// call getCurrentPlaylist see the new one.
			setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			localBroadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			localBroadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String priorPlaylistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the current status so receivers can tell a cancel, a missing filename and a save
		// failure apart.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (priorPlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID,
					priorPlaylistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private Playlist loadAudioTracksFromResourcesAndExpandThePlaylist(Playlist playlist,
			final int filesResId,
			final int titlesResId,
			final int descriptionsResId,
			final int trackTypesResId,
			final Resources res) {
		// Seeded with the playlist's id and existing tracks. It is stored in the field so that a
		// cancel can reach it during addTracks and build.
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.tracks);

		final String[] filenamesRaw = res.getStringArray(filesResId);
		final String[] titlesRaw = res.getStringArray(titlesResId);
		final String[] descriptionsRaw = res.getStringArray(descriptionsResId);
		final String[] trackTypesRaw = res.getStringArray(trackTypesResId);

		final Playlist.PlaylistExpander playlistExpander = expander;
		// carry the remaining playlist settings over to the expander
		playlistExpander.currentIndex = playlist.currentIndex;
		playlistExpander.repeatMode = playlist.repeatMode;
		playlistExpander.shuffleMode = playlist.shuffleMode;
		playlistExpander.name = playlist.name;
		return playlistExpander
				.addTracks(filenamesRaw, titlesRaw, descriptionsRaw, trackTypesRaw)
				.build();
	}

	private void savePlaylist(Playlist toBeSaved, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (toBeSaved != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which is why onDestroy checks for SAVING before cancelling
			// it.
			loader = new Playlist.PlaylistLoader(toBeSaved);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// If we got here, then error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so the flags are set at once
		// instead of waiting behind queued work.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service triggers onDestroy, which cancels any pending or running loader
			// or expander again.
			stopSelf();
		}
		// super still queues the cancel intent, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return "com.tornetor.mynabirdsound.Notification.Music.Ringtones.Audioplayer_1604926066_ff7818b7dc.PlaylistManager.";
	}

	private static final String PREFS_NAME = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.Audioplayer_1604926066_ff7818b7dc.PlaylistManager";

	private static final String STATUS_PREF = "STATUS";

	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS_PREF)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			storedStatus = PlaylistStatus.valueOf(pref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored preference, so the answer is available without a running service and
		// reflects the last status written.
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStoredStatus(context);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStoredStatus(context);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * This method must only be called from onHandleIntent(Intent). No reason
	 * why it would be called from anywhere else, though. onStartCommand would
	 * be an example of another place which should <b>NOT</b> call this method.
	 * @param ps the PlaylistStatus value to set
	 */
	private void setStatus(PlaylistStatus ps) {
		status = ps;
		// Writing to preferences here is what lets the static helpers report progress from other
		// components.
		saveStatusPref(STATUS_PREF, ps);
	}

	/**
	 * Save the current PlaylistStatus
	 * @param prefKey the pref key ({@link #STATUS_PREF})
	 * @param ps the PlaylistStatus value to save
	 */
	private void saveStatusPref(String prefKey, PlaylistStatus ps) {
		final SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(prefKey, ps.name());
				// commit writes synchronously, so the status is stored before the matching
				// broadcast goes out.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Also called by the loaded and expanded broadcast helpers on the worker thread.
		currentPlaylist = playlist;
	}
}
