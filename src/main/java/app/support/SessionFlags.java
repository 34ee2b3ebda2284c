package app.support;

/**
 * Plain holder: enabled starts false and token null until set.
 */
public class SessionFlags {
    public boolean enabled;
    public String token;
}
