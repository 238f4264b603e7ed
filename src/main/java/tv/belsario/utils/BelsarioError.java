package tv.belsario.utils;

/**
 * Error reported to command callbacks, identified by a code such as GENERIC_ERROR,
 * COMMAND_FAILED, APP_NOT_RUNNING or EXCEEDED_TIMEOUT.
 */
public class BelsarioError extends Exception {

    private final String code;

    /**
     * Private: instances come only from newError.
     */
    private BelsarioError(String code, String message) {
        super(message);
        this.code = code;
    }

    public static BelsarioError newError(String code) {
        // The message is the code itself, so getMessage matches getCode.
        return new BelsarioError(code, code);
    }

    public static BelsarioError newError(String code, String message) {
        return new BelsarioError(code, message);
    }

    public String getCode() {
        return code;
    }
}
