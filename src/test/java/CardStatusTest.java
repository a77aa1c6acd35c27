/*
 * Runs a CardStatus thread on the virtual reader "Virtual PCD 00 01". It checks that the present
 * listener is told once stubs/virtual-card starts, and that the absent listener is told once that
 * process is killed. Each listener counts down a latch, and the test waits up to 30 seconds on
 * each.
 */
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.TerminalFactory;

import org.junit.Test;

/* CardStatus never ends: it runs as a daemon, and surefire gives this class a JVM of its own. */
public class CardStatusTest {

	@Test
	public void tellsListenersOfInsertionAndRemoval() throws Exception {
		final CountDownLatch present = new CountDownLatch(1);
		final CountDownLatch absent = new CountDownLatch(1);
		CardStatus status = new CardStatus();
		status.setDaemon(true);
		status.setReader(TerminalFactory.getDefault().terminals().getTerminal("Virtual PCD 00 01"));
		// Both listeners are added before start(), so no change can be told before they exist.
		status.AddNotifyCardPresent(new Notify() {
			public void doneIt() {
				present.countDown();
			}
		});
		status.AddNotifyCardAbsent(new Notify() {
			public void doneIt() {
				absent.countDown();
			}
		});
		status.start();
		Process card = new ProcessBuilder("stubs/virtual-card", "1").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			assertTrue("card insertion not told", present.await(30, TimeUnit.SECONDS));
			// Killing the stub is the step the test expects to take the card out of the reader.
			card.destroy();
			assertTrue("card removal not told", absent.await(30, TimeUnit.SECONDS));
		} finally {
			// This repeats the destroy for the case where the first await fails, and waitFor lets
			// the process end before the JVM goes on.
			card.destroy();
			card.waitFor();
		}
	}
}
