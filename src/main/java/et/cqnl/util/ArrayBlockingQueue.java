package et.cqnl.util;

/**
 * Bounded first-in first-out queue; take waits until an element is there, add fails when full.
 */
public class ArrayBlockingQueue
{
	private final java.util.concurrent.ArrayBlockingQueue<Object> queue;

	public ArrayBlockingQueue(int capacity)
	{
		queue = new java.util.concurrent.ArrayBlockingQueue<Object>(capacity);
	}

	public void add(Object element)
	{
		queue.add(element);
	}

	public Object take() throws InterruptedException
	{
		return queue.take();
	}

	public int count()
	{
		return queue.size();
	}

	public void clear()
	{
		queue.clear();
	}

	public Object[] toArray()
	{
		return queue.toArray();
	}
}
