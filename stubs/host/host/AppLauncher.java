/*
 * The host's part (a stand-in for the device): runs LaunchApp, which starts the stand-in server and the
 * app under Robolectric from the manifest's launcher activity and takes the user's actions from
 * standard input. Start: mvn -q test-compile exec:exec@app (see README).
 */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class AppLauncher {
	private AppLauncher() {}

	public static void main(String[] args) throws Exception {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("== app ended")));
		Result result = new JUnitCore().run(LaunchApp.class);
		for (Failure f : result.getFailures()) {
			System.out.println("== launcher failed: " + f.getTrace());
		}
		// The games' GL threads are not daemons.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
