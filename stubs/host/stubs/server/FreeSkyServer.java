/*
 * FreeSkyServer: a small working stand-in for the FreeSky server, which cannot be had.
 * It is used by the tests (in-process) and by README's start command (main). It listens on
 * 127.0.0.1 only, keeps everything it receives in its data folder and answers from what it
 * receives and what that folder holds (plugins/, apps/, patches/). Every record is also printed
 * to System.out as one line starting with "[server] ".
 */
package stubs.server;

import com.mellario.freesky.plug.action.FsSdkToolsAct;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.sigpipe.jbsdiff.Diff;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import org.json.JSONObject;

public class FreeSkyServer {

	private final File dataDir;
	private final int wantedPort;
	private HttpServer server;
	private ExecutorService pool;

	/** a refused request: answered with 400 and printed */
	private static final class Refused extends Exception {
		private static final long serialVersionUID = 1L;

		Refused(String why) {
			super(why);
		}
	}

	public FreeSkyServer(File dataDir, int port) {
		this.dataDir = dataDir;
		this.wantedPort = port;
	}

	public synchronized void start() throws IOException {
		dataDir.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", wantedPort), 0);
		pool = Executors.newFixedThreadPool(8);
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
		say("FreeSky server stand-in on " + baseUrl() + ", data folder " + dataDir.getAbsolutePath());
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
			say("stopped");
		}
	}

	public synchronized int getPort() {
		return server != null ? server.getAddress().getPort() : wantedPort;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public static void main(String[] args) throws IOException {
		File data = new File(System.getProperty("freesky.data", "server-data"));
		int port = Integer.parseInt(System.getProperty("freesky.port", "18004"));
		new FreeSkyServer(data, port).start(); // the pool's threads keep the JVM running
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			String method = ex.getRequestMethod().toUpperCase();
			byte[] body = readAll(ex.getRequestBody());
			boolean post = method.equals("POST");
			if (post && path.equals("newprocess/Api/midService")) {
				midService(ex, body);
			} else if (post && (path.equals("appactivationservice") || path.equals("appsuccessservice")
					|| path.equals("lbs"))) {
				report(ex, path, body);
			} else if (post && path.equals("uact")) {
				uact(ex, body);
			} else if ((post || method.equals("PUT")) && path.equals("newprocess/Api/plugUpdate")) {
				plugUpdate(ex, body);
			} else if (post && path.equals("update")) {
				update(ex, body);
			} else if (method.equals("GET") && path.matches("(plugins|apps|patches)/[^/\\\\]+")) {
				sendFile(ex, path);
			} else {
				say("404 " + method + " /" + path);
				send(ex, 404, "not found");
			}
		} catch (Refused r) {
			say("400 " + ex.getRequestURI().getPath() + ": " + r.getMessage());
			send(ex, 400, "bad request: " + r.getMessage());
		} catch (Exception e) {
			say("error " + ex.getRequestURI().getPath() + ": " + e);
			send(ex, 500, "error: " + e);
		} finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------- endpoints

	private void midService(HttpExchange ex, byte[] body) throws Exception {
		checkSign(ex, body);
		JSONObject req = json(new String(body, StandardCharsets.UTF_8));
		String key = req.optString("imei") + "|" + req.optString("imsi") + "|" + req.optString("mac") + "|"
				+ req.optString("model") + "|" + req.optString("manufactory");
		long mid;
		synchronized (this) {
			File file = new File(dataDir, "mids.properties");
			Properties mids = new Properties();
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					mids.load(in);
				}
			}
			String known = mids.getProperty(key);
			if (known != null) {
				mid = Long.parseLong(known);
			} else {
				mid = 0;
				for (String v : mids.stringPropertyNames()) {
					mid = Math.max(mid, Long.parseLong(mids.getProperty(v)));
				}
				mid++;
				mids.setProperty(key, Long.toString(mid));
				try (OutputStream out = new FileOutputStream(file)) {
					mids.store(out, "FreeSky server stand-in: device (imei|imsi|mac|model|manufactory) = mid");
				}
			}
		}
		say("midService: mid " + mid + " for " + key);
		send(ex, 200, "{\"mid\":" + mid + "}");
	}

	private void report(HttpExchange ex, String service, byte[] body) throws Exception {
		checkSign(ex, body);
		String line = json(decode(body)).toString();
		record(service + ".log", line);
		say(service + ": " + line);
		send(ex, 200, "{}");
	}

	private void uact(HttpExchange ex, byte[] sent) throws Exception {
		checkSign(ex, sent);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] data = type != null && type.trim().toLowerCase().startsWith("gzip") ? inflate(sent) : sent;
		String text = decode(data).trim();
		int cut = text.lastIndexOf(",\"md5\":");
		if (cut < 0 || !text.startsWith("{") || !text.endsWith("}")) {
			throw new Refused("uact without md5");
		}
		String md5 = text.substring(cut + 7, text.length() - 1).replace("\"", "").trim();
		String body = text.substring(0, cut) + "}";
		String inner = body.substring(1, body.length() - 1);
		if (!md5.equalsIgnoreCase(FsSdkToolsAct.A((inner + ",\"key\":13579").getBytes(StandardCharsets.UTF_8)))) {
			throw new Refused("uact md5 mismatch");
		}
		JSONObject events = json(body);
		int count = events.optInt("count");
		for (int i = 1; i <= count; i++) {
			if (events.has(Integer.toString(i))) {
				String line = json(events.optString(Integer.toString(i))).toString();
				record("uact.log", line);
				say("uact: " + line);
			}
		}
		send(ex, 200, "{}");
	}

	private void plugUpdate(HttpExchange ex, byte[] body) throws Exception {
		JSONObject req = json(decode(body));
		record("plugUpdate.log", req.toString());
		String name = req.optString("plugName");
		long have = req.optLong("plugVer");
		long best = newest(new File(dataDir, "plugins"), name, ".jar", have);
		String answer;
		if (name.isEmpty() || best < 0) {
			answer = new JSONObject().put("fileName", "").put("isNew", false).put("updateUrl", "")
					.put("savePath", "").toString();
			say("plugUpdate: " + name + " " + have + " is the newest");
		} else {
			String file = name + "_" + best;
			answer = new JSONObject().put("fileName", file).put("isNew", true)
					.put("updateUrl", baseUrl() + "plugins/" + file + ".jar").put("savePath", "").toString();
			say("plugUpdate: " + name + " " + have + " -> " + file + ".jar");
		}
		send(ex, 200, answer);
	}

	private void update(HttpExchange ex, byte[] body) throws Exception {
		checkSign(ex, body);
		JSONObject req = json(decode(body));
		record("update.log", req.toString());
		String pack = req.optString("packName");
		long have = req.optLong("verCode");
		File apps = new File(dataDir, "apps");
		long best = newest(apps, pack, ".apk", have);
		if (pack.isEmpty() || best < 0) {
			say("update: " + pack + " " + have + " is up to date");
			send(ex, 200, "{\"result\":-1}");
			return;
		}
		File newApk = new File(apps, pack + "_" + best + ".apk");
		File oldApk = new File(apps, pack + "_" + have + ".apk");
		int result;
		String url;
		long delta;
		if (oldApk.isFile()) {
			String patchName = pack + "_" + have + "_" + best + ".patch";
			File patch = makePatch(oldApk, newApk, new File(new File(dataDir, "patches"), patchName));
			result = 0;
			url = baseUrl() + "patches/" + patchName;
			delta = patch.length();
		} else {
			result = 1;
			url = baseUrl() + "apps/" + newApk.getName();
			delta = 0;
		}
		File note = new File(apps, pack + ".note");
		String noteText = note.isFile() ? new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8) : "";
		boolean force = new File(apps, pack + ".force").exists();
		String answer = new JSONObject().put("result", result).put("appName", newApk.getName()).put("appUrl", url)
				.put("appSize", newApk.length()).put("deltaSize", delta).put("appUpdateNote", noteText)
				.put("isForceUpdate", force).toString();
		say("update: " + pack + " " + have + " -> " + newApk.getName() + (result == 0 ? " delta " + delta
				+ " bytes" : " full " + newApk.length() + " bytes") + (force ? ", forced" : ""));
		send(ex, 200, answer);
	}

	private void sendFile(HttpExchange ex, String path) throws IOException {
		File file = new File(dataDir, path);
		if (path.contains("..") || !file.isFile()) {
			say("404 GET /" + path);
			send(ex, 404, "not found");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
		say("GET /" + path + " (" + file.length() + " bytes)");
	}

	// ---------------------------------------------------------------- helpers

	/** in dir, of the files NAME_VER + ext: the newest VER above have, or -1 */
	private static long newest(File dir, String name, String ext, long have) {
		long best = -1;
		Pattern p = Pattern.compile(Pattern.quote(name + "_") + "(\\d{1,18})" + Pattern.quote(ext));
		String[] names = dir.list();
		for (String n : names == null ? new String[0] : names) {
			Matcher m = p.matcher(n);
			if (m.matches() && new File(dir, n).isFile()) {
				long v = Long.parseLong(m.group(1));
				if (v > have && v > best) {
					best = v;
				}
			}
		}
		return best;
	}

	/** the jbsdiff patch old -> new, made once (again when an APK is newer than it) */
	private synchronized File makePatch(File oldApk, File newApk, File patch) throws Exception {
		if (patch.isFile() && patch.lastModified() >= oldApk.lastModified()
				&& patch.lastModified() >= newApk.lastModified()) {
			return patch;
		}
		patch.getParentFile().mkdirs();
		File tmp = new File(patch.getPath() + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp)) {
			Diff.diff(Files.readAllBytes(oldApk.toPath()), Files.readAllBytes(newApk.toPath()), out);
		}
		Files.move(tmp.toPath(), patch.toPath(), StandardCopyOption.REPLACE_EXISTING);
		say("made patch " + patch.getName() + " (" + patch.length() + " bytes)");
		return patch;
	}

	private static void checkSign(HttpExchange ex, byte[] body) throws Refused {
		String sign = ex.getRequestHeaders().getFirst("mellario");
		if (sign == null || !sign.trim().equalsIgnoreCase(FsSdkToolsAct.A(body))) {
			throw new Refused("bad mellario header");
		}
	}

	private static String decode(byte[] body) throws Refused {
		try {
			return FsSdkToolsAct.C(body);
		} catch (RuntimeException e) {
			throw new Refused("body is not encoded text");
		}
	}

	private static JSONObject json(String text) throws Refused {
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			throw new Refused("body is not JSON");
		}
	}

	private static byte[] inflate(byte[] data) throws Refused {
		Inflater inf = new Inflater();
		try {
			inf.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
			byte[] buf = new byte[8192];
			while (!inf.finished()) {
				int n = inf.inflate(buf);
				if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
					throw new Refused("truncated deflate data");
				}
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (DataFormatException e) {
			throw new Refused("bad deflate data");
		} finally {
			inf.end();
		}
	}

	private synchronized void record(String logName, String line) throws IOException {
		dataDir.mkdirs();
		Files.write(new File(dataDir, logName).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type",
				code == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void say(String line) {
		System.out.println("[server] " + line);
	}
}
