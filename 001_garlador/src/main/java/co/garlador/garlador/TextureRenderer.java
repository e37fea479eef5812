/*
 * Draws a bitmap as a full-screen textured quad with OpenGL ES 2.0 on an EGL window surface.
 * Subclasses supply the texture count and target, the shader sources, the EGL config attributes
 * and the window surface, which createWindowSurface must store through setEglSurface. setup()
 * makes the EGL display, context and surface current, then builds the program, buffers, shaders,
 * textures and attribute handles in that order. drawBitmap uploads a frame into texture 0, draws
 * it and, when given a timestamp, presents it. Every GL call assumes this object's context is
 * current on the calling thread, and release() tears it down.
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
import android.support.annotation.RequiresApi;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Texture rendering abstract base class.
 */
@RequiresApi(18)
abstract class TextureRenderer {

    /**
     * The EGL handles start as the EGL_NO_* sentinels and return to them in release().
     */
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * Sized by getTextureCount() in setup(). Index 0 is the texture that gets drawn; index 1
     * exists only when the count is at least two.
     */
    private int[] textureIds;
    private FloatBuffer vertexBuffer;
    /**
     * A quad covering all of clip space, with three floats (x, y, z) per vertex, indexed by
     * DRAW_ORDER.
     */
    private static final float VERTEX_COORDS[] = {
            -1.0f,  1.0f, 0,  // 0 top left
            -1.0f, -1.0f, 0,  // 1 bottom left
            1.0f, -1.0f, 0,  // 2 bottom right
            1.0f,  1.0f, 0   // 3 top right
    };

    private FloatBuffer textureCoordBuffer;
    /**
     * t = 0 is paired with the top vertices, so a bitmap uploaded by GLUtils, with its first row
     * at t = 0, shows upright.
     */
    private static final float TEXTURE_COORDS[] = {
            0, 0,  // 0 top left
            0, 1,  // 1 bottom left
            1, 1,  // 2 bottom right
            1, 0   // 3 top right
    };

    private int programHandle;
    private int textureHandle;
    private ShortBuffer indexBuffer;
    /**
     * Two triangles, 0-1-2 and 0-2-3, share the 0-2 diagonal and together cover the quad.
     */
    private static final short[] DRAW_ORDER = { 0, 1, 2, 0, 2, 3 };

    private int positionHandle;
    private int textureCoordinateHandle;

    private Surface surface;

    /**
     * With a null surface the constructor leaves all EGL and GL state unset, and nothing can be
     * drawn until setup() runs.
     */
    TextureRenderer(Surface surface) {
        if (surface != null) {
            this.surface = surface;
            setup();
        }
    }
    abstract int getTextureCount();
    abstract int getTextureTarget();
    abstract String getVertexShaderSource();
    abstract String getFragmentShaderSource();
    abstract int[] getEglConfigAttributes();
    abstract void createWindowSurface(EGLConfig eglConfig);

    /**
     * The order matters. The context must be current before glCreateProgram, the program must
     * exist before createProgram attaches shaders, and setupHandles throws if linking left the
     * handle at 0.
     */
    void setup() {
        textureIds = new int[getTextureCount()];
        initEgl();
        programHandle = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        setupBuffers();
        createProgram();
        setupTextures();
        setupHandles();
    }

