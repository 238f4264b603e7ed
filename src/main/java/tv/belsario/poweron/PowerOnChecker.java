/*
 * Decides whether a device can be switched on, by infrared for listed TV types or by wake-on-LAN,
 * and runs a background loop that resends the power-on signal once a second until the device
 * reports it is on. The loop also stops on timeout, on a failed send or when cancelPowerOn runs.
 * startPowerOnCheck and cancelPowerOn share the polling flag and the stored task. The callback is
 * invoked on the background thread, and each run makes at most one callback.
 */
package tv.belsario.poweron;

import android.content.Context;

import java.util.concurrent.Future;

import tv.belsario.poweron.ir.IrTransmitter;
import tv.belsario.wakeonlan.WakeOnLan;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class PowerOnChecker {
    private static final String TAG = PowerOnChecker.class.getSimpleName();
 
    /**
     * Handle of the latest loop started by startPowerOnCheck; each call replaces it, so
     * cancelPowerOn can only interrupt the most recent run.
     */
    Future powerOnTask;
    
    private WakeOnLan wakeOnLan;
    private IrTransmitter irTransmitter;
    
	// Flag indicating polling for power-on status is enabled
	boolean polling = true;

	public PowerOnChecker(Context context) {
        
        irTransmitter = new IrTransmitter(context);
        wakeOnLan = new WakeOnLan();

    }
    
	/**
	 * Only checks support and sends nothing: true when an IR emitter exists and the type is
	 * listed, or when wake-on-LAN reports it can wake the device.
	 */
	public boolean canPowerOn(DeviceInstance callingDevice) {

		boolean canPowerOn = irTransmitter.isSupported(callingDevice.getType())
				|| wakeOnLan.canPowerOn(callingDevice);
		
		Logger.v(TAG, "canPowerOn for device with type="+callingDevice.friendlyName+ " ="+canPowerOn);
		
		return (canPowerOn);
	}

    /**
     * The timeout is checked only after a successful send, so with timeoutMs 3000 the sends go out
     * at about 0, 1, 2 and 3 s, and failure is reported on the first check after 3000 ms have
     * passed.
     */
    public void startPowerOnCheck(final DeviceInstance device, final int timeoutMs,
            final ICommandCallback<Boolean> callback) {

        final long startTime = System.currentTimeMillis();
        // Reset here so that a cancel from an earlier run does not end this run before its first
        // pass.
        polling = true;

        powerOnTask = AsyncManager.runInBackground(new Runnable() {
            public void run() {
                // If a cancel clears polling, the loop ends and control falls through to
                // onSuccess(true), unless the interrupt landed in the sleep.
                while (!device.isOn() && polling) {
                    
                    if (doPowerOn(device)) {
                        // Check for timeout
                        if ((System.currentTimeMillis() - startTime) > timeoutMs) {
                            Logger.v(TAG, "onFailure");
                            callback.onFailure(BelsarioError.newError(
                                    "EXCEEDED_TIMEOUT",
                                    "Power on check timed out"));
                            return;
                        }
                        // Wait 1s before trying again
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            // cancel(true) interrupts the sleep, so a cancelled run usually ends
                            // here with GENERIC_ERROR.
                            callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                                    e.getLocalizedMessage()));
                            return;
                        }
                    } else {
                        callback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                                "DoPowerOn Failed"));
                        return;
                    }
                }
                Logger.v(TAG, "onSuccess");
                callback.onSuccess(true);
            }
        });
    }
    
	public void cancelPowerOn() {
		
		Logger.v(TAG, "cmdCancelPowerOn");

		// Clearing the flag stops the loop at its next check even when the interrupt does not
		// reach it.
		polling = false;
		
		if (null != powerOnTask)
			powerOnTask.cancel(true);
	}

    /**
     * IrTransmitter.powerOn returns true whenever an emitter is present, even for a type with no
     * pattern, so wake-on-LAN is reached only when IR is unavailable.
     */
    private boolean doPowerOn(DeviceInstance callingDevice) {
    	
    	Logger.v(TAG, "Calling doPowerOn ...");
    	
        return irTransmitter.powerOn(callingDevice.getType())
                || wakeOnLan.wakeDevice(callingDevice);
    }
    
}
