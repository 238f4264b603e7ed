package tv.belsario.ecp.launch;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;

/**
 * A SAX XML handler for the Roku query/apps list: installed is set when an app element carries
 * the wanted app id.
 */
public class AppInstalledResult extends DefaultHandler {

    /**
     * Stays false when the whole list is parsed without a match.
     */
    public boolean installed = false;

    private final String appId;

    public AppInstalledResult(String appId) {
        this.appId = appId;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // The element name is matched case-insensitively, the id exactly. A null appId never
        // matches.
        if (localName.equalsIgnoreCase("app") && null != appId && appId.equals(atts.getValue("id"))) {
            installed = true;
            // Nothing beyond the app is needed, so halt the parser
            throw new AsyncXMLHttpResponseHandler.SAXParserSuccessInterruptionException();
        }
    }
}
