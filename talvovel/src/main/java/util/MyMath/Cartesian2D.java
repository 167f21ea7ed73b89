package util.MyMath;

public class Cartesian2D {
	
	public static final float myPI = 3.1415926535897932384626433832795f;
	public static final float toDegFactor = (180.0f / myPI);
	
	public static final float toRadFactor = (myPI / 180.0f);
	
	public static Point2D nullVector2D() {
		return new Point2D();
	}
	
	public static float distance(Point2D pA, Point2D pB) {
		return Cartesian2D.vector(pA, pB).length();
	}
	
	public static Point2D vector(Point2D pA, Point2D pB) {
		return new Point2D(pB.x - pA.x, pB.y - pA.y);
	}
	
	public static Point2D unitVector(Point2D pA) {
		float l = pA.length();
		// The zero vector has no direction and maps to (0,0).
		if(l != 0f) {
			return new Point2D(pA.x / l, pA.y / l);
		}
		return Cartesian2D.nullVector2D();
	}
	
	public static float vectorLength(Point2D pA) {
		return pA.length();
	}
	
	/**
	 * The result is in [0,360) and grows with positive y. For example, (0,1) gives 90 and (0,-1)
	 * gives 270.
	 */
	public static float vectorAngleCW(Point2D pA) {
		if(pA.x == 0f && pA.y == 0f)
			return 0.0f ;
		float len = pA.length(); // this is not zero
		// acos yields an angle between 0 and 180 degrees
		float angle = (float) Math.acos(pA.x / len) * Cartesian2D.toDegFactor;
		if(pA.y > 0.0f) return angle ;
		else if(pA.y < 0.0f) return 360.0f - angle ;
		// now pA.y == 0.0f => pA is a horizontal vector
		else return angle ; // angle is 0.0f or 180.0f
	}
	
	/**
	 * Mirror of vectorAngleCW: (0,1) gives 270 and (0,-1) gives 90.
	 */
	public static float vectorAngleCCW(Point2D pA) {
		if(pA.x == 0f && pA.y == 0f)
			return 0.0f ;
		float len = pA.length(); // this is not zero
		// acos yields an angle between 0 and 180 degrees
		float angle = (float) Math.acos(pA.x / len) * Cartesian2D.toDegFactor;
		if(pA.y < 0.0f) return angle ;
		else if(pA.y > 0.0f) return 360.0f - angle ;
		// now pA.y == 0.0f => pA is a horizontal vector
		else return angle ; // angle is 0.0f or 180.0f
	}
	
	public static Point2D vectorFromPolarCW(float length, float angleDeg) {
		float angRad = angleDeg * Cartesian2D.toRadFactor ;
		Point2D v = new Point2D((float) Math.cos(angRad) * length, (float) Math.sin(angRad) * length);
		return v;
	}
	
	public static Point2D vectorFromPolarCCW(float length, float angleDeg) {
		float angRad = angleDeg * Cartesian2D.toRadFactor ;
		// y is negated so the result matches vectorAngleCCW, e.g. angle 90 gives (0,-length).
		Point2D v = new Point2D((float) Math.cos(angRad) * length, -1.0f*(float)Math.sin(angRad) * length);
		return v;
	}
	
	public static Point2D vectorSum(Point2D pA, Point2D pB) {
		return new Point2D(pA.x + pB.x, pA.y + pB.y);
	}
	
	/**
	 * This takes the absolute value rather than wrapping, so -90 gives 90, not 270. The result is
	 * in [0,360).
	 */
	public static float normalizeAngle(float angle) {
		float tmpAngle = angle % 360f;
		if(tmpAngle < 0f)tmpAngle = -tmpAngle;
		return tmpAngle;
	}

}
