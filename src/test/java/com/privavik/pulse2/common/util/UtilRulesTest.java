/*
 * Pins down small rules of several utility classes. SortedProperties writes keys in sorted order
 * and reads the file back equal, and the MD5 helper returns lowercase hex. StreamServices.copy
 * returns the byte count and closes neither stream. OSServices.isWindowsVistaOrLater decides from
 * the os.name and os.version system properties. Only the last test changes JVM-wide state, and it
 * restores that state afterwards.
 */
package com.privavik.pulse2.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilRulesTest {

	@Test
	void sortedPropertiesSaveKeysInOrderAndLoadThemBack(@TempDir File dir) throws Exception {
		SortedProperties props = new SortedProperties();
		props.setProperty("listening.port", "8080");
		props.setProperty("com.privavik.data.dir", "/data");
		props.setProperty("sdc.logdir", "/data/logs");
		File file = new File(dir, "config.ini");
		props.save(file, "Delivery Center Server");

		// Lines starting with "#" are dropped, so only the key=value lines are compared.
		List<String> lines = Files.readAllLines(file.toPath()).stream().filter(l -> !l.startsWith("#"))
				.collect(Collectors.toList());
		// The expected order follows the keys ('c' < 'l' < 's'), not the insertion order, which
		// put listening.port first.
		assertEquals(List.of("com.privavik.data.dir=/data", "listening.port=8080", "sdc.logdir=/data/logs"), lines);
		SortedProperties loaded = new SortedProperties();
		loaded.load(file);
		assertEquals(props, loaded);
	}

	@Test
	void md5IsLowerCaseHex() throws Exception {
		// The expected value is 32 lowercase hex digits, two for each of the 16 digest bytes.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", BinarySignatureService.calculateHexedMD5("abc".getBytes("UTF-8")));
	}

	@Test
	void copyLeavesBothStreamsOpen() throws Exception {
		// Index 0 records a close of the input stream and index 1 a close of the output stream. An
		// array is used because the anonymous classes can only capture effectively final
		// variables.
		boolean[] closed = new boolean[2];
		ByteArrayInputStream in = new ByteArrayInputStream("abc".getBytes()) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream() {
			@Override
			public void close() {
				closed[1] = true;
			}
		};
		// 3 is the number of bytes in "abc".
		assertEquals(3, StreamServices.copy(in, out));
		assertEquals("abc", out.toString());
		assertFalse(closed[0] || closed[1]);
	}

	@Test
	void windowsVersionTest() {
		// The real values are saved here and put back in the finally block, so later tests in the
		// same JVM see the true operating system.
		String name = System.getProperty("os.name");
		String version = System.getProperty("os.version");
		try {
			System.setProperty("os.name", "Windows 7");
			System.setProperty("os.version", "6.1");
			// Across the three cases, a Windows name with 6.1 passes, 5.1 fails, and a non-Windows
			// name fails even at 6.1, so both properties count.
			assertTrue(OSServices.isWindowsVistaOrLater());
			System.setProperty("os.name", "Windows XP");
			System.setProperty("os.version", "5.1");
			assertFalse(OSServices.isWindowsVistaOrLater());
			System.setProperty("os.name", "Linux");
			System.setProperty("os.version", "6.1");
			assertFalse(OSServices.isWindowsVistaOrLater());
		} finally {
			System.setProperty("os.name", name);
			System.setProperty("os.version", version);
		}
	}
}
