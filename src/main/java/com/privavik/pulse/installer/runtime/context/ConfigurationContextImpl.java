/*
 * Reads a product's settings from properties files on the classpath and answers typed lookups for
 * key constants. Each key constant is an object declared in a key-set interface with a KeyMeta
 * annotation giving its property name and whether it is required, and bind maps those constants to
 * that metadata. The map fills either when findMissingKeys checks the key sets that classes
 * declare, or on the first lookup of an unknown key, by scanning the whole code source once.
 * Lookups and the check are synchronized because they share that map and the scan flag.
 */
package com.privavik.pulse.installer.runtime.context;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerArrayKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The configuration of a product: installer/&lt;product&gt;.properties on the classpath, keyed by the
 * {@link KeyMeta} names of the keys.
 */
public class ConfigurationContextImpl extends TypedContext implements IConfigurationContext {

	private static final String FOLDER = "installer/";

	private final String resource;
	private final Properties values = new Properties();
	/**
	 * An identity map because the keys are the constant objects themselves, so a lookup never
	 * depends on how a key type defines equals.
	 */
	private final Map<Object, KeyMeta> keys = new IdentityHashMap<Object, KeyMeta>();
	/**
	 * Set as soon as the full scan starts, so the scan runs at most once per instance.
	 */
	private boolean scanned;

	public ConfigurationContextImpl(String product) {
		this(product, null);
	}

	/**
	 * The product's configuration with the values of installer/&lt;overlay&gt;.properties over it, when
	 * an overlay is named.
	 */
	public ConfigurationContextImpl(String product, String overlay) {
		resource = FOLDER + product + ".properties";
		// The overlay file is loaded after the product file, so for a name in both the overlay's
		// value wins; each missing file fails construction.
		for (String name : overlay == null ? List.of(resource) : List.of(resource, FOLDER + overlay + ".properties")) {
			InputStream in = getClass().getClassLoader().getResourceAsStream(name);
			if (in == null) {
				throw new IllegalStateException("No configuration " + name + " on the classpath");
			}
			// A UTF-8 reader rather than the raw stream, which Properties would decode as
			// ISO-8859-1.
			try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				values.load(reader);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + name, e);
			}
		}
	}

	/**
	 * The names of the required keys without a value, of every key set the classes (and their
	 * superclasses) name in @ConfigurationConsumer.
	 */
	public synchronized Set<String> findMissingKeys(Collection<Class<?>> classes) {
		Set<String> missing = new TreeSet<String>();
		for (Class<?> type : classes) {
			// Walks up the superclass chain, so a class also inherits its parents' key sets;
			// binding them also registers the keys, so later lookups need no scan.
			for (Class<?> c = type; c != null; c = c.getSuperclass()) {
				ConfigurationConsumer consumer = c.getAnnotation(ConfigurationConsumer.class);
				for (int i = 0; consumer != null && i < consumer.value().length; i++) {
					for (KeyMeta meta : bind(consumer.value()[i])) {
						if (meta.required() && values.getProperty(meta.name()) == null) {
							missing.add(meta.name());
						}
					}
				}
			}
		}
		return missing;
	}

	public String getResource() {
		return resource;
	}

	@Override
	public String get(TextKey key) {
		String value = value(key);
		return value == null ? "" : value;
	}

	@Override
	public Integer get(IntegerKey key) {
		String value = value(key);
		// Trimmed before parsing; a value that is not a whole number fails with
		// NumberFormatException.
		return value == null ? null : Integer.valueOf(value.trim());
	}

	@Override
	public Boolean get(BooleanKey key) {
		String value = value(key);
		return value == null ? null : Boolean.valueOf(value.trim());
	}

	@Override
	public NamedInputStream get(ImageKey key) {
		String value = value(key);
		if (value == null) {
			return null;
		}
		// The value names a file under installer/, e.g. logo.png opens installer/logo.png; the
		// returned stream is left for the caller to close.
		InputStream in = getClass().getClassLoader().getResourceAsStream(FOLDER + value.trim());
		if (in == null) {
			throw new IllegalStateException("No resource " + FOLDER + value.trim() + " for " + keys.get(key).name());
		}
		return new NamedInputStream(value.trim(), in);
	}

	@Override
	public int[] get(IntegerArrayKey key) {
		String value = value(key);
		if (value == null) {
			return null;
		}
		// Comma separated, each part trimmed: "1, 2,3" gives {1, 2, 3}; an empty value fails in
		// parseInt.
		String[] parts = value.split(",");
		int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			numbers[i] = Integer.parseInt(parts[i].trim());
		}
		return numbers;
	}

	/**
	 * Resolves the key's metadata, scanning once on a miss, then reads its property. A key still
	 * unbound after the scan fails, a required key without a value fails, and an optional one
	 * without a value returns null.
	 */
	private synchronized String value(Object key) {
		KeyMeta meta = keys.get(key);
		if (meta == null && !scanned) {
			scanned = true;
			scanKeySets();
			meta = keys.get(key);
		}
		if (meta == null) {
			throw new IllegalStateException("A configuration key belongs to no key set");
		}
		String value = values.getProperty(meta.name());
		if (value == null && meta.required()) {
			throw new IllegalStateException("No value for " + meta.name() + " in " + resource);
		}
		return value;
	}

	private List<KeyMeta> bind(Class<?> keySet) {
		List<KeyMeta> metas = new ArrayList<KeyMeta>();
		for (Field field : keySet.getFields()) {
			KeyMeta meta = field.getAnnotation(KeyMeta.class);
			if (meta != null) {
				try {
					// Key constants are static fields of the interface, hence get(null); the
					// constant object itself becomes the map key.
					keys.put(field.get(null), meta);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				metas.add(meta);
			}
		}
		return metas;
	}

	// Steps use keys of sets they do not declare, so on a miss every key set beside this class is bound.
	private void scanKeySets() {
		List<String> names = new ArrayList<String>();
		try {
			File root = new File(ConfigurationContextImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (root.isDirectory()) {
				try (Stream<Path> paths = Files.walk(root.toPath())) {
					// Paths are made relative and use / on every platform, the form jar entries
					// already have, so both branches feed the same name conversion below.
					paths.forEach(path -> names.add(root.toPath().relativize(path).toString().replace(File.separatorChar, '/')));
				}
			} else {
				try (JarFile jar = new JarFile(root)) {
					for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
						names.add(entries.nextElement().getName());
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot list the key sets", e);
		}
		for (String name : names) {
			// Only names ending in Keys or Key are tried, e.g. com/a/ServerStateKeys.class becomes
			// com.a.ServerStateKeys after dropping the six characters of .class.
			if (name.endsWith("Keys.class") || name.endsWith("Key.class")) {
				try {
					Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
							ConfigurationContextImpl.class.getClassLoader());
					// Loaded without initializing; only interfaces extending ConsumedKeySet are
					// bound, and classes that fail to load are skipped.
					if (type.isInterface() && ConsumedKeySet.class.isAssignableFrom(type)) {
						bind(type);
					}
				} catch (ClassNotFoundException | LinkageError e) {
					// not a loadable key set
				}
			}
		}
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}
}
