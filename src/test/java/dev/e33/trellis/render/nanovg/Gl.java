/*
 * Gives the GL tests a shared hidden 64x64 window, a helper that clears the bound target and draws
 * one frame, and pixel readback with a per-channel tolerance. open must run before the other
 * helpers, since they need its current context.
 */
package dev.e33.trellis.render.nanovg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** 测试用的调用方：一个隐藏的 GLFW 窗口（GL 3.2 core），外加按像素回读。 */
final class Gl {

    /** 窗口的边长，逻辑像素与设备像素一比一。 */
    static final int SIZE = 64;

    /**
     * Zero until open has created the window; later calls reuse it.
     */
    private static long window;

    private Gl() {}

    /** 让测试窗口的上下文成为当前上下文；第一次调用时建窗口。 */
    static void open() {
        if (window != 0L) {
            return;
        }
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("glfwInit 失败：没有显示？");
        }
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(SIZE, SIZE, "trellis test", 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("建不出 GL 3.2 core 窗口");
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    /** 把当前绑定的目标连同模板清成白色，再在上面画一帧。 */
    static void frame(NvgCanvas canvas, Consumer<NvgCanvas> draw) {
        GL11.glClearColor(1f, 1f, 1f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_STENCIL_BUFFER_BIT);
        // Logical size SIZE at ratio 1 makes logical coordinates equal device pixels.
        canvas.begin(SIZE, SIZE, 1f);
        draw.accept(canvas);
        canvas.end();
    }

    /** 像素 ({@code x}, {@code y}) 的 0xRRGGBB，{@code y} 从顶上数。 */
    static int rgb(int x, int y) {
        int[] pixel = new int[1];
        // Row 0 of glReadPixels is the bottom row.
        GL11.glReadPixels(x, SIZE - 1 - y, 1, 1, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixel);
        // Alpha is dropped so results compare against plain 0xRRGGBB.
        return pixel[0] & 0xFFFFFF;
    }

    /** 像素每个通道都与 {@code expected} 相差不过 4。 */
    static void assertPixel(int expected, int x, int y) {
        int actual = rgb(x, y);
        // Checks blue, green, then red; e.g. 0x7F81FF passes for an expected 0x8080FF.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) <= 4,
                    () -> String.format("(%d, %d) 是 %06X，应为 %06X", x, y, actual, expected));
        }
    }
}
