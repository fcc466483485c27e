// Stand-in for the game server jar/custom_server.jar, which can't be had here: prints the JVM options and
// arguments it was started with, echoes console lines, and stops on "stop" or at the end of input.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

public class CustomServer {

	public static void main(String[] args) throws Exception {
		System.out.println("custom_server: " + ManagementFactory.getRuntimeMXBean().getInputArguments() + " " + Arrays.toString(args));
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = console.readLine()) != null && !line.equals("stop")) {
			System.out.println(line);
		}
	}
}
