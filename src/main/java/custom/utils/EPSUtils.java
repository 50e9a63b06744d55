/*
 * Writes a list of drawing strokes out as a one-page EPS file, and reads EPS text back into a
 * single layer of strokes. Loading turns each text line into an EPSLine subclass, chosen by its
 * "%" comment prefix or by its trailing operator, and then replays the lines in file order through
 * convert. That replay drives one shared PathTracer, one PaintTracer, a stack of saved paths, and
 * the static current transform ctm with its own stack. Each stroke or fill line copies the current
 * path and paint into a new design Stroke, and buildLayers places all of them in one Layer. ctm
 * and ctmStack are reset at the start of each replay, but bounds keeps the value from the last
 * bounding-box line converted by any earlier load.
 */
package custom.utils;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.Time;

import com.dalvetec.design.Attributes;
import com.dalvetec.design.Camera;
import com.dalvetec.design.FileManager;
import com.dalvetec.design.Layer;
import com.dalvetec.design.PaintManager;
import com.dalvetec.design.PaintTracer;
import com.dalvetec.design.PathTracer;
import com.dalvetec.design.Style;
import com.dalvetec.design.brushes.StrictLine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * The nested Stroke class shares its simple name with com.dalvetec.design.Stroke, so the design
 * type is always written fully qualified here.
 */
public class EPSUtils {
	
	/**
	 * The header and DSC prefixes below play three parts. The writer emits them, parse matches
	 * them with startsWith, and the comment constructors pass them to String.split to cut off the
	 * prefix.
	 */
	private static final String EPS_HEADER = "%!PS-Adobe-3.0 EPSF-3.0";
	private static final String CREATOR_COMMENT = "%%Creator: ";
	private static final String TITLE_COMMENT = "%%Title: ";
	private static final String CREATION_DATE_COMMENT = "%%CreationDate: ";
	private static final String BOUNDING_BOX_COMMENT = "%%BoundingBox: ";
	private static final String PAGES_COMMENT = "%%Pages: ";
	private static final String PAGE_COMMENT = "%%Page: ";
	/**
	 * The operator names are written by write and test, matched by parse with endsWith, and used
	 * again by each constructor as the split separator that removes the operator and leaves its
	 * operands.
	 */
	public static final String NEW_PATH = "newpath";
	public static final String CLOSE_PATH = "closepath";
	public static final String MOVE_TO = "moveto";
	public static final String LINE_TO = "lineto";
	public static final String CURVE_TO = "curveto";
	public static final String R_MOVE_TO = "rmoveto";
	public static final String R_LINE_TO = "rlineto";
	public static final String R_CURVE_TO = "rcurveto";
	public static final String SET_LINE_WIDTH = "setlinewidth";
	public static final String SET_LINE_CAP = "setlinecap";
	public static final String SET_LINE_JOIN = "setlinejoin";
	public static final String SAVE_GRAPHICS_STATE = "save";
	public static final String RESTORE_GRAPHICS_STATE = "restore";
	public static final String SET_COLOR = "setrgbcolor";
	public static final String STROKE = "stroke";
	public static final String FILL = "fill";
	public static final String SCALE = "scale";
	public static final String TRANSLATE = "translate";
	public static final String SHOW_PAGE = "showpage";
	
	/**
	 * Set only by BoundingBoxComment.convert. While it is null, Stroke and Fill add their paths
	 * without mirroring them.
	 */
	private static Rect bounds;
	/**
	 * Current transform applied to every coordinate that MoveTo, LineTo and CurveTo read. Scale
	 * and Translate concatenate onto it, and save/restore copy it to and from ctmStack.
	 */
	private static Matrix ctm = new Matrix();
	/**
	 * Kept in step with the path stack in buildLayers: each save pushes one entry onto both stacks
	 * and each restore pops one entry from both.
	 */
	private static Stack<Matrix> ctmStack = new Stack<Matrix>();
	
