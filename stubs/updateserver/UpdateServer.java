package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the maker's update server, which can't be had: it serves, at /version, the newest
 * version that it is started with. R.string.upgrade_uri points at it on this machine.
 * Run: java -cp target/classes updateserver.UpdateServer 8765 1.1
 */
public class UpdateServer {
	public static HttpServer start(int port, final String newest) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/version", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] body = (newest + "\n").getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
	}
}
