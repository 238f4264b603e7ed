/*
 * An immutable holder whose package-private constructor is called by getSystemConfig. The value is
 * null when the config lacks that key.
 */
package tv.belsario.config.api;

/**
 * SDK-wide settings of the configuration.
 */
public class SystemConfig {

    private final String lgWebOsVersionFor8DigitPinCode;

    SystemConfig(String lgWebOsVersionFor8DigitPinCode) {
        this.lgWebOsVersionFor8DigitPinCode = lgWebOsVersionFor8DigitPinCode;
    }

    public String getLGWebOSVersionFor8DigitPinCode() {
        return lgWebOsVersionFor8DigitPinCode;
    }
}
