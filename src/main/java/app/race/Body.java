package app.race;

import ralrarex.android.resource.Bits;

public final class Body {
	public int count; // 点数
    public float restitution; // 反弹
    public float friction; // 摩擦
    public float mass; // 质量
    public float radius; // 碰撞半径

    // 碰撞分组&遮住
    public int group;
    public int layer;
    
	// 位置
	public float[] position = new float[2];
	// 速度 (Racer: the gate line point of a corner-entry marker; null for other markers)
	public float[] velocity;
	
	// 多边形的点与法线
	public float[] points;
	public float[] normals;
	
	public final boolean collidesWith(int other) {
		// Collision is decided by Bits.isSet, called with this body's layer and the
		// other value.
		return Bits.isSet(this.layer, other);
	}
}
