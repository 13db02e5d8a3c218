package dev.e33.trellis.render;

import dev.e33.trellis.geom.Path;
import dev.e33.trellis.geom.Rect;
import dev.e33.trellis.text.TextLayout;

/**
 * 二维绘制面。颜色一律是 {@code 0xAARRGGBB}；空矩形、全透明颜色、不为正的线宽或半径什么都不画。
 * 坐标是逻辑坐标，经当前变换，受当前裁剪限制。
 */
public interface Canvas {

    /** 压入变换与裁剪；栈有上限，超了抛 {@link IllegalStateException}。 */
    void save();

    /** 弹回上一次 {@link #save} 的变换与裁剪；栈空时抛 {@link IllegalStateException}。 */
    void restore();

    /** 平移当前变换。 */
    void translate(float dx, float dy);

    /** 缩放当前变换。 */
    void scale(float sx, float sy);

    /** 与当前裁剪求交。 */
    void clip(Rect rect);

    /** 填充矩形。 */
    void fillRect(Rect rect, int argb);

    /** 填充圆角矩形。 */
    void fillRoundRect(Rect rect, float radius, int argb);

    /** 描圆角矩形的边，线宽居中压在边上。 */
    void strokeRoundRect(Rect rect, float radius, float strokeWidth, int argb);

    /** 画一条线段。 */
    void strokeLine(float x0, float y0, float x1, float y1, float strokeWidth, int argb);

    /** 填充圆。 */
    void fillCircle(float centerX, float centerY, float radius, int argb);

    /** 以 {@code baselineY} 为基线、从 {@code x} 起画一行字。 */
    void drawText(TextLayout layout, float x, float baselineY, int argb);

    /** 把图像拉伸铺满 {@code destination}，整体乘 {@code alpha}。 */
    void drawImage(long texture, Rect destination, float alpha);

    /**
     * 起一层离屏层：之后的绘制先画到离屏，{@link #endLayer} 时按 {@code alpha}（取值 (0, 1]）
     * 合成回 {@code bounds}。须在一帧之内、保存栈为空时开。
     */
    void beginLayer(Rect bounds, float alpha);

    /** 收尾最近一次 {@link #beginLayer}，把它合成上去。 */
    void endLayer();

    /** 填充路径。 */
    void fillPath(Path path, int argb);

    /** 描路径。 */
    void strokePath(Path path, float strokeWidth, int argb);
}
