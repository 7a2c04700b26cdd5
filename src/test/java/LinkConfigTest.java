import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;

// App.loadConfig with a /pku whose checksum fails: the link stays off (the valid one is opened in JobsTest)
class LinkConfigTest {

	@Test
	void brokenChecksumLeavesTheLinkInvalid() throws Exception {
		DataInputStream in = new DataInputStream(App.class.getResourceAsStream("/pku"));
		byte[] pku = new byte[in.available()];
		in.readFully(pku);
		// Flipping bits in the last byte makes the checksum fail.
		pku[pku.length - 1] ^= 0x55;
		Path folder = Files.createTempDirectory("pku");
		Files.write(folder.resolve("pku"), pku);
		// App afresh, from a class path that finds this /pku first
		URL[] path = { folder.toUri().toURL(), App.class.getProtectionDomain().getCodeSource().getLocation(),
				MIDlet.class.getProtectionDomain().getCodeSource().getLocation() };
		// A null parent loads App afresh, apart from the one the MIDlet uses in this JVM; the
		// MIDlet class's location lets it link against MIDP.
		Class<?> app = new URLClassLoader(path, null).loadClass("App");
		Method loadConfig = app.getDeclaredMethod("loadConfig");
		loadConfig.setAccessible(true);
		loadConfig.invoke(app.getDeclaredConstructor().newInstance());
		assertEquals(false, Host.field(app, null, "configValid"));
		assertNull(Host.field(app, null, "configText"));
	}
}
