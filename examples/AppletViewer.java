import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/* AppletViewer
 *
 * Plays the part of the applet's host: shows JpcscApplet in a window, calls init() and start(),
 * and stop() and destroy() when the window is closed.
 * Run it with: java -cp target/classes examples/AppletViewer.java
 */
public class AppletViewer {

	public static void main(String args[]) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final JpcscApplet applet = new JpcscApplet();
				JFrame frame = new JFrame("JpcscApplet");
				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						applet.stop();
						applet.destroy();
						System.exit(0);
					}
				});
				frame.add(applet);
				applet.init();
				applet.start();
				frame.getContentPane().setPreferredSize(applet.getSize());
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
