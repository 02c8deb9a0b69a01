package zcg;

public abstract class Zcg {
    static {
        // go.Seq is set up before _init runs, so the native setup can rely on it.
        go.Seq.touch();
        _init();
    }
    
    private Zcg() {}
    
    private static native void _init();
    
    public static native Bridge newBridge();
    
    /**
     * Empty on purpose: calling it only forces the static block above to run.
     */
    public static void touch() {}
    
    /**
     * Lets a native Protector be used through the Java interface while its reference stays
     * tracked.
     */
    private static final class proxyProtector implements go.Seq.Proxy, Protector {
        private final int refnum;
        
        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        proxyProtector(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
        
        @Override public native boolean protect(long fd);
    }
    
    private static final class proxyLogger implements go.Seq.Proxy, Logger {
        private final int refnum;
        
        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        proxyLogger(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
        
        @Override public native void log(String line);
    }
}
