import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.swing.event.EventListenerList;

/**
 * Waits until a card is in the reader, tells its Notify listeners once and ends. It polls
 * isCardPresent() instead of blocking in waitForCardPresent(0), which would hold the PC/SC context
 * and hang a connect made meanwhile. An interrupt ends it quietly.
 */
public class CardInReader implements Runnable {
	CardTerminal Reader;
	boolean present = true; // the card state waited for; CardRemoved waits for false

	protected EventListenerList listenerList = new EventListenerList();

	public CardInReader(CardTerminal r) {
		this.Reader = r;
	}

	public void run() {
		try {
			// Sleeps before the first check, so a listener added after start() is not missed.
			do {
				Thread.sleep(100);
			} while (Reader.isCardPresent() != present);
			Notify[] listeners = listenerList.getListeners(Notify.class);
			for (int i = listeners.length - 1; i >= 0; i--) {
				listeners[i].doneIt();
			}
		} catch (InterruptedException e) {
		} catch (CardException e) {
			e.printStackTrace();
		}
	}

	public void addNotifyListener(Notify l) {
		listenerList.add(Notify.class, l);
	}

	public void removeNotifyListener(Notify l) {
		listenerList.remove(Notify.class, l);
	}
}
