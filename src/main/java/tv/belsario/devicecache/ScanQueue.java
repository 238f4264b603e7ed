package tv.belsario.devicecache;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import tv.belsario.discovery.device.BaseDevice;

//*****************************************************************
//        Command queue consumed by the ScanWorker thread
//*****************************************************************
public class ScanQueue {
	
	public enum CommandType {
		UPDATE_SERVICE,
		PUSH_EARLY_DETECTED_DEVICES, 
		STORE_SERVICES, 
		UNINIT, 
		INIT
	}

	/**
	 * One queued command; UPDATE_SERVICE carries a device, INIT carries the network id in payload,
	 * others carry neither.
	 */
	public static class Command2 {
		CommandType type;
		BaseDevice service;
		String payload;
		
		public Command2(CommandType type, BaseDevice service) {
			this.type = type;
			this.service = service;
			this.payload = "NOT_APPLICABLE_FOR_THIS_METHOD";
		}
		public Command2(CommandType type, String payload) {
			this.type = type;
			this.service = null;
			this.payload = payload;
		}
		public Command2(CommandType type) {
			this.type = type;
			this.service = null;
			this.payload = null;
		}
	}
	
	/**
	 * Bounded to 256 entries; offer drops a command without notice when the queue is full.
	 */
	static BlockingQueue<Command2> queue = new ArrayBlockingQueue<Command2>(256);

	public static void enqueueInit(String wifiSsid) {
		ScanQueue.enqueue(new Command2(CommandType.INIT, wifiSsid));
	}
	public static void enqueueUninit() {
		ScanQueue.enqueue(new Command2(CommandType.UNINIT));
	}
	public static void enqueueUpdateService(BaseDevice service) {
		ScanQueue.enqueue(new Command2(CommandType.UPDATE_SERVICE, service));
	}
	public static void enqueuePushEarlyDevices() {
		ScanQueue.enqueue(new Command2(CommandType.PUSH_EARLY_DETECTED_DEVICES));
	}
	public static void enqueueStoreServices() {
		ScanQueue.enqueue(new Command2(CommandType.STORE_SERVICES));
	}

	/**
	 * Take one queue command from head of queue
	 * @return the command, or null if interrupted while waiting
	 */
	static public Command2 take() {
		try {
			return queue.take();
		} catch (InterruptedException e) {
			return null;
		}
	}
	
	/**
	 * Synchronized so two callers cannot both start a new worker when the old one has terminated.
	 */
	synchronized private static void enqueue(Command2 command) {
		// Automatically Start worker thread if needed
		if (!ScanWorker.isRunning()) {
			ScanWorker.startWorker();
		}
		queue.offer(command);
	}
}
