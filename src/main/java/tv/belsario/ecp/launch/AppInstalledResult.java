package tv.belsario.ecp.launch;

import org.xml.sax.helpers.DefaultHandler;

/** Roku query/apps result (to be written). */
public class AppInstalledResult extends DefaultHandler {

    public boolean installed = false;

    public AppInstalledResult(String appId) {
    }
}
