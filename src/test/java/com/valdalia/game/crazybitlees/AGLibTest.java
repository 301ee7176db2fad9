/*
 * Exercises AGLib's text splitting, lenient parsing of numbers and flags, the HTTP sender and the
 * record file. Each test calls the static helpers directly. The record test deletes the file
 * first, so its writes and reads run in a known order from an empty store. The sender test uses a
 * ScoreServer on the port named by the http.proxyPort property.
 */
package com.valdalia.game.crazybitlees;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ScoreServer;

/** The library the levels, the records and the servers rest on. */
@RunWith(RobolectricTestRunner.class)
public class AGLibTest {

	@Test
	public void explodeSplitsAndTrimsOnOneCharacterOrIntoTwentyFieldSlots() {
		// With an explicit separator, every piece is kept and trimmed, so " b" becomes "b" and the
		// trailing comma yields a third, empty field.
		assertArrayEquals(new String[] {"a", "b", ""}, AGLib.explode(",", "a, b,"));
		// Without a separator, the text is split on '|' into a fixed array of 20, and any slot
		// past the last field stays null.
		String[] fields = AGLib.explode(" a |b");
		assertEquals(20, fields.length);
		assertEquals("a", fields[0]);
		assertEquals("b", fields[1]);
		assertNull(fields[2]);
	}

	@Test
	public void badNumbersAndFlagsReadAsZeroAndFalse() {
		assertFalse(AGLib.rb(null));
		assertFalse(AGLib.rb("yes"));
		// A comma decimal does not parse, and it reads as 0 just as null or an integer parse of
		// "2.5" does; "yes" and null both read as false.
		assertEquals(0f, AGLib.rf("1,5"), 0f);
		assertEquals(0, AGLib.ri("2.5"));
		assertEquals(0, AGLib.ri(null));
	}

	@Test
	public void netSenderGivesNullUnlessTheServerAnswers200() throws Exception {
		String url = "http://design.studio.example/cb/none.php";
		// Nothing listens on the port yet, so the request fails and the result is null rather than
		// an exception.
		assertNull(AGLib.netSender(url, null, 0, AGLib.retBoundary()));
		ScoreServer server = new ScoreServer(Integer.getInteger("http.proxyPort"), ScoreServer.DEFAULT_BANNER_LINK);
		server.start();
		try {
			// The ScoreServer now answers on that port, but not with 200 for this path, so the
			// result is still null.
			assertNull(AGLib.netSender(url, null, 0, AGLib.retBoundary()));
		} finally {
			server.stop();
		}
	}

	@Test
	public void recordStoreKeepsEachFieldByIdAndWritesWhenThereIsNone() throws Exception {
		// Deleting the file makes the first write below the one that creates it.
		File cfg = new File(AGLib.getGPath() + "crbeetles.cfg");
		cfg.delete();
		// With mode 1, a value is stored only when the id has none: the first call stores 77, and
		// the second keeps 77 and returns it instead of "0".
		assertEquals("77", AGLib.reWriteRecordStore(1, "77", 1));
		assertEquals("77", AGLib.reWriteRecordStore(1, "0", 1));
		// Mode 0 always overwrites, so id 2 becomes Beetle and id 1 changes from 77 to 90.
		assertEquals("Beetle", AGLib.reWriteRecordStore(2, "Beetle", 0));
		assertEquals("90", AGLib.reWriteRecordStore(1, "90", 0));
		assertEquals("Beetle", AGLib.reWriteRecordStore(2, "name", 1));
		// Fields are stored in id order behind separators, with field 0 empty, so the file begins
		// "|90|Beetle".
		assertEquals("|90|Beetle", new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8).substring(0, 10));
	}
}
