import java.util.EventListener;

/**
 * Listener told by CardStatus, CardInReader and CardRemoved when the card state of a reader
 * changes.
 */
public interface Notify extends EventListener {
	void doneIt();
}
