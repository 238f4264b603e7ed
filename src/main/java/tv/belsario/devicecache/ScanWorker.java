/*
 * Runs the single consumer thread that takes commands from ScanQueue and applies each one to
 * DeviceCache until asked to stop. startWorker replaces any existing worker by setting its stop
 * flag and interrupting it. The interrupt releases it from the blocking take so its loop ends.
 */
package tv.belsario.devicecache;

import tv.belsario.utils.Logger;

public class ScanWorker extends Thread {
	
	private static final String logTag = ScanWorker.class.getSimpleName();
	
	public static ScanWorker instance = null;

	// Per worker, so restarting does not clear the stop request of the old one
	private volatile boolean stopRequested = false;
	
	/**
	 * An old worker that has already taken a command still finishes it, so for a short time two
	 * threads may touch DeviceCache.
	 */
	public static void startWorker() {
		if (null != instance) {
			instance.requestStop();
			instance.interrupt();
			instance = null;
		}
		instance = new ScanWorker();
		instance.start();
	}
	
	/**
	 * A thread in the NEW state also counts as running; only TERMINATED or a null instance gives
	 * false.
	 */
	public static boolean isRunning() {
		boolean running = false;
		if (null != instance) {
			running = (instance.getState() != Thread.State.TERMINATED);
		}
		return running;
	}
	
	@Override
	public void run() {
		ScanQueue.Command command;
		DeviceCache deviceCache = DeviceCache.getInstance();
		// The stop flag is checked only between commands, so a blocked take must be interrupted
		// for the stop to take effect.
		while (!stopRequested) {
			// Take commands queued up for us
			command = ScanQueue.take();
			// A null command means take was interrupted; the loop then rechecks the stop flag.
			if (null != command) {
				switch (command.type) {
				case UPDATE_SERVICE:
					deviceCache.updateService(command.service,false);
					break;
				case PUSH_EARLY_DETECTED_DEVICES:
					deviceCache.pushFoundDevices();
					break;
				case INIT:
					deviceCache.initialize(command.payload);
					break;
				case UNINIT:
					deviceCache.reset();
					break;
				case STORE_SERVICES:
					deviceCache.storeServices();
					break;
				default:
					Logger.w(logTag,"Shouldn't be here! " + command.type.name());
				}
			}
		}
	}
	
	public void requestStop() {
		stopRequested = true;
	}
	
}
