/*
 * Builds a device's launcher by reflection. The device type's handlerClass must be a
 * BaseAppLauncher subclass with a public constructor that takes a DeviceInstance. If handlerClass
 * is Class.class, the type has no launcher and the result is null. A reflection failure, a failed
 * cast or a constructor that throws is logged and also gives null.
 */
package tv.belsario.app.screen.launcher.factory;

import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.utils.Logger;

/**
 * Builds the launcher of a device's type through its (DeviceInstance) constructor.
 */
public class PairingFactory {

    private static final String TAG = PairingFactory.class.getSimpleName();

    public static BaseAppLauncher create(DeviceInstance device) {
        Class handlerClass = device.getType().handlerClass;
        if (Class.class.equals(handlerClass)) {
            return null;
        }
        try {
            return (BaseAppLauncher) handlerClass.getConstructor(DeviceInstance.class).newInstance(device);
        } catch (Exception e) {
            // getCause is set when the constructor itself threw. For a missing constructor or a
            // failed cast it is null, so the log shows "null".
            Logger.w(TAG, "Could not create launcher " + handlerClass.getSimpleName() + ": " + e.getCause());
            return null;
        }
    }
}
