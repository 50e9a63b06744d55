package com.dalvetec.design;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.preference.PreferenceManager;

/**
 * Static registry of the live paint settings. Dialogs write the fields and call create(), which
 * rebuilds paint and then the shared StyleManager.style from them.
 */
public class PaintManager {

	public static float width = 10;
	public static int color = 0xffff0000;
	public static int alpha = 255;
	
	//spinner indexes. cap: 0 butt, 1 round, 2 square. join: 0 bevel, 1 miter, 2 round
	public static int cap = 1;
	public static int join = 2;
	
	//effect codes: 0 none, 1 blur, 2 emboss, 3 shadow. special is for the main paint, special2
	//for the outline of the fill-and-stroke orders, which take the *2 settings
	public static int special = 0;
	public static int special2 = 0;
	
	//blur type is an index into BlurMaskFilter.Blur: normal, solid, outer, inner
	public static int blurType = 0;
	public static int blurType2 = 0;
	public static float blurRadius = 5;
	public static float blurRadius2 = 5;
	
	//emboss light direction, each component 0..1
	public static float[] embossDirection = {1, 1, 1};
	public static float[] embossDirection2 = {1, 1, 1};
	public static float embossAmbient = .4f;
	public static float embossAmbient2 = .4f;
	public static float embossSpecular = 6;
	public static float embossSpecular2 = 6;
	public static float embossBlurRadius = 4;
	public static float embossBlurRadius2 = 4;
	
	public static float shadowRadius = 5;
	public static float shadowRadius2 = 5;
	//the offset is shared by both shadows
	public static float shadowDX = 2;
	public static float shadowDY = 2;
	
	//Layer cuts the clips out around stamps when set
	public static boolean cut = false;
	//style sizes scale with geometry transforms when set
	public static boolean scale = true;
	
	public static PaintTracer paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
	
	//outline effect from special2, or null; StyleManager applies it to the outline paint
	public static Effect effect = null;
	//main effect from special, or null; already applied to paint
	static Effect mainEffect = null;
	
	/**
	 * Loads the colour saved by ColorButtonView (PREF_ALPHA is stored as 0..1) and builds the
	 * paint.
	 */
	public static void init(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		color = prefs.getInt("PREF_COLOR", 0xffff0000);
		alpha = (int) (prefs.getFloat("PREF_ALPHA", 1) * 255);
		create();
	}
	
	/**
	 * Rebuilds paint from the fields, snapshots both effects, then rebuilds StyleManager.style,
	 * which copies paint. The paint object stays the same, so references to it stay valid.
	 */
	public static void create(){
		paint.reset();
		paint.clearEffects();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setAlpha(alpha);
		paint.setStrokeWidth(width);
		paint.setStrokeCap(getCap(cap));
		paint.setStrokeJoin(getJoin(join));
		
		mainEffect = special == 0 ? null : new Effect(special, blurType, blurRadius, embossDirection,
				embossAmbient, embossSpecular, embossBlurRadius, shadowRadius, shadowDX, shadowDY);
		if(mainEffect != null) mainEffect.apply(paint);
		effect = special2 == 0 ? null : new Effect(special2, blurType2, blurRadius2, embossDirection2,
				embossAmbient2, embossSpecular2, embossBlurRadius2, shadowRadius2, shadowDX, shadowDY);
		
		StyleManager.create();
	}
	
	/**
	 * 0 butt, 1 round, 2 square: the spinner order, which is also PostScript's setlinecap order.
	 * Other values give round.
	 */
	public static Paint.Cap getCap(int cap){
		if(cap == 0) return Paint.Cap.BUTT;
		if(cap == 2) return Paint.Cap.SQUARE;
		return Paint.Cap.ROUND;
	}
	
	/**
	 * 0 bevel, 1 miter, 2 round: the spinner order. PostScript's setlinejoin order is different
	 * (0 miter, 1 round, 2 bevel). Other values give round.
	 */
	public static Paint.Join getJoin(int join){
		if(join == 0) return Paint.Join.BEVEL;
		if(join == 1) return Paint.Join.MITER;
		return Paint.Join.ROUND;
	}
	
	/**
	 * One effect's settings, copied when built so later dialog edits don't reach it. Paints keep
	 * only the effect code, so styles keep these to save, scale and reapply their effects.
	 */
	public static class Effect {
		
		final int special;
		final int blurType;
		final float blurRadius;
		final float[] direction;
		final float ambient;
		final float specular;
		final float embossBlurRadius;
		final float shadowRadius;
		final float shadowDX;
		final float shadowDY;
		
		Effect(int special, int blurType, float blurRadius, float[] direction, float ambient,
				float specular, float embossBlurRadius, float shadowRadius, float shadowDX, float shadowDY){
			this.special = special;
			this.blurType = blurType;
			this.blurRadius = blurRadius;
			this.direction = direction.clone();
			this.ambient = ambient;
			this.specular = specular;
			this.embossBlurRadius = embossBlurRadius;
			this.shadowRadius = shadowRadius;
			this.shadowDX = shadowDX;
			this.shadowDY = shadowDY;
		}
		
		/**
		 * Puts the mask filter or shadow on p and sets its effect code. The shadow is black.
		 */
		public void apply(PaintTracer p){
			p.special = special;
			switch(special){
			case 1:
				BlurMaskFilter.Blur[] types = BlurMaskFilter.Blur.values();
				p.setMaskFilter(new BlurMaskFilter(blurRadius,
						blurType >= 0 && blurType < types.length ? types[blurType] : BlurMaskFilter.Blur.NORMAL));
				break;
			case 2:
				p.setMaskFilter(new EmbossMaskFilter(direction, ambient, specular, embossBlurRadius));
				break;
			case 3:
				p.setShadowLayer(shadowRadius, shadowDX, shadowDY, Color.BLACK);
				break;
			}
		}
		
		//a copy with every length multiplied by s
		Effect scale(float s){
			return new Effect(special, blurType, blurRadius * s, direction, ambient, specular,
					embossBlurRadius * s, shadowRadius * s, shadowDX * s, shadowDY * s);
		}
		
		//a copy with every length limited to max (offsets to -max..max)
		Effect clamp(float max){
			return new Effect(special, blurType, Math.min(blurRadius, max), direction, ambient, specular,
					Math.min(embossBlurRadius, max), Math.min(shadowRadius, max),
					Math.max(-max, Math.min(shadowDX, max)), Math.max(-max, Math.min(shadowDY, max)));
		}
	}
}
