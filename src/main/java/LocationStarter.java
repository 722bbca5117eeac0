/*
 * Sets up location once on a background thread. It finds a provider that reports speed and course,
 * and seeds MyLoc's origin and position from the last known fix. It then registers MyLoc as the
 * listener and copies landmark coordinates from the default landmark store. Progress and errors
 * are reported through MyLoc.status.
 */
import java.util.Enumeration;

import javax.microedition.location.Criteria;
import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkStore;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public final class LocationStarter extends Thread {
    
    private MyLoc app = null;

    public LocationStarter(MyLoc app) {
        this.app = app;
    }
    
    /**
     * Landmarks without coordinates are skipped, so mLM counts only stored ones. If anything
     * throws, including more landmarks than MyLoc.landmark can hold, status gets the message and
     * mLM keeps its old value.
     */
    private void loadLandmarks(){
        try {
            LandmarkStore lms = LandmarkStore.getInstance( null );
            Enumeration lList = lms.getLandmarks();
            if ( lList == null ) return;
            int i = 0;
                while ( lList.hasMoreElements() ) {
                    Landmark lm = (Landmark) lList.nextElement();
                    if ( lm != null ) {
                        QualifiedCoordinates qc = lm.getQualifiedCoordinates();
                        if ( qc != null ) {
                            MyLoc.landmark[i++] = qc;
                        }
                    }
                }
                MyLoc.mLM = i;
        } catch (Exception e) {
            MyLoc.status = "Error:" + e.getMessage();
        } 
    }
    
    public final void run() {
        
        if (app == null) {
            MyLoc.statusProv = "Man : Location Not Ready";
            return;
        }
        
        // A second start leaves the existing provider and listener in place.
        if (MyLoc.provider == null)
        {
            Criteria criteria = new Criteria();
            criteria.setSpeedAndCourseRequired( true );
            
            try {
		MyLoc.status = "Location Working";
	  	MyLoc.provider = LocationProvider.getInstance(criteria);
                // Turns a missing provider into a LocationException so the catch below reports it.
                if (MyLoc.provider == null) throw new LocationException("No location provider");
                
                Location loc = LocationProvider.getLastKnownLocation();
                QualifiedCoordinates qc = loc == null ? null : loc.getQualifiedCoordinates();
                if (qc != null) {
                    MyLoc.originLat = qc.getLatitude();
                    MyLoc.originLon = qc.getLongitude();
                    MyLoc.lat = MyLoc.originLat;
                    MyLoc.lon = MyLoc.originLon;
                }
                
                // Asks for an update every second; -1 takes the provider's default timeout and
                // maximum age.
                MyLoc.provider.setLocationListener(app, 1, -1, -1);
                MyLoc.status = "Location Ready";  
            } catch (LocationException e) {
		MyLoc.status = "Error:" + e.getMessage();
            }
            // Runs even when provider setup failed.
            loadLandmarks();
        }
        else
        {
            MyLoc.status = "Location Ready Already";
        }
    }
    
}
