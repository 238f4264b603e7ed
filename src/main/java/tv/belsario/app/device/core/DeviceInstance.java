/*
 * Models one discovered screen device as a set of discovery services in serviceMap, keyed by
 * DiscoveryType, and also holds a singleton for the local Android device. Discovery code fills
 * serviceMap. updateTypeFromServices and resolveType then adopt the first known DeviceType a
 * service reports, and copyFromServices copies identity fields from the services that type relies
 * on. syncState turns the statuses of the required services into this device's power state. Power
 * transitions stamp onTime and offTime, which the latency and duration getters measure against
 * timestamps held by the DiscoveryManager singleton. checkAllowed and isAllowedByConfig test the
 * device against the configured set of allowed types and the per-type filters.
 */
package tv.belsario.app.device.core;

import android.os.Build;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.api.BelsarioContext;
import tv.belsario.discovery.device.AppleTvDevice;
import tv.belsario.discovery.device.BaseDevice;
import tv.belsario.discovery.device.CastDeviceInfo;
import tv.belsario.discovery.device.DiscoveryType;
import tv.belsario.discovery.device.PowerState;
import tv.belsario.discovery.device.SamsungDevice;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.discovery.device.TestDevice;
import tv.belsario.devicecache.DiscoveryManager;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.app.screen.launcher.factory.PairingFactory;
import tv.belsario.poweron.PowerOnChecker;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.utils.Logger;

public class DeviceInstance implements Comparable
{
	public static final String TAG = DeviceInstance.class.getSimpleName();
	
	/**
	 * The no-arg constructor puts this value in every string identity field, and equals,
	 * matchesIdentity and toDebugString call methods on those fields directly, so they rely on the
	 * fields staying non-null.
	 */
	public static String DEFAULT_VALUE = "UNKNOWN";
	
	/**
	 * Starts UNKNOWN, and resolveType only replaces it while it is still UNKNOWN, so the first
	 * known type found sticks.
	 */
	public DeviceType type = DeviceType.UNKNOWN;
	public String id = DEFAULT_VALUE;

	public String ipAddress;
	// Set from ipAddress by saveAddress() and from defaultAddress by restoreAddress()
	public String lastAddress = null; 
	
	public String defaultAddress = null;
	
	public String friendlyName;
	public String serialNumber;
	// Describes the software version of this device (SW/FW)
	public String deviceVersion; 
	public String modelName;
	public String modelNumber;
	public String manufacturer;
	public String hardwareVersion; // This is the macaddress for ChromeCasts
	
	/**
	 * ConcurrentHashMap takes no null keys or values; the copy constructor shares this same map
	 * object, so a copy and its source see each other's service changes.
	 */
	public ConcurrentHashMap<DiscoveryType, BaseDevice> serviceMap;
	
	/**
	 * Built lazily by ensurePairing; the copy constructor shares the reference rather than
	 * building a new launcher.
	 */
	public BaseAppLauncher pairing;
	
	/**
	 * Starts OFF (ON for the local-device singleton) and is changed only by turnOn, turnOff,
	 * markInvalid and the copy constructor.
	 */
	private PowerState state;
	
	// The state seen by the last hasStateChanged() call
	private PowerState reportedState = null;
	
	// time tracking
	public long offTime = -1;
	/**
	 * -1 means unset; each stamp is written only on the first transition into that state since the
	 * last resetTimestamps, so later on/off toggles leave it unchanged.
	 */
	public long onTime = -1;
	
	/**
	 * Used only by compareDevices, to rank devices that are not on.
	 */
	public PowerOnChecker updateChecker;
	
	/**
	 * CONSTRUCTORS
	 */
	public DeviceInstance()
	{
		serviceMap = new ConcurrentHashMap<DiscoveryType, BaseDevice>();
		pairing = null;
				
		ipAddress = "0.0.0.0";
		friendlyName = DEFAULT_VALUE;
		deviceVersion = DEFAULT_VALUE;
		serialNumber = DEFAULT_VALUE;
		modelName = DEFAULT_VALUE;
		modelNumber = DEFAULT_VALUE;
		manufacturer = DEFAULT_VALUE;
		hardwareVersion = DEFAULT_VALUE;
		
		state = PowerState.OFF;
		// Needs the Belsario context to be set before any instance is built.
		updateChecker = new PowerOnChecker(BelsarioContext.getInstance().getContext());
	}
	
