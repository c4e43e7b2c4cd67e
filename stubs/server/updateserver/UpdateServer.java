// Stand-in for the update server (not here): a plain HTTP file server on this machine. A request
// for /a/b/name answers the file a/b/name of the first folder given that has it (the query string
// is ignored), else 404. Started by the start and by the tests that need it.
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpdateServer {
	static HttpServer server = null;
	static final List<File> folders = new ArrayList<File>();
	public static final List<String> requests = new ArrayList<String>();

	/** Serves the folders on localhost at the port of the domain "localhost:PORT"; once per JVM. */
	public static synchronized void start(String domain, File... roots) throws Exception {
		for (File root : roots)
			if (!folders.contains(root))
				folders.add(root);
		if (server != null)
			return;
		int port = Integer.parseInt(domain.substring(domain.indexOf(':') + 1));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			synchronized (UpdateServer.class) {
				requests.add(path);
			}
			File found = null;
			for (File root : folders) {
				File f = new File(root, path);
				if (found == null && f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath()))
					found = f;
			}
			byte[] body = found != null ? Files.readAllBytes(found.toPath()) : new byte[0];
			System.err.println("[update server] GET " + exchange.getRequestURI() + " -> " + (found != null ? 200 : 404));
			exchange.sendResponseHeaders(found != null ? 200 : 404, found != null ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.err.println("[update server] http://" + domain + "/ serving " + Arrays.toString(roots));
	}
}
