// Stand-in for Google Play services Cast: com.google.android.gms.cast.CastDevice (one Cast device and its state).
package com.google.android.gms.cast;

import android.os.Bundle;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * A Cast device as the route extras carry it. Besides what callers read, it holds the device's
 * state (running app, its session, volume, mute), so a run uses one instance per device.
 * Run hooks: {@link #setRunningApp}, {@link #endApplication}, {@link #getRunningApp}.
 */
public final class CastDevice implements Serializable {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String deviceId;
    private final String friendlyName;
    private final String modelName;
    private final InetAddress ipAddress;
    private final int servicePort;
    private final String deviceVersion;

    // Device state, guarded by Cast.LOCK
    String runningAppId;
    String sessionId;
    double volume = 0.5;
    boolean muted;

    public CastDevice(String deviceId, String friendlyName, String modelName, InetAddress ipAddress,
                      int servicePort, String deviceVersion) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.ipAddress = ipAddress;
        this.servicePort = servicePort;
        this.deviceVersion = deviceVersion;
    }

    /** The device kept in a route's extras by putInBundle, or null. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        // Kept as a Serializable here; the library's CastDevice is Parcelable.
        return (CastDevice) extras.getSerializable(EXTRA_CAST_DEVICE);
    }

    public void putInBundle(Bundle bundle) {
        bundle.putSerializable(EXTRA_CAST_DEVICE, this);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public InetAddress getIpAddress() {
        return ipAddress;
    }

    public int getServicePort() {
        return servicePort;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    /**
     * Run hook: the device now runs this receiver app (null: none), as when another sender or the
     * TV started it. Senders joined to the app it replaces hear onApplicationDisconnected.
     */
    public void setRunningApp(String applicationId) {
        Cast.runApp(this, applicationId, Cast.APPLICATION_NOT_RUNNING, null);
    }

    /** Run hook: the running app ends; senders joined to it hear onApplicationDisconnected(statusCode). */
    public void endApplication(int statusCode) {
        Cast.runApp(this, null, statusCode, null);
    }

    /** Run hook: the receiver app the device runs, or null. */
    public String getRunningApp() {
        synchronized (Cast.LOCK) {
            return runningAppId;
        }
    }

    @Override
    public String toString() {
        return String.format("\"%s\" (%s)", friendlyName, deviceId);
    }
}
