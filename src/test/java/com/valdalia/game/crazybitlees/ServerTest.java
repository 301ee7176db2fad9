/*
 * Runs the game against a local ScoreServer to check score sending, the high-score screen and the
 * banner. Each test starts the server on the proxy port with a chosen banner link, or leaves it
 * off to check failures, and the After method stops it. The kept best score is read back through
 * AGLib.reWriteRecordStore with mode 1, which returns the stored value without overwriting it.
 * Results that arrive from background work are awaited through toasts and view visibility.
 */
package com.valdalia.game.crazybitlees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ScoreServer;

/** Sending a score, the high-score list and the banner, with the server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest extends GameTestBase {

	/**
	 * The port comes from the http.proxyPort system property, so the game's HTTP requests reach
	 * the server that listens here.
	 */
	private static final int PORT = Integer.getInteger("http.proxyPort");
	private ScoreServer server;

	private void startServer(String bannerLink) throws Exception {
		server = new ScoreServer(PORT, bannerLink);
		server.start();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void gameOverKeepsTheBestScoreAndSendsIt() throws Exception {
		// Clearing the record file makes 12 the first and best score.
		new File(AGLib.getGPath() + "crbeetles.cfg").delete();
		startServer(ScoreServer.DEFAULT_BANNER_LINK);
		startToMenu();
		startLevel(1);
		loseWithScore(12);
		assertEquals("12", text(R.id.highScore));
		// Mode 1 returns the stored 12 and leaves it unchanged, which shows the game kept the
		// score.
		assertEquals("12", AGLib.reWriteRecordStore(1, "0", 1));

		press(R.id.addScoreLayout, R.string.add_score);
		EditText name = (EditText) activity.findViewById(R.id.editName);
		assertEquals(View.VISIBLE, name.getVisibility());
		ImageButton send = button(R.id.addScoreLayout, R.string.send);
		// Send is the fourth child of the add-score layout.
		assertEquals(send, ((ViewGroup) activity.findViewById(R.id.addScoreLayout)).getChildAt(3));
		// Both names are turned down on the device with the no-name toast, so nothing reaches the
		// server.
		for (String refused : new String[] {"ab", "name"}) {
			name.setText(refused);
			send.performClick();
			assertEquals(activity.getString(R.string.hc_noname), ShadowToast.getTextOfLatestToast());
		}
		assertTrue(server.scores().isEmpty());

		// With the server stopped, sending fails and the abort toast appears.
		server.stop();
		name.setText("Beetle");
		send.performClick();
		String abort = activity.getString(R.string.hc_abort);
		waitFor(() -> abort.equals(ShadowToast.getTextOfLatestToast()));

		startServer(ScoreServer.DEFAULT_BANNER_LINK);
		send.performClick();
		// the score goes out off the main thread, which shows the answer only once it runs again
		assertEquals(abort, ShadowToast.getTextOfLatestToast());
		String sent = activity.getString(R.string.hc_send);
		waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.scores().size());
		assertEquals("Beetle", server.scores().get(0).name);
		assertEquals(12, server.scores().get(0).score);
		// The level is sent as text: "1", the level played.
		assertEquals("1", server.scores().get(0).level);
		assertNotNull(activity.findViewById(R.id.menuLayout));

		startLevel(0);
		loseWithScore(5);
		// The game-over screen shows this game's 5, but the stored best stays 12.
		assertEquals("5", text(R.id.highScore));
		assertEquals("12", AGLib.reWriteRecordStore(1, "0", 1));
	}

	@Test
	public void highScoresShowTheKeptBestAndTheServersList() throws Exception {
		startServer(ScoreServer.DEFAULT_BANNER_LINK);
		startToMenu();
		// Mode 0 overwrites the record, so the screen must show 42.
		AGLib.reWriteRecordStore(1, "42", 0);
		press(R.id.menuLayout, R.string.high_scores);
		assertEquals("42", text(R.id.textYourScore));
		waitFor(() -> activity.findViewById(R.id.imageTop).getVisibility() == View.VISIBLE);
		// Once the list has loaded, the progress bar hides and the list image shows.
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
		assertNotNull(((ImageView) activity.findViewById(R.id.imageTop)).getDrawable());
	}

	@Test
	public void highScoresSayWhenTheListCantBeLoaded() throws Exception {
		// No server is started here, so loading the list fails.
		startToMenu();
		press(R.id.menuLayout, R.string.high_scores);
		String notLoaded = activity.getString(R.string.hc_not_load);
		waitFor(() -> notLoaded.equals(ShadowToast.getTextOfLatestToast()));
		// On failure the list image stays hidden and only the toast explains.
		assertEquals(View.GONE, activity.findViewById(R.id.imageTop).getVisibility());
	}

	private ImageView banner() {
		return (ImageView) ((ViewGroup) activity.findViewById(R.id.reklamaLayout)).getChildAt(0);
	}

	private String tapBanner() {
		banner().performClick();
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void bannerFromTheServerShowsOnTheMenuAndOpensItsLink() throws Exception {
		startServer("http://studio.example/app");
		startToMenu();
		// the banner is fetched during the logo; the refresh every 30 s shows what has arrived
		waitFor(() -> {
			// Each poll moves the clock 30 s, the banner's refresh period, so a banner that has
			// arrived in real time gets shown.
			idle(30000);
			// A bitmap decoded from the server's bytes, rather than one from a resource, shows
			// that the fetched banner is displayed.
			return shadowOf(((BitmapDrawable) banner().getDrawable()).getBitmap()).getCreatedFromBytes() != null;
		});
		assertEquals(View.VISIBLE, activity.findViewById(R.id.reklamaLayout).getVisibility());
		assertEquals("http://studio.example/app", tapBanner());
	}

	@Test
	public void bannerLinkOfAnotherSchemeIsNotTaken() throws Exception {
		startServer("file:///sdcard/banner");
		startToMenu();
		// One real second lets the fetch finish before a refresh runs.
		Thread.sleep(1000);
		idle(30000);
		// A file: link is not taken, so the built-in banner and its market link stay.
		assertEquals(R.drawable.banner_320x50, shadowOf(((BitmapDrawable) banner().getDrawable()).getBitmap()).getCreatedFromResId());
		assertEquals("market://details?id=com.example.car_sms_alarm", tapBanner());
	}
}
