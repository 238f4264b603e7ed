package tv.belsario.devicecache;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.api.BelsarioContext;
import tv.belsario.app.cache.LocalStorage;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.app.device.core.DeviceType;
import tv.belsario.discovery.device.BaseDevice;
import tv.belsario.discovery.device.CastDeviceInfo;
import tv.belsario.discovery.device.DiscoveryType;
import tv.belsario.discovery.device.PowerState;
import tv.belsario.discovery.device.SamsungDevice;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.metrics.MetricsLogger;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * Caches the services coming in through discovery and the devices
 */
public class DeviceCache {
    private static final String TAG = DeviceCache.class.getSimpleName();

    private ArrayList<DeviceInstance> sortedAllowedDevices;

    public ConcurrentHashMap<String, BaseDevice> servicesById;
    private ConcurrentHashMap<String, DeviceInstance> devicesByMapId;
    private boolean servicesChanged = false;
    private CopyOnWriteArrayList<DeviceInstance> allowedDevicesSet;

    private String bssid;

    private boolean initialized = false;

    private static DeviceCache instance;

    // LOGGING
    private DiscoveryType defaultServiceType = DiscoveryType.MEDIA_RENDERER;
    private DeviceType defaultDeviceType = DeviceType.LG_NETCAST;
    private boolean logDefaultTypesOnly = true;
    private static int storeCount = 0;

    /**
     * The instance is created lazily on first call, with no synchronization around the null check,
     * so callers should reach it from one thread.
     */
    public static DeviceCache getInstance() {
        if (instance == null) {
            instance = new DeviceCache();
        }
        return instance;
    }

    private DeviceCache() {
        servicesById = new ConcurrentHashMap<String, BaseDevice>();
        devicesByMapId = new ConcurrentHashMap<String, DeviceInstance>();
        allowedDevicesSet = new CopyOnWriteArrayList<DeviceInstance>();
        sortedAllowedDevices = new ArrayList<DeviceInstance>();
    }

    // Initialization
    public void initialize(String bssid) {
        Logger.v(TAG, "[" + bssid + "] Device Cache Initializing");
        this.initialized = true;
        this.bssid = bssid;

        // Read up the Services from the file system
        readServices();

        Logger.v(TAG, "[" + bssid + "] Logging state after initial read of stored services");

        logCacheState();
    }

    /**
     * reset marks the cache uninitialized so that later updateService calls are ignored, and it
     * leaves stored services untouched. clearAll keeps the cache initialized and overwrites
     * storage with the now-empty device set.
     */
    public void reset() {
        initialized = false;
        servicesById.clear();
        allowedDevicesSet.clear();
        devicesByMapId.clear();
        sortedAllowedDevices.clear();
        broadcastCacheChanged(null);
    }

    public void clearAll() {
        Logger.v(TAG, "Clearing all devices and services and storage!");
        servicesById.clear();
        allowedDevicesSet.clear();
        devicesByMapId.clear();
        sortedAllowedDevices.clear();

        // Update devices
        broadcastCacheChanged(null);
        // Update Storage
        storeServices();
    }

    // Services and Devices
    public Collection<DeviceInstance> getDevices() {
        return devicesByMapId.values();
    }

    public int getDeviceCount() {
        return devicesByMapId.size();
    }

    public ArrayList<DeviceInstance> getAllowedDevices() {
        return this.sortedAllowedDevices;
    }

    public int getAllowedDeviceCount() {
        return this.sortedAllowedDevices.size();
    }

