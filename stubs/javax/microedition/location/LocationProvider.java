package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Stand-in for the phone's GPS receiver (JSR-179): it replays the text file that the system
 * property location.fixes names, one fix a line: latitude,longitude,altitude,accuracy,speed,course.
 * Empty latitude and longitude make a fix without coordinates; any other empty field is unknown.
 */
public class LocationProvider implements Runnable {

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;

    private static Location last = null;

    private Vector fixes = new Vector();
    private LocationListener listener = null;
    private int interval = 1;

    /**
     * Null when location.fixes is not set: the phone has no GPS receiver. Throws
     * LocationException when the fixes file cannot be read: the receiver is out of service.
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        if (System.getProperty("location.fixes") == null) return null;
        LocationProvider p = new LocationProvider();
        try {
            Vector lines = read("location.fixes");
            for (int i = 0; i < lines.size(); i++) {
                String[] f = (String[]) lines.elementAt(i);
                QualifiedCoordinates qc = null;
                if (f[0].length() > 0 || f[1].length() > 0) {
                    qc = new QualifiedCoordinates(Double.parseDouble(f[0]), Double.parseDouble(f[1]), number(f, 2), number(f, 3), Float.NaN);
                }
                p.fixes.addElement(new Location(qc, number(f, 4), number(f, 5)));
            }
        } catch (Exception e) {
            throw new LocationException("GPS receiver out of service: " + e.getMessage());
        }
        // Before the first fix is delivered, the phone remembers the first one of the file.
        last = p.fixes.isEmpty() ? null : (Location) p.fixes.elementAt(0);
        return p;
    }

    public static Location getLastKnownLocation() {
        return last;
    }

    /**
     * Delivers the fixes on a thread of its own, one every interval seconds (-1: 1 second).
     * Timeout and maximum age have no use here.
     */
    public void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        this.listener = listener;
        if (interval > 0) this.interval = interval;
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        listener.providerStateChanged(this, AVAILABLE);
        for (int i = 0; i < fixes.size(); i++) {
            last = (Location) fixes.elementAt(i);
            listener.locationUpdated(this, last);
            try {
                Thread.sleep(interval * 1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
        listener.providerStateChanged(this, TEMPORARILY_UNAVAILABLE);
    }

    /**
     * The non-blank lines of the file that the system property names, split at commas.
     */
    static Vector read(String property) throws IOException {
        BufferedReader r = new BufferedReader(new FileReader(System.getProperty(property, "")));
        Vector lines = new Vector();
        String s;
        while ((s = r.readLine()) != null) {
            if (s.trim().length() > 0) lines.addElement(s.split(",", -1));
        }
        r.close();
        return lines;
    }

    private static float number(String[] f, int i) {
        return i < f.length && f[i].length() > 0 ? Float.parseFloat(f[i]) : Float.NaN;
    }

}
