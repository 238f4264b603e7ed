/*
 * Fetches one SSDP device's description XML over HTTP and finishes that same device object before
 * handing it to a callback. fetchServiceInfo wraps the request in a ServiceInfoCommand configured
 * with retryCount retries. action issues a GET through AsyncHttp, with a DeviceDescriptionParser
 * bound to the device as the response handler. On success it rejects DIAL devices that report
 * neither manufacturer nor model. Otherwise it sets controlUrl according to the device's search
 * target and passes the device on. On failure it reports a COMMAND_FAILED error that carries the
 * throwable's message.
 */
package tv.belsario.dial.xml;

import org.apache.http.Header;

import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ServiceInfoFetcher {
    public static final String logTag = ServiceInfoFetcher.class.getSimpleName();

    /**
     * Holds the device and URL for one description request; action reports its outcome only
     * through the callback it receives.
     */
    private class ServiceInfoCommand extends Command<SsdpDevice> {
        private String url;
        private SsdpDevice device;

        public ServiceInfoCommand(SsdpDevice service, String url) {
            this.device = service;
            this.url = url;
        }

        protected void action(final ICommandCallback<SsdpDevice> cb) {
            // Taken on each call of action, so any timing below covers only the current request.
            final long startTime = System.currentTimeMillis();
            // The parser is given the same device object whose fields onSuccess reads and whose
            // controlUrl it then sets.
            DeviceDescriptionParser descriptionHandler = new DeviceDescriptionParser(device);
            AsyncHttp.getInstance().getFast(url, new AsyncXMLHttpResponseHandler<DeviceDescriptionParser>(descriptionHandler) {
                @Override
                public void onSuccess(int statusCode, Header[] headers) {
                    long requestTime = System.currentTimeMillis() - startTime;

                    // A DIAL service whose manufacturer and model are both UNKNOWN is rejected
                    if (device.searchTarget.equalsIgnoreCase(SsdpSocket.DIAL_ST) &&
                            device.manufacturer.equalsIgnoreCase("UNKNOWN") &&
                            device.modelName.equalsIgnoreCase("UNKNOWN")) {
                        cb.onFailure(BelsarioError.newError("COMMAND_FAILED", "Incomplete DIAL service"));
                        return;
                    }

                    if (device.searchTarget.equalsIgnoreCase(SsdpSocket.DIAL_ST)) {
                        // If several Application-URL headers are present, the last one seen is
                        // kept as controlUrl.
                        for (Header header : headers) {
                            if (header.getName().equalsIgnoreCase(SsdpSocket.HEADER_APP_URL)) {
                                device.controlUrl = header.getValue();
                            }
                        }
                        Logger.v(ServiceInfoCommand.this.LOG_TAG, "Found DIAL service");
                        Logger.v(ServiceInfoCommand.this.LOG_TAG, device.toDetailString());
                    }
                    if (device.searchTarget.equalsIgnoreCase(SsdpSocket.ROKU_ST)) {
                        // A Roku device is controlled at its own description URL.
                        device.controlUrl = device.xmlUrl;
                    }
                    if (device.searchTarget.equalsIgnoreCase(SsdpSocket.SCALAR_WEB_ST)) {
                        device.controlUrl = "http://" + device.ipAddress + "/sony";
                    }

                    // Runs on every accepted response, after controlUrl is set and before the
                    // device leaves this command.
                    device.resetInternalMapId();

                    // The callback gets the very instance passed to the constructor, not a copy.
                    cb.onSuccess(device);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable) {
                    // A missing throwable still yields a non-null message for the error below.
                    String strError = (null != throwable) ? throwable.getLocalizedMessage() : "Unknown error getting SSDP service info";

                    long requestTime = System.currentTimeMillis() - startTime;
                    Logger.v(ServiceInfoCommand.this.LOG_TAG, "onFailure in " + requestTime + " mServiceInstance:" + device.toRowString());
                    Logger.v(ServiceInfoCommand.this.LOG_TAG, "FAILED get to URL=" + url + " with status=" + statusCode + " and error=" + strError + " mServiceInstance:" + device.toRowString());

                    cb.onFailure(BelsarioError.newError("COMMAND_FAILED", strError));
                }
            });
        }
    }

    /**
     * Passed to setRetries for every command this fetcher creates.
     */
    private final int retryCount = 2;

    /**
     * Returns at once; the result or error arrives later through cb. Each call builds its own
     * command.
     */
    public void fetchServiceInfo(String descriptionUrl, SsdpDevice service, ICommandCallback<SsdpDevice> cb) {
        ServiceInfoCommand cmd = new ServiceInfoCommand(service, descriptionUrl);
        cmd.setRetries(retryCount).execute(cb);
    }
}
