/*
 * Lists every supported device kind, with fixed display labels, a lowercase config key, capability
 * flags, and the discovery service types it requires or may also have. DeviceInstance reads
 * getRequiredServices to decide when a device is complete and ready, and it reads key to check the
 * allowed-type set and fetch per-type filters through getScreenDeviceConfig. fromKey maps a stored
 * key back to a constant and falls back to UNKNOWN. handlerClass names the launcher class for the
 * type, and isDefaultHandler is true only for types whose handler is GoogleCastConnection.
 */
package tv.belsario.app.device.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import tv.belsario.discovery.device.DiscoveryType;
import tv.belsario.device.platform.DialConnection;
import tv.belsario.device.platform.DialRsvpLauncher;
import tv.belsario.device.platform.EcpDialLauncher;
import tv.belsario.device.platform.FireTvHandler;
import tv.belsario.device.platform.GoogleCastConnection;
import tv.belsario.device.platform.LgWebOsConnection;
import tv.belsario.device.platform.MockAppLauncher;
import tv.belsario.device.platform.SamsungMsfCheckedLauncher;
import tv.belsario.device.platform.SonyScalarLauncher;
import tv.belsario.device.platform.VizioHandler;
import tv.belsario.device.platform.XboxHandler;
import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.utils.Logger;

public enum DeviceType 
{
    /**
     * Constructor arguments are positional: name, displayName, key, isScreen, isTv, isSony,
     * latency, useProxy, isAppStore, supportsInstall, supports3S, playlist, usesAtv, required,
     * optional, handler. The eighth one goes to usesProxy, even though the fields below declare
     * isAppStore first. This is the only constant with isTv false.
     */
    ANDROID("Android", "Android", "android",
            false, false, false,
            0,
            false,
            false,
            false,
            false,
            false,
            false,
            new DiscoveryType[] { DiscoveryType.UNKNOWN },
            new DiscoveryType[] { DiscoveryType.UNKNOWN },
            Class.class),
	/**
	 * DeviceInstance starts with this type, and fromKey returns it for any key that does not
	 * match.
	 */
	UNKNOWN("unknown", "Unknown", "unknown",
            false, true, false,
            0,
            false,
            false,
            false,
            false,
            false,
            false,
            new DiscoveryType[] { DiscoveryType.UNKNOWN },
            new DiscoveryType[] { DiscoveryType.UNKNOWN },
            Class.class),

    BAD_DEVICE("bad device", "Bad device", "bad_device",
            false, true, false,
            0,
            false,
            false,
            false,
            false,
            false,
            false,
            new DiscoveryType[] { DiscoveryType.UNKNOWN },
            new DiscoveryType[] { DiscoveryType.UNKNOWN },
            Class.class),

    TEST_DEVICE("Test Device", "Test Device", "test_device",
            false, true, false,
            3,
            true,
            true,
            true,
            false,
            false,
            false,
            new DiscoveryType[] { DiscoveryType.TEST },
            new DiscoveryType[] { DiscoveryType.UNKNOWN },
            MockAppLauncher.class),

	APPLETV("Apple TV", "Apple TV", "appletv",
            true, true, false,
            0,
            true,
            false,
            false,
            false,
            false,
            false,
            new DiscoveryType[] { DiscoveryType.AIRPLAY },
            new DiscoveryType[] { DiscoveryType.UNKNOWN },
            Class.class),

	ROKU("Roku", "Roku", "roku",
            false, true, false,
            0,
            true,
            true,
            true,
            false,
            false,
            true,
            new DiscoveryType[] { DiscoveryType.DIAL, DiscoveryType.ECP },
            new DiscoveryType[] { DiscoveryType.UNKNOWN },
            EcpDialLauncher.class),

    FIRETV("Fire TV", "Amazon Fire TV", "firetv",
            false, true, false,
            0,
            true,
            true,
            false,
            false,
            false,
            true,
            new DiscoveryType[] { DiscoveryType.DIAL },
            new DiscoveryType[] { DiscoveryType.UNKNOWN },
            FireTvHandler.class),

