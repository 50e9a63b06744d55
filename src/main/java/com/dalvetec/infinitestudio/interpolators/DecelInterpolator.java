package com.dalvetec.infinitestudio.interpolators;

/**
 * Starts fast and slows down: delta * (1 - (1 - frame / frameMax) ^ factor).
 */
public class DecelInterpolator extends Interpolator {
	
	private float factor;
	
	public DecelInterpolator(float factor) {
		this.factor = factor;
	}
	
	@Override
	public float interpolate(float delta, float frame, float frameMax) {
		return (float) (delta * (1 - Math.pow(1 - frame / frameMax, factor)));
	}
	
}
