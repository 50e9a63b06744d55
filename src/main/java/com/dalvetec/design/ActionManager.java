/*
 * Keeps a global undo stack and redo stack of Action objects, each with its newest entry at the
 * end of the list. add pushes onto the undo stack and drops all pending redos. undo and redo move
 * the last action from one stack to the other and replay it, and each of these three posts message
 * 4 to Container.handler. compressActionsById folds a trailing run of same-id actions into one
 * composite entry, and deleteActionsById removes every undo entry carrying a given id.
 */
package com.dalvetec.design;

import java.util.LinkedList;
import java.util.List;

public class ActionManager
{
	/**
	 * Both lists are used as stacks whose top is the last element; the static block creates them
	 * and destroy replaces them.
	 */
	public static List<Action> undos, redos;
	static
	{
		undos = new LinkedList<Action>();
		redos = new LinkedList<Action>();
	}
	public synchronized static void undo()
	{
		synchronized(undos)
		{
			if (!undos.isEmpty())
			{
				synchronized(redos)
				{
					// The popped action goes onto redos so a later redo can reapply it.
					Action action = undos.remove(undos.size() - 1);
					redos.add(action);
					action.undo();
					Container.handler.sendEmptyMessage(4);
				}
			}
		}
	}
	public synchronized static void redo()
	{
		synchronized(redos)
		{
			if (!redos.isEmpty())
			{
				synchronized(undos)
				{
					Action action = redos.remove(redos.size() - 1);
					undos.add(action);
					action.redo();
					Container.handler.sendEmptyMessage(4);
				}
			}
		}
	}
	public synchronized static void add(final Action action)
	{
		synchronized(redos)
		{
			// A new action invalidates the redo history, so after add a redo has nothing to
			// reapply.
			if (!redos.isEmpty())
			{
				redos.clear();
			}
		}
        synchronized(undos)
		{
			undos.add(action);
		}
		Container.handler.sendEmptyMessage(4);
	}
	public synchronized static void destroy()
	{
		synchronized(undos)
		{
			undos.clear();
			// Each list is cleared and then replaced, so code still holding an old reference sees
			// it emptied.
			undos = new LinkedList<Action>();
		}
		synchronized(redos)
		{
			redos.clear();
			redos = new LinkedList<Action>();
		}
	}
	public synchronized static boolean redosIsEmpty()
	{
		synchronized(redos)
		{
			return redos.isEmpty();
		}
	}
	public synchronized static boolean undosIsEmpty()
	{
		synchronized(undos)
		{
			return undos.isEmpty();
		}
	}
	// Merges the trailing run of undo actions with the given id into a single action with that id
	public synchronized static void compressActionsById(int id)
	{
		synchronized(undos)
		{
			// A single trailing action is never merged; the run needs two entries.
			if (undos.size() >= 2)
			{
				Action current = undos.get(undos.size() - 1);
				Action previous = undos.get(undos.size() - 2);
				final List<Action> actions = new LinkedList<Action>();
				// Example with id 5 and undos [3,5,5,5]: two passes move the last two 5s into
				// actions, previous becomes 3 and the loop ends, then the step below takes the
				// first 5, leaving [3, merged].
				while (current.id == id && previous.id == id)
				{
					actions.add(0, undos.remove(undos.size() - 1));
					current = previous;
					if (undos.size() >= 2)
					{
						previous = undos.get(undos.size() - 2);
					}
					else
					{
						break;
					}
				}
				if (!actions.isEmpty())
				{
					// The loop always leaves the run's oldest action on the stack, so it is taken
					// here and placed first.
					actions.add(0, undos.remove(undos.size() - 1));
					Action merged = new Action()
					{
						@Override
						public void undo()
						{
							// Undo replays the members newest-first; redo replays them in insertion order.
							for (int i = actions.size() - 1; i >= 0; i--)
							{
								actions.get(i).undo();
							}
						}
						@Override
						public void redo()
						{
							for (Action action : actions)
							{
								action.redo();
							}
						}
					};
					// The composite keeps the id, so a later call with the same id can fold it
					// into a bigger run.
					merged.id = id;
					undos.add(merged);
				}
			}
		}
	}
	public synchronized static void deleteActionsById(int id)
	{
		// Matches are collected first and removed afterwards, because removing from undos while
		// iterating it would throw ConcurrentModificationException.
		List<Action> removals = new LinkedList<Action>();
		for (Action action : undos)
		{
			if (action.id == id)
			{
				removals.add(action);
			}
		}
		for (Action action : removals)
		{
			undos.remove(action);
		}
	}
}