    private void initEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // eglInitialize writes the EGL major and minor versions into version[0] and version[1]; on
        // failure the display is nulled before throwing.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        int[] attributeList = getEglConfigAttributes();

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config, and only configs[0] is used; none matching is an
        // error.
        if (!EGL14.eglChooseConfig(eglDisplay, attributeList, 0, configs, 0,
                configs.length, numConfigs, 0) || numConfigs[0] < 1) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }
        // EGL_CONTEXT_CLIENT_VERSION 2 requests an OpenGL ES 2.0 context, which matches the GLES20
        // calls used throughout.
        int[] contextAttributes = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0],
                EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        checkEglError("eglCreateContext");
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("null context");
        }
        // The subclass must create the surface from this config and store it with setEglSurface;
        // otherwise eglSurface is still EGL_NO_SURFACE and the check below throws.
        createWindowSurface(configs[0]);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("surface was null");
        }
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        checkEglError("eglMakeCurrent");
    }

    /**
     * Rebinds the context and surface to the calling thread. EGL contexts are current per thread,
     * so GL calls on a thread other than the one that ran setup need this first.
     */
    public void makeCurrent() {
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        checkEglError("eglMakeCurrent");
    }

    /**
     * When frame is non-null it is uploaded into texture 0; otherwise whatever texture 0 already
     * holds is redrawn. A stMatrixHandle of -1 or a null stMatrix skips the matrix uniform, as
     * drawBitmap does. The attribute arrays are enabled only around the draw.
     */
    private boolean drawFrame(Bitmap frame, long presentationTimeNs,
                              int stMatrixHandle, float[] stMatrix) {

        GLES20.glUseProgram(getProgramHandle());
        checkGlError("draw - glUseProgram");

        if (frame != null) {
            uploadBitmap(frame, true);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        checkGlError("Draw bitmap - glClear");

        GLES20.glEnableVertexAttribArray(getPositionHandle());
        checkGlError("Draw bitmap - glEnableVertexAttribArray - positionHandle");

        // The stride is 3 * 4 = 12 bytes: three 4-byte floats per vertex.
        GLES20.glVertexAttribPointer(getPositionHandle(), 3, GLES20.GL_FLOAT, false, 3 * 4, getVertexBuffer());
        checkGlError("glVertexAttribPointer - positionHandle");


        GLES20.glEnableVertexAttribArray(getTextureCoordinateHandle());
        checkGlError("glEnableVertexAttribArray - textureCoordinateHandle");

        // A stride of 0 means tightly packed data, here 2 floats = 8 bytes per vertex.
        GLES20.glVertexAttribPointer(getTextureCoordinateHandle(), 2, GLES20.GL_FLOAT, false, 0, getTextureCoordBuffer());
        checkGlError("glVertexAttribPointer - textureCoordinateHandle");

        // set texture uniform
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("glActiveTexture");
        // Points the sampler uniform at unit 0, the unit activated just above.
        GLES20.glUniform1i(getTextureHandle(), 0);
        checkGlError("glUniform1i");

        if (stMatrixHandle != -1 && stMatrix != null) {
            GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
            checkGlError("glUniformMatrix4fv - stMatrix");
        }

        boolean result = drawAndPresent(presentationTimeNs);

        GLES20.glDisableVertexAttribArray(getPositionHandle());
        checkGlError("glDisableVertexAttribArray - positionHandle");

        GLES20.glDisableVertexAttribArray(getTextureCoordinateHandle());
        checkGlError("glDisableVertexAttribArray - textureCoordinateHandle");

        return result;
    }

    boolean drawBitmap(Bitmap frame, long presentationTimeNs) {
        return drawFrame(frame, presentationTimeNs, -1, null);
    }

    /**
     * last = true writes textureIds[0], the texture that drawAndPresent binds. last = false writes
     * textureIds[1], which needs a texture count of at least two.
     */
    void uploadBitmap(@NonNull Bitmap image, boolean last) {
        int textureIndex = last ? 0 : 1;
        GLES20.glBindTexture(getTextureTarget(), getTextureIds()[textureIndex]);
        checkGlError("glBindTexture - frame");

        GLUtils.texImage2D(getTextureTarget(), 0, image, 0);
        checkGlError("Draw bitmap - texImage2D");
    }

    private boolean drawAndPresent(long presentationTimeNs) {
        // set texture id
        GLES20.glBindTexture(getTextureTarget(), getTextureIds()[0]);
        checkGlError("glBindTexture - drawTexture");

        // draw the triangles
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, DRAW_ORDER.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        checkGlError("glDrawElements");

        boolean result = true;
        // Only a timestamp of 0 or more presents the frame. A failed timestamp makes the result
        // false, but the swap is still tried, and a failed swap also yields false. With -1 the
        // quad is drawn without swapping and true is returned.
        if (presentationTimeNs > -1) {
            result = EGLExt.eglPresentationTimeANDROID(getEglDisplay(), getEglSurface(), presentationTimeNs);
            if (!result) {
                DebugLogger.logVerbose("Failed to set timestamp: %d", presentationTimeNs);
                checkEglError("eglPresentationTimeANDROID");
            }
            if (!EGL14.eglSwapBuffers(getEglDisplay(), getEglSurface())) {
                DebugLogger.logDebug("Failed to swap buffers");
                checkEglError("eglSwapBuffers");
                result = false;
            }
        }

        // Unbind the texture
        GLES20.glBindTexture(getTextureTarget(), 0);
        checkGlError("glBindTexture - reset");

        return result;
    }


    private void setupBuffers() {
        // Floats take 4 bytes and shorts take 2. GL needs native byte order, and position(0)
        // rewinds each buffer so GL reads from its first element.
        ByteBuffer bb = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4);
        bb.order(ByteOrder.nativeOrder());
        textureCoordBuffer = bb.asFloatBuffer();
        textureCoordBuffer.put(TEXTURE_COORDS);
        textureCoordBuffer.position(0);

        bb = ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(VERTEX_COORDS);
        vertexBuffer.position(0);

        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(DRAW_ORDER.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        indexBuffer = dlb.asShortBuffer();
        indexBuffer.put(DRAW_ORDER);
        indexBuffer.position(0);
    }

    private void createProgram() {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, getVertexShaderSource());
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderSource());

        GLES20.glAttachShader(getProgramHandle(), vertexShader);
        checkGlError("Setup buffers - glAttachShader - vertexShader");
        GLES20.glAttachShader(getProgramHandle(), fragmentShader);
        checkGlError("Setup buffers - glAttachShader - fragmentShader");
        GLES20.glLinkProgram(getProgramHandle());
        checkGlError("Setup buffers - glLinkProgram");

        final int[] linkStatus = new int[1];
        // On a link failure the program is deleted and the handle set to 0, which makes
        // setupHandles throw IllegalStateException.
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            DebugLogger.logVerbose("Could not link program: \n%s", GLES20.glGetProgramInfoLog(programHandle));
            GLES20.glDeleteProgram(programHandle);
            programHandle = 0;
        }
    }

    void setupHandles() {
        if (getProgramHandle() == 0) {
            throw new IllegalStateException("Invalid program, can't get handles");
        }
        // These names must match the subclass shader sources; a name that is not found yields -1.
        positionHandle = GLES20.glGetAttribLocation(getProgramHandle(), "vPosition");
        checkGlError("Setup textures - glGetAttribLocation - positionHandle");
        textureHandle = GLES20.glGetUniformLocation(getProgramHandle(), "uTexture");
        checkGlError("Setup textures - glGetAttribLocation - textureHandle");
        textureCoordinateHandle = GLES20.glGetAttribLocation(getProgramHandle(), "aTexCoordinate");
        checkGlError("Setup textures - glGetAttribLocation - textureCoordinateHandle");
    }

    private void setupTextures() {
        // With a count below 1, no textures are generated and textureIds stays empty.
        if (getTextureCount() < 1) {
            return;
        }
        GLES20.glGenTextures(getTextureCount(), getTextureIds(), 0);
        checkGlError("Setup textures - glGenTextures");

        for (int i = 0; i < getTextureCount(); i++) {
            GLES20.glBindTexture(getTextureTarget(), getTextureIds()[i]);
            checkGlError("Setup textures - glBindTexture");

            // Nearest filtering when shrinking, linear when enlarging, and edge clamping on both
            // axes.
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            checkGlError("Setup textures - glTexParameterf - 1");
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            checkGlError("Setup textures - glTexParameterf - 2");
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("Setup textures - glTexParameterf - 3");
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("Setup textures - glTexParameterf - 4");
        }
        // Leaves no texture bound once setup finishes.
        GLES20.glBindTexture(getTextureTarget(), 0);
        checkGlError("glBindTexture - reset");
    }

    /**
     * Surface, then context, then thread binding, then display. The fields are reset to EGL_NO_*,
     * so EGL teardown is skipped next time; a null surface, as then, is not released again.
     */
    void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;

        if (surface != null) {
            surface.release();
        }
        surface = null;
    }

    /**
     * Errors are queried only when DebugLogger is enabled, and they are logged, never thrown.
     * Reading an error clears it, so each check reports what was raised since the previous read.
     */
    static void checkEglError(String msg) {
        if (!DebugLogger.isEnabled()) {
            return;
        }
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            DebugLogger.logWarning("%s: EGL error: 0x%x", msg, error);
        }
    }

    static void checkGlError(String msg) {
        if (!DebugLogger.isEnabled()) {
            return;
        }
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            DebugLogger.logWarning("%s: GLES20 error: 0x%x", msg, error);
        }
    }

    /**
     * Throws only when glCreateShader returned 0.
     */
    private static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        TextureRenderer.checkGlError("glCreateShader");
        GLES20.glShaderSource(shader, source);
        TextureRenderer.checkGlError("glShaderSource");
        GLES20.glCompileShader(shader);
        TextureRenderer.checkGlError("glCompileShader");
        if (shader == 0) {
            throw new RuntimeException("Unable to load shader");
        }
        return shader;
    }

    Surface getSurface() {
        return surface;
    }


    private int getPositionHandle() {
        return positionHandle;
    }

    private FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    private int getTextureCoordinateHandle() {
        return textureCoordinateHandle;
    }

    private FloatBuffer getTextureCoordBuffer() {
        return textureCoordBuffer;
    }

    private int getTextureHandle() {
        return textureHandle;
    }

    int[] getTextureIds() {
        return textureIds;
    }

    EGLSurface getEglSurface() {
        return eglSurface;
    }

    /**
     * Subclasses call this from createWindowSurface, and initEgl checks the stored value right
     * afterwards.
     */
    void setEglSurface(EGLSurface surface) {
        eglSurface = surface;
    }

    EGLDisplay getEglDisplay() {
        return eglDisplay;
    }

    int getProgramHandle() {
        return programHandle;
    }
}
