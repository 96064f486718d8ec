// Stands in for the crash report server that CrashReportSender posts to (reports.example, which the
// tests' hosts file points at this machine): the JDK's HttpServer on loopback port 80 keeps the "raw"
// field of each form posted to /crash/crash_am.php.
package gpc.myweb.hinet.net.AudioMaster;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class CrashCollector implements AutoCloseable {
	private final HttpServer server;
	private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();

	public CrashCollector() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/crash/crash_am.php", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String field : form.split("&"))
				if (field.startsWith("raw=")) reports.add(URLDecoder.decode(field.substring(4), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	/** The next report's raw text, or null if none comes within the time. */
	public String next(long seconds) throws InterruptedException {
		return reports.poll(seconds, TimeUnit.SECONDS);
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
