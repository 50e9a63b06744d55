package custom.utils;

/**
 * Thrown by SVGParser when the input is not a readable SVG document. Unchecked, so callers catch
 * it only where they want to.
 */
public class SVGParseException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	public SVGParseException(String message) {
		super(message);
	}
	
	public SVGParseException(Throwable cause) {
		super(cause);
	}
	
}
