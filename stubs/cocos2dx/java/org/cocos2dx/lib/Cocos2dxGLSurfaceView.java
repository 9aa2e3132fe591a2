/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxGLSurfaceView: a GLSurfaceView
 * with no renderer (the engine draws nothing here).
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	public Cocos2dxGLSurfaceView(Context context) {
		// Only GLSurfaceView's constructor runs here, unlike Cocos2d-x, whose constructor also
		// sets OpenGL ES 2 and touch focus.
		super(context);
	}
}
