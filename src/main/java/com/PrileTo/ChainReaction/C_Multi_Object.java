package com.PrileTo.ChainReaction;

import javax.microedition.khronos.opengles.GL10;

/**
 * Thread-safe singly linked list of objects. New entries go to the head, and expired ones are
 * dropped while rendering.
 */
class C_Multi_Object
{
	private class C_ObjectList
	{
		C_Object object = null;
		C_ObjectList nextobject = null;
		boolean transientObject = false;
	}
	
	C_ObjectList ObjectList = null;
	private int _ObjectCount = 0;
	private int _TransientObjectCount = 0;
	
	public C_Multi_Object()
	{
	}

	// Add an object to the front of the list
	public synchronized void AddObject(C_Object object)
	{	
		C_ObjectList Entry = new C_ObjectList();
		Entry.object = object;
		Entry.transientObject = false;

		Entry.nextobject = ObjectList;
		ObjectList = Entry;
		_ObjectCount++;
	}
	
	//Add a temporary entry to the list
	public synchronized void AddObject(C_Object object,int life)
	{
		C_ObjectList Entry = new C_ObjectList();
		Entry.object = object;
		// Only transient entries get a life, so only they can expire. Other objects stay until
		// ClearList is called.
		Entry.object.setLife(life);
		Entry.transientObject = true;

		Entry.nextobject = ObjectList;
		ObjectList = Entry;
		_ObjectCount++;
		_TransientObjectCount++;
	}
	
	//Return amount of objects marked as transient
	public synchronized int GetTransientCount()
	{
		return _TransientObjectCount;
	}
	
	// Clear the list
	public synchronized void ClearList()
	{
			C_ObjectList next;
			
			// Drops every entry and the object it references.
			while(ObjectList != null)
			{
				next = ObjectList.nextobject;
				ObjectList.object = null;
				ObjectList = next;
			}
			
			ObjectList = null;
			
			_ObjectCount = 0;
			_TransientObjectCount = 0;
	}
	
	//Render the list of objects to the screen
	public synchronized void Render(GL10 gl,C_Camera camera,int time)
	{
		C_ObjectList object = ObjectList;
		C_ObjectList previous = null;
		float td=0;
		
		// Determine time delta
		td = time;
		td = td/1000;

		while(object != null)
		{
			// Get next object
			C_ObjectList next;
			// Read before any unlinking, so the walk can continue after this entry is removed.
			next = object.nextobject;

			// Check if object should die
			if(object.object.CheckDie(time)) 
			{
				if(object.transientObject)
				{
					_TransientObjectCount--;
				}
				_ObjectCount--;
				
				// Unlink the entry from the list
				if(previous == null) ObjectList = object.nextobject;
					else previous.nextobject = object.nextobject;
					
				//Clear variables
				object.object = null;
				// previous stays on the last kept entry, so a later unlink patches the right link.
				object = next;
				continue;
			}

			// Render remaining objects
			object.object.Render(gl,camera,td);
			previous = object;
			object = next;
		}
	}	
}
