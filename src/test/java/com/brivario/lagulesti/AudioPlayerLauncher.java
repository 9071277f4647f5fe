package com.brivario.lagulesti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the player in Robolectric, prints what each cell of its grid shows and saves a picture of
 * the screen as target/player.png:
 * mvn -B -q test -Dtest=AudioPlayerLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioPlayerLauncher {
	static AudioCacheService cache;
	static ActivityController<? extends AudioPlayer> player;

	/**
	 * Creates, starts, resumes and shows the activity bound to a new AudioCacheService, then runs
	 * the services it started. A player started before ends first, with its service.
	 */
	static <T extends AudioPlayer> T start(Class<T> activity) throws Exception {
		// Both fields are static, so a second start ends the first activity and its service before
		// replacing them, since tests call start twice in a row.
		stop();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Routes bindService for AudioCacheService to this instance's binder, so the activity and
		// runServices both act on the same cache and not on a second one.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), cache.onBind(null));
		ActivityController<T> controller = Robolectric.buildActivity(activity).setup().visible();
		player = controller;
		// The activity starts services while being set up, so they can run only after setup has
		// returned.
		runServices();
		return controller.get();
	}

	static void stop() {
		if (player != null) {
			player.destroy();
			cache.onDestroy();
			player = null;
		}
	}

	/**
	 * Runs the services started so far, and those they start, as Android would: AudioCacheService
	 * on its one instance, each IntentService on its worker thread.
	 */
	static void runServices() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Runs posted main-thread work first, such as the service connection, which may start
		// further services.
		shadowOf(Looper.getMainLooper()).idle();
		// Idles the main looper after each service so anything it posts or starts joins the queue.
		// The loop ends once no started intent is left.
		for (Intent intent; (intent = app.getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			if (type == AudioCacheService.class) {
				// Robolectric lists the binding too, as an intent without an action
				if (intent.getAction() != null) {
					cache.onStartCommand(intent, 0, 1);
				}
			} else {
				Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
				// An IntentService handles intents on its own looper, kept in the private field
				// mServiceLooper. Idling it runs onHandleIntent to completion here.
				shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			}
		}
	}

	/**
	 * @return what each cell of the player's grid shows
	 */
	static List<String> cells(AudioPlayer player) {
		RecyclerView grid = player.findViewById(R.id.grid);
		List<String> cells = new ArrayList<>();
		// Counts only the cells laid out on screen, not every adapter item.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			cells.add(((TextView) cell.findViewById(R.id.track_title)).getText() + " | "
					+ ((TextView) cell.findViewById(R.id.track_state)).getText());
		}
		return cells;
	}

	@Test
	public void launch() throws Exception {
		AudioPlayer player = start(AudioPlayer.class);
		for (String cell : cells(player)) {
			System.out.println(cell);
		}
		View screen = player.getWindow().getDecorView();
		// The decor view must have been laid out first, because createBitmap rejects a width or
		// height of zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/player.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/player.png");
	}
}
