/*
 * Abstract menu entry with a name and a priority. Sorting orders entries by ascending priority, so
 * lower values come first.
 */
package com.dalvetec.design;

public abstract class MenuOption implements Comparable<MenuOption>  {
	
	public String name = "";
	
	public int priority = 0;
	
	public MenuOption(String name, int priority) {
		this.name = name;
		this.priority = priority;
	}
	
	public abstract void onClicked();

	@Override
	public int compareTo(MenuOption other) {
		return priority-other.priority;
	}
	
}
