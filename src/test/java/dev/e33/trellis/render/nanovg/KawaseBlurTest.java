/*
 * Checks the Kawase blur on a picture that is black on top and white below: pixels far from the
 * edge stay pure, the edge turns grey, and bad calls are refused.
 */
package dev.e33.trellis.render.nanovg;

import static dev.e33.trellis.render.nanovg.Gl.SIZE;
import static dev.e33.trellis.render.nanovg.Gl.assertPixel;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.e33.trellis.geom.Rect;

import org.junit.jupiter.api.Test;
import org.lwjgl.nanovg.NVGLUFramebuffer;
import org.lwjgl.nanovg.NanoVGGL3;

class KawaseBlurTest {

    @Test
    void blurSoftensAnEdgeAndKeepsItUpright() {
        Gl.open();
        // The blur is built from the canvas and closed before it.
        try (NvgCanvas canvas = NvgCanvas.create(); KawaseBlur blur = KawaseBlur.create(canvas)) {
            // The picture: black top half over white, drawn by the canvas into a framebuffer.
            NVGLUFramebuffer picture = NanoVGGL3.nvgluCreateFramebuffer(canvas.handle(), SIZE, SIZE, 0);
            NanoVGGL3.nvgluBindFramebuffer(canvas.handle(), picture);
            Gl.frame(canvas, c -> c.fillRect(new Rect(0, 0, SIZE, SIZE / 2f), 0xFF000000));
            NanoVGGL3.nvgluBindFramebuffer(canvas.handle(), null);

            long blurred = blur.blur(picture.texture(), SIZE, SIZE, 3);
            Gl.frame(canvas, c -> c.drawImage(blurred, new Rect(0, 0, SIZE, SIZE), 1f));
            // Black near the top shows the blurred result is not flipped vertically.
            assertPixel(0x000000, 8, 4);
            assertPixel(0xFFFFFF, 8, 60);
            // Rows 29 and 34 straddle the edge at row 32 and must be grey, neither near black nor
            // near white.
            for (int y : new int[] {SIZE / 2 - 3, SIZE / 2 + 2}) {
                int grey = Gl.rgb(8, y) & 0xFF;
                assertTrue(grey > 8 && grey < 247, "边缘没被柔化：" + grey);
            }

            // blur is refused while a canvas frame is open.
            canvas.begin(SIZE, SIZE, 1f);
            assertThrows(IllegalStateException.class, () -> blur.blur(picture.texture(), SIZE, SIZE, 1));
            canvas.end();
            // A zero last argument, width or texture each gives IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> blur.blur(picture.texture(), SIZE, SIZE, 0));
            assertThrows(IllegalArgumentException.class, () -> blur.blur(picture.texture(), 0, SIZE, 1));
            assertThrows(IllegalArgumentException.class, () -> blur.blur(0, SIZE, SIZE, 1));
            NanoVGGL3.nvgluDeleteFramebuffer(canvas.handle(), picture);
        }
    }
}
