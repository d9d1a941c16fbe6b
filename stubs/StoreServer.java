/*
 * Stand-in for the store's server (the real one cannot be had): a small working replacement of its
 * XML API under /android/apl/, written from the app's callers in jp.torrario.api. It answers from
 * stubs/catalogue.tsv, filters, sorts and pages for real, and serves the icon, sample image and apk
 * URLs its answers name. Purchases are the store's billing and are not rebuilt: every item is
 * unpaid and every buy list empty, unless a purchases file (test data) is given.
 *
 * Run from the project folder, as root (ports 80 and 443 on 127.0.0.1 only):
 *   java stubs/StoreServer.java <keystore.p12> [purchases.tsv]
 * The keystore is made with keytool when it does not exist yet. A purchases line is
 * "session<TAB>item_id<TAB>yyyy/MM/dd": the item counts as paid for a request whose Cookie header
 * holds login_session_cookie=session.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreServer {
	static final String BASE = "http://api.example/android/apl/";
	static final int PAGE_SIZE = 5;
	static final char[] PASSWORD = "changeit".toCharArray();

	static class Work {
		String id, category, genre, brandId, brand, type, isNew, date, name, description;
		int downloads, samples;
		List<Item> items = new ArrayList<>();
	}

	static class Item {
		String id, name, pkg, version, isNew, size;
		int price;
		Work work;
	}

	static final Map<String, String[]> categories = new LinkedHashMap<>();
	static final Map<String, List<String[]>> genres = new HashMap<>();
	static final Map<String, Work> works = new LinkedHashMap<>();
	static final Map<String, Item> items = new HashMap<>();
	/** session -> (item id -> purchase date) */
	static final Map<String, Map<String, String>> purchases = new HashMap<>();

	public static void main(String[] args) throws Exception {
		load(Files.readAllLines(Paths.get("stubs/catalogue.tsv")));
		if (args.length > 1) {
			for (String line : Files.readAllLines(Paths.get(args[1]))) {
				String[] f = line.split("\t");
				if (f.length == 3 && !line.startsWith("#")) {
					purchases.computeIfAbsent(f[0], k -> new LinkedHashMap<>()).put(f[1], f[2]);
				}
			}
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(args[0]))));
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/android/apl/", StoreServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.out.println("StoreServer ready on 127.0.0.1:80 and :443");
	}

	static void load(List<String> lines) {
		for (String line : lines) {
			String[] f = line.split("\t", -1);
			if (f[0].equals("category")) {
				categories.put(f[1], f);
			} else if (f[0].equals("genre")) {
				genres.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f);
			} else if (f[0].equals("work")) {
				Work w = new Work();
				w.id = f[1]; w.category = f[2]; w.genre = f[3]; w.brandId = f[4]; w.brand = f[5];
				w.type = f[6]; w.isNew = f[7]; w.date = f[8]; w.downloads = Integer.parseInt(f[9]);
				w.samples = Integer.parseInt(f[10]); w.name = f[11]; w.description = f[12];
				works.put(w.id, w);
			} else if (f[0].equals("item")) {
				Item i = new Item();
				i.id = f[1]; i.work = works.get(f[2]); i.name = f[3]; i.pkg = f[4]; i.version = f[5];
				i.price = Integer.parseInt(f[6]); i.size = f[7]; i.isNew = f[8];
				i.work.items.add(i);
				items.put(i.id, i);
			}
		}
	}

	static SSLContext sslContext(File keystore) throws Exception {
		if (!keystore.exists()) {
			keystore.getAbsoluteFile().getParentFile().mkdirs();
			String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "store", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=ssl.api.example",
					"-ext", "SAN=dns:ssl.api.example,dns:api.example", "-keystore", keystore.getPath(),
					"-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/android/apl/".length());
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			Map<String, String> paid = purchases.getOrDefault(session(ex), new HashMap<>());
			if (path.endsWith(".php")) {
				String xml = api(path, q, paid);
				if (xml == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					send(ex, 200, "text/xml; charset=UTF-8",
							("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + xml + "</response>")
									.getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.startsWith("apk/") && items.containsKey(stem(path))) {
				Item item = items.get(stem(path));
				if (item.price > 0 && !paid.containsKey(item.id)) {
					send(ex, 403, "text/plain", new byte[0]);
				} else {
					// The body is item.size zero bytes with the archive content type, so a
					// download matches the listed size but holds no installable package, unlike a
					// real store download.
					send(ex, 200, "application/vnd.android.package-archive", new byte[Integer.parseInt(item.size)]);
				}
			} else if (path.startsWith("img/") && path.endsWith(".png")) {
				send(ex, 200, "image/png", png(stem(path).hashCode()));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		}
	}

	static String api(String path, Map<String, String> q, Map<String, String> paid) {
		StringBuilder x = new StringBuilder();
		switch (path) {
		case "category_list_data.php":
			tag(x, "category_num", categories.size());
			for (String[] c : categories.values()) {
				List<String[]> gs = genres.getOrDefault(c[1], new ArrayList<>());
				x.append("<category>");
				tag(x, "category_id", c[1]);
				tag(x, "category_name", c[2]);
				tag(x, "genre_num", gs.size());
				for (String[] g : gs) {
					x.append("<genre>");
					tag(x, "genre_id", g[2]);
					tag(x, "genre_name", g[3]);
					x.append("</genre>");
				}
				x.append("</category>");
			}
			return x.toString();
		case "work_list_data.php":
		case "ranking_data.php": {
			boolean ranking = path.startsWith("ranking");
			// the app encodes the keyword once more before the query itself is encoded
			String keyword = decode(q.getOrDefault("keyword", ""));
			List<Work> found = works.values().stream().filter(workFilter(q))
					.filter(w -> keyword.isEmpty() || w.name.contains(keyword) || w.description.contains(keyword))
					.sorted(ranking || "dl".equals(q.get("sort")) ? byDownloads() : byDate())
					.collect(Collectors.toList());
			tag(x, "num_all", found.size());
			tag(x, "num", PAGE_SIZE);
			for (Work w : page(found, q.get("page_id"), PAGE_SIZE)) {
				x.append("<work>");
				tag(x, "work_id", w.id);
				tag(x, "icon", BASE + "img/icon_" + w.id + ".png");
				tag(x, "work_name", w.name);
				tag(x, "description", w.description);
				if (!ranking) {
					tag(x, "new", w.isNew);
					tag(x, "free", w.items.stream().anyMatch(i -> i.price == 0) ? "1" : "0");
				}
				x.append("</work>");
			}
			return x.toString();
		}
		case "work_data.php": {
			Work w = works.get(q.getOrDefault("work_id", ""));
			if (w == null) {
				return null;
			}
			tag(x, "icon", BASE + "img/icon_" + w.id + ".png");
			tag(x, "work_name", w.name);
			tag(x, "brand", w.brand);
			tag(x, "sample_image_num", w.samples);
			for (int n = 1; n <= w.samples; n++) {
				tag(x, "sample_image", BASE + "img/sample_" + w.id + "_" + n + ".png");
			}
			tag(x, "item_num", w.items.size());
			tag(x, "hold_points", 0);
			tag(x, "work_type", w.type);
			for (Item i : w.items) {
				x.append("<item>");
				tag(x, "item_id", i.id);
				tag(x, "item_name", i.name);
				tag(x, "free", i.price == 0 ? "1" : "0");
				tag(x, "new", i.isNew);
				tag(x, "size", i.size);
				x.append("</item>");
			}
			return x.toString();
		}
		case "item_data.php": {
			Item i = items.get(q.getOrDefault("item_id", ""));
			if (i == null) {
				return null;
			}
			boolean mayUse = i.price == 0 || paid.containsKey(i.id);
			boolean book = i.work.type.equals("4");
			tag(x, "item_name", i.name);
			tag(x, "package", i.pkg);
			tag(x, "size", i.size);
			tag(x, "paid", paid.containsKey(i.id) ? "1" : "0");
			tag(x, "version", i.version);
			tag(x, "price", i.price);
			tag(x, "free", i.price == 0 ? "1" : "0");
			tag(x, "new", i.isNew);
			tag(x, "apk_url", mayUse && !book ? BASE + "apk/" + i.id + ".apk" : "");
			tag(x, "point", i.price);
			tag(x, "book_url", mayUse && book ? BASE + "book/" + i.id : "");
			tag(x, "viewer", book ? "market://details?id=jp.co.celsys.android.bsreaderfors" : "");
			return x.toString();
		}
		case "buy_list_data.php": {
			Predicate<Work> filter = workFilter(q);
			String keyword = q.getOrDefault("keyword", "");
			List<Item> bought = paid.keySet().stream().map(items::get)
					.filter(i -> i != null && filter.test(i.work))
					.filter(i -> keyword.isEmpty() || i.work.name.contains(keyword) || i.name.contains(keyword))
					.sorted(Comparator.comparing((Item i) -> paid.get(i.id)).reversed())
					.collect(Collectors.toList());
			boolean all = "1".equals(q.get("all"));
			tag(x, "num_all", bought.size());
			tag(x, "num", all ? bought.size() : PAGE_SIZE);
			for (Item i : all ? bought : page(bought, q.get("page_id"), PAGE_SIZE)) {
				x.append("<item>");
				tag(x, "work_id", i.work.id);
				tag(x, "item_id", i.id);
				tag(x, "icon", BASE + "img/icon_" + i.work.id + ".png");
				tag(x, "work_name", i.work.name);
				tag(x, "item_name", i.name);
				tag(x, "package", i.pkg);
				tag(x, "version", i.version);
				tag(x, "date", paid.get(i.id));
				x.append("</item>");
			}
			return x.toString();
		}
		default:
			return null;
		}
	}

	static Predicate<Work> workFilter(Map<String, String> q) {
		return w -> matches(q, "category_id", w.category) && matches(q, "genre_id", w.genre)
				&& matches(q, "brand", w.brandId) && matches(q, "id", w.id);
	}

	static boolean matches(Map<String, String> q, String key, String value) {
		String wanted = q.getOrDefault(key, "");
		return wanted.isEmpty() || wanted.equals(value);
	}

	static Comparator<Work> byDate() {
		return Comparator.comparing((Work w) -> w.date).reversed();
	}

	static Comparator<Work> byDownloads() {
		return Comparator.comparingInt((Work w) -> w.downloads).reversed();
	}

	static <T> List<T> page(List<T> list, String pageId, int size) {
		int page = pageId == null || pageId.isEmpty() ? 1 : Integer.parseInt(pageId);
		int from = Math.min(list.size(), (page - 1) * size);
		return list.subList(from, Math.min(list.size(), from + size));
	}

	static String session(HttpExchange ex) {
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] kv = cookie.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("login_session_cookie")) {
					return kv[1];
				}
			}
		}
		return "";
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
			}
		}
		return q;
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String stem(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		return name.substring(0, name.lastIndexOf('.'));
	}

	static void tag(StringBuilder x, String name, Object value) {
		String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		x.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
	}

	/**
	 * Each image is a 48 by 48 PNG in one colour taken from the hash of the file name, with no
	 * artwork. Every icon and sample URL therefore gets a valid picture, and the same name always
	 * gets the same colour.
	 */
	static byte[] png(int seed) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 48; x++) {
				image.setRGB(x, y, 0x404040 | (seed & 0xBFBFBF));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
