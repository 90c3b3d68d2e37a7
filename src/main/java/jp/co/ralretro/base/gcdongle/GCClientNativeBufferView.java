package jp.co.ralretro.base.gcdongle;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface the native library decodes the video into. getSurfaceFlag tells whether the surface
 * exists, between surfaceCreated and surfaceDestroyed.
 */
public class GCClientNativeBufferView extends SurfaceView implements SurfaceHolder.Callback {

    private volatile boolean mSurfaceCreated = false;

    public GCClientNativeBufferView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public boolean getSurfaceFlag() {
        return mSurfaceCreated;
    }

    /*
     * The native library renders into the surface by itself: there is nothing to start, pause or
     * resume on this side.
     */
    public void startRenderer() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;
    }
}
