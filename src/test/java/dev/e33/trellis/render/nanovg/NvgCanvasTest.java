/*
 * Drives NvgCanvas against the hidden test window and checks the results by reading pixels back.
 * Each test gets a fresh canvas that is closed afterwards, while the window and font buffer are
 * shared across the class. The tests cover context ownership, leaked state at frame end, each
 * shape, pixel snapping, paths, text, images, transform and clip, and the save and layer limits.
 */
package dev.e33.trellis.render.nanovg;

import static dev.e33.trellis.render.nanovg.Gl.SIZE;
import static dev.e33.trellis.render.nanovg.Gl.assertPixel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.e33.trellis.geom.Path;
import dev.e33.trellis.geom.Rect;
import dev.e33.trellis.text.TextLayout;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.nanovg.NanoVG;
import org.lwjgl.nanovg.NanoVGGL3;

class NvgCanvasTest {

    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;
    private static final int BLACK = 0xFF000000;
    /**
     * Has no alpha byte because it is only compared against rgb(), which strips alpha.
     */
    private static final int WHITE = 0xFFFFFF;

    /** NanoVG 不拷贝字体数据，缓冲要活得比上下文久。 */
    private static ByteBuffer font;

    private NvgCanvas canvas;

    @BeforeAll
    static void window() throws IOException {
        Gl.open();
        byte[] bytes = Files.readAllBytes(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
        font = BufferUtils.createByteBuffer(bytes.length).put(bytes).flip();
    }

    @BeforeEach
    void create() {
        canvas = NvgCanvas.create();
    }

    @AfterEach
    void close() {
        canvas.close();
    }

    @Test
    void createdContextDrawsAndClosesOnce() {
        assertTrue(canvas.valid());
        Gl.frame(canvas, c -> c.fillRect(new Rect(8, 8, 16, 16), RED));
        assertPixel(0xFF0000, 12, 12);
        // A second close must be harmless, and valid then reports false.
        canvas.close();
        canvas.close();
        assertFalse(canvas.valid());
    }

    @Test
    void attachAdoptsTheHostContextAndRefusesBadArguments() {
        long host = NanoVGGL3.nvgCreate(NanoVGGL3.NVG_ANTIALIAS | NanoVGGL3.NVG_STENCIL_STROKES);
        // attach wraps a context made outside, and handle returns that same context.
        try (NvgCanvas attached = NvgCanvas.attach(host, 1f)) {
            assertEquals(host, attached.handle());
            Gl.frame(attached, c -> c.fillRect(new Rect(8, 8, 16, 16), BLUE));
            assertPixel(0x0000FF, 12, 12);
        }
        // Refused: a zero context, and a ratio of zero or NaN.
        assertThrows(IllegalArgumentException.class, () -> NvgCanvas.attach(0L));
        assertThrows(IllegalArgumentException.class, () -> NvgCanvas.attach(1L, 0f));
        assertThrows(IllegalArgumentException.class, () -> NvgCanvas.attach(1L, Float.NaN));
    }

    @Test
    void leakedSaveOrLayerIsLevelledNamedAndFlushed() {
        // Ending a frame with an open save throws, yet the message counts what was left open,
        // depth is back to zero, the frame is over, and the blue fill already reached the target.
        String message = assertThrows(IllegalStateException.class, () -> Gl.frame(canvas, c -> {
            c.fillRect(new Rect(8, 8, 16, 16), BLUE);
            c.save();
        })).getMessage();
        assertTrue(message.contains("1 层保存、0 个离屏层"), message);
        assertEquals(0, canvas.depth());
        assertFalse(canvas.inFrame());
        assertPixel(0x0000FF, 12, 12);

        canvas.begin(SIZE, SIZE, 1f);
        canvas.beginLayer(new Rect(0, 0, 8, 8), 1f);
        // A leaked layer is reported the same way.
        message = assertThrows(IllegalStateException.class, canvas::end).getMessage();
        assertTrue(message.contains("0 层保存、1 个离屏层"), message);

        // The canvas still draws normally after a failed end.
        Gl.frame(canvas, c -> c.fillRect(new Rect(8, 8, 16, 16), RED));
        assertPixel(0xFF0000, 12, 12);
    }

    @Test
    void shapesFillTheirOwnPixels() {
        Gl.frame(canvas, c -> {
            c.fillRect(new Rect(2, 2, 10, 10), RED);
            c.fillRoundRect(new Rect(20, 2, 10, 10), 4f, GREEN);
            c.strokeRoundRect(new Rect(38, 2, 20, 20), 2f, 2f, BLUE);
            c.strokeLine(2, 30, 30, 30, 2f, RED);
            c.fillCircle(16, 48, 8, GREEN);
        });
        assertPixel(0xFF0000, 6, 6);
        // Just right of the red rect, which spans x 2 to 12.
        assertPixel(WHITE, 14, 6);
        assertPixel(0x00FF00, 25, 7);
        // The corner pixel lies outside the rounding of radius 4.
        assertPixel(WHITE, 20, 2);
        assertPixel(0x0000FF, 38, 12);
        // The centre of the stroked rect stays hollow.
        assertPixel(WHITE, 48, 12);
        // A width-2 line along y = 30 covers y 29 to 31, so row 33 stays white.
        assertPixel(0xFF0000, 10, 29);
        assertPixel(WHITE, 10, 33);
        assertPixel(0x00FF00, 16, 48);
        assertPixel(WHITE, 26, 48);
    }

    @Test
    void invisibleShapesDrawNothing() {
        Gl.frame(canvas, c -> {
            // Each call is invisible for its own reason: zero alpha, zero width, zero stroke
            // width, NaN radius.
            c.fillRect(new Rect(0, 0, SIZE, SIZE), 0x00FF0000);
            c.fillRoundRect(new Rect(0, 0, 0, SIZE), 2f, RED);
            c.strokeLine(0, 10, SIZE, 10, 0f, RED);
            c.fillCircle(10, 10, Float.NaN, RED);
        });
        assertPixel(WHITE, 10, 10);
    }

    @Test
    void snappingPutsFillEdgesOnThePixelGrid() {
        Gl.frame(canvas, c -> {
            // With snapping on, the edge at 10.5 moves to 11, leaving pixel 10 white.
            c.fillRect(new Rect(10.5f, 2, 10, 10), RED);
            // Even a 0.2 by 0.2 rect ends up covering pixel (30, 6) fully.
            c.fillRect(new Rect(30.2f, 6.2f, 0.2f, 0.2f), RED);
        });
        assertPixel(WHITE, 10, 6);
        assertPixel(0xFF0000, 11, 6);
        assertPixel(0xFF0000, 30, 6);

        canvas.snapping(false);
        // Without snapping, pixel 10 is half covered, so it blends to neither white nor red.
        Gl.frame(canvas, c -> c.fillRect(new Rect(10.5f, 2, 10, 10), RED));
        int blended = Gl.rgb(10, 6);
        assertNotEquals(WHITE, blended);
        assertNotEquals(0xFF0000, blended);
    }

    @Test
    void pathsFillAndStrokeTheirCommands() {
        Path curved = new Path().moveTo(4, 4).lineTo(40, 4).cubicTo(40, 20, 30, 40, 4, 40).close();
        Gl.frame(canvas, c -> {
            c.fillPath(curved, RED);
            c.strokePath(new Path().moveTo(50, 4).lineTo(50, 60), 2f, BLUE);
            // An empty path draws nothing and does not throw.
            c.fillPath(new Path(), GREEN);
        });
        assertPixel(0xFF0000, 10, 10);
        // Inside the curve's bulge, outside the straight edge from (40, 4) to (4, 40).
        assertPixel(0xFF0000, 28, 24);
        assertPixel(WHITE, 38, 38);
        // The width-2 stroke along x = 50 covers column 49.
        assertPixel(0x0000FF, 49, 30);
    }

    @Test
    void textNeedsAFontAndSitsOnItsBaseline() {
        TextLayout word = new TextLayout("HH", 32f);
        canvas.begin(SIZE, SIZE, 1f);
        // Text with characters needs a font, while empty text is accepted without one.
        assertThrows(IllegalStateException.class, () -> canvas.drawText(word, 4, 40, BLACK));
        canvas.drawText(new TextLayout("", 32f), 4, 40, BLACK);
        // Loading junk font data inside a frame is refused.
        assertThrows(IllegalStateException.class, () -> canvas.useFont("junk", BufferUtils.createByteBuffer(64)));
        canvas.end();

        canvas.useFont("sans", font);
        Gl.frame(canvas, c -> c.drawText(word, 4, 40, BLACK));
        int above = 0;
        int below = 0;
        // Counts pure black pixels from row 10 down, split at the baseline row 40.
        for (int y = 10; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                if (Gl.rgb(x, y) == 0) {
                    if (y < 40) {
                        above++;
                    } else {
                        below++;
                    }
                }
            }
        }
        assertTrue(above > 40, "基线以上的字迹像素：" + above);
        // HH has no descenders, so nothing may be drawn at or below the baseline.
        assertEquals(0, below);
    }

