/*
 * Holds one drawing step, either a path or a single point, with its color, stroke width and erase
 * flag; each constructor nulls the other shape field so isPath tells which one is set.
 */
package com.sytario.net.free.painter;

import android.graphics.Path;
import android.graphics.Point;

public class DrawInf {
	public Path path;
	public Point point;
	public int color;
	public float width;
	public boolean erase;

	public DrawInf(Point p, int color, float width, boolean erase){
		this.point = p;
		this.path = null;
		this.color = color;
		this.width=width;
		this.erase = erase;
	}
	
	public DrawInf(Path p, int color, float width, boolean erase){
		this.path = p;
		this.point = null;
		this.color = color;
		this.width=width;
		this.erase = erase;
	}

	public boolean isPath(){
		return path!=null;
	}
}
