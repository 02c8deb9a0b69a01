package zcg;

/**
 * Loading this class first loads Zcg, so the native setup runs before any Bridge is built.
 */
public final class Bridge implements go.Seq.Proxy {
    static { Zcg.touch(); }
    
    private final int refnum;
    
    /**
     * Adds one more native reference each time this number is handed out.
     */
    @Override public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public Bridge() {
        // Creates the native object, then registers this wrapper so its reference is held as long
        // as the wrapper lives.
        this.refnum = __NewBridge();
        go.Seq.trackGoRef(refnum, this);
    }
    
    /**
     * Wraps a native object that already exists instead of creating a new one.
     */
    Bridge(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Bridge)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Bridge").append("{");
        return b.append("}").toString();
    }
    
    private static native int __NewBridge();
    
    public native void setConfig(boolean battlesList);
    
    public native void setDataDir(String path);
    
    public native void setLogger(Logger l);
    
    public native void setOverlayPref(boolean enabled);
    
    public native void setPaused(boolean on);
    
    public native void setProtector(Protector p);
    
    public native String start(String server, String token, String dataDir, long fd);
    
    public native String statusJSON();
    
    public native void stop();
    
    public native String version();
}
