// 替身：gomobile 的 Java 运行时 go.Seq（真件随 gomobile bind 生成的库发布，任何仓库都不提供）。
// 这里没有 libgojni：只在 Java 侧记下各 Go 对象的包装与引用计数。
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    /** Go 对象在 Java 侧的包装。 */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Proxy> tracked = new HashMap<>();
    private static final Map<Integer, Integer> refs = new HashMap<>();

    private Seq() {}

    /** 空方法：调用它只为先完成本类的加载。 */
    public static void touch() {}

    public static synchronized void trackGoRef(int refnum, Proxy p) {
        tracked.put(refnum, p);
    }

    public static synchronized void incGoRef(int refnum, Proxy p) {
        tracked.put(refnum, p);
        refs.merge(refnum, 1, Integer::sum);
    }
}
