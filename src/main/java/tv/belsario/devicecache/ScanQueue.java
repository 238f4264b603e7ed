/*
 * Holds a static, bounded FIFO of device cache commands. Any thread can add commands through the
 * enqueue helpers, and the single ScanWorker thread takes them and applies them to DeviceCache.
 * Enqueuing also starts a worker if none is alive, so commands are never left without a consumer.
 */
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
	 * Carries either a device (UPDATE_SERVICE), a text payload such as the bssid (INIT), or
	 * neither. The device constructor fills payload with a fixed marker string, and the
	 * no-argument constructor leaves payload null.
	 */
	public static class Command {
		CommandType type;
		BaseDevice service;
		String payload;
		
		public Command(CommandType type, BaseDevice service) {
			this.type = type;
			this.service = service;
			this.payload = "NOT_APPLICABLE_FOR_THIS_METHOD";
		}
		public Command(CommandType type, String payload) {
			this.type = type;
			this.service = null;
			this.payload = payload;
		}
		public Command(CommandType type) {
			this.type = type;
			this.service = null;
			this.payload = null;
		}
	}
	
	/**
	 * Capacity 256; when the queue is full, offer returns false and the command is dropped without
	 * blocking the caller.
	 */
	static BlockingQueue<Command> queue = new ArrayBlockingQueue<Command>(256);

	public static void enqueueInit(String bssid) {
		ScanQueue.enqueue(new Command(CommandType.INIT, bssid));
	}
	public static void enqueueUninit() {
		ScanQueue.enqueue(new Command(CommandType.UNINIT));
	}
	public static void enqueueUpdateService(BaseDevice service) {
		ScanQueue.enqueue(new Command(CommandType.UPDATE_SERVICE, service));
	}
	public static void enqueuePushEarlyDevices() {
		ScanQueue.enqueue(new Command(CommandType.PUSH_EARLY_DETECTED_DEVICES));
	}
	public static void enqueueStoreServices() {
		ScanQueue.enqueue(new Command(CommandType.STORE_SERVICES));
	}

	/**
	 * Take one queue command from head of queue
	 * @return the command, or null if interrupted while waiting
	 */
	static public Command take() {
		// Blocks until a command arrives. The interrupt sent by ScanWorker.startWorker makes it
		// return null, which lets the old worker check its stop flag and exit.
		try {
			return queue.take();
		} catch (InterruptedException e) {
			return null;
		}
	}
	
	/**
	 * Synchronized on the class, so two producers cannot both see no worker and start two.
	 */
	synchronized private static void enqueue(Command command) {
		// Automatically Start worker thread if needed
		if (!ScanWorker.isRunning()) {
			ScanWorker.startWorker();
		}
		queue.offer(command);
	}
}