	public DeviceInstance(DeviceInstance di)
	{ 
		// Calling this() first builds a fresh PowerOnChecker and leaves reportedState null, so the
		// copy's first hasStateChanged call returns true whatever the source reported.
		this();
		
		serviceMap = di.serviceMap; 
		pairing = di.pairing;
		ipAddress = di.ipAddress;
		friendlyName = di.friendlyName;
		serialNumber = di.serialNumber;
		deviceVersion = di.deviceVersion;
		modelName = di.modelName;
		modelNumber = di.modelNumber;
		manufacturer = di.manufacturer;
		hardwareVersion = di.hardwareVersion;
		state = di.state;
		lastAddress = di.lastAddress;
		defaultAddress = di.defaultAddress;
		id = di.id;
		type = di.type;
		
		offTime = di.offTime;
		onTime = di.onTime;
	}

	/**
	 * Instance describing the local Android device
	 */
	private static DeviceInstance instance;

	/**
	 * Builds the local-device instance on first use from the Build fields, already ON and of type
	 * ANDROID, whose required-service list holds only UNKNOWN.
	 */
	public static DeviceInstance getInstance()
	{
		if (null == instance)
		{
			instance = new DeviceInstance();
			instance.friendlyName = Build.MODEL;
			instance.serialNumber = Build.SERIAL;
			instance.modelName = Build.MODEL;
			instance.manufacturer = Build.MANUFACTURER;
			instance.type = DeviceType.ANDROID;
			instance.state = PowerState.ON;
		}
		return instance;
	}

	public void setType(DeviceType type)
	{
		this.type = type;
	}
	
	public DeviceType getType()
	{
		return type;
	}

	/**
	 * PowerState methods
	 */
	public void turnOn()
	{
		// The early return means that if the device is already ON when resetTimestamps clears
		// onTime, onTime stays -1 until the device goes off and comes back on.
		if (state == PowerState.ON)
			return;
		
		this.state = PowerState.ON;
		
		if(onTime == -1)
		{
			onTime = System.currentTimeMillis();
		}
	}
	
