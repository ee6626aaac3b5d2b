package host;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowView;

/**
 * Host stand-in, test class path only: under Robolectric no GL thread drives a GLSurfaceView's
 * Renderer. This shadow does what a device's GL thread does: it keeps the renderer from
 * setRenderer, calls onSurfaceCreated and onSurfaceChanged once the view has its size and again
 * when the size changes, and onDrawFrame every 16 ms frame while the render mode is continuous or
 * a render was requested, all on the main looper with a GL10 that draws nothing. It also lets View
 * animations end as on a device (real view animations and draw traversals).
 */
@Implements(GLSurfaceView.class)
public class FramedGLSurfaceView extends ShadowGLSurfaceView {

	private static final GL10 NO_DRAW = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> {
				Class<?> type = method.getReturnType();
				return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
			});

	@RealObject
	private GLSurfaceView view;
	private GLSurfaceView.Renderer renderer;
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private int width, height;
	private boolean created, requested, scheduled;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		ShadowView.setUseRealViewAnimations(true);
		ShadowView.setUseRealDrawTraversals(true);
		this.renderer = renderer;
		view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
				surfaceSized(right - left, bottom - top));
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
		schedule();
	}

	@Implementation
	protected int getRenderMode() {
		return renderMode;
	}

	@Implementation
	protected void requestRender() {
		requested = true;
		schedule();
	}

	private void surfaceSized(int w, int h) {
		if (w <= 0 || h <= 0 || (w == width && h == height)) {
			return;
		}
		if (!created) {
			created = true;
			renderer.onSurfaceCreated(NO_DRAW, null);
		}
		width = w;
		height = h;
		renderer.onSurfaceChanged(NO_DRAW, w, h);
		requestRender();
	}

	private void schedule() {
		if (created && !scheduled && (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || requested)) {
			scheduled = true;
			view.postDelayed(this::frame, 16);
		}
	}

	private void frame() {
		scheduled = false;
		if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || requested) {
			requested = false;
			renderer.onDrawFrame(NO_DRAW);
		}
		schedule();
	}
}
