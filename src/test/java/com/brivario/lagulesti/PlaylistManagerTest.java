/*
 * Runs each class in VERSIONS as an IntentService under Robolectric and checks the local
 * broadcasts it sends for load, expand and cancel intents. Action, broadcast and extra strings are
 * read by reflection from the class's own static fields under several candidate names. start must
 * come first, since intents use the controller's context and the version field; it also clears the
 * class's current playlist. send then delivers one intent, drains the worker and main loopers, and
 * returns the broadcasts recorded as NAME/STATUS pairs.
 */
package com.brivario.lagulesti;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the five PlaylistManager versions through the intents their own constants name.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final Class<?>[] VERSIONS = {PlaylistManager.class, Audioplayer_1581847889_05cc5d4533_PlaylistManager.class,
			Audioplayer_1581847978_a9e7e2de5e_PlaylistManager.class, Audioplayer_1581847990_2625314df4_PlaylistManager.class,
			Audioplayer_1581848005_09335bdbaf_PlaylistManager.class};
	/**
	 * This is the one class allowed to lack the named constants; constant fails the test if any
	 * other class falls through to a fallback.
	 */
	private static final Class<?> NO_CONSTANTS = Audioplayer_1581847889_05cc5d4533_PlaylistManager.class;

	private Class<?> version;
	private ServiceController<? extends IntentService> controller;
	private final List<String> received = new ArrayList<>();
	private int startId;

	/**
	 * Returns the first of the named constants of the version; only the version that declares none
	 * gets the fallback.
	 */
	private String constant(String fallback, String... names) throws Exception {
		for (String name : names) {
			try {
				// getDeclaredField sees only fields declared on the class itself, not inherited
				// ones, and get(null) works only for a static field.
				Field field = version.getDeclaredField(name);
				field.setAccessible(true);
				return (String) field.get(null);
			} catch (NoSuchFieldException e) {
				// try the next name
			}
		}
		assertEquals(NO_CONSTANTS, version);
		return fallback;
	}

	/**
	 * Tries ACTION_name and then name_ACTION, so action("LOAD") reads ACTION_LOAD when the class
	 * declares it.
	 */
	private String action(String name) throws Exception {
		return constant(Audioplayer_1581847889_05cc5d4533_PlaylistManager.getActionPrefix() + "action." + name, "ACTION_" + name, name + "_ACTION");
	}

	private String broadcast(String name) throws Exception {
		// Tries BROADCAST_name, then ACTION_name, then the bare name, keeping the first one that
		// exists.
		return constant(Audioplayer_1581847889_05cc5d4533_PlaylistManager.getActionPrefix() + "broadcast." + name, "BROADCAST_" + name, "ACTION_" + name, name);
	}

	private String extra(String name) throws Exception {
		// The last candidate swaps MILLI for MILI, so extra("MAX_AGE_MILLISECS") also finds
		// EXTRA_MAX_AGE_MILISECS.
		return constant("com.brivario.lagulesti.PlaylistManager.extra." + name, "EXTRA_" + name, name, "EXTRA_" + name.replace("MILLI", "MILI"));
	}

	private Intent intent(String action, String filename) throws Exception {
		// Builds an explicit intent aimed at the class under test on the controller's context, so
		// start must have run first.
		return new Intent(action(action), null, controller.get(), version).putExtra(extra("FILENAME"), filename);
	}

	private Intent expandIntent(int titlesResId, String filename) throws Exception {
		return intent("EXPAND", filename).putExtra(extra("FILES_RES_ID"), R.array.playlist_files).putExtra(extra("TITLES_RES_ID"), titlesResId)
				.putExtra(extra("DESCRIPTIONS_RES_ID"), R.array.playlist_descriptions).putExtra(extra("TRACK_TYPES_RES_ID"), R.array.playlist_track_types)
				.putExtra(extra("SAVE_AFTER_EXPANDING"), true);
	}

	/**
	 * Starts the version's service and records its broadcasts as "NAME/STATUS".
	 */
	private void start(Class<?> serviceClass) throws Exception {
		version = serviceClass;
		controller = Robolectric.buildService(serviceClass.asSubclass(IntentService.class)).create();
		IntentFilter filter = new IntentFilter();
		// IntentFilter matching requires every category an intent carries to be in the filter, so
		// adding DEFAULT lets broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(broadcast(name));
		}
		final String status = extra("STATUS");
		LocalBroadcastManager.getInstance(controller.get()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Keeps only the part after the last dot. An action ending in .PLAYLIST_NOT_LOADED
				// with status NOT_FOUND records PLAYLIST_NOT_LOADED/NOT_FOUND, and a missing
				// status records null.
				received.add(action.substring(action.lastIndexOf('.') + 1) + "/" + intent.getStringExtra(status));
			}
		}, filter);
		// Clears the static current playlist so that state from the previous class or test does
		// not carry over.
		setCurrentPlaylist(null);
	}

	/**
	 * Sends the intent as Android does and returns the broadcasts it gave.
	 */
	private String send(Intent intent) {
		received.clear();
		// Each command gets a fresh start id. startCommand only queues the intent on the
		// IntentService's worker looper.
		controller.withIntent(intent).startCommand(0, ++startId);
		// Idling the worker looper handles the intent; idling the main looper then delivers the
		// local broadcasts it sent.
		shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		return String.join(" ", received);
	}

	private void setCurrentPlaylist(Playlist playlist) throws Exception {
		version.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
	}

	@Test
	public void loadsExpandsSavesAndReloads() throws Exception {
		for (Class<?> serviceClass : VERSIONS) {
			start(serviceClass);
			// A file per class keeps one class from loading another's saved playlist.
			String filename = version.getSimpleName() + ".json";
			assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND", send(intent("LOAD", filename)));
			// Expanding needs a current playlist; with none, the same intent gives
			// ERROR_EXPANDING, as the other test checks.
			setCurrentPlaylist(new Playlist.PlaylistExpander("bundled", "Sample songs").build());
			assertEquals("PLAYLIST_EXPANDED/null PLAYLIST_SAVED/null", send(expandIntent(R.array.playlist_titles, filename)));
			assertEquals(3, AudioService.playlist.tracks.size());

			setCurrentPlaylist(null);
			// The class at index 4 names its load-intent factory newLoadIntent; the rest use
			// createLoadIntent.
			Intent load = (Intent) version.getDeclaredMethod(version == VERSIONS[4] ? "newLoadIntent" : "createLoadIntent", Context.class, String.class)
					.invoke(null, controller.get(), filename);
			assertEquals("PLAYLIST_LOADED/null", send(load));
			Playlist loaded = (Playlist) version.getDeclaredMethod("getCurrentPlaylist").invoke(null);
			assertEquals("bundled Sample songs 3", loaded.id + " " + loaded.title + " " + loaded.tracks.size());
			AudioItem track = loaded.tracks.get(2);
			assertEquals("Evening Lights http://localhost:8765/track3.mp3 audio/mpeg", track.title + " " + track.path + " " + track.type);

			// Fresh under the default maximum age of one day, stale under one of 1 ms
			assertEquals("PLAYLIST_LOADED/null", send(intent("LOAD", filename)));
			// Sleeping 5 ms lets more than 1 ms pass since the save, so the tighter maximum age
			// marks the file stale.
			Thread.sleep(5);
			assertEquals("PLAYLIST_NOT_LOADED/STALE", send(intent("LOAD", filename).putExtra(extra("MAX_AGE_MILLISECS"), 1L)));
			// Arrays of unequal length
			assertEquals("ERROR/ERROR_EXPANDING", send(expandIntent(android.R.array.emailAddressTypes, filename)));
		}
	}

	@Test
	public void reportsErrorsAndCancels() throws Exception {
		for (Class<?> serviceClass : VERSIONS) {
			start(serviceClass);
			// An empty filename yields the plain ERROR broadcast, whereas an existing file holding
			// the JSON array written below yields PLAYLIST_NOT_LOADED.
			assertEquals("ERROR/ERROR_LOADING", send(intent("LOAD", "")));
			try (OutputStream out = controller.get().openFileOutput("broken.json", Context.MODE_PRIVATE)) {
				out.write("[]".getBytes());
			}
			assertEquals("PLAYLIST_NOT_LOADED/ERROR_LOADING", send(intent("LOAD", "broken.json")));
			// Where a version names its preferences, the status is read there
			try {
				String prefs = (String) version.getDeclaredMethod("getPreferencesName").invoke(null);
				assertEquals("ERROR_LOADING", controller.get().getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("STATUS", null));
			} catch (NoSuchMethodException e) {
				// this version has none
			}
			// start cleared the current playlist, so this expand has nothing to fill and reports
			// ERROR_EXPANDING.
			assertEquals("ERROR/ERROR_EXPANDING", send(expandIntent(R.array.playlist_titles, "x.json")));

			setCurrentPlaylist(new Playlist.PlaylistExpander("bundled", "Sample songs").build());
			// The cancel's own broadcasts go unchecked. After it, both expand and load report
			// their cancelled status even though a playlist is set.
			send(intent("CANCEL", null));
			assertEquals("ERROR/CANCELLED_EXPANDING", send(expandIntent(R.array.playlist_titles, "x.json")));
			assertEquals("ERROR/CANCELLED_LOADING", send(intent("LOAD", "broken.json")));
		}
	}
}
