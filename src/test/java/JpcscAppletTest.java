/*
 * Builds a JpcscApplet, runs init() on the Swing thread, and steers it through its own buttons
 * while a virtual card comes and goes. It covers connect, an APDU transmit, reset, disconnect, a
 * failing T=0 connect and removal. Status is read by polling the Info label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/* Drives the applet through its own controls; needs a display (xvfb-run) and pcscd. */
public class JpcscAppletTest {

	final JpcscApplet applet = new JpcscApplet();

	void onSwing(Runnable r) throws Exception {
		// invokeAndWait blocks until the Swing thread has run the action, so assertions after
		// click see its effects.
		SwingUtilities.invokeAndWait(r);
	}

	void click(final AbstractButton button) throws Exception {
		onSwing(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	void waitForInfo(String expected) throws Exception {
		// This polls up to 300 times, 100 ms apart, about 30 seconds. The assertEquals then
		// reports the full label text if it never matched.
		for (int i = 0; i < 300 && !applet.Info.getText().endsWith(expected); i++) {
			Thread.sleep(100);
		}
		assertEquals("PC/SC terminal Virtual PCD 00 00 : " + expected,
				applet.Info.getText());
	}

	@Test
	public void connectsTransmitsAndDisconnects() throws Exception {
		onSwing(new Runnable() {
			public void run() {
				applet.init();
			}
		});
		waitForInfo("No Card on the reader");
		Process card = new ProcessBuilder("stubs/virtual-card", "0").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			waitForInfo("Card Present");
			click(applet.butConnect);
			assertTrue(applet.butTransmit.isEnabled());
			applet.ApduIn.setText("00 84 00 00 08");
			click(applet.butTransmit);
			// The reply must be eight hex bytes, each after a space, followed by 90 00.
			assertTrue(applet.ApduOut.getText(), applet.ApduOut.getText().matches("( [0-9A-F]{2}){8} 90 00"));

			click(applet.Reset);
			click(applet.butDisconnect);
			waitForInfo("Card Present");
			assertTrue(applet.butConnect.isEnabled());

			// This selects T=0 before connecting again, and that connect is expected to fail with
			// the message below.
			click(applet.T0Protocol);
			click(applet.butConnect);
			assertEquals("Connect failed. Try using another protocol", applet.Info.getText());

			card.destroy();
			waitForInfo("No Card on the reader");
		} finally {
			card.destroy();
			card.waitFor();
			// stop() runs even when an assertion fails.
			applet.stop();
		}
	}
}
