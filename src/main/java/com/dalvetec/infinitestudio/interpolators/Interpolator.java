package com.dalvetec.infinitestudio.interpolators;

/**
 * An easing function: the part of delta reached at frame out of frameMax.
 */
public abstract class Interpolator {
	
	/**
	 * Returns 0 at frame 0 and delta at frame == frameMax; the caller adds the start value.
	 */
	public abstract float interpolate(float delta, float frame, float frameMax);
	
}
