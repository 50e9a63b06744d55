package custom.utils;

/**
 * A mutable 3D point.
 */
public class Point3D {
	
	public float x, y, z;
	
}
