/*
 * Describes an arrow that runs from one side or corner to another, using the LEFT to BOTTOMRIGHT
 * codes. The arrow carries a start fraction (0.5 unless given), a hidden flag that starts false,
 * and a public isContinue flag.
 */
package com.cc.grid;

public class Arrow {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOP = 2;
	public static final int BOTTOM = 3;
	
	public static final int TOPLEFT = 4;
	public static final int TOPRIGHT = 5;
	public static final int BOTTOMLEFT = 6;
	public static final int BOTTOMRIGHT = 7;
	
	private int from;
	private double fromFraction = 0.5;
	private int to;

	public boolean isContinue = false;
	
	private boolean hidden = false;

	public Arrow(int from, double fraction, int to) {
		this.from = from;
		fromFraction = fraction;
		this.to = to;
	}

	/**
	 * fromFraction keeps its 0.5 default here; setFromFraction can change it later.
	 */
	public Arrow(int arrowFrom, int arrowTo) {
		from = arrowFrom;
		to = arrowTo;
	}

	public double getFromFraction() {
		return fromFraction;
	}
	
	public void setFromFraction(double fraction) {
		this.fromFraction = fraction;
	}

	public int getFrom() {
		return from;
	}
	
	public int getTo() {
		return to;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

}
