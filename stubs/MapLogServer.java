// Stand-in for the exhibition's map/log update server (http://updates.example/): serves map files, stores posted logs.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

/** Usage: java stubs/MapLogServer.java ROOT LOGS [PORT] */
public class MapLogServer {
	private final HttpServer server;
	private final File root;
	private final File logs;
	private int counter = 0;

	public MapLogServer(File root, File logs, int port) throws IOException {
		this.root = root;
		this.logs = logs;
		logs.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/maps/", this::map);
		server.createContext("/update/", this::log);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void map(HttpExchange ex) throws IOException {
		File f = new File(root, ex.getRequestURI().getPath().substring("/maps/".length()));
		if (!f.isFile()) {
			answer(ex, 404, new byte[0]);
			return;
		}
		answer(ex, 200, Files.readAllBytes(f.toPath()));
	}

	private void log(HttpExchange ex) throws IOException {
		String id = "";
		String query = ex.getRequestURI().getRawQuery();
		for (String p : (query == null ? "" : query).split("&"))
			if (p.startsWith("id=")) id = URLDecoder.decode(p.substring(3), "UTF-8");
		String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
		for (String p : body.split("&")) {
			if (p.startsWith("string=")) {
				synchronized (this) {
					counter++;
					Files.write(new File(logs, id + "_" + counter + ".log").toPath(),
							URLDecoder.decode(p.substring(7), "UTF-8").getBytes("UTF-8"));
				}
			}
		}
		answer(ex, 200, "OK".getBytes("UTF-8"));
	}

	private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 80;
		new MapLogServer(new File(args[0]), new File(args[1]), port).start();
		System.out.println("MapLogServer on 127.0.0.1:" + port + " serving " + args[0] + ", logs to " + args[1]);
	}
}
