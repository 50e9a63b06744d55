/*
 * Keeps an ordered list of ARGB colors, a palette, and moves it between text, binary and view
 * forms. The text form is a "COLOR-PALETTE: " marker followed by space-separated decimal ints. The
 * binary form is a 4-byte count followed by 4 bytes per color, both in ByteBuffer's big-endian
 * order. add() and load() skip colors already present, while the parsing and list constructors
 * keep whatever they are given. snap() pulls a color onto a near palette entry, and the two
 * getLayout() methods build button strips that either drive a ColorPickerView or forward clicks to
 * given listeners.
 */
package com.dalvetec.design;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvetec.infinitestudio.color.ColorPickerView;
import com.dalvetec.infinitestudio.color.RoundedColorButton;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class Swatch {

	List<Integer> colors = new LinkedList<Integer>();
	
	public Swatch(){
		
	}
	
	/**
	 * Text before the marker is ignored and tokens that fail to parse are dropped; for example
	 * "COLOR-PALETTE: -16777216 x -1" yields two colors.
	 */
	public Swatch(String string){
		String[] split = string.split("COLOR-PALETTE: ");
		if(split.length > 1){
			String[] csplit = split[1].trim().split(" ");
			for(int i = 0; i < csplit.length; i++){
				String cString = csplit[i].trim();
				try{
					int color = Integer.parseInt(cString);
					colors.add(color);
				}catch(Exception e){}
			}
		}
	}
	
	/**
	 * Keeps the caller's list itself, so changes made on either side are shared.
	 */
	public Swatch(List<Integer> colors){
		this.colors = colors;
	}
	
	public void add(int color){
		if(!has(color)) colors.add(color);
	}
	
	public void clear(){
		colors.clear();
	}
	
	public void save(FileOutputStream fos) throws IOException{
		fos.write(ByteBuffer.allocate(4).putInt(colors.size()).array());
		for(int c : colors){
			fos.write(ByteBuffer.allocate(4).putInt(c).array());
		}
	}
	
	/**
	 * Reads until the stored count is reached or a color starts at end of stream, returning what
	 * it has so far; an empty stream gives an empty swatch.
	 */
	public static Swatch load(InputStream fis) throws IOException{
		Swatch swatch = new Swatch();
		
		ByteBuffer b1 = ByteBuffer.allocate(4);
		int i = fis.read();
		b1.put((byte)i);
		if(i != -1){
			for(int a = 1; a < 4; a++) b1.put((byte)fis.read());
			((Buffer)b1).rewind();
			int numColors = b1.getInt();
			for(int c = 0; c < numColors; c++){
				ByteBuffer b2 = ByteBuffer.allocate(4);
				int x = fis.read();
				b2.put((byte)x);
				if(x != -1){
					for(int y = 1; y < 4; y++) b2.put((byte)fis.read());
					((Buffer)b2).rewind();
					int color = b2.getInt();
					swatch.add(color);
				}else{
					return swatch;
				}
			}
		}else{
			return swatch;
		}

		return swatch;
	}
	
	/**
	 * Locks both the swatch and the list. Comparing an Integer with an int unboxes it, so values,
	 * not references, are compared.
	 */
	public synchronized boolean has(int color){
		synchronized(colors){
			for(Integer c : colors){
				if(c == color) return true;
			}
			return false;
		}
	}
	
	/**
	 * Finds the nearest palette color by RGB distance, ignoring alpha, and returns it only if it
	 * is closer than 10. Example: c = (100,100,100) and entry (105,103,100) give sqrt(25+9) ≈ 5.8,
	 * so the entry is returned with its own alpha. An empty palette returns c.
	 */
	public int snap(int c){
		float dist = -1;
		int color = c;
		
		for(Integer i : colors){
			//get distance between color c and i and snap to i if shortest
			int c1 = c;
			int r = Color.red(c1);
			int g = Color.green(c1);
			int b = Color.blue(c1);
			int r1 = Color.red(i);
			int g1 = Color.green(i);
			int b1 = Color.blue(i);
			
			float d = (float)Math.sqrt(Math.pow(r - r1, 2) + Math.pow(g - g1, 2) + Math.pow(b - b1, 2));
			
			if(dist == -1 || d < dist){
				dist = d;
				color = i;
			}
		}
		if(dist != -1 && dist < 10) return color;
		return c;
	}
	
	public void save(FileWriter file) throws IOException{
		file.write("COLOR-PALETTE: ");
		for(int c = 0; c < colors.size(); c++){
			if(c > 0) file.write(" ");
			file.write(String.valueOf(colors.get(c)));
		}
		file.write(System.getProperty("line.separator"));
	}
	
	/**
	 * Builds a vertical column: a single or middle button gets direction 1, the first gets 2, and
	 * the last gets 4. An empty palette gives an empty padded row.
	 */
	public View getLayout(final Context context, final ColorPickerView colorSquare, final RelativeLayout swatchContainer){

		swatchContainer.removeAllViews();
		
		LinearLayout linear = new LinearLayout(context);

		if(colors.isEmpty()){
			linear.setGravity(Gravity.CENTER);
			linear.setOrientation(LinearLayout.HORIZONTAL);
			int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, Container.res.getDisplayMetrics());
			linear.setPadding(space, space, space, space);
		}else{
		
			linear.setGravity(Gravity.CENTER);
			linear.setOrientation(LinearLayout.VERTICAL);
			int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, Container.res.getDisplayMetrics());
			linear.setPadding(space, space, space, space);
			
			for(int i = 0; i < colors.size(); i++){
				final int color = colors.get(i);
				final int index = i;
				RoundedColorButton button = new RoundedColorButton(context);
				if(colors.size() == 1){
					button.setDirection(1);
				}else if(i == 0){
					button.setDirection(2);
				}else if(i == colors.size()-1){
					button.setDirection(4);
				}else{
					button.setDirection(1);
				}
				button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				// Without a picker, the buttons only show their color.
				if(colorSquare != null){
					button.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View arg0) {
							colorSquare.update(color);
						}
					});
					button.setOnLongClickListener(new View.OnLongClickListener(){
						@Override
						public boolean onLongClick(View v) {
							CharSequence[] items = {"Replace all colors in project"};
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("Options");
							builder.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									switch(item){
									//Replace all colors
									case 0:
										int nc = colorSquare.getColor();
										SwatchManager.replaceAllColors(color, nc);
										LayersManager.redraw();
										// remove(int) removes by position, so the entry at index
										// is swapped in place for the picker's color.
										colors.remove(index);
										colors.add(index, nc);
										// The container is cleared and the strip rebuilt, so the
										// buttons show the new color and capture the new values.
										swatchContainer.removeAllViews();
										swatchContainer.addView(getLayout(context, colorSquare, swatchContainer));
										break;
									}
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
							return true;
						}
					});
				}
				button.setBackgroundColor(color);
				linear.addView(button);
			}
			
		}
		return linear;
	}
	
	/**
	 * Horizontal row variant: the first button gets direction 3, the last gets 5, and middle
	 * buttons keep the default. It does not clear any container.
	 */
	public View getLayout(final Context context, final View.OnClickListener listener, final View.OnLongClickListener longListener){
		LinearLayout linear = new LinearLayout(context);
		linear.setGravity(Gravity.CENTER);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, Container.res.getDisplayMetrics());
		linear.setPadding(space, space, space, space);
		
		for(int i = 0; i < colors.size(); i++){
			final int color = colors.get(i);
			RoundedColorButton button = new RoundedColorButton(context);
			if(colors.size() == 1){
				button.setDirection(1);
			}else if(i == 0){
				button.setDirection(3);
			}else if(i == colors.size()-1){
				button.setDirection(5);
			}
			button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			button.setOnClickListener(listener);
			button.setOnLongClickListener(longListener);
			button.setBackgroundColor(color);
			linear.addView(button);
		}
		
		return linear;
	}
	
	public boolean isEmpty(){
		return colors.isEmpty();
	}
	
}
