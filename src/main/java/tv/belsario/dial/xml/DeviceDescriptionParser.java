package tv.belsario.dial.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.utils.Logger;

/**
 * SAX handler that fills the given SsdpDevice from a device description document and, when a
 * device element closes, applies per-manufacturer adjustments.
 */
public class DeviceDescriptionParser extends DefaultHandler {

	public static String LOG_TAG = DeviceDescriptionParser.class.getSimpleName();

	private SsdpDevice deviceInfo;
	// 1 inside the root device; embedded devices (in its deviceList) are deeper
	int deviceDepth = 0;
	private String currentElement = null;
	// The current element's text so far, which SAX may deliver in several calls
	private final StringBuilder elementText = new StringBuilder();

	private String productCap;
	private String deviceId;
	private String dialDeviceType;

	public DeviceDescriptionParser(SsdpDevice info) {
		this.deviceInfo = info;
		// Extension fields default to "UNKNOWN" so the checks in the apply methods can tell an
		// absent element from a present one.
		deviceId = "UNKNOWN";
		dialDeviceType = "UNKNOWN";
		productCap = "UNKNOWN";
	}

	public SsdpDevice getDeviceInfo() {
		return deviceInfo;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	/**
	 * Gets called on opening tags like: <tag> Can provide attribute(s), when
	 * xml was like: <tag attribute="attributeValue">
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {

		currentElement = localName;
		elementText.setLength(0);
		// Fields are only read inside the root device element; text elsewhere in the document is
		// ignored by characters().
		if (currentElement.equalsIgnoreCase("device")) {
			deviceDepth++;
		}
	}

	/**
	 * Gets called on closing tags like: </tag>
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Every closing device element reruns the adjustments on the root device's values.
		if(localName.equalsIgnoreCase("device")) {
			deviceDepth--;

			applyVizioAmazonUniqueId();
			applySamsungLabel();

			applySonyBlurayOverride();
		}
		// Cleared on every closing tag so whitespace between elements is not stored as a field
		// value.
		currentElement = null;
	}

	/**
	 * Gets called on the following structure: <tag>characters</tag>
	 */
	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		if (1 != deviceDepth || null == currentElement) {
			return;
		}
		
		// SAX may deliver one element's text in several calls; each call sets the field to the
		// text so far, so the last one holds it whole.
		String elementValue = elementText.append(ch, start, length).toString();
		
		if (currentElement.equalsIgnoreCase("deviceType")) {
			deviceInfo.deviceServiceType = elementValue;
			return;
		}
		if (currentElement.equalsIgnoreCase("manufacturer")) {
			deviceInfo.manufacturer = elementValue;
			return;
		}
		if (currentElement.equalsIgnoreCase("modelName")) {
			deviceInfo.modelName = elementValue;
			return;
		}
		if (currentElement.equalsIgnoreCase("modelNumber")) {
			deviceInfo.modelNumber = elementValue;
			return;
		}
		if (currentElement.equalsIgnoreCase("modelDescription")) {
			deviceInfo.modelDescription = elementValue;
			return;
		}
		if (currentElement.equalsIgnoreCase("friendlyName")){
			deviceInfo.friendlyName = elementValue;
			return;
		}
		if (currentElement.equalsIgnoreCase("UDN")){
			deviceInfo.deviceId = elementValue;
			return;
		}
		if (currentElement.equalsIgnoreCase("serialNumber")){
			deviceInfo.serialNumber = elementValue;
			return;
		}
		if (currentElement.equalsIgnoreCase("ProductCap")) {
			productCap = elementValue;
			return;
		}
		if (currentElement.equalsIgnoreCase("X_DIALEX_DeviceID")) {
			deviceId = elementValue;
			return;
		}
		if (currentElement.equalsIgnoreCase("X_DIALEX_DeviceType")) {
			dialDeviceType = elementValue;
			return;
		}
	}

	// -------------------------------------------------------------------------
	// Private Methods
	// -------------------------------------------------------------------------

	private void applyVizioAmazonUniqueId() {
		// Throws if no manufacturer element was parsed and the field is still null.
		if (deviceInfo.manufacturer.toLowerCase().contains("vizio") ||
				deviceInfo.manufacturer.toLowerCase().contains("amazon")) {
			String uuid = deviceInfo.getUuid();
			// A uuid of "NONE" leaves usn and serviceUuid unchanged.
			if (!uuid.equalsIgnoreCase("NONE")) {
				deviceInfo.usn = uuid;
				deviceInfo.serviceUuid = uuid;
			}
		}
	}

	private void applySamsungLabel() {
		if (deviceInfo.manufacturer.toLowerCase().contains("samsung")) {
			// Any product capability containing "tizen" selects the Tizen label; a missing
			// ProductCap stays "UNKNOWN" and yields the Orsay label.
			if (productCap.toLowerCase().contains("tizen")) {
				deviceInfo.modelDetails = "Samsung Tizen TV";
			} else {
				deviceInfo.modelDetails = "Samsung Orsay TV";
			}
		}
	}

	private void applySonyBlurayOverride() {
		Logger.i(LOG_TAG, String.format("FN=%s manufacturer=%s serviceURL=%s SonyDialEX_DIAL=%s SonyDialEX_DeviceType=%s",
				deviceInfo.friendlyName, deviceInfo.manufacturer, deviceInfo.xmlUrl, deviceId, dialDeviceType));
		// All three must hold: a Sony manufacturer, a BDP_DIAL type and an X_DIALEX_DeviceID that
		// was actually present.
		if (deviceInfo.manufacturer.toLowerCase().contains("sony") &&
				dialDeviceType.equalsIgnoreCase("BDP_DIAL") &&
				!deviceId.equalsIgnoreCase("UNKNOWN")) {
			Logger.i(LOG_TAG, "Updating belsarioUniqueID for Sony BDP device to " + deviceId);
			// Runs after the Vizio/Amazon step, so for these players this value is the one that
			// remains.
			deviceInfo.serviceUuid = deviceId;
			deviceInfo.modelDetails = "Sony Blu-ray Player";
		}
	}
}
