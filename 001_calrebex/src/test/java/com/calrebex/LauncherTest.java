package com.calrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {

	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	// This machine is none of part 001's hosting machines, so the Launcher stops at its host check
	@Test
	public void refusesAHostThatIsNoneOfItsHostingMachines() throws Exception {
		File folder = temporary.getRoot();
		// A separate JVM runs the Launcher inside the temporary folder; target/classes resolves
		// against the test's working directory.
		Process launcher = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", new File("target/classes").getAbsolutePath(), "com.calrebex.Launcher").directory(folder).inheritIO().start();

		// Exit status 1 marks the refusal.
		assertEquals(1, launcher.waitFor());
		assertFalse(new File(folder, "jre8").exists());
	}
}
