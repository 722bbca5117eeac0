/*
 * Launches the MyLoc MIDlet in MicroEmulator's headless runner and drives it only through its
 * display, commands, keys and static fields. start() makes a temporary directory that serves both
 * as the file-system root and as home of the fixes and landmarks files, then waits until the
 * startup fixes have been replayed. screen() paints the canvas into a recording Graphics, so each
 * test reads the drawn text as newline-separated lines. mode, shown, scale, range and pos parse
 * values out of that text. Tests share one running MIDlet, so values changed by one test, such as
 * scale, track length or browse state, carry into later ones.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.*;

/**
 * One test a job of MyLoc, started by MicroEmulator as a phone starts it, then the rules each job
 * rests on, named after their job. The MIDlet's state is static and lives for the whole run, so
 * the tests run in name order and Exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyLocTest {

    /**
     * Root for the emulated file system and for the fixes and landmarks files; clean() removes it
     * recursively.
     */
    private static File dir;
    private static MyLoc app;
    private static DisplayAccess da;
    private static MapCanvas canvas;
    /** The status screen once the GPS stand-in has replayed its fixes. */
    private static String started;

    @BeforeClass
    public static void start() throws Exception {
        // createTempFile followed by delete yields a unique name that no longer exists, which
        // mkdirs then creates as a directory.
        dir = File.createTempFile("myloc", "");
        dir.delete();
        // Save and Load use this folder: job11 and job12 read and write
        // dir/E:/Others/GPStrack.txt.
        new File(dir, "E:/Others").mkdirs();
        Map p = new HashMap();
        p.put("fsRoot", dir + "/");
        new FileSystem().registerImplementation(p);
        // Three fixes: the first full with speed 10 and course 90; the second empty, so it has no
        // coordinates; the third with coordinates but no speed or course. getInstance remembers
        // the first fix as the last known location, which job01 checks as origin 45.0, 9.0.
        System.setProperty("location.fixes", write("fixes.txt", "45.0,9.0,100,5,10,90\n,,,,,\n45.001,9.002,110,6,,\n"));
        // Landmark B has empty coordinates, and job01 expects Marks:2 from these three lines.
        System.setProperty("location.landmarks", write("landmarks.txt", "A,45.0005,9.0015\nB,,\nC,45.002,9.002\n"));
        // The system class loader is requested so MyLoc here is the same class the test sees;
        // otherwise the cast below and the direct reads of MyLoc's static fields would refer to
        // another class.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "MyLoc"});
        app = (MyLoc) MIDletBridge.getCurrentMIDlet();
        da = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
        // Polls for up to 200 × 50 ms = 10 s, repainting each time, until the status text contains
        // SC:2. With the default 1-second interval, the three fixes take about three seconds to
        // replay. If the limit passes first, started may stay null.
        for (int i = 0; i < 200 && (started == null || started.indexOf("SC:2") < 0); i++) {
            Thread.sleep(50);
            if (da.getCurrent() != null) {
                canvas = (MapCanvas) da.getCurrent();
                started = screen();
            }
        }
    }

    @AfterClass
    public static void clean() {
        delete(dir);
    }

    private static void delete(File f) {
        File[] l = f.listFiles();
        // listFiles answers null for a plain file, which ends the recursion.
        for (int i = 0; l != null && i < l.length; i++) delete(l[i]);
        f.delete();
    }

    /**
     * name may contain folders, as in E:/Others/GPStrack.txt; those folders must already exist.
     */
    private static String write(String name, String text) throws Exception {
        File f = new File(dir, name);
        FileOutputStream os = new FileOutputStream(f);
        os.write(text.getBytes());
        os.close();
        return f.getPath();
    }

    /**
     * Paints the canvas and returns what it draws: each string, "mark" and the colour for each 3x3
     * mark, "point" for each track point.
     */
    private static String screen() {
        final StringBuffer sb = new StringBuffer();
        canvas.paint(new Graphics() {
            private int color = 0;
            private Font font = Font.getDefaultFont();
            public void setColor(int c) { color = c; }
            public void setFont(Font f) { font = f; }
            public Font getFont() { return font; }
            // Only 3-pixel-wide fills are recorded, so larger fills such as backgrounds leave no
            // trace. The colour is printed in hex without leading zeros, for example 0xf0 as "f0".
            public void fillRect(int x, int y, int w, int h) {
                if (w == 3) sb.append("mark " + Integer.toHexString(color) + "\n");
            }
            // Each drawLine call adds one "point", whatever it draws.
            public void drawLine(int x1, int y1, int x2, int y2) { sb.append("point\n"); }
            public void drawArc(int x, int y, int w, int h, int s, int a) { }
            // Filled arcs are recorded as "course", which job05 expects right after the position
            // mark.
            public void fillArc(int x, int y, int w, int h, int s, int a) { sb.append("course\n"); }
            // Strings appear in paint order, one per line, so tests can match runs such as
            // "Range:51Km\nSpeed:36.0\n".
            public void drawString(String s, int x, int y, int anchor) { sb.append(s + "\n"); }
        });
        return sb.toString();
    }

    /**
     * Returns null when the current UI has no command with that label; job09 uses this to check
     * that a label was swapped.
     */
    private static Command findCommand(String label) {
        Vector v = da.getCurrentUI().getCommandsUI();
        for (int i = 0; i < v.size(); i++) {
            Command c = ((CommandUI) v.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) return c;
        }
        return null;
    }

    private static void command(String label) {
        da.commandAction(findCommand(label), canvas);
    }

    /** Load and Save run on a thread of their own: waits until it has set its message. */
    private static void file(String label) throws Exception {
        // The message is cleared first so the wait can tell a fresh message from an old one. The
        // loop ends once a message is set and fileBusy is false, or after 200 × 25 ms = 5 s.
        MyLoc.message = "";
        command(label);
        for (int i = 0; i < 200 && (MyLoc.message.length() == 0 || MyLoc.fileBusy); i++) Thread.sleep(25);
    }

    /** Presses a key as the phone does and waits until the event has been handled. */
    private static void key(int code) throws Exception {
        final boolean[] done = new boolean[1];
        da.keyPressed(code);
        // The flag is set only when the display's serial queue reaches this runnable, which is
        // queued after the key press.
        da.getDisplay().callSerially(new Runnable() {
            public void run() { done[0] = true; }
        });
        for (int i = 0; i < 200 && !done[0]; i++) Thread.sleep(10);
    }

    private static void action(int gameAction) throws Exception {
        // The canvas maps the game action to a key code, so tests need not know the device's keys.
        key(canvas.getKeyCode(gameAction));
    }

    /** Selects Mode until the screen shows the text of mode 0, 1 or 2. */
    private static String mode(int m) {
        String mark = new String[] {"Scale : ", "Range:", "v 1.2.5"}[m];
        // Modes cycle among three (job06), so three presses at most reach any of them. The screen
        // is returned even if the marker never appears.
        for (int i = 0; i < 3 && screen().indexOf(mark) < 0; i++) command("Mode");
        return screen();
    }

    /** A fix of the GPS stand-in, read from a one-line fixes file. */
    private static Location fix(String line) throws Exception {
        // The old property is saved so it can be restored once getInstance has parsed the one-line
        // file. Only the last known location it sets is used, since Location's constructor is not
        // public.
        String fixes = System.getProperty("location.fixes");
        System.setProperty("location.fixes", write("fix.txt", line + "\n"));
        LocationProvider.getInstance(null);
        System.setProperty("location.fixes", fixes);
        return LocationProvider.getLastKnownLocation();
    }

    /** What screen m shows after label, up to the end of its line. */
    private static String shown(int m, String label) {
        String s = mode(m);
        // The value runs from the end of the label to the next newline, for example "Range:51Km\n"
        // gives "51Km".
        int i = s.indexOf(label) + label.length();
        return s.substring(i, s.indexOf('\n', i));
    }

    private static double scale() {
        return Double.parseDouble(shown(0, "Scale : "));
    }

    /** The map's range in metres. */
    private static int range() {
        String r = shown(1, "Range:");
        // "51Km" gives 51000 and "750m" gives 750.
        if (r.endsWith("Km")) return Integer.parseInt(r.substring(0, r.length() - 2)) * 1000;
        return Integer.parseInt(r.substring(0, r.length() - 1));
    }

    /** The next track slot to write, mPos on the status screen. */
    private static int pos() {
        return Integer.parseInt(shown(0, " mPos:"));
    }

    @Test
    public void job01Start() {
        assertSame(canvas, da.getCurrent());
        assertTrue(started, started.startsWith("Location Ready\n"));
        assertTrue(started, started.indexOf("O_Lat : 45.0\nO_Lon : 9.0\n") > 0);
        assertTrue(started, started.indexOf("Marks:2 ") > 0);
    }

    @Test
    public void job01StartWithoutGpsShowsErrorAndStillLoadsLandmarks() throws Exception {
        // Provider and landmark count are cleared so LocationStarter starts afresh and counts the
        // landmarks again. The provider is restored afterwards.
        LocationProvider provider = MyLoc.provider;
        String fixes = System.getProperty("location.fixes");
        MyLoc.provider = null;
        MyLoc.mLM = 0;
        // The file does not exist, so reading it fails and getInstance throws LocationException.
        // The landmarks still load.
        System.setProperty("location.fixes", new File(dir, "none.txt").getPath());
        new LocationStarter(app).run();
        assertTrue(MyLoc.status, MyLoc.status.startsWith("Error:"));
        assertEquals(2, MyLoc.mLM);
        // No receiver at all: getInstance answers null.
        MyLoc.mLM = 0;
        // With the property unset, getInstance returns null.
        System.clearProperty("location.fixes");
        new LocationStarter(app).run();
        System.setProperty("location.fixes", fixes);
        MyLoc.provider = provider;
        assertTrue(MyLoc.status, MyLoc.status.startsWith("Error:"));
        assertEquals(2, MyLoc.mLM);
        // Restores the status line so screens read later begin as at start.
        MyLoc.status = "Location Ready";
    }

    @Test
    public void job02TrackRecording() {
        // Three fixes reached the listener, but the next slot is 2 because the middle fix has no
        // coordinates and was not appended.
        assertTrue(started, started.indexOf("Running\nLat : 45.001\nLon : 9.002\n") > 0);
        assertTrue(started, started.indexOf("LU:3 ") > 0);
        assertTrue(started, started.indexOf(" mPos:2\n") > 0);
    }

    @Test
    public void job02SpeedInKmhUnknownSpeedStaysNaN() throws Exception {
        // 10 m/s is shown as 10 × 3.6 = 36.0 km/h.
        app.locationUpdated(MyLoc.provider, fix("45.001,9.002,110,6,10,270"));
        assertTrue(mode(0).indexOf("Speed:36.0 Dir:270.0\n") > 0);
        assertTrue(started, started.indexOf("Speed:NaN Dir:NaN\n") > 0);
    }

    @Test
    public void job02FixWithoutCoordinatesOrWhileFileBusyIsNotAppended() throws Exception {
        int pos = pos();
        app.locationUpdated(MyLoc.provider, fix(",,,,,"));
        assertTrue(mode(0).indexOf("No Location\n") > 0);
        // While fileBusy is set, the fix still updates the shown position but takes no track slot.
        MyLoc.fileBusy = true;
        app.locationUpdated(MyLoc.provider, fix("45.003,9.004,,,,"));
        MyLoc.fileBusy = false;
        assertTrue(mode(0).indexOf("Running\nLat : 45.003\n") > 0);
        assertEquals(pos, pos());
    }

    @Test
    public void job02RingBufferWrapsToSlotZero() throws Exception {
        int pos = pos();
        // Writing POINTS_MAX + 1 points from slot pos fills every slot once and lands the last
        // point back in slot pos. mLen stops at POINTS_MAX and the next slot is pos + 1.
        for (int n = 0; n <= MyLoc.POINTS_MAX; n++) MyLoc.addTrackPoint(45 + n / 1e6, 9);
        assertEquals(MyLoc.POINTS_MAX, MyLoc.mLen);
        assertEquals(45 + MyLoc.POINTS_MAX / 1e6, MyLoc.mTrack[pos].getLatitude(), 0);
        assertEquals(pos + 1, pos());
    }

    @Test
    public void job03ProviderState() {
        // The replay ends by reporting state 2, TEMPORARILY_UNAVAILABLE, after its last fix.
        assertTrue(started, started.indexOf("mState:2 ") >= 0);
        assertTrue(started, started.indexOf(" SC:2 ") > 0);
    }

    @Test
    public void job04StatusScreen() {
        String[] l = started.split("\n");
        // The eleven status lines, in order; this fails if a line is added, removed or moved.
        String[] head = {"Location Ready", "mState:", "O_Lat : ", "O_Lon : ", "Running", "Lat : ", "Lon : ", "Speed:", "LU:", "Scale : ", "File : "};
        assertEquals(head.length, l.length);
        for (int i = 0; i < l.length; i++) assertTrue(l[i], l[i].startsWith(head[i]));
    }

    @Test
    public void job05MapScreen() throws Exception {
        app.locationUpdated(MyLoc.provider, fix("45.001,9.002,110,6,10,90"));
        MyLoc.addWaypoint(45.0, 9.001);
        String s = mode(1);
        assertTrue(s, s.indexOf("mark f0\nmark f0\nmark a0\n") >= 0);
        assertTrue(s, s.indexOf("point\n") > 0);
        // Speed 36.0 comes from 10 m/s; Alt and Acc come from the fix's third and fourth fields,
        // 110 and 6.
        assertTrue(s, s.indexOf("mark 870000\ncourse\nRange:51Km\nSpeed:36.0\nAlt:110.0\nAcc:6.0\n") > 0);
    }

    @Test
    public void job06ModeCycles() {
        // Starting from mode 0, three presses must pass through modes 1 and 2 and return to 0.
        mode(0);
        command("Mode");
        assertTrue(screen().indexOf("Range:") >= 0);
        command("Mode");
        assertTrue(screen().indexOf("by " + MyLoc.signature + "\n") > 0);
        command("Mode");
        assertTrue(screen().indexOf("Scale : ") > 0);
    }

    @Test
    public void job07Zoom() throws Exception {
        double s = scale();
        int r = range();
        command("Zoom In");
        assertEquals(s / 2, scale(), 0);
        // Range is compared within 1000 m because it is shown in whole kilometres at this scale.
        assertEquals(r / 2, range(), 1000);
        // Zoom Out undoes Zoom In. After that, STAR zooms in, POUND zooms out, DOWN zooms in and
        // UP zooms out, each by a factor of two.
        command("Zoom Out");
        key(Canvas.KEY_STAR);
        assertEquals(s / 2, scale(), 0);
        key(Canvas.KEY_POUND);
        assertEquals(s, scale(), 0);
        action(Canvas.DOWN);
        assertEquals(s / 2, scale(), 0);
        action(Canvas.UP);
        assertEquals(s, scale(), 0);
    }

    @Test
    public void job07RangeInMetresBelowTenKm() {
        // Three halvings bring the range below 10 km, where it is shown in metres. The three
        // zoom-outs put the scale back for later tests.
        for (int i = 0; i < 3; i++) MyLoc.zoomIn();
        String r = shown(1, "Range:");
        assertTrue(r, r.matches("\\d+m"));
        for (int i = 0; i < 3; i++) MyLoc.zoomOut();
    }

    @Test
    public void job08Browse() throws Exception {
        for (int n = 0; n < 20; n++) MyLoc.addTrackPoint(45 + n / 1e4, 9);
        // Navigate while not browsing leaves browsing off.
        command("Navigate");
        assertFalse(MyLoc.browsing);
        command("Browse");
        assertTrue(MyLoc.browsing);
        assertNotNull(findCommand("Navigate"));
        // Browsing starts with step 16 at position 0.
        assertTrue(mode(1).indexOf("Browsing\nStep:16\nPos:0\n") > 0);
        // RIGHT moves forward by one step, to point 16, and the map origin follows that point.
        action(Canvas.RIGHT);
        assertTrue(screen().indexOf("Pos:16\n") > 0);
        assertEquals(MyLoc.mTrack[16].getLatitude(), MyLoc.originLat, 0);
        // UP doubles the step to 32. DOWN halves it back, and LEFT then moves back 16 points to
        // position 0.
        action(Canvas.UP);
        assertTrue(screen().indexOf("Step:32\n") > 0);
        action(Canvas.DOWN);
        action(Canvas.LEFT);
        assertTrue(screen().indexOf("Step:16\nPos:0\n") > 0);
        // FIRE leaves browse mode.
        action(Canvas.FIRE);
        assertFalse(MyLoc.browsing);
        command("Navigate");
    }

    @Test
    public void job08BrowseWrapsAndStepStaysWithin1To1024() throws Exception {
        MyLoc.browsing = true;
        mode(1);
        // Going back on an empty track, then fixes arrive.
        int len = MyLoc.mLen;
        // Going back on an empty track keeps position 0. Once the length is restored, -1 from 0
        // wraps to mLen - 1 and +1 wraps back to 0.
        MyLoc.mLen = 0;
        MyLoc.moveBrowse(-1);
        MyLoc.mLen = len;
        assertTrue(screen().indexOf("Pos:0\n") > 0);
        MyLoc.moveBrowse(-1);
        assertTrue(screen().indexOf("Pos:" + (MyLoc.mLen - 1) + "\n") > 0);
        MyLoc.moveBrowse(1);
        assertTrue(screen().indexOf("Pos:0\n") > 0);
        // Twelve doublings exceed the ten needed to go from 1 to 1024, so the result shows the
        // step stops at 1024. Twelve halvings likewise show it stops at 1.
        for (int i = 0; i < 12; i++) MyLoc.changeStep(1);
        assertTrue(screen().indexOf("Step:1024\n") > 0);
        for (int i = 0; i < 12; i++) MyLoc.changeStep(-1);
        assertTrue(screen().indexOf("Step:1\n") > 0);
        MyLoc.browsing = false;
    }

    @Test
    public void job09BackLight() throws Exception {
        // backLightOn is private, so it is read through reflection.
        java.lang.reflect.Field on = MyLoc.class.getDeclaredField("backLightOn");
        on.setAccessible(true);
        command("BackLight ON");
        assertNotNull(findCommand("BackLight OFF"));
        assertNull(findCommand("BackLight ON"));
        command("BackLight OFF");
        assertFalse(on.getBoolean(null));
        assertNotNull(findCommand("BackLight ON"));
        command("BackLight ON");
        assertTrue(on.getBoolean(null));
    }

    @Test
    public void job10FullScreen() throws Exception {
        int h = canvas.getHeight();
        // KEY_NUM0 toggles full screen, which gives the canvas more height; a second press
        // restores the old height.
        key(Canvas.KEY_NUM0);
        assertTrue(MyLoc.fullScreen);
        assertTrue(canvas.getHeight() > h);
        key(Canvas.KEY_NUM0);
        assertFalse(MyLoc.fullScreen);
        assertEquals(h, canvas.getHeight());
    }

    @Test
    public void job11Save() throws Exception {
        while (MyLoc.mLen < 3726) MyLoc.addTrackPoint(45, 9);
        file("Save");
        assertEquals("Written lines : " + MyLoc.mLen, MyLoc.message);
        String[] l = new String(Files.readAllBytes(new File(dir, "E:/Others/GPStrack.txt").toPath())).split("\r\n");
        assertEquals("Version,212", l[0]);
        assertEquals(MyLoc.mLen + 7, l.length);
        assertEquals("t,d," + MyLoc.mTrack[0].getLatitude() + "," + MyLoc.mTrack[0].getLongitude() + ",11.22.2000,00:00:00,"
                + MyLoc.mTrack[0].getAltitude() + ",1", l[5]);
        assertTrue(l[6], l[6].endsWith(",00:00:01," + MyLoc.mTrack[1].getAltitude() + ",0"));
        assertTrue(l[5 + 3725], l[5 + 3725].indexOf(",01:02:05,") > 0);
        assertEquals("n," + MyLoc.signature + ",255,1", l[l.length - 1]);
    }

    @Test
    public void job11SaveFailureShowsIOError() throws Exception {
        File others = new File(dir, "E:/Others");
        File moved = new File(dir, "E:/Moved");
        // Moving the folder away makes the write fail. It is moved back before the assertion so
        // later tests still find it.
        others.renameTo(moved);
        file("Save");
        moved.renameTo(others);
        assertTrue(MyLoc.message, MyLoc.message.startsWith(" IO Error:"));
    }

    @Test
    public void job12Load() throws Exception {
        int pos = pos();
        // Each load reads five lines: two track points (the t and TP lines), two WP lines and one
        // n line. After two loads the slot has moved by 4, and slot pos + 3 holds the second
        // load's TP point 3.5, 4.5, while the waypoint count is still 2.
        write("E:/Others/GPStrack.txt", "t,d,1.5,2.5,11.22.2000,00:00:00,0.0,1\r\n"
                + "TP,x,3.5,4.5,x\r\nWP,x,x,5.5,6.5,x\r\nn,x,255,1\r\nWP,x,x,7.5,8.5,x");
        file("Load");
        file("Load");
        assertEquals("Read lines : 5", MyLoc.message);
        assertEquals(2, MyLoc.mWP);
        assertTrue(mode(0).indexOf(" Way:2\n") > 0);
        assertEquals((pos + 4) % MyLoc.POINTS_MAX, pos());
        assertEquals(3.5, MyLoc.mTrack[(pos + 3) % MyLoc.POINTS_MAX].getLatitude(), 0);
        assertEquals(4.5, MyLoc.mTrack[(pos + 3) % MyLoc.POINTS_MAX].getLongitude(), 0);
    }

    @Test
    public void job12LoadErrorsKeepPointsReadSoFar() throws Exception {
        int pos = pos();
        // The second line's latitude "1.x" fails to parse. Only the first point stays, so the slot
        // moves by one and the third line is not read.
        write("E:/Others/GPStrack.txt", "t,d,1.5,2.5,x\nt,d,1.x,2.5,x\nt,d,1.5,2.5,x\n");
        file("Load");
        assertTrue(MyLoc.message, MyLoc.message.startsWith(" IO Error:"));
        assertEquals((pos + 1) % MyLoc.POINTS_MAX, pos());
        // A missing file also ends in an IO Error message.
        new File(dir, "E:/Others/GPStrack.txt").delete();
        file("Load");
        assertTrue(MyLoc.message, MyLoc.message.startsWith(" IO Error:"));
    }

    @Test
    public void job13Exit() throws Exception {
        command("Exit");
        // Waits up to 100 × 20 ms = 2 s for the emulator to stop reporting this MIDlet as current.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == app; i++) Thread.sleep(20);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }

}
