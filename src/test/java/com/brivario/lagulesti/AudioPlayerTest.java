/*
 * Drives AudioPlayer and three subclasses through AudioPlayerLauncher against a local HTTP server
 * that returns one fixed 200-byte track for every path. serve builds that track and server before
 * each test, and stop ends the launcher's player and the server after it. Tests start a player,
 * read or press its grid cells, and then run started services or join the track loader before
 * checking cell text, dialog text or toasts.
 */
package com.brivario.lagulesti;

import static com.brivario.lagulesti.AudioPlayerLauncher.cells;
import static com.brivario.lagulesti.AudioPlayerLauncher.runServices;
import static com.brivario.lagulesti.AudioPlayerLauncher.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	private HttpServer server;
	private String url;

	@Before
	public void serve() throws Exception {
		// Some audio bytes, then an ID3v1 tag: title, artist, album, year, comment, genre 17
		byte[] track = new byte[200];
		// The ID3v1 tag fills the last 128 bytes, so it starts at 200 - 128 = 72: the first string
		// writes "TAG" there and the title follows at 75. Each later string i starts at 75 + 30 *
		// i, putting the artist at 105 and the album at 135. At 165 the four year digits run
		// straight into the comment at 169.
		String[] fields = { "TAGTag Title", "Tag Artist", "Tag Album", "1999Tag Comment" };
		for (int i = 0; i < fields.length; i++) {
			System.arraycopy(fields[i].getBytes(), 0, track, i == 0 ? 72 : 75 + 30 * i, fields[i].length());
		}
		track[199] = 17;
		// Port 0 lets the system pick a free port, which is read back into url. The single context
		// at "/" answers every path with the same bytes.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, track.length);
			exchange.getResponseBody().write(track);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stop() {
		AudioPlayerLauncher.stop();
		server.stop(0);
	}

	@Test
	public void firstLaunchExpandsAndSavesNextLaunchLoads() throws Exception {
		AudioPlayer player = start(AudioPlayer.class);
		List<String> cells = cells(player);
		String[] titles = player.getResources().getStringArray(R.array.playlist_titles);
		assertEquals(titles.length, cells.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i] + " | Not cached", cells.get(i));
		}
		// The first start builds the playlist from the resource arrays and reports SAVED. Once the
		// current playlist is cleared, a second start must read the saved copy as FRESH and show
		// the same cells.
		assertEquals("SAVED", PlaylistManager.readStatus(player).name());

		PlaylistManager.setCurrentPlaylist(null);
		player = start(AudioPlayer.class);
		assertEquals("FRESH", PlaylistManager.readStatus(player).name());
		assertEquals(cells, cells(player));
	}

	@Test
	public void longPressDownloadsTapShowsTrackInfo() throws Exception {
		trackInfo(AudioPlayer.class, false, "Artist: Tag Artist\nTitle: Tag Title\nAlbum: Tag Album\n");
	}

	@Test
	public void otherVersionsShowTrackInfo() throws Exception {
		// The expected titles sit at the tag's comment, year and genre positions in turn. Only the
		// first two classes show the track path in place of its description.
		trackInfo(Audioplayer_1581847978_a9e7e2de5e.class, true, "Artist: Tag Artist\nTitle: Tag Comment\nAlbum: Tag Album\n");
		trackInfo(Audioplayer_1581847990_2625314df4.class, true, "Artist: Tag Artist\nTitle: 1999\nAlbum: Tag Album\n");
		trackInfo(Audioplayer_1581848005_09335bdbaf.class, false, "Artist: Tag Artist\nTitle: 17\nAlbum: Tag Album\n");
	}

	@Test
	public void wideScreenHasMoreColumns() throws Exception {
		// Default qualifiers give two columns, while the 1280dp-wide qualifiers set below must
		// give five.
		assertEquals(2, columns(start(AudioPlayer.class)));
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
		AudioPlayer player = start(AudioPlayer.class);
		assertEquals(5, columns(player));
		// Attached again, the grid keeps its count
		RecyclerView grid = grid(player);
		ViewGroup parent = (ViewGroup) grid.getParent();
		parent.removeView(grid);
		parent.addView(grid);
		assertEquals(5, columns(player));
	}

	/**
	 * Downloads the first track with a long press, then taps it (tagged), the second track (not
	 * cached), and the first again once its file is gone.
	 */
	private void trackInfo(Class<? extends AudioPlayer> type, boolean showsPath, String tag) throws Exception {
		AudioPlayer player = start(type);
		List<AudioItem> tracks = PlaylistManager.getCurrentPlaylist().tracks;
		AudioItem item = tracks.get(0);
		// Each class gets its own path, so its cached file differs from the others', yet the
		// server returns the same tag bytes for all of them.
		item.path = url + type.getSimpleName();
		grid(player).getChildAt(0).performLongClick();
		runServices();
		assertEquals(item.title + " | Cached", cells(player).get(0));

		String shown = tap(player, 0);
		assertTrue(shown, shown.startsWith(item.title + "\n") && shown.contains(tag));
		item = tracks.get(1);
		// The second track was never downloaded, so its info holds only the title, then the path
		// or description, and an empty Artist line.
		assertTrue(tap(player, 1).startsWith(item.title + "\n" + (showsPath ? item.path : item.description) + "\n\nArtist: \n"));
		// With the first track's cached file deleted, the next tap ends on the progress dialog, so
		// tap returns the toast text.
		assertTrue(new File(player.audioCache.getCachePath(tracks.get(0).path)).delete());
		assertEquals(player.getString(R.string.unable_to_get_track_info), tap(player, 0));
	}

	/**
	 * @return the text of dialog 2 when the tap shows it, else the last toast's
	 */
	private static String tap(AudioPlayer player, int cell) throws Exception {
		grid(player).getChildAt(cell).performClick();
		// Joining trackLoader and then idling the main looper lets the tap's work, and whatever it
		// queued on the main thread, finish before the dialogs are read.
		player.trackLoader.join();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric's removeDialog does not dismiss: the progress dialog stays last when dialog 2
		// did not follow it
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.dismiss();
		return dialog instanceof ProgressDialog ? ShadowToast.getTextOfLatestToast() : player.infoView.getText().toString();
	}

	private static RecyclerView grid(AudioPlayer player) {
		return player.findViewById(R.id.grid);
	}

	private static int columns(AudioPlayer player) {
		return ((GridLayoutManager) grid(player).getLayoutManager()).getSpanCount();
	}
}
