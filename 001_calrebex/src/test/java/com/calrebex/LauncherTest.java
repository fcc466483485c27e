package com.calrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {

	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();
	private HttpServer site;
	private File folder;

	// The stand-in hosting site serves the files below ../stubs; the server folder holds the stand-in game server
	@Before
	public void setUp() throws Exception {
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(Paths.get("../stubs", exchange.getRequestURI().getPath()));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
		folder = temporary.newFolder("server");
		new File(folder, "jar").mkdir();
		Files.copy(Paths.get("../stubs/target/custom_server.jar"), new File(folder, "jar/custom_server.jar").toPath());
	}

	@After
	public void tearDown() {
		site.stop(0);
	}

	// Runs the built Launcher in the server folder with "stop" on its console; checks that it exits 0, returns its output
	private String launch(int installerPort, String... heap) throws Exception {
		File console = temporary.newFile(), output = temporary.newFile();
		Files.write(console.toPath(), "stop\n".getBytes());
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath()));
		command.addAll(Arrays.asList(heap));
		command.addAll(Arrays.asList("-Dinstaller.url=http://127.0.0.1:" + installerPort + "/files/8launcher/8launcher.sh",
				"-cp", new File("target/classes").getAbsolutePath(), "com.calrebex.Launcher"));
		Process launcher = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).redirectInput(console).redirectOutput(output).start();
		int exit = launcher.waitFor();
		String printed = new String(Files.readAllBytes(output.toPath()));
		assertEquals(printed, 0, exit);
		return printed;
	}

	@Test
	public void firstRunInstallsJava8AndStartsTheServerWithTheLaunchersHeap() throws Exception {
		String output = launch(site.getAddress().getPort(), "-Xmx200M");

		assertTrue(output, output.matches("(?s).*custom_server: \\[[^\\n]*-Xmx200M[^\\n]*\\[nogui\\].*"));
		assertFalse(new File(folder, "jre8/install.sh").exists());
		assertFalse(Files.isSymbolicLink(new File(folder, "jre8/bin/java").toPath()));
		assertTrue(new File(folder, "jre8/bin/java").isFile());
	}

	@Test
	public void laterRunDownloadsNothingAndPassesTheMaxMemory() throws Exception {
		launch(site.getAddress().getPort(), "-Xmx200M");
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		closed.close();

		String output = launch(closed.getLocalPort());

		assertTrue(output, output.matches("(?s).*custom_server: \\[[^\\n]*-Xmx\\d+M[^\\n]*\\[nogui\\].*"));
	}
}
