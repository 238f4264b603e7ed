/*
 * Coordinates network device discovery by switching a set of protocol scanners together between
 * ACTIVE, PASSIVE and STOPPED modes, and by sending device cache commands through ScanQueue to the
 * ScanWorker thread. Wifi, SDK and activity lifecycle events all funnel into setScanMode.
 * setScanMode records the chosen mode in the static DiscoveryProtocol.currentMode, and uses
 * startScanning and stopScanning, guarded by the scanning flag, to start or stop every protocol.
 * Timed transitions run on a Handler: a 10 second fall from ACTIVE to PASSIVE, and a 1 second stop
 * after all activities leave the foreground. init must run before any event method, because it
 * creates the protocol map those methods iterate.
 */
package tv.belsario.devicecache;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.app.device.core.DeviceType;
import tv.belsario.api.BelsarioContext;
import tv.belsario.app.cache.LocalStorage;
import tv.belsario.app.discovery.protocol.msf.MsfDiscovery;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.discovery.cast.CastScanner;
import tv.belsario.discovery.mdns.NsdScanner;
import tv.belsario.discovery.protocol.DiscoveryProtocol;
import tv.belsario.discovery.protocol.DiscoveryProtocol.ScanMode;
import tv.belsario.discovery.protocol.ProtocolType;
import tv.belsario.dial.xml.SsdpDiscovery;
import tv.belsario.metrics.MetricsLogger;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

//*******************************
// Device discovery manager
//*******************************
public class DiscoveryManager {
	public static final String logTag = DiscoveryManager.class.getSimpleName();

	private Application application;
	public Context appContext;

	/**
	 * Epoch milliseconds taken from System.currentTimeMillis(); -1 means unset, and onSDKInactive
	 * restores both timestamps to -1.
	 */
	public long wifiActivatedAt = -1L;
	public long sdkActivatedAt = -1L;
	public boolean wifiActive = false;

	public long lastSdkInactiveAt = -1;
	public long lastResetAt = -1;

	//****************************************
	// Activity tracking for Active scan mode
	//****************************************
	private ActivityTracker activityTracker;
	/**
	 * Counts resumed activities. The value -1 is a sentinel meaning scanning was stopped, or is
	 * about to stop, because no activity stayed in the foreground; the next resume sees it and
	 * restarts scanning.
	 */
	private volatile int resumedActivityCount = 0;

	/**
	 * Null until init calls createProtocols. A ConcurrentHashMap is used so GCAST can be added
	 * from a config callback while other code iterates the values without a
	 * ConcurrentModificationException.
	 */
	private Map<ProtocolType, DiscoveryProtocol> protocols;
	
	/**
	 * True once startScan has been sent to the protocols. It makes startScanning and stopScanning
	 * idempotent.
	 */
	public boolean scanning = false;
	
	// Set as true while stop runnable is scheduled
	private boolean stopPending = false;
	/**
	 * Mirrors whether passiveTimeoutTask is posted on the handler; setScanMode compares the
	 * requested timeout against it.
	 */
	private boolean passiveTimeoutPending = false;
	private boolean configPending = false;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the manager, so
	 * both delayed tasks run on that thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Fires 10 s after ACTIVE was requested with a timeout. The PASSIVE request can still become
	 * STOPPED if neither wifiActive nor the SDK is active at that moment.
	 */
	private Runnable passiveTimeoutTask = new Runnable() {
		@Override
		public void run() {
			setScanMode(ScanMode.PASSIVE);
			passiveTimeoutPending = false;
		}
	};
	
	//****************************
	// Singleton implementation
	//****************************
	
	public static DiscoveryManager instance;

	private DiscoveryManager() {
	}

	/**
	 * The null check keeps the lifecycle tracker from being registered twice if init is called
	 * again. Each call still restarts the worker thread and rebuilds the protocol map.
	 */
	public void init(Application application) {
		log("In DiscoveryManager init");

		this.application = application;
		this.appContext = application.getApplicationContext();
		//***********************
		// Start ActivityTracker
		//***********************
		if (null == activityTracker) {
			activityTracker = new ActivityTracker();
			application.registerActivityLifecycleCallbacks(activityTracker);
		}

		ScanWorker.startWorker();

		createProtocols();
	}

