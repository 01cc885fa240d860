/*
 * Makes sure that a local server answers HTTP on port 80 and HTTPS on 443. When nothing listens on
 * 80, it starts StandInServer.java as a child JVM, then waits up to 20 s for both ports. stop ends
 * matching child processes and waits for port 80 to close, and log returns the server's output.
 */
package jp.co.evneren.game.stamps;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/** Runs stubs/server/StandInServer.java, the stand-in ranking and ad server, for tests. */
public final class StandIn {

	/**
	 * The server source path and the log file both resolve against the JVM's working directory.
	 */
	private static final File dir = new File(System.getProperty("user.dir"));
	private static final File logFile = new File(dir, "target/standin.log");

	public static void start() throws Exception {
		Process process = null;
		// If port 80 already answers, no process is started and only the wait runs, so a server
		// left by another JVM is reused.
		if (!listens(80)) {
			logFile.getParentFile().mkdirs();
			// The java launcher runs a single .java source file directly. Output and errors are
			// appended, so the log keeps earlier runs.
			process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StandInServer.java")
				.directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile)).start();
			// Kills the child process when this JVM shuts down normally.
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		}
		long end = System.currentTimeMillis() + 20000;
		while (!listens(80) || !listens(443)) {
			// A child that has died fails at once instead of after the full 20 s. A reused server
			// can only time out.
			if ((process != null && !process.isAlive()) || System.currentTimeMillis() > end) {
				throw new IllegalStateException("stand-in server did not start, see " + logFile);
			}
			Thread.sleep(100);
		}
	}

	/** Ends the server this JVM started (found among its children, so any class loader can stop it). */
	public static void stop() throws Exception {
		// Only direct children are searched. Where the platform gives no command line, orElse("")
		// never matches and nothing is stopped.
		ProcessHandle.current().children()
			.filter(p -> p.info().commandLine().orElse("").contains("StandInServer"))
			.forEach(ProcessHandle::destroy);
		long end = System.currentTimeMillis() + 20000;
		// Waits up to 20 s for port 80 to stop answering, and returns quietly on timeout.
		while (listens(80) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
	}

	public static String log() throws IOException {
		return logFile.exists() ? new String(Files.readAllBytes(logFile.toPath()), "UTF-8") : "";
	}

	private static boolean listens(int port) {
		// Any failure to connect, whether refused or not, counts as not listening.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
