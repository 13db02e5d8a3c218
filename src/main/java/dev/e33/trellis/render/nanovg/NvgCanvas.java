/*
 * Turns Canvas drawing calls into NanoVG commands on one context handle. Transform and clip live
 * inside NanoVG, and this class keeps only counters for save levels and offscreen layers. A frame
 * runs begin, then drawing, then end, and both ends call repairStack, which unwinds anything left
 * open and throws. An offscreen layer ends the current NanoVG frame, binds its own framebuffer and
 * starts a fresh frame there. endLayer switches back and paints the layer's image over its bounds.
 * Framebuffers still referenced by queued composites wait in pendingDelete until nvgEndFrame has
 * flushed them.
 */
package dev.e33.trellis.render.nanovg;

import dev.e33.trellis.geom.Path;
import dev.e33.trellis.geom.Rect;
import dev.e33.trellis.render.Canvas;
import dev.e33.trellis.text.TextLayout;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import org.lwjgl.nanovg.NVGColor;
import org.lwjgl.nanovg.NVGLUFramebuffer;
import org.lwjgl.nanovg.NVGPaint;
import org.lwjgl.nanovg.NanoVG;
import org.lwjgl.nanovg.NanoVGGL3;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * {@link Canvas} 在 NanoVG 上的实现。
 *
 * <h2>NanoVG 自己管状态</h2>
 *
 * <p>NanoVG 有 {@code nvgSave}/{@code nvgRestore} 保存变换和裁剪栈。所以这个类
 * <b>没有</b>变换矩阵：{@link #save}/{@link #restore} 直接转发给 NanoVG，
 * {@link #translate}/{@link #scale} 直接调它的矩阵函数，{@code restore} 撤销变换是
 * NanoVG 的内建能力。</p>
 *
 * <p>本类自己记的是<b>保存深度</b>和离屏层数：修栈时据此知道要补多少个
 * {@code nvgRestore}、要关多少个离屏层。详见 {@link #repairStack(String)}。</p>
 *
 * <h2>save 了没 restore</h2>
 *
 * <p>有组件 save 了没 restore，保存栈就会一直长。所以：{@link #save} 到
 * {@link #MAX_DEPTH} - 1 层（NanoVG 的状态栈还要放帧的底层状态）就抛异常；而每帧开始与结束（{@link #begin} / {@link #end}）
 * 由本类把栈弹平，看见多出来的保存层或离屏层就抛出显式异常。</p>
 */
public final class NvgCanvas implements Canvas, AutoCloseable {

    /** 创建 NanoVG 上下文用的标志：抗锯齿 + 模板描边。 */
    private static final int FLAGS = NanoVGGL3.NVG_ANTIALIAS | NanoVGGL3.NVG_STENCIL_STROKES;

    /** 保存栈深度与离屏层嵌套的上限。 */
    private static final int MAX_DEPTH = 32;

    /** nvgFillColor 是按值存进上下文的，复用同一个对象即可。 */
    private final NVGColor scratch = NVGColor.create();

    /** 画位图用的图案：每次重新设，复用即可，省掉每张图一次分配。 */
    private final NVGPaint scratchPaint = NVGPaint.create();

    /**
     * 正在进行的离屏层——最内层的排前。撤销一层单靠 NanoVG 的 restore 不够：
     * 换渲染目标是在一帧里发生的，而 NanoVG 的状态栈不会跨帧，所以切换和切回都要
     * 把开的那一帧结束再开回来，保存栈随之清空。
     */
    private final Deque<Layer> layers = new ArrayDeque<>();

    /**
     * 渲染目标栈：每层记着 FBO、视口，以及回到这一层重开帧时 NanoVG 需要的逻辑尺寸。
     */
    private final Deque<Target> targets = new ArrayDeque<>();

    /**
     * 已经交还、但帧还没结束的离屏缓冲。
     *
     * <p>合成这些层的绘制命令要到 {@code nvgEndFrame} 才提交，删早了就会用到已删的
     * 纹理，所以攒到帧尾再删。</p>
     */
    private final Deque<NVGLUFramebuffer> pendingDelete = new ArrayDeque<>();

    /** NanoVG 上下文句柄。 */
    private long ctx;

    /** 最近注册的字体名；{@code drawText} 每次按名设当前字体。 */
    private String fontFace;

    /** 当前像素比；像素对齐与离屏层尺寸据此换算。 */
    private float pixelRatio = 1f;

    /** 像素对齐开关，见 {@link #snapping(boolean)}。 */
    private boolean pixelSnap = true;

    /** 当前保存深度。 */
    private int depth;

    /** 已开、未收尾的离屏层数。 */
    private int layerDepth;

    /** 当前是否在 {@link #begin}/{@link #end} 之间。 */
    private boolean inFrame;

    /** 开关矩形的像素对齐；默认开。 */
    public NvgCanvas snapping(boolean enabled) {
        // Only snapBox reads this flag, so it affects fillRect and fillRoundRect but not strokes,
        // lines, circles, text or images.
        pixelSnap = enabled;
        return this;
    }

    /** 一个渲染目标：FBO、视口，以及在它上面开帧用的逻辑尺寸。 */
    private record Target(
            int framebuffer,
            int[] viewport,
            float logicalWidth,
            float logicalHeight) {}

    /**
     * An open offscreen layer: the framebuffer it draws into, the logical bounds it composites
     * back onto, and the alpha multiplied into that composite.
     */
    private static final class Layer {

        private final NVGLUFramebuffer framebuffer;

        private final Rect bounds;

        private final float alpha;

        private Layer(NVGLUFramebuffer framebuffer, Rect bounds, float alpha) {
            this.framebuffer = framebuffer;
            this.bounds = bounds;
            this.alpha = alpha;
        }
    }

    /**
     * Both factories come through here, and nothing is checked at this point, so create and attach
     * each reject a zero handle themselves.
     */
    private NvgCanvas(long ctx) {
        this.ctx = ctx;
    }

    /**
     * 在当前线程的 GL 上下文上新建 NanoVG 上下文（GL3 后端）。
     *
     * @throws IllegalStateException 创建失败——当前线程没有可用的 GL 上下文，
     *                               或 native 未装入。
     */
    public static NvgCanvas create() {
        long created;
        try {
            // Any Throwable, including a link error from missing native libraries, is wrapped so
            // callers see one exception type.
            created = NanoVGGL3.nvgCreate(FLAGS);
        } catch (Throwable t) {
            throw new IllegalStateException("加载 NanoVG 失败（native 不在 classpath 上？）。flags=" + FLAGS, t);
        }
        // A zero handle means the GL3 backend did not start; rejecting it here means no drawing
        // call ever runs against handle 0.
        if (created == 0L) {
            throw new IllegalStateException("nvgCreate 返回 0：GL3 后端初始化失败。当前线程上真的有 current 的 GL 上下文吗？ flags=" + FLAGS);
        }
        return new NvgCanvas(created);
    }

    /**
     * 接管一个<b>宿主已有</b>的 NanoVG 上下文，不创建新的。
     *
     * <p>本类画在宿主的上下文里，和宿主共用字体与状态栈。{@link #close()} 会删除
     * 这个上下文。</p>
     *
     * @param existingContext 宿主已存在的 NanoVG 上下文句柄；{@code 0} 非法
     */
    public static NvgCanvas attach(long existingContext) {
        if (existingContext == 0L) {
            throw new IllegalArgumentException("上下文句柄为 0。这不是「没有上下文」而是调用方拿错了值 —— 静默接受它会让后面第一句绘制崩在一个和根因无关的地方。");
        }
        return new NvgCanvas(existingContext);
    }

    /**
     * 接管宿主上下文，并定下初始像素比。
     *
     * <p>像素比决定像素对齐的网格粗细。</p>
     *
     * @param pixelRatio 同 {@link #begin(int, int, float)}，须为正数
     */
    public static NvgCanvas attach(long existingContext, float pixelRatio) {
        // Written as !(x > 0) so NaN is rejected along with zero and negative values.
        if (!(pixelRatio > 0)) {
            throw new IllegalArgumentException("pixelRatio 必须是正数，给的是 " + pixelRatio + "。0 或负数会让对齐网格退化，之后每一步绘制都按错的网格算。");
        }
        NvgCanvas canvas = attach(existingContext);
        // Only the starting value; begin replaces it with the ratio passed for each frame.
        canvas.pixelRatio = pixelRatio;
        return canvas;
    }

    /** 底层上下文句柄。 */
    public long handle() {
        return ctx;
    }

    /** 上下文是否还没被 {@link #close()} 关掉。 */
    public boolean valid() {
        // close sets the handle to 0, so this reads false afterwards.
        return ctx != 0L;
    }

    /** 当前是否在一帧里。 */
    public boolean inFrame() {
        return inFrame;
    }

    /** 当前保存深度。 */
    public int depth() {
        return depth;
    }

    /**
     * 注册字体并设为当前字体。{@code data} 须是直接缓冲，并在上下文存活期间保持
     * 有效（{@code freeData=0}：数据由调用方管）。
     */
    public void useFont(String name, ByteBuffer data) {
        Objects.requireNonNull(data, "data");
        // Passing 0 as the last argument keeps NanoVG from freeing data, which is why the buffer
        // must outlive the context. A negative id means the font was refused.
        int id = NanoVG.nvgCreateFontMem(ctx, name, data, 0);
        if (id < 0) {
            throw new IllegalStateException("注册字体失败：" + name + "（文件不是有效的 TTF/OTF？）");
        }
        // Only the last successfully registered name is used by drawText; earlier fonts stay
        // registered but are no longer selected.
        this.fontFace = name;
    }

    /**
     * 开始一帧。
     *
     * <p>记下当前绑定的 FBO 与视口作为最底层的渲染目标，离屏层结束时切回它。</p>
     */
    public void begin(int width, int height, float pixelRatio) {
        // 上一帧漏了恢复是栈里的状况，不是这一帧自己的开销：在没建好新帧前修，
        // 报出来就是「上一帧漏了」，建完再报就全赖到这一帧身上。
        repairStack("begin");

        // Stored before any layer can be opened, so layer sizes in this frame use the new ratio.
        this.pixelRatio = pixelRatio;
        // Targets from an earlier frame are dropped. The bottom target is whatever FBO and
        // viewport are bound when begin runs, and endLayer returns there.
        targets.clear();
        int[] viewport = new int[4];
        GL30.glGetIntegerv(GL30.GL_VIEWPORT, viewport);
        targets.push(new Target(
                GL30.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), viewport, width, height));

        // width and height are logical units that NanoVG scales by pixelRatio; for example,
        // 800x600 at 2.0 covers 1600x1200 device pixels.
        NanoVG.nvgBeginFrame(ctx, width, height, pixelRatio);
        inFrame = true;
    }

    /**
     * 结束一帧：补平状态栈，提交绘制，再删掉这一帧攒下的离屏缓冲。
     * 不在帧里时什么都不做。
     */
    public void end() {
        // Calling end twice, or without begin, does nothing instead of failing.
        if (!inFrame) {
            return;
        }
        // Unwinding runs before nvgEndFrame, so the flushed frame ends on a level save stack; when
        // repairStack throws, the finally block still flushes the frame and frees its buffers.
        try {
            repairStack("end");
        } finally {
            NanoVG.nvgEndFrame(ctx);
            // nvgEndFrame 之后，合成用到的离屏缓冲才可以删。
            while (!pendingDelete.isEmpty()) {
                NanoVGGL3.nvgluDeleteFramebuffer(ctx, pendingDelete.pop());
            }
            inFrame = false;
        }
    }

    /**
     * 修栈时用：退出一层离屏层但不合成，也不抛异常——修栈之后本来就要抛一个
     * 说明问题的异常，这里不能把它盖掉。
     */
    private void endLayerSilently() {
        // poll takes the head, which is the innermost layer because beginLayer pushes onto the
        // front.
        Layer layer = layers.poll();
        if (layer == null) {
            return;
        }
        // Runtime failures while switching back are dropped so the IllegalStateException that
        // repairStack throws next is the one the caller sees.
        try {
            layerDepth--;
            // Switches back only when an offscreen target sits above the bottom one, so the bottom
            // target is never popped.
            if (targets.size() > 1) {
                returnToPrevious();
            }
            // 同样等帧尾再删。
            pendingDelete.push(layer.framebuffer);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * 把漏掉的离屏层和保存层全部弹掉，然后抛异常报告。
     *
     * <p>先关离屏层（每关一层都会重开帧、把保存深度清零），再弹剩下的保存层。</p>
     */
    private void repairStack(String where) {
        // Fast path for every balanced frame: nothing leaked and no exception.
        if (depth == 0 && layerDepth == 0) {
            return;
        }
        // Counts are taken before unwinding because closing a layer resets depth to 0 through
        // returnToPrevious.
        int leaked = depth;
        int leakedLayers = layerDepth;
        // Layers go first because each switch restarts the frame and zeroes depth. For example,
        // two leaked saves inside one open layer are cleared by that restart, and nvgRestore then
        // runs zero times.
        while (!layers.isEmpty()) {
            endLayerSilently();
        }
        while (depth > 0) {
            NanoVG.nvgRestore(ctx);
            depth--;
        }
        // Throws whenever anything was unwound, even though the stack is level again, so the
        // unbalanced code is reported.
        throw new IllegalStateException(where + "() 时还有 " + leaked + " 层保存、" + leakedLayers + " 个离屏层没收尾："
                + "有组件 save() 了没 restore()，或 beginLayer() 了没 endLayer()。\n    栈已经替你弹平（否则下一帧整块画布都会是歪的），\n    "
                + "但这一帧那之后的绘制已经错了 —— save()/restore() 与 beginLayer()/endLayer() 要配对。");
    }

    /** 释放 NanoVG 上下文。二次调用是幂等 no-op。 */
    @Override
    public void close() {
        if (ctx == 0L) {
            return;
        }
        // The context is deleted even when it came from attach. Zeroing the handle makes a second
        // close return early and makes valid() false.
        NanoVGGL3.nvgDelete(ctx);
        ctx = 0L;
    }

    @Override
    public void save() {
        // The limit is checked before nvgSave, so a refused save leaves both depth and NanoVG
        // state untouched. NanoVG's MAX_DEPTH states include the frame's base state, so MAX_DEPTH - 1
        // saves fit; a further nvgSave would be ignored while depth still counted it.
        if (depth >= MAX_DEPTH - 1) {
            throw new IllegalStateException("保存栈已经 " + depth + " 层了（上限 " + (MAX_DEPTH - 1) + "）：多半是在递归里忘了 restore()");
        }
        ready();
        NanoVG.nvgSave(ctx);
        // depth mirrors NanoVG's save stack so restore, beginLayer and repairStack know how many
        // levels exist.
        depth++;
    }

    @Override
    public void restore() {
        // Underflow is refused here instead of being passed to NanoVG, so depth never goes
        // negative.
        if (depth <= 0) {
            throw new IllegalStateException("restore() 比 save() 多了一次 —— 状态栈已经空了，没有东西可以弹");
        }
        NanoVG.nvgRestore(ctx);
        depth--;
    }

    @Override
    public void translate(float dx, float dy) {
        ready();
        NanoVG.nvgTranslate(ctx, dx, dy);
    }

    @Override
    public void scale(float sx, float sy) {
        ready();
        NanoVG.nvgScale(ctx, sx, sy);
    }

    @Override
    public void clip(Rect rect) {
        Objects.requireNonNull(rect, "rect");
        ready();
        // NanoVG 自带「与当前裁剪求交」语义（nvgIntersectScissor），正契合契约。
        NanoVG.nvgIntersectScissor(ctx, rect.x(), rect.y(), rect.width(), rect.height());
    }

    /**
     * Removes the scissor entirely instead of returning to an outer clip; the clip from an
     * enclosing level only comes back through restore.
     */
    public void resetClip() {
        ready();
        NanoVG.nvgResetScissor(ctx); // NanoVG 自带「清除到全屏」
    }

    /** 把一个逻辑坐标对齐到设备像素格。 */
    private float snap(float logical) {
        // Scales to device pixels, rounds, and scales back; for example, 10.3 at ratio 2 becomes
        // 20.6, then 21, then 10.5.
        return Math.round(logical * pixelRatio) / pixelRatio;
    }

    /**
     * 矩形逐边对齐到格线，<b>并保证不会坍塌</b>：原本有宽（高）的矩形对齐后若
     * 宽（高）归零，就补一个设备像素。
     */
    private Rect snapBox(Rect rect) {
        if (!pixelSnap) {
            return rect;
        }
        // Edges are snapped rather than x and width, so two boxes that share an edge snap to the
        // same grid line.
        float left = snap(rect.x());
        float top = snap(rect.y());
        float right = snap(rect.x() + rect.width());
        float bottom = snap(rect.y() + rect.height());
        // Example at ratio 1: x=10.2 and width 0.2 snap both edges to 10, so right becomes 11 and
        // the box keeps one device pixel.
        if (rect.width() > 0f && right <= left) {
            right = left + 1f / pixelRatio;
        }
        if (rect.height() > 0f && bottom <= top) {
            bottom = top + 1f / pixelRatio;
        }
        return new Rect(left, top, right - left, bottom - top);
    }

    @Override
    public void fillRect(Rect rect, int argb) {
        Objects.requireNonNull(rect, "rect");
        // The emptiness and alpha test uses the logical rectangle, before any snapping.
        if (invisible(rect, argb)) {
            return;
        }
        ready();
        Rect box = snapBox(rect);
        NanoVG.nvgBeginPath(ctx);
        NanoVG.nvgRect(ctx, box.x(), box.y(), box.width(), box.height());
        NanoVG.nvgFillColor(ctx, color(argb));
        NanoVG.nvgFill(ctx);
    }

    @Override
    public void fillRoundRect(Rect rect, float radius, int argb) {
        Objects.requireNonNull(rect, "rect");
        if (invisible(rect, argb)) {
            return;
        }
        ready();
        // 只对齐边界，半径不变。
        Rect box = snapBox(rect);
        NanoVG.nvgBeginPath(ctx);
        NanoVG.nvgRoundedRect(ctx, box.x(), box.y(), box.width(), box.height(), radius);
        NanoVG.nvgFillColor(ctx, color(argb));
        NanoVG.nvgFill(ctx);
    }

    @Override
    public void strokeRoundRect(Rect rect, float radius, float strokeWidth, int argb) {
        Objects.requireNonNull(rect, "rect");
        // !(strokeWidth > 0f) also skips NaN widths, along with zero and negative ones.
        if (invisible(rect, argb) || !(strokeWidth > 0f)) {
            return;
        }
        ready();
        NanoVG.nvgBeginPath(ctx);
        // The rectangle goes in unsnapped, because pixelSnap only applies to fills.
        NanoVG.nvgRoundedRect(ctx, rect.x(), rect.y(), rect.width(), rect.height(), radius);
        // 描边画在路径两侧（各半边），此处取最简置中描边——需要紧贴外缘时
        // 调用方把 rect 预先外扩 strokeWidth/2 即得「外对齐」。
        NanoVG.nvgStrokeWidth(ctx, strokeWidth);
        NanoVG.nvgStrokeColor(ctx, color(argb));
        NanoVG.nvgStroke(ctx);
    }

    @Override
    public void strokeLine(float x0, float y0, float x1, float y1, float strokeWidth, int argb) {
        // The unsigned shift leaves the alpha byte in 0..255, so an opaque colour such as
        // 0xFF000000 is not read as negative.
        if (!(strokeWidth > 0f) || (argb >>> 24) == 0) {
            return;
        }
        ready();
        NanoVG.nvgBeginPath(ctx);
        NanoVG.nvgMoveTo(ctx, x0, y0);
        NanoVG.nvgLineTo(ctx, x1, y1);
        NanoVG.nvgStrokeWidth(ctx, strokeWidth);
        NanoVG.nvgStrokeColor(ctx, color(argb));
        NanoVG.nvgStroke(ctx);
    }

    @Override
    public void fillCircle(float centerX, float centerY, float radius, int argb) {
        // NaN radii are skipped as well, because the comparison is negated.
        if (!(radius > 0f) || (argb >>> 24) == 0) {
            return;
        }
        ready();
        NanoVG.nvgBeginPath(ctx);
        NanoVG.nvgCircle(ctx, centerX, centerY, radius);
        NanoVG.nvgFillColor(ctx, color(argb));
        NanoVG.nvgFill(ctx);
    }

    @Override
    public void drawText(TextLayout layout, float x, float baselineY, int argb) {
        Objects.requireNonNull(layout, "layout");
        if (layout.isEmpty() || (argb >>> 24) == 0) {
            return; // 空串与全透明字都忽略
        }
        // Checked after the empty and transparent skip, so those calls draw nothing without
        // needing a font.
        if (fontFace == null) {
            throw new IllegalStateException("还没有可用字体：先调 useFont(name, data)");
        }
        ready();
        // Face, size and alignment are set on every call because nvgBeginFrame and restore can
        // reset NanoVG state between draws.
        NanoVG.nvgFontFace(ctx, fontFace);
        NanoVG.nvgFontSize(ctx, layout.fontSize());
        // Left and baseline alignment make x the start of the text and baselineY its baseline.
        NanoVG.nvgTextAlign(ctx, NanoVG.NVG_ALIGN_LEFT | NanoVG.NVG_ALIGN_BASELINE);
        NanoVG.nvgFillColor(ctx, color(argb));
        NanoVG.nvgText(ctx, x, baselineY, layout.text());
    }

    @Override
    public void drawImage(long texture, Rect destination, float alpha) {
        Objects.requireNonNull(destination, "destination");
        // Alpha is packed into an ARGB value only so invisible can be reused. An alpha of 0 or
        // below yields alpha byte 0 and draws nothing, while 0.5 yields round(127.5)=128 and is
        // drawn.
        if (invisible(destination, argbFromAlpha(alpha))) {
            return;
        }
        // Only the low 32 bits serve as the NanoVG image id, and ids that are zero or negative
        // after the cast are refused.
        if ((int) texture <= 0) {
            throw new IllegalArgumentException("纹理句柄不合法：" + texture);
        }
        ready();
        NanoVG.nvgBeginPath(ctx);
        NanoVG.nvgRect(ctx, destination.x(), destination.y(), destination.width(), destination.height());
        // Fills the rectangle just added with the texture stretched over that same rectangle.
        drawPattern(texture, destination, alpha);
    }

    /** 起一层离屏层。设计见 {@link Canvas#beginLayer}。 */
    @Override
    public void beginLayer(Rect bounds, float alpha) {
        Objects.requireNonNull(bounds, "bounds");
        if (bounds.isEmpty()) {
            // 没有面积就没有缓冲；合成也不知道该往哪儿放。这不值得一个离屏层。
            throw new IllegalArgumentException("层的范围不能是空的：" + bounds);
        }
        // NaN fails the first comparison and is refused too.
        if (!(alpha > 0f) || alpha > 1f) {
            throw new IllegalArgumentException("层的 alpha 必须在 (0, 1] 里：" + alpha);
        }
        if (!inFrame) {
            throw new IllegalStateException("beginLayer 必须在 begin()/end() 之间调用");
        }
        if (layerDepth >= MAX_DEPTH) {
            // 每多一层就多一张离屏缓冲。
            throw new IllegalStateException("离屏层嵌套超过 " + MAX_DEPTH + " 层");
        }
        // Device-pixel size, at least 1: a bound 100.4 wide at ratio 2 gives round(200.8)=201.
        int width = Math.max(1, Math.round(bounds.width() * pixelRatio));
        int height = Math.max(1, Math.round(bounds.height() * pixelRatio));
        // FBO 的内容上下颠倒，按翻转 Y 的图像建。
        NVGLUFramebuffer framebuffer = NanoVGGL3.nvgluCreateFramebuffer(ctx, width, height, NanoVG.NVG_IMAGE_FLIPY);
        if (framebuffer == null) {
            throw new IllegalStateException("建不出离屏层（" + width + "x" + height + "）");
        }
        // 换目标会重开帧、清空保存栈，所以要求此刻保存栈为空。
        if (depth != 0) {
            // 还没用过的缓冲，当场删掉。
            NanoVGGL3.nvgluDeleteFramebuffer(ctx, framebuffer);
            throw new IllegalStateException("beginLayer 必须从干净的变换状态开：现在保存栈上还有 "
                    + depth + " 层。换渲染目标要重开一帧，而重开一帧会复位变换与裁剪。");
        }

        Layer layer = new Layer(framebuffer, bounds, alpha);
        // After this the new FBO is bound and a fresh frame is running on it, so the translate
        // below starts from an identity transform.
        switchToLayer(layer, width, height);

        // 平移让 bounds 的原点落到离屏缓冲的原点，层内绘制照用原坐标。
        NanoVG.nvgTranslate(ctx, -bounds.x(), -bounds.y());
        // Recorded only after every check and the switch have succeeded.
        layers.push(layer);
        layerDepth++;
    }

    /**
     * 换到离屏层的 FBO，并在上面开好一帧。
     *
     * <p>NanoVG 的状态栈跨不了 {@code endFrame}/{@code beginFrame}，所以切换后
     * 保存深度归零。</p>
     */
    private void switchToLayer(Layer layer, int width, int height) {
        // Ending the frame flushes everything drawn so far into the current target before the
        // framebuffer changes.
        NanoVG.nvgEndFrame(ctx);
        // The logical size comes from the rounded pixel size, so it can differ slightly from
        // bounds; for example, 201 px at ratio 2 gives 100.5.
        float logicalWidth = width / pixelRatio;
        float logicalHeight = height / pixelRatio;
        // The stored viewport covers the whole FBO, so coming back to this target later restores
        // it exactly.
        targets.push(new Target(
                layer.framebuffer.fbo(), new int[] {0, 0, width, height}, logicalWidth, logicalHeight));

        // GL_FRAMEBUFFER binds the FBO for both reading and drawing.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, layer.framebuffer.fbo());
        GL11.glViewport(0, 0, width, height);
        // 清成全透明。
        GL11.glClearColor(0f, 0f, 0f, 0f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        NanoVG.nvgBeginFrame(ctx, logicalWidth, logicalHeight, pixelRatio);
        // nvgBeginFrame has just reset NanoVG's state stack, so the counter follows.
        depth = 0;
    }

    /** 切回上一个渲染目标，并在它上面开好帧。 */
    private void returnToPrevious() {
        // Flushes the layer's drawing into its FBO before it is unbound; the image is only
        // complete after this.
        NanoVG.nvgEndFrame(ctx);
        targets.pop();
        // begin always pushes a bottom target, so a target remains below the one just popped
        // whenever a layer was open.
        Target previous = targets.peek();

        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previous.framebuffer());
        // Restores the viewport recorded for that target; for the bottom target this is the
        // viewport read at begin.
        GL11.glViewport(previous.viewport()[0], previous.viewport()[1],
                previous.viewport()[2], previous.viewport()[3]);
        // Uses the current pixelRatio, not a ratio saved with the target.
        NanoVG.nvgBeginFrame(ctx, previous.logicalWidth(), previous.logicalHeight(), pixelRatio);
        // The outer target restarts with NanoVG's default transform and clip; an enclosing layer,
        // already the head of layers here, gets back the shift of its bounds to its origin.
        Layer outer = layers.peek();
        if (outer != null) {
            NanoVG.nvgTranslate(ctx, -outer.bounds.x(), -outer.bounds.y());
        }
        depth = 0;
    }

    @Override
    public void endLayer() {
        Layer layer = layers.poll();
        if (layer == null) {
            throw new IllegalStateException("endLayer() 比 beginLayer() 多了一次 —— 没有层可以合成了");
        }
        // The counter drops before switching, so it matches layers even if a later step throws.
        layerDepth--;
        returnToPrevious();

        // 把离屏缓冲当图案画回 bounds，乘上层的 alpha。
        ready();
        NanoVG.nvgBeginPath(ctx);
        NanoVG.nvgRect(ctx, layer.bounds.x(), layer.bounds.y(), layer.bounds.width(), layer.bounds.height());
        drawPattern(layer.framebuffer.image(), layer.bounds, layer.alpha);
        // 进 pendingDelete 帧尾再回收——合成这条命令还没被执行呢。
        pendingDelete.push(layer.framebuffer);
    }

    /** 以指定纹理填满 destination 铺装当前路径，{@code alpha} 乘进图案。 */
    private void drawPattern(long texture, Rect destination, float alpha) {
        // The pattern's origin and size match destination, so the texture is stretched once across
        // it with angle 0. The fill uses the path the caller has just built.
        NanoVG.nvgImagePattern(ctx, destination.x(), destination.y(),
                destination.width(), destination.height(), 0f, (int) texture, alpha, scratchPaint);
        NanoVG.nvgFillPaint(ctx, scratchPaint);
        NanoVG.nvgFill(ctx);
    }

    /** 线性 alpha [0,1] 钳位后转成装在 ARGB 顶段的值：alpha=1 → 0xFF000000。 */
    private static int argbFromAlpha(float alpha) {
        // Example: 0.25 becomes 63.75, which rounds to 64 and gives 0x40000000; inputs above 1
        // clamp to 0xFF000000.
        return (Math.round(Math.min(1f, Math.max(0f, alpha)) * 255f)) << 24;
    }

    @Override
    public void fillPath(Path path, int argb) {
        Objects.requireNonNull(path, "path");
        if (path.isEmpty() || (argb >>> 24) == 0) {
            return;
        }
        ready();
        NanoVG.nvgBeginPath(ctx);
        // The sink forwards each command to ctx, adding it to the path begun just above.
        path.emitTo(sink);
        NanoVG.nvgFillColor(ctx, color(argb));
        NanoVG.nvgFill(ctx);
    }

    @Override
    public void strokePath(Path path, float strokeWidth, int argb) {
        Objects.requireNonNull(path, "path");
        if (path.isEmpty() || (argb >>> 24) == 0 || !(strokeWidth > 0f)) {
            return;
        }
        ready();
        NanoVG.nvgBeginPath(ctx);
        path.emitTo(sink);
        NanoVG.nvgStrokeWidth(ctx, strokeWidth);
        NanoVG.nvgStrokeColor(ctx, color(argb));
        NanoVG.nvgStroke(ctx);
    }

    /** 把 {@link Path} 的路径命令直接转发给 NanoVG。 */
    private final Path.Sink sink = new Path.Sink() {
        @Override
        public void moveTo(float x, float y) {
            NanoVG.nvgMoveTo(ctx, x, y);
        }

        @Override
        public void lineTo(float x, float y) {
            NanoVG.nvgLineTo(ctx, x, y);
        }

        @Override
        public void cubicTo(float c1x, float c1y, float c2x, float c2y, float x, float y) {
            // 三次曲线直接对应 NanoVG 的三次贝塞尔。
            NanoVG.nvgBezierTo(ctx, c1x, c1y, c2x, c2y, x, y);
        }

        @Override
        public void close() {
            NanoVG.nvgClosePath(ctx);
        }
    };

    /** 空矩形或全透明颜色时不用画。 */
    private static boolean invisible(Rect rect, int argb) {
        // The unsigned shift isolates the alpha byte; any alpha from 1 to 255 counts as visible.
        return rect.isEmpty() || (argb >>> 24) == 0;
    }

    /** 绘制前调用：把全局 alpha 复位为 1。 */
    private void ready() {
        // Draw and state calls run this first, so a global alpha left on a shared context never
        // dims this canvas; layer opacity travels on the image pattern.
        NanoVG.nvgGlobalAlpha(ctx, 1f);
    }

    /** 把 0xAARRGGBB 转成 NanoVG 的按通道 {@link NVGColor}（复用 {@link #scratch}）。 */
    private NVGColor color(int argb) {
        // nvgRGBA takes red, green, blue and alpha in that order, so the alpha byte moves from the
        // top of argb to last; for example, 0x80FF0000 gives r=255, g=0, b=0, a=128.
        return NanoVG.nvgRGBA(
                (byte) (argb >>> 16 & 0xFF),
                (byte) (argb >>> 8 & 0xFF),
                (byte) (argb & 0xFF),
                (byte) (argb >>> 24 & 0xFF),
                scratch);
    }
}
