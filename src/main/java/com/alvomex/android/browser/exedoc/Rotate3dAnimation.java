package com.alvomex.android.browser.exedoc;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that rotates the view on the Y axis.
 * Creates a 3D flip effect.
 */
public final class Rotate3dAnimation extends Animation
{
    /**
     * Creates a new 3D rotation on the Y axis. The rotation is defined by its
     * start angle and its end angle. Both angles are in degrees.
     * The rotation occurs around a center point given by its x and y coordinates.
     * The depth of the rotation is fixed.
     *
     * @param fromDegrees the start angle of the 3D rotation
     * @param toDegrees the end angle of the 3D rotation
     * @param centerX the X center of the 3D rotation
     * @param centerY the Y center of the 3D rotation
     * @param reverse whether the depth grows with time instead of shrinking
     */
    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, boolean reverse)
    {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depth = 310.0f;
        this.reverse = reverse;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation transformation)
    {
    	// Linear blend of the two angles, e.g. from 0 to 90 at interpolatedTime 0.5 gives 45
    	// degrees.
    	float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        final float cX = centerX;
        final float cY = centerY;
        final Camera camera = this.camera;

        final Matrix matrix = transformation.getMatrix();

        // The camera state is saved and restored around each frame so that translations do not
        // accumulate across frames.
        camera.save();
        if (reverse) {
        	// Reverse pushes the view away over time, reaching the full depth of 310 at the end.
        	camera.translate(0.0f, 0.0f, depth * interpolatedTime);
        } else {
        	// Forward starts at depth 310 and reaches 0 at the end, so the view comes toward the
        	// screen.
        	camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
        }
        // Applies the rotation to the current matrix
        camera.rotateY(degrees);
        // Gets the new matrix
        camera.getMatrix(matrix);
        camera.restore();
        
        // Moving the pivot to the origin before the camera matrix and back afterwards makes the
        // rotation turn about (centerX, centerY) rather than the top-left corner.
        matrix.preTranslate(-cX, -cY);
        matrix.postTranslate(cX, cY);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
        // A fresh Camera is created on each initialize, so applyTransformation must not run before
        // initialize.
        camera = new Camera();
    }

    private Camera camera;
    
    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depth;
    private final boolean reverse;

}
