package zcg;

/**
 * Receives log output one line at a time; set through Bridge.setLogger.
 */
public interface Logger {
    void log(String line);
}
