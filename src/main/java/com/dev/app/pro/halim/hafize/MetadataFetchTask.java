/*
 * doInBackground fetches and parses the page for a single uri, and onPostExecute hands the result
 * to the LoadCallback. The fields uri and code carry the outcome from the worker thread to the
 * main thread. code is moved forward at each stage of the fetch, so whichever step fails leaves
 * the code that names it. TIMEOUT_MILLIS is also the read timeout of FileDownloader and of the
 * playlist expander.
 */
package com.dev.app.pro.halim.hafize;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches a live stream's status page over HTTP and parses it. The page is asked for at the
 * stream's own uri as text/html: the stream server answers a player with the stream and a request
 * for a page with its status page. The page's body holds, comma-separated, the status, current
 * listeners, unique listeners, peak listeners, max listeners, bitrate and last the title (which may
 * hold commas), e.g. {@code <html><body>1,2,1,5,32,64,Radio, live</body></html>}.
 * <p>
 * On success the callback gets onLoaded with the status. On failure it gets onError with the uri
 * whose page could not be read and a code, then onLoaded with ShoutcastMetadata.empty(). The codes:
 * -1 the page is no status page and -3 the uri is no http address (the screens keep the uri and
 * fetch it no more); -2 the page could not be read; otherwise the server's HTTP response code.
 */
final class MetadataFetchTask extends MetadataTask<String, ShoutcastMetadata> {
	/** What a screen, or its helper, is told of a fetch, on the main thread. */
	interface LoadCallback {
		void onLoaded(ShoutcastMetadata metadata);

		void onError(String uri, int code);
	}

	static final int TIMEOUT_MILLIS = 10000;
	/** A status page is short; a longer answer (a stream that sends no page) is cut here. */
	private static final int PAGE_CHARS = 8192;

	private final LoadCallback callback;
	/**
	 * Written on the worker and read in onPostExecute; AsyncTask makes writes in doInBackground
	 * visible there.
	 */
	private String uri;
	private int code;

	MetadataFetchTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... uris) {
		uri = uris[0];
		// Stays -3 when the uri is malformed, since new URL then throws a MalformedURLException
		// caught below, or when the connection is not HTTP.
		code = -3;
		try {
			URLConnection connection = new URL(uri).openConnection();
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				// From here on an I/O failure, such as a timeout, leaves -2.
				code = -2;
				try {
					http.setRequestProperty("Accept", "text/html");
					http.setConnectTimeout(TIMEOUT_MILLIS);
					http.setReadTimeout(TIMEOUT_MILLIS);
					// Anything but exactly 200, even another 2xx code, is reported with the
					// server's own code.
					if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
						code = http.getResponseCode();
						return null;
					}
					String page = read(http);
					// Set only after the read, so a null from parse maps to -1 while a failed read
					// stays -2.
					code = -1;
					return parse(page);
				} finally {
					http.disconnect();
				}
			}
		} catch (IOException e) {
			// code says how far the fetch came
		}
		// Reached for a connection that is not HTTP and after a caught exception.
		return null;
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata) {
		if (metadata == null) {
			// onError always comes before onLoaded, and both run on the main thread.
			callback.onError(uri, code);
			metadata = ShoutcastMetadata.empty();
		}
		callback.onLoaded(metadata);
	}

	private static String read(HttpURLConnection http) throws IOException {
		Reader reader = new InputStreamReader(http.getInputStream(), "UTF-8");
		char[] page = new char[PAGE_CHARS];
		int length = 0;
		// Fills the buffer until it is full or the stream ends, where read returns -1; so at most
		// PAGE_CHARS characters are kept.
		for (int n; length < page.length && (n = reader.read(page, length, page.length - length)) > 0; ) {
			length += n;
		}
		return new String(page, 0, length);
	}

	/** The status that the page's body holds, or null when the page is no status page. */
	private static ShoutcastMetadata parse(String page) {
		// Matches the first lowercase tags only; "<BODY>" is not found and gives null.
		int start = page.indexOf("<body>");
		int end = page.indexOf("</body>");
		if (start < 0 || end < start) {
			return null;
		}
		// Limit 7 keeps later commas in the title, e.g. "0,0,0,0,0,128,A, B, C" gives six numbers
		// and "A, B, C".
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] values = new int[6];
		try {
			for (int i = 0; i < values.length; i++) {
				// A non-numeric value in any of the first six fields makes the page no status
				// page.
				values[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new ShoutcastMetadata(fields[6].trim(), values[0], values[1], values[2], values[3],
				values[4], values[5]);
	}
}