	/**
	 * Lazily created singleton; the constructor is private, so this is the only way to get an
	 * instance.
	 */
	public static DiscoveryManager getInstance() {
		if (null == DiscoveryManager.instance) {
			DiscoveryManager.instance = new DiscoveryManager();
		}
		return DiscoveryManager.instance;		
	}	
	
	/**
	 * onSDKInactive runs first so scanning stops and UNINIT is queued before INIT. The worker
	 * takes commands in FIFO order, so the cache resets before it initialises for the new bssid.
	 */
	public void onWifiActive(String bssid) {
		
		// Reset the current state before starting on the new network
		onSDKInactive();
		
		LocalStorage.saveNetworkBssid(bssid);

		Logger.v("PerformanceTesting","onWifiActive");

		wifiActivatedAt = System.currentTimeMillis();

		log("In onWifiActive");
		
		wifiActive = true;
		
		ScanQueue.enqueueInit(bssid);
		
		// Needs init to have run, because protocols is null before then.
		for(DiscoveryProtocol protocol : protocols.values()) {
			protocol.onWifiActive();
		}
		// The forced flag makes ACTIVE take effect whatever the SDK state is. The timeout flag
		// schedules the drop to PASSIVE 10 s later.
		setScanMode(ScanMode.ACTIVE, true, true);
	}
	
	/**
	 * Clearing wifiActive means later calls that are not forced keep scanning only while
	 * BelsarioContext reports the SDK active.
	 */
	public void onSDKActive() {
		Logger.v("PerformanceTesting","onSDKActive");
		wifiActive = false;
		sdkActivatedAt = System.currentTimeMillis();

		MetricsLogger.logDeviceDiscoveryStarted();

		ScanQueue.enqueuePushEarlyDevices();
	}

	public void onSDKInactive() {
		log("In onSDKInactive");
		wifiActive = false;
		setScanMode(ScanMode.STOPPED, false, false);
		stopScanning();
		ScanQueue.enqueueUninit();
		sdkActivatedAt = -1;
		wifiActivatedAt = -1;
	}

	public void setScanMode(ScanMode mode) {
		setScanMode(mode, false, false);
	}

	public void setScanMode(ScanMode mode, boolean timeout) {
		setScanMode(mode, timeout, false);
	}

