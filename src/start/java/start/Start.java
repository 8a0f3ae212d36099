/*
 * The program's start here: Robolectric stands in for the phone. It starts the catalog stand-in
 * (stubs/catalog) on this machine, hands Phone its URL, and then hands the app one command a
 * line from standard input (the README lists them); the end of input or "quit" stops it.
 *
 * Usage: Start [--port N] [REQUEST]   (REQUEST: an ODP request such as id/123, or a vzw:// URI)
 */
package start;

import catalog.CatalogServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.GraphicsMode;

public class Start {
	public static void main(String[] args) throws Exception {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		int port = 0;
		String request = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[++i]);
			} else {
				request = args[i];
			}
		}
		CatalogServer server = new CatalogServer(port, new File("stubs/catalog/data"), null);
		server.start();
		// The phone runs in Robolectric's sandbox, which loads its own copy of this class.
		String aluUrl = server.getBaseUrl() + CatalogServer.PROXY_PATH;
		System.setProperty("start.aluUrl", aluUrl);
		if (request != null) {
			System.setProperty("start.request", request);
		}
		System.out.println("Catalog stand-in at " + aluUrl);
		Result result = JUnitCore.runClasses(Host.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Robolectric's Android, with native graphics, as the phone's host. */
	@RunWith(PhoneRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Host {
		@Test
		public void run() throws Exception {
			Phone phone = new Phone(System.getProperty("start.aluUrl"), System.getProperty("start.request"));
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
				if (line.trim().length() > 0 && !phone.command(line)) {
					System.out.println("unknown command: " + line);
				}
			}
			phone.close();
		}
	}
}
