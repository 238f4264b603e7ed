/*
 * A protocol for testing: each startScan queues two fixed TestDevice entries for the device cache.
 * onWifiActive and stopScan do nothing.
 */
package tv.belsario.discovery.protocol;

import tv.belsario.devicecache.ScanQueue;
import tv.belsario.discovery.device.TestDevice;
import tv.belsario.utils.Logger;

public class TestProtocol extends DiscoveryProtocol {

    private static final String logTag = TestProtocol.class.getSimpleName();

    /**
     * Lazily created by getInstance. The constructor is public, so more instances can still be
     * made directly.
     */
    private static TestProtocol instance = null;

    /**
     * Returns single instance of the test protocol
     * @return the shared instance
     */
    public static TestProtocol getInstance() {
        if (null == instance) {
            instance = new TestProtocol(ProtocolType.TEST);
        }
        return instance;
    }
    
    public TestProtocol(ProtocolType type) {
    	super(type);
    	
    }
    
    @Override
	public void onWifiActive() {
	}
    
	@Override
	public void startScan() {
		// Each call builds new objects with the same identifiers, so repeated scans report the
		// same two devices again.
		TestDevice service = new TestDevice();
		service.ipAddress = "test_service_ip1";
		service.deviceId = "test_service_ip1";
		service.serviceUuid = "test_service_id1";
		service.mapIdStorage = "test_service_ip1";
		service.friendlyName = "My Test Device1";
		service.serialNumber = "test_serial_number1";
		service.deviceServiceType = "test_device_service_type1 6";
		service.deviceVersion = "test_device_version1";
		service.modelName = "test_model_name1";
		service.modelNumber = "test_model_number1";
		service.modelDescription = "test_model_description1";
		service.manufacturer = "test_manufacturer1";
		service.macAddress = "test_mac_address1";
		service.setOn();
		service.resetInternalMapId();
		// Only the first device is logged before it is queued.
		Logger.d(logTag, String.format("Adding TEST SERVICE 1 to device cache: service= %s" , service.toRowString()));
		// Enqueuing here has the same effect as the inherited reportService, which makes the same
		// ScanQueue call.
		ScanQueue.enqueueUpdateService(service);

		service = new TestDevice();
		service.ipAddress = "test_service_ip2";
		service.deviceId = "test_service_ip2";
		service.serviceUuid = "test_service_id2";
		service.mapIdStorage = "test_service_ip2";
		service.friendlyName = "My Test Device2";
		service.serialNumber = "test_serial_number2";
		service.deviceServiceType = "test_device_service_type2";
		service.deviceVersion = "test_device_version2";
		service.modelName = "test_model_name2";
		service.modelNumber = "test_model_number2";
		service.modelDescription = "test_model_description2";
		service.manufacturer = "test_manufacturer2";
		service.macAddress = "test_mac_address2";
		service.setOn();
		service.resetInternalMapId();
		ScanQueue.enqueueUpdateService(service);
    }
    
	/**
	 * Does nothing, so devices already queued by startScan are still processed after a stop.
	 */
	@Override
	public void stopScan() {
	}   
}