	/**
	 * Example: a resume with wifiActive false and an inactive SDK calls setScanMode(ACTIVE, true),
	 * and this is coerced to STOPPED, which also cancels any pending passive timeout.
	 */
	public void setScanMode(ScanMode mode, boolean timeout, boolean forceMode) {
		log("[REQUEST to CHANGE SCAN MODE] mode=" + mode.toString()
				+ " with timeout=" + timeout + " | " + "SDK ="
				+ BelsarioContext.getInstance().isActive());

		// Unless forced, on wifi or with an active SDK, fall back to STOPPED
		if (forceMode || wifiActive || BelsarioContext.getInstance().isActive()) {
		} else {
			Logger.v(logTag, "Resetting state to stopped because SDK is inactive");
			mode = ScanMode.STOPPED;
		}
		switch (mode) {
		case ACTIVE: {
			// If the current mode is not ACTIVE, change to active
			if (DiscoveryProtocol.currentMode != ScanMode.ACTIVE) {
				// Moving from PASSIVE to ACTIVE stops first, because startScanning does nothing
				// while scanning is still true. Stopping clears that flag so every protocol
				// restarts under the new mode.
				if (DiscoveryProtocol.currentMode == ScanMode.PASSIVE) {
					Logger.d(logTag, "Force stopping PASSIVE mode");
					stopScanning();
				}

				Logger.d(logTag, "Changing to ACTIVE mode");

				// The mode is set before startScanning so protocols see ACTIVE when their
				// startScan runs.
				DiscoveryProtocol.setCurrentMode(ScanMode.ACTIVE);
				startScanning();
			}
			// If the flag for timeouts has changed, add the timeout
			// runnable
			// otherwise, remove the timeout runnable
			if (timeout != passiveTimeoutPending) {
				// The post happens only when the requested flag differs from the pending state. A
				// second request with a timeout while one is already pending does not restart the
				// 10 s countdown.
				if (timeout) {
					handler.postDelayed(passiveTimeoutTask, 10000);
					passiveTimeoutPending = true;
					Logger.v(logTag, "Set 10 secs timeout to go to passive state");
				} else {
					handler.removeCallbacks(passiveTimeoutTask);
					passiveTimeoutPending = false;
					Logger.v(logTag, "Removed timeout to go to passive state");
				}
			}
			break;
		}
		// Coming from ACTIVE, scanning is already true, so startScanning changes nothing: the
		// protocols keep running and only currentMode moves to PASSIVE. Coming from STOPPED, the
		// scans start.
		case PASSIVE: {
			// This mode will be activated with a timeout after active mode
			// has been set when the SDK is still active
			if (DiscoveryProtocol.currentMode != ScanMode.PASSIVE) {
				DiscoveryProtocol.setCurrentMode(ScanMode.PASSIVE);
				startScanning();
			}
			handler.removeCallbacks(passiveTimeoutTask);
			passiveTimeoutPending = false;
			break;
		}
		case STOPPED:
			// This mode is activated without a timeout when the SDK
			// becomes inactive to disable further searches on the device.
			stopScanning();
			DiscoveryProtocol.setCurrentMode(ScanMode.STOPPED);
			handler.removeCallbacks(passiveTimeoutTask);
			passiveTimeoutPending = false;
			break;
		// SUSPENDED arrives here; it is only logged, and the mode does not change.
		default:
			Logger.e(logTag, "Unexpected scan mode!");
		}
		log("[UPDATED SCAN MODE]");
	}

	/**
	 * Keeps resumedActivityCount in step with the foreground so scanning can stop when the app
	 * leaves it and resume when it returns.
	 */
	private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
		public void onActivityCreated(Activity activity, Bundle bundle) {
			Logger.d(logTag, "ActivityCreated : " + activity.getComponentName());
		}

		public void onActivityStarted(Activity activity) {
			Logger.d(logTag, "ActivityStarted : " + activity.getComponentName());
		}

		/**
		 * Example: activity A pauses (1 to 0) and stops (0 to -1, stop posted), then B resumes
		 * within 1 s (-1 to 0 to 1). The pending task then sees 1 and does not stop scanning.
		 */
		public void onActivityResumed(Activity activity) {
			Logger.d(logTag, "ActivityResumed : " + activity.getComponentName());
			Logger.d(logTag, "ActivityResumed :" + resumedActivityCount);
			if (resumedActivityCount < 0) {
				resumedActivityCount = 0;
				Logger.d(logTag, "Starting scan after resuming");
				setScanMode(ScanMode.ACTIVE, true);
			}
			resumedActivityCount++;
		}

		public void onActivityPaused(Activity activity) {
			Logger.d(logTag, "ActivityPaused : " + activity.getComponentName());
			Logger.d(logTag, "ActivityPaused counter = " + resumedActivityCount);
			resumedActivityCount--;
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		}

