/*
 * Tests how ConfigurationContextImpl finds required configuration keys that have no value. Key
 * sets are nested interfaces whose constants carry KeyMeta names, with ChildKeys inheriting
 * ParentKeys. Classes declare their key sets through ConfigurationConsumer, and Step gets its set
 * only from the annotated BaseStep. A sequence of Step plus the common CommonProcessor gathers the
 * classes. The tests expect the missing keys from both the inherited set and the common processor,
 * whether they are read from findMissingKeys or from the error output of Installer.run.
 */
package com.privavik.pulse.installer.runtime.context;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.IntegerArrayKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.runtime.Installer;
import com.privavik.pulse.installer.runtime.InstallerDefinition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ConfigurationContextImplTest {

	/**
	 * As the assertions expect, the present key has a value in the test-installer configuration
	 * and the missing one does not.
	 */
	interface ParentKeys extends ConsumedKeySet {
		@KeyMeta(name = "parent.present")
		TextKey PRESENT = new TextKey();

		@KeyMeta(name = "parent.missing")
		TextKey MISSING = new TextKey();
	}

	interface ChildKeys extends ParentKeys {
		@KeyMeta(name = "child.placement")
		IntegerArrayKey PLACEMENT = new IntegerArrayKey();

		/**
		 * required = false keeps this key out of the missing set although it has no value; get
		 * then returns an empty string.
		 */
		@KeyMeta(name = "child.optional", required = false)
		TextKey OPTIONAL = new TextKey();
	}

	interface CommonKeys extends ConsumedKeySet {
		@KeyMeta(name = "common.missing")
		TextKey MISSING = new TextKey();
	}

	/**
	 * Only the superclass is annotated, so finding ChildKeys for Step requires the lookup to
	 * follow class inheritance.
	 */
	@ConfigurationConsumer(ChildKeys.class)
	static class BaseStep {
	}

	static class Step extends BaseStep {
	}

	@ConfigurationConsumer(CommonKeys.class)
	static class CommonProcessor {
	}

	@Test
	void requiredKeysWithoutValueAreNamed() {
		MSequence sequence = new MSequence();
		sequence.add(Step.class).common(CommonProcessor.class);
		Set<Class<?>> classes = new HashSet<Class<?>>();
		sequence.collectClasses(classes);
		ConfigurationContextImpl configuration = new ConfigurationContextImpl("test-installer");
		// Exactly these two are expected. parent.present and child.placement have values,
		// child.optional is optional, and ParentKeys is reached only through ChildKeys.
		assertEquals(new HashSet<String>(Arrays.asList("common.missing", "parent.missing")),
				configuration.findMissingKeys(classes));
		assertEquals("present", configuration.get(ChildKeys.PRESENT));
		assertEquals("", configuration.get(ChildKeys.OPTIONAL));
		// The IntegerArrayKey value is expected to be parsed into the int array 1, 2, 3.
		assertArrayEquals(new int[] { 1, 2, 3 }, configuration.get(ChildKeys.PLACEMENT));
	}

	@Test
	void theStartRefusesAnInstallerWithMissingKeysAndNamesThem() {
		MSequence sequence = new MSequence();
		sequence.add(Step.class).common(CommonProcessor.class);
		InstallerDefinition definition = new InstallerDefinition("test-installer", new MInstallerInstance("test", "1.0.0", null), sequence);
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream original = System.err;
		// Captures standard error so the named keys can be checked; the original stream is
		// restored in finally.
		System.setErr(new PrintStream(err, true));
		try {
			// Exit status 1 marks the refused start.
			assertEquals(1, Installer.run(definition, new Properties(), new File("."), null));
		} finally {
			System.setErr(original);
		}
		assertTrue(err.toString().contains("common.missing") && err.toString().contains("parent.missing"), err.toString());
	}
}
