// Stand-in for the Dravedor application market server.
package dravedor.stubs.market;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the Dravedor application market server (应用市场) that MarketUtil.baseUrl points at.
 * <p>
 * One account signs in (POST /login with user and password) and gets a session cookie; every other
 * request without it is refused with HTTP 401. Uploaded .gpk apps and .plugin plug-ins are kept under
 * the data folder (files/ and index.json); the lists, versions and downloads are read from them.
 * <p>
 * Start: java -cp "stubs/target/classes:$(cat stubs/target/cp.txt)" dravedor.stubs.market.MarketServer port dataDir user password
 * (cp.txt from mvn -pl stubs dependency:build-classpath -Dmdep.outputFile=target/cp.txt)
 */
public class MarketServer {
	private static final String COOKIE = "MARKET_SESSION";

	private final File dataDir;
	private final File indexFile;
	private final String user;
	private final String password;
	private final Set<String> sessions = new HashSet<String>();
	private final JSONObject index;

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
		System.out.println("应用市场已启动: http://127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * Binds to 127.0.0.1 on the port (0 = a free one) and serves requests on its own thread.
	 */
	public static HttpServer start(int port, File dataDir, String user, String password) throws IOException {
		MarketServer market = new MarketServer(dataDir, user, password);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", market::handle);
		server.start();
		return server;
	}

	private MarketServer(File dataDir, String user, String password) throws IOException {
		this.dataDir = dataDir;
		this.indexFile = new File(dataDir, "index.json");
		this.user = user;
		this.password = password;
		new File(dataDir, "files").mkdirs();
		this.index = indexFile.exists() ? JSON.parseObject(new String(Files.readAllBytes(indexFile.toPath()), StandardCharsets.UTF_8))
				: JSON.parseObject("{\"seq\":0,\"apps\":[],\"plugins\":[]}");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			if (path.equals("/login")) {
				Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				if (!user.equals(form.get("user")) || !password.equals(form.get("password"))) {
					reply(exchange, 401, error("账号或密码错误"));
					return;
				}
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
				reply(exchange, 200, ok(null));
			} else if (!signedIn(exchange)) {
				reply(exchange, 401, error("未登录"));
			} else if (path.equals("/developer/upload/app")) {
				reply(exchange, 200, uploadApp(multipart(exchange)));
			} else if (path.equals("/developer/upload/plugin")) {
				reply(exchange, 200, uploadPlugin(multipart(exchange)));
			} else if (path.equals("/appuser/listNew")) {
				JSONArray content = new JSONArray();
				for (JSONObject app : list("apps")) {
					JSONObject row = new JSONObject(true);
					row.put("AppId", app.getString("id"));
					row.put("AppName", app.getString("label"));
					row.put("BriefIntroduction", app.getString("desc"));
					if (matches(row, query.get("info"))) {
						content.add(row);
					}
				}
				reply(exchange, 200, ok(content));
			} else if (path.equals("/developer/appInfo")) {
				JSONObject app = find("apps", "id", query.get("appId"));
				if (app == null) {
					reply(exchange, 200, error("应用不存在"));
					return;
				}
				JSONArray versions = new JSONArray();
				for (JSONObject version : rows(app.getJSONArray("versions"))) {
					JSONObject row = new JSONObject(true);
					row.put("version", version.getString("version"));
					row.put("uploadDate", version.getLongValue("uploadDate"));
					row.put("lines", Arrays.asList(version.getString("description").split("\r?\n")));
					row.put("isTrial", version.getBooleanValue("trial"));
					versions.add(row);
				}
				JSONObject content = new JSONObject(true);
				content.put("appUserId", app.getString("appUserId"));
				content.put("versionArray", versions);
				reply(exchange, 200, ok(content));
			} else if (path.equals("/appuser/PluginlistNew")) {
				JSONArray content = new JSONArray();
				for (JSONObject plugin : list("plugins")) {
					JSONObject row = new JSONObject(true);
					row.put("AppId", plugin.getString("solution"));
					row.put("AppPluginName", plugin.getString("label"));
					row.put("PluginNameSpace", plugin.getString("id"));
					row.put("AppPluginId", plugin.getString("appPluginId"));
					row.put("BriefIntroduction", plugin.getString("desc"));
					if (matches(row, query.get("info"))) {
						content.add(row);
					}
				}
				reply(exchange, 200, ok(content));
			} else if (path.equals("/plugin/version/history")) {
				JSONObject plugin = find("plugins", "appPluginId", query.get("pluginId"));
				if (plugin == null) {
					reply(exchange, 200, error("插件不存在"));
					return;
				}
				JSONArray content = new JSONArray();
				for (JSONObject version : rows(plugin.getJSONArray("versions"))) {
					JSONObject row = new JSONObject(true);
					row.put("versionId", version.getString("version"));
					row.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(version.getLongValue("uploadDate"))));
					JSONArray lines = new JSONArray();
					for (String line : version.getString("description").split("\r?\n")) {
						lines.add(new JSONObject().fluentPut("content", line));
					}
					row.put("versionLines", lines);
					row.put("isTrial", version.getBooleanValue("trial"));
					content.add(row);
				}
				reply(exchange, 200, ok(content));
			} else if (path.equals("/appuser/download/source")) {
				JSONObject app = find("apps", "appUserId", query.get("appUserId"));
				JSONObject version = app == null ? null : find(app.getJSONArray("versions"), "version", query.get("versionId"));
				if (version == null) {
					reply(exchange, 200, error("应用版本不存在"));
					return;
				}
				String host = exchange.getRequestHeaders().getFirst("Host");
				reply(exchange, 200, ok(String.format("http://%s/files/%s/%s.app", host, version.getString("file"), app.getString("id"))));
			} else if (path.startsWith("/files/")) {
				// /files/<stored file>/<app>.app: the source package inside the uploaded .gpk
				String[] parts = path.split("/");
				File stored = new File(new File(dataDir, "files"), parts[2]);
				ZipEntry entry;
				try (ZipFile zip = new ZipFile(stored)) {
					entry = zip.getEntry(parts[3]);
					if (entry == null) {
						reply(exchange, 404, error("文件不存在"));
						return;
					}
					try (InputStream in = zip.getInputStream(entry)) {
						exchange.sendResponseHeaders(200, entry.getSize());
						try (OutputStream out = exchange.getResponseBody()) {
							in.transferTo(out);
						}
					}
				}
			} else {
				reply(exchange, 404, error("未知请求" + path));
			}
		} catch (Exception e) {
			reply(exchange, 500, error(String.valueOf(e.getMessage())));
		}
	}

	/**
	 * A .gpk: <id>.app, webpage.zip and Application.xml (application: id, version); the .app holds
	 * Application.xml (solution: id, name, label, version, desc) and model/<id>.got.
	 */
	private JSONObject uploadApp(Map<String, Object> fields) throws IOException {
		byte[] bytes = (byte[]) fields.get("file");
		Map<String, byte[]> gpk = unzip(bytes);
		Element application = xml(gpk.get("Application.xml"), "application");
		String id = application == null ? null : application.elementText("id");
		Map<String, byte[]> app = id == null || !gpk.containsKey("webpage.zip") ? null : unzip(gpk.get(id + ".app"));
		Element solution = app == null || !app.containsKey("model/" + id + ".got") ? null : xml(app.get("Application.xml"), "solution");
		if (solution == null) {
			return error("不是有效的应用包");
		}
		JSONObject entry = find("apps", "id", id);
		if (entry == null) {
			entry = new JSONObject(true).fluentPut("id", id).fluentPut("appUserId", nextId()).fluentPut("versions", new JSONArray());
			index.getJSONArray("apps").add(entry);
		}
		entry.put("label", solution.elementText("label"));
		entry.put("desc", solution.elementText("desc"));
		return addVersion(entry, application.elementText("version"), bytes, fields);
	}

	/**
	 * A .plugin: ApplicationPlugin.xml (plugin: solution, solutionVersion, id, name, label, version)
	 * and model/<name>.got.
	 */
	private JSONObject uploadPlugin(Map<String, Object> fields) throws IOException {
		byte[] bytes = (byte[]) fields.get("file");
		Map<String, byte[]> files = unzip(bytes);
		Element plugin = xml(files.get("ApplicationPlugin.xml"), "plugin");
		if (plugin == null || !files.containsKey("model/" + plugin.elementText("name") + ".got")) {
			return error("不是有效的插件包");
		}
		JSONObject entry = null;
		for (JSONObject p : list("plugins")) {
			if (p.getString("solution").equals(plugin.elementText("solution")) && p.getString("id").equals(plugin.elementText("id"))) {
				entry = p;
			}
		}
		if (entry == null) {
			entry = new JSONObject(true).fluentPut("solution", plugin.elementText("solution")).fluentPut("id", plugin.elementText("id"))
					.fluentPut("appPluginId", nextId()).fluentPut("versions", new JSONArray());
			index.getJSONArray("plugins").add(entry);
		}
		entry.put("label", plugin.elementText("label"));
		entry.put("desc", fields.get("description"));
		return addVersion(entry, plugin.elementText("version"), bytes, fields);
	}

	private JSONObject addVersion(JSONObject entry, String version, byte[] bytes, Map<String, Object> fields) throws IOException {
		if (version == null || find(entry.getJSONArray("versions"), "version", version) != null) {
			return error(String.format("版本%s已存在", version));
		}
		String file = nextId();
		Files.write(new File(new File(dataDir, "files"), file).toPath(), bytes);
		entry.getJSONArray("versions").add(new JSONObject(true).fluentPut("version", version).fluentPut("uploadDate", System.currentTimeMillis())
				.fluentPut("description", fields.get("description")).fluentPut("trial", Boolean.valueOf((String) fields.get("trial")))
				.fluentPut("flag", Boolean.valueOf((String) fields.get("flag"))).fluentPut("file", file));
		Files.write(indexFile.toPath(), index.toJSONString().getBytes(StandardCharsets.UTF_8));
		return ok(null);
	}

	private String nextId() {
		index.put("seq", index.getIntValue("seq") + 1);
		return index.getString("seq");
	}

	private boolean signedIn(HttpExchange exchange) {
		for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", Arrays.asList())) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.contains(pair[1])) {
					return true;
				}
			}
		}
		return false;
	}

	/** Empty info lists all; otherwise a row is kept when one of its values holds info. */
	private static boolean matches(JSONObject row, String info) {
		if (info == null || info.isEmpty()) {
			return true;
		}
		return row.values().stream().anyMatch(v -> v != null && v.toString().contains(info));
	}

	private List<JSONObject> list(String kind) {
		return rows(index.getJSONArray(kind));
	}

	@SuppressWarnings("unchecked")
	private static List<JSONObject> rows(JSONArray array) {
		return (List<JSONObject>) (List<?>) array;
	}

	private JSONObject find(String kind, String key, String value) {
		return find(index.getJSONArray(kind), key, value);
	}

	private static JSONObject find(JSONArray array, String key, String value) {
		for (int i = 0; i < array.size(); i++) {
			if (array.getJSONObject(i).getString(key).equals(value)) {
				return array.getJSONObject(i);
			}
		}
		return null;
	}

	private static Map<String, byte[]> unzip(byte[] bytes) throws IOException {
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		if (bytes == null) {
			return entries;
		}
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				entries.put(entry.getName(), zip.readAllBytes());
			}
		}
		return entries;
	}

	/** The root element when the bytes are XML with that root, else null. */
	private static Element xml(byte[] bytes, String root) {
		try {
			Element element = new SAXReader().read(new ByteArrayInputStream(bytes)).getRootElement();
			return element.getName().equals(root) ? element : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static Map<String, String> form(String text) {
		Map<String, String> values = new HashMap<String, String>();
		if (text != null) {
			for (String pair : text.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	/** multipart/form-data: file parts as bytes, the others as UTF-8 text. */
	private static Map<String, Object> multipart(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = exchange.getRequestBody().readAllBytes();
		body = ByteBuffer.allocate(body.length + 2).put((byte) '\r').put((byte) '\n').put(body).array();
		Map<String, Object> fields = new HashMap<String, Object>();
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headerStart = start + boundary.length + 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			int next = indexOf(body, boundary, headerStart);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
			String name = headers.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
			byte[] value = Arrays.copyOfRange(body, headerEnd + 4, next);
			fields.put(name, headers.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
			start = next;
		}
		return fields;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static JSONObject ok(Object content) {
		return new JSONObject(true).fluentPut("errcode", 0).fluentPut("content", content);
	}

	private static JSONObject error(String message) {
		return new JSONObject(true).fluentPut("errcode", 1).fluentPut("errmsg", message);
	}

	private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
		byte[] bytes = json.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
