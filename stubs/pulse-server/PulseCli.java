// Stand-in for the Pulse command-line tool: checks its arguments and files, records each import in imported.log beside the server, and builds stand-in installers.
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PulseCli {

	private static final String[] PLACEHOLDERS = { "WEBCONTENTHOST", "PULSESERVERHOST", "COMPANY_NAME", "CO_NAME_LOWER",
			"DEFAULT_SETUP_PASSWORD", "www.privatelabel.poweredbypulse.com" };
	private static final String[] TARGETS = { "win32.exe", "macosx.dmg", "linux.run" };

	public static void main(String[] args) {
		try {
			run(args);
		} catch (Exception e) {
			System.err.println("pulsecli: " + e.getMessage());
			System.exit(1);
		}
	}

	private static void run(String[] args) throws Exception {
		Map<String, List<String>> options = new HashMap<String, List<String>>();
		List<String> values = null;
		for (String arg : args) {
			if (arg.startsWith("--")) {
				if (options.containsKey(arg) || !List.of("--serverdef", "--properties", "--realmtools", "--catalog", "--installer", "--import",
						"--persist", "--source", "--images", "--realm", "--build", "--targetdir", "--target").contains(arg)) {
					throw new IllegalArgumentException("unknown or repeated argument " + arg);
				}
				options.put(arg, values = new ArrayList<String>());
			} else if (values == null) {
				throw new IllegalArgumentException("unexpected argument " + arg);
			} else {
				values.add(arg);
			}
		}
		for (String flag : List.of("--properties", "--realmtools", "--catalog", "--installer", "--import", "--persist")) {
			if (options.containsKey(flag) && !options.get(flag).isEmpty()) {
				throw new IllegalArgumentException("unexpected argument " + options.get(flag).get(0));
			}
		}
		checkServer(file(options, "--serverdef"));
		List<String> commands = new ArrayList<String>(List.of("--properties", "--realmtools", "--catalog", "--installer"));
		commands.retainAll(options.keySet());
		if (commands.size() != 1) {
			throw new IllegalArgumentException("give one of --properties, --realmtools, --catalog, --installer");
		}
		String command = commands.get(0).substring(2);
		if (command.equals("installer")) {
			build(file(options, "--build"), file(options, "--targetdir"), value(options, "--target"));
			return;
		}
		if (!options.containsKey("--import") || !options.containsKey("--persist") || !options.containsKey("--source")) {
			throw new IllegalArgumentException("--" + command + " needs --import, --source and --persist");
		}
		String realm = command.equals("catalog") ? value(options, "--realm") : "-";
		List<File> sources = new ArrayList<File>();
		for (String source : options.get("--source")) {
			File file = existing(source);
			String text = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
			for (String placeholder : PLACEHOLDERS) {
				if (text.contains(placeholder)) {
					throw new IllegalArgumentException(file + " still holds the placeholder " + placeholder);
				}
			}
			if (command.equals("catalog")) {
				Matcher image = Pattern.compile("image=\"([^\"]+)\"").matcher(text);
				while (image.find()) {
					existing(new File(file(options, "--images"), image.group(1)).getPath());
				}
			}
			sources.add(file);
		}
		if (sources.isEmpty() || (!command.equals("properties") && sources.size() != 1)) {
			throw new IllegalArgumentException("wrong number of --source files for --" + command);
		}
		try (PrintWriter record = new PrintWriter(new FileWriter("imported.log", true))) {
			for (File source : sources) {
				record.println(command + "\t" + realm + "\t" + source.getAbsolutePath());
			}
		}
	}

	// The server named in the definition must be running.
	private static void checkServer(File definition) throws IOException {
		Properties server = load(definition);
		if (server.getProperty("server.url") == null || !"_setup_".equals(server.getProperty("server.user")) || server.getProperty("server.password") == null) {
			throw new IllegalArgumentException(definition + " names no server, setup user and password");
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(server.getProperty("server.url")).openConnection();
			connection.setConnectTimeout(10000);
			if (connection.getResponseCode() != 200) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
		} catch (IOException e) {
			throw new IOException("cannot reach the Pulse server at " + server.getProperty("server.url") + ": " + e.getMessage());
		}
	}

	// Writes the installers of the definition and its onemeta site into the target directory.
	private static void build(File definition, File targetDir, String target) throws IOException {
		Properties installer = load(definition);
		if (installer.getProperty("short.name") == null || installer.getProperty("public.version") == null) {
			throw new IllegalArgumentException(definition + " names no short.name and public.version");
		}
		String name = installer.getProperty("short.name") + "-" + installer.getProperty("public.version");
		if (!new File(targetDir, "cache").isDirectory()) {
			throw new IllegalArgumentException("the build cache is missing in " + targetDir);
		}
		boolean known = target.equals("all");
		for (String platform : TARGETS) {
			if (target.equals("all") || platform.startsWith(target + ".")) {
				known = true;
				Files.writeString(new File(targetDir, name + "-" + platform).toPath(), installer.getProperty("title", name) + " installer for " + platform + "\n");
			}
		}
		if (!known) {
			throw new IllegalArgumentException("unknown --target " + target);
		}
		Files.writeString(new File(targetDir, name + "-installer.html").toPath(), "<html><body>" + installer.getProperty("title", name) + "</body></html>\n");
		Files.writeString(new File(targetDir, name + "-installer.xml").toPath(), "<installer name=\"" + name + "\"/>\n");
		try (ZipOutputStream site = new ZipOutputStream(new FileOutputStream(new File(targetDir, name + "-installer-onemeta-site.zip")))) {
			for (String entry : new String[] { "content.xml", "artifacts.xml" }) {
				site.putNextEntry(new ZipEntry(entry));
				site.write(("<repository name=\"" + name + "\"/>\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		try (PrintWriter record = new PrintWriter(new FileWriter("imported.log", true))) {
			record.println("installer\t" + target + "\t" + definition.getAbsolutePath());
		}
	}

	private static File file(Map<String, List<String>> options, String option) {
		return existing(value(options, option));
	}

	private static String value(Map<String, List<String>> options, String option) {
		List<String> values = options.get(option);
		if (values == null || values.size() != 1) {
			throw new IllegalArgumentException(option + " needs one value");
		}
		return values.get(0);
	}

	private static File existing(String path) {
		if (!new File(path).exists()) {
			throw new IllegalArgumentException(path + " does not exist");
		}
		return new File(path);
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}
}
