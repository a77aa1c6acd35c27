/*
 * Starts pcscmon in its own JVM, the way its users run it. A reader thread pushes each trimmed
 * output line into a queue. waitForLine takes lines until one starts with the expected prefix, so
 * the lines it skips are dropped and the expected lines must come in this order. A virtual card is
 * then inserted and removed.
 */
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/* Runs pcscmon as its users do and puts a card into the virtual reader with stubs/virtual-card. */
public class pcscmonTest {

	BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	void waitForLine(String expected) throws InterruptedException {
		// There is one deadline for the whole wait, not one per line. Once it has passed, poll
		// returns null at once and the assertion fails.
		long deadline = System.currentTimeMillis() + 30000;
		String line = "";
		while (!line.startsWith(expected)) {
			line = lines.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			assertTrue("no line \"" + expected + "\"", line != null);
		}
	}

	@Test
	public void reportsCardInsertedAndRemoved() throws Exception {
		// Stderr is merged into stdout, so stack traces also land in the queue.
		final Process monitor = new ProcessBuilder("java", "-cp", "target/classes", "pcscmon")
				.redirectErrorStream(true).start();
		Process card = null;
		try {
			new Thread() {
				public void run() {
					try {
						BufferedReader out = new BufferedReader(new InputStreamReader(monitor.getInputStream()));
						// The loop ends when the monitor's output closes, which happens after
						// destroy; read errors are ignored.
						for (String line = out.readLine(); line != null; line = out.readLine()) {
							lines.add(line.trim());
						}
					} catch (Exception e) {
					}
				}
			}.start();
			waitForLine("Reader 0: Virtual PCD 00 00");
			waitForLine("No card in the reader");
			// The stub is given the bytes 04A1B2C3, and the test expects pcscmon to print them
			// back, spaced, before 90 00.
			card = new ProcessBuilder("stubs/virtual-card", "0", "04A1B2C3").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			waitForLine("Card inserted into Virtual PCD 00 00");
			waitForLine("ATR : 3B");
			waitForLine("Get Data returned  04 A1 B2 C3 90 00");
			card.destroy();
			waitForLine("Card removed from Virtual PCD 00 00");
		} finally {
			// card is still null if a wait failed before the stub was started.
			if (card != null) {
				card.destroy();
				card.waitFor();
			}
			monitor.destroy();
			monitor.waitFor();
		}
	}
}
