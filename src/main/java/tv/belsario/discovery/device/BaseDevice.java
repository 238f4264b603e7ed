/*
 * Holds the fields common to every discovered device, which subclasses fill from their own
 * discovery source. A new object starts from reset(), which puts placeholders in, marks it ON and
 * stamps the last-active time. Identity checks compare the text from toSummary(), which subclasses
 * extend. Persistence goes through toJson() and fromJson(), where each subclass calls the base
 * first and then adds its own keys. Power state, verify timing and the in-use flag are plain state
 * changed by the caller, and the to...String methods format the same fields for logs.
 */
package tv.belsario.discovery.device;

import org.json.JSONObject;

import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.app.device.core.DeviceType;
import tv.belsario.utils.Logger;

public class BaseDevice {
    private static final String TAG = BaseDevice.class.getSimpleName();

    /**
     * Placeholder that reset() writes into most string fields. It is public and not final, so
     * assigning it changes what later resets and default constructors write.
     */
    public static String UNKNOWN_VALUE = "UNKNOWN";

    /**
     * These keys name the stored JSON fields; renaming one means strings saved earlier no longer
     * restore that field.
     */
    private static final String KEY_SERVICE_TYPE = "serviceType";
    private static final String KEY_SERVICE_UUID = "serviceUUID";
    private static final String KEY_INTERNAL_IP = "internalIP";
    private static final String KEY_STORAGE_MAP_ID = "storageMapId";

    private static final String KEY_FRIENDLY_NAME = "friendlyName";
    private static final String KEY_SERIAL_NUMBER = "serialNumber";
    private static final String KEY_DEVICE_ID = "deviceID";

    private static final String KEY_DEVICE_SERVICE_TYPE = "deviceServiceType";
    private static final String KEY_DEVICE_VERSION = "deviceVersion";

    private static final String KEY_MODEL_NAME = "modelName";
    private static final String KEY_MODEL_NUMBER = "modelNumber";
    private static final String KEY_MODEL_DESCRIPTION = "modelDescription";

    private static final String KEY_MANUFACTURER = "manufacturer";
    private static final String KEY_MAC = "mac";
    private static final String KEY_MODEL_DETAILS = "modelDetails";
    private static final String KEY_LAST_ACTIVE_TIME = "lastActiveTime";

    // Discovery related attributes
    public DiscoveryType type;
    public String serviceUuid;
    public String ipAddress;
    /**
     * mapIdInternal starts as an empty string and is set from ipAddress by resetInternalMapId() or
     * from mapIdStorage by useStorageMapId(). It is never written to JSON.
     */
    public String mapIdInternal; // Additional ID for a device
    public String mapIdStorage; // Additional ID for a device

    // Standard UPNP attributes
    public String friendlyName;
    public String serialNumber;
    public String deviceId;

    public String deviceServiceType;
    public String deviceVersion;

    public String modelName;
    public String modelNumber;
    public String modelDescription;

    public String manufacturer;
    public String macAddress;
    public String modelDetails;

    // Last seen
    public long lastActiveTime;

    /**
     * Cleared by both clearInUse() and clearVerifyStart().
     */
    private boolean inUse = false;
    /**
     * -1 means no verify is running; markVerifyStart() sets it and clearVerifyStart() puts -1
     * back.
     */
    public long verifyStartTime;

    public DeviceInstance deviceInstance;

    public PowerState status;

    public BaseDevice() {
        reset();
    }

    /**
     * Both map ids become empty strings rather than UNKNOWN, status becomes ON and lastActiveTime
     * becomes now. clearVerifyStart() then sets verifyStartTime to -1 and also clears inUse.
     */
    public void reset() {
        type = DiscoveryType.UNKNOWN;
        serviceUuid = UNKNOWN_VALUE;

        ipAddress = UNKNOWN_VALUE;
        mapIdInternal = "";
        mapIdStorage = "";

        friendlyName = UNKNOWN_VALUE;
        serialNumber = UNKNOWN_VALUE;
        deviceId = UNKNOWN_VALUE;

        deviceServiceType = UNKNOWN_VALUE;
        deviceVersion = UNKNOWN_VALUE;

        modelName = UNKNOWN_VALUE;
        modelNumber = UNKNOWN_VALUE;
        modelDescription = UNKNOWN_VALUE;

        manufacturer = UNKNOWN_VALUE;
        macAddress = UNKNOWN_VALUE;
        modelDetails = UNKNOWN_VALUE;

        status = PowerState.ON;
        touchLastActive();
        clearVerifyStart();
        // deviceInstance is never carried over by copyFrom(), so it must be set again after a copy.
        deviceInstance = null;
    }

