/*
 * Runs the application: collects location fixes into a fixed-size ring buffer and draws one of
 * three screens. These are a status text screen, a map centred on the current or browsed position,
 * and an intro screen. Menu commands become mode changes, zoom steps and file threads. Most state
 * is static and public, so MapCanvas, LocationStarter, FileThread and GpsFile read and change it
 * directly. The constructor allocates the canvas and the point arrays that the other methods use;
 * startApp then launches LocationStarter, which makes locationUpdated the feed for new fixes.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.location.Coordinates;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;
import javax.microedition.midlet.MIDlet;

public class MyLoc extends MIDlet implements CommandListener, LocationListener {
    
    private static Display display;
    private static MapCanvas canvas;
    
    private static Command modeCommand        = new Command("Mode",         Command.CANCEL, 1);
    private static Command backLightOnCommand  = new Command("BackLight ON", Command.OK, 10);
    private static Command backLightOffCommand = new Command("BackLight OFF", Command.OK, 10);
    private static Command zoomInCommand      = new Command("Zoom In",      Command.OK, 40);
    private static Command zoomOutCommand     = new Command("Zoom Out",     Command.OK, 50);
    private static Command loadCommand        = new Command("Load",         Command.OK, 20);
    private static Command saveCommand        = new Command("Save",         Command.OK, 30);
    private static Command navigateCommand    = new Command("Navigate",     Command.OK, 35);
    private static Command browseCommand      = new Command("Browse",       Command.OK, 35);
    private static Command exitCommand        = new Command("Exit",         Command.OK, 99);
    
    public static LocationProvider provider = null;
    public static String status = "Location not ready";
    public static String statusProv = "none";
    /**
     * Holds the last file result or error for the status screen; it starts out as the track file's
     * path.
     */
    public static String message = "E:/Others/GPStrack.txt";
    public static double lat = 66.6;
    public static double lon = 66.6;

    public static double originLat = 66.6;
    public static double originLon = 66.6;
    
    /**
     * These stay NaN until a fix reports them; speed is kept in km/h.
     */
    private static float speed = Float.NaN;
    private static float course = Float.NaN;
    private static float altitude = Float.NaN;
    private static float accuracy = Float.NaN;
    
    private static byte[] tmp = new byte[] {100, 93, 105, 105, 90, 49, 41};
    public static String signature = "map_user";
    
    /**
     * Set by FileThread for the length of a load or save.
     */
    public static boolean fileBusy = false;
    public static boolean fullScreen = false;
    /**
     * 0 shows the status text, 1 the map and 2 the intro; the mode command cycles through them.
     */
    private static int screenMode = 0;
    private static boolean backLightOn = true;
    public static boolean browsing = false;
    
    /**
     * Number of track points one browse move jumps, kept between 1 and 1024 by changeStep.
     */
    private static int step = 16;
    /**
     * Index into mTrack of the point that the browsed map centres on.
     */
    private static int pos = 0;
    /**
     * Cached range in meters; -1 means rangeMeters must recompute it.
     */
    private static int range = -1;
    /**
     * Last provider state from providerStateChanged, shown as mState; it stays 666 until the first
     * call.
     */
    private static int state = 666;
    private static int updateCount = 0;
    private static int stateCount = 0;
    private static int commands = 0;
    
    private static LocationStarter locationStarter = null;
    
    public static final int POINTS_MAX = 15000;
    public static QualifiedCoordinates[] mTrack = null;
    public static QualifiedCoordinates[] landmark = null;
    private static QualifiedCoordinates[] wpoint = null;
    /**
     * mTrack is a ring buffer: mPos is the next slot to write and mLen the number of filled slots,
     * at most POINTS_MAX.
     */
    private static int mPos = 0;
    public static int mLen = 0;
    public static int mWP = 0;
    public static int mLM = 0;
    /**
     * Degrees per pixel on both axes; zooming halves or doubles it.
     */
    private static double deltaLat = 0.01;
    private static int lastw = 0;
    private static int lasth = 0;

     
    public MyLoc() { 
        display = Display.getDisplay(this);       
        canvas  = new MapCanvas(this);
        canvas.setCommandListener(this);
        canvas.addCommand(modeCommand);
        canvas.addCommand(zoomInCommand);
        canvas.addCommand(zoomOutCommand);
        canvas.addCommand(loadCommand);
        canvas.addCommand(saveCommand);
        canvas.addCommand(exitCommand);
        // Only the command for the starting mode is added; commandAction swaps each of these for
        // its opposite when it is chosen.
        canvas.addCommand(browsing ? browseCommand : navigateCommand);
        canvas.addCommand(backLightOn ? backLightOnCommand : backLightOffCommand);
        // Landmarks and waypoints get 10000 slots each, without the wrap that the track has.
        mTrack = new QualifiedCoordinates[POINTS_MAX];
        landmark = new QualifiedCoordinates[10000];
        wpoint = new QualifiedCoordinates[10000];
    }
    
    public void startApp() {
        locationStarter = new LocationStarter(this);
        locationStarter.start();
        display.setCurrent(canvas);
        // signature is built by adding i + 1 to byte i of tmp; the result appears on the intro
        // screen and in GpsFile's footer.
        byte[] bytes = new byte[tmp.length];
        for (int i = 0 ; i < tmp.length ; i++) {
            bytes[i] = (byte)(tmp[i] + (i + 1));
        }
        signature = new String(bytes);
    }
  
    public void pauseApp()  { }
    
    public void destroyApp(boolean unconditional) {
	display.setCurrent(null);
	notifyDestroyed();
    }

    public final void drawScreen(Graphics g) {
        if (screenMode == 0) {
            g.setColor(0x00000000);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            Font myFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(myFont);
            g.setColor(0x00FFFFFF);
            int h = myFont.getHeight();
            int y = 0;
            // Status lines go from the top down, each one font height below the last.
            g.drawString(status, 0, y, Graphics.TOP|Graphics.LEFT);
            y += h;
            g.drawString("mState:" + state + " mPos:" + mPos, 0, y, Graphics.TOP|Graphics.LEFT);
            y += h;
            g.drawString("O_Lat : " + originLat, 0, y, Graphics.TOP|Graphics.LEFT);
            y += h;
            g.drawString("O_Lon : " + originLon, 0, y, Graphics.TOP|Graphics.LEFT);
            y += h;
            g.drawString(statusProv, 0, y, Graphics.TOP|Graphics.LEFT);
            y += h;
            g.drawString("Lat : " + lat, 0, y, Graphics.TOP|Graphics.LEFT);
            y += h;
            g.drawString("Lon : " + lon, 0, y, Graphics.TOP|Graphics.LEFT);
            y += h;
            g.drawString("Speed:" + speed + " Dir:" + course, 0, y, Graphics.TOP|Graphics.LEFT);
            y += h;
            g.drawString("LU:" + updateCount + " SC:" + stateCount + " Marks:" +mLM+ " Way:" +mWP, 0, y, Graphics.TOP|Graphics.LEFT);
            y += h;
            g.drawString("Scale : " + deltaLat, 0, y, Graphics.TOP|Graphics.LEFT);
            y += h;
            g.drawString("File : " + message, 0, y, Graphics.TOP|Graphics.LEFT);
            return;
        } 
        
        if (screenMode == 1) {
            drawMap(g);
            return; 
        }
        
        // Intro
        int y = 0;
        // Any screenMode other than 0 and 1 draws the intro.
        int h = canvas.getHeight();
        int wid = canvas.getWidth();
        g.setColor(0x00000038);
        g.fillRect(0, 0, wid, h);
        Font myFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(myFont);
        g.setColor(0x003030FF);
        int rowHeight = g.getFont().getHeight();
        g.drawString("POLLICINO", wid/2, y, Graphics.TOP|Graphics.HCENTER);
        y += rowHeight;
        g.drawString("by " + signature, wid/2, y, Graphics.TOP|Graphics.HCENTER);     
        y += rowHeight;
        g.drawString("v 1.2.5", wid/2, y, Graphics.TOP|Graphics.HCENTER);     
        y += rowHeight;
        g.drawString("-=*?\u00bf*=-", wid/2, y, Graphics.TOP|Graphics.HCENTER);     
        y += rowHeight;
        g.drawString("thanks for using", wid/2, y, Graphics.TOP|Graphics.HCENTER);     
        y += rowHeight;
        g.drawString("please", wid/2, y, Graphics.TOP|Graphics.HCENTER);     
        y += rowHeight;
        g.drawString("if you like this", wid/2, y, Graphics.TOP|Graphics.HCENTER);     
        y += rowHeight;
        g.drawString("email or paypal me", wid/2, y, Graphics.TOP|Graphics.HCENTER);     
        y += rowHeight;
        g.drawString(signature + "@yahoo.com", wid/2, y, Graphics.TOP|Graphics.HCENTER);       
    }
    
    /**
     * Returns the ground distance spanned by hw/2 pixels east of the origin, measured with
     * Coordinates.distance and cached in range. Example: deltaLat 0.01 and hw 180 span 0.9 degrees
     * of longitude. That is about 100 km at the equator and about half that at latitude 60.
     */
    private static int rangeMeters(int hw) {
        if (range < 0) 
        {
            Coordinates c1 = new Coordinates(originLat, originLon, 0);
            Coordinates c2 = new Coordinates(originLat, originLon + deltaLat * hw / 2, 0);
            range = (int)c1.distance(c2);
        }
        return range;
    }
    
    /**
     * Maps a coordinate l to a pixel along an axis of s pixels centred on o, or returns -1 when
     * the result falls outside 0..s. Example: s 240, l - o = 0.5 and deltaLat 0.01 give 120 + 50 =
     * 170.
     */
    private static int toScreen(double l, double o, int s)
    {
        double coord = s / 2 + (l - o) / deltaLat;
        if (!(coord >= 0 && coord <= s)) coord = -1;
        return (int) coord;
    }
    
    private void drawMap(Graphics g) {
        int h = canvas.getHeight();
        int wid = canvas.getWidth();
        int cx = wid / 2;
        int cy = h / 2;
        // The map centres on the latest fix unless browsing.
        double olat = lat;
        double olon = lon;
        
        if (lastw != wid || lasth != h)
        {
            lastw = wid;
            lasth = h;
            range = -1;
        }
        
        // Browsing needs at least two points. The browsed point also becomes originLat and
        // originLon, which rangeMeters uses the next time it recomputes.
        if (browsing && mLen > 1)
        {
            olat = mTrack[pos].getLatitude();
            olon = mTrack[pos].getLongitude();

                originLat = olat;
                originLon = olon;

        }


        
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, wid, h);
        
        g.setColor(0x00F0);
        for (int i = 0 ; i < mLM ; i++)
        {
            // y is flipped (h minus the position) so a higher latitude draws nearer the top.
            int _x = toScreen(landmark[i].getLongitude(), olon, wid);
            int _y = h - toScreen(landmark[i].getLatitude(), olat, h);
            if (_x != -1 && _y != -1) g.fillRect(_x - 1, _y - 1, 3, 3);
        }

        g.setColor(0x00A0);
        for (int i = 0 ; i < mWP ; i++)
        {
            int _x = toScreen(wpoint[i].getLongitude(), olon, wid);
            int _y = h - toScreen(wpoint[i].getLatitude(), olat, h);
            if (_x != -1 && _y != -1) g.fillRect(_x - 1, _y - 1, 3, 3);
        }
        
        g.setColor(0x0);
        if (mLen > 1)
        {
                for (int i = 0 ; i < mLen; i++)
                {
                        int _x = toScreen(mTrack[i].getLongitude(), olon, wid);
                        int _y = h - toScreen(mTrack[i].getLatitude(), olat, h);
                        if (_x != -1 && _y != -1) g.drawLine(_x, _y, _x, _y);
                }
        }
        
        g.setColor(0x00870000);
        g.fillRect(cx - 1, cy - 1, 3, 3);
        
        g.setColor(0x0000F000);
        // The circle's diameter is three quarters of the shorter side.
        int rw = h;
        if (h > wid) rw = wid;
        rw = rw * 3 / 4;
        g.drawArc((wid - rw) / 2, (h - rw) / 2, rw, rw, -90, 360);
        
        // A NaN course fails both comparisons, so no marker is drawn without a heading.
        if (course >= -360.0f && course <= 360.0f) {
            double rad = Math.toRadians(course);
            // pcx and pcy span the full diameter, and halving them together with the canvas size
            // puts the 5-pixel dot on the circle. Course 90 gives sin 1, so x is (wid + rw - 5) /
            // 2 at the right edge and y is (h - 5) / 2; course 0 puts the dot at the top.
            int pcx = (int) (Math.sin(rad) * rw);
            int pcy = (int) (Math.cos(rad) * rw);
            g.setColor(0x00007000);
            g.fillArc((wid + pcx - 5) / 2, (h - pcy - 5) / 2, 5, 5, -90, 360);
        }
        g.setColor(0x0000A000);
        
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Ranges over 10000 m show in whole kilometres; for example, 23456 m shows as 23Km.
        if (rangeMeters(rw) > 10000)
            g.drawString("Range:" + (rangeMeters(rw) / 1000) + "Km", 0, 0, Graphics.TOP|Graphics.LEFT);
        else
            g.drawString("Range:" + rangeMeters(rw) + "m", 0, 0, Graphics.TOP|Graphics.LEFT);
        
        
        if (browsing) {
           g.drawString("Browsing", wid, 0, Graphics.TOP|Graphics.RIGHT);
           g.drawString("Step:" + step, wid, h, Graphics.BOTTOM|Graphics.RIGHT);
           g.drawString("Pos:" + pos, 0, h, Graphics.BOTTOM|Graphics.LEFT);
        }
        else {
          g.drawString("Speed:" + speed, wid, 0, Graphics.TOP|Graphics.RIGHT);
          g.drawString("Alt:" + altitude, wid, h, Graphics.BOTTOM|Graphics.RIGHT);
          g.drawString("Acc:" + accuracy, 0, h, Graphics.BOTTOM|Graphics.LEFT);
        }
    }
    
    /**
     * Halving 1 gives 0, which the lower clamp lifts back to 1; doubling past 1024 is clamped to
     * 1024.
     */
    public static void changeStep(int direction) {
        if (direction == -1) step /= 2;
        if (direction == 1) step <<= 1;
        if (step < 1) step = 1;
        if (step > 1024) step = 1024;
        canvas.repaint();
    }
    
    /**
     * Moving below 0 wraps to the last point, and moving past the end wraps to 0; with an empty
     * track mLen - 1 is -1, so pos ends at 0. Example with mLen 100 and step 16: pos 90 moves to
     * 106 and becomes 0, and pos 5 moves to -11 and becomes 99.
     */
    public static void moveBrowse(int direction) {
        pos += direction * step;
        if (pos < 0) pos = mLen - 1;
        if (pos >= mLen || pos < 0) pos = 0;
        canvas.repaint();
    }
    
    /**
     * Each zoom clears the cached range so that the next map draw recomputes it.
     */
    public static void zoomIn() {
        range = -1;
        deltaLat /= 2;
        canvas.repaint();
    }
    
    public static void zoomOut() {
        range = -1;
        deltaLat *= 2;
        canvas.repaint();
    }
         
    public void commandAction(Command c, Displayable d) {
        commands++;
        
        // Backlight is handled outside the chain below; choosing either command sets backLightOn
        // to match the one chosen.
        if (c == backLightOnCommand || c == backLightOffCommand) {
                backLightOn = (c == backLightOnCommand);
                canvas.removeCommand(c);
                canvas.addCommand(c == backLightOnCommand ? backLightOffCommand : backLightOnCommand);
        }
        
        if (c == loadCommand || c == saveCommand)
        {
                // Each load or save starts a new thread; FileThread itself returns at once if
                // another one is busy.
                FileThread ft = new FileThread(this, c == loadCommand);
                ft.start();
        }
        else if (c == browseCommand || c == navigateCommand) {
                browsing = c == browseCommand;
                canvas.removeCommand(c);
                canvas.addCommand(c == browseCommand ? navigateCommand : browseCommand);
        }
        else if (c == modeCommand) {
                screenMode++;
                if (screenMode > 2) screenMode = 0;
        }
        else if (c == zoomInCommand) {
            zoomIn();
        }
        else if (c == zoomOutCommand) {
            zoomOut();
        }
        else if (c == exitCommand) {
            destroyApp(true);
        }

        canvas.repaint();
    }

    /**
     * Writes at mPos and wraps to slot 0 after the last slot, overwriting the oldest points; mLen
     * stops growing at POINTS_MAX. Example: after 15000 appends, mPos is 0 and mLen is 15000, and
     * the next append replaces slot 0.
     */
    private static void appendTrack(QualifiedCoordinates qc)
    {
        mTrack[mPos++] = qc;
        if (mPos > mLen) mLen = mPos;
        if (mPos >= mTrack.length) mPos = 0;
    }
    
    public static void addTrackPoint(double lat, double lon)
    {
        // Points from a file have no altitude or accuracy, so those values are NaN.
        QualifiedCoordinates qc = new QualifiedCoordinates(lat, lon, Float.NaN, Float.NaN, Float.NaN);
        appendTrack(qc);
    }
    
    public static void addWaypoint(double lat, double lon)
    {
        QualifiedCoordinates qc = new QualifiedCoordinates(lat, lon, Float.NaN, Float.NaN, Float.NaN);
        // mWP indexes wpoint directly with no wrap, so the 10001st waypoint throws
        // ArrayIndexOutOfBoundsException, which FileThread's catch reports.
        wpoint[mWP++] = qc;
    }
    
    public void locationUpdated(LocationProvider provider, Location loc) {
        updateCount++;
        
        // (updateCount & 0x0F) == 0x0F holds for counts 15, 31, 47 and so on, so the backlight flashes
        // once every 16 updates, only while navigating and only when the current screen is shown.
        if (backLightOn && !browsing && (updateCount & 0x0F) == 0x0F && display.getCurrent() != null)
        {
            if (display.getCurrent().isShown()){
                display.setCurrent(display.getCurrent());
                display.flashBacklight(10);
            }
        }
                
        QualifiedCoordinates qc = loc.getQualifiedCoordinates();
        if (qc != null) {
	        lat = qc.getLatitude();
	        lon = qc.getLongitude();
                altitude = qc.getAltitude();
                accuracy = qc.getHorizontalAccuracy();
                // Fixes are not stored while a file operation runs, so a save and a load see a
                // track that nothing else changes during the operation.
                if (!fileBusy) appendTrack(qc);
                statusProv = "Running"; 
        }
        else {
            // Without coordinates, lat and lon keep their previous values.
            accuracy = Float.NaN;
            statusProv = "No Location"; 
        }
        course = loc.getCourse();
	speed = loc.getSpeed();
        // Converts m/s to km/h; for example, 10 m/s becomes 36. Zero and NaN are left as they are.
        if (speed > 0) speed *= 3.6;
        canvas.repaint();
    }

    public void providerStateChanged(LocationProvider provider, int newState)
    {
        // Stores the state for the status screen and counts the changes.
        stateCount++;
        state = newState;
        canvas.repaint();
    }
    
}
