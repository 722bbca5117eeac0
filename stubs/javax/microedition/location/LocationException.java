package javax.microedition.location;

/**
 * Stand-in for the phone's location API (JSR-179): no GPS receiver can be had.
 */
public class LocationException extends Exception {

    public LocationException(String s) {
        super(s);
    }

}
