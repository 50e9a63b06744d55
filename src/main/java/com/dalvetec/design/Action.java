/*
 * Reversible edit base: subclasses implement undo and redo; id tags related actions.
 */
package com.dalvetec.design;

public abstract class Action
{
	public int id = 0;
    public abstract void undo();
    public abstract void redo();
    public Action()
    {
    	
    }
    public Action(int id)
    {
    	this.id = id;
    }
}
