/*
 * Sends every backend call through one private request method over HttpURLConnection, then turns
 * the reply text into objects with one shared Gson. The public methods differ only in how they
 * build the body (form, query string, raw JSON or multipart) and in the target type they pass to
 * convert or parse. Proxy choice comes from the static apnName, which holds for every later
 * connection until the next setApnName.
 */
package com.obdato.mblog.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.obdato.mblog.exception.HttpResponseException;

/**
 * HTTP access to the backend. post* send a form (UTF-8), getJSON* a GET query, uploadFile a
 * multipart form. A reply other than 200 throws HttpResponseException; a body that is not the
 * expected JSON throws ParseException. On a wap APN requests go through the carrier's proxy.
 */
public class HttpUtil {

	/**
	 * Milliseconds, applied separately to the connect and to reads.
	 */
	private static final int TIMEOUT = 30000;
	private static final String BOUNDARY = "----ObdatoFormBoundary7MA4YWxk";
	/**
	 * Gson target types for replies read as maps of strings or of untyped values. The anonymous
	 * TypeToken subclasses keep the generic arguments at run time.
	 */
	private static final Type STRING_MAP = new TypeToken<Map<String, String>>() {}.getType();
	private static final Type OBJECT_MAP = new TypeToken<Map<String, Object>>() {}.getType();
	// Whole JSON numbers in untyped maps stay Long, so toString() gives "5", not "5.0".
	private static final Gson GSON = new GsonBuilder()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	/**
	 * Static and shared by all callers. It is never null, because setApnName maps null to the
	 * empty string, which proxyHost reads as no proxy.
	 */
	private static String apnName = "";
	/**
	 * Only stored and returned here; proxyHost ignores it.
	 */
	private static boolean wifi;

	public static void setApnName(String name) {
		apnName = name == null ? "" : name;
	}

	public static void setWifi(boolean isWifi) {
		wifi = isWifi;
	}

	public static boolean isWifi() {
		return wifi;
	}

	/** The proxy host of a wap APN (ctwap 10.0.0.200, the others 10.0.0.172), else null. */
	private static String proxyHost() {
		// Example: "MyWAP" lowercases to "mywap". It contains "wap" but does not start with
		// "ctwap", so the second host is returned.
		String apn = apnName.toLowerCase();
		if (!apn.contains("wap")) {
			return null;
		}
		return apn.startsWith("ctwap") ? "10.0.0.200" : "10.0.0.172";
	}

