// Stand-in for the Pulse server: reads its port from the database named in -Dpulse.configfile, answers HTTP GET, serves the web root under /downloads/ and stops on --stop.
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class PulseServer {

	private static final String PORT = "com.privavik.pulse.server.http.listening.port";

	public static void main(String[] args) throws Exception {
		File pidFile = new File("pulseServer.pid");
		if (Arrays.asList(args).contains("--stop")) {
			System.exit(stop(pidFile) ? 0 : 1);
		}
		File logDir = new File(System.getProperty("pulse.logdir", "logs"));
		logDir.mkdirs();
		PrintStream log = new PrintStream(new FileOutputStream(new File(logDir, "server.log"), true), true, "UTF-8");
		Properties conf = new Properties();
		int port;
		try (InputStream in = new FileInputStream(System.getProperty("pulse.configfile", "pulse.conf"))) {
			conf.load(in);
			port = readPort(conf);
			checkBundles();
		} catch (Exception e) {
			log.println(new Date() + " SEVERE: the server cannot start: " + e);
			throw e;
		}
		String webRoot = conf.getProperty("com.privavik.pulse.webroot.path");
		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = "Pulse server\n".getBytes(StandardCharsets.UTF_8);
			if (path.startsWith("/downloads/")) {
				File file = webRoot == null ? null : new File(webRoot, path.substring(11));
				boolean inside = file != null && file.getCanonicalPath().startsWith(new File(webRoot).getCanonicalPath() + File.separator);
				body = inside && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			}
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		http.start();
		Files.writeString(pidFile.toPath(), String.valueOf(ProcessHandle.current().pid()));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			http.stop(0);
			pidFile.delete();
			log.println(new Date() + " INFO: Pulse server stopped");
		}));
		log.println(new Date() + " INFO: Pulse server started on port " + port);
	}

	private static int readPort(Properties conf) throws SQLException {
		try (Connection connection = DriverManager.getConnection(conf.getProperty("pulse.jdbc.url"), conf.getProperty("pulse.jdbc.user"),
				conf.getProperty("pulse.jdbc.password"));
				PreparedStatement query = connection.prepareStatement("SELECT INTEGERVALUE FROM PULSE2.SCOPEDPROPERTY WHERE NAME = ?")) {
			query.setString(1, PORT);
			try (ResultSet result = query.executeQuery()) {
				if (!result.next()) {
					throw new SQLException("The database holds no " + PORT);
				}
				return result.getInt(1);
			}
		}
	}

	// Every bundle listed in the simple configurator's bundles.info must be present.
	private static void checkBundles() throws Exception {
		List<String> lines = Files.readAllLines(new File("configuration/org.eclipse.equinox.simpleconfigurator/bundles.info").toPath());
		for (String line : lines) {
			String[] fields = line.split(",");
			if (!line.startsWith("#") && fields.length > 2 && !new File(fields[2]).isFile()) {
				throw new IllegalStateException("Bundle " + fields[0] + " is missing: " + fields[2]);
			}
		}
	}

	private static boolean stop(File pidFile) throws Exception {
		if (!pidFile.isFile()) {
			return true;
		}
		Optional<ProcessHandle> server = ProcessHandle.of(Long.parseLong(Files.readString(pidFile.toPath()).trim()));
		if (server.isEmpty() || !server.get().info().commandLine().orElse("").contains("PulseServer")) {
			pidFile.delete();
			return true;
		}
		server.get().destroy();
		try {
			server.get().onExit().get(60, TimeUnit.SECONDS);
			return true;
		} catch (java.util.concurrent.TimeoutException e) {
			return false;
		}
	}
}
