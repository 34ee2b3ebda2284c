package app.sdk.internal.theme;

/**
 * Base of the themes PangThemeProvider loads and caches by type, such as PermissionTheme.
 */
public class PangTheme {
}
