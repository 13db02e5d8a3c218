/*
 * Blurs an OpenGL texture by drawing a full-screen quad several times with a five-tap shader,
 * alternating between two NanoVG framebuffers so each pass samples the previous pass's output.
 * create compiles and links the program and uploads the quad once. blur checks its arguments, then
 * has ensureBuffers build the framebuffer pair, or rebuild it when the size changes. It saves the
 * caller's GL state, runs the passes and restores that state in a finally block. The returned
 * image id belongs to one of the two framebuffers, so it stays valid only until the size changes
 * or close runs.
 */
package dev.e33.trellis.render.nanovg;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.lwjgl.nanovg.NVGLUFramebuffer;
import org.lwjgl.nanovg.NanoVG;
import org.lwjgl.nanovg.NanoVGGL3;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Kawase 模糊：给一张 OpenGL 纹理做多遍五点采样的柔化，结果是一张 NanoVG 图像 id。
 *
 * <p>每一遍在原尺寸上采中心（权重 4）与四个对角点（各权重 1），采样距离逐遍外扩。
 *
 * <h2>生命周期</h2>
 * <p>内部维护一对 pingpong 帧缓冲；{@link #blur(int, int, int, int)} 只要输入尺寸不变就原地复用，
 * 尺寸变了才重建。{@link #close()} 释放帧缓冲与 GL 着色器资源。
 * {@link #blur} 返回的 NanoVG image id 属于内部帧缓冲，随帧缓冲一起释放。
 *
 * <h2>别在帧中间调</h2>
 * <p>{@link #blur} 会临时移动 GL 的 framebuffer 绑定、viewport 与内建纹理绑定 ——
 * 而 NanoVG 是在 {@code nvgEndFrame} 里延迟下发自己攒下的绘制指令的；
 * 在 {@code canvas.begin()} 与 {@code canvas.end()} 之间调它，会让这一帧剩下的
 * NanoVG 指令画到错的目标上。
 * 调用方要么在一帧开始之前把模糊做完，要么先结束当前帧。
 */
public final class KawaseBlur implements AutoCloseable {

    /** 全屏四边形的顶点（NDC 坐标）：用 triangle strip 一条绘制，UV 由 vs 线性插值。 */
    private static final float[] QUAD = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f
    };

    /** 全屏顶点着色器：把 NDC 坐标换算成纹理坐标。 */
    private static final String VERTEX_SOURCE = """
            #version 150 core
            in vec2 aPos;
            out vec2 vUV;
            void main() {
                // GL 的裁剪空间是 -1..1，纹理坐标是 0..1
                vUV = aPos * 0.5 + 0.5;
                gl_Position = vec4(aPos, 0.0, 1.0);
            }
            """;

    /** Kawase 采样核：中心 + 四个等距角点，距离由 uOffset 给出。 */
    private static final String FRAGMENT_SOURCE = """
            #version 150 core
            uniform sampler2D uTexture;
            uniform vec2 uOffset;
            in vec2 vUV;
            out vec4 fragColor;
            void main() {
                vec4 sum = texture(uTexture, vUV) * 4.0;
                sum += texture(uTexture, vUV + vec2(-uOffset.x, -uOffset.y));
                sum += texture(uTexture, vUV + vec2( uOffset.x, -uOffset.y));
                sum += texture(uTexture, vUV + vec2(-uOffset.x,  uOffset.y));
                sum += texture(uTexture, vUV + vec2( uOffset.x,  uOffset.y));
                fragColor = sum / 8.0;
            }
            """;

    /**
     * Supplies the NanoVG context handle for creating and deleting framebuffers, and the inFrame
     * check that blur refuses to run inside.
     */
    private final NvgCanvas canvas;
    private final int program;
    private final int vao;
    private final int vbo;
    /**
     * Uniform locations are looked up once after a successful link; GL returns -1 for a name that
     * is not active, and uniform calls on -1 are silently ignored.
     */
    private final int textureUniform;
    private final int offsetUniform;

    /**
     * -1 means no buffers exist yet, so the first blur always fails the size check in
     * ensureBuffers and builds the pair.
     */
    private int bufferWidth = -1;
    private int bufferHeight = -1;

    private KawaseBlur(NvgCanvas canvas, int program, int vao, int vbo) {
        this.canvas = canvas;
        this.program = program;
        this.vao = vao;
        this.vbo = vbo;
        this.textureUniform = GL20.glGetUniformLocation(program, "uTexture");
        this.offsetUniform = GL20.glGetUniformLocation(program, "uOffset");
    }

    /** 在当前 GL 上下文里构建一个 Kawase 模糊器；与 {@code canvas} 同窗口创建。 */
    public static KawaseBlur create(NvgCanvas canvas) {
        Objects.requireNonNull(canvas, "canvas");
        int vs = compile(GL20.GL_VERTEX_SHADER, VERTEX_SOURCE);
        int fs = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT_SOURCE);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vs);
        GL20.glAttachShader(program, fs);
        // 属性位置须在链接之前绑定，与下面 glVertexAttribPointer 的 0 号对应
        GL20.glBindAttribLocation(program, 0, "aPos");
        // 片元输出显式绑到 0 号颜色输出
        GL30.glBindFragDataLocation(program, 0, "fragColor");
        // Linking happens after both attribute and output bindings, since those bindings only take
        // effect at link time.
        GL20.glLinkProgram(program);
        // 链接后 shader 对象可以释放（program 已持有编译后的字节码）
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        // On link failure the program is deleted before throwing; the shader objects were already
        // flagged for deletion above.
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IllegalStateException("Kawase 着色器链接失败：\n" + log);
        }
        // The VAO records the attribute-0 layout once, so each blur only has to bind the VAO.
        int vao = GL30.glGenVertexArrays();
        int vbo = GL15.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, QUAD, GL15.GL_STATIC_DRAW);
        // Two floats per vertex, tightly packed (stride 0), read from offset 0 of the currently
        // bound VBO.
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 0, 0L);
        GL20.glEnableVertexAttribArray(0);
        // The VAO is unbound first so that vertex setup done elsewhere cannot change the state it
        // recorded.
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        return new KawaseBlur(canvas, program, vao, vbo);
    }

    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        // A failed shader is deleted before the exception is thrown, so no handle is returned for
        // it.
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException("Kawase 着色器编译失败（type=" + type + "）：\n" + log);
        }
        return shader;
    }

    /**
     * 把一张 OpenGL 纹理模糊 {@code passes} 遍，返回结果的 NanoVG image id。
     *
     * <p>返回的 image id 属于内部帧缓冲：下次尺寸变化或 {@link #close()} 时随帧缓冲一起释放。
     *
     * @param sourceGlTexture 已上传到 GL 的纹理 id，须为正数
     * @param width           源纹理像素宽度
     * @param height          源纹理像素高度
     * @param passes          模糊遍数；小于 1 抛 {@link IllegalArgumentException}
     * @return 模糊后的 NanoVG image id
     */
    public long blur(int sourceGlTexture, int width, int height, int passes) {
        // All checks run before any GL state is read or changed, so an invalid call leaves GL
        // untouched.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("纹理尺寸必须为正：" + width + "x" + height);
        }
        if (passes < 1) {
            throw new IllegalArgumentException("趟数至少 1：" + passes);
        }
        if (sourceGlTexture <= 0) {
            throw new IllegalArgumentException("源纹理的 GL id 不合法：" + sourceGlTexture);
        }
        if (canvas.inFrame()) {
            // blur 会临时接管 GL 的 framebuffer / viewport / 内建纹理绑定，而 NanoVG 是在 nvgEndFrame 里
            // 延迟提交绘制指令的 —— 在帧中间调它，会让本帧剩下的 NanoVG 指令画到错的目标上。
            throw new IllegalStateException("""
                KawaseBlur 不能在 NanoVG 的帧中间调用：它会移动 GL 的 framebuffer 与 viewport，
                    而 NanoVG 是到 nvgEndFrame 才把攒下的绘制下发的 —— 这一帧的东西会画到错误的目标上。
                    要么在 canvas.begin() 之前模糊，要么先 end() 再 begin() 重开一帧。""");
        }

        // A size change deletes the old framebuffers here, which also invalidates any image id
        // returned by an earlier call.
        ensureBuffers(width, height);

        // 记下调用方状态，结束时原样恢复
        int prevFramebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        int[] prevViewport = new int[4];
        GL30.glGetIntegerv(GL11.GL_VIEWPORT, prevViewport);
        boolean prevBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean prevScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        // The binding is read on unit 0, the unit the passes bind to.
        int prevActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // This reads unit 0's binding because glActiveTexture just switched to that unit.
        int prevTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);

        try {
            // 模糊不需要混合或剪裁：采样本色即可
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);

            // Unit 0 is the only sampler unit used; the uniform is set once for all passes.
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            GL20.glUniform1i(textureUniform, 0);

            // The first pass reads the caller's texture and each later pass reads the previous
            // target. For example, passes = 3 writes buffers 0, 1, 0 and returns buffer 0's image.
            int source = sourceGlTexture;
            for (int pass = 0; pass < passes; pass++) {
                // pingpong：第 pass 遍写入 buffers[pass % 2]，读上一遍的结果
                NVGLUFramebuffer target = buffers.get(pass % buffers.size());
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, target.fbo());
                GL11.glViewport(0, 0, width, height);
                GL11.glClearColor(0f, 0f, 0f, 0f);
                // Clearing to transparent black means no leftovers from an earlier blur or size
                // survive into this pass.
                GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
                // 第 pass 遍的采样距离为 pass + 0.5 像素，逐遍外扩
                float offsetScale = pass + 0.5f;
                // The pixel offset is converted to UV units. With width 800, pass 0 gives 0.5 /
                // 800 = 0.000625 and pass 2 gives 2.5 / 800 = 0.003125.
                GL20.glUniform2f(offsetUniform, offsetScale / width, offsetScale / height);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, source);
                // QUAD.length / 2 = 4 vertices, which form two triangles that cover the whole
                // viewport.
                GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, QUAD.length / 2);
                source = target.texture();
            }
            // 最后一遍写入的是 (passes - 1) % 2 对应的缓冲
            return buffers.get((passes - 1) % buffers.size()).image();
        } finally {
            // Restoration runs on both the normal return and an exception, so the caller sees its
            // own framebuffer, viewport and bindings again.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, prevFramebuffer);
            GL11.glViewport(prevViewport[0], prevViewport[1], prevViewport[2], prevViewport[3]);
            // Blend and scissor are only re-enabled if they were on before; otherwise they stay
            // disabled as the passes left them.
            if (prevBlend) {
                GL11.glEnable(GL11.GL_BLEND);
            }
            if (prevScissor) {
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
            }
            GL20.glUseProgram(prevProgram);
            GL30.glBindVertexArray(prevVao);
            // The texture is rebound while unit 0 is still active, and only then is the caller's
            // active unit restored; swapping the two lines would put the texture on the wrong
            // unit.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTexture);
            GL13.glActiveTexture(prevActiveTexture);
        }
    }

    /**
     * After ensureBuffers returns, this list holds exactly two framebuffers, and freeBuffers
     * empties it.
     */
    private final List<NVGLUFramebuffer> buffers = new ArrayList<>();

    private void ensureBuffers(int width, int height) {
        // The count check also catches an empty list, so the pair is rebuilt after freeBuffers
        // even at an unchanged size.
        if (width == bufferWidth && height == bufferHeight && buffers.size() == 2) {
            return;
        }
        freeBuffers();
        for (int i = 0; i < 2; i++) {
            // Each NanoVG framebuffer provides an FBO to render into, a GL texture for the next
            // pass to sample, and a NanoVG image id for the result.
            NVGLUFramebuffer fb = NanoVGGL3.nvgluCreateFramebuffer(canvas.handle(), width, height, NanoVG.NVG_IMAGE_FLIPY);
            // If creation fails partway, the buffers already made are freed so the list is never
            // left holding only one.
            if (fb == null) {
                freeBuffers();
                throw new IllegalStateException("建不出模糊缓冲（" + width + "x" + height + "）");
            }
            buffers.add(fb);
        }
        bufferWidth = width;
        bufferHeight = height;
    }

    /**
     * Resetting the size to -1 forces the next blur to rebuild.
     */
    private void freeBuffers() {
        for (NVGLUFramebuffer fb : buffers) {
            NanoVGGL3.nvgluDeleteFramebuffer(canvas.handle(), fb);
        }
        buffers.clear();
        bufferWidth = -1;
        bufferHeight = -1;
    }

    @Override
    public void close() {
        // Framebuffers are freed through the canvas handle, which invalidates every image id that
        // blur returned, before the shader program and quad buffers are deleted.
        freeBuffers();
        GL20.glDeleteProgram(program);
        GL30.glDeleteVertexArrays(vao);
        GL15.glDeleteBuffers(vbo);
    }
}
