package javax.microedition.location;

/**
 * Stand-in for the phone's location API (JSR-179): one fix of the GPS receiver. Speed (m/s) and
 * course (degrees) are NaN where unknown.
 */
public class Location {

    private QualifiedCoordinates coordinates;
    private float speed;
    private float course;

    Location(QualifiedCoordinates coordinates, float speed, float course) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
    }

    /**
     * Null when the fix has no coordinates.
     */
    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

}
