/*
 * A Swing applet that lists the PC/SC readers from the default TerminalFactory and follows whether
 * a card sits in the chosen reader. It lets the user connect with a chosen protocol, send one
 * command APDU typed in hex and see the hex response. Card state drives the controls. CardPresent
 * and CardAbsent each stop any watcher thread through KillThread and then start the opposite one,
 * so the new watcher replaces the earlier one. Watchers report back through the two Notify
 * objects, which move onto the Swing event thread before touching the UI. Connect, Transmit and
 * Disconnect share the card field.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/* JpcscApplet
 * 
 * Check on one or more smartcard readers for the presence of a card.
 * Can dialog with a smartcard in raw mode.
 * 
 * The purpose of this class is to show the use of the Jpcsc API, its not and will never be a full application.
 */


@SuppressWarnings("deprecation")
public class JpcscApplet extends JApplet {

	private static final long serialVersionUID = 1L;
	// Creating Buttons for our interface
	JButton butTransmit = new JButton("Transmit");
	JButton butRefresh = new JButton("Refresh");
	JButton butConnect = new JButton("Connect");
	JButton butDisconnect = new JButton("Disconnect");

	JRadioButton T1Protocol = new JRadioButton("T=1", false);
	JRadioButton T0Protocol = new JRadioButton("T=0", false);
	JRadioButton AnyProtocol = new JRadioButton("Any", true);

	JCheckBox Reset = new JCheckBox("Reset", false);

	/**
	 * Passed unchanged to CardTerminal.connect; the protocol radio buttons switch it among "T=1",
	 * "T=0" and "*".
	 */
	String Protocol = "*"; // * is any protocol
	JTextField ApduIn;
	JComboBox ReaderList;
	JTextField ApduOut;
	Container Panel;
	LayoutManager Layout;
	CardTerminal WorkingReader;
	JLabel Info;

	Card card;
	/**
	 * Mirrors the Reset check box and is read only by the Disconnect button; destroy always
	 * disconnects with false.
	 */
	boolean resetWhenDisconnect = false;

