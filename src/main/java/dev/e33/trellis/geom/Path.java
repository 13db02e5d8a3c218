package dev.e33.trellis.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * 记下的一串路径命令：按调用顺序存起来，{@link #emitTo(Sink)} 时原样重放。
 *
 * <p>调用方用与 {@link Sink} 同样的四个命令来画它，每个命令返回本路径以便连写。</p>
 */
public final class Path {

    /** 接收路径命令的一方。 */
    public interface Sink {

        /** 从 ({@code x}, {@code y}) 起一段新的子路径。 */
        void moveTo(float x, float y);

        /** 直线连到 ({@code x}, {@code y})。 */
        void lineTo(float x, float y);

        /** 以两个控制点画三次贝塞尔曲线到 ({@code x}, {@code y})。 */
        void cubicTo(float c1x, float c1y, float c2x, float c2y, float x, float y);

        /** 闭合当前子路径。 */
        void close();
    }

    /** 记下的命令，每条对 sink 重放一次。 */
    private final List<Consumer<Sink>> commands = new ArrayList<>();

    /** 记下一条 {@link Sink#moveTo}。 */
    public Path moveTo(float x, float y) {
        commands.add(sink -> sink.moveTo(x, y));
        return this;
    }

    /** 记下一条 {@link Sink#lineTo}。 */
    public Path lineTo(float x, float y) {
        commands.add(sink -> sink.lineTo(x, y));
        return this;
    }

    /** 记下一条 {@link Sink#cubicTo}。 */
    public Path cubicTo(float c1x, float c1y, float c2x, float c2y, float x, float y) {
        commands.add(sink -> sink.cubicTo(c1x, c1y, c2x, c2y, x, y));
        return this;
    }

    /** 记下一条 {@link Sink#close}。 */
    public Path close() {
        commands.add(Sink::close);
        return this;
    }

    /** 一条命令都没有。 */
    public boolean isEmpty() {
        return commands.isEmpty();
    }

    /** 按记下的顺序把命令交给 {@code sink}。 */
    public void emitTo(Sink sink) {
        Objects.requireNonNull(sink, "sink");
        commands.forEach(command -> command.accept(sink));
    }
}
