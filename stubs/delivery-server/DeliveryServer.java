// Stand-in for the Delivery Server program: answers HTTP GET on listening.port and stops on the shutdown sequence it writes to .control.
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

public class DeliveryServer {

	public static void main(String[] args) throws Exception {
		Properties config = load(new File("configuration/config.ini"));
		File control = new File(config.getProperty("pulse.control.file", "../.control"));
		if (Arrays.asList(args).contains("--stop")) {
			System.exit(stop(load(control)) ? 0 : 1);
		}
		String version = config.getProperty("server.version");
		File logFile = new File(config.getProperty("com.privavik.pulse.server.delivery.data.dir"), "logs/server-details-0.log");
		logFile.getParentFile().mkdirs();
		PrintStream log = new PrintStream(new FileOutputStream(logFile, true), true, "UTF-8");
		int port = Integer.parseInt(config.getProperty("listening.port").trim());
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress(port), 0);
		} catch (IOException e) {
			log.println(new Date() + " SEVERE: cannot listen on port " + port + ": " + e);
			throw e;
		}
		http.createContext("/", exchange -> {
			boolean get = "GET".equals(exchange.getRequestMethod());
			byte[] body = ("Delivery Server " + version + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(get ? 200 : 405, get ? body.length : -1);
			if (get) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		http.start();
		ServerSocket shutdown = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String sequence = UUID.randomUUID().toString();
		writeControl(control, version, String.valueOf(shutdown.getLocalPort()), sequence);
		log.println(new Date() + " INFO: Delivery Server " + version + " started on port " + port);
		byte[] expected = sequence.getBytes(StandardCharsets.UTF_8);
		while (true) {
			try (Socket socket = shutdown.accept()) {
				socket.setSoTimeout(10000);
				boolean match = Arrays.equals(expected, socket.getInputStream().readNBytes(expected.length));
				if (match) {
					http.stop(0);
					writeControl(control, version, null, null);
					log.println(new Date() + " INFO: Delivery Server stopped");
				}
				socket.getOutputStream().write(match ? '*' : '!');
				if (match) {
					break;
				}
			} catch (IOException e) {
				log.println(new Date() + " WARNING: shutdown request failed: " + e);
			}
		}
	}

	private static boolean stop(Properties control) throws IOException {
		String port = control.getProperty("shutdown.port");
		String sequence = control.getProperty("shutdown.sequence");
		if (port == null || sequence == null) {
			return true;
		}
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port))) {
			socket.getOutputStream().write(sequence.getBytes(StandardCharsets.UTF_8));
			return socket.getInputStream().read() == '*';
		}
	}

	private static void writeControl(File file, String version, String port, String sequence) throws IOException {
		Properties control = new Properties();
		control.setProperty("server.version", version);
		if (port != null) {
			control.setProperty("shutdown.port", port);
			control.setProperty("shutdown.sequence", sequence);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			control.store(out, null);
		}
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}
}