	Thread cardPresentThread = null;
	CardInReader cir;
	/**
	 * Watcher callbacks arrive on the watcher's own thread, so the UI work is posted to the Swing
	 * event thread with invokeLater instead of calling CardPresent directly.
	 */
	Notify CardPresentNotify = new Notify() {
		public void doneIt(){
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					CardPresent();
				}
			});
		}
	};
	Thread cardAbsentThread = null;
	CardRemoved cr;
	Notify CardAbsentNotify = new Notify() {
		public void doneIt(){
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					CardAbsent();
				}
			});
		}
	};

	/**
	 * Only the watcher threads end here; an open card connection stays until destroy.
	 */
	public void stop() {
		KillThread();
	}

	public void destroy() {
		try {
			if (card != null) {
				card.disconnect(false);
			}
		} catch (CardException e) {
			e.printStackTrace();
		}
	}

	public void init()
	{
		setSize(450,200);

		ReaderList = new JComboBox();
		Layout = new FlowLayout();
		Panel = this.getContentPane();
		Info = new JLabel();

		butTransmit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				TransmitApduToCard();
			}
		});

		butRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				FillComboBox();
			}
		});

		butConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) { 
				Info.setText("Début du travail");
				try {
					Info.setText("j'essaye de me connecter");
					card = WorkingReader.connect(Protocol);
					Info.setText("j'ai essayé de me connecter");

					// On success, the protocol choice and Connect stay locked until Disconnect or
					// CardAbsent turns them back.
					if (card != null) {
						Info.setText("youpi! je suis connecté");
						butTransmit.setEnabled(true);
						butDisconnect.setEnabled(true);
						Reset.setEnabled(true);
						butConnect.setEnabled(false);
						T1Protocol.setEnabled(false);
						T0Protocol.setEnabled(false);
						AnyProtocol.setEnabled(false);
					}
					Info.setText("j'ai fini de travailler");

				} catch (CardException e) {
					e.printStackTrace();
					Info.setText("Connect failed. Try using another protocol");
				}

			}
		});

		butDisconnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					card.disconnect(resetWhenDisconnect);
					butTransmit.setEnabled(false);
					butConnect.setEnabled(true);
					T1Protocol.setEnabled(true);
					T0Protocol.setEnabled(true);
					AnyProtocol.setEnabled(true);

					// CardAbsent disables Transmit, Disconnect and Reset and replaces the watcher
					// with one for card presence.
					CardAbsent(); // Reset the interface

				} catch (CardException e) {
					Info.setText("Disconnect failed.");
					e.printStackTrace();
				}
			}
		});

		// The radio buttons are not in a ButtonGroup, so each handler clears the other two by hand
		// to keep one choice shown.
		T1Protocol.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				AnyProtocol.setSelected(false);
				T0Protocol.setSelected(false);
				Protocol = "T=1";
			}
		});

		T0Protocol.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				AnyProtocol.setSelected(false);
				T1Protocol.setSelected(false);
				Protocol = "T=0";
			}
		});

		Reset.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				resetWhenDisconnect  = (e.getStateChange()==ItemEvent.SELECTED);
			}

		});

		AnyProtocol.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				T1Protocol.setSelected(false);
				T0Protocol.setSelected(false);
				Protocol="*";
			}
		});


		// Runs on every selection change, including the one at startup when the first reader is
		// added. Checking the card state at once starts the matching watcher without waiting for a
		// change on the reader. removeAllItems leaves no selection, hence the null check.
		ReaderList.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if(ReaderList.getSelectedItem() != null){
					WorkingReader = (CardTerminal) (ReaderList.getSelectedItem());
					Info.setText("Selected Reader : " + WorkingReader.getName());
					System.out.println("Setting reader");
					try {
						if(WorkingReader.isCardPresent()){
							CardPresent();
						}else{
							CardAbsent();
						}
					} catch (CardException e1) {
						e1.printStackTrace();
					}				
				}
			}
		});

		ApduIn = new JTextField("",40);
		ApduOut = new JTextField("",40);
		ApduOut.setEditable(false);
		butTransmit.setEnabled(false);
		butConnect.setEnabled(false);
		T1Protocol.setEnabled(false);
		T0Protocol.setEnabled(false);
		AnyProtocol.setEnabled(false);
		butDisconnect.setEnabled(false);
		Reset.setEnabled(false);
		ApduOut.setBackground(Color.lightGray);
		ReaderList.setEditable(false);

		Panel.setLayout(Layout);
		Panel.add(ReaderList);
		Panel.add(butRefresh);
		Panel.add(butConnect);
		Panel.add(T1Protocol);
		Panel.add(T0Protocol);
		Panel.add(AnyProtocol);
		Panel.add(butDisconnect);
		Panel.add(Reset);
		Panel.add(ApduIn);
		Panel.add(butTransmit);
		Panel.add(ApduOut);

		Info.setHorizontalAlignment(JLabel.CENTER);
		Info.setForeground(Color.blue);
		Panel.add(Info);
		FillComboBox();
	}

	public void KillThread(){
		// Each watcher's listener is removed and its field nulled before the interrupt, so a later
		// KillThread call skips a thread already being stopped.
		if (cardPresentThread != null){ // Cut card present thread
			if (cardPresentThread.isAlive()){
				cir.removeNotifyListener(CardPresentNotify);
				Thread moribund = cardPresentThread;
				cardPresentThread = null;
				moribund.interrupt();
			}
		}
		if (cardAbsentThread != null){ // Cut Card absent thread
			if (cardAbsentThread.isAlive()){
				cr.removeNotifyListener(CardAbsentNotify);
				Thread moribund = cardAbsentThread;
				cardAbsentThread = null;
				moribund.interrupt();
			}
		}
	}

	public void FillComboBox() {
		// The previous choice is saved first because removeAllItems and the first addItem both
		// change the selection and fire the item listener.
		CardTerminal toSelect = WorkingReader;
		TerminalFactory factory = TerminalFactory.getDefault();
		CardTerminals terminalList = factory.terminals();


		ReaderList.removeAllItems();
		try {
			// list() is queried anew on each pass; a CardException stops the filling and leaves
			// the readers added so far.
			for (int i = 0; i < terminalList.list().size(); i++) {

				ReaderList.addItem(terminalList.list().get(i));
			}
			if (toSelect != null) {
				ReaderList.setSelectedItem(toSelect);
			}
		} catch (CardException e) {
			e.printStackTrace();
		}
	}

	/**
	 * KillThread runs after the buttons are updated and before the new watcher starts, so any live
	 * presence watcher is detached and interrupted first.
	 */
	public void CardPresent() { // Called by thread when it recognizes that a card has been inserted
		Info.setText(WorkingReader + " : Card Present");
		butConnect.setEnabled(true);
		T1Protocol.setEnabled(true);
		T0Protocol.setEnabled(true);
		AnyProtocol.setEnabled(true);
		KillThread();

		try {
			cr = new CardRemoved(WorkingReader);
			cr.addNotifyListener(CardAbsentNotify);
			cardAbsentThread = new Thread(cr);
			cardAbsentThread.start();// start cardAbsent Thread
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	public void CardAbsent() { // Called by thread when it recognizes that a card has been removed
		Info.setText(WorkingReader + " : No Card on the reader");
		butConnect.setEnabled(false);
		T1Protocol.setEnabled(false);
		T0Protocol.setEnabled(false);
		AnyProtocol.setEnabled(false);
		butTransmit.setEnabled(false);
		butDisconnect.setEnabled(false);
		Reset.setEnabled(false);
		KillThread();

		try {
			cir = new CardInReader(WorkingReader);
			cir.addNotifyListener(CardPresentNotify);
			cardPresentThread = new Thread(cir);
			cardPresentThread.start(); // Start cardPresent Thread
		} catch (Exception e1) {
			e1.printStackTrace();
		}


	}

	public void TransmitApduToCard() {

		try {
			CardChannel comm = card.getBasicChannel();
			// Bad hex from hexStringToByteArray and the CommandAPDU constructor's own check, which
			// needs at least the 4 header bytes, both raise IllegalArgumentException and end in
			// the "Not an APDU" branch.
			CommandAPDU command = new CommandAPDU(hexStringToByteArray(ApduIn.getText()));
			ResponseAPDU resp = comm.transmit(command);
			ApduOut.setText(byteArrayToHexString(resp.getBytes()));
		} catch (CardException e) {
			e.printStackTrace();
			ApduOut.setText("");
			Info.setText("Transmit failed.");
		} catch (IllegalArgumentException e) {
			ApduOut.setText("");
			Info.setText("Not an APDU: " + e.getMessage());
		}
	}

	static String byteArrayToHexString(byte[] bArray) {
		StringBuffer buffer = new StringBuffer();
		for (byte b : bArray) {
			// Each byte gets a leading space, so {0x90, 0x00} becomes " 90 00". %02X on a Byte
			// prints the unsigned value, so 0x90 is not sign-extended.
			buffer.append(String.format(" %02X", b));
		}
		return buffer.toString().toUpperCase();
	}

	/**
	 * Only spaces are stripped. An odd length or a non-hex digit throws IllegalArgumentException.
	 * For example, "00 A4" gives {0x00,(byte)0xA4}.
	 */
	public static byte[] hexStringToByteArray(String s) { // Convert a string to a byteArray
		s = s.replace(" ", ""); // remove spaces
		int len = s.length();
		// An empty or all-space string passes this check and yields a zero-length array.
		if (len % 2 != 0 || !s.matches("[0-9A-Fa-f]*")) {
			throw new IllegalArgumentException("not an even number of hex digits");
		}
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// Each pair is the high digit shifted left by four plus the low digit: for "A4", 10<<4
			// = 160, plus 4 gives 164, which the cast turns into the byte 0xA4.
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
}
