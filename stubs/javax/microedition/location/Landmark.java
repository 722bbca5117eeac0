package javax.microedition.location;

/**
 * Stand-in for the phone's location API (JSR-179): one landmark of the store.
 */
public class Landmark {

    private QualifiedCoordinates coordinates;

    Landmark(QualifiedCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * Null for a landmark without coordinates.
     */
    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

}
