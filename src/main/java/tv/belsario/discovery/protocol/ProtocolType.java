package tv.belsario.discovery.protocol;

/**
 * Discovery protocol types
 */
public enum ProtocolType {
    /**
     * Keys of the manager's protocol map.
     */
    SSDP,   // UPnP / SSDP protocol
    GCAST,  // Google Cast protocol
    MDNS,   // Multicast DNS / ZeroConf protocol
    MSF,
    WPLAY,
    TEST,
    ANY     // Any protocol
}
