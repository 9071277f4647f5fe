package com.brivario.lagulesti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs AudioCacheService as Android does: built by Robolectric, bound for its AudioCacheApi, and
 * every service it starts run in turn, against a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String CACHE = "com.brivario.lagulesti.AudioCache.";
	private static final String EXTRA = "com.brivario.lagulesti.extra.";

	private final CountDownLatch release = new CountDownLatch(1);
	private final Map<String, Intent> got = new HashMap<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;

	/**
	 * A 20000-byte audio file at any path; /missing.mp3 is 404, /page.mp3 is text/html, and
	 * /slow.mp3 holds its second half until release.
	 */
	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free loopback port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool, so that a /slow.mp3 handler held on release does not block other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = new byte[20000];
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
			// The declared length of 20000 is the total that the download notification's maximum
			// is checked against.
			exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
			// A client that closes early, as a cancelled download does, makes these writes throw;
			// the catch below drops that.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, 0, 10000);
				out.flush();
				if (path.equals("/slow.mp3")) {
					// Waits at most 10 s; tearDown counts down too, so a held handler always ends.
					release.await(10, TimeUnit.SECONDS);
				}
				out.write(body, 10000, 10000);
			} catch (Exception ignore) {}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE", "LOADED", "SAVED"}) {
			filter.addAction(CACHE + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager is a singleton that outlives a test, with the receivers of services
		// that earlier tests left running: each test starts with a new one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// "broadcast." is 10 characters, so "...AudioCache.broadcast.DOWNLOADED" is stored
				// under "DOWNLOADED"; only the latest intent per action is kept.
				got.put(intent.getAction().substring(CACHE.length() + 10), intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Released before stop, so a handler still holding its second half can finish.
		release.countDown();
		server.stop(0);
	}

	private AudioCacheApi start() {
		Intent intent = new Intent(CACHE + "action.START", null, app, AudioCacheService.class);
		controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
		return ((ServiceBinder<AudioCacheService>)controller.get().onBind(intent)).getService();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for the condition, delivering what reaches the main looper meanwhile.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 s, before the assertion fails.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * The notification AudioCacheService shows while it downloads, or null.
	 */
	private Notification downloading() {
		return shadowOf(notifications).getNotification(R.id.audio_download_notification);
	}

	private Intent next() {
		return shadowOf(app).getNextStartedService();
	}

	private static ServiceController<? extends Service> run(Intent intent) throws Exception {
		// Builds whichever service the intent names, so the downloader and any other started
		// service run the same way.
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	private static void finish(ServiceController<? extends Service> service) throws InterruptedException {
		// An IntentService stops itself once its queue is empty, so waiting for that means every
		// queued intent was handled.
		await(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	/**
	 * Runs each service the app started, as Android would, until none is left.
	 */
	private void drain() throws Exception {
		// next() is read again on each round, so services started while draining are run too.
		for (Intent intent; (intent = next()) != null; ) {
			finish(run(intent));
		}
		idle();
	}

	private void saveCache() throws Exception {
		controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE")).startCommand(0, 2);
		drain();
	}

	@Test
	public void downloadsCancelsAndDeletes() throws Exception {
		AudioCacheApi api = start();
		String track = base + "a.mp3";

		assertTrue(api.download(track));
		assertEquals(CacheItem.Status.QUEUED, api.getCacheItem(track).status);
		drain();
		assertTrue(got.containsKey("DOWNLOADING") && got.containsKey("DOWNLOADED"));
		File file = new File(api.getCachePath(track));
		assertEquals(20000, file.length());
		assertTrue(api.isFileCached(track));
		assertNull(downloading());

		// Already cached: nothing is started and no notification is left up.
		assertTrue(api.download(track));
		idle();
		assertTrue(got.containsKey("ALREADY_IN_CACHE"));
		assertNull(next());
		assertNull(downloading());

		// A 404 and an HTML page are errors with a message, and leave no file.
		for (String name : new String[] {"missing.mp3", "page.mp3"}) {
			got.clear();
			assertTrue(api.download(base + name));
			drain();
			assertEquals(CacheItem.Status.ERROR, api.getCacheItem(base + name).status);
			assertTrue(got.get("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(name.equals("page.mp3") ? "text/html" : "404"));
			assertFalse(new File(api.getCachePath(base + name)).exists());
		}

		// A running download shows its progress, and a cancel stops it.
		String slow = base + "slow.mp3";
		assertTrue(api.download(slow));
		ServiceController<? extends Service> downloader = run(next());
		// Progress is above 0 once the first 10000 bytes arrive; the server holds the rest until
		// release.
		await(() -> downloading() != null && downloading().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		// The maximum is the declared content length of 20000.
		assertEquals(20000, downloading().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		api.cancelDownload(slow);
		// The cancel goes to the running downloader instance, whose onStartCommand sees the URI it
		// is fetching.
		downloader.withIntent(next()).startCommand(0, 2);
		// Released only after the cancel, so the read loop meets the cancelled flag before the
		// rest of the file is written.
		release.countDown();
		finish(downloader);
		idle();
		assertEquals(CacheItem.Status.CANCELLED, api.getCacheItem(slow).status);
		assertFalse(new File(api.getCachePath(slow)).exists());
		assertNull(downloading());

		assertTrue(api.deleteCached(track));
		await(() -> got.containsKey("DELETED"));
		assertFalse(file.exists());
		assertFalse(api.isFileCached(track));
	}

	@Test
	public void keepsTheCacheInFiles() throws Exception {
		AudioCacheApi api = start();
		// An item set before any file is open is kept in the file then opened
		api.setFlag("k0", true);
		api.openCache("one");
		drain();
		api.setFlag("k1", true);
		saveCache();
		assertEquals("one", got.get("SAVED").getStringExtra(EXTRA + "FILENAME"));

		// A new instance that opens the file sees the item.
		controller.destroy();
		drain();
		AudioCacheService.putCacheMap("one", null);
		api = start();
		api.openCache("one");
		drain();
		assertTrue(api.isFileCached("k0") && api.isFileCached("k1"));

		// Another cache file is folded into the open one and deleted.
		api.openCache("two");
		drain();
		api.setFlag("k2", true);
		saveCache();
		api.openCache("one");
		drain();
		api.mergeAndDelete("two");
		drain();
		assertEquals("two", got.get("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(api.isFileCached("k1") && api.isFileCached("k2"));
		await(() -> !app.getFileStreamPath("two").exists());

		// A download for "one" that ends after "three" is opened is written to "one" by
		// AudioCacheUpdater.
		String track = base + "a.mp3";
		got.clear();
		api.download(track);
		// "three" is opened before draining, so the download completes while "one" is no longer
		// open.
		api.openCache("three");
		drain();
		assertTrue(got.containsKey("DOWNLOADED"));
		assertFalse(api.isFileCached(track));
		assertNull(downloading());
		AudioCacheService.putCacheMap("one", null);
		api.openCache("one");
		drain();
		assertTrue(api.isFileCached(track) && new File(api.getCachePath(track)).exists());
	}

	@Test
	public void deletesTheOldestFilePastTheSize() throws Exception {
		AudioCacheApi api = start();
		String track = base + "a.mp3";
		api.download(track);
		drain();
		File file = new File(api.getCachePath(track));
		assertTrue(file.exists());

		// getCacheSize() more items beside the downloaded one exceed the size by one, which
		// deletes the oldest, the downloaded track.
		for (int i = 0; i < AudioCacheService.getCacheSize(); i++) {
			api.setStatus("k" + i, CacheItem.Status.READY);
		}
		await(() -> got.containsKey("DELETED"));
		assertEquals(track, got.get("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(file.exists());
		assertFalse(api.containsItem(track));
	}
}
