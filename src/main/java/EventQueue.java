import java.util.Vector;

/**
Queue of entries that are taken one at a time and worked on for a number of
turns per call.
*/

public class EventQueue
{
	/**
	 * Values 2 and 4 are read in process; reset sets 1.
	 */
	private	int state = 0;
	private	BattleMap owner;
	private	Vector	workList, auxList;
	private Vector	pQueue, qList;	// processed entries, queued entries
	private	Entry	current;
	private	boolean	cancelled;
	
	public	EventQueue (BattleMap owner)
	{
		this.owner = owner;
		workList = new Vector();
		auxList = new Vector();
		pQueue = new Vector();
		qList = new Vector();
	}
	
	private	void	flush()
	{
		workList.removeAllElements();
		auxList.removeAllElements();
		System.gc();
	}
	
	public	void	reset()
	{
		state = 1;
		cancelled = false;
	}
	
	public	void	enqueue (Object value)
	{
		Entry	ns = new Entry(value);
		
		// drop processed entries with the same key
		for (int i = pQueue.size() - 1 ; i >= 0 ; i --)
		{
			Entry	s = (Entry)pQueue.elementAt(i);
			
			// Keys are compared by identity here, while takeMatching uses equals.
			if (s.key == ns.key)
			{
				pQueue.removeElement(s);
			}
		}
		// drop queued entries with the same key
		removeMatching(ns.key);
		
		qList.addElement(ns);
	}
	
	private	void	removeMatching (Object	key)
	{
		for (int i = qList.size() - 1 ; i >= 0 ; i --)
		{
			Entry	s = (Entry)qList.elementAt(i);
			if (s.key == key)
			{
				qList.removeElement(s);
			}
		}
		// If the entry in progress has this key, the next process call drops it instead of storing
		// it.
		if (current != null && current.key == key) cancelled = true;
	}
	
	public	void	process(int turns)
	{
		Entry	ns;
		
		if (current == null)	// nothing in progress, pick the next entry
		{
			if (qList.size() > 0)
			{
				ns = (Entry)qList.firstElement();
				current = ns;
				qList.removeElement(ns);
				cancelled = false;
			}
		}
		
		if (current != null)
		{
			// When state is not 1 this call only resets it and spends no turns.
			if (state != 1)
			{
				reset();
			}
			else
			{
				if (owner != null)
				{
					// Each turn flushes the work lists, stopping early once state leaves 1;
					// nothing runs when owner is null.
					while (turns-- > 0)
					{
						if (state != 1) break;
						
						flush();
					}
				}
			}
			if (cancelled)
			{
				current = null;
			}
			else if (state == 2)
			{
				pQueue.addElement(current);
				current = null;
				flush();
			}
			else if (state != 1)
			{
				if (state == 4)
				{
					flush();
				}
				else if (current != null)
				{
					// store it with status 1
					current.status = 1;
					pQueue.addElement(current);
					current = null;
					flush();
				}
			}
		}
	}
	
	/**
	 * Searches newest first and removes the match, so an entry can be taken only once.
	 */
	public	Entry	takeMatching (Object key)
	{
		for (int i = pQueue.size() - 1 ; i >= 0 ; i --)
		{
			Entry	s;
			// An out-of-range index ends the search with null.
			try { s = (Entry)pQueue.elementAt(i); }
			catch (Exception e)
			{
				return null;
			}
			
			if (s.key.equals(key))
			{
				pQueue.removeElement(s);
				return s;
			}
		}
		return null;
	}
	
	class	Entry
	{
		public	Object	key;
		public	byte	status;
		public	Vector	pList;
		
		public	Entry (Object key)
		{
			this.key = key;
			pList = null;
		}
	}
}