	/**
	 * The optional DIAL service here is where copyFromServices takes manufacturer and serial from.
	 */
	CHROMECAST("Chromecast", "Chromecast", "chromecast",
            false, true, false,
            0,
            false,
            false,
            false,
            true,
            true,
            true,
            new DiscoveryType[] { DiscoveryType.GOOGLECAST },
            new DiscoveryType[] { DiscoveryType.DIAL },
            GoogleCastConnection.class),

	LG_NETCAST("LG TV", "LG Netcast TV", "lg_netcast",
            false, true, true,
            6,
            true,
            true,
            true,
            false,
            false,
            true,
            new DiscoveryType[] { DiscoveryType.MEDIA_RENDERER },
            new DiscoveryType[] { DiscoveryType.DIAL },
            DialConnection.class),

    LG_WEBOS("LG TV", "LG WebOS TV", "lg_webos",
            false, true, true,
            3,
            false,
            false,
            false,
            false,
            false,
            false,
            new DiscoveryType[] { DiscoveryType.LG_WEBOS },
            new DiscoveryType[] { DiscoveryType.DIAL },
            LgWebOsConnection.class),

	VIZIO("Vizio TV", "Vizio TV", "vizio",
            false, true, false,
            0,
            false,
            false,
            false,
            false,
            false,
            true,
            new DiscoveryType[] { DiscoveryType.DIAL },
            new DiscoveryType[] { DiscoveryType.UNKNOWN },
            VizioHandler.class),

	SONYTV_2014("Sony TV", "Sony TV", "sonytv_2014",
            true, true, true,
            4,
            false,
            false,
            false,
            false,
            false,
            true,
            new DiscoveryType[] { DiscoveryType.SONY_SCALAR_WEB_API },
            new DiscoveryType[] { DiscoveryType.UNKNOWN },
            SonyScalarLauncher.class),

    /**
     * Shares GoogleCastConnection with CHROMECAST, so isDefaultHandler is true for exactly these
     * two constants.
     */
    SONY_ANDROID_TV("Sony Android TV", "Sony Android TV", "sony_android_tv",
            false, true, false,
            0,
            false,
            false,
            false,
            true,
            true,
            true,
            new DiscoveryType[] { DiscoveryType.SONY_SCALAR_WEB_API, DiscoveryType.GOOGLECAST },
            new DiscoveryType[] { DiscoveryType.UNKNOWN },
            GoogleCastConnection.class),

    SONY_BDP("Sony Blu-Ray Player", "Sony Blu-Ray Player", "sony_bdp",
            false, true, false,
            0,
            false,
            false,
            false,
            false,
            false,
            true,
            new DiscoveryType[] { DiscoveryType.DIAL },
            new DiscoveryType[] { DiscoveryType.UNKNOWN },
            DialRsvpLauncher.class),

	/**
	 * Both required services must be present before copyFromServices runs, because that branch
	 * reads fields from each of them.
	 */
	SAMSUNGTV_SMART("Samsung TV", "Samsung TV", "samsungtv_smart",
            false, true, false,
            0,
            true,
            true,
            false,
            false,
            false,
            false,
            new DiscoveryType[] { DiscoveryType.SAMSUNG_MSF, DiscoveryType.DIAL },
            new DiscoveryType[] { DiscoveryType.UNKNOWN },
            SamsungMsfCheckedLauncher.class),

    SAMSUNGTV_TIZEN("Samsung TV", "Samsung Tizen TV", "samsungtv_tizen",
            false, true, false,
            0,
            true,
            true,
            false,
            false,
            false,
            true,
            new DiscoveryType[] { DiscoveryType.SAMSUNG_MSF },
            new DiscoveryType[] { DiscoveryType.UNKNOWN },
            SamsungMsfCheckedLauncher.class),
            
    XBOX_ONE("XBOX ONE", "XBOX ONE", "xbox_one",
            false, true, false,
            0,
            true,
            false,
            false,
            false,
            false,
            false,
            new DiscoveryType[] { DiscoveryType.DIAL },
            new DiscoveryType[] { DiscoveryType.UNKNOWN },
            XboxHandler.class);

