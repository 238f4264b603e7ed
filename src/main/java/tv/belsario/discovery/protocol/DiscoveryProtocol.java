package tv.belsario.discovery.protocol;

import tv.belsario.devicecache.ScanQueue;
import tv.belsario.discovery.device.BaseDevice;

/**
 * Base abstract class for discovery protocol implementations.
 * Subclasses start and stop scans and are notified when the wireless network becomes active.
 * Subclasses report devices through reportService.
 */
public abstract class DiscoveryProtocol {
	
	private static final String logTag = DiscoveryProtocol.class.getName();
	
	/**
	 * Queues the device for the worker thread instead of touching the cache from the scanning
	 * thread.
	 */
	protected void reportService(BaseDevice service) {
		ScanQueue.enqueueUpdateService(service);
	}
	
	//***************
	// Scanning mode
	//***************
	public enum ScanMode {
		ACTIVE,
		PASSIVE,
		SUSPENDED,
		STOPPED
	}
	
	/**
	 * Shared by all protocols; written by the manager and read by scanners to tell ACTIVE from
	 * PASSIVE.
	 */
	public static ScanMode currentMode = ScanMode.STOPPED;
	
	public static void setCurrentMode(ScanMode mode) {
		currentMode = mode;
	}

	public static boolean isActive() {
		if(currentMode == ScanMode.ACTIVE)
			return true;
		else
			return false;
	}

	public static boolean isPassive() {
		if(currentMode == ScanMode.PASSIVE)
			return true;
		else
			return false;
	}

	//***************************
	// Protocol type of this implementation
	//***************************
	private ProtocolType type;
	
	public DiscoveryProtocol(ProtocolType type) {
		this.type = type;
	}
	
	/**
	 * Notifies that the wireless network became active.
	 */
	public abstract void onWifiActive();

	/////////////////////////////////////////
	// Should be implemented by each wrapper
	/////////////////////////////////////////
	
	/**
	 * Start scans
	 */
	public abstract void startScan();
		
	/**
	 * Stop scans
	 */
	public abstract void stopScan();
	
}
