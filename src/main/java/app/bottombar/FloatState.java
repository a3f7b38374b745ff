package app.bottombar;

import com.google.android.material.shape.EdgeTreatment;

/**
 * フローティング状態
 */
public class FloatState extends EdgeTreatment implements Cloneable {

    public float offsetX;
    public float offsetY;
    public float width;
    public float height;
    public float radius;

    /**
     * Protected, so only subclasses or this package create it.
     */
    protected FloatState() {
        super();
    }
}
