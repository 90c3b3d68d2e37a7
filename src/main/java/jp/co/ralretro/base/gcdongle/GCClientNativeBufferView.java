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
    private boolean mRendering = false;

    public GCClientNativeBufferView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public boolean getSurfaceFlag() {
        return mSurfaceCreated;
    }

    public void startRenderer() {
        mRendering = true;
    }

    public void onPause() {
        mRendering = false;
    }

    public void onResume() {
        mRendering = true;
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
