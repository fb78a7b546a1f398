package com.cc.standalone;

/**
 * Insets with fractional sizes, for borders that scale with the display.
 */
public class InsetsF {
	public float top;
	public float left;
	public float bottom;
	public float right;

	/**
	 * The constructor takes top, left, bottom, right, the same order as java.awt.Insets.
	 */
	public InsetsF(float top, float left, float bottom, float right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
}
