package tv.belsario.config.api;

/**
 * Where the SDK configuration is fetched from; the system property belsario.config.url
 * overrides the address.
 */
public enum URLMode {
    PRODUCTION("https://config.screens.example/sdk/config");

    private final String url;

    URLMode(String url) {
        this.url = url;
    }

    /**
     * The property is read on every call, so setting it later still takes effect.
     */
    public String getUrl() {
        return System.getProperty("belsario.config.url", url);
    }
}
