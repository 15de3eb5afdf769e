/*
 * Draws each frame for a GLSurfaceView using OpenGL ES 1.x fixed-function state: it clears the
 * background, draws an optional two-color vertical gradient quad, then renders the shared
 * RenderQueue through the shared camera. Other threads change colors, the gradient and the
 * projection through static setters. Projection changes only set a dirty flag, which onDrawFrame
 * consumes under the class lock before it draws. onSurfaceCreated sets lighting, culling and depth
 * state; drawBackdrop turns these off for the quad and restores them according to the emulator
 * check and the depth-buffer query. The milliseconds between frames are measured after each render
 * and passed to the next one.
 */
package com.PrileTo.ChainReaction;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CRRenderer implements GLSurfaceView.Renderer
{
    private static final String TAG = "CRRenderer";
    /**
     * Computed once at class load from Build fields; it decides whether onSurfaceCreated and
     * drawBackdrop leave culling, lighting and the depth test off.
     */
    private static final boolean IS_EMULATOR = isProbablyEmulator();
    /**
     * Static, so the GL strings are logged once per process, even across surface recreations or
     * several renderer instances.
     */
    private static boolean LOGGED_GLES_INFO = false;
    /** Set by onSurfaceCreated's depth query; drawBackdrop turns the depth test back on only with it. */
    private boolean hasDepthBuffer = true;

    /**
     * RGBA clear color, reapplied every frame so setBackgroundColor takes effect on the next draw.
     */
    private static final float[] BACKGROUND_COLOR  = new float[] { 0.0f, 0.0f, 0.0f, 0.5f };

    // Vertical gradient backdrop drawn behind the scene.
    private static final float[] BACKDROP_TOP = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };
    private static final float[] BACKDROP_BOTTOM = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };
    /**
     * Starts true, so the backdrop is drawn with the default colors until changed;
     * setBackdropGradient sets it true again.
     */
    private static boolean BACKDROP_ENABLED = true;

    // Projection settings; applied on the next frame once PROJECTION_DIRTY is set.
    private static boolean ORTHO_MODE = false;
    private static int GRID_WIDTH = 0;
    private static int GRID_HEIGHT = 0;

    /**
     * Starts true, so the first onDrawFrame applies the projection; configureProjection and the
     * block in onDrawFrame both use the CRRenderer.class lock.
     */
    private static boolean PROJECTION_DIRTY = true;
    private static int VIEWPORT_WIDTH = 0;
    private static int VIEWPORT_HEIGHT = 0;
    private static final FloatBuffer BACKDROP_VERTICES;
    private static final FloatBuffer BACKDROP_COLORS;

    static {
        // 4 vertices × 3 floats × 4 bytes = 48 bytes; GL reads vertex data from direct buffers in
        // native byte order.
        java.nio.ByteBuffer vbb = java.nio.ByteBuffer.allocateDirect(4 * 3 * 4);
        vbb.order(java.nio.ByteOrder.nativeOrder());
        BACKDROP_VERTICES = vbb.asFloatBuffer();
        BACKDROP_VERTICES.put(new float[] {
                -1.0f, -1.0f, 0.0f,
                 1.0f, -1.0f, 0.0f,
                -1.0f,  1.0f, 0.0f,
                 1.0f,  1.0f, 0.0f
        });
        // Rewinds so glVertexPointer reads from the first vertex.
        BACKDROP_VERTICES.position(0);

        // 4 vertices × RGBA × 4 bytes = 64 bytes.
        java.nio.ByteBuffer cbb = java.nio.ByteBuffer.allocateDirect(4 * 4 * 4);
        cbb.order(java.nio.ByteOrder.nativeOrder());
        BACKDROP_COLORS = cbb.asFloatBuffer();
        updateBackdropColorBufferLocked();

        // These are static, so every renderer instance shares one render queue and one camera.
        RenderQueue = new C_Multi_Object();
        cam = new C_Camera();
    }


    /**
     * Milliseconds between the last two frame completions; 0 until a second frame has finished.
     */
    int time = 0;
    long prevticks = 0;

	 public static C_Multi_Object RenderQueue;
     public static C_Camera cam;

    /**
     * Not synchronized; the GL thread reads the four floats every frame.
     */
    public static void setBackgroundColor(float r, float g, float b, float a)
    {
        BACKGROUND_COLOR[0] = r;
        BACKGROUND_COLOR[1] = g;
        BACKGROUND_COLOR[2] = b;
        BACKGROUND_COLOR[3] = a;
    }

    /**
     * Alpha is forced to 1 at both ends; static synchronized takes the same CRRenderer.class lock
     * that drawBackdrop holds while binding the color buffer.
     */
    public static synchronized void setBackdropGradient(float tr, float tg, float tb, float br, float bg, float bb)
    {
        BACKDROP_TOP[0] = tr;
        BACKDROP_TOP[1] = tg;
        BACKDROP_TOP[2] = tb;
        BACKDROP_TOP[3] = 1.0f;

        BACKDROP_BOTTOM[0] = br;
        BACKDROP_BOTTOM[1] = bg;
        BACKDROP_BOTTOM[2] = bb;
        BACKDROP_BOTTOM[3] = 1.0f;

        BACKDROP_ENABLED = true;
        updateBackdropColorBufferLocked();
    }

    /**
     * Writes 16 floats: the bottom color twice for the first two strip vertices, then the top
     * color twice, so GL interpolates a vertical gradient. It is called from the static
     * initializer and from setBackdropGradient under the class lock.
     */
    private static void updateBackdropColorBufferLocked()
    {
        BACKDROP_COLORS.position(0);
        // TRIANGLE_STRIP vertex order (bottom-left, bottom-right, top-left, top-right)
        BACKDROP_COLORS.put(BACKDROP_BOTTOM[0]).put(BACKDROP_BOTTOM[1]).put(BACKDROP_BOTTOM[2]).put(BACKDROP_BOTTOM[3]);
        BACKDROP_COLORS.put(BACKDROP_BOTTOM[0]).put(BACKDROP_BOTTOM[1]).put(BACKDROP_BOTTOM[2]).put(BACKDROP_BOTTOM[3]);
        BACKDROP_COLORS.put(BACKDROP_TOP[0]).put(BACKDROP_TOP[1]).put(BACKDROP_TOP[2]).put(BACKDROP_TOP[3]);
        BACKDROP_COLORS.put(BACKDROP_TOP[0]).put(BACKDROP_TOP[1]).put(BACKDROP_TOP[2]).put(BACKDROP_TOP[3]);
        // Rewinds so glColorPointer reads from the start.
        BACKDROP_COLORS.position(0);
    }

    /**
     * Grid sizes feed the orthographic bounds; viewport sizes of zero or less keep the previous
     * viewport. The change takes effect on the GL thread at the next frame.
     */
    public static synchronized void configureProjection(boolean orthoMode, int gridWidth, int gridHeight, int viewportWidth, int viewportHeight)
    {
        ORTHO_MODE = orthoMode;
        GRID_WIDTH = gridWidth;
        GRID_HEIGHT = gridHeight;

        if (viewportWidth > 0 && viewportHeight > 0)
        {
            VIEWPORT_WIDTH = viewportWidth;
            VIEWPORT_HEIGHT = viewportHeight;
        }

        PROJECTION_DIRTY = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (!LOGGED_GLES_INFO)
        {
            LOGGED_GLES_INFO = true;
            try
            {
                Log.i(TAG, "GL_VENDOR=" + gl.glGetString(GL10.GL_VENDOR) + " GL_RENDERER=" + gl.glGetString(GL10.GL_RENDERER) + " GL_VERSION=" + gl.glGetString(GL10.GL_VERSION));
            }
            catch (Throwable t)
            {
                Log.w(TAG, "Failed to log GL strings", t);
            }
        }

        gl.glClearColor(BACKGROUND_COLOR[0], BACKGROUND_COLOR[1], BACKGROUND_COLOR[2], BACKGROUND_COLOR[3]);
		gl.glShadeModel(GL10.GL_SMOOTH);

        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

        gl.glFrontFace(GL10.GL_CCW);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glCullFace(GL10.GL_BACK);

        // Setup a simple light.
        float[] ambient = new float[] { 0.1f, 0.1f, 0.1f, 1.0f };
        float[] diffuse = new float[] { 0.8f, 0.8f, 0.8f, 1.0f };
        // With w = 1, GL treats this as a point light at (0,0,1), transformed by the modelview
        // matrix current at this call.
        float[] lightDir = new float[] { 0.0f, 0.0f, 1.0f, 1.0f };
        gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, ambient, 0);
        gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE, diffuse, 0);
        gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, lightDir, 0);

        // Lets vertex colors drive the material while lighting is on.
        gl.glEnable(GL10.GL_COLOR_MATERIAL);
        gl.glEnable(GL10.GL_LIGHT1);
        gl.glEnable(GL10.GL_LIGHTING);

        // If the device does not actually provide a depth buffer,
        // enabling depth test can produce a blank screen.
        try
        {
            int[] depthBits = new int[1];
            gl.glGetIntegerv(GL10.GL_DEPTH_BITS, depthBits, 0);
            Log.i(TAG, "GL_DEPTH_BITS=" + depthBits[0]);
            // If the query throws, hasDepthBuffer keeps its default of true.
            hasDepthBuffer = depthBits[0] > 0;
            if (depthBits[0] <= 0)
            {
                Log.w(TAG, "No depth buffer; disabling depth test");
                gl.glDisable(GL10.GL_DEPTH_TEST);
            }
        }
        catch (Throwable t)
        {
            Log.w(TAG, "Failed to query GL depth bits", t);
        }

        // Runs after the depth query, so emulators end with the depth test off whatever the depth
        // bits are.
        if (IS_EMULATOR) {
            // Emulators get culling, lighting and depth test switched off.
            gl.glDisable(GL10.GL_CULL_FACE);
            gl.glDisable(GL10.GL_LIGHTING);
            gl.glDisable(GL10.GL_DEPTH_TEST);
        }
    }


    // Call back when the drawing's to be updated
    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (CRRenderer.class)
        {
            // Checked and cleared under the class lock, so a concurrent configureProjection is
            // either applied now or sets the flag again for the next frame.
            if (PROJECTION_DIRTY)
            {
                PROJECTION_DIRTY = false;
                applyProjection(gl);
            }
        }

        gl.glClearColor(BACKGROUND_COLOR[0], BACKGROUND_COLOR[1], BACKGROUND_COLOR[2], BACKGROUND_COLOR[3]);
        // The depth buffer is cleared too, to the 1.0 set by glClearDepthf.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        drawBackdrop(gl);

        // time was measured at the end of the previous frame, so the first two renders get 0; if
        // frames finish at 1000 and 1016 ms, the third render gets 16.
        RenderQueue.Render(gl, cam, time); // render with elapsed time in milliseconds!
        gl.glFlush();
        //----------------------------------
        // Calculate the system tick counts
        long curTicks = System.currentTimeMillis();
        // On the first frame prevticks is seeded with the current time, so time becomes 0 rather
        // than the whole epoch value.
        if (prevticks == 0 ) prevticks = curTicks;
        time = (int)(curTicks - prevticks);
        //---------------------------------------------------------------------
        prevticks = curTicks;
    }

    private void drawBackdrop(GL10 gl)
    {
        if (!BACKDROP_ENABLED)
        {
            return;
        }

        // With the depth test off, the quad neither tests nor writes depth, so it cannot hide the
        // scene drawn after it.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_LIGHTING);

        // Simple fullscreen quad in NDC.
        gl.glMatrixMode(GL10.GL_PROJECTION);
        // The matrices pushed here are popped below, so the scene's projection and modelview stay
        // unchanged.
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // An identity modelview plus this ortho maps the ±1 quad onto the full viewport.
        gl.glOrthof(-1.0f, 1.0f, -1.0f, 1.0f, -1.0f, 1.0f);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        BACKDROP_VERTICES.position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, BACKDROP_VERTICES);

        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        // Holds the same lock that setBackdropGradient uses to rewrite the buffer while it is
        // rewound and bound.
        synchronized (CRRenderer.class)
        {
            BACKDROP_COLORS.position(0);
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, BACKDROP_COLORS);
        }

        // The strip order bottom-left, bottom-right, top-left, top-right forms two triangles
        // covering the quad.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        // Disabled so later draws do not read these arrays unless they enable them again.
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);

        // Matches onSurfaceCreated, which leaves these off on emulators, and the depth test off
        // without a depth buffer.
        if (!IS_EMULATOR)
        {
            gl.glEnable(GL10.GL_CULL_FACE);
            gl.glEnable(GL10.GL_LIGHTING);
            if (hasDepthBuffer) gl.glEnable(GL10.GL_DEPTH_TEST);
        }
    }

    // Perspective frustum: the horizontal extent is scaled down,
    // and the vertical extent is that divided by the aspect ratio.
    private void MattsGLPerspective (GL10 gl,  float fovy, float aspect, float zNear, float zFar)
    {
        float scale = 0.6f;

        // fovy is in degrees, so fovy·π/360 is half the angle in radians; with fovy 45 and zNear
        // 0.1, tan(22.5°) ≈ 0.414, ×0.1×0.6 ≈ 0.0249.
        float right  = (  (float) Math.tan (fovy * Math.PI/360.0f) * zNear * scale);
        float left   = -right;

        // Dividing by aspect gives the vertical half-extent: with a width of 540 and a height of
        // 1080, aspect is 0.5 and top ≈ 0.0497, so a tall screen gets a taller frustum.
        float bottom = left  / aspect;
        float top    = right / aspect;

        gl.glFrustumf (left, right, bottom, top, zNear, zFar);
    }

    private void applyProjection(GL10 gl)
    {
        // Skipped until a positive viewport is known; onSurfaceChanged calls this again once sizes
        // arrive.
        if (VIEWPORT_WIDTH <= 0 || VIEWPORT_HEIGHT <= 0)
        {
            return;
        }

        gl.glViewport(0, 0, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        if (ORTHO_MODE && GRID_WIDTH > 0 && GRID_HEIGHT > 0)
        {
            // The bounds span 2 units per grid cell starting at -1, so a 6×9 grid gives x from -1
            // to 11 and y from -1 to 17. The perspective branch is used when ortho is off or
            // either grid size is zero or less.
            float right = GRID_WIDTH * 2 - 1.0f;
            float top = GRID_HEIGHT * 2 - 1.0f;
            gl.glOrthof(-1.0f, right, -1.0f, top, 0.1f, 100.0f);
        }
        else
        {
            float fovy = 45.0f;
            float aspect = (float) VIEWPORT_WIDTH / VIEWPORT_HEIGHT;
            MattsGLPerspective(gl, fovy, aspect, 0.1f, 100);
        }

        // Leaves GL in modelview mode with an identity matrix.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Stored without the class lock, then applied at once on the GL thread.
        VIEWPORT_WIDTH = width;
        VIEWPORT_HEIGHT = height;
        applyProjection(gl);
    }

    private static boolean isProbablyEmulator()
    {
        try
        {
            String fingerprint = Build.FINGERPRINT;
            String hardware = Build.HARDWARE;
            String model = Build.MODEL;
            String manufacturer = Build.MANUFACTURER;
            String product = Build.PRODUCT;

            // A match in any one of the fingerprint, model, manufacturer, hardware or product
            // fields marks the device as an emulator; null fields are skipped.
            return (fingerprint != null && (fingerprint.contains("generic") || fingerprint.contains("unknown") || fingerprint.contains("emulator")))
                    || (model != null && (model.contains("Emulator") || model.contains("Android SDK built for x86")))
                    || (manufacturer != null && manufacturer.contains("Genymotion"))
                    || (hardware != null && (hardware.contains("ranchu") || hardware.contains("goldfish")))
                    || (product != null && (product.contains("sdk") || product.contains("emulator") || product.contains("simulator")));
        }
        catch (Throwable ignored)
        {
            // Any failure while reading Build fields counts as a real device.
            return false;
        }
    }

}