    /**
     * This constructor skips reset(), so inUse stays false and deviceInstance stays null, and every
     * field is exactly as copyFrom() leaves it.
     */
    public BaseDevice(BaseDevice other) {
        copyFrom(other);
    }

    /**
     * Copies field references, not modelDetails, deviceInstance or inUse; the target keeps its own
     * values for those three.
     */
    public void copyFrom(BaseDevice other) {

        // Subclass copy methods call this first and then copy their own fields.
        type = other.type;
        serviceUuid = other.serviceUuid;

        ipAddress = other.ipAddress;
        mapIdInternal = other.mapIdInternal;
        mapIdStorage = other.mapIdStorage;

        friendlyName = other.friendlyName;
        serialNumber = other.serialNumber;
        deviceId = other.deviceId;

        deviceServiceType = other.deviceServiceType;
        deviceVersion = other.deviceVersion;

        modelName = other.modelName;
        modelDescription = other.modelDescription;
        modelNumber = other.modelNumber;

        manufacturer = other.manufacturer;
        macAddress = other.macAddress;

        status = other.status;
        lastActiveTime = other.lastActiveTime;
        verifyStartTime = other.verifyStartTime;
    }

    /**
     * Compares the two toSummary() strings ignoring case, and each side uses its own override. A
     * subclass summary that appends extra text therefore never equals a plain base summary with
     * the same fields. Example: two records equal except for friendlyName "Living Room" versus
     * "living room" match.
     */
    public boolean isSameDevice(BaseDevice other) {
        // Devices match when their summaries match
        if (toSummary().equalsIgnoreCase(other.toSummary())) {
            return true;
        }
        return false;
    }

    /**
     * Joins type, serviceUuid, friendlyName, ipAddress and mapIdInternal with single spaces. A
     * null string field shows as "null", but type must not be null because toString() is called on
     * it.
     */
    protected String toSummary() {
        return String.format("%s %s %s %s %s",
                type.toString(),
                serviceUuid,
                friendlyName,
                ipAddress,
                mapIdInternal);

    }

    /**
     * The setters and is...() checks below only write and compare status; they do not touch
     * timestamps or inUse.
     */
    public void setOn() {
        this.status = PowerState.ON;
    }

    public void setOff() {
        this.status = PowerState.OFF;
    }

    public void setInvalid() {
        this.status = PowerState.INVALID;
    }

    public void setVerifying() {
        this.status = PowerState.VERIFYING;
    }

    public boolean isOn() {
        return (this.status == PowerState.ON);
    }

    public boolean isOff() {
        return (this.status == PowerState.OFF);
    }

    public boolean isInvalid() {
        return (this.status == PowerState.INVALID);
    }

    public boolean isVerifying() {
        return (this.status == PowerState.VERIFYING);
    }


    /**
     * Copies the current ipAddress, so call it after ipAddress has been set.
     */
    public void resetInternalMapId() {
        mapIdInternal = ipAddress;
    }

    /**
     * Uses the stored map id as the internal one, for example after fromJson() has filled
     * mapIdStorage.
     */
    public void useStorageMapId() {
        mapIdInternal = mapIdStorage;
    }

