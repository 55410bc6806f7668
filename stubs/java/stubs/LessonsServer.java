// Stand-in for the app's lessons server (Global.UpdateURL): a static file server on 127.0.0.1 at a
// free port that serves a folder, by default stubs/lessons-server under the working directory.
// Missing files and paths with ".." answer 404.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LessonsServer {

	private HttpServer server;

	private LessonsServer(HttpServer server) {
		this.server = server;
	}

	public static LessonsServer start(final File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				File f = new File(root, path);
				if (path.contains("..") || !f.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, f.length());
					OutputStream out = exchange.getResponseBody();
					Files.copy(f.toPath(), out);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
		return new LessonsServer(server);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		File root = new File(args.length > 0 ? args[0] : "stubs/lessons-server");
		System.out.println(start(root).url());
	}
}
