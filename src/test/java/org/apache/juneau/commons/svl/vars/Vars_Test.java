/*
 * Tests the built-in vars against real sources: environment, system properties, Settings
 * overrides, command-line arguments, dotenv and env files, and a manifest. It then tests the
 * property search across a session's scoped PropertySource array. The system properties and
 * overrides set here are cleared in finally blocks, so later tests see no leftovers.
 */
package org.apache.juneau.commons.svl.vars;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Manifest;

import org.apache.juneau.commons.runtime.Args;
import org.apache.juneau.commons.runtime.ManifestFile;
import org.apache.juneau.commons.settings.ArgsPropertySource;
import org.apache.juneau.commons.settings.DotenvPropertySource;
import org.apache.juneau.commons.settings.PropertySource;
import org.apache.juneau.commons.settings.PropertyValue;
import org.apache.juneau.commons.settings.Settings;
import org.apache.juneau.commons.svl.VarResolver;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Vars_Test {

	@TempDir
	Path dir;

	@Test
	void builtInVars() throws Exception {
		// The file holds a comment, a blank line, a plain value and a quoted value, and DE reads
		// NAME as a b without the quotes.
		var env = Files.writeString(dir.resolve("app.env"), "# app\n\nHOST=example.org\nNAME=\"a b\"\n");
		var mf = new Manifest();
		mf.getMainAttributes().putValue("Implementation-Title", "demo");
		System.setProperty("vars.s", "sys");
		System.setProperty("vars.o", "sys");
		// P:vars.o gives over although the system property is sys, so a Settings override wins
		// over a system property.
		Settings.get().setOverride("vars.o", "over");
		try {
			var vr = VarResolver.create().vars(new EnvVariablesVar(), new SystemPropertiesVar(), new PropertyVar(),
				ArgsVar.create(() -> new Args("--port", "8080", "--mode=fast")), DotenvVar.create(env), EnvFileVar.create(env),
				ManifestFileVar.create(() -> new ManifestFile(mf))).build();
			var s = vr.createSession();
			assertEquals(System.getenv("PATH"), vr.compile("${E:PATH}").resolve(s));
			// An unprefixed ${vars.s} also reads the system property, --port 8080 and --mode=fast
			// both parse as arguments, MF matches the attribute name regardless of case, and a
			// missing key gives its default.
			assertEquals("sys|sys over|8080 fast|example.org a b|example.org 80|demo x",
				vr.compile("${S:vars.s}|${vars.s} ${P:vars.o}|${A:port} ${A:mode}|${DE:HOST} ${DE:NAME}"
					+ "|${EF:HOST} ${EF:PORT:80}|${MF:implementation-title} ${MF:Nope:x}").resolve(s));
			// Vars built with no-argument constructors find no value for these keys here, so each
			// one falls back to its default.
			var defaults = VarResolver.create().vars(new ArgsVar(), new DotenvVar(), new ManifestFileVar()).build();
			assertEquals("a d m", defaults.compile("${A:vars.none:a} ${DE:vars.none:d} ${MF:Vars-None:m}").resolve(defaults.createSession()));
		} finally {
			System.clearProperty("vars.s");
			System.clearProperty("vars.o");
			Settings.get().setOverride("vars.o", null);
		}
	}

	@Test
	void propertySearch() throws Exception {
		var env = Files.writeString(dir.resolve("s.env"), "K2='two'\n");
		PropertySource[] scoped = {null, new ArgsPropertySource(() -> new Args("--K1")), new DotenvPropertySource(env), k -> PropertyValue.of("other")};
		var vr = VarResolver.create().vars(new PropertyVar()).build();
		// The array is registered in the session as a bean under PropertySource[].class, and
		// PropertyVar searches it in order.
		var s = vr.createSession().bean(PropertySource[].class, scoped);
		// A null entry is skipped, the first source holding the key wins, and a key present without a value
		// ends the search and gives the default.
		assertEquals("d|two", vr.compile("${K1:d}|${K2}").resolve(s));
		// A Settings override for K2 wins over the scoped dotenv value two.
		Settings.get().setOverride("K2", "over");
		try {
			assertEquals("over", vr.compile("${K2}").resolve(s));
		} finally {
			Settings.get().setOverride("K2", null);
		}
	}
}
