package javax.microedition.location;

/**
 * Stand-in for the phone's location API (JSR-179): what the GPS receiver calls back.
 */
public interface LocationListener {

    public void locationUpdated(LocationProvider provider, Location location);

    public void providerStateChanged(LocationProvider provider, int newState);

}
