package tv.belsario.app.discovery.protocol.msf;

import android.content.Context;
import tv.belsario.discovery.protocol.DiscoveryProtocol;
import tv.belsario.discovery.protocol.ProtocolType;

/** Samsung MSF discovery over mDNS (to be written); finds nothing yet. */
public class MsfDiscovery extends DiscoveryProtocol {

    private static MsfDiscovery instance;

    private MsfDiscovery() {
        super(ProtocolType.MSF);
    }

    public static synchronized MsfDiscovery getInstance(Context context) {
        if (null == instance) {
            instance = new MsfDiscovery();
        }
        return instance;
    }

    @Override
    public void onWifiActive() {
    }

    @Override
    public void startScan() {
    }

    @Override
    public void stopScan() {
    }
}
