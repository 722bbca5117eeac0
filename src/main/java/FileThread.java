/*
 * Loads or saves the fixed track file on its own thread, and does nothing if MyLoc.fileBusy is
 * already set. A load reads the file one character at a time and splits each line into comma
 * fields. It keeps the current line's kind, lat and lon in GpsFile's static fields, then hands
 * each finished track point or waypoint to MyLoc. A save empties the file through resetFile, then
 * lets GpsFile.writeTrack stream the track into it. An error ends the run and puts its message in
 * MyLoc.message.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileThread extends Thread{
    
    private MyLoc app = null;
    
    private boolean load = true;
    private static String errorPrefix = "";
    private static String file = "file:///E:/Others/GPStrack.txt";

    public FileThread (MyLoc app, boolean load)
    {
        this.app = app;
        this.load = load;
    }
    
    public final void run()
    {
        // Returns at once while another file operation holds the flag; MyLoc.locationUpdated also
        // reads it and stops appending fixes until it clears.
        if (MyLoc.fileBusy) return;
        MyLoc.fileBusy = true;
        InputStream is = null;
        OutputStream os = null;
        
        try
        {
            if (load) {
                // Waypoints are replaced by the file's, but loaded track points are appended to
                // the track already in memory.
                MyLoc.mWP = 0;
                is = Connector.openInputStream(file);
                // field counts the fields closed so far on the current line; -1 means a new line
                // starts on the next pass. Example: for "t,d,45.1,9.2" the fields close as 1 to 4,
                // so "t" sets kind 0, 45.1 becomes lat and 9.2 lon. For "WP,a,b,45.1,9.2" latitude
                // and longitude sit in fields 4 and 5.
                int field = -1;
                int linescount = 0;
                int c = 0;
                StringBuffer sb = new StringBuffer();
                boolean reset = false;

                while (true) 
                {
                        boolean nextField = false;
                        boolean nextLine = false;
                        
                        // c holds the previous read, so the loop stops only after the end-of-input
                        // pass has closed the last field and stored its point.
                        if (c < 0) break;

                        if (field < 0) {
                            field = 0;
                            GpsFile.kind = 999;//Unknown
                        }

                        // Clearing waits one pass after a delimiter so the finished field is read
                        // before it is dropped.
                        if (reset) {
                            sb = new StringBuffer();
                        }
                        reset = false;

                        //Building the current field
                        c = is.read();
                        if (c >= 0 && c != '\n' && c != '\r' && c != ',') {
                            sb.append((char)c);
                            reset = false;
                        }
                        else reset = true;        

                        // Only '\n', end of input or a 0 byte ends a line. A '\r' ends the current
                        // field as a comma does.
                        if (c == '\n' || c <= 0) { linescount++; nextLine = true; field++;}

                        if (c == ',' || c == '\r') { field++; nextField = true; }

                        if (nextField || nextLine)
                        {
                            String s = sb.toString();
                            if (s != null) 
                            {
                               // Cases are one-based field positions. A field at position 3, 4 or
                               // 5 that is not a number makes Double.parseDouble throw, which ends
                               // the whole load through the catch and keeps the points already
                               // added.
                               switch (field)
                               {
                                   case 1:
                                       if (s.equals("TP")) GpsFile.kind = 0; //Track Point
                                       else if (s.equals("WP")) GpsFile.kind = 1; //Waypoint
                                       else if (s.equals("t")) GpsFile.kind = 0; //"t,d" Track point
                                       else GpsFile.kind = 999; //Else
                                       break;

                                   case 3:
                                       if (GpsFile.kind == 0) GpsFile.lat = Double.parseDouble(s);
                                       break;

                                   case 4:
                                       if (GpsFile.kind == 0) GpsFile.lon = Double.parseDouble(s);
                                       else if (GpsFile.kind == 1) GpsFile.lat = Double.parseDouble(s);
                                       break;

                                   case 5:
                                       if (GpsFile.kind == 1) GpsFile.lon = Double.parseDouble(s);
                                       break;
                               }
                            }
                        }
                        if (nextLine) field = -1;

                        // Lines of unknown kind add nothing. A track or waypoint line stores
                        // whatever lat and lon are set, including values left from an earlier line
                        // if its own fields were missing.
                        if (field == -1)
                        {
                            if (GpsFile.kind == 0) MyLoc.addTrackPoint(GpsFile.lat, GpsFile.lon); 
                            if (GpsFile.kind == 1) MyLoc.addWaypoint(GpsFile.lat, GpsFile.lon); 
                        }
     
                }       

                // The end of input also counts as a line end, so a file ending in a newline
                // reports one more line than it has.
                MyLoc.message = "Read lines : " + linescount;
                is.close();
            }
            else
            {
                resetFile();
                os = Connector.openOutputStream(file);
                GpsFile.writeTrack(os);
                os.flush();
                os.close();
            }
        }
        catch (Exception e)
        {
            MyLoc.message = errorPrefix + " IO Error:" + e.getMessage();
            try { if (is != null) is.close(); if (os != null) os.close(); } catch (Exception x) {}
        }
        // Reached after success and after any caught exception, so the flag is released in both
        // cases.
        MyLoc.fileBusy = false;
    }

    /**
     * Each step ignores its own failure: the delete fails harmlessly when the file is missing, and
     * the output stream is still opened if create fails.
     */
    private static void resetFile() {
        try {
            FileConnection fc = (FileConnection) Connector.open(file);
            fc.delete();
            fc.close();
        } catch (Exception e) {}

        try {
            FileConnection fc = (FileConnection) Connector.open(file);
            fc.create(); 
            fc.close();
        } catch (Exception e) {
        }
    }
    
}
