package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for an Axis IP camera: HTTP on port 80 of the given address, basic authentication, answering the two VAPIX calls
 * of the agent's driver. After a firmware upgrade its version is the text of the firmware file it was sent.
 * Start: AxisCamera username password address=version [address=version ...]
 */
public class AxisCamera {
	private final String authorization;
	private volatile String version;
	private final HttpServer server;

	public AxisCamera(String address, String version, String username, String password) throws IOException {
		this.version = version;
		authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 80), 0);
		server.createContext("/axis-cgi/param.cgi", exchange -> answer(exchange, "root.Properties.Firmware.Version=" + this.version));
		server.createContext("/axis-cgi/firmwareupgrade.cgi", exchange -> {
			String firmware = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			if(answer(exchange, "OK")) {
				// Any request body becomes the version here; a real Axis camera flashes the image
				// and reboots.
				this.version = firmware;
			}
		});
		server.start();
	}

	public String getVersion() {
		return version;
	}

	public void stop() {
		server.stop(0);
	}

	private boolean answer(HttpExchange exchange, String body) throws IOException {
		boolean authorized = authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"));
		byte[] bytes = (authorized ? body : "Unauthorized").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(authorized ? 200 : 401, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
		return authorized;
	}

	public static void main(String[] args) throws IOException {
		for(int k = 2; k < args.length; k++) {
			String[] addressAndVersion = args[k].split("=", 2);
			new AxisCamera(addressAndVersion[0], addressAndVersion[1], args[0], args[1]);
			System.out.println("Axis camera stand-in on " + addressAndVersion[0] + ":80, version " + addressAndVersion[1]);
		}
	}
}