    @Test
    void imageStretchesOverItsDestination() {
        // Two columns of texels: red on the left, blue on the right.
        ByteBuffer pixels = BufferUtils.createByteBuffer(16)
                .put(new byte[] {-1, 0, 0, -1, 0, 0, -1, -1, -1, 0, 0, -1, 0, 0, -1, -1}).flip();
        int image = NanoVG.nvgCreateImageRGBA(canvas.handle(), 2, 2, 0, pixels);
        Gl.frame(canvas, c -> {
            c.drawImage(image, new Rect(8, 8, 32, 32), 1f);
            // Alpha 0 draws nothing.
            c.drawImage(image, new Rect(44, 8, 16, 16), 0f);
        });
        // The 2x2 image is stretched over x 8 to 40, so x 12 falls in the left column and x 36 in
        // the right.
        assertPixel(0xFF0000, 12, 24);
        assertPixel(0x0000FF, 36, 24);
        assertPixel(WHITE, 50, 16);
        assertThrows(IllegalArgumentException.class, () -> canvas.drawImage(0, new Rect(0, 0, 4, 4), 1f));
    }

    @Test
    void transformAndClipMoveAndConfineFills() {
        Gl.frame(canvas, c -> {
            c.save();
            // Translate then scale maps the rect to x 20 to 30, y 4 to 14, which holds (28, 12)
            // but not (6, 6).
            c.translate(20, 0);
            c.scale(2, 2);
            c.fillRect(new Rect(0, 2, 5, 5), RED);
            c.restore();
            c.save();
            c.clip(new Rect(0, 30, 32, 10));
            // The two clips intersect to x 16 to 32, y 30 to 40, so only that part of the blue
            // fill shows.
            c.clip(new Rect(16, 0, 48, SIZE));
            c.fillRect(new Rect(0, 20, SIZE, 30), BLUE);
            c.restore();
            // restore dropped both clips, so the green band is whole.
            c.fillRect(new Rect(0, 44, SIZE, 8), GREEN);
            c.clip(new Rect(0, 0, 1, 1));
            // resetClip lifts a clip without a restore, so the last red band shows.
            c.resetClip();
            c.fillRect(new Rect(0, 56, SIZE, 8), RED);
        });
        assertPixel(0xFF0000, 28, 12);
        assertPixel(WHITE, 6, 6);
        assertPixel(0x0000FF, 24, 35);
        assertPixel(WHITE, 8, 35);
        assertPixel(WHITE, 40, 35);
        assertPixel(0x00FF00, 50, 48);
        assertPixel(0xFF0000, 50, 60);
    }

