/*
 * Stand-in for the QuMi ad service, which can't be had here: not the real
 * service, but a plain server that answers the SDK's requests from the short
 * lists of ads written below, so that the SDK's own code runs.
 *
 * The SDK's server addresses stay as they are in its code; the JVM's proxy
 * setting (http.proxyHost=127.0.0.1, http.proxyPort=<port>) sends them here,
 * and this server answers by path, whatever host the request names. The files
 * it serves itself (banner images, .apk downloads) it names by its own address.
 *
 * Run alone: java stubs/adserver/AdServer.java PORT
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class AdServer {

	record Banner(String adId, String appName, int clickEvent, String webPage, String packageName, int color) {
	}

	record WallAd(int adId, String appName, String packageName, int install, int[] active) {
	}

	// click_event 1 opens webPage; click_event 2 downloads the app's .apk from this server;
	// each banner's image is one solid shape in its own colour
	static final List<Banner> BANNERS = List.of(
			new Banner("101", "QuMiNews", 1, "http://news.example/today.html", "com.qumi.news", 0x1E88E5),
			new Banner("102", "QuMiGame", 2, null, "com.qumi.game", 0xF4511E));

	static final List<WallAd> WALL = List.of(
			new WallAd(201, "QuMiReader", "com.qumi.reader", 10, new int[] { 20, 5 }),
			new WallAd(202, "QuMiMusic", "com.qumi.music", 15, new int[] { 25 }));

	private final HttpServer server;
	private final Map<String, byte[]> bannerPngs = new HashMap<>(); // file path -> its image
	private final Map<String, Integer> turns = new HashMap<>(); // app_code -> its next banner
	private final Set<String> rewarded = new HashSet<>(); // imei/ad/step already paid
	/** Newer versions of host apps, empty unless a test or run puts one: package -> {version, app name}. */
	public final Map<String, String[]> updates = Collections.synchronizedMap(new HashMap<>());
	/** Every request, as path?query. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	public AdServer(int port) throws IOException {
		for (Banner b : BANNERS) {
			bannerPngs.put("/files/banner" + b.adId() + ".png", bannerPng(new Color(b.color())));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	// the size that AdView shows a banner at: a rounded bar of the one colour
	private static byte[] bannerPng(Color color) throws IOException {
		BufferedImage image = new BufferedImage(480, 75, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRoundRect(0, 0, 480, 75, 30, 30);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private static AdServer proxy;

	/** The one server of this JVM, on a free loopback port, with the JVM's proxy setting pointed at it. */
	public static synchronized AdServer proxy() throws IOException {
		if (proxy == null) {
			proxy = new AdServer(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(proxy.port()));
		}
		return proxy;
	}

	private String file(String name) {
		return "http://127.0.0.1:" + port() + "/files/" + name;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String rawQuery = ex.getRequestURI().getRawQuery();
		Map<String, String> q = query(rawQuery);
		System.out.println("AdServer: " + path + (q.containsKey("ad_id") ? " ad_id=" + q.get("ad_id") : ""));
		requests.add(path + "?" + (rawQuery == null ? "" : rawQuery));
		String p = path.toLowerCase(Locale.ROOT);
		String type = "application/json; charset=utf-8";
		String text = null;
		byte[] body = null;
		if (p.startsWith("/files/")) {
			type = p.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive";
			body = p.endsWith(".png") ? bannerPngs.get(p) : ("placeholder for " + path).getBytes(StandardCharsets.UTF_8);
		} else if (p.equals("/api/sdk/ad/get")) {
			text = banner(q.get("app_code"));
		} else if (p.startsWith("/api/sdk/stat/")) {
			boolean known = BANNERS.stream().anyMatch(b -> b.adId().equals(q.get("ad_id")));
			text = known ? "{\"state\":\"success\"}" : "{\"state\":\"error\"}";
		} else if (p.equals("/api/sdk/connect")) {
			text = connect(q);
		} else if (p.equals("/api/sdk/wallboard")) {
			type = "text/html; charset=utf-8";
			text = wallboard();
		} else if (p.startsWith("/api/sdk/wallboard/stat/")) {
			text = wallStat(p.substring("/api/sdk/wallboard/stat/".length()), q);
		}
		if (text != null) {
			body = text.getBytes(StandardCharsets.UTF_8);
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private synchronized String banner(String appCode) {
		if (appCode == null || appCode.isEmpty()) {
			return "{\"state\":\"error\"}";
		}
		int turn = turns.merge(appCode, 1, Integer::sum) - 1;
		Banner b = BANNERS.get(turn % BANNERS.size());
		String target = b.clickEvent() == 1 ? b.webPage() : file(b.appName() + ".apk");
		return "{\"state\":\"success\",\"data\":{\"picture_url\":\"" + file("banner" + b.adId() + ".png")
				+ "\",\"target_url\":\"" + target + "\",\"app_name\":\"" + b.appName() + "\",\"ad_id\":\""
				+ b.adId() + "\",\"layout_format\":1,\"click_event\":" + b.clickEvent() + ",\"track_id\":\"t"
				+ b.adId() + "-" + turn + "\",\"package_name\":\"" + b.packageName() + "\"}}";
	}

	private String connect(Map<String, String> q) {
		String appCode = q.get("app_code");
		if (appCode == null || appCode.isEmpty()) {
			return "{\"state\":\"error\"}";
		}
		String[] update = updates.get(q.get("package_name"));
		if (update == null || compareVersions(update[0], q.get("app_version")) <= 0) {
			return "{\"state\":\"success\",\"data\":{}}";
		}
		return "{\"state\":\"success\",\"data\":{\"update_url\":\"" + file(update[1] + ".apk")
				+ "\",\"app_name\":\"" + update[1] + "\"}}";
	}

	// dotted versions compared number by number; what is no number counts as 0
	static int compareVersions(String a, String b) {
		String[] x = String.valueOf(a).split("\\.");
		String[] y = String.valueOf(b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(number(x, i), number(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String wallJson(WallAd ad, String downloadUrl) {
		StringBuilder active = new StringBuilder();
		for (int point : ad.active()) {
			active.append(active.length() == 0 ? "" : ",").append(point);
		}
		int total = ad.install();
		for (int point : ad.active()) {
			total += point;
		}
		return "{\"ad_id\":" + ad.adId() + ",\"app_name\":\"" + ad.appName() + "\",\"package_name\":\""
				+ ad.packageName() + "\",\"download_url\":\"" + downloadUrl + "\",\"point\":" + total
				+ ",\"steps_point\":{\"install\":" + ad.install() + ",\"active\":[" + active + "]},\"page_level\":1}";
	}

	private String wallboard() {
		StringBuilder rows = new StringBuilder();
		StringBuilder all = new StringBuilder();
		for (WallAd ad : WALL) {
			String json = wallJson(ad, file(ad.appName() + ".apk"));
			rows.append("<tr><td>").append(ad.appName()).append("</td><td id=\"s").append(ad.adId())
					.append("\"></td><td><button onclick='wallboard.dispatch(\"download\", JSON.stringify(")
					.append(json).append("))'>下载</button></td></tr>\n");
			all.append(all.length() == 0 ? "" : ",").append('"').append(ad.adId()).append("\":").append(json);
		}
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>QuMi</title><script>\n"
				+ "var STATES = {\"0\":\"下载\",\"1\":\"已安装\",\"2\":\"已下载\",\"3\":\"下载中\"};\n"
				+ "function updateState(adId, state) { document.getElementById('s' + adId).textContent = STATES[state]; }\n"
				+ "window.onload = function() {\n"
				+ "  var states = JSON.parse(wallboard.dispatch(\"checkstate\", JSON.stringify({" + all + "})));\n"
				+ "  for (var id in states) updateState(id, states[id].state);\n"
				+ "};\n</script></head><body>\n"
				+ "<a href=\"#\" onclick='wallboard.dispatch(\"backPage\", JSON.stringify({\"page_level\":\"list\"}))'>返回</a>\n"
				+ "<table>\n" + rows + "</table></body></html>\n";
	}

	private synchronized String wallStat(String step, Map<String, String> q) {
		WallAd ad = WALL.stream().filter(a -> String.valueOf(a.adId()).equals(q.get("ad_id"))).findFirst()
				.orElse(null);
		if (ad == null) {
			return "{\"state\":\"error\",\"data\":{\"return_point\":\"false\",\"point\":0}}";
		}
		if (!step.equals("installed") && !step.equals("actived")) {
			return "{\"state\":\"success\"}";
		}
		int point = ad.install();
		if (step.equals("actived")) {
			int count = number(new String[] { q.get("active_count") }, 0);
			point = count < ad.active().length ? ad.active()[count] : 0;
			step += count;
		}
		boolean first = rewarded.add(q.get("imei") + "/" + ad.adId() + "/" + step);
		return "{\"state\":\"success\",\"data\":{\"return_point\":\"" + first + "\",\"point\":" + point + "}}";
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> q = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	public static void main(String[] args) throws IOException {
		AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("AdServer: listening on 127.0.0.1:" + server.port());
	}
}
