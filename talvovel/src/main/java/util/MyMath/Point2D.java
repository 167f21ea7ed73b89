/*
 * A mutable 2D float vector with conversions to and from 3D arrays, where 2D y corresponds to 3D z
 * and 3D y is dropped or supplied.
 */
package util.MyMath;

public class Point2D {
	
	public float x;
	public float y;
	
	public Point2D() {
		this.x = 0.0f;
		this.y = 0.0f;
	}
	
	public Point2D(float x, float y){
		this.x = x;
		this.y = y;
	}
	
	public float length() {
		return (float)Math.sqrt(x*x + y*y);
	}
	
	public void scale(float s) {
		this.x = this.x * s;
		this.y = this.y * s;
	}
	
	public static Point2D from3DmapXZtoXY(float[] pos3D) {
		// An array whose length is not 3 gives the origin rather than an exception.
		if(pos3D.length != 3)
			return new Point2D();
		else
			return new Point2D(pos3D[0], pos3D[2]);
	}
	
	/**
	 * Gives (z, x); for example, {1, 5, 2} becomes (2, 1).
	 */
	public static Point2D from3DmapXZtoYX(float[] pos3D) {
		if(pos3D.length != 3)
			return new Point2D();
		else
			return new Point2D(pos3D[2], pos3D[0]);
	}
	
	public static float[] to3DmapXYtoXZ(Point2D pos2D) {
		return new float[] {pos2D.x, 0.0f , pos2D.y};
	}
	
	public static float[] to3DmapXYtoXZ(Point2D pos2D, float y) {
		return new float[] {pos2D.x, y , pos2D.y};
	}
}