    @Test
    void saveStackRefusesUnderflowAndA32ndLevel() {
        canvas.begin(SIZE, SIZE, 1f);
        assertThrows(IllegalStateException.class, canvas::restore);
        // 31 saves succeed and the next one is refused.
        for (int i = 0; i < 31; i++) {
            canvas.save();
        }
        assertThrows(IllegalStateException.class, canvas::save);
        for (int i = 0; i < 31; i++) {
            canvas.restore();
        }
        canvas.end();
    }

    @Test
    void layersCompositeUprightWithAlphaAndNestInPlace() {
        Gl.frame(canvas, c -> {
            c.beginLayer(new Rect(8, 8, 48, 48), 0.5f);
            c.fillRect(new Rect(8, 8, 48, 16), RED);
            c.beginLayer(new Rect(8, 28, 20, 12), 1f);
            c.fillRect(new Rect(8, 28, 20, 12), BLUE);
            c.endLayer();
            c.fillRect(new Rect(40, 40, 8, 8), GREEN);
            c.endLayer();
        });
        // Red at half alpha over white: R stays 0xFF, while G and B become about 0xFF / 2 = 0x80.
        assertPixel(0xFF8080, 20, 12);
        // The inner layer at alpha 1 lands in the outer one, which then halves it like the red.
        assertPixel(0x8080FF, 10, 30);
        // Green drawn after the inner endLayer still goes into the outer layer.
        assertPixel(0x80FF80, 44, 44);
        assertPixel(WHITE, 60, 60);
    }

    @Test
    void layerRefusals() {
        Rect bounds = new Rect(0, 0, 8, 8);
        // No frame is open yet, so beginLayer is a state error.
        assertThrows(IllegalStateException.class, () -> canvas.beginLayer(bounds, 1f));
        canvas.begin(SIZE, SIZE, 1f);
        assertThrows(IllegalArgumentException.class, () -> canvas.beginLayer(new Rect(0, 0, 0, 8), 1f));
        assertThrows(IllegalArgumentException.class, () -> canvas.beginLayer(bounds, 0f));
        assertThrows(IllegalArgumentException.class, () -> canvas.beginLayer(bounds, 1.5f));
        assertThrows(IllegalStateException.class, canvas::endLayer);
        canvas.save();
        // Layers are refused while the save stack is not empty.
        assertThrows(IllegalStateException.class, () -> canvas.beginLayer(bounds, 1f));
        canvas.restore();
        // 32 nested layers are allowed and a 33rd is refused.
        for (int i = 0; i < 32; i++) {
            canvas.beginLayer(bounds, 1f);
        }
        assertThrows(IllegalStateException.class, () -> canvas.beginLayer(bounds, 1f));
        for (int i = 0; i < 32; i++) {
            canvas.endLayer();
        }
        canvas.end();
    }
}
