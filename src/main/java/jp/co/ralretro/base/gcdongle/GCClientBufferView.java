package jp.co.ralretro.base.gcdongle;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL view of the video for system types 0x100 and 0x101. The picture itself is the native
 * library's: the renderer only clears the frame, and draws when a frame is requested.
 */
public class GCClientBufferView extends GLSurfaceView {

    public GCClientBufferView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
    }

    public void startRenderer() {
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                GLES20.glClearColor(0f, 0f, 0f, 1f);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                GLES20.glViewport(0, 0, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Stops rendering for good.
     */
    public void exitView() {
        onPause();
    }
}
