// Stand-in for the phone's display hardware behind a TextureView (Robolectric draws no hardware layers):
// registered for every Robolectric run in robolectric.properties. Once the view has a size, its surface
// appears, later on the main looper, and the view's listener is told, as a device's first frame does;
// later size changes reach the listener too.
package app.brisaria.stubdevice;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

@Implements(TextureView.class)
public class ShadowDeviceTextureView extends ShadowTextureView {

    @RealObject
    private TextureView view;

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (view.getSurfaceTexture() != null) {
            if (view.getSurfaceTextureListener() != null) {
                view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(view.getSurfaceTexture(), width, height);
            }
        } else if (width > 0 && height > 0) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (view.getSurfaceTexture() == null) {
                    SurfaceTexture surface = new SurfaceTexture(0);
                    ReflectionHelpers.setField(view, "mSurface", surface);
                    if (view.getSurfaceTextureListener() != null) {
                        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
                    }
                }
            });
        }
    }
}
