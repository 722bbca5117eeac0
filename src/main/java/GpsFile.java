/*
 * Holds the scratch values the loader fills for each line and writes the in-memory track as text.
 * The output is a fixed header, one "t,d" line for each filled slot of MyLoc.mTrack, and a footer
 * built from MyLoc.signature.
 */
import java.io.IOException;
import java.io.OutputStream;

public final class GpsFile {

    public GpsFile() {
    }
    
    /**
     * Scratch for FileThread's parser: kind 0 means track point, 1 waypoint and 999 unknown.
     */
    public static double lat, lon;
    public static int kind;
    
    /*
     * Writes the GPS track
     */
    public static void writeTrack(OutputStream os)
    {
        try
        {
            //Header
            os.write("Version,212".getBytes());
            os.write('\r');
            os.write('\n');
            os.write('\r');
            os.write('\n');
            os.write("WGS 1984 (GPS),217, 6378137, 298.257223563, 0, 0, 0".getBytes());
            os.write('\r');
            os.write('\n');
            os.write("USER GRID,0,0,0,0,0".getBytes());
            os.write('\r');
            os.write('\n');
            os.write('\r');
            os.write('\n');
            
            //Write tracks
            for (int i = 0; i < MyLoc.mLen; i++)
            {
                    double lat = MyLoc.mTrack[i].getLatitude();
                    double lon = MyLoc.mTrack[i].getLongitude();
                    float alt = MyLoc.mTrack[i].getAltitude();  
                    os.write("t,d,".getBytes());
                    os.write(Double.toString(lat).getBytes());
                    os.write(",".getBytes());
                    os.write(Double.toString(lon).getBytes());
                    os.write(",11.22.2000,".getBytes()); //Fixed placeholder date
                    // The time column is the index read as seconds: i = 3725 gives h 1, m 2 and s
                    // 5, written as "01:02:05".
                    int h = i / 3600;
                    int m = (i - h * 3600) / 60;
                    int s = i - h * 3600 - m * 60;
                    String time = (h > 9 ? "" : "0") + h + (m > 9 ? ":" : ":0") + m + (s > 9 ? ":" : ":0") + s;
                    os.write(time.getBytes());
                    os.write(",".getBytes());
                    os.write(Float.toString(alt).getBytes());
                    // Only the first point gets the flag 1.
                    if (i == 0) os.write(",1".getBytes());
                    else os.write(",0".getBytes());
                    os.write('\r');
                    os.write('\n');
            }
            
            //Footer
            os.write('\r');
            os.write('\n');
            os.write(("n," + MyLoc.signature + ",255,1").getBytes());
            os.write('\r');
            os.write('\n');
            MyLoc.message = "Written lines : " + MyLoc.mLen;
        }
        catch(IOException t)
        {
            // The checked exception becomes unchecked, and FileThread's catch reports its message.
            throw new RuntimeException(t.getMessage());
        }
    }
    
}