		public void onActivityStopped(Activity activity) {
			Logger.d(logTag, "ActivityStopped : " + activity.getComponentName());
			Logger.d(logTag, "ActivityStopped counter = " + resumedActivityCount);
			// Only the exact value 0 triggers the delayed stop. stopPending keeps a second stop
			// event from posting a second task.
			if (resumedActivityCount == 0) {
				resumedActivityCount = -1;
				if (!stopPending) {
					stopPending = true;
					// The 1 second delay lets a quick switch to another activity resume before
					// scanning stops; the task rechecks the counter.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							stopPending = false;
							// still need to stop scanning if the counter is
							// negative
							if (resumedActivityCount < 0) {
								Logger.d(logTag, "Stopping scan");

								setScanMode(ScanMode.STOPPED);
							}
						}
					}, 1000);// 1s delay
				}
			}
		}

		public void onActivityDestroyed(Activity activity) {
			Logger.d(logTag, "ActivityDestroyed : " + activity.getComponentName());
		}
	}
	
	/**
	 * SSDP and MSF are always added, and MDNS only on API 21 or later. GCAST is added now or
	 * later, depending on the config mode.
	 */
	private void createProtocols() {
		protocols = new ConcurrentHashMap<ProtocolType, DiscoveryProtocol>();
		protocols.put(ProtocolType.SSDP, SsdpDiscovery.getInstance(appContext));
		protocols.put(ProtocolType.MSF, MsfDiscovery.getInstance(appContext));
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			protocols.put(ProtocolType.MDNS, NsdScanner.getInstance(appContext));
		}
		startProtocolsIfActive();
	}
	
	/**
	 * If the config never reports ACTIVE, or the fetch fails (onFailure does nothing), GCAST is
	 * never added.
	 */
	private void startProtocolsIfActive() {
		// start gcast protocol if the SDK is already in active mode
		if (ConfigManager.getInstance().isActiveMode()) {
			startGcastProtocol();
		} else {
			// otherwise, wait for the config fetch to report active mode
			ConfigManager.getInstance().addConfigFetchCallback(new ICommandCallback<SDKMode>() {
				public void handleSdkMode(SDKMode sdkMode) {
					if (SDKMode.ACTIVE == sdkMode) {
						startGcastProtocol();
					}
				}

				@Override
				public void onFailure(BelsarioError error) {
				}

				@Override
				public void onSuccess(SDKMode result) {
					handleSdkMode(result);
				}
			});
		}
	}
	
	/**
	 * GCAST is added only when the Chromecast app store id is non-empty.
	 */
	private void startGcastProtocol() {
		String gcastId = DeviceType.CHROMECAST.getScreenDeviceConfig().mAppStoreId;

		if (!TextUtils.isEmpty(gcastId)) {
			CastScanner castScanner = CastScanner.getInstance(appContext, gcastId);

			// Joins in at the manager's current state: scanning keeps the current mode, a pending
			// passive timeout gives PASSIVE, otherwise it is added stopped.
			ScanMode newMode = scanning ? DiscoveryProtocol.currentMode : (passiveTimeoutPending ? ScanMode.PASSIVE : ScanMode.STOPPED);
			CastScanner.setCurrentMode(newMode);

			// The scanner joins after startScanning may already have run, so it is started here
			// directly when the mode is not STOPPED.
			if (newMode != ScanMode.STOPPED) {
				castScanner.onWifiActive();
				castScanner.startScan();
			}

			// The scanner is put into the map only after it has started, so a stopScanning loop
			// that runs before this point does not reach it.
			protocols.put(ProtocolType.GCAST, castScanner);
		}
	}

	private void startScanning() {
		if (!scanning) {
			Logger.d(logTag, "Starting scan");
			for(DiscoveryProtocol protocol : protocols.values()) {
				protocol.startScan();
			}
			scanning = true;
		}
	}

	private void stopScanning() {
		if (scanning) {
			Logger.d(logTag, "Stopping scan");
			// Stop scanning protocols
			for(DiscoveryProtocol protocol : protocols.values()) {
				protocol.stopScan();
			}
			scanning = false;
		}
	}
	
	/**
	 * Logs the message followed by a snapshot of the current mode and both pending-task flags.
	 */
	private void log(String msg) {
		Logger.v(logTag, msg);
		Logger.v(logTag, "---------------------------------");
		Logger.v(logTag, "Device Manager");
		Logger.v(logTag, "---------------------------------");
		Logger.v(logTag, "Scanning MODE       : " + DiscoveryProtocol.currentMode.toString());
		Logger.v(logTag, "Runnable to PASSIVE : " + passiveTimeoutPending);
		Logger.v(logTag, "Runnable to STOP    : " + stopPending);
		Logger.v(logTag, "---------------------------------");
	}
	
}
