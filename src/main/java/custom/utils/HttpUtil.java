package custom.utils;

/**
 * Pieces of a multipart/form-data request body.
 */
public class HttpUtil {
	
	/**
	 * One text part: the boundary line, its Content-Disposition header, a blank line and the
	 * value, each line ended by CRLF. The parts that follow start with their own boundary line.
	 */
	public static String getRequestParameter(String boundary, String name, String value) {
		return "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"" + name + "\"\r\n"
				+ "\r\n"
				+ value + "\r\n";
	}
	
}
