package com.dalvetec.infinitestudio.interpolators;

/**
 * Starts slow and speeds up: delta * (frame / frameMax) ^ factor.
 */
public class AccelInterpolator extends Interpolator {
	
	private float factor;
	
	public AccelInterpolator(float factor) {
		this.factor = factor;
	}
	
	@Override
	public float interpolate(float delta, float frame, float frameMax) {
		return (float) (delta * Math.pow(frame / frameMax, factor));
	}
	
}
