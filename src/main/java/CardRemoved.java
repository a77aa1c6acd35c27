import javax.smartcardio.CardTerminal;

/**
 * Waits until the card leaves the reader, tells its Notify listeners once and ends.
 */
public class CardRemoved extends CardInReader {

	public CardRemoved(CardTerminal r) {
		super(r);
		present = false;
	}
}
