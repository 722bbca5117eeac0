package javax.microedition.location;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the phone's landmark store (JSR-179): it reads the text file that the system
 * property location.landmarks names, name,latitude,longitude a line. Empty coordinates make a
 * landmark without coordinates; no file or an empty one is an empty store.
 */
public class LandmarkStore {

    /**
     * The stand-in has one store, the default one (storeName null).
     */
    public static LandmarkStore getInstance(String storeName) {
        return new LandmarkStore();
    }

    /**
     * Null when the store is empty.
     */
    public Enumeration getLandmarks() throws IOException {
        Vector lines;
        try {
            lines = LocationProvider.read("location.landmarks");
        } catch (FileNotFoundException e) {
            return null;
        }
        Vector marks = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            String[] f = (String[]) lines.elementAt(i);
            QualifiedCoordinates qc = null;
            if (f[1].length() > 0) {
                qc = new QualifiedCoordinates(Double.parseDouble(f[1]), Double.parseDouble(f[2]), Float.NaN, Float.NaN, Float.NaN);
            }
            marks.addElement(new Landmark(qc));
        }
        return marks.isEmpty() ? null : marks.elements();
    }

}
