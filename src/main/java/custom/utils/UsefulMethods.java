package custom.utils;

public class UsefulMethods {
	
	public static float dist(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}
	
	/**
	 * Scales oldB by newA/oldA in integer math, e.g. a height for a new width.
	 */
	public static int getAdjustedValue(int oldA, int newA, int oldB) {
		return (newA * oldB) / oldA;
	}
	
	/**
	 * Uniform in [low, high).
	 */
	public static double rand(float low, float high) {
		return (low + (Math.random() * (high - low)));
	}
	
}
