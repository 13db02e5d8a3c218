/*
 * Opens a demo window that draws each canvas feature once per frame until it is closed. After a GL
 * 3.2 core window is set up, the font is loaded into the canvas and a small picture is drawn once
 * into an offscreen framebuffer and blurred. The loop then fits the viewport to the framebuffer,
 * opens a canvas frame at the device pixel ratio, draws the scene and swaps buffers. Canvas and
 * blur close in the try before the window is destroyed, while the context still exists.
 */
package dev.e33.trellis.example;

import dev.e33.trellis.geom.Path;
import dev.e33.trellis.geom.Rect;
import dev.e33.trellis.render.nanovg.KawaseBlur;
import dev.e33.trellis.render.nanovg.NvgCanvas;
import dev.e33.trellis.text.TextLayout;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.nanovg.NVGLUFramebuffer;
import org.lwjgl.nanovg.NanoVGGL3;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/**
 * 示例：扮演调用方，开一个 800x600 的窗口，每项能力各画在一处，直到窗口关掉。
 *
 * <p>参数：TTF 字体文件，默认 DejaVu Sans。</p>
 */
public final class CanvasExample {

    /**
     * Stencil is cleared along with colour because NanoVG fills paths through the stencil buffer.
     */
    private static final int CLEAR_BITS = GL11.GL_COLOR_BUFFER_BIT | GL11.GL_STENCIL_BUFFER_BIT;

    private CanvasExample() {}

    public static void main(String[] args) throws IOException {
        String fontFile = args.length > 0 ? args[0] : "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("glfwInit 失败：没有显示？");
        }
        // NanoVGGL3 needs a GL 3 core context; this asks for 3.2 core, forward compatible.
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(800, 600, "trellis", 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("建不出 GL 3.2 core 窗口");
        }
        GLFW.glfwMakeContextCurrent(window);
        // Loads GL function pointers for the now current context, which must happen before any GL
        // call.
        GL.createCapabilities();
        byte[] bytes = Files.readAllBytes(Paths.get(fontFile));
        // NanoVG keeps reading the font from this buffer for as long as the context lives.
        ByteBuffer font = BufferUtils.createByteBuffer(bytes.length).put(bytes).flip();

        // Resources close in reverse order, so the blur, built on the canvas, is closed first.
        try (NvgCanvas canvas = NvgCanvas.create(); KawaseBlur blur = KawaseBlur.create(canvas)) {
            canvas.useFont("sans", font);
            // A small picture, drawn once into a framebuffer and blurred before the loop.
            NVGLUFramebuffer picture = NanoVGGL3.nvgluCreateFramebuffer(canvas.handle(), 160, 120, 0);
            NanoVGGL3.nvgluBindFramebuffer(canvas.handle(), picture);
            // The viewport must match the 160x120 framebuffer, since the frame below draws 160x120
            // at ratio 1.
            GL11.glViewport(0, 0, 160, 120);
            GL11.glClearColor(1f, 1f, 1f, 1f);
            GL11.glClear(CLEAR_BITS);
            canvas.begin(160, 120, 1f);
            canvas.fillRect(new Rect(10, 10, 60, 50), 0xFFE04040);
            canvas.fillCircle(115, 40, 30, 0xFF4080E0);
            canvas.drawText(new TextLayout("blur", 40f), 40, 108, 0xFF202020);
            canvas.end();
            // Passing null rebinds the window's default framebuffer before blurring and before the
            // loop draws.
            NanoVGGL3.nvgluBindFramebuffer(canvas.handle(), null);
            // The blur reads the framebuffer's GL texture name, while draw later shows the
            // framebuffer through its NanoVG image handle.
            long blurred = blur.blur(picture.texture(), 160, 120, 4);

            int[] windowWidth = new int[1];
            int[] windowHeight = new int[1];
            int[] pixelWidth = new int[1];
            int[] pixelHeight = new int[1];
            while (!GLFW.glfwWindowShouldClose(window)) {
                GLFW.glfwGetWindowSize(window, windowWidth, windowHeight);
                GLFW.glfwGetFramebufferSize(window, pixelWidth, pixelHeight);
                GL11.glViewport(0, 0, pixelWidth[0], pixelHeight[0]);
                GL11.glClearColor(0.95f, 0.95f, 0.92f, 1f);
                GL11.glClear(CLEAR_BITS);
                // The ratio is device width over logical width, e.g. 1600 / 800 = 2 on a doubled
                // display, so NanoVG renders at full pixel density.
                canvas.begin(windowWidth[0], windowHeight[0], (float) pixelWidth[0] / windowWidth[0]);
                draw(canvas, picture.image(), blurred);
                canvas.end();
                GLFW.glfwSwapBuffers(window);
                // Polling delivers the close request that ends the loop.
                GLFW.glfwPollEvents();
            }
            // Deleted through the canvas handle, so it has to happen before the try closes the
            // canvas.
            NanoVGGL3.nvgluDeleteFramebuffer(canvas.handle(), picture);
        } finally {
            GLFW.glfwDestroyWindow(window);
            GLFW.glfwTerminate();
        }
    }

    /** 一帧的内容：每项能力各占一处。 */
    private static void draw(NvgCanvas canvas, long picture, long blurred) {
        canvas.fillRect(new Rect(20, 20, 120, 80), 0xFFE04040);
        canvas.fillRoundRect(new Rect(160, 20, 120, 80), 16f, 0xFF40A060);
        canvas.strokeRoundRect(new Rect(300, 20, 120, 80), 16f, 4f, 0xFF4060C0);
        canvas.strokeLine(440, 20, 560, 100, 4f, 0xFF303030);
        canvas.fillCircle(640, 60, 40, 0xFFE0A020);

        Path wave = new Path().moveTo(20, 240).lineTo(20, 140).cubicTo(80, 100, 100, 260, 160, 160)
                .lineTo(160, 240).close();
        canvas.fillPath(wave, 0xFF80C0E0);
        canvas.strokePath(wave, 3f, 0xFF204060);

        canvas.drawText(new TextLayout("trellis", 40f), 190, 200, 0xFF202020);

        // Moved, scaled and clipped: the circle is cut where the clip ends.
        canvas.save();
        // Translate then scale: local (0, 0) lands at (400, 140) and the 80x60 clip covers 120x90
        // there; the circle spans local x 20 to 100, so the part past 80 is cut.
        canvas.translate(400, 140);
        canvas.scale(1.5f, 1.5f);
        canvas.clip(new Rect(0, 0, 80, 60));
        canvas.fillCircle(60, 30, 40, 0xFF9040C0);
        // Restoring here also empties the save stack, which beginLayer below requires.
        canvas.restore();

        // The layer at half alpha lets the bar below it show through.
        canvas.fillRect(new Rect(560, 170, 220, 30), 0xFF303030);
        // The layer's bounds match the rounded rect, so all of it is composited at half alpha.
        canvas.beginLayer(new Rect(580, 140, 180, 90), 0.5f);
        canvas.fillRoundRect(new Rect(580, 140, 180, 90), 12f, 0xFF2080F0);
        canvas.drawText(new TextLayout("layer", 32f), 630, 200, 0xFFFFFFFF);
        canvas.endLayer();

        // The original and blurred 160x120 pictures are each stretched twofold to 320x240, side by
        // side.
        canvas.drawImage(picture, new Rect(60, 300, 320, 240), 1f);
        canvas.drawImage(blurred, new Rect(420, 300, 320, 240), 1f);
    }
}
