/*
 * Constant-speed easing: delta 10 at frame 3 of 6 gives 10 * 3 / 6 = 5.
 */
package com.dalvetec.infinitestudio.interpolators;

/**
 * delta * frame / frameMax.
 */
public class LinearInterpolator extends Interpolator {
	
	@Override
	public float interpolate(float delta, float frame, float frameMax) {
		return delta * frame / frameMax;
	}
	
}