	public void turnOff()
	{
		if (state == PowerState.OFF)
			return;
		
		this.state = PowerState.OFF;
		
		if(offTime == -1)
		{
			offTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Unlike turnOn and turnOff, this leaves both timestamps untouched.
	 */
	public void markInvalid() 
	{
		this.state = PowerState.INVALID;
	}

	public boolean isOn()
	{
		return state == PowerState.ON;
	}
	
	public boolean isOff()
	{
		return state == PowerState.OFF;
	}

	public boolean isInvalid()
	{
		return state == PowerState.INVALID;
	}
	
	/**
	 * Derives the power state from the services: ready services turn the device on, an INVALID
	 * required service marks it invalid, anything else turns it off.
	 */
	public void syncState()
	{
		if (isServicesReady())
		{
			turnOn();
			return;
		}
		// Reached only when the services are not ready. Example: with required {DIAL, ECP}, DIAL
		// INVALID and ECP ON, isServicesReady is false, and this loop finds DIAL invalid and calls
		// markInvalid; with DIAL missing and ECP OFF, the null is skipped and turnOff runs.
		for (DiscoveryType requiredService : type.getRequiredServices())
		{
			BaseDevice service = serviceMap.get(requiredService);
			if (null != service && service.status == PowerState.INVALID)
			{
				markInvalid();
				return;
			}
		}
		turnOff();
	}
	
	/**
	 * True when the state differs from the one seen at the last call (and on the first call).
	 */
	public boolean hasStateChanged()
	{
		// Each call consumes the change: a second call with no transition in between returns
		// false, so only one caller should poll this.
		boolean changed = (state != reportedState);
		reportedState = state;
		return changed;
	}
	
	public enum AllowStatus
    {
        ALLOWED,
        DISALLOWED,
        UNIDENTIFIED
    }
	
	/**
	 * Returns false when the config lookup throws, when no allowed set exists, or when this type's
	 * key is not in it. AllowedDeviceFilter.matches treats unknown filter keys as matching and
	 * skips filters that throw, but a null mFilters makes its loop throw, and that lands in the
	 * catch here and gives false.
	 */
	public boolean isAllowedByConfig()
    {
        try
        {
            Set<String> allowedTypes = ConfigManager.getInstance().getAllowedDeviceSet();
            // Confirm the device instance's type is allowed
            if (null == allowedTypes || !allowedTypes.contains(this.type.key))
            {
                return false;
            }

            // Get the filters
            Map<String, String> filters = getType().getScreenDeviceConfig().mFilters;

            // Confirm that the filters match
            return AllowedDeviceFilter.matches(filters, this);
        }
        catch (Exception ex)
        {
            Logger.w(TAG, "isAllowedByConfig() - Error getting allowed device set from config!");
            return false;
        }
    }

	public AllowStatus checkAllowed()
	{

		// The config is consulted only while the context singleton is active; otherwise no allow
		// decision is made at all.
		if (BelsarioContext.getInstance().isActive())
		{
			return isAllowedByConfig() ?
					AllowStatus.ALLOWED : AllowStatus.DISALLOWED;
		}
		else
		{
			return AllowStatus.UNIDENTIFIED;
		}
	}
	
	/**
	 * Milliseconds from Wi-Fi activation to the first ON stamp, or -1 if either is unset. Example:
	 * wifiActivatedAt 1000 and onTime 1750 give 750. The other three latency getters follow the
	 * same pattern.
	 */
	public long getOnLatencyFromWifi()
	{
		if (DiscoveryManager.getInstance().wifiActivatedAt == -1 || onTime == -1)
			return -1;
		
		return onTime - DiscoveryManager.getInstance().wifiActivatedAt;
	}
	
	public long getOnLatencyFromSdk()
	{
		if (DiscoveryManager.getInstance().sdkActivatedAt == -1 || onTime == -1)
			return -1;
		
		return onTime - DiscoveryManager.getInstance().sdkActivatedAt;
	}
	
	public long getOffLatencyFromWifi()
	{
		if (DiscoveryManager.getInstance().wifiActivatedAt == -1 || offTime == -1)
			return -1;
		
		return offTime - DiscoveryManager.getInstance().wifiActivatedAt;
	}
	
	public long getOffLatencyFromSdk()
	{
		if (DiscoveryManager.getInstance().sdkActivatedAt == -1 || offTime == -1)
			return -1;
		
		return offTime - DiscoveryManager.getInstance().sdkActivatedAt;
	}
	
	public long getOffDuration()
	{
		// The difference is computed before the check, but it is returned only when both stamps
		// are set and it is not negative. Example: lastSdkInactiveAt 5000 and offTime 4000 give
		// -1000, so -1 is returned; equal stamps give 0.
		long offDuration = (offTime - DiscoveryManager.getInstance().lastSdkInactiveAt);
		
		if (DiscoveryManager.getInstance().lastSdkInactiveAt == -1 || offTime == -1 || offDuration <= -1)
			return -1;
		
		return offDuration;
	}
	
	public long getOnDuration()
	{
		long onDuration = (onTime - DiscoveryManager.getInstance().lastResetAt);
		
		if (DiscoveryManager.getInstance().lastResetAt == -1 || onTime == -1 || onDuration <= -1)
			return -1;
		
		return onDuration;
	}
	
	/**
	 * Clearing both stamps lets the next turnOn or turnOff record a new time.
	 */
	public void resetTimestamps()
	{
		onTime = -1;
		offTime = -1;
	}
	
	/**
	 * Type Management
	 */
	public void updateTypeFromServices()
	{
		// Iteration order over a ConcurrentHashMap is unspecified, so when several services report
		// different types, which one wins depends on map order.
		if (DeviceType.UNKNOWN != type)
			return;
		
		for (BaseDevice service : serviceMap.values())
		{
			if (resolveType(service))
				return;
		}
	}
	
	/**
	 * Returns true at once if a type is already known, without consulting the service; otherwise
	 * it adopts the service's type even when that type is UNKNOWN.
	 */
	public boolean resolveType(BaseDevice service)
	{
		if (DeviceType.UNKNOWN != type)
			return true;
		
		type = service.getDeviceType();
		
		return (DeviceType.UNKNOWN != type);
	}
	 
	/**
	 * Copies from the DIAL entry whatever the type is, using deviceId for id, whereas
	 * copyFromServices uses serviceUuid.
	 */
	public void copyFromDial()
	{
		SsdpDevice dialService;
		
		dialService = (SsdpDevice) serviceMap.get(DiscoveryType.DIAL);
		if (dialService != null)
		{
			this.id = dialService.deviceId;
			this.friendlyName = dialService.friendlyName;
			this.ipAddress = dialService.ipAddress;
			this.manufacturer = dialService.manufacturer;
			this.modelName = dialService.modelName;
			this.modelNumber = dialService.modelNumber;
			this.serialNumber = dialService.serialNumber;
			this.hardwareVersion = dialService.macAddress;
			this.deviceVersion = dialService.deviceVersion;
		}
	}
	
	/**
	 * Matches on each service's own type field rather than on the map key, scanning every service
	 * once for each required type.
	 */
	public boolean hasAllRequiredServices()
	{
		for (DiscoveryType requiredService : type.getRequiredServices())
		{
			boolean available = false;
			
			for (BaseDevice device : serviceMap.values())
			{
				if (device.type == requiredService)
				{
					available = true;
					break;
				}
			}
			
			if (!available)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Counts any service, required or optional, that is ON or VERIFYING.
	 */
	public boolean hasActiveService()
	{
		for (BaseDevice service : serviceMap.values())
		{
			if (service.status == PowerState.ON || 
					service.status == PowerState.VERIFYING)
			{
				return true;
			}
		}
			
		return false;
	}
	
	public boolean isServicesReady()
	{
		// Make sure it has all required services, at least one active and none invalid
		boolean hasActives = false;
		boolean hasInvalids = false;
		
		
		// Looks up each required service by map key; a single missing one makes the device not
		// ready.
		for (DiscoveryType requiredService : type.getRequiredServices())
		{
			BaseDevice service = serviceMap.get(requiredService);
			if (null == service)
			{
				return false;
			}
			
			switch(service.status)
			{
				case VERIFYING:
				case ON:
					hasActives = true;
					break;
				case INVALID:
					hasInvalids = true;
					break;
				default:
					break;
			}
		}
		
		// An INVALID required service outweighs any active one: {ON, INVALID} is not ready, {ON,
		// OFF} is ready, and {OFF, OFF} is not ready.
		if (hasInvalids)
		{
			return false;
		}
		if (hasActives)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Requires, for each required type, at least one service of that type that is not INVALID;
	 * none of them need to be active.
	 */
	public boolean hasAllServicesValid()
	{
		// Make sure it has all required services and none are invalid
		
		for (DiscoveryType requiredService : type.getRequiredServices())
		{
			boolean valid = false;
			
			for (BaseDevice device : serviceMap.values())
			{
				if (device.type == requiredService && device.status != PowerState.INVALID)
				{
					valid = true;
					break;
				}
			}
			
			if (!valid)
				return false;
		}
		
		return true;
	}
	
	public void copyFromServices()
	{
	
		
		// Nothing is copied until a type is resolved and every required service is present, so the
		// fields keep their defaults until then.
		if (DeviceType.UNKNOWN == type)
			return;
		
		if (!hasAllRequiredServices())
			return;
		
		// Identity comes from the cast service; manufacturer and serial come only from the
		// optional DIAL entry, and keep their previous values when it is absent.
		if (type == DeviceType.CHROMECAST)
		{
			CastDeviceInfo castService;
			castService = (CastDeviceInfo) serviceMap.get(DiscoveryType.GOOGLECAST);
			
			SsdpDevice dialService;
			dialService = (SsdpDevice) serviceMap.get(DiscoveryType.DIAL);
			
			this.id = castService.serviceUuid;
			this.friendlyName = castService.friendlyName;
			this.ipAddress = castService.ipAddress;
			this.modelName = castService.modelName;
			this.hardwareVersion = castService.macAddress;
			this.deviceVersion = castService.deviceVersion;
			
			if (null != dialService)
			{
				this.manufacturer = dialService.manufacturer;
				this.serialNumber = dialService.serialNumber;
			}
		}
		else if (type == DeviceType.APPLETV)
		{
			AppleTvDevice airplayService;
			airplayService = (AppleTvDevice) serviceMap.get(DiscoveryType.AIRPLAY);
			
			this.id = airplayService.serviceUuid;
			this.friendlyName = airplayService.friendlyName;
			this.ipAddress = airplayService.ipAddress;
			this.manufacturer = airplayService.manufacturer;
			this.modelName = airplayService.modelName;
			this.modelNumber = airplayService.modelNumber;
			this.serialNumber = airplayService.serialNumber;
			this.hardwareVersion = airplayService.macAddress;
			this.deviceVersion = airplayService.deviceVersion;
		}
		else if (type == DeviceType.SONYTV_2014 || type == DeviceType.SONY_ANDROID_TV)
		{
			SsdpDevice sonyService = (SsdpDevice) serviceMap.get(DiscoveryType.SONY_SCALAR_WEB_API);
			
			this.id = sonyService.serviceUuid;
			this.friendlyName = sonyService.friendlyName;
			this.ipAddress = sonyService.ipAddress;
			this.manufacturer = sonyService.manufacturer;
			this.modelName = sonyService.modelName;
			this.modelNumber = sonyService.modelNumber;
			this.serialNumber = sonyService.serialNumber;
			this.hardwareVersion = sonyService.macAddress;
			this.deviceVersion = sonyService.deviceVersion;
		}
		else if (type == DeviceType.SAMSUNGTV_SMART)
		{
			// This branch mixes its two required services: the address and software version come
			// from the MSF service, and everything else comes from DIAL.
			SamsungDevice msfService = (SamsungDevice) serviceMap.get(DiscoveryType.SAMSUNG_MSF);
			SsdpDevice dialService = (SsdpDevice) serviceMap.get(DiscoveryType.DIAL);
			
			this.id = dialService.serviceUuid;
			this.friendlyName = dialService.friendlyName;
			this.ipAddress = msfService.ipAddress;
			this.manufacturer = dialService.manufacturer;
			this.modelName = dialService.modelName;
			this.modelNumber = dialService.modelNumber;
			this.serialNumber = dialService.serialNumber;
			this.hardwareVersion = dialService.macAddress;
			this.deviceVersion = msfService.deviceVersion;
		}
		else if (type == DeviceType.SAMSUNGTV_TIZEN)
		{
			SamsungDevice msfService = (SamsungDevice) serviceMap.get(DiscoveryType.SAMSUNG_MSF);
			
			this.id = msfService.serviceUuid;
			this.friendlyName = msfService.friendlyName;
			this.ipAddress = msfService.ipAddress;
			this.manufacturer = msfService.manufacturer;
			this.modelName = msfService.modelName;
			this.modelNumber = msfService.modelNumber;
			this.serialNumber = msfService.serialNumber;
			this.hardwareVersion = msfService.macAddress;
			this.deviceVersion = msfService.deviceVersion;
		}
		else if (type == DeviceType.LG_NETCAST)
		{
			SsdpDevice mediaService = (SsdpDevice) serviceMap.get(DiscoveryType.MEDIA_RENDERER);
			
			this.id = mediaService.serviceUuid;
			this.friendlyName = mediaService.friendlyName;
			this.ipAddress = mediaService.ipAddress;
			this.manufacturer = mediaService.manufacturer;
			this.modelName = mediaService.modelName;
			this.modelNumber = mediaService.modelNumber;
			this.serialNumber = mediaService.serialNumber;
			this.hardwareVersion = mediaService.macAddress;
			this.deviceVersion = mediaService.deviceVersion;
		}
		else if (type == DeviceType.LG_WEBOS)
		{
			SsdpDevice webosService = (SsdpDevice) serviceMap.get(DiscoveryType.LG_WEBOS);
			
			this.id = webosService.serviceUuid;
			this.friendlyName = webosService.friendlyName;
			this.ipAddress = webosService.ipAddress;
			this.manufacturer = webosService.manufacturer;
			this.modelName = webosService.modelName;
			this.modelNumber = webosService.modelNumber;
			this.serialNumber = webosService.serialNumber;
			this.hardwareVersion = webosService.macAddress;
			this.deviceVersion = webosService.deviceVersion;
		}
		else if (type == DeviceType.TEST_DEVICE)
		{
			TestDevice testService;
			testService = (TestDevice) serviceMap.get(DiscoveryType.TEST);
			
			this.id = testService.serviceUuid;
			this.friendlyName = testService.friendlyName;
			this.ipAddress = testService.ipAddress;
			this.manufacturer = testService.manufacturer;
			this.modelName = testService.modelName;
			this.modelNumber = testService.modelNumber;
			this.serialNumber = testService.serialNumber;
			this.hardwareVersion = testService.macAddress;
			this.deviceVersion = testService.deviceVersion;
		}
		else
		{
			// Covers every type without its own branch; types that have no DIAL entry keep their
			// current field values.
			SsdpDevice dialService;
			dialService = (SsdpDevice) serviceMap.get(DiscoveryType.DIAL);
			
			if (dialService != null)
			{
				this.id = dialService.serviceUuid;
				this.friendlyName = dialService.friendlyName;
				this.ipAddress = dialService.ipAddress;
				this.manufacturer = dialService.manufacturer;
				this.modelName = dialService.modelName;
				this.modelNumber = dialService.modelNumber;
				this.serialNumber = dialService.serialNumber;
				this.hardwareVersion = dialService.macAddress;
				this.deviceVersion = dialService.deviceVersion;
			}
		}
	}
	
	/**
	 * While PairingFactory.create returns null, each call asks the factory again; once a launcher
	 * is set, it is kept.
	 */
	public boolean ensurePairing()
	{
		if (null != pairing)
			return true;
		
		pairing = PairingFactory.create(this);
		
		return (null != pairing);
	}
	
	public void setPairing(BaseAppLauncher app)
	{
		pairing = app;
	}

	
	public void onUpdate()
	{
	}
	
	// Compares two device configs and determines if they share 
	//   identity - meaning they 
	// 1. Have the same friendly name (when both are available)
	// 2. Belong to the same host
	// 3. Provide the same set of services
	public boolean matchesIdentity(DeviceInstance deviceInstance)
	{
		// Confirm same friendly name -- only if available
		if (null != friendlyName && null != deviceInstance.friendlyName)
		{
			// The friendly names are compared only when both are present; the address and type
			// checks below always run, and they need ipAddress to be non-null on this instance.
			if(!friendlyName.equalsIgnoreCase(deviceInstance.friendlyName))
				return false;
		}
		
		// Confirm same host
		if (!ipAddress.equalsIgnoreCase(deviceInstance.ipAddress))
			return false;

		// Confirm same services
		if (type != deviceInstance.type)
			return false;
		
		return true;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (obj instanceof DeviceInstance)
		{
			final DeviceInstance inst = (DeviceInstance) obj;
			
			// Identity is made up of id, type, manufacturer, modelName and modelNumber, with
			// strings compared case-insensitively; power state, addresses and friendly name do not
			// count.
			if (id.equalsIgnoreCase(inst.id) &&
					type == inst.type &&
					manufacturer.equalsIgnoreCase(inst.manufacturer) &&
					modelName.equalsIgnoreCase(inst.modelName) &&
					modelNumber.equalsIgnoreCase(inst.modelNumber))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public void saveAddress()
	{
		lastAddress = ipAddress;
	}
	
	/**
	 * Like saveAddress, this writes only lastAddress; ipAddress is left as it is.
	 */
	public void restoreAddress()
	{
		lastAddress = defaultAddress;
	}
	
	@Override
	public int compareTo(Object another)
	{
		// Any argument that is not a DeviceInstance makes the cast throw ClassCastException.
		return compareDevices((DeviceInstance) another);
	}
	
	public int compareDevices(DeviceInstance deviceInstance)
	{
		// A null argument sorts this instance first.
		if (deviceInstance == null)
			return -1;
		
		// Sorts ON devices first, then the others (OFF or INVALID) that can power on.
		if (this.isOn() && deviceInstance.isOn())
			return 0;
		
		if (!this.isOn() && deviceInstance.isOn())
			return 1;
		
		if (this.isOn() && !deviceInstance.isOn())
			return -1;
		
		// Devices that are both off are ranked by canPowerOn. Example: if this one cannot power on
		// and the other can, the result is 1, so the other sorts first; if neither can, the code
		// falls through to 0.
		if (!this.isOn() && !deviceInstance.isOn())
		{
			if (updateChecker.canPowerOn(this) && updateChecker.canPowerOn(deviceInstance))
			{
				return 0;
			}
			else if (!updateChecker.canPowerOn(this) && updateChecker.canPowerOn(deviceInstance))
			{
				return 1;
			}
			else if (updateChecker.canPowerOn(this) && !updateChecker.canPowerOn(deviceInstance))
			{
				return -1;
			}
		}
		
		return 0;
	}
	
	/**
	 * toString Methods
	 */
	

	public String toDebugString()
	{
		StringBuilder buffer = new StringBuilder();
		
		String lastAddr = (lastAddress == null) ? "NULL" : lastAddress;
		String defaultAddr = (defaultAddress == null) ? "NULL" : defaultAddress;
		
		// Builds one fixed-width row. Each value is cut to its column width so the columns line
		// up, e.g. a 25-character friendlyName prints as its first 20; a " * " line follows for
		// each service.
		buffer.append(String.format("%-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s\n",
							state.getLabel(),
							friendlyName.substring(0, Math.min(friendlyName.length(), 20)),
							type.toString().substring(0, Math.min(type.toString().length(), 15)),
							manufacturer.substring(0, Math.min(manufacturer.length(), 20)),
							modelName.substring(0, Math.min(modelName.length(), 20)),
							modelNumber.substring(0, Math.min(modelNumber.length(), 15)),
							ipAddress.substring(0, Math.min(ipAddress.length(), 15)),
							defaultAddr.substring(0, Math.min(defaultAddr.length(), 15)),
							lastAddr.substring(0, Math.min(lastAddr.length(), 15))));
		
		for (BaseDevice service : serviceMap.values())
		{
			buffer.append(" * " + service.toRowString());
		}
		
		return buffer.toString();
	}
	
	public String toStatsString()
	{
		StringBuilder buffer = new StringBuilder();

		// Each getter returns -1 when its stamps are unset, and that -1 appears in the row as
		// printed.
		buffer.append(String.format("%-3s %-20s %-8d %-8d %-8d %-8d %-12d %-12d\n",
							state.getLabel(),
							friendlyName.substring(0, Math.min(friendlyName.length(), 20)),
							getOnLatencyFromWifi(),
							getOnLatencyFromSdk(),
							getOffLatencyFromWifi(),
							getOffLatencyFromSdk(),
							getOffDuration(),
							getOnDuration()));
		
		return buffer.toString();
	}
	
	public String toFullString()
	{
		StringBuilder buffer = new StringBuilder();
		
		// The "***" prefix marks a device that isAllowedByConfig rejects; the config is read again
		// on every call.
		if (!isAllowedByConfig())
		{
			buffer.append("***");
		}
		
		buffer.append("\n[DeviceInstance " + state.getLabel() + "]");
		buffer.append("\n-----------------");
		
		buffer.append("\n" + "[TYPE           ] " + type);
		buffer.append("\n" + "[ID             ] " + id);
		
		buffer.append("\n---");
		
		buffer.append("\n" + "[IPAddress      ] " + ipAddress);
		buffer.append("\n" + "[FriendlyName   ] " + friendlyName);
		buffer.append("\n" + "[SerialNumber   ] " + serialNumber);
		
		buffer.append("\n---");
		
		buffer.append("\n" + "[Manufacturer   ] " + manufacturer);
		buffer.append("\n" + "[ModelName      ] " + modelName);
		buffer.append("\n" + "[ModelNumber    ] " + modelNumber);
		buffer.append("\n" + "[DeviceVersion  ] " + deviceVersion);
			
		buffer.append("\n-----------------");
		
		for (BaseDevice service : serviceMap.values())
		{
			buffer.append(service.toDetailString());
		}
		
		return buffer.toString();
	}
}
