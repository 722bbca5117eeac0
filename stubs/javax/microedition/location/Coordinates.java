package javax.microedition.location;

/**
 * Stand-in for the phone's location API (JSR-179, which no package serves): a point given by
 * latitude and longitude in degrees and altitude in meters.
 */
public class Coordinates {

    private double latitude;
    private double longitude;
    private float altitude;

    public Coordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }

    /**
     * Great-circle distance in meters (haversine formula on the mean earth radius).
     */
    public float distance(Coordinates to) {
        double sLat = Math.sin(Math.toRadians(to.latitude - latitude) / 2);
        double sLon = Math.sin(Math.toRadians(to.longitude - longitude) / 2);
        double a = sLat * sLat + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(to.latitude)) * sLon * sLon;
        return (float) (2 * 6371009.0 * Math.asin(Math.sqrt(a)));
    }

}
