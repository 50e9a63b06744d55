package custom.utils;

import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A mutable 2D point. Identity matters (editors keep references to live points),
 * so equals/hashCode are not overridden.
 */
public class Point {
	
	public float x, y;
	
	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	public Point copy() {
		return new Point(x, y);
	}
	
	/**
	 * Maps this point through m in place.
	 */
	public void transform(Matrix m) {
		float[] pts = {x, y};
		m.mapPoints(pts);
		x = pts[0];
		y = pts[1];
	}
	
	/**
	 * Writes x then y as big-endian 4-byte floats.
	 */
	public void save(FileOutputStream fo) throws IOException {
		fo.write(ByteBuffer.allocate(4).putFloat(x).array());
		fo.write(ByteBuffer.allocate(4).putFloat(y).array());
	}
	
	/**
	 * Reads x then y through the 4-byte scratch buffer b (at position 0), leaving it rewound.
	 */
	public void load(InputStream buf, ByteBuffer b) throws IOException {
		x = readFloat(buf, b);
		y = readFloat(buf, b);
	}
	
	private static float readFloat(InputStream buf, ByteBuffer b) throws IOException {
		for(int i = 0; i < 4; i++) b.put((byte) buf.read());
		((Buffer) b).rewind();
		float f = b.getFloat();
		((Buffer) b).rewind();
		return f;
	}
	
	@Override
	public String toString() {
		return "Point(" + x + ", " + y + ")";
	}
	
}
