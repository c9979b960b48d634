/*
 * Sends one POST and returns the response as text. Its helpers decide the body: hasFile scans the
 * pairs for a value that is the path of an existing local file. When one is found, writeMultipart
 * streams every pair as a part and file contents through copy. Otherwise, encodeForm builds a
 * URL-encoded form. Every failure, and every reply other than 200, becomes null, so callers only
 * test for null.
 */
package com.galnelix.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class ZwyHttpClientUtils {

	/**
	 * Both timeouts are in milliseconds: 15 s to connect and 30 s for each read.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * POSTs the pairs and returns the body as UTF-8 text, or null on any failure. The pairs go
	 * form-urlencoded; when a value is the path of an existing local file, the whole request goes
	 * as multipart/form-data with that file as a file part.
	 */
	public static String getResponseByPost(String url, List<NameValuePair> params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// A single file value switches the whole request to multipart, and the other pairs
			// then go as text parts.
			if (hasFile(params)) {
				// Every part is preceded by this boundary, and the closing marker repeats it.
				String boundary = "----ZwyBoundary" + System.currentTimeMillis();
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				OutputStream out = conn.getOutputStream();
				writeMultipart(out, params, boundary);
				out.close();
			} else {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(encodeForm(params).getBytes("UTF-8"));
				out.close();
			}
			// Any non-200 reply returns null before the body is read. The finally block still
			// disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(in, body);
			in.close();
			// The body is decoded as UTF-8 whatever charset the reply declares.
			return new String(body.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String valueOf(NameValuePair pair) {
		// A null value is treated as empty text in both the form and the multipart body.
		return pair.getValue() == null ? "" : pair.getValue();
	}

	private static File fileOf(NameValuePair pair) {
		File file = new File(valueOf(pair));
		// Only an absolute path naming an existing regular file counts as a file. A relative name
		// such as "a.jpg", or a missing path, stays plain text.
		return file.isAbsolute() && file.isFile() ? file : null;
	}

	private static boolean hasFile(List<NameValuePair> params) {
		if (params != null) {
			for (NameValuePair pair : params) {
				if (fileOf(pair) != null) {
					return true;
				}
			}
		}
		return false;
	}

	private static String encodeForm(List<NameValuePair> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (NameValuePair pair : params) {
				// An ampersand goes before every pair except the first, giving "a=1&b=2". An empty
				// or null list gives an empty body.
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(valueOf(pair), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static void writeMultipart(OutputStream out, List<NameValuePair> params, String boundary) throws Exception {
		// params is non-null here, because this runs only after hasFile found a file in it.
		for (NameValuePair pair : params) {
			File file = fileOf(pair);
			StringBuilder head = new StringBuilder();
			head.append("--").append(boundary).append("\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(pair.getName()).append('"');
			if (file != null) {
				// Only the file's own name is sent as the filename, never its directory.
				head.append("; filename=\"").append(file.getName()).append("\"\r\n");
				head.append("Content-Type: application/octet-stream\r\n\r\n");
				out.write(head.toString().getBytes("UTF-8"));
				FileInputStream in = new FileInputStream(file);
				copy(in, out);
				in.close();
			} else {
				head.append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n");
				head.append(valueOf(pair));
				out.write(head.toString().getBytes("UTF-8"));
			}
			// The CRLF ends the part's content, so the next boundary starts on its own line.
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The boundary with two trailing dashes closes the multipart body.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
	}

	/**
	 * Neither stream is closed here. Each caller closes the stream it opened.
	 */
	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
