/*
 * Modes of the SDK; ConfigManager compares the name ACTIVE against the config's "mode", ignoring
 * case.
 */
package tv.belsario.config.api;

public enum SDKMode {
    ACTIVE,
    INACTIVE
}
