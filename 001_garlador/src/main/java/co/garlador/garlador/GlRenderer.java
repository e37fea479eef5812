/*
 * Draws a bitmap as a full-screen textured quad into an EGL surface with OpenGL ES 2.0. Subclasses
 * supply the shaders, config attributes, surface creation, texture count and texture target. The
 * constructor runs init, which creates the display, context and subclass surface and makes them
 * current. It then builds the program, vertex buffers, textures and shader handles in that order.
 * drawFrame uploads a bitmap into the first texture, draws six indices and, when given a
 * timestamp, stamps and swaps the surface; release tears EGL down and frees the Android Surface.
 * GL and EGL errors are only logged, and only when debug logging is on.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

@RequiresApi(18)
abstract class GlRenderer {
    /**
     * EGL handles start as the EGL no-object values and release resets them to these.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    @Nullable
    private Surface surface;

    private int positionHandle;
    private int textureCoordinateHandle;
    private int textureHandle;
    private int program;
    /**
     * Two triangles over the corners of squareCoords: 0-1-2 is top left, bottom left, bottom
     * right, and 0-2-3 is top left, bottom right, top right.
     */
    private short indices[] = { 0, 1, 2, 0, 2, 3 };
    private static int coordsPerVertex = 3;
    /**
     * Sized by textureCount in init and filled by glGenTextures; index 0 is the texture
     * presentFrame draws.
     */
    private int[] textureIds;

    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;
    private FloatBuffer textureBuffer;

    /**
     * Clip-space corners filling the whole viewport, three floats per vertex with z at 0.
     */
    private static final float squareCoords[] = {
            -1.0f,  1.0f, 0.0f, // top left
            -1.0f, -1.0f, 0.0f, // bottom left
            1.0f, -1.0f, 0.0f, // bottom right
            1.0f,  1.0f, 0.0f  // top right
    };

    /**
     * t runs from 0 at the top vertices to 1 at the bottom, so the bitmap's first row, which
     * texImage2D stores at t = 0, shows at the top of the surface.
     */
    private static final float textureCoords[] = {
            0.0f, 0.0f, // top left
            0.0f, 1.0f, // bottom left
            1.0f, 1.0f, // bottom right
            1.0f, 0.0f, // top right
    };

    /**
     * Subclass contract: the shaders must declare vPosition, aTexCoordinate and uTexture, and the
     * attribute list ends with EGL_NONE. createSurface must store a valid surface through
     * setEglSurface or initEgl throws, and textureTarget is used for every bind and upload.
     */
    abstract String vertexShaderSource();
    abstract String fragmentShaderSource();
    abstract int[] chooseConfigAttributes();
    abstract void createSurface(EGLConfig config);
    abstract int textureCount();
    abstract int textureTarget();

    /**
     * Bytes between vertices: 3 floats × 4 bytes = 12.
     */
    private static int vertexStride = coordsPerVertex * 4;

    /**
     * A null surface leaves the object uninitialised, with no EGL state and null textureIds.
     */
    GlRenderer(@NonNull Surface surface) {
        if (surface == null) {
            return;
        }

        this.surface = surface;
        this.init();
    }

    /**
     * textureIds must be sized before setupTextures fills it, the program must exist before
     * linkShaders attaches to it, and setupHandles needs the linked program.
     */
    void init() {
        textureIds = new int[textureCount()];

        // also calls makeCurrent
        initEgl();

        // initGl
        this.program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");

        allocateBuffers();
        linkShaders();
        setupTextures();
        setupHandles();
    }

    private void initEgl() {

        EGLConfig configs[];
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (getEglDisplay() == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }

        int[] eglVersion = new int[2];
        // eglInitialize writes the major version into eglVersion[0] and the minor into
        // eglVersion[1].
        boolean result = EGL14.eglInitialize(getEglDisplay(), eglVersion, 0, eglVersion, 1);
        if (!result) {
            this.eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        int[] attrList = chooseConfigAttributes();
        // At most one matching config is requested, and configs[0] is used as-is; none matching
        // is an error.
        configs = new EGLConfig[1];
        int numConfigs[] = new int[1];
        result = EGL14.eglChooseConfig(getEglDisplay(), attrList, 0, configs, 0, configs.length, numConfigs, 0);
        if (!result || numConfigs[0] < 1) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        // Configure context for OpenGL ES 2.0.
        int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };

        // EGL_NO_CONTEXT as the share context means no GL objects are shared with other contexts.
        this.eglContext = EGL14.eglCreateContext(getEglDisplay(), configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        checkEglError("eglCreateContext");
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("null context");
        }

        // The subclass creates the EGL surface from the chosen config and stores it via
        // setEglSurface; the check below is what enforces that.
        createSurface(configs[0]);
        if (getEglSurface() == null || getEglSurface() == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("surface was null");
        }

        // Make the context current; OpenGL calls need a current context.
        EGL14.eglMakeCurrent(getEglDisplay(), getEglSurface(), getEglSurface(), eglContext);
        checkEglError("eglMakeCurrent");
    }

    /**
     * Binds this renderer's surface and context to the calling thread; GL calls from a thread
     * other than the one that ran init need this first.
     */
    public void makeCurrent() {
        EGL14.eglMakeCurrent(getEglDisplay(), getEglSurface(), getEglSurface(), eglContext);
        checkEglError("eglMakeCurrent");
    }

    private boolean drawBitmap(@Nullable Bitmap frame, long pts, int stTextureHandle, float[] stMatrix)
    {
        // The program must be in use before the sampler uniform is set below.
        GLES20.glUseProgram(this.getProgram());
        checkGlError("draw - glUseProgram");

        // A null frame redraws whatever texture 0 already holds.
        if (frame != null) {
            loadTexture(frame, true);
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        checkGlError("Draw bitmap - glClear");

        GLES20.glEnableVertexAttribArray(this.getPositionHandle());
        checkGlError("Draw bitmap - glEnableVertexAttribArray - positionHandle");
        // Reads 3 floats per vertex, 12 bytes apart, from vertexBuffer.
        GLES20.glVertexAttribPointer(
                this.getPositionHandle(),
                coordsPerVertex,
                GLES20.GL_FLOAT,
                false,
                vertexStride,
                this.getVertexBuffer());
        checkGlError("glVertexAttribPointer - positionHandle");

        GLES20.glEnableVertexAttribArray(this.getTextureCoordinateHandle());
        checkGlError("glEnableVertexAttribArray - textureCoordinateHandle");
        // Stride 0 means the coordinate pairs are tightly packed.
        GLES20.glVertexAttribPointer(
                this.getTextureCoordinateHandle(),
                2,
                GLES20.GL_FLOAT,
                false,
                0,
                this.getTextureBuffer());
        checkGlError("glVertexAttribPointer - textureCoordinateHandle");

        // The sampler uniform is set to unit 0, the unit presentFrame binds texture 0 into.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("glActiveTexture");
        GLES20.glUniform1i(this.getTextureHandle(), 0);
        checkGlError("glUniform1i");

        // Runs only when a matrix handle and a matrix are given; drawFrame passes -1 and null, so
        // it never uploads one.
        if (stTextureHandle != -1 && stMatrix != null) {
            GLES20.glUniformMatrix4fv(stTextureHandle, 1, false, stMatrix, 0);
            checkGlError("glUniformMatrix4fv - stMatrix");
        }

        boolean presented = presentFrame(pts);

        // Attribute arrays are turned off again after the draw, whether or not presentation
        // succeeded.
        GLES20.glDisableVertexAttribArray(this.getPositionHandle());
        checkGlError("glDisableVertexAttribArray - positionHandle");
        GLES20.glDisableVertexAttribArray(this.getTextureCoordinateHandle());
        checkGlError("glDisableVertexAttribArray - textureCoordinateHandle");

        return presented;
    }

    boolean drawFrame(@Nullable Bitmap frame, long pts) {
        return drawBitmap(frame, pts, -1, null);
    }

    void loadTexture(@NonNull Bitmap bitmap, boolean firstTexture) {
        // firstTexture false selects index 1, which exists only when textureCount is at least 2.
        int textureIndex = firstTexture ? 0 : 1;

        GLES20.glBindTexture(textureTarget(), this.getTextureIds()[textureIndex]);
        checkGlError("glBindTexture - frame");

        // Uploads level 0 into the texture just bound, with the bitmap's own format and size.
        GLUtils.texImage2D(textureTarget(), 0, bitmap, 0);
        checkGlError("Draw bitmap - texImage2D");
    }

    private boolean presentFrame(long presentationTimeNsec) {
        GLES20.glBindTexture(textureTarget(), this.getTextureIds()[0]);
        checkGlError("glBindTexture - drawTexture");

        // Six unsigned-short indices draw the two triangles covering the quad.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length,
                GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        checkGlError("glDrawElements");

        boolean presented = true;

        // A negative pts, such as -1, draws without stamping or swapping and reports true. A
        // failed timestamp still tries the swap, and either failure makes the result false.
        if (presentationTimeNsec > -1) {
            if (!EGLExt.eglPresentationTimeANDROID(getEglDisplay(), getEglSurface(), presentationTimeNsec)) {
                DebugLog.logError("Failed to set timestamp: %d", presentationTimeNsec);
                checkEglError("eglPresentationTimeANDROID");
                presented = false;
            }

            if (!EGL14.eglSwapBuffers(getEglDisplay(), getEglSurface())) {
                DebugLog.logDebug("Failed to swap buffers");
                checkEglError("eglSwapBuffers");
                presented = false;
            }
        }

        // Unbinds, so the next bind starts from no texture.
        GLES20.glBindTexture(textureTarget(), 0);
        checkGlError("glBindTexture - reset");

        return presented;
    }

    private void allocateBuffers() {
        // Direct buffers in native byte order so GL can read them: 8 floats = 32 bytes, 12 floats
        // = 48 bytes and 6 shorts = 12 bytes; position(0) makes GL read from the start.
        ByteBuffer dlb = ByteBuffer.allocateDirect(textureCoords.length * 4);
        dlb.order(ByteOrder.nativeOrder());
        textureBuffer = dlb.asFloatBuffer();
        textureBuffer.put(textureCoords);
        textureBuffer.position(0);

        ByteBuffer bb = ByteBuffer.allocateDirect(squareCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(squareCoords);
        vertexBuffer.position(0);

        ByteBuffer dlb2 = ByteBuffer.allocateDirect(indices.length * 2);
        dlb2.order(ByteOrder.nativeOrder());
        indexBuffer = dlb2.asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);
    }

    private void linkShaders() {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource());
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource());

        GLES20.glAttachShader(getProgram(), vertexShader);
        checkGlError("Setup buffers - glAttachShader - vertexShader");
        GLES20.glAttachShader(getProgram(), fragmentShader);
        checkGlError("Setup buffers - glAttachShader - fragmentShader");
        GLES20.glLinkProgram(getProgram());
        checkGlError("Setup buffers - glLinkProgram");

        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // On link failure the program is deleted and set to 0, which makes setupHandles throw
        // IllegalStateException during init.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            DebugLog.logError("Could not link program: \n%s", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }


    void setupHandles() {
        if (getProgram() == 0) {
            throw new IllegalStateException("Invalid program, can't get handles");
        }

        // Names must match the subclass shaders; a missing name yields location -1.
        positionHandle = GLES20.glGetAttribLocation(getProgram(), "vPosition");
        checkGlError("Setup textures - glGetAttribLocation - positionHandle");
        textureHandle = GLES20.glGetUniformLocation(getProgram(), "uTexture");
        checkGlError("Setup textures - glGetAttribLocation - textureHandle");
        textureCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTexCoordinate");
        checkGlError("Setup textures - glGetAttribLocation - textureCoordinateHandle");
    }

    private void setupTextures() {

        if (textureCount() < 1) {
            // Nothing to generate when no textures are used.
            return;
        }

        GLES20.glGenTextures(textureCount(), getTextureIds(), 0);
        checkGlError("Setup textures - glGenTextures");

        for (int i = 0; i < textureCount(); i++) {

            GLES20.glBindTexture(textureTarget(), this.getTextureIds()[i]);
            checkGlError("Setup textures - glBindTexture");

            // Non-mipmapped minification plus edge clamping keep the texture complete without
            // mipmaps, which OpenGL ES 2.0 requires for non-power-of-two sizes.
            GLES20.glTexParameteri(textureTarget(),
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            checkGlError("Setup textures - glTexParameterf - 1");
            GLES20.glTexParameteri(textureTarget(),
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            checkGlError("Setup textures - glTexParameterf - 2");
            GLES20.glTexParameteri(textureTarget(),
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("Setup textures - glTexParameterf - 3");
            GLES20.glTexParameteri(textureTarget(),
                    GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("Setup textures - glTexParameterf - 4");
        }

        // Reset to defaults
        GLES20.glBindTexture(textureTarget(), 0);
        checkGlError("glBindTexture - reset");
    }

    void release() {
        // A second call finds EGL_NO_DISPLAY and goes straight to resetting the fields.
        if (getEglDisplay() != EGL14.EGL_NO_DISPLAY) {
            // Surface and context are destroyed before the thread's binding is released and the
            // display terminated.
            EGL14.eglDestroySurface(getEglDisplay(), getEglSurface());
            EGL14.eglDestroyContext(getEglDisplay(), eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(getEglDisplay());
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        this.eglContext = EGL14.EGL_NO_CONTEXT;
        this.setEglSurface(EGL14.EGL_NO_SURFACE);

        // The Android Surface is released after the EGL surface that wraps it, and surface is null
        // afterwards; without one, as after a first release, there is nothing to release.
        if (getSurface() != null) {
            getSurface().release();
        }
        this.surface = null;
    }

    /**
     * Logs any pending EGL error when debug logging is enabled.
     */
    static void checkEglError(String msg) {
        // With debug logging off, the pending error is left unread.
        if (!DebugLog.isEnabled()) {
            return;
        }

        int error;
        // eglGetError returns the calling thread's last error and resets it to EGL_SUCCESS.
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            DebugLog.logAndRecord("%s: EGL error: 0x%x", msg, error);
        }
    }

    /**
     * Logs any pending GLES error when debug logging is enabled.
     */
    static void checkGlError(String msg) {
        if (!DebugLog.isEnabled()) {
            return;
        }

        int error;
        // glGetError returns and clears one error flag, so each check reports at most one; error
        // 1282, for example, is logged as 0x502.
        if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            DebugLog.logAndRecord("%s: GLES20 error: 0x%x", msg, error);
        }
    }

    /**
     * Throws only when glCreateShader returned 0; a shader that fails to compile still yields its
     * name and fails later at link time.
     */
    private static int compileShader(int type, String shaderCode){
        int shader = GLES20.glCreateShader(type);
        checkGlError("glCreateShader");
        GLES20.glShaderSource(shader, shaderCode);
        checkGlError("glShaderSource");
        GLES20.glCompileShader(shader);
        checkGlError("glCompileShader");

        if (shader != 0) {
            return shader;
        }

        throw new RuntimeException("Unable to load shader");
    }

    @Nullable
    Surface getSurface() {
        return surface;
    }

    private int getPositionHandle() {
        return positionHandle;
    }

    private FloatBuffer getVertexBuffer() { return vertexBuffer; }

    private int getTextureCoordinateHandle() { return textureCoordinateHandle; }

    private FloatBuffer getTextureBuffer() {
        return textureBuffer;
    }

    private int getTextureHandle() {
        return textureHandle;
    }

    /**
     * Returns the array itself, not a copy, so changes to it affect later binds.
     */
    int[] getTextureIds() {
        return textureIds;
    }

    EGLSurface getEglSurface() {
        return eglSurface;
    }

    /**
     * Subclasses store their EGL surface here from createSurface, and initEgl checks it right
     * after that call.
     */
    void setEglSurface(EGLSurface eglSurface) {
        this.eglSurface = eglSurface;
    }

    EGLDisplay getEglDisplay() {
        return eglDisplay;
    }

    int getProgram() {
        return program;
    }
}
