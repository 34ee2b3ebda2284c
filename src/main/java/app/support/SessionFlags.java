package app.support;

/**
 * Plain holder: debug starts false and buildType null until set.
 */
public class SessionFlags {
    public boolean debug;
    public String buildType;
}