    public void touchLastActive() {
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * Milliseconds since the last touchLastActive(); reset() calls that, so a fresh object reports
     * about 0.
     */
    public long getTimeSinceActive() {
        return System.currentTimeMillis() - lastActiveTime;
    }

    public void markVerifyStart() {
        verifyStartTime = System.currentTimeMillis();
    }

    public void clearVerifyStart() {
        this.inUse = false;
        verifyStartTime = -1;
    }

    /**
     * Milliseconds since markVerifyStart(). It does not check for -1, so after clearVerifyStart()
     * it returns the current epoch time plus 1.
     */
    public long getVerifyElapsed() {
        return System.currentTimeMillis() - verifyStartTime;
    }

    public void setInUse(){
        this.inUse = true;
    }

    public void clearInUse() {
        this.inUse = false;
    }

    public boolean isInUse() {
        return inUse;
    }

    /**
     * Base devices are UNKNOWN; subclasses choose their type from their discovery fields.
     */
    public DeviceType getDeviceType() {
        return DeviceType.UNKNOWN;
    }


    // =============
    // JSON Parse
    // =============
    protected JSONObject toJson() {
        // Writes every persisted field except mapIdInternal. A failure while putting is logged,
        // and the object built so far is returned. Android's JSONObject.put with a null value
        // drops the key, which fromJson() then treats as missing.
        JSONObject json = new JSONObject();

        try {
            json.put(KEY_SERVICE_TYPE, type.toString());
            json.put(KEY_SERVICE_UUID, serviceUuid);

            json.put(KEY_INTERNAL_IP, ipAddress);
            json.put(KEY_STORAGE_MAP_ID, mapIdStorage); // the internal map id is not stored
            json.put(KEY_FRIENDLY_NAME, friendlyName);
            json.put(KEY_SERIAL_NUMBER, serialNumber);
            json.put(KEY_DEVICE_ID, deviceId);

            json.put(KEY_DEVICE_SERVICE_TYPE, deviceServiceType);
            json.put(KEY_DEVICE_VERSION, deviceVersion);

            json.put(KEY_MODEL_NAME, modelName);
            json.put(KEY_MODEL_NUMBER, modelNumber);
            json.put(KEY_MODEL_DESCRIPTION, modelDescription);

            json.put(KEY_MANUFACTURER, manufacturer);
            json.put(KEY_MAC, macAddress);
            json.put(KEY_MODEL_DETAILS, modelDetails);
        } catch (Exception ex) {
            Logger.w(TAG, "Could not convert SSDPInstance to JSON");
        }

        return json;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Reads the fields in order inside one try block. The first required key that is missing or
     * has a bad value logs a warning and leaves that field and every later one unchanged. An
     * unknown type name makes valueOf throw at the first step. Only modelDescription, mac and
     * modelDetails are optional: a missing modelDescription becomes UNKNOWN, while a missing mac
     * or modelDetails keeps its current value.
     */
    protected void fromJson(JSONObject json) {
        try {
            type = DiscoveryType.valueOf(json.getString(KEY_SERVICE_TYPE));
            serviceUuid = json.getString(KEY_SERVICE_UUID);

            ipAddress = json.getString(KEY_INTERNAL_IP);
            mapIdStorage = json.getString(KEY_STORAGE_MAP_ID);

            // The internal map id is not restored from storage
            friendlyName = json.getString(KEY_FRIENDLY_NAME);
            serialNumber = json.getString(KEY_SERIAL_NUMBER);
            deviceId = json.getString(KEY_DEVICE_ID);

            deviceServiceType = json.getString(KEY_DEVICE_SERVICE_TYPE);
            deviceVersion = json.getString(KEY_DEVICE_VERSION);

            modelName = json.getString(KEY_MODEL_NAME);
            modelNumber = json.getString(KEY_MODEL_NUMBER);

            if (json.has(KEY_MODEL_DESCRIPTION)) {
                modelDescription = json.getString(KEY_MODEL_DESCRIPTION);
            } else {
                modelDescription = UNKNOWN_VALUE;
            }

            manufacturer = json.getString(KEY_MANUFACTURER);

            if (json.has(KEY_MAC)) {
                macAddress = json.getString(KEY_MAC);
            }
            if (json.has(KEY_MODEL_DETAILS)) {
                modelDetails = json.getString(KEY_MODEL_DETAILS);
            }

        } catch (Exception ex) {
            Logger.w(TAG, "Could not convert JSON to SSDPInstance");
        }
    }

    /**
     * Invalid JSON text is logged and leaves the object untouched; valid text is applied by the
     * possibly overridden fromJson().
     */
    public void fromJsonString(String jsonStr) {
       try {
           JSONObject json = new JSONObject(jsonStr);
           fromJson(json);
       } catch (Exception ex) {
           Logger.w(TAG, "Could not convert JSON to SSDPInstance");
       }
    }

    /**
     * Builds one fixed-width log line in which each column is cut to its width and padded, so rows
     * align. Example: friendlyName "Living Room Television Set" (26 characters) prints as "Living
     * Room Televisi". serviceUuid is printed whole. Every field used here, including
     * mapIdInternal, must be non-null or length() throws.
     */
    public String toRowString() {
    	return String.format("%-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s %s\n",
    	        status.getLabel(),
    			friendlyName.substring(0, Math.min(friendlyName.length(), 20)),
                type.toString().substring(0, Math.min(type.toString().length(), 15)),
                manufacturer.substring(0, Math.min(manufacturer.length(), 20)),
                (modelName.substring(0, Math.min(modelName.length(), 20))),
                (modelNumber.substring(0, Math.min(modelNumber.length(), 15))),
                (ipAddress.substring(0, Math.min(ipAddress.length(), 15))),
                mapIdStorage.substring(0, Math.min(mapIdStorage.length(), 15)),
                mapIdInternal.substring(0, Math.min(mapIdInternal.length(), 15)),
                serviceUuid);
    }

    /**
     * Unlike the row methods, this writes "UNKNOWN" into mapIdInternal itself when it is null, so
     * formatting changes the object.
     */
    public String toStatusString() {
        mapIdInternal = (null == mapIdInternal) ? "UNKNOWN" : mapIdInternal;
        return String.format("Status=%s Name=%s Type=%s IP=%s STG_ID=%s MAP_ID=%s UUID=%s\n",
                status.getLabel(),
                friendlyName.substring(0, Math.min(friendlyName.length(), 20)),
                type.toString().substring(0, Math.min(type.toString().length(), 15)),
                ipAddress.substring(0, Math.min(ipAddress.length(), 15)),
                mapIdStorage.substring(0, Math.min(mapIdStorage.length(), 15)),
                mapIdInternal.substring(0, Math.min(mapIdInternal.length(), 15)),
                serviceUuid);
    }

    /**
     * Uses the same columns as toRowString() with the header first, wrapped in parentheses and
     * padded to five; for example, header "A" gives "(A)  ". A null mapIdInternal prints as NULL
     * without changing the field.
     */
    public String toLabeledRow(String header) {
        String mapIdInternalStr = mapIdInternal == null ? "NULL" : mapIdInternal;
    	return String.format("%-5s %-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s %s\n",
                "(" + header + ")",
    	        status.getLabel(),
    			friendlyName.substring(0, Math.min(friendlyName.length(), 20)),
                type.toString().substring(0, Math.min(type.toString().length(), 15)),
                manufacturer.substring(0, Math.min(manufacturer.length(), 20)),
                (modelName.substring(0, Math.min(modelName.length(), 20))),
                (modelNumber.substring(0, Math.min(modelNumber.length(), 15))),
                (ipAddress.substring(0, Math.min(ipAddress.length(), 15))),
                mapIdStorage.substring(0, Math.min(mapIdStorage.length(), 15)),
                mapIdInternalStr.substring(0, Math.min(mapIdInternalStr.length(), 15)),
                serviceUuid);
    }


    /**
     * Builds a multi-line block of the base fields, after which subclasses append their own lines.
     * StringBuilder.append prints null fields as "null".
     */
    public String toDetailString() {
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append("\n[Service ").append(status.getLabel()).append("]");
        strBuilder.append("\n-----------------");

        strBuilder.append("\n[TYPE           ] ").append(type);
        strBuilder.append("\n[ID             ] ").append(serviceUuid);
        strBuilder.append("\n---");
        strBuilder.append("\n[IPAddress      ] ").append(ipAddress);
        strBuilder.append("\n[MapId(storage) ] ").append(mapIdStorage);
        strBuilder.append("\n[MapId(internal)] ").append(mapIdInternal);
        strBuilder.append("\n[FriendlyName   ] ").append(friendlyName);
        strBuilder.append("\n[SerialNumber   ] ").append(serialNumber);
        strBuilder.append("\n[MacAddress     ] ").append(macAddress);
        strBuilder.append("\n---");
        strBuilder.append("\n[DeviceID       ] ").append(deviceId);
        strBuilder.append("\n[ServiceType    ] ").append(deviceServiceType);
        strBuilder.append("\n[DeviceVersion  ] ").append(deviceVersion);
        strBuilder.append("\n---");
        strBuilder.append("\n[ModelName      ] ").append(modelName);
        strBuilder.append("\n[ModelDesc      ] ").append(modelDescription);
        strBuilder.append("\n[ModelNumber    ] ").append(modelNumber);
        strBuilder.append("\n[Manufacturer   ] ").append(manufacturer);
        strBuilder.append("\n-----------------");

        return strBuilder.toString();
    }

}
