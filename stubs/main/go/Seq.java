// 替身：gomobile 的 Java 运行时 go.Seq（真件随 gomobile bind 生成的库发布，任何仓库都不提供）。
// 这里没有 libgojni，也就没有 Go 一侧的对象要计数或释放：各方法只满足绑定类的调用。
package go;

public final class Seq {
    /** Go 对象在 Java 侧的包装。 */
    public interface Proxy {
        int incRefnum();
    }

    private Seq() {}

    /** 空方法：调用它只为先完成本类的加载。 */
    public static void touch() {}

    public static void trackGoRef(int refnum, Proxy p) {}

    public static void incGoRef(int refnum, Proxy p) {}
}
