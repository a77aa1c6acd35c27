/*
 * Polls one CardTerminal on its own thread and reports card insertions and removals to Notify
 * listeners kept in two separate lists. run loops forever. Once setReader has supplied a terminal,
 * each pass does one of two things. If a card is in, it blocks in NotifyCardAbsent until the card
 * is removed. If not, it waits for a card and then blocks in NotifyCardPresent. Each of those
 * fires its own list after its wait returns.
 */
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.swing.event.EventListenerList;

public class CardStatus extends Thread  {
	CardTerminal Reader ; 

	protected EventListenerList listenerPresentList = new EventListenerList();
	protected EventListenerList listenerAbsentList = new EventListenerList();
	
	public void run(){		
		while(true){
			System.out.println("i am running fast");
		
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Until setReader is called, each pass only sleeps and prints.
			if (Reader != null ){	
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
			
					e.printStackTrace();
				}
				System.out.println("recherche du status du lecteur " + Reader.getName()) ;

				try{
					System.out.println("Je dois essayer de trouver le status") ;
					// Despite the method's name, a card already in the reader leads to the wait
					// for its removal; continue then starts the next pass.
					if(Reader.isCardPresent()){
						NotifyCardAbsent();
						continue;
					} else {
						System.out.println("Pas de carte, je dois attendre peu une carte");
						// This wait is capped at 5000 ms, but NotifyCardPresent then waits again
						// with no limit, so a timeout here still ends in a blocking wait.
						Reader.waitForCardPresent(5000);
						NotifyCardPresent();
						// si on se doit d'attendre une carte
					}
				} catch (CardException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setReader(CardTerminal r) {
		this.Reader = r;
		System.out.println("Reader has been set to" + r.getName());
	}
	
	protected void NotifyCardPresent() {
		
		try {
			System.out.println("J'attends sur le lecteur " + Reader.getName()) ;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A timeout of 0 waits with no limit, so this thread blocks until a card arrives. A
			// CardException is printed and no listener is told.
			Reader.waitForCardPresent(0);
			System.out.println("J'ai trouvé une carte") ;
			NotifyPresentListeners();
		} catch (CardException e){
			e.printStackTrace();
		}
	}
	protected void NotifyCardAbsent(){
		System.out.println("Il y a une carte");
		
		try {
			Reader.waitForCardAbsent(0);
			System.out.println("La carte a été enlevée"); 
			NotifyAbsentListeners();
		} catch (CardException e) {
			e.printStackTrace();
		}
	}
	protected void NotifyPresentListeners(){
		Notify[] listeners = listenerPresentList.getListeners(Notify.class);
		// Listeners are called from the last added to the first, on this polling thread.
		for (int i = listeners.length - 1; i >= 0; i--) {
			listeners[i].doneIt();
		}
	}
	protected void NotifyAbsentListeners(){
		Notify[] listeners = listenerAbsentList.getListeners(Notify.class);
		for (int i = listeners.length - 1; i >= 0; i--) {
			listeners[i].doneIt();
		}
	}
	
	public void AddNotifyCardPresent(Notify l) {
		listenerPresentList.add(Notify.class, l);
	}

	public void AddNotifyCardAbsent(Notify l) {
		listenerAbsentList.add(Notify.class, l);
	}
	
	public void removeNotifyAbsent(Notify l) {
		listenerAbsentList.remove(Notify.class, l);
	}
	
	public void removeNotifyPresent(Notify l) {
		listenerPresentList.remove(Notify.class, l);
	}
}
