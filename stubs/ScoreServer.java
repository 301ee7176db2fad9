/*
 * Stand-in for the game's score server (http://design.studio.example/cb/...) and banner server
 * (http://studio.example/reklama/...), which can't be had here. The game's URLs stay as they are:
 * the JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=<port>) sends every request
 * here, and the server tells the services apart by path.
 *   /cb/top.php?type=add     takes a multipart score post: the "highScore" part is
 *                            <device>|<name>|<score>|<level>, accepted when the "code" part matches
 *                            the game's formula for that part's length and the score is a number;
 *                            kept while the server runs; answers 1, else 0.
 *   /cb/topimage.php?value=N a PNG of the kept scores, best first, one bar per score in proportion
 *                            to it, the bars of score N in another colour.
 *   /reklama/r.php?type=name the banner's link; /reklama/r.php a plain 320x50 PNG banner.
 * Start on its own: java stubs/ScoreServer.java <port> [banner link]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class ScoreServer {

	public static final String DEFAULT_BANNER_LINK = "market://details?id=com.example.studio.banner";

	/** One accepted score. */
	public static class Score {
		public final String name;
		public final int score;
		public final String level;

		Score(String name, int score, String level) {
			this.name = name;
			this.score = score;
			this.level = level;
		}
	}

	private final HttpServer server;
	private final String bannerLink;
	private final List<Score> scores = new ArrayList<Score>();

	public ScoreServer(int port, String bannerLink) throws IOException {
		this.bannerLink = bannerLink;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cb/top.php", exchange -> answer(exchange, addScore(exchange)));
		server.createContext("/cb/topimage.php", exchange -> answer(exchange, topImage(query(exchange, "value"))));
		server.createContext("/reklama/r.php", exchange -> answer(exchange, "name".equals(query(exchange, "type"))
				? this.bannerLink.getBytes(StandardCharsets.UTF_8) : png(320, 50, new Color(0x2e7d32), new int[0], -1)));
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<Score> scores() {
		return new ArrayList<Score>(scores);
	}

	private byte[] addScore(HttpExchange exchange) throws IOException {
		if (!"add".equals(query(exchange, "type"))) {
			return "0".getBytes(StandardCharsets.UTF_8);
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = contentType == null ? "" : contentType.replaceFirst(".*boundary=", "");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String code = null;
		String highScore = null;
		for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) {
				continue;
			}
			String value = part.substring(head + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			if (part.substring(0, head).contains("name=\"code\"")) {
				code = value;
			} else if (part.substring(0, head).contains("name=\"highScore\"")) {
				highScore = value;
			}
		}
		String[] fields = highScore == null ? new String[0] : highScore.split("\\|", -1);
		if (fields.length != 4 || !String.valueOf((int) ((Math.pow(highScore.length(), 3) / 2 + 489) * 34)).equals(code)) {
			return "0".getBytes(StandardCharsets.UTF_8);
		}
		try {
			Score score = new Score(fields[1], Integer.parseInt(fields[2]), fields[3]);
			synchronized (this) {
				scores.add(score);
			}
		} catch (NumberFormatException e) {
			return "0".getBytes(StandardCharsets.UTF_8);
		}
		return "1".getBytes(StandardCharsets.UTF_8);
	}

	private byte[] topImage(String value) throws IOException {
		int marked;
		try {
			marked = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			marked = -1;
		}
		int[] values;
		synchronized (this) {
			values = scores.stream().mapToInt(s -> s.score).boxed().sorted((a, b) -> b - a).mapToInt(Integer::intValue).toArray();
		}
		return png(300, Math.max(20, values.length * 20), Color.WHITE, values, marked);
	}

	/** An image of one colour with one bar per value, in proportion to the first (the best). */
	private static byte[] png(int width, int height, Color background, int[] values, int marked) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, width, height);
		for (int i = 0; i < values.length; i++) {
			g.setColor(values[i] == marked ? new Color(0xff8f00) : new Color(0x1565c0));
			g.fillRect(0, i * 20 + 2, Math.max(1, values[0] > 0 ? width * values[i] / values[0] : 1), 16);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String query(HttpExchange exchange, String key) {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(key + "=")) {
					return pair.substring(key.length() + 1);
				}
			}
		}
		return null;
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		exchange.getRequestBody().readAllBytes();
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		ScoreServer server = new ScoreServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DEFAULT_BANNER_LINK);
		server.start();
		System.out.println("Score and banner server stand-in on 127.0.0.1:" + args[0]);
	}
}
