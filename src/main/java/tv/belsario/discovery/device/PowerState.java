package tv.belsario.discovery.device;

/**
 *
 * PowerState represents ON, OFF, an invalid state or a state being verified
 */
public enum PowerState {

    /**
     * Labels are all three characters wide (ON carries a trailing space) so they line up in
     * fixed-width output.
     */
    ON ("ON "),
    OFF("OFF"),
    INVALID("INV"),
    VERIFYING("???");

    private final String label;

    PowerState(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