    /**
     * A true result means the incoming service matches a cached one that is already ON, or already
     * launching, so the caller has nothing left to do. An ON match also refreshes the cached
     * timestamp. Any other case returns false and leaves the cached status untouched.
     */
    public boolean mergeService(BaseDevice incomingService) {
        BaseDevice existingService = servicesById.get(incomingService.serviceUuid);
        if (null != existingService) {
            existingService.clearInUse();

            boolean sameDevice = existingService.isSameDevice(incomingService);
            if (incomingService.isOn() && existingService.isOn() && sameDevice) {
                existingService.touchLastActive();
                return true;
            } else if (incomingService.isVerifying() && existingService.isVerifying() && sameDevice) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the cache with the new service. May or may not update the status of the device.
     * Updates in-memory (or read-from-local-storage) and local-storage representations thereafter.
     */
    public void updateService(BaseDevice incomingService, boolean fromStorage) {
        // Logging here runs for every service when logDefaultTypesOnly is false, and only for the
        // default service type when it is true.
        if (!logDefaultTypesOnly || incomingService.type == defaultServiceType) {
            Logger.v(TAG, "updateService " + (fromStorage ? "from storage = " : "from discovery = ") + incomingService.toStatusString());
        }

        /**
         * Make sure the device cache is initialized before proceeding
         */
        if (!initialized) {
            if (!logDefaultTypesOnly || incomingService.type == defaultServiceType) {
                Logger.v(TAG, "Skipping service update, DeviceCache is not initialized!");
            }
            return;
        }

        /**
         * Ignore changes if the service is NOT required per the SDK profile
         * ignore this check if comes from storage
         */
        if (!fromStorage && !isRequiredService(incomingService)) {
            if (!logDefaultTypesOnly || incomingService.type == defaultServiceType) {
                Logger.v(TAG, "Filtering out service that is not required -" + incomingService.friendlyName + " " + incomingService.ipAddress + " " + incomingService.type);
            }
            return;
        }

        // This flag is reset on every call before any branch runs. It must be cleared here because
        // updateOtherServices can also set it, and storeServices is called at the end only when it
        // is true.
        servicesChanged = false;

        // See if we have this service already (or received it previously)
        BaseDevice existingService = servicesById.get(incomingService.serviceUuid);
        if (null == existingService) {
            // New service
            existingService = incomingService;

            existingService.clearInUse();

            // A first sighting that arrives already OFF or INVALID is dropped before it is
            // attached to a device, so such a service is never put into servicesById. Services
            // read from storage are exempt because their status may have been forced off on
            // restore.
            if (!fromStorage && (PowerState.OFF == incomingService.status || PowerState.INVALID == incomingService.status)) {
                Logger.w(TAG, "SHOULD NOT HAPPEN: Received service update with OFF/INVALID status for new service!");
                return;
            }

            Logger.v(TAG, "Adding new service = " + existingService.toStatusString());

            // Add the service to a device
            if (!createOrAttachToDevice(existingService)) {
                return;
            }

            // We added a new service
            servicesChanged = true;
        } else {
            // Update existing service
            existingService.clearInUse();

            if (!existingService.isSameDevice(incomingService)) {
                if (incomingService.status == PowerState.OFF || incomingService.status == PowerState.INVALID) {
                    if (!logDefaultTypesOnly || incomingService.type == defaultServiceType) {
                        Logger.v(TAG, "Turning off service = " + existingService.toStatusString());
                    }

                    // Turn-off service
                    existingService.status = incomingService.status;
                } else {
                    if (!logDefaultTypesOnly || incomingService.type == defaultServiceType) {
                        Logger.v(TAG, "Updating existing service [" + existingService.toStatusString() + "] with  new service: [" + incomingService.toStatusString() + "]");
                    }

                    /* SANITY CHECK **** */
                    if (!existingService.friendlyName.equalsIgnoreCase(incomingService.friendlyName)) {
                        Logger.v(TAG, "SHOULD NOT HAPPEN!");
                        Logger.v(TAG, existingService.toDetailString());
                        Logger.v(TAG, incomingService.toDetailString());
                    }

                    // Keep the storage id while merging
                    String mapId = existingService.mapIdStorage;

                    // Merge the incoming service into the existing one of the same type
                    if (existingService instanceof CastDeviceInfo &&
                            incomingService instanceof CastDeviceInfo) {
                        ((CastDeviceInfo) existingService).copyCastFrom((CastDeviceInfo) incomingService);
                    } else if (existingService instanceof SsdpDevice
                            && incomingService instanceof SsdpDevice) {
                        ((SsdpDevice) existingService).copySsdpFrom((SsdpDevice) incomingService);
                    } else if (existingService instanceof SamsungDevice
                            && incomingService instanceof SamsungDevice) {
                        ((SamsungDevice) existingService).copySamsungFrom((SamsungDevice) incomingService);
                    } else {
                        Logger.d(TAG, "SHOULD NOT HAPPEN - unknown service type");
                        return;
                    }

                    // Restore the storage id
                    existingService.mapIdStorage = mapId;
                    // The storage id was saved before the type-specific merge and put back
                    // afterwards. That keeps the service keyed to its device's storage id, which
                    // hasConsistentIds and storeServices rely on.
                    existingService.touchLastActive();
                    servicesChanged = true;
                }
            } else {
                // If the service details match, only a status change counts as an update. Moving
                // to ON refreshes the timestamp, other statuses do not, and an identical status
                // ends the call without touching devices or storage.
                if (existingService.status != incomingService.status) {
                    existingService.status = incomingService.status;
                    if (PowerState.ON == incomingService.status) {
                        existingService.touchLastActive();
                    }
                } else {
                    Logger.w(TAG, "Received unnecessary service update!");
                    // Do nothing
                    return;
                }
            }
        }

        // Every path that reaches this point should have attached a device. Without one, the
        // device-level steps below cannot run.
        if (null == existingService.deviceInstance) {
            Logger.w(TAG, "SHOULD NOT HAPPEN: null pointer for service.mDeviceInstance!");
            return;
        }

        // NOTE: Look at the other services for this device
        updateOtherServices(existingService);

        // NOTE: Update device state and update allowed devices
        updateDeviceInstance(existingService.deviceInstance);

        // If services really changed and not from storage,
        // this will be stored in local storage
        if (servicesChanged && !fromStorage) {
            storeServices();
        }
    }

    public void pushFoundDevices() {
        Logger.v(TAG, "START: Pushing found devices to allowed devices");
        Collection<DeviceInstance> devices = devicesByMapId.values();
        // Build a temp list
        ArrayList<DeviceInstance> devicesList = new ArrayList<DeviceInstance>();
        // The device values are copied first because updateAllowedDevice can remove entries from
        // devicesByMapId while the devices are being walked.
        for (DeviceInstance d : devices) {
            devicesList.add(d);
        }
        for (DeviceInstance d : devicesList) {
            updateAllowedDevice(d);
        }
        Logger.v(TAG, "END: Pushing found devices to allowed devices");
    }

    /**
     * Associates a service to a device
     */
    private boolean createOrAttachToDevice(BaseDevice service) {
        if (!logDefaultTypesOnly || service.type == defaultServiceType) {
            Logger.v(TAG, "IN createOrAttachToFoundDevice");
        }

        // If there's a device already present in the cache (memory or storage),
        // then just get reference to the device
        if (!logDefaultTypesOnly || service.type == defaultServiceType) {
            Logger.v(TAG, "DeviceMapID = " + service.mapIdInternal);
        }

        DeviceInstance existingDevice = devicesByMapId.get(service.mapIdInternal);
        if (null == existingDevice) {
            // Creating a new device instance

            DeviceInstance newDevice = new DeviceInstance();
            // A map id that already carries the "SMI_" prefix is reused as the storage id.
            // Otherwise one is built from the service id; for example, service id "abc" gives
            // "SMI_abc".
            if (service.mapIdInternal.contains("SMI_")) {
                newDevice.defaultAddress = service.mapIdInternal;
            } else {
                newDevice.defaultAddress = "SMI_" + service.serviceUuid;
            }

            // For updates from the wire, the map id starts out as the service's map id
            newDevice.lastAddress = service.mapIdInternal;
            newDevice.ipAddress = service.ipAddress;
            // The service takes the device's storage id so that all services of a device share one
            // storage id. hasConsistentIds checks this before anything is persisted.
            service.mapIdStorage = newDevice.defaultAddress;

            // Set the device instance in the service
            service.deviceInstance = newDevice;

            // Layer the service on top for the new device
            newDevice.serviceMap.put(service.type, service);
            // Also, put the service in the service cache
            servicesById.put(service.serviceUuid, service);

            // Also, put the device in the device cache
            devicesByMapId.put(newDevice.lastAddress, newDevice);

            if (!logDefaultTypesOnly || service.type == defaultServiceType) {
                Logger.v(TAG, "==> UPDATE: NEW SERVICE FOR NEW DEVICE");
            }
        } else {
            // Adding a service to an existing device instance

            // Nothing to do if we already have the service in this device
            BaseDevice retrievedService = existingDevice.serviceMap.get(service.type);
            // A device holds at most one service per DiscoveryType, so a second service of the same
            // type is rejected and false tells updateService not to continue.
            if (null != retrievedService) {
                if (!logDefaultTypesOnly || service.type == defaultServiceType) {
                    Logger.w(TAG, "SHOULD RARELY HAPPEN: Found duplicate service!" + existingDevice.toDebugString());
                }
                // Do nothing
                return false;
            }

            // Check to see this is a new known type, make sure the device can advertise this type
            if (existingDevice.type != DeviceType.UNKNOWN) {
                boolean knownService = false;
                // Only going to check the services known for this device type
                for (DiscoveryType eachServiceType : existingDevice.type.getAllServices()) {
                    if (service.type == eachServiceType) {
                        knownService = true;
                        break;
                    }
                }

                if (knownService) {
                    // Now layer the service on top for the existing device

                    service.mapIdStorage = existingDevice.defaultAddress;
                    // Set the device instance in the service
                    service.deviceInstance = existingDevice;
                    // Add the service to the device
                    existingDevice.serviceMap.put(service.type, service);
                    // Put the service in the service cache
                    servicesById.put(service.serviceUuid, service);

                    if (!logDefaultTypesOnly || service.type == defaultServiceType) {
                        Logger.v(TAG, "==> UPDATE: NEW SERVICE FOR EXISTING DEVICE");
                    }
                } else {
                    // Found service that is not supposed to be a part of this type of device
                    if (!logDefaultTypesOnly || service.type == defaultServiceType) {
                        Logger.d(TAG, "SHOULD RARELY HAPPEN: Found unexpected device for service!" + existingDevice.toDebugString());
                        Logger.d(TAG, "ABORTING add of service!" + service.toRowString());
                    }
                    return false;
                }
            } else {
                // Device type is unknown, let us accept this service

                service.mapIdStorage = existingDevice.defaultAddress;
                // Add the service to the device
                existingDevice.serviceMap.put(service.type, service);
                // Set the device instance in the service
                service.deviceInstance = existingDevice;
                // Put the service in the service cache
                servicesById.put(service.serviceUuid, service);

                if (!logDefaultTypesOnly || service.type == defaultServiceType) {
                    Logger.v(TAG, "==> UPDATE: NEW SERVICE FOR EXISTING DEVICE of UNKNOWN TYPE");
                }
            }
        }

        return true;
    }

    /**
     * Look at the other services of the device and turn them off/on accordingly
     */
    private void updateOtherServices(BaseDevice incomingService) {
        if (!logDefaultTypesOnly || incomingService.type == defaultServiceType) {
            Logger.v(TAG, "IN updateOtherServicesOfDevice");
        }

        // Save the ip address of this incoming (new/update service)
        incomingService.deviceInstance.ipAddress = incomingService.ipAddress;

        for (BaseDevice existingService : incomingService.deviceInstance.serviceMap.values()) {
            // Skip checking against itself
            if (existingService.serviceUuid.equalsIgnoreCase(incomingService.serviceUuid)) {
                continue;
            }

            // A sibling service at a different address is switched off and moved onto the incoming
            // service's map id and address. This keeps the device's services consistent for
            // hasConsistentIds, and the change marks the services for storage.
            if (!existingService.ipAddress.equalsIgnoreCase(incomingService.ipAddress)) {
                // IP address for these services do not match
                existingService.setOff();
                // And update the map id
                existingService.mapIdInternal = incomingService.mapIdInternal;
                existingService.ipAddress = incomingService.ipAddress;

                servicesChanged = true;
            } else if (incomingService.isOn() && (existingService.isVerifying() || existingService.isOff())) {
                // If the service is ON, turn on any others that are off, or launching
                existingService.setOn();
                if (!logDefaultTypesOnly || incomingService.type == defaultServiceType) {
                    Logger.v(TAG, "Fast turn on for device=" + incomingService.deviceInstance.friendlyName + " | ST=" + existingService.type.toString() + " due to ST=" + incomingService.type.toString());
                }
            } else if (incomingService.isVerifying() && existingService.isOn()) {
                // If a service is launching, mark the other services that are on as launching
                existingService.setVerifying();
            }
        }
    }


    /**
     * Finally, update the device instance, which in turn updates
     * the "allowed" devices collection if configured appropriately
     */
    private void updateDeviceInstance(DeviceInstance deviceInstance) {
        if (!logDefaultTypesOnly || deviceInstance.type == defaultDeviceType) {
            Logger.v(TAG, "START updateDeviceInstance");
        }

        // Let's check for services that needs refresh
        deviceInstance.updateTypeFromServices();

        // Sync up services AND device state
        deviceInstance.syncState();

        /* UPDATE THE MAP ID **** */

        boolean anyServiceIsActive = deviceInstance.hasActiveService();
        // A device with any active service is re-keyed by updateMapIdForActiveDevice. A device
        // with no active service falls back to its storage id in updateMapIdForOffDevice.
        if (anyServiceIsActive) {
            // 1) Clean up an existing entry & update the device map id
            updateMapIdForActiveDevice(deviceInstance);

            if (DeviceType.UNKNOWN != deviceInstance.getType()) {
                if (!logDefaultTypesOnly || deviceInstance.type == defaultDeviceType) {
                    Logger.v(TAG, "UpdateDeviceInstance: for " + deviceInstance.toDebugString());
                }

                // 2) Check to see if the device instance meets a required profile
                if (deviceInstance.hasAllRequiredServices()) {
                    if (!logDefaultTypesOnly || deviceInstance.type == defaultDeviceType) {
                        Logger.v(TAG, "UpdateDeviceInstance: hasRequiredServices=true");
                    }

                    // 3) Sync up the services
                    deviceInstance.copyFromServices();

                    if (deviceInstance.hasAllServicesValid()) {
                        if (!logDefaultTypesOnly || deviceInstance.type == defaultDeviceType) {
                            Logger.v(TAG, "UpdateDeviceInstance: requiredServicesAreValid=true");
                        }
                        // 3) Set up the control
                        // That is, create the controller here
                        deviceInstance.ensurePairing();

                        // Check done here to avoid race condition on SDKActive going false while
                        // Discovery results are streaming in
                        if (BelsarioContext.getInstance().isActive()) {
                            // 4) Finally check to see if we can plug in the control object to allow control
                            boolean controlObjectSet = deviceInstance.ensurePairing();

                            MetricsLogger.logDevice(deviceInstance);

                            // When no controller could be attached, the method returns here, so
                            // the allowed-device list is not updated for this device on this pass.
                            if (!controlObjectSet) {
                                // Control object for this is not available yet, thus bail
                                if (deviceInstance.type == defaultDeviceType) {
                                    Logger.v(TAG, "updateDeviceInstance: setController returned false");
                                }
                                return;

                            }
                        }
                    } else {
                        // Clean up the device
                        shutdownDevice(deviceInstance);
                    }

                    // Check done here to avoid race condition on SDKActive going false while
                    // Discovery results are streaming in
                    if (BelsarioContext.getInstance().isActive()) {
                        // Update the allowed device set
                        if (!logDefaultTypesOnly || deviceInstance.type == defaultDeviceType) {
                            Logger.v(TAG, "updateDeviceInstance: adding to allowed devices");
                        }
                        updateAllowedDevice(deviceInstance);
                    }
                }
            } else {
                // Send metrics for devices of unknown type as well
                if (BelsarioContext.getInstance().isActive()) {
                    MetricsLogger.logDevice(deviceInstance);
                }
            }
        } else {
            // Update the MapId
            updateMapIdForOffDevice(deviceInstance);

            // If unknown device, don't bother
            if (DeviceType.UNKNOWN != deviceInstance.getType()) {

                // 2) Check to see if the device instance meets a required profile
                if (deviceInstance.hasAllRequiredServices()) {
                    // Sync up the the services
                    deviceInstance.copyFromServices();

                    // Shutdown gracefully
                    shutdownDevice(deviceInstance);

                    // Check done here to avoid race condition on SDKActive going false while
                    // Discovery results are streaming in
                    if (BelsarioContext.getInstance().isActive()) {
                        // Let us check to see if it needs to be removed from control targets
                        updateAllowedDevice(deviceInstance);
                    }
                }
            }
        }

        Logger.v(TAG, "END updateDeviceInstance");
    }

    /**
     * Clears the controller and releases the device
     */
    private void shutdownDevice(DeviceInstance device) {
        // The controller is cleared before the device is released.
        device.setPairing(null);

        device.updateChecker.cancelPowerOn();
    }

    private void removeDevice(DeviceInstance device) {
        allowedDevicesSet.remove(device);

        // Clean up service
        devicesByMapId.remove(device.lastAddress);
        // Every service of the removed device is also dropped from servicesById, so these services
        // will not be written by storeServices.
        for (BaseDevice service : device.serviceMap.values()) {
            servicesById.remove(service.serviceUuid);
        }
    }

    // Updates the map ID of a device that has an active service
    private void updateMapIdForActiveDevice(DeviceInstance device) {
        if (!logDefaultTypesOnly || device.type == defaultDeviceType) {
            Logger.v(TAG, "IN updateMapIdForDeviceNotOff");
        }

        // The two names for the device and the services should be the same
        if (!hasConsistentIds(device)) {
            Logger.d(TAG, "SHOULD NOT HAPPEN - inconsistent IDs"
            );
        }

        // Don't have to update
        if (device.lastAddress.equalsIgnoreCase(device.ipAddress)) {
            // Don't have to change anything
        } else {
            // The entry under the old map id is removed before updateMapId changes the key.
            // Otherwise the device would stay reachable under both the old and the new id.
            if (devicesByMapId.containsKey(device.lastAddress)) {
                // Remove item from cache with old mapid & update
                devicesByMapId.remove(device.lastAddress);
            }
        }

        /* UPDATE THE MAP ID **** */

        // Update the pointers
        device.saveAddress();
        for (BaseDevice service : device.serviceMap.values()) {
            service.resetInternalMapId();
        }

        // See if the entry in the map has a old cache item, remove the older one if any
        DeviceInstance staleDupeDevice = devicesByMapId.get(device.lastAddress);
        if (null == staleDupeDevice) {
            devicesByMapId.put(device.lastAddress, device);
        } else {
            if (staleDupeDevice != device) {
                if (!logDefaultTypesOnly || device.type == defaultDeviceType) {
                    Logger.v(TAG, "Dealing with collision by turning off device");
                }
                // There is another entry in the map with the same id, and its not this current device.
                // The services stay associated with the stale device,
                // just change the status on the services and turn off the device

                // Turn off any services associated with this stale device
                staleDupeDevice.setPairing(null);
                for (BaseDevice s : staleDupeDevice.serviceMap.values()) {
                    s.setOff();
                }

                // Release the stale device
                staleDupeDevice.updateChecker.cancelPowerOn();

                // Consider device turned off
                updateMapIdForOffDevice(staleDupeDevice);
                if (BelsarioContext.getInstance().isActive()) {
                    updateAllowedDevice(staleDupeDevice);
                }

                // Update the map with the new item
                devicesByMapId.put(device.lastAddress, device);
            }
        }
    }

    private void updateMapIdForOffDevice(DeviceInstance device) {
        if (!logDefaultTypesOnly || device.type == defaultDeviceType) {
            Logger.v(TAG, "IN updateMapIdForDeviceOff ");
        }

        // Don't have to update
        if (device.lastAddress.equalsIgnoreCase(device.defaultAddress)) {
            // Don't have to change anything
        } else {

            // Remove the older entry and update the map with the new id
            devicesByMapId.remove(device.lastAddress);
            // Update to the map id

            device.restoreAddress();
            for (BaseDevice service : device.serviceMap.values()) {
                service.useStorageMapId();
            }

            // Update the cache
            devicesByMapId.put(device.lastAddress, device);
        }
    }

    // Maintains the list of devices available
    private void updateAllowedDevice(DeviceInstance device) {
        // Nothing is added, removed or broadcast unless the device reports a state change. The
        // cache state is logged in either case.
        if (device.hasStateChanged()) {
            // An OFF device whose type is not persistable is removed from all three collections.
            // An OFF device of a persistable type stays in the allowed list.
            if (device.isOff() && !device.type.isTv) {
                // Remove from the allowed list
                removeDevice(device);
            } else {

                // Add this device to the allowed list
                // If the item is already there, it'll double check & not add
                if (!allowedDevicesSet.contains(device)) { // Already there?
                    allowedDevicesSet.add(device);
                }
            }

            // Notify anyone that the cache has changed
            broadcastCacheChanged(device);
        }

        logCacheState();
    }

    private void broadcastCacheChanged(final DeviceInstance theDevice) {
        // Make a copy of the devices that will go out with the broadcast
        final ArrayList<DeviceInstance> snapshot = new ArrayList<DeviceInstance>(allowedDevicesSet);
        //update allowed devices on the UI thread
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                //sorts the devices for the list
                sortedAllowedDevices = snapshot;

                try {
                    // If sorting throws, the exception is logged and the unsorted snapshot is
                    // still installed and broadcast.
                    Collections.sort(sortedAllowedDevices);
                } catch (Exception e) {
                    Logger.w(TAG, e.getLocalizedMessage());
                }

                // Create the intent with the parameters
                Intent intent = new Intent("tv.belsario.action.DEVICE_CACHE_CHANGED");
                // A null device sends the intent without the device id extra. reset and clearAll
                // use this form.
                if (null != theDevice) {
                    intent.putExtra("tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID", theDevice.id);
                }

                // Broadcast to other components in the app
                LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getContext()).sendBroadcast(intent);
            }
        });
    }

    /**
     * A device with no services counts as consistent. Ids and addresses are compared ignoring
     * case.
     */
    private boolean hasConsistentIds(DeviceInstance device) {
        String deviceId = device.defaultAddress;
        String ipAddr = device.ipAddress;
        for (BaseDevice service : device.serviceMap.values()) {
            if (!service.mapIdStorage.equalsIgnoreCase(deviceId)) {
                return false;
            }
            if (!service.ipAddress.equalsIgnoreCase(ipAddr)) {
                return false;
            }
        }
        return true;
    }

    private boolean isRequiredService(BaseDevice service) {
        DiscoveryType serviceType = service.type;
        // UNKNOWN service types and BAD_DEVICE devices are always rejected. A service whose device
        // type is still UNKNOWN is accepted.
        if (serviceType == DiscoveryType.UNKNOWN) {
            Logger.w(TAG, "Should not happen! Received service update with unknown type!");
            return false;
        }

        // Fetches the device type for the associated service
        DeviceType deviceType = service.getDeviceType();
        if (deviceType.equals(DeviceType.BAD_DEVICE)) {
            return false;
        }

        if (deviceType != DeviceType.UNKNOWN) {

            boolean isRequired = deviceType.requiresService(service.type);
            if (!isRequired && (!logDefaultTypesOnly || service.type == defaultServiceType)) {
                Logger.v(TAG, "Found a service not really required:" + service.friendlyName + " " + service.modelName + " " + service.ipAddress);
                Logger.v(TAG, "Found a service not really required: DEV=" + deviceType + " SERV=" + serviceType);
            }
            return isRequired;
        }

        // The device type is not known yet, accept the service
        Logger.w(TAG, "isRequiredServiceUpdate() - = " + service.friendlyName + " - " + serviceType);

        return true;
    }

    /* STORAGE */

    public void storeServices() {
        // storeCount counts calls across all instances and appears only in the log lines.
        Logger.d("BelsarioStorage", "=== Begin StoreServices [" + (++storeCount) + "]  BSSID = " + bssid + "===");

        HashMap<String, String> serviceJsons = new HashMap<String, String>();
        HashMap<String, String> serviceTypes = new HashMap<String, String>();

        // Persist the device collection
        // Walk through all (On/Off) devices in the device cache
        for (DeviceInstance device : devicesByMapId.values()) {
            // If we received a device that is
            // (a) unknown
            // (b) not persistable by its type
            // (c) No required services were advertised by the device
            // Then don't store this kind of device
            if (device.type == DeviceType.UNKNOWN
                    || !device.hasAllRequiredServices()
                    || !device.type.isTv) {
                Logger.d("BelsarioStorage", "SKIPPING device : " + device.type.toString() + " | " + device.friendlyName + " | " + device.defaultAddress);
                continue;
            }

            if (!hasConsistentIds(device)) {
                // The two names for the device and the services should be the same
                Logger.d(TAG, "SHOULD NOT HAPPEN - no consistent IDs " + device.toDebugString());
                break;
            }

            // Walk through all services and add the service IDs to the list
            // So we can easily construct new devices
            Logger.d("BelsarioStorage", "SAVING device : " + device.type.toString() + " | " + device.friendlyName + " | " + device.defaultAddress);
            for (BaseDevice service : device.serviceMap.values()) {
                String serviceJson = service.toJsonString();
                // NOTE: We expect the ID to be unique across services

                serviceJsons.put(service.serviceUuid, serviceJson);
                serviceTypes.put(service.serviceUuid, service.type.toString());

                Logger.d("BelsarioStorage", "SAVING service: " + service.type.toString() + " | " + service.mapIdStorage);
            }
        }

        // Persist the device cache
        LocalStorage.saveServices(bssid, serviceJsons, serviceTypes);

        Logger.d("BelsarioStorage", "=== End StoreServices [" + storeCount + "]  BSSID = " + bssid + "===");
    }

    private void readServices() {
        Logger.d("BelsarioStorage", "=== Begin ReadServices: BSSID = + " + bssid + " ===");

        ArrayList<DiscoveryType> serviceTypes;
        ArrayList<String> serviceJsons;

        // Types and JSON strings are read as two parallel lists and paired by index. The JSON list
        // must be at least as long as the type list, or get(i) throws.
        serviceTypes = LocalStorage.loadServiceTypes(bssid);
        serviceJsons = LocalStorage.loadServiceDetails(bssid);

        // Merge the services
        if (null != serviceTypes
                && null != serviceJsons) {
            for (int i = 0; i < serviceTypes.size(); i++) {
                DiscoveryType serviceType = serviceTypes.get(i);
                String json = serviceJsons.get(i);
                BaseDevice service = null;
                // Create the service from the service type
                if (null != serviceType && serviceType.isSsdp()) {
                    service = new SsdpDevice();
                } else if (serviceType == DiscoveryType.SAMSUNG_MSF) {
                    service = new SamsungDevice();
                } else if (serviceType == DiscoveryType.GOOGLECAST) {
                    service = new CastDeviceInfo();
                }
                if (null == service) {
                    Logger.d("BelsarioStorage", "SHOULD NOT HAPPEN -- null instance");
                    continue;
                }

                // Construct the service object from json
                service.fromJsonString(json);
                service.useStorageMapId();
                // A device restored under this storage id has been re-keyed once it was active
                for (DeviceInstance device : devicesByMapId.values()) {
                    if (device.defaultAddress.equalsIgnoreCase(service.mapIdStorage)) {
                        service.mapIdInternal = device.lastAddress;
                    }
                }

                // For types whose status cannot be restored, the service starts OFF until
                // discovery sees it again.
                if (!service.type.isSsdp()) {
                    // Turn off the service
                    service.setOff();
                }

                service.touchLastActive();

                Logger.v("BelsarioStorage", "Recovered service (" + i + ")\n" + service.toRowString());

                // Ignore services older than 30 days
                if (service.getTimeSinceActive() <= 2592000000L) {
                    // Set the updated from storage flag to true
                    updateService(service, true);
                } else {
                    Logger.w("BelsarioStorage", "Ignoring service older than 60 days!" + service.toRowString());
                }
            }
        }


        Logger.d("BelsarioStorage", "=== End ReadServices: BSSID = + " + bssid + " ===");
    }

    /* LOGGING */

    public void logCacheState() {

        Logger.i(TAG, "=================================");
        Logger.i(TAG, "Device Cache: SDKActive=" + BelsarioContext.getInstance().isActive());
        Logger.i(TAG, "=================================");


        String headers = String.format("%-2s %-3s %-20s %-12s %-20s %-20s %-15s %-15s %-15s %-15s %-20s\n",
                "#",
                "STA",
                "FRIENDLY NAME",
                "TYPE",
                "MANUFACTURER",
                "MODEL NAME",
                "MODEL NUMBER",
                "IP ADDRESS",
                "STORAGE ID",
                "MAP ID",
                "Service UUID");

        Logger.i(TAG, headers);
        Logger.i(TAG, "-----------------------------------------------------------------");

        Logger.i(TAG, "Services (" + servicesById.size() + ")");
        Logger.i(TAG, "-----------------------------------------------------------------");

        int index = 0;
        for (BaseDevice s : servicesById.values()) {
            Logger.i(TAG, String.format("%02d %s", ++index, s.toRowString()));
        }

        Logger.i(TAG, "---------------------------------");
        Logger.i(TAG, "All Devices (" + devicesByMapId.size() + ")");
        Logger.i(TAG, "---------------------------------");

        index = 0;
        for (DeviceInstance device : devicesByMapId.values()) {
            Logger.i(TAG, String.format("%02d %s", ++index, device.toDebugString()));
        }

        Logger.i(TAG, "---------------------------------");
        Logger.i(TAG, "Allowed Devices (" + allowedDevicesSet.size() + ")");
        Logger.i(TAG, "---------------------------------");
        index = 0;
        for (DeviceInstance device : allowedDevicesSet) {
            Logger.i(TAG, String.format("%02d %s", ++index, device.toDebugString()));
        }

        Logger.i(TAG, "=================================");
        Logger.i(TAG, "\n");

        Logger.i("PerformanceTesting", "---------------------------------------------------------");
        Logger.i("PerformanceTesting", "Device Cache Performance (" + allowedDevicesSet.size() + ")");
        Logger.i("PerformanceTesting", "---------------------------------------------------------");
        String pheaders = String.format("%-3s %-20s %-8s %-8s %-8s %-8s %-12s %-12s\n",
                "STA",
                "FRIENDLY NAME",
                "T2ON_W",
                "T2ON_S",
                "T2OFF_W",
                "T2OFF_S",
                "T2OFF_BELKIN",
                "T2ON_BELKIN");


        Logger.i("PerformanceTesting", pheaders);
        Logger.i("PerformanceTesting", "---------------------------------------------------------");
        for (DeviceInstance device : allowedDevicesSet) {
            Logger.i("PerformanceTesting", device.toStatsString());
        }

        Logger.i("PerformanceTesting", "---------------------------------------------------------");
        Logger.i("PerformanceTesting", "\n");
    }
}