    /**
     * getName returns this label, not the constant identifier that Enum.name() gives.
     */
    public final String name;
    public final String displayName;
    /**
     * Matched case-insensitively by fromKey; it also serves as the lookup key in the
     * allowed-device set and in the ScreenDeviceConfig query.
     */
    public final String key;
	public final boolean isScreen;
	public final boolean isTv;
	public final boolean isSony;
	public final int latency;
	public final boolean isAppStore;
	public final boolean supportsInstall;
	public final boolean supports3S;
	public final boolean playlist;
	public final boolean usesProxy;
    public final boolean usesAtv;

	/*
     * Defines the required set of services this device should to be considered available
	 */
	private final DiscoveryType[] requiredServices;
	private final DiscoveryType[] optionalServices;
	
	/*
	 * Defines the default handler for this device
	 */
	public Class handlerClass;

	private static final String TAG = "DeviceType";
	
	private DeviceType(final String name,
                       final String displayName,
                       final String key,
                       final boolean isScreen,
                       final boolean isTv,
                       final boolean isSony,
                       final int latency,
                       final boolean useProxy,
                       final boolean isAppStore,
                       final boolean supportsInstall,
                       final boolean supports3S,
                       final boolean playlist,
                       final boolean usesAtv,
                       final DiscoveryType[] requiredServices,
                       final DiscoveryType[] optionalServices,
                       final Class handlerClass)
	{
        this.name = name;
        this.displayName = displayName;
        this.key = key;
        this.isScreen = isScreen;
		this.isTv = isTv;
		this.isSony = isSony;
		this.latency = latency;
		this.usesProxy = useProxy;
		this.isAppStore = isAppStore;
		this.supportsInstall = supportsInstall;
		this.supports3S = supports3S;
		this.playlist = playlist;
        this.usesAtv = usesAtv;
		
		this.requiredServices = requiredServices;
		this.optionalServices = optionalServices;
		this.handlerClass = handlerClass;
	}
	
	public DiscoveryType[] getRequiredServices()
	{
		return this.requiredServices;
	}

	/**
	 * Required entries come first, then optional ones, and duplicates and UNKNOWN entries are
	 * kept; e.g. required {DIAL, ECP} with optional {UNKNOWN} yields [DIAL, ECP, UNKNOWN].
	 */
	public DiscoveryType[] getAllServices()
	{
		Collection<DiscoveryType> services = new ArrayList<DiscoveryType>();
		
		services.addAll(Arrays.asList(this.requiredServices));
		services.addAll(Arrays.asList(this.optionalServices));
		
		return services.toArray(new DiscoveryType[0]);
	}
	
	public String getName()
	{
		return this.name;
	}
	
	// Returns true if this deviceType requires an active service
	public boolean requiresService(DiscoveryType discoveryType)
	{
        // A linear scan that writes a verbose log line on every call, whether or not the type
        // matches.
        for (DiscoveryType requiredServiceType : getRequiredServices())
		{
			if (discoveryType == requiredServiceType)
			{
				Logger.v(TAG, discoveryType + " is a required service");
				return true;
			}
		}
		
		Logger.v(TAG, discoveryType + " is not required service");
		
		return false;
	}
	
	public boolean isDefaultHandler()
	{
		return (this.handlerClass.equals(GoogleCastConnection.class));
	}

	/**
	 * Never returns null: a missing config or a ConfigDBException both give a new empty
	 * ScreenDeviceConfig. Any other exception still propagates to the caller.
	 */
	public ScreenDeviceConfig getScreenDeviceConfig()
    {

        ScreenDeviceConfig sdp = null;

        try
        {
            ScreenDeviceConfig result = ConfigManager.getInstance().getScreenDeviceConfig(key);

            if (null != result)
            {
                sdp = result;
            }
            else
            {
                sdp = new ScreenDeviceConfig();
            }
        }
        catch (ConfigDBException ex)
        {
            Logger.w(TAG, "Config not available");
            sdp = new ScreenDeviceConfig();
        }

        return sdp;
    }
	
	public static DeviceType fromKey(String key)
    {
        // A null key throws here; an unmatched key returns UNKNOWN, never null.
        key = key.toLowerCase();
        for (DeviceType dt : DeviceType.values())
        {
            if (dt.key.equalsIgnoreCase(key))
                return dt;
        }
        return DeviceType.UNKNOWN;
    }

}
