package com.lorvotor.reportplus.datalayer.providers.restapi.ratelimit;

import java.util.ArrayList;

/**
 * A FIFO list with no locking of its own. TaskDispatcher calls it while holding its lock.
 */
public class TaskQueue
{
	/**
	 * Stores all available Tasks.
	 */
	private ArrayList _list;
	
	/**
	 * Initializes a new instance of the TaskQueue class.
	 */
	public TaskQueue()
	{
		_list = new ArrayList();
	}

	/**
	 * Returns the number of Tasks stored in the queue.
	 * @return A number indicating the number of concurrent Tasks stored in the queue.
	 */	
	public int getCount()
	{
		return _list.size();		
	}
	
	/**
	 * Adds the received Task to the queue.
	 * @param t The Task to be added.
	 */
	public void enqueue( Task t )
	{
		_list.add( t );	
	}
	
	/**
	 * Returns the next available Task to be executed.
	 * @return The next avaialble Task. A null value will be returned if there is no Task to be executed.
	 */
	public Task dequeue()
	{
		Task t = null;
		if( _list.size() > 0 )
		{
			t = (Task) _list.get( 0 );
			// Removing index 0 shifts the remaining elements, so each dequeue costs time
			// proportional to the queue length.
			_list.remove( 0 );	
		}
		return t;
	}
	
	/**
	 * Removes the Task from the queue.
	 * @param t The task to be removed from the queue.
	 */
	public void remove( Task t )
	{
		// Removes the first matching element. A task that is not present leaves the list
		// unchanged.
		_list.remove( t );
	}
}