	/**
	 * Wraps the output of every stroke's toEPS in one save/restore pair, between a fixed DSC
	 * header and the showpage and trailer lines. An IOException is printed and not passed to the
	 * caller.
	 */
	public static void write(String saveName, List<com.dalvetec.design.Stroke> strokes) {

		// Writing replaces any existing file with the same name in the folder that FileManager
		// resolves for "Extra".
		File file = new File(FileManager.getFilePath("Extra", saveName));

		try {
            FileWriter out = new FileWriter(file);
            
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyymmdd");
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            
            out.write(EPS_HEADER);
            out.write(System.getProperty("line.separator"));
            
            out.write(CREATOR_COMMENT + "Vector Sketchpad");
            out.write(System.getProperty("line.separator"));
            out.write(TITLE_COMMENT + saveName);
            out.write(System.getProperty("line.separator"));
            // Time.month is zero-based, so 1 is added; January is written as 01, and %02d pads the
            // month and day to two digits.
            out.write(CREATION_DATE_COMMENT + String.format(Locale.US, "%04d%02d%02d", now.year, now.month + 1, now.monthDay));
            out.write(System.getProperty("line.separator"));
            // The bounding box always starts at 0 0 and takes the current screen size. On load
            // this box becomes bounds, whose centre is the axis the paths are mirrored around.
            out.write(BOUNDING_BOX_COMMENT + "0" + " " + "0" + " " + Camera.screen_w + " " + Camera.screen_h);
            out.write(System.getProperty("line.separator"));
            out.write(PAGES_COMMENT + "1");	
            out.write(System.getProperty("line.separator"));
            
            out.write("%%Document-Fonts: Times-Roman");
            out.write(System.getProperty("line.separator"));
            out.write("%%LanguageLevel: 1");
            out.write(System.getProperty("line.separator"));
            
            out.write("%%EndComments");
            out.write(System.getProperty("line.separator"));
            
            out.write(PAGE_COMMENT + "1 1");
            out.write(System.getProperty("line.separator"));
            
            // The matching restore comes after all strokes. When the file is loaded,
            // SaveGraphicsState and RestoreGraphicsState push and pop the path and transform for
            // this pair.
            out.write(SAVE_GRAPHICS_STATE);
            out.write(System.getProperty("line.separator"));
            
            // For load to read the output back, each command a stroke writes must sit on its own
            // line with its operator last and no trailing spaces, because parse matches only the
            // line ending.
            for(com.dalvetec.design.Stroke stroke : strokes) {
            	stroke.toEPS(out);
            }
            
            out.write(RESTORE_GRAPHICS_STATE);
            out.write(System.getProperty("line.separator"));
            
            out.write(SHOW_PAGE);
            out.write(System.getProperty("line.separator"));
            
            out.write("%%Trailer");
            out.write(System.getProperty("line.separator"));
            out.write("%%EOF");
            out.write(System.getProperty("line.separator"));
            
            // The writer is flushed and closed only on this path; when a write throws, control
            // goes straight to the catch block.
            out.flush();
            out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Writes a fixed sample file: one straight line from 100,100 to 700,300, stroked with width 5
	 * in a set RGB colour, followed by showpage.
	 */
	public static void test() {
		
		File file = new File(FileManager.getFilePath("Extra", "test.eps"));
		
		try {
            FileWriter out = new FileWriter(file);
            
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyymmdd");
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            
            out.write(EPS_HEADER);
            out.write(System.getProperty("line.separator"));
            
            // Only the bare prefix is written here. When read back, CreatorComment gets no text
            // after it and keeps "Unknown".
            out.write(CREATOR_COMMENT);
            out.write(System.getProperty("line.separator"));
            out.write(TITLE_COMMENT + "test.eps");
            out.write(System.getProperty("line.separator"));
            out.write(System.getProperty("line.separator"));

            out.write(CREATION_DATE_COMMENT + String.format(Locale.US, "%04d%02d%02d", now.year, now.month + 1, now.monthDay));
            out.write(System.getProperty("line.separator"));
            out.write(BOUNDING_BOX_COMMENT + "0" + " " + "0" + " " + Camera.screen_w + " " + Camera.screen_h);
            out.write(System.getProperty("line.separator"));
            out.write(PAGES_COMMENT + "1");	
            out.write(System.getProperty("line.separator"));
            
            // No save/restore pair surrounds this sample, so loading it leaves both stacks empty.
            out.write(NEW_PATH);
            out.write(System.getProperty("line.separator"));
            out.write("100 100 moveto");
            out.write(System.getProperty("line.separator"));
            out.write("700 300 lineto");
            out.write(System.getProperty("line.separator"));
            out.write("0.8 0.2 0.5 setrgbcolor");
            out.write(System.getProperty("line.separator"));
            out.write("5 setlinewidth");
            out.write(System.getProperty("line.separator"));
            out.write("stroke");
            out.write(System.getProperty("line.separator"));
            
            out.write("showpage");
            out.write(System.getProperty("line.separator"));
            
            out.flush();
            out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing file makes the FileInputStream constructor throw, and that exception reaches the
	 * caller. Otherwise every line is parsed first, all of them are printed through Debugger, and
	 * only then are they replayed into layers.
	 */
	public static EPS load(String filename) throws IOException {
		List<EPSLine> lines = new LinkedList<EPSLine>();
		InputStream is = new FileInputStream(filename);
		try {
			if(is != null) {
				// InputStreamReader is built without a charset, so bytes are decoded with the
				// platform default.
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				boolean done = false;
				while(!done) {
					String line = br.readLine();
					if(line == null) {
						done = true;
						break;
					}
					// The list keeps file order, which convert depends on: a transform or colour
					// only affects the path commands that follow it.
					lines.add(parse(line));
				}
			}
		} finally {
			// Closing in finally releases the file even when reading throws.
			is.close();
		}
		
		Debugger.printBorder();
		for(EPSLine line : lines) {
			Debugger.print(line.toString());
		}
	
		EPS eps = new EPS();
		// Only layers is set on the returned EPS.
		eps.layers = buildLayers(lines);
		
		return eps;
	}

	/**
	 * Every convert call receives the same path, paint and stack objects, so the state one line
	 * leaves behind is what the next line sees. A stroke or fill line adds a new design Stroke to
	 * the list.
	 */
	private static List<Layer> buildLayers(List<EPSLine> lines) {
		Stack<PathTracer> stack = new Stack<PathTracer>();
		// The static transform and its stack would otherwise carry over from an earlier load.
		ctm.reset();
		ctmStack.clear();
		PathTracer path = new PathTracer();
		PaintTracer paint = new PaintTracer(1);
		List<com.dalvetec.design.Stroke> strokes = new LinkedList<com.dalvetec.design.Stroke>();
		
		// An unmatched restore makes Stack.pop throw EmptyStackException, which leaves buildLayers
		// and load without being caught.
		for(EPSLine line : lines) {
			line.convert(path, paint, stack, strokes);
		}

		List<Layer> layers = new LinkedList<Layer>();
		// All strokes go into one layer with index 0, in the order their stroke or fill lines
		// appeared.
		Layer layer = new Layer(0);
		for(com.dalvetec.design.Stroke stroke : strokes) {
			layer.add(stroke);
		}
		layers.add(layer);
		return layers;
	}

	/**
	 * Classifies one text line without trimming it. A line that has trailing spaces, is blank, or
	 * ends with an unknown word becomes UnsupportedLine, and its convert does nothing.
	 */
	private static EPSLine parse(String line) {
		// Comment lines are matched by prefix. "%%Pages: " and "%%Page: " differ at the letter
		// after "Page", so the order of those two tests does not matter. Other DSC lines such as
		// %%EndComments or %%Trailer become UnsupportedComment.
		if(line.startsWith("%")) {
			// The header starts with "%!" and not "%%", so no other prefix can match it first.
			if(line.startsWith(EPS_HEADER))
				return new HeaderComment(line);
			else if(line.startsWith(CREATOR_COMMENT))
				return new CreatorComment(line);
			else if(line.startsWith(CREATION_DATE_COMMENT))
				return new CreationDateComment(line);
			else if(line.startsWith(TITLE_COMMENT))
				return new TitleComment(line);
			else if(line.startsWith(PAGES_COMMENT))
				return new PagesComment(line);
			else if(line.startsWith(BOUNDING_BOX_COMMENT))
				return new BoundingBoxComment(line);
			else if(line.startsWith(PAGE_COMMENT))
				return new PageComment(line);
			else
				return new UnsupportedComment(line);
		} else {
			// relative operators end with the absolute ones, so they are checked first
			if(line.endsWith(NEW_PATH))
				return new NewPath();
			else if(line.endsWith(CLOSE_PATH))
				return new ClosePath();
			else if(line.endsWith(R_MOVE_TO))
				return new MoveTo(line, true);
			else if(line.endsWith(R_LINE_TO))
				return new LineTo(line, true);
			else if(line.endsWith(R_CURVE_TO))
				return new CurveTo(line, true);
			else if(line.endsWith(MOVE_TO))
				return new MoveTo(line, false);
			else if(line.endsWith(LINE_TO))
				return new LineTo(line, false);
			else if(line.endsWith(CURVE_TO))
				return new CurveTo(line, false);
			else if(line.endsWith(SET_LINE_WIDTH))
				return new SetLineWidth(line);
			else if(line.endsWith(SET_LINE_CAP))
				return new SetLineCap(line);
			else if(line.endsWith(SET_LINE_JOIN))
				return new SetLineJoin(line);
			else if(line.endsWith(SAVE_GRAPHICS_STATE))
				return new SaveGraphicsState();
			else if(line.endsWith(RESTORE_GRAPHICS_STATE))
				return new RestoreGraphicsState();
			else if(line.endsWith(SET_COLOR))
				return new SetRGBColor(line);
			else if(line.endsWith(STROKE))
				return new Stroke();
			else if(line.endsWith(FILL))
				return new Fill();
			else if(line.endsWith(SCALE))
				return new Scale(line);
			else if(line.endsWith(TRANSLATE))
				return new Translate(line);
			else if(line.endsWith(SHOW_PAGE))
				return new ShowPage();
			else
				return new UnsupportedLine(line);
		}
	}
	
	// mirrors y around the middle of the screen
	public static float flip(float y) {
		// With a screen height of 1000, y 100 becomes 500 - (100 - 500) = 900, and y 500 maps to
		// itself.
		return (Camera.screen_h / 2) - (y - (Camera.screen_h / 2));
	}
	
	/**
	 * Base type for one parsed line. The constructor reads the operands from the text, convert
	 * replays the line against the shared state, and toString gives the text that load prints for
	 * debugging.
	 */
	private abstract static class EPSLine {
		
		/**
		 * Set by a constructor when operands are missing or fail to parse. Most toString methods
		 * report it, but no convert method reads it.
		 */
		boolean error = false;
		
		/**
		 * path, paint and stack are the objects that buildLayers shares across all lines. Only
		 * Stroke and Fill add to strokes.
		 */
		public abstract void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes);
		public abstract String toString();
		
	}
	
	/**
	 * Closes the current subpath in the shared path.
	 */
	private static class ClosePath extends EPSLine {
		
		public ClosePath() {
		}
		
		@Override
		public String toString() {
			return CLOSE_PATH;
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
			path.close();
		}
		
	}

	/**
	 * Keeps the raw header line only for the debug print; replaying it changes nothing.
	 */
	private static class HeaderComment extends EPSLine {
		
		String header;
		
		public HeaderComment(String line) {
			this.header = line;
		}
		
		@Override
		public String toString() {
			return header;
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
		}
		
	}

	/**
	 * The creator text is kept for printing only and does not affect the result.
	 */
	private static class CreatorComment extends EPSLine {
		
		private String creator = "Unknown";
		
		public CreatorComment(String line) {

			// Splitting "%%Creator: Vector Sketchpad" on the prefix gives "" and "Vector
			// Sketchpad", so parts[1] is the name. When nothing follows the prefix, Java drops the
			// trailing empty strings, the array has at most one element, and "Unknown" stays.
			String[] parts = line.split(CREATOR_COMMENT);
			if(parts.length > 1)
				creator = parts[1].trim();
		}
		
		@Override
		public String toString() {
			return CREATOR_COMMENT + creator;
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
		}
		
	}
	
	/**
	 * Same prefix-split as CreatorComment. The date is kept as text and never parsed.
	 */
	private static class CreationDateComment extends EPSLine {
		
		private String date = "Unknown";
		
		public CreationDateComment(String line) {

			String[] parts = line.split(CREATION_DATE_COMMENT);
			if(parts.length > 1)
				date = parts[1].trim();
		}
		
		@Override
		public String toString() {
			return CREATION_DATE_COMMENT + date;
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
		}
		
	}

	/**
	 * Same prefix-split as CreatorComment. The title is trimmed, so trailing spaces are dropped.
	 */
	private static class TitleComment extends EPSLine {
		
		private String title = "Unknown";
		
		public TitleComment(String line) {

			String[] parts = line.split(TITLE_COMMENT);
			if(parts.length > 1)
				title = parts[1].trim();
		}
		
		@Override
		public String toString() {
			return TITLE_COMMENT + title;
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
		}
		
	}

	/**
	 * Holds any "%" line that has no matching prefix, so it can be shown in the debug print.
	 */
	private static class UnsupportedComment extends EPSLine {
		
		private String string;
		
		public UnsupportedComment(String line) {
			string = line;
		}
		
		@Override
		public String toString() {
			return "UNSUPPORTED COMMENT: " + string;
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
		}
		
	}
	
	/**
	 * Reads the four numbers as floats and truncates them to ints, so "0 0 612.5 792" gives
	 * Rect(0, 0, 612, 792). Fewer than four numbers sets error.
	 */
	private static class BoundingBoxComment extends EPSLine {
		
		Rect rect = new Rect();
		
		public BoundingBoxComment(String line) {

			String[] parts = line.split(BOUNDING_BOX_COMMENT);
			if(parts.length > 1) {
				// The tokens are split on single spaces, so two spaces in a row produce an empty
				// token, which fails to parse.
				String[] parts2 = parts[1].trim().split(" ");
				if(parts2.length > 3) {
					String ls = parts2[0].trim();
					String ts = parts2[1].trim();
					String rs = parts2[2].trim();
					String bs = parts2[3].trim();
					
					try {
						float l = Float.parseFloat(ls);
						float t = Float.parseFloat(ts);
						float r = Float.parseFloat(rs);
						float b = Float.parseFloat(bs);
						rect = new Rect((int)l, (int)t, (int)r, (int)b);
					} catch(Exception e) {
					}
				} else {
					error = true;
				}
			}
		}
		
		@Override
		public String toString() {
			if(error) {
				return "!ERROR PARSING BOUNDING BOX COMMENT!";
			} else {
				return BOUNDING_BOX_COMMENT + rect.left + " " + rect.top + " " + rect.right + " " + rect.bottom;
			}
		}
		
		/**
		 * Copies the box into the shared static bounds, creating it on first use. The stroke and
		 * fill lines that come after it use its centre as the mirror axis.
		 */
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
			if(bounds == null)
				bounds = new Rect();
			bounds.set(rect);
		}
		
	}
	
	/**
	 * The page count is parsed and printed but does not change the result.
	 */
	private static class PagesComment extends EPSLine {
		
		int pages;
		
		public PagesComment(String line) {

			String[] parts = line.split(PAGES_COMMENT);
			if(parts.length > 1) {
				String pagesString = parts[1].trim();
				
				try {
					pages = Integer.parseInt(pagesString);
				} catch(Exception e) {
					error = true;
				}
			} else {
				error = true;
			}
		}
		
		@Override
		public String toString() {
			return PAGES_COMMENT + pages;
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
		}
		
	}
	
	private static class PageComment extends EPSLine {
		
		int index;
		
		public PageComment(String line) {

			// The two numbers after the prefix are parsed only to check them; a missing or
			// non-integer number sets error.
			String[] parts = line.split(PAGE_COMMENT);
			if(parts.length > 1) {
				String[] parts2 = parts[1].trim().split(" ");
				if(parts2.length > 1) {
					String a = parts2[0].trim();
					String b = parts2[1].trim();
					
					try {
						Integer.parseInt(a);
						Integer.parseInt(b);
					} catch(Exception e) {
						error = true;
					}
				} else {
					error = true;
				}
			} else {
				error = true;
			}
		}
		
		@Override
		public String toString() {
			if(error) {
				return "!ERROR PARSING PAGE COMMENT!";
			} else {
				return PAGE_COMMENT + index;
			}
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
		}
		
	}

	/**
	 * Catch-all for any line parse cannot classify. Because convert does nothing, unknown
	 * operators are skipped, and the lines around them still apply.
	 */
	private static class UnsupportedLine extends EPSLine {
		
		String string;
		
		public UnsupportedLine(String line) {
			this.string = line;
		}
		
		@Override
		public String toString() {
			return "UNSUPPORTED LINE: " + string;
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
		}
		
	}

	/**
	 * Pushes copies, not references, so later edits to the live path or ctm leave the saved state
	 * unchanged.
	 */
	private static class SaveGraphicsState extends EPSLine {
		
		public SaveGraphicsState() {
		}
		
		@Override
		public String toString() {
			return SAVE_GRAPHICS_STATE;
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
			// Only the path and the transform are saved. Colour, width, cap and join changes made
			// between save and restore stay in effect after the restore.
			PathTracer previousPath = new PathTracer();
			previousPath.set(path);
			stack.push(previousPath);
			ctmStack.push(new Matrix(ctm));
		}
		
	}

	/**
	 * Pops from both stacks, overwriting the live path with the path saved at the matching save
	 * and putting back the transform saved there.
	 */
	private static class RestoreGraphicsState extends EPSLine {
		
		public RestoreGraphicsState() {
		}
		
		@Override
		public String toString() {
			return RESTORE_GRAPHICS_STATE;
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
			PathTracer previousPath = stack.pop();
			path.set(previousPath);
			ctm.set(ctmStack.pop());
		}
		
	}

	/**
	 * Handles both moveto and rmoveto. Splitting "3 4 rmoveto" on "moveto" leaves "3 4 r";
	 * splitting that on spaces gives 3, 4 and "r", and only the first two tokens are read.
	 */
	private static class MoveTo extends EPSLine {
		
		public float x, y;
		boolean isRelative;
		
		public MoveTo(String line, boolean relative) {

			String[] parts = line.split(MOVE_TO);
			// Debug output written for every moveto line while parsing.
			Debugger.print("parts = " + parts.length);
			if(parts.length > 0) {
				String[] parts2 = parts[0].trim().split(" ");
				Debugger.print("parts2 = " + parts2.length);
				if(parts2.length > 1) {
					String xs = parts2[0].trim();
					String ys = parts2[1].trim();
					Debugger.print("move x = " + xs);
					Debugger.print("move y = " + ys);
					try {
						x = Float.parseFloat(xs);
						y = Float.parseFloat(ys);
					} catch(Exception e) {
						error = true;
					}
				} else {
					error = true;
				}
			} else {
				error = true;
			}
		
			this.isRelative = relative;
		}
		
		@Override
		public String toString() {
			if(error) {
				return "!ERROR PARSING MOVE TO!";
			} else if(isRelative) {
				return x + " " + y + " " + R_MOVE_TO;
			} else {
				return x + " " + y + " " + MOVE_TO;
			}
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
			// The point goes through the current transform before it reaches the path, so Scale
			// and Translate lines earlier in the file take effect here.
			float[] p = {x, y};
			if(isRelative) {
				// mapVectors ignores the translation part of ctm. After "10 20 translate", "5 5
				// rmoveto" still moves by 5,5, while "5 5 moveto" goes to 15,25.
				ctm.mapVectors(p);
				path.rMoveTo(p[0], p[1]);
			} else {
				ctm.mapPoints(p);
				path.moveTo(p[0], p[1]);
			}
		}
		
	}
	
	/**
	 * Same parsing and mapping as MoveTo, for lineto and rlineto.
	 */
	private static class LineTo extends EPSLine {
		
		public float x, y;
		boolean isRelative;
		
		public LineTo(String line, boolean relative) {

			String[] parts = line.split(LINE_TO);
			if(parts.length > 0) {
				String[] parts2 = parts[0].trim().split(" ");
				if(parts2.length > 1) {
					String xs = parts2[0].trim();
					String ys = parts2[1].trim();
					
					try {
						x = Float.parseFloat(xs);
						y = Float.parseFloat(ys);
					} catch(Exception e) {
						error = true;
					}
				} else {
					error = true;
				}
			} else {
				error = true;
			}
		
			this.isRelative = relative;
		}
		
		@Override
		public String toString() {
			if(error) {
				return "!ERROR PARSING LINE TO!";
			} else if(isRelative) {
				return x + " " + y + " " + R_LINE_TO;
			} else {
				return x + " " + y + " " + LINE_TO;
			}
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
			float[] p = {x, y};
			if(isRelative) {
				ctm.mapVectors(p);
				path.rLineTo(p[0], p[1]);
			} else {
				ctm.mapPoints(p);
				path.lineTo(p[0], p[1]);
			}
		}
		
	}
	
	/**
	 * Reads six numbers: the first control point, the second control point and the end point, in
	 * that order. For rcurveto, all three are offsets from the current point.
	 */
	private static class CurveTo extends EPSLine {
		
		public float x1, y1, x2, y2, x3, y3;
		boolean isRelative;
		
		public CurveTo(String line, boolean relative) {

			String[] parts = line.split(CURVE_TO);
			if(parts.length > 0) {
				String[] parts2 = parts[0].trim().split(" ");
				// At least six space-separated tokens must come before the operator; any extra
				// tokens after them are ignored.
				if(parts2.length > 5) {
					String x1s = parts2[0].trim();
					String y1s = parts2[1].trim();
					String x2s = parts2[2].trim();
					String y2s = parts2[3].trim();
					String x3s = parts2[4].trim();
					String y3s = parts2[5].trim();
					
					try {
						x1 = Float.parseFloat(x1s);
						y1 = Float.parseFloat(y1s);
						x2 = Float.parseFloat(x2s);
						y2 = Float.parseFloat(y2s);
						x3 = Float.parseFloat(x3s);
						y3 = Float.parseFloat(y3s);
					} catch(Exception e) {
						error = true;
					}
				} else {
					error = true;
				}
			} else {
				error = true;
			}
		
			this.isRelative = relative;
		}
		
		@Override
		public String toString() {
			if(error) {
				return "!ERROR PARSING CURVE TO!";
			} else if(isRelative) {
				return x1 + " " + y1 + " " + x2 + " " + y2 + " " + x3 + " " + y3 + " " + R_CURVE_TO;
			} else {
				return x1 + " " + y1 + " " + x2 + " " + y2 + " " + x3 + " " + y3 + " " + CURVE_TO;
			}
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
			// All three points are mapped together. For the relative form, mapVectors applies only
			// ctm's scale part and drops the translation.
			float[] p = {x1, y1, x2, y2, x3, y3};
			if(isRelative) {
				ctm.mapVectors(p);
				path.rCubicTo(p[0], p[1], p[2], p[3], p[4], p[5]);
			} else {
				ctm.mapPoints(p);
				path.cubicTo(p[0], p[1], p[2], p[3], p[4], p[5]);
			}
		}
		
	}

	/**
	 * Stores the width as written. No entry in ctm is applied to it.
	 */
	private static class SetLineWidth extends EPSLine {
		
		private float width = 1;
		
		public SetLineWidth(String line) {

			// "3 setlinewidth" splits into "3 ", which trims to 3. If the number does not parse,
			// width keeps the default of 1 and error is set.
			String[] parts = line.split(SET_LINE_WIDTH);
			if(parts.length > 0) {
				String ss = parts[0].trim();
				
				try {
					width = Float.parseFloat(ss);
				} catch(Exception e) {
					error = true;
				}
			} else {
				error = true;
			}
		}
		
		@Override
		public String toString() {
			if(error) {
				return "!ERROR PARSING SET LINE WIDTH!";
			} else {
				return width + " " + SET_LINE_WIDTH;
			}
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
			paint.setStrokeWidth(width);
		}
		
	}

	/**
	 * The cap number is passed on unchanged to PaintManager.getCap.
	 */
	private static class SetLineCap extends EPSLine {
		
		int cap = 1;
		
		public SetLineCap(String line) {

			String[] parts = line.split(SET_LINE_CAP);
			if(parts.length > 0) {
				String ss = parts[0].trim();
				
				try {
					cap = Integer.parseInt(ss);
				} catch(Exception e) {
					error = true;
				}
			} else {
				error = true;
			}
		}
		
		@Override
		public String toString() {
			if(error) {
				return "!ERROR PARSING SET LINE CAP!";
			} else {
				return cap + " " + SET_LINE_CAP;
			}
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
			paint.setStrokeCap(PaintManager.getCap(cap));
		}
		
	}

	/**
	 * The default of 1 is kept when the number does not parse.
	 */
	private static class SetLineJoin extends EPSLine {
		
		int join = 1;
		
		public SetLineJoin(String line) {

			String[] parts = line.split(SET_LINE_JOIN);
			if(parts.length > 0) {
				String ss = parts[0].trim();
				
				try {
					// PostScript's join number (0 miter, 1 round, 2 bevel), with 1 kept on a
					// parse failure.
					join = Integer.parseInt(ss);
				} catch(Exception e) {
					error = true;
				}
			} else {
				error = true;
			}
		}
		
		@Override
		public String toString() {
			if(error) {
				return "!ERROR PARSING SET LINE JOIN!";
			} else {
				return join + " " + SET_LINE_JOIN;
			}
		}
		
		/**
		 * (join + 1) % 3 turns PostScript 0 (miter) into 1, 1 (round) into 2, and 2 (bevel) into
		 * 0, which are the matching app codes.
		 */
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
			// PaintManager.getJoin takes the app's codes: 0 bevel, 1 miter, 2 round.
			paint.setStrokeJoin(PaintManager.getJoin((join + 1) % 3));
		}
		
	}

	/**
	 * Colour components are expected in the 0 to 1 range that setrgbcolor uses.
	 */
	private static class SetRGBColor extends EPSLine {
		
		public float r, g, b;
		
		public SetRGBColor(String line) {

			String[] parts = line.split(SET_COLOR);
			if(parts.length > 0) {
				String[] parts2 = parts[0].trim().split(" ");
				if(parts2.length > 2) {
					String rs = parts2[0].trim();
					String gs = parts2[1].trim();
					String bs = parts2[2].trim();
					
					try {
						r = Float.parseFloat(rs);
						g = Float.parseFloat(gs);
						b = Float.parseFloat(bs);
					} catch(Exception e) {
						error = true;
					}
				} else {
					error = true;
				}
			} else {
				error = true;
			}
		}
		
		@Override
		public String toString() {
			if(error) {
				return "!ERROR PARSING SET RGB COLOR!";
			} else {
				return r + " " + g + " " + b + " " + SET_COLOR;
			}
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
			// Each component is scaled to 0 to 255 and truncated, so 0.8 0.2 0.5 becomes 204, 51,
			// 127.
			paint.setColor(Color.rgb((int)(r * 255), (int)(g * 255), (int)(b * 255)));
		}
		
	}
	
	/**
	 * Paints the current path with the current paint, adds the result to strokes, and leaves the
	 * live path empty for the next commands.
	 */
	private static class Stroke extends EPSLine {
		
		public Stroke() {
		}
		
		@Override
		public String toString() {
			return STROKE;
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
			// The style is set on the shared paint, and the Style is built from it when this line
			// is reached, so colour or width changes later in the file come after this point.
			paint.setStyle(Paint.Style.STROKE);
			Style style = new Style(paint);
			Attributes attrs = new Attributes();
			
			PathTracer temp = new PathTracer();
			// The mirror is applied to a copy. The live path is cleared after painting, as
			// PostScript does.
			temp.set(path);
			path.reset();
			
			// EPS y axis points up, so mirror around the bounding box center
			if(bounds != null) {
				Matrix matrix = new Matrix();
				// Scaling y by -1 around the box centre maps y to 2*centerY - y; with bounds 0 0
				// 612 792 the centre y is 396, so y 100 becomes 692.
				matrix.setScale(1, -1, bounds.centerX(), bounds.centerY());
				temp.transform(matrix);
			}
			
			attrs.path.set(temp);
			attrs.style.set(style);
			// Every painted path is added with a StrictLine brush built from this style; only the
			// paint style tells strokes and fills apart.
			strokes.add(new com.dalvetec.design.Stroke(new StrictLine(style, true), attrs));
		}
		
	}

	/**
	 * Same steps as Stroke, but the paint style is set to FILL, so the same path data produces a
	 * filled shape.
	 */
	private static class Fill extends EPSLine {
		
		public Fill() {
		}
		
		@Override
		public String toString() {
			return FILL;
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
			paint.setStyle(Paint.Style.FILL);
			Style style = new Style(paint);
			Attributes attrs = new Attributes();
			
			PathTracer temp = new PathTracer();
			temp.set(path);
			path.reset();
			
			if(bounds != null) {
				Matrix matrix = new Matrix();
				matrix.setScale(1, -1, bounds.centerX(), bounds.centerY());
				temp.transform(matrix);
			}
			
			attrs.path.set(temp);
			attrs.style.set(style);
			strokes.add(new com.dalvetec.design.Stroke(new StrictLine(style, true), attrs));
		}
		
	}

	/**
	 * Clears only the path; paint settings and ctm stay as they are.
	 */
	private static class NewPath extends EPSLine {
		
		public NewPath() {
		}
		
		@Override
		public String toString() {
			return NEW_PATH;
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
			path.reset();
		}
		
	}
	
	/**
	 * Both factors must be given, as in "2 3 scale". When parsing fails, the factors stay at 1, so
	 * this line leaves ctm unchanged.
	 */
	private static class Scale extends EPSLine {
		
		private float scaleX = 1, scaleY = 1;
		
		public Scale(String line) {

			String[] parts = line.split(SCALE);
			if(parts.length > 0) {
				String[] parts2 = parts[0].trim().split(" ");
				if(parts2.length > 1) {
					String xs = parts2[0].trim();
					String ys = parts2[1].trim();
					
					try {
						scaleX = Float.parseFloat(xs);
						scaleY = Float.parseFloat(ys);
					} catch(Exception e) {
						error = true;
					}
				} else {
					error = true;
				}
			} else {
				error = true;
			}
		}
		
		@Override
		public String toString() {
			if(error) {
				return "!ERROR PARSING SCALE!";
			} else {
				return scaleX + " " + scaleY + " " + SCALE;
			}
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
			Matrix matrix = new Matrix();
			// The scale is added to the current transform, which maps the coordinates read after
			// this line.
			matrix.setScale(scaleX, scaleY);
			// preConcat makes the new step act on coordinates before the transform already in ctm.
			// After "2 2 scale" then "10 10 translate", point 1,1 is first moved to 11,11 and then
			// scaled to 22,22.
			ctm.preConcat(matrix);
		}
		
	}

	/**
	 * tx and ty stay 0 when parsing fails, so the line then adds no offset.
	 */
	private static class Translate extends EPSLine {
		
		float tx, ty;
		
		public Translate(String line) {

			String[] parts = line.split(TRANSLATE);
			if(parts.length > 0) {
				String[] parts2 = parts[0].trim().split(" ");
				if(parts2.length > 1) {
					String xs = parts2[0].trim();
					String ys = parts2[1].trim();
					
					try {
						tx = Float.parseFloat(xs);
						ty = Float.parseFloat(ys);
					} catch(Exception e) {
						error = true;
					}
				} else {
					error = true;
				}
			} else {
				error = true;
			}
		}
		
		@Override
		public String toString() {
			if(error) {
				return "!ERROR PARSING TRANSLATE!";
			} else {
				return tx + " " + ty + " " + TRANSLATE;
			}
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
			Matrix matrix = new Matrix();
			// Like Scale, this is added to the current transform, which maps the coordinates read
			// after this line.
			matrix.setTranslate(tx, ty);
			ctm.preConcat(matrix);
		}
		
	}
	
	/**
	 * Has no effect on the result, which holds a single page whether or not showpage appears.
	 */
	private static class ShowPage extends EPSLine {
		
		public ShowPage() {
		}
		
		@Override
		public String toString() {
			return SHOW_PAGE;
		}
		
		@Override
		public void convert(PathTracer path, PaintTracer paint, Stack<PathTracer> stack, List<com.dalvetec.design.Stroke> strokes) {
		}
		
	}

}
