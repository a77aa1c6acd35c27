/*
 * Polls the PC/SC readers in an endless loop and prints reader and card changes to standard
 * output. On the first pass it lists every reader and whether it holds a card. Later passes
 * compare the current reader count and card-reader list against values saved at the end of the
 * previous pass. They report added or removed readers and removed cards, and connect to each newly
 * reported card to send one command. Each pass then blocks in waitForChange before polling again.
 */
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class pcscmon {

	public static void main(String args[]) {
		// Stays null until the first full pass, so every terminal in the first card list counts as
		// newly inserted.
		List<CardTerminal> oldterminalCardPresentList = null;
		int nbReaders = 0;
		int oldNbReaders = 0;
		int nbReadersCardPresent = 0;
		int oldNbReadersCardPresent = 0;
		boolean bFirstRun = true;
		// Sent unchanged as a command APDU to each newly detected card.
		byte GET_DATA[]={(byte)0xFF,(byte)0xCA,0x00,0x00,0x00};

		while (true) {
			try {
				// get the list of available terminals
				TerminalFactory factory = TerminalFactory.getDefault();
				CardTerminals terminalList = factory.terminals();
				nbReaders = terminalList.list().size();

				if (bFirstRun) {
					// Display basic information when the program starts
					for (int i = 0; i < terminalList.list().size(); i++) {
						System.out.println("Reader " + i + ": "
								+ terminalList.list().get(i).getName());
						System.out.println("\tCard State : ");
						String cardStatus = " No card in the reader";
						if (terminalList.list().get(i).isCardPresent()) {
							cardStatus = " Card Present";
						}
						System.out.println("\t\t" + cardStatus);
					}
				} else {
					// If the number of readers didn't change since last loop,
					// no problem, but if it changes...
					if (nbReaders != oldNbReaders) {
						if (nbReaders > oldNbReaders) {
							// For example, going from 1 reader to 3 gives 2 and prints "2 readers
							// have been added".
							int difference = nbReaders - oldNbReaders;
							System.out.print(String.format("%d", difference)
									+ " reader");
							if (difference > 1)
								System.out.println("s have been added");
							else
								System.out.println(" has been added");

						} else {
							int difference = oldNbReaders - nbReaders;
							System.out.print(String.format("%d", difference)
									+ " reader");
							if (difference > 1)
								System.out.println("s have been removed");
							else
								System.out.println(" has been removed");
						}
						// After any count change, the whole reader list is printed again, because
						// indices may have shifted.
						for (int i = 0; i < terminalList.list().size(); i++) {
							System.out.println("Reader " + i + ": "
									+ terminalList.list().get(i).getName());
							System.out.println("\tCard State : ");
							String cardStatus = " No card in the reader";
							if (terminalList.list().get(i).isCardPresent()) {
								cardStatus = " Card Present";
							}
							System.out.println("\t\t" + cardStatus);
						}
					}
				}
				List<CardTerminal> terminalCardPresentList = terminalList
						.list(CardTerminals.State.CARD_INSERTION);
				nbReadersCardPresent = terminalCardPresentList.size();

				if (oldNbReadersCardPresent != nbReadersCardPresent) {
					if (nbReadersCardPresent != oldNbReadersCardPresent) {
						if (nbReadersCardPresent > oldNbReadersCardPresent) {
							// if cards have been inserted
							for (CardTerminal terminal : terminalCardPresentList) {
								// get the terminals where cards have been
								// inserted
								if (oldterminalCardPresentList == null
										|| !oldterminalCardPresentList
												.contains(terminal)) {
									// the terminal had no card at the last check
									System.out.println("Card inserted into "
											+ terminal.getName());
									// "*" accepts whatever protocol is available.
									Card card = terminal.connect("*");
									try {
										ATR atr = card.getATR();
										// The constructed object is discarded; it only receives the
										// ATR bytes and their length.
										new ATR_Analysis(
												atr.getBytes(),
												atr.getBytes().length);
										// Once the card is connected, we can send
										// APDU to the card
										CardChannel comm = card.getBasicChannel();
										CommandAPDU getData = new CommandAPDU(
												GET_DATA);
										ResponseAPDU resp = comm.transmit(getData);
										System.out
												.println("Get Data returned "
														+ byteArrayToHexString(resp
																.getBytes()));
									} finally {
										// Passing false ends the connection without resetting the
										// card.
										card.disconnect(false);
									}
								}
							}
						} else {
							// When a card is removed from the reader
							for (CardTerminal terminal : oldterminalCardPresentList) {
								// Terminals that are still in the current list keep their card and
								// are not reported.
								if (!terminalCardPresentList.contains(terminal)) {
									System.out.println("Card removed from "
											+ terminal.getName());
								}
							}
						}
					}
				}

				// Initialization once the loop has run atleast once
				bFirstRun = false;
				// These saved values are the baseline for the next pass. If an exception skips
				// them, the next pass compares against older values.
				oldNbReaders = nbReaders;
				oldNbReadersCardPresent = nbReadersCardPresent;
				oldterminalCardPresentList = terminalCardPresentList;
				// Blocks until the terminal state changes or 3000 ms elapse, whichever is first.
				terminalList.waitForChange(3000);

			} // catch all exceptions
			catch (Exception ex) {
				// A failure in one pass is printed and the loop continues.
				System.out.println("Exception : " + ex);
			}
		}
	}
	static String byteArrayToHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (byte b : bytes) {
			// Each byte becomes a space plus two hex digits, so {0x90, 0x00} yields " 90 00".
			sb.append(String.format(" %02X", b));
		}
		return sb.toString().toUpperCase();
	}
}
