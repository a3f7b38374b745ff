package app.bottombar;

import r1.e_2;

/**
 * フローティング状態
 */
public class FloatState extends e_2 implements Cloneable {

    public float offsetX;
    public float offsetY;
    public float width;
    public float height;
    public float radius;

    /**
     * Protected, so only subclasses or this package create it. It passes 0 to e_2.
     */
    protected FloatState() {
        super(0);
    }
}
