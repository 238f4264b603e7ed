/*
 * Lists the kinds of discovery a device can be found through, each tied to the protocol that finds
 * it, with helpers that test that protocol.
 */
package tv.belsario.discovery.device;

import tv.belsario.discovery.protocol.ProtocolType;

public enum DiscoveryType {
    UPNP_ROOT(ProtocolType.SSDP),
    AV_TRANSPORT(ProtocolType.SSDP),
    MEDIA_RENDERER(ProtocolType.SSDP),
    CONNECTION_MANAGER(ProtocolType.SSDP),
    RENDERING_CONTROL(ProtocolType.SSDP),
    DIAL(ProtocolType.SSDP),
    ECP(ProtocolType.SSDP),
    UDAP(ProtocolType.SSDP),
    LG_WEBOS(ProtocolType.SSDP),
    SONY_IRCC(ProtocolType.SSDP),
    SONY_SCALAR_WEB_API(ProtocolType.SSDP),
    /**
     * Only SSDP and MSF kinds pass supportsSsdpOrMsf; the mDNS, Google Cast, TEST and UNKNOWN
     * kinds fail both helpers.
     */
    SAMSUNG_MSF(ProtocolType.MSF),
    WHISPERPLAY(ProtocolType.MDNS),
    GOOGLECAST(ProtocolType.GCAST),
    AIRPLAY(ProtocolType.MDNS),
    TEST(ProtocolType.TEST),
    /**
     * UNKNOWN maps to ProtocolType.ANY, yet neither helper counts ANY as SSDP or MSF.
     */
    UNKNOWN(ProtocolType.ANY);

    private final ProtocolType protocol;

    DiscoveryType(ProtocolType protocol) {
        this.protocol = protocol;
    }

    public ProtocolType getProtocol() {
        return protocol;
    }

    public boolean isSsdp() {
        if (protocol == ProtocolType.SSDP) {
            return true;
        }
        return false;
    }

    public boolean supportsSsdpOrMsf() {
        if (protocol == ProtocolType.SSDP ||
                protocol == ProtocolType.MSF) {
            return true;
        }
        return false;
    }
}
