/*
 * Starts a server jar with a bundled Java 8 runtime, but only on hostnames that match one of three
 * fixed names. On first run it creates the jre8 folder, downloads an install script into it, runs
 * the script there and waits for it. It then turns every symbolic link under jre8 into a regular
 * copy of its target and deletes the scripts. After that it launches the jar with the current
 * JVM's heap limit and waits until the jar exits.
 */
package com.calrebex;

import java.io.File;
import java.io.FileOutputStream;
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

public class Launcher
{
    /**
     * Recursively flattens the given files into a list of non-directory entries, walking
     * subdirectories depth-first. isDirectory follows links, so a link to a directory is descended
     * into rather than listed.
     */
    private static ArrayList<File> getFileList(File[] files)
    {
        ArrayList<File> result = new ArrayList<>();

        for(File file : files)
        {
            if(file.isDirectory())
            {
                result.addAll(getFileList(file.listFiles()));
            }
            else
            {
                result.add(file);
            }
        }
        return result;
    }

    public static void main(String[] args)
    {
        try
        {
            String host = InetAddress.getLocalHost().getHostName().toLowerCase();

            // Only run on the known hosting machines.
            if(!host.contains("host-alpha.example") && !host.contains("host-beta.example") && !host.contains("host-gamma.example"))
            {
                System.exit(1);
            }

            File folder = new File("jre8");
            
            // Only the folder's existence is checked, so once jre8 exists, every later run skips
            // the download and install.
            if(!folder.exists())
            {
                folder.mkdir();
                URL website = new URL("https://www.host-alpha.example/files/8launcher/8launcher.sh");
                ReadableByteChannel rbc = Channels.newChannel(website.openStream());
                FileOutputStream fos = new FileOutputStream("jre8/install.sh");
                fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                fos.close();
                File get8Launcher = new File("jre8/install.sh");
                get8Launcher.setExecutable(true);
                // The relative command resolves against jre8, the working directory set on the
                // next line.
                ProcessBuilder processBuilder = new ProcessBuilder("./install.sh");
                processBuilder.directory(folder);
                processBuilder.redirectErrorStream(true);
                processBuilder.redirectInput(ProcessBuilder.Redirect.INHERIT);
                processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
                processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
                Process process = processBuilder.start();
                // Waits for the script before scanning, so the links it creates are present.
                process.waitFor();

                // Replace symbolic links with copies of their targets and remove the install scripts.
                for(File file : getFileList(folder.listFiles()))
                {
                    Path path = file.toPath();
                    BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class,
                            LinkOption.NOFOLLOW_LINKS);

                    if(attrs.isSymbolicLink())
                    {
                        // The canonical file resolves the whole link chain to its final target.
                        // Copying with REPLACE_EXISTING then replaces the link with a real file.
                        Path target = file.getCanonicalFile().toPath();
                        Files.copy(target, path, StandardCopyOption.REPLACE_EXISTING);
                    }

                    if(file.getName().endsWith(".sh"))
                    {
                        file.delete();
                    }
                }
            }

            // maxMemory is in bytes, so 1073741824 becomes "1024M".
            String memory = Runtime.getRuntime().maxMemory() / (1024 * 1024) + "M";
            List<String> inputArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();

            // An explicit -Xmx overrides the computed value. With several flags, the last one
            // wins. For example, "-Xmx2G" yields "2G".
            for(String input : inputArguments)
            {
                if(input.startsWith("-Xmx"))
                {
                    memory = input.replace("-Xmx", "");
                }
            }

            // Paths are relative to the launcher's working directory.
            ProcessBuilder processBuilder = new ProcessBuilder("jre8/bin/java", "-server", "-Xmx" + memory, "-Xms128M", "-XX:MaxPermSize=256M",
                    "-XX:+UseConcMarkSweepGC", "-Djline.terminal=jline.UnsupportedTerminal", "-Djava.io.tmpdir=tmp", "-jar", "jar/custom_server.jar", "nogui");
            processBuilder.redirectErrorStream(true);
            processBuilder.redirectInput(ProcessBuilder.Redirect.INHERIT);
            processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
            processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            Process process = processBuilder.start();
            process.waitFor();
            // Exits with 0 whatever the child's exit status was.
            System.exit(0);
        }
        catch (Exception e)
        {
            // Any failure is printed, and main then returns without an explicit exit code.
            e.printStackTrace();
        }
    }
}
