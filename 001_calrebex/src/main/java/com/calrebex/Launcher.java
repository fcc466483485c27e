/*
 * Sets up a local Java runtime and starts a server jar under it. main exits with status 1 unless
 * the lowercased host name contains one of three listed domains. Only when jre8/bin/java is
 * missing does it download an installer script into jre8, run it there, replace symbolic links
 * with copies and delete .sh files. It then runs the jar on that runtime with this process's heap
 * limit and console, and exits with status 0 once the child ends.
 */
package com.calrebex;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

public class Launcher {

	// Recursively collects every regular file below the given entries
	private static ArrayList<File> getFileList(File[] arr) {
		ArrayList<File> toReturn = new ArrayList<File>();
		for(File f : arr) {
			// isDirectory follows links, so a link to a directory is walked into rather than
			// returned.
			if(f.isDirectory()) {
				toReturn.addAll(getFileList(f.listFiles()));
			} else {
				toReturn.add(f);
			}
		}
		return toReturn;
	}

	public static void main(String[] args) {
		try {
			String host = InetAddress.getLocalHost().getHostName().toLowerCase();
			if(!host.contains("serverfarm.example") && !host.contains("gamehost.example") && !host.contains("blockhost.example")) {
				System.exit(1);
			}
			File folder = new File("jre8");
			// The java binary is the only marker of a finished install; without it the whole
			// download and install run again.
			if(!new File("jre8/bin/java").exists()) {
				folder.mkdir();
				// The installer.url system property replaces the default script location.
				URL website = new URL(System.getProperty("installer.url", "https://www.serverfarm.example/files/8launcher/8launcher.sh"));
				final ReadableByteChannel rbc = Channels.newChannel(website.openStream());
				final FileOutputStream fos = new FileOutputStream("jre8/install.sh");
				fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
				fos.close();
				File get8Launcher = new File("jre8/install.sh");
				get8Launcher.setExecutable(true);
				ProcessBuilder processBuilder = new ProcessBuilder("./install.sh");
				processBuilder.directory(folder);
				processBuilder.redirectErrorStream(true);
				processBuilder.redirectInput(Redirect.INHERIT);
				processBuilder.redirectError(Redirect.INHERIT);
				processBuilder.redirectOutput(Redirect.INHERIT);
				Process process = processBuilder.start();
				// Waiting here lets the link and script cleanup see the installer's final files.
				process.waitFor();
				// Replace symbolic links with copies of their targets and drop installer scripts
				for(File f : getFileList(folder.listFiles())) {
					Path path = f.toPath();
					BasicFileAttributes fileAttr = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
					if (fileAttr.isSymbolicLink()) {
						Path target = f.getCanonicalFile().toPath();
						Files.copy(target, path, StandardCopyOption.REPLACE_EXISTING);
					}
					if(f.getName().endsWith(".sh")) {
						f.delete();
					}
				}
			}
			// Default heap in megabytes, e.g. 2147483648 bytes gives 2048M; an explicit -Xmx flag,
			// such as -Xmx2G giving 2G, overrides it.
			String memory = Runtime.getRuntime().maxMemory()/(1024*1024)+"M";
			List<String> inputArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
		    for(String input : inputArguments) {
		    	if(input.startsWith("-Xmx")) {
		    		memory = input.replace("-Xmx", "");
		    	}
		    }
			ProcessBuilder processBuilder = new ProcessBuilder("jre8/bin/java", "-server", "-Xmx"+memory, "-Xms128M", "-XX:MaxPermSize=256M", "-XX:+UseConcMarkSweepGC", "-Djline.terminal=jline.UnsupportedTerminal", "-Djava.io.tmpdir=tmp", "-jar", "jar/custom_server.jar", "nogui");
			processBuilder.redirectErrorStream(true);
			processBuilder.redirectInput(Redirect.INHERIT);
			processBuilder.redirectError(Redirect.INHERIT);
			processBuilder.redirectOutput(Redirect.INHERIT);
			Process process = processBuilder.start();
			process.waitFor();
			// Exits with 0 whatever status the server process returned.
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
