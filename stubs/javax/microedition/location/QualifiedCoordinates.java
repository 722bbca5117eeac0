package javax.microedition.location;

/**
 * Stand-in for the phone's location API (JSR-179): coordinates with their horizontal accuracy in
 * meters.
 */
public class QualifiedCoordinates extends Coordinates {

    private float horizontalAccuracy;

    public QualifiedCoordinates(double latitude, double longitude, float altitude, float horizontalAccuracy, float verticalAccuracy) {
        super(latitude, longitude, altitude);
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

}