	public static void checkProxy(HttpRequestBase request) {
		String host = proxyHost();
		if (host != null) {
			// Uses port 80 on the proxy for Apache client requests. Without a wap APN the request
			// params are left untouched.
			request.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, 80));
		}
	}

	public static HttpURLConnection getURLConnection(String url) throws IOException {
		String host = proxyHost();
		URL u = new URL(url);
		if (host == null) {
			return (HttpURLConnection) u.openConnection();
		}
		return (HttpURLConnection) u.openConnection(
				new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, 80)));
	}

	public static <T> T post(String url, Map<String, String> params, Class<T> cls)
			throws IOException, HttpResponseException {
		// Through convert, cls may be String.class for the raw body or Map.class for a string map.
		return convert(request(url, "application/x-www-form-urlencoded", form(params)), cls);
	}

	public static Map<String, String> post(String url, Map<String, String> params)
			throws IOException, HttpResponseException {
		return parse(request(url, "application/x-www-form-urlencoded", form(params)), STRING_MAP);
	}

	public static <T> T getJSON(String url, Map<String, String> params, Class<T> cls)
			throws IOException, HttpResponseException {
		return convert(request(query(url, params), null, null), cls);
	}

	public static Map<String, Object> getJSON(String url, Map<String, String> params)
			throws IOException, HttpResponseException {
		// Nested objects come back as maps and arrays as lists. Under the GSON policy, whole
		// numbers are Long and other numbers are Double.
		return parse(request(query(url, params), null, null), OBJECT_MAP);
	}

	public static <T> List<T> getJSONArray(String url, Map<String, String> params, Class<T> cls)
			throws IOException, HttpResponseException {
		return parse(request(query(url, params), null, null), listOf(cls));
	}

	/** A form POST whose reply is a JSON array; a status other than 200 is an IOException here. */
	public static <T> List<T> postJSON(String url, Map<String, String> params, Class<T> cls)
			throws IOException {
		try {
			return postJSONArray(url, params, cls);
		} catch (HttpResponseException e) {
			// Keeps the text, e.g. "404 Not Found", as the message and the original exception as
			// the cause, so getState() stays reachable through getCause().
			throw new IOException(e.getMessage(), e);
		}
	}

	/** POSTs a JSON text as it is and parses the JSON reply. */
	public static <T> T postJSON(String url, String json, Class<T> cls)
			throws IOException, HttpResponseException {
		// json must not be null. It is sent as UTF-8 bytes with no form encoding.
		return convert(request(url, "application/json; charset=UTF-8", json.getBytes("UTF-8")), cls);
	}

	public static <T> List<T> postJSONArray(String url, Map<String, String> params, Class<T> cls)
			throws IOException, HttpResponseException {
		return parse(request(url, "application/x-www-form-urlencoded", form(params)), listOf(cls));
	}

	public static <T> T uploadFile(String url, Map<String, String> params, Map<String, File> files,
			Class<T> cls) throws IOException, HttpResponseException {
		return convert(request(url, "multipart/form-data; boundary=" + BOUNDARY, multipart(params, files)), cls);
	}

	public static Map<String, String> uploadFile(String url, Map<String, String> params,
			Map<String, File> files) throws IOException, HttpResponseException {
		return parse(request(url, "multipart/form-data; boundary=" + BOUNDARY, multipart(params, files)),
				STRING_MAP);
	}

	/** Fetches a full URL (its query included) and returns the body. */
	public static String postData(String url) throws IOException, HttpResponseException {
		// Passes no body, so this is a GET despite its name; the caller must already have encoded
		// the query.
		return request(url, null, null);
	}

	/** GET when body is null, else POST of body. Returns the body of a 200 reply as UTF-8 text. */
	private static String request(String url, String contentType, byte[] body)
			throws IOException, HttpResponseException {
		HttpURLConnection conn = getURLConnection(url);
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Without a body the connection keeps its default GET method and sends no
			// Content-Type.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				// The body must be fully written before getResponseCode, which sends the request
				// and waits for the reply.
				os.close();
			}
			int state = conn.getResponseCode();
			// Any other code, including 201 and 204, raises HttpResponseException, and the body is
			// never read.
			if (state != HttpURLConnection.HTTP_OK) {
				throw new HttpResponseException(state, conn.getResponseMessage());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream is = conn.getInputStream();
			copy(is, out);
			is.close();
			// Decodes as UTF-8 whatever charset the reply declares, and holds the whole body in
			// memory.
			return out.toString("UTF-8");
		} finally {
			// Runs on success and on every exception path alike.
			conn.disconnect();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T convert(String body, Class<T> cls) {
		// Skips parsing for String.class, so an empty body gives "" here rather than null.
		if (cls == String.class) {
			return (T) body;
		}
		// Map.class cannot carry key and value types, so it is read as Map<String,String>.
		return parse(body, cls == Map.class ? STRING_MAP : cls);
	}

	/** Empty body gives null; text that is not the expected JSON gives ParseException. */
	private static <T> T parse(String body, Type type) {
		// Whitespace-only bodies count as empty, so every parsed result may be null and callers
		// must check for it.
		if (body.trim().length() == 0) {
			return null;
		}
		try {
			return GSON.fromJson(body, type);
		} catch (JsonParseException e) {
			// Rethrows Gson's unchecked error as the unchecked Apache ParseException, which is why
			// it appears in no throws clause.
			throw new ParseException(e.getMessage());
		}
	}

	private static Type listOf(Class<?> cls) {
		// Example: listOf(TopicItem.class) is List<TopicItem>, so Gson builds TopicItem objects
		// instead of maps.
		return TypeToken.getParameterized(List.class, cls).getType();
	}

	/** name=value pairs, URL-encoded as UTF-8; a null value is sent empty. */
	private static String encode(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				String value = e.getValue() == null ? "" : e.getValue();
				// Pairs follow the map's iteration order. Example: {q="a b", p=null} gives
				// "q=a+b&p=", since URLEncoder turns spaces into +.
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static byte[] form(Map<String, String> params) throws IOException {
		return encode(params).getBytes("UTF-8");
	}

	private static String query(String url, Map<String, String> params) throws IOException {
		String q = encode(params);
		// Empty params leave the URL unchanged, and a URL already holding "?" gets "&" instead.
		// Example: "/list?page=1" with {n=5} becomes "/list?page=1&n=5".
		return q.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + q;
	}

	/** A multipart/form-data body: one text part per param, one file part per entry of files. */
	private static byte[] multipart(Map<String, String> params, Map<String, File> files)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Each part opens with "--" plus BOUNDARY, the same value the request's
				// Content-Type names.
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
				out.write((e.getValue() == null ? "" : e.getValue()).getBytes("UTF-8"));
				out.write("\r\n".getBytes("UTF-8"));
			}
		}
		if (files != null) {
			for (Map.Entry<String, File> e : files.entrySet()) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"; filename=\"" + e.getValue().getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				// Reads each file whole into memory. The filename sent is File.getName(), without
				// its directories.
				InputStream is = new FileInputStream(e.getValue());
				copy(is, out);
				is.close();
				out.write("\r\n".getBytes("UTF-8"));
			}
		}
		// Writes the closing delimiter even when both maps are null or empty.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 only at the end of the stream, which ends the loop.
		while ((n = is.read(buffer)) != -1) {
			os.write(buffer, 0, n);
		}
	}
}
