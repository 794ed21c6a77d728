/*
 * STAND-IN for the ad platform, which can't be had here. It is not the real service: a plain
 * local HTTP server on the JDK, for runs and tests against 127.0.0.1 (through -Ddbapi.url).
 *
 *   java stubs/AdServer.java PORT APPKEY APPSECRET stubs/ads.json
 *
 * - POST dbGold/getMaterials.do: hands out the ads that the ads file lists for the adposition
 *   in the encrypted "key" parameter; admediaurls point at /media/ here, md5s are the files' own.
 *   A position that the file leaves out gets no "ads" array, as when no material is available.
 * - POST dbGold/deviceRegister.do, postActivityInfo.do: logged, answered with code 0.
 * - POST dbGold/transmitResult.do: msg "available" while the ad is still in the ads file.
 * - GET /media/NAME serves stubs/media/NAME; GET /track/... logs the hit and answers 200; a path
 *   under /fail/ answers 500.
 * Every request goes to standard output, decrypted. The ads file is read anew on each request.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AdServer {

	/** The IV that the SDK's AesEncryptor uses. */
	private static final byte[] IV = { 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 6, 7, 8 };

	private final String appKey;
	private final String appSecret;
	private final File adsFile;
	private final File mediaDir;
	private final String adKey = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	private HttpServer server;
	/** Every request handled, as printed. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public AdServer(String appKey, String appSecret, File adsFile, File mediaDir) {
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.adsFile = adsFile;
		this.mediaDir = mediaDir;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 4) {
			System.err.println("usage: java stubs/AdServer.java PORT APPKEY APPSECRET ADS_FILE");
			System.exit(2);
		}
		File ads = new File(args[3]);
		AdServer s = new AdServer(args[1], args[2], ads, new File(ads.getAbsoluteFile().getParentFile(), "media"));
		s.start(Integer.parseInt(args[0]));
		System.out.println("ad platform stand-in on " + s.baseUrl());
	}

	public AdServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		try {
			if (path.endsWith(".do")) {
				Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
				if (!appKey.equals(form.get("appkey"))) {
					log(ex, path + " appkey=" + form.get("appkey"));
					send(ex, 200, "{\"code\":2,\"msg\":\"appkey not exist\"}".getBytes(StandardCharsets.UTF_8));
					return;
				}
				String clear = decrypt(form.get("key"));
				log(ex, path + " " + clear);
				send(ex, 200, json(answer(path.substring(path.lastIndexOf('/') + 1), parseParams(clear))).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/media/")) {
				File f = new File(mediaDir, path.substring("/media/".length()));
				log(ex, path);
				if (f.isFile() && f.getParentFile().equals(mediaDir)) {
					send(ex, 200, Files.readAllBytes(f.toPath()));
				} else {
					send(ex, 404, new byte[0]);
				}
			} else {
				log(ex, path + (query == null ? "" : "?" + query));
				int status = path.startsWith("/track/") ? 200 : path.startsWith("/fail/") ? 500 : 404;
				send(ex, status, "ok".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			log(ex, path + " failed: " + e);
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private Map<String, Object> answer(String method, Map<String, String> params) throws Exception {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("code", 0);
		if (method.equals("getMaterials.do")) {
			out.put("adkey", adKey);
			Object listed = ((Map<?, ?>) readAds()).get(params.get("adposition"));
			if (listed != null) {
				List<Object> ads = new ArrayList<Object>();
				for (Object o : (List<?>) listed) {
					ads.add(materialize((Map<?, ?>) o));
				}
				out.put("ads", ads);
			}
		} else if (method.equals("transmitResult.do")) {
			boolean listed = false;
			for (Object position : ((Map<?, ?>) readAds()).values()) {
				for (Object ad : (List<?>) position) {
					listed |= String.valueOf(((Map<?, ?>) ad).get("adid")).equals(params.get("adid"));
				}
			}
			out.put("msg", listed ? "available" : "unavailable");
		} else {
			out.put("msg", "ok");
		}
		return out;
	}

	private Object readAds() throws IOException {
		return new Json(new String(Files.readAllBytes(adsFile.toPath()), StandardCharsets.UTF_8)).value();
	}

	/** The ad as the platform sends it: media names become URLs here, with their MD5s. */
	private Map<String, Object> materialize(Map<?, ?> ad) throws Exception {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		List<Object> urls = new ArrayList<Object>();
		List<Object> md5s = new ArrayList<Object>();
		for (Object name : (List<?>) ad.get("media")) {
			urls.add(baseUrl() + "media/" + name);
			md5s.add(md5(Files.readAllBytes(new File(mediaDir, (String) name).toPath())));
		}
		for (Map.Entry<?, ?> e : ad.entrySet()) {
			if (e.getKey().equals("viewurls") || e.getKey().equals("clickurls")) {
				List<Object> tracked = new ArrayList<Object>();
				for (Object u : (List<?>) e.getValue()) {
					tracked.add(((String) u).startsWith("/") ? baseUrl() + ((String) u).substring(1) : u);
				}
				out.put((String) e.getKey(), json(tracked));
			} else if (!e.getKey().equals("media")) {
				out.put((String) e.getKey(), e.getValue());
			}
		}
		out.put("admediaurls", json(urls));
		out.put("md5s", json(md5s));
		return out;
	}

	private String decrypt(String hex) throws Exception {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(IV));
		return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
	}

	/** "{k:v,k2:v2}" as the SDK writes its parameters. */
	private static Map<String, String> parseParams(String text) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : text.substring(1, text.length() - 1).split(",")) {
			int colon = pair.indexOf(':');
			if (colon > 0) {
				params.put(pair.substring(0, colon), pair.substring(colon + 1));
			}
		}
		return params;
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private void log(HttpExchange ex, String line) {
		String entry = ex.getRequestMethod() + " " + line;
		requests.add(entry);
		System.out.println(entry);
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static String md5(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	static String json(Object v) {
		if (v instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (v instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object o : (List<?>) v) {
				sb.append(sb.length() > 1 ? "," : "").append(json(o));
			}
			return sb.append(']').toString();
		}
		if (v instanceof String) {
			StringBuilder sb = new StringBuilder("\"");
			for (char c : ((String) v).toCharArray()) {
				sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
			return sb.append('"').toString();
		}
		if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
			return String.valueOf(((Double) v).longValue());
		}
		return String.valueOf(v);
	}

	/** A small JSON reader: objects, arrays, strings, numbers (as Double), true, false, null. */
	private static final class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				i++;
				for (skip(); s.charAt(i) != '}'; skip()) {
					String key = (String) value();
					skip();
					expect(':');
					map.put(key, value());
					skip();
					if (s.charAt(i) == ',') {
						i++;
						skip();
					}
				}
				i++;
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<Object>();
				i++;
				for (skip(); s.charAt(i) != ']'; skip()) {
					list.add(value());
					skip();
					if (s.charAt(i) == ',') {
						i++;
					}
				}
				i++;
				return list;
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char ch = s.charAt(i);
					if (ch == '\\') {
						ch = s.charAt(++i);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else {
							ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
						}
					}
					sb.append(ch);
				}
				i++;
				return sb.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String word = s.substring(start, i);
			return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE
					: word.equals("null") ? null : (Object) Double.valueOf(word);
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private void expect(char c) {
			if (s.charAt(i++) != c) {
				throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
			}
		}
	}
}
