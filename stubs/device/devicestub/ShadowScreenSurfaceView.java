/*
 * Stand-in for the device's screen behind a SurfaceView: Robolectric's SurfaceView holder has no
 * Surface, so a video decoder has nowhere to put its frames. This shadow's holder hands out a Surface
 * (over a SurfaceTexture) and the view's frame, and otherwise is Robolectric's FakeSurfaceHolder. Install it with
 * @Config(shadows = ShadowScreenSurfaceView.class).
 */
package devicestub;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowScreenSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
