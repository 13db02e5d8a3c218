package dev.e33.trellis.geom;

/** 轴对齐矩形：左上角 ({@code x}, {@code y}) 与宽高，单位是逻辑坐标。 */
public record Rect(float x, float y, float width, float height) {

    /** 没有面积：宽或高不是正数（NaN 也算）。 */
    public boolean isEmpty() {
        // Written as !(v > 0f) so NaN counts as empty along with zero and negative sizes.
        return !(width > 0f) || !(height > 0f);
    }
}
