/*
 * Holds a list of points and a single point, with no behaviour of its own.
 */
package com.dalvetec.design;

import custom.utils.Point;

import java.util.LinkedList;
import java.util.List;

public class Skeleton {
	
	List<Point> points = new LinkedList<Point>();
	
	Point point;
	
}
