/*
 * Parses a DIAL application-information XML reply with SAX, looking for the target application's
 * name and its state. startElement raises a flag when a name or state element opens. characters
 * appends text to the matching builder while that flag is set. endElement compares the collected
 * name with the target and converts the state text through parseState. Parsing stops at the first
 * closing state element, and the caller then reads the results from the public fields found, state
 * and storeUrl.
 */
package tv.belsario.dial.appstate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import tv.belsario.core.dial.apps.model.AppState;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Logger;

/**
 * A SAX XML handler for DIAL application information
 */
public class AppInfoHandler extends DefaultHandler {

    // ------------------------------------------------------------------------
    // Variables
    // ------------------------------------------------------------------------

    public static String TAG = AppInfoHandler.class.getName();

    /**
     * SAX may deliver an element's text over several characters() calls, so the name text is
     * gathered here and compared only when the closing tag arrives.
     */
    private StringBuilder nameBuilder;
    private boolean inName;

    private StringBuilder stateBuilder;
    private boolean inState;

    /**
     * Target name, compared without regard to case against the collected name text.
     */
    public String appName;
    public Boolean found;
    public AppState state;
    public String storeUrl;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    public AppInfoHandler(String targetAppName) {

        found = false;
        inName = false;
        inState = false;

        // Stays INVALID if no state element is reached or its text has no matching AppState
        // constant.
        state = AppState.INVALID;
        storeUrl = null;

        appName = targetAppName;

        nameBuilder = new StringBuilder();
        stateBuilder = new StringBuilder();
    }

    // ------------------------------------------------------------------------
    // SAX XML Handler
    // ------------------------------------------------------------------------

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {

    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {

        if (localName.equalsIgnoreCase("name")) {
            inName = true;
        } else if (localName.equalsIgnoreCase("state")) {
            inState = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // The inName check means a closing name tag whose opening tag was never seen is ignored.
        if (localName.equalsIgnoreCase("name") && inName == true) {

            inName = false;
            Logger.v(TAG, "Name = " + nameBuilder.toString());
            // found is set only when the whole collected text matches. A name element placed after
            // the state element is never reached, because parsing stops at the closing state tag.
            if (nameBuilder.toString().equalsIgnoreCase(appName)) {
                found = true;
            }

        } else if (localName.equalsIgnoreCase("state")) {

            if (inState) {
                inState = false;
                state = parseState(stateBuilder.toString());
                Logger.v(TAG, "State = " + stateBuilder.toString() + " " + state.toString());
            }

            // Nothing beyond the state is needed, so halt the parser
            // with a special exception
            throw new AsyncXMLHttpResponseHandler.SAXParserSuccessInterruptionException();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        // The else-if gives name priority, so if both flags were ever set at once, the text would
        // go only to the name builder.
        if (inName) {
            nameBuilder.append(ch, start, length);
        } else if (inState) {
            stateBuilder.append(ch, start, length);
        }
    }

    public AppState parseState(String s) {
        String[] parts = s.split("=", 2);
        AppState ret;
        try {
            ret = AppState.valueOf(parts[0].trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            Logger.v(TAG, "Unrecognized state = " + s);
            return AppState.INVALID;
        }
        // The store URL is kept only for INSTALLABLE; it is everything after the first "=", so the
        // "=" of its query stays.
        if (ret == AppState.INSTALLABLE && parts.length > 1 && null != parts[1]) {
            this.storeUrl = parts[1];
        }
        return ret;
    }
}
