package zcg;

/**
 * Set through Bridge.setProtector; the descriptor is passed as a long.
 */
public interface Protector {
    boolean protect(long fd);
}
