/*
 * Stand-in for a live stream server, which is another program and none is here. It serves on this
 * machine, at /stream, a short audio stream (a 440 Hz tone, 8 kHz 8-bit mono WAV, 64 kbps, sent in
 * real time) and, to a client that asks /stream for a page (Accept: text/html), the stream's
 * status page in the form the app's MetadataFetchTask reads:
 * <html><body>status,current listeners,unique listeners,peak listeners,max listeners,bitrate,title</body></html>
 * At /stream.m3u it serves a playlist file (M3U) whose one entry is that stream, as radio stations do.
 * Start: java stubs/StreamServer.java [port (8000)] [title] [max listeners (32)]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StreamServer {
	static final int RATE = 8000;
	static final int SECONDS = 10;

	private final HttpServer server;
	private final String title;
	private final int maxListeners;
	/** Open streams by the listener's address. */
	private final Map<String, Integer> listeners = new HashMap<>();
	private int current;
	private int peak;

	public StreamServer(int port, String title, int maxListeners) throws IOException {
		this.title = title;
		this.maxListeners = maxListeners;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/stream", this::handle);
		server.createContext("/stream.m3u", exchange -> {
			byte[] body = "#EXTM3U\nstream\n".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "audio/x-mpegurl");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String accept = exchange.getRequestHeaders().getFirst("Accept");
		if (accept != null && accept.contains("text/html")) {
			String page;
			synchronized (this) {
				page = "<html><body>1," + current + "," + listeners.size() + "," + peak + ","
						+ maxListeners + "," + RATE * 8 / 1000 + "," + title + "</body></html>";
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			return;
		}
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			if (current >= maxListeners) {
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}
			peak = Math.max(peak, ++current);
			listeners.merge(address, 1, Integer::sum);
		}
		try (OutputStream out = exchange.getResponseBody()) {
			int samples = RATE * SECONDS;
			ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			header.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
					.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE)
					.putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 44 + samples);
			out.write(header.array());
			byte[] tenth = new byte[RATE / 10];
			// The stream ends after SECONDS seconds, RATE * SECONDS = 80000 bytes of tone, unlike
			// a live server's stream, which goes on while the station is on air.
			for (int i = 0; i < samples; ) {
				for (int j = 0; j < tenth.length; j++, i++) {
					tenth[j] = (byte) (128 + 96 * Math.sin(2 * Math.PI * 440 * i / RATE));
				}
				out.write(tenth);
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the listener left, or the server stops
		} finally {
			synchronized (this) {
				current--;
				listeners.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
			}
			exchange.close();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		String title = args.length > 1 ? args[1] : "Hafize stand-in stream";
		int maxListeners = args.length > 2 ? Integer.parseInt(args[2]) : 32;
		new StreamServer(port, title, maxListeners);
		System.out.println("Streaming at http://127.0.0.1:" + port + "/stream");
	}
}
