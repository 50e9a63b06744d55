/*
 * Groups strokes under an integer id and moves them between memory and several forms. These are a
 * line-based text form (GROUP/STROKE/END-GROUP), a string form split on unquoted 's', big-endian
 * binary streams, a per-list ".strokes" file under the project directory, and SVG. Each method
 * writes or reads the list header here and hands every stroke to the matching Stroke method, so
 * each reader must take back exactly what its writer produced, in the same order. The binary
 * readers build each int or float from four bytes in a 4-byte ByteBuffer.
 */
package com.dalvetec.design;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.dalvetec.design.brushes.Brush;
import com.dalvetec.id.DesignMain;

import custom.utils.Debugger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class StrokeList {
	
	/**
	 * The constructor replaces this initial list with the one passed in, which is used directly
	 * rather than copied.
	 */
	public List<Stroke> strokes = new LinkedList<Stroke>();
	public int id = 0;
	/**
	 * Written as the first int of a .strokes file. load(dir, fileName) reads it back but only
	 * prints it.
	 */
	private static final int VERSION = 0;
	
	public static int strokeId = 0;
	
	public StrokeList(List<Stroke> strokes){
		this.strokes = strokes;
	}
	
	/**
	 * An idString such as "GROUP: 7 x" sets id to 7. A missing or non-numeric id leaves id
	 * unchanged. Lines are then read until "END-GROUP" or end of stream; each line starting
	 * "STROKE: " makes a stroke whose load reads on from br, and other lines are ignored.
	 */
	public void load(String idString, BufferedReader br) throws IOException{
		String line;
		String[] split = idString.split("GROUP: ");
		if(split.length > 1){
			split = split[1].trim().split(" ");
			if(split.length > 0){
				String sid = split[0].trim();
				try{
					id = Integer.parseInt(sid);
				}catch(Exception ex){}
			}
		}
		boolean done = false;
		while(!done && (line = br.readLine()) != null){
			if(line.startsWith("END-GROUP")){
				done = true;
			}else{
				if(line.startsWith("STROKE: ")){
					Stroke stroke = new Stroke(null, new Attributes());
					stroke.load(line, br);
					strokes.add(stroke);
				}
			}
		}
	}
	
	/**
	 * Writes "S" and the id digits with no separator; every stroke's text follows straight after
	 * from Stroke.save.
	 */
	public void save(BufferedWriter buf) throws IOException{
		buf.write("S");
		buf.write(Integer.toString(id));
		for(Stroke s : strokes){
			s.save(buf);
		}
	}
	
	/**
	 * Splits at each lowercase 's' outside double quotes, and each '"' toggles the quoted state.
	 * The first piece is the id and each later piece is a stroke: "12sAsB" gives ["12","A","B"],
	 * id 12 and two strokes. A non-numeric first piece makes parseInt throw NumberFormatException.
	 */
	public static StrokeList createFromString(String line){
		List<Stroke> output = new LinkedList<Stroke>();
		int id = 0;
		char[] c = line.toCharArray();
		List<String> split = new LinkedList<String>();
		int start = 0;
		int pos = 0;
		boolean skipChar = false;
		for(char d: c){
			pos++;
			if(d == '"'){
				if(skipChar){
					skipChar = false;
				}else{
					skipChar = true;
				}
			}else if(d == 's' && skipChar == false){
				String part = line.substring(start, pos-1);
				split.add(part);
				start = pos;
			}
		}
		// Adds the text after the last split, which is an empty string when the line ends in 's'.
		split.add(line.substring(start, pos));
		id = Integer.parseInt(split.get(0));
		for(int i=1; i<split.size(); i++){
			Stroke s2 = Stroke.createFromString(split.get(i));
			
			if(s2 != null && s2.brush != null){
				// an eraser stroke is followed by the stroke holding its brush
				if(s2.brush.type == -3){
					// The following piece is used up here and is not added as a stroke of its own.
					// A null from Stroke.createFromString is still added to output.
					i++;
					Stroke eraseStroke = Stroke.createFromString(split.get(i));
					s2.attributes.brush = eraseStroke.brush;
					s2.attributes.style = StyleManager.getEraseStyle();
				}
			}
			output.add(s2);

		}
		StrokeList strokeList = new StrokeList(output);
		strokeList.id = id;
		return strokeList;
	}
	
	/**
	 * Passes each stroke through Camera.applyMatrixToStroke with true, then writes the result
	 * tagged with this list's id. Nothing is written for an empty list.
	 */
	public void toSVG(BufferedWriter buf) throws IOException{
		if(!strokes.isEmpty()){
			Brush previous = strokes.get(0).brush;
			for(Stroke s : strokes){
				Stroke str = Camera.applyMatrixToStroke(s, true);
				
				str.toSVG(id, buf);
			}			
		}
	}
	
	public void transform(Matrix matrix){
		for(Stroke stroke : strokes){
			stroke.transform(matrix);
		}
	}
	
	/**
	 * Writes the id and the stroke count as 4-byte big-endian ints, then each stroke's binary
	 * form, which load(InputStream, ByteBuffer) reads back.
	 */
	public void save(FileOutputStream fo) throws IOException{
		fo.write(ByteBuffer.allocate(4).putInt(id).array());
		fo.write(ByteBuffer.allocate(4).putInt(strokes.size()).array());
		for(Stroke s : strokes){
			s.save(fo);
		}
	}
	
	/**
	 * wrapped needs at least 4 bytes and must start at position 0. Only the first byte of each
	 * field is checked for end of stream; a later read of -1 becomes byte 0xFF. The id read here
	 * is only logged and this.id is not set. Strokes are appended to the existing list.
	 */
	public void load(InputStream buf, ByteBuffer wrapped) throws IOException {
		int max;
		max = buf.read();wrapped.put((byte)max);
		if(max != -1){
			for(int i=1; i<4; i++) wrapped.put((byte)buf.read());
			wrapped.rewind();
			int id = wrapped.getInt();
			wrapped.rewind();
			Debugger.print("List Id = " + id);

			max = buf.read();wrapped.put((byte)max);
			if(max != -1){
				for(int i=1; i<4; i++) wrapped.put((byte)buf.read());
				wrapped.rewind();
				int size = wrapped.getInt();
				wrapped.rewind();
				Debugger.print("Strokes = " + size);
				
				for(int i=0; i<size; i++){
					Stroke stroke = new Stroke(null, null);
					stroke.load(buf, wrapped);
					strokes.add(stroke);
				}
			}
		}
	}
	
	synchronized public void populateSwatch(Swatch swatch){
		synchronized(strokes){
			for(Stroke s : strokes){
				s.populateSwatch(swatch);
			}
		}
	}
	
	/**
	 * Forwards both colours to every stroke under the list's lock. Unlike populateSwatch, it does
	 * not also lock this object.
	 */
	public void replaceAllColors(int prev, int nextColor){
		synchronized(strokes){
			for(Stroke s : strokes){
				s.replaceAllColors(prev, nextColor);
			}
		}
	}

	/**
	 * Writes VERSION, the union of the stroke bounds as left, top, right and bottom floats (all 0
	 * for no strokes), the count and then the strokes. This is the layout load(dir, fileName)
	 * reads. Nothing is written when FileManager returns null, and finally closes the stream even
	 * when a write throws.
	 */
	public void save(String dir, String fileName) throws IOException{
		FileOutputStream fo = FileManager.getFileOutputStream(FileManager.DESIGN_PROJECTS + File.separator + dir, fileName + ".strokes");
		if(fo != null){
			try{
			fo.write(ByteBuffer.allocate(4).putInt(VERSION).array());
			RectF bounds = new RectF();
			for(Stroke stroke : strokes){
				bounds.union(stroke.getBounds());
			}
			fo.write(ByteBuffer.allocate(4).putFloat(bounds.left).array());
			fo.write(ByteBuffer.allocate(4).putFloat(bounds.top).array());
			fo.write(ByteBuffer.allocate(4).putFloat(bounds.right).array());
			fo.write(ByteBuffer.allocate(4).putFloat(bounds.bottom).array());


			fo.write(ByteBuffer.allocate(4).putInt(strokes.size()).array());
			for(Stroke s : strokes){
				s.save(fo);
			}
			fo.flush();
			}finally{
			fo.close();
			}
		}
	}
	
	/**
	 * Returns an empty list when dir or fileName is null or no stream is returned. ".strokes" is
	 * appended unless the name already ends with it. Fields are read in save's order, and the
	 * method stops early, returning what it has, if the stream ends at the start of a field.
	 * Version and bounds are only printed, and id stays 0 for softLoad to set.
	 */
	public static StrokeList load(String dir, String fileName) throws IOException{
		StrokeList strokes = new StrokeList(new LinkedList<Stroke>());
		if(dir == null || fileName == null) return strokes;
		FileInputStream fileIn = FileManager.getFileInputStream(FileManager.DESIGN_PROJECTS + File.separator + dir, fileName + (fileName.endsWith(".strokes") ? "" : ".strokes"));
		if(fileIn != null){
			BufferedInputStream buf = new BufferedInputStream(fileIn);
			try{
			fileIn.getChannel().size();
			int max;
			int versionNumber = 0;
		
			ByteBuffer wrapped = ByteBuffer.wrap(new byte[4]);
		
			max = buf.read();wrapped.put((byte)max);
			if(max != -1){
				for(int i=1; i<4; i++) wrapped.put((byte)buf.read());
				wrapped.rewind();
				versionNumber = wrapped.getInt();
				wrapped.rewind();
				Debugger.print("version = " + versionNumber);

				wrapped = ByteBuffer.wrap(new byte[4]);
				max = buf.read();wrapped.put((byte)max);
				if(max != -1){
					for(int i=1; i<4; i++) wrapped.put((byte)buf.read());
					wrapped.rewind();
					float left = wrapped.getFloat();
					wrapped.rewind();
					Debugger.print("left = " + left);

					wrapped = ByteBuffer.wrap(new byte[4]);
					max = buf.read();wrapped.put((byte)max);
					if(max != -1){
						for(int i=1; i<4; i++) wrapped.put((byte)buf.read());
						wrapped.rewind();
						float top = wrapped.getFloat();
						wrapped.rewind();
						Debugger.print("top = " + top);

						wrapped = ByteBuffer.wrap(new byte[4]);
						max = buf.read();wrapped.put((byte)max);
						if(max != -1){
							for(int i=1; i<4; i++) wrapped.put((byte)buf.read());
							wrapped.rewind();
							float right = wrapped.getFloat();
							wrapped.rewind();
							Debugger.print("right = " + right);

							wrapped = ByteBuffer.wrap(new byte[4]);
							max = buf.read();wrapped.put((byte)max);
							if(max != -1){
								for(int i=1; i<4; i++) wrapped.put((byte)buf.read());
								wrapped.rewind();
								float bottom = wrapped.getFloat();
								wrapped.rewind();
								Debugger.print("bottom = " + bottom);

								wrapped = ByteBuffer.wrap(new byte[4]);
								max = buf.read();wrapped.put((byte)max);
								if(max != -1){
									for(int i=1; i<4; i++) wrapped.put((byte)buf.read());
									wrapped.rewind();
									int size = wrapped.getInt();
									wrapped.rewind();
									Debugger.print("Number of Strokes = " + size);
									
									for(int i=0; i<size; i++){
										Stroke stroke = new Stroke(null, null);
										stroke.load(buf, wrapped);
										strokes.strokes.add(stroke);
									}
								}
							}
						}
					}
				}
			}
			}finally{
			buf.close();
			fileIn.close();
			}
		}
		return strokes;
	}
	
	/**
	 * Returns the current value and then advances it, giving 0, 1, 2 and so on across all lists.
	 * It is not synchronized.
	 */
	public static int getNextId(){
		int ret = strokeId;
		strokeId++;
		return ret;
	}

	/**
	 * Writes only the id. softLoad reads it back and loads the strokes from the ".strokes" file
	 * named after that id in the current project.
	 */
	public void softSave(FileOutputStream fo) throws IOException {
		fo.write(ByteBuffer.allocate(4).putInt(id).array());
	}
	
	/**
	 * End of stream at the first byte gives an empty list with id 0.
	 */
	public static StrokeList softLoad(InputStream buf) throws IOException {
		StrokeList strokes;
		ByteBuffer wrapped = ByteBuffer.wrap(new byte[4]);
		int max = buf.read();wrapped.put((byte)max);
		if(max != -1){
			for(int i=1; i<4; i++) wrapped.put((byte)buf.read());
			wrapped.rewind();
			int id = wrapped.getInt();
			wrapped.rewind();
			strokes = StrokeList.load(DesignMain.projectName, (id+""));
			strokes.id = id;
		}else{
			strokes = new StrokeList(new LinkedList<Stroke>());
		}
		return strokes;
	}
	
	public void destroy(){
		for(Stroke stroke : strokes) stroke.destroy();
		strokes.clear();
	}

	/**
	 * Writes the text form read by load(String, BufferedReader): a "GROUP: id" line, each stroke's
	 * lines, then "END-GROUP", using the platform line separator.
	 */
	public void save(FileWriter writer) throws IOException {
		writer.write("GROUP: " + id);
		writer.write(System.getProperty("line.separator"));
		for(Stroke s : strokes){
			s.write(writer);
		}
		writer.write("END-GROUP");
		writer.write(System.getProperty("line.separator"));
	}

	/**
	 * Reads the same id-and-count header as load(InputStream, ByteBuffer). A fresh Stroke then
	 * takes each stroke's bytes through Stroke.convertToNewProject with the layer, the index and
	 * the stroke's position in the list. None of these strokes is added to this list.
	 */
	public void convertToNewProject(InputStream buf, ByteBuffer wrapped, int layer, int index) throws IOException {
		int max = buf.read();wrapped.put((byte)max);
		if(max != -1){
			for(int i=1; i<4; i++) wrapped.put((byte)buf.read());
			wrapped.rewind();
			int id = wrapped.getInt();
			wrapped.rewind();
			Debugger.print("List Id = " + id);
			
			max = buf.read();wrapped.put((byte)max);
			if(max != -1){
				for(int i=1; i<4; i++) wrapped.put((byte)buf.read());
				wrapped.rewind();
				int size = wrapped.getInt();
				wrapped.rewind();
				Debugger.print("Strokes = " + size);
				
				for(int i=0; i<size; i++){
					Stroke stroke = new Stroke(null, new Attributes());
					stroke.convertToNewProject(buf, wrapped, layer, index, i);
				}
			}
		}
	}
}
