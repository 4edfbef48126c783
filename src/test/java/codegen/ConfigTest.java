/*
 * Points the shared configuration at a temporary file and reloads it, then checks an overridden
 * key, a default key and the indentation they give. The finally block reloads from a name with no
 * file, so later tests do not get this file's values.
 */
package codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.CodeWriter;

/**
 * A project codegen.cfg overrides the keys it names; every other key keeps its default.
 */
class ConfigTest {

	@TempDir
	Path dir;

	@Test
	void projectConfigurationOverridesDefaults() throws Exception {
		Path cfg = dir.resolve("codegen.cfg");
		Files.writeString(cfg, "Tabsize=2\nEventFirstValue=5\n");
		CodegenConfig config = CodegenConfig.getInstance();
		config.setConfigFileName(cfg.toString());
		try {
			config.loadConfiguration();
			assertEquals("5", config.getUserProperties().getProperty("EventFirstValue"));
			assertEquals("no", config.getUserProperties().getProperty("Realtab"));
			// CodeWriter reads the settings when it is constructed, so it must be created after
			// loading: 2 spaces per level at level 2 gives four spaces.
			assertEquals("    ", new CodeWriter().indent(2));
		} finally {
			config.setConfigFileName("no-such.cfg");
			config.loadConfiguration();
		}
	}
}
