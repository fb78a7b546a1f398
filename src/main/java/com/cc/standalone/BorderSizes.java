package com.cc.standalone;

/**
 * The width a cell edge takes inside the cell, and the width it gives to the cell (or the outer
 * strip) on the other side of that edge.
 */
public class BorderSizes {
	public final float borderSize;
	public final float neighbourBorderSize;

	/**
	 * Both widths are set here and are final.
	 */
	public BorderSizes(float borderSize, float neighbourBorderSize) {
		this.borderSize = borderSize;
		this.neighbourBorderSize = neighbourBorderSize;
	}
}
