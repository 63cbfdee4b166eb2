/*
 * Sends a blocking HTTP POST on the calling thread and returns the reply body decoded as UTF-8.
 * Each doPost overload only builds a body and a Content-Type: URL-encoded fields, JSON text, or a
 * file's bytes read fully into memory. It then hands them to post, which writes the body in
 * fixed-length mode and reads the whole reply. Connection, write and read errors reach the caller
 * as IOException.
 */
package cn.ixmera.czbs.net;

import cn.ixmera.czbs.config.ApplicationConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Synchronous HTTP POST; each call returns the reply body as text.
 */
public class Form {

	/**
	 * MIME types meant to be passed as contentType to the file overload.
	 */
	public static final String JPEG = "image/jpeg";
	public static final String PNG = "image/png";

	private static final String CHARSET = "UTF-8";

	/** Posts the fields URL-encoded. */
	public static String doPost(String url, Map<String, String> parameters) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (parameters != null) {
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				// A separator goes before every pair except the first; a null or empty map yields
				// an empty body.
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=');
				// A null value still sends "key=" with nothing after the equals sign.
				if (entry.getValue() != null)
					sb.append(URLEncoder.encode(entry.getValue(), CHARSET));
			}
		}
		return post(url, "application/x-www-form-urlencoded; charset=" + CHARSET, sb.toString().getBytes(CHARSET));
	}

	/** Posts the JSON text as the body. */
	public static String doPost(String url, String content) throws IOException {
		return post(url, "application/json; charset=" + CHARSET, content.getBytes(CHARSET));
	}

	/** Posts the file as the body. */
	public static String doPost(String url, File file) throws IOException {
		return doPost(url, file, "application/octet-stream");
	}

	public static String doPost(String url, File file, String contentType) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// The whole file is loaded into memory before sending; the stream is closed whether
			// post returns or throws.
			return post(url, contentType, readAll(in));
		} finally {
			in.close();
		}
	}

	private static String post(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(ApplicationConfig.CONNECTION_TIMEOUT);
			conn.setReadTimeout(ApplicationConfig.CONNECTION_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			// Fixed-length mode sends Content-Length up front and streams without buffering, so
			// exactly body.length bytes must be written.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			InputStream in = conn.getInputStream();
			try {
				// The reply is always decoded as UTF-8, whatever charset the server declares.
				return new String(readAll(in), CHARSET);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Reads until end of stream into a growing buffer; closing the stream is left to the caller.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1)
			bos.write(buffer, 0, len);
		return bos.toByteArray();
	}
}
