/*
 * Forwards painting to MyLoc.drawScreen and maps keys onto MyLoc's shared view state. Key 0
 * toggles full screen, fire toggles browsing, star and pound zoom, and the arrow keys act
 * according to the mode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class MapCanvas extends Canvas {
    
    private MyLoc app;
    
    MapCanvas(MyLoc app) {
        this.app = app;
    }
    
    protected final void paint(Graphics g) {
        app.drawScreen(g);
    }
    
    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        
        // Full screen can change the canvas size, which drawMap notices and answers by recomputing
        // its range.
        if (keyCode == KEY_NUM0) {
            MyLoc.fullScreen= !MyLoc.fullScreen; 
            setFullScreenMode(MyLoc.fullScreen);
            repaint();
        }
        if (action == Canvas.FIRE) { 
            MyLoc.browsing = !MyLoc.browsing;
            repaint();
        }
        
        if (keyCode == KEY_STAR) {
            MyLoc.zoomIn();
        }
        
        if (keyCode == KEY_POUND) {
            MyLoc.zoomOut();
        }
        
        // While navigating, up zooms out and down zooms in. While browsing, left and right move
        // along the track by step points, and up and down double or halve step.
        if (!MyLoc.browsing) {   
            switch(action) {
                case UP:
                    MyLoc.zoomOut();
                    break;
                case DOWN:
                    MyLoc.zoomIn();
                    break;
            }
        }
        else {
          switch(action) {
              case RIGHT:
                  MyLoc.moveBrowse(1);
                  break;
              case LEFT:
                  MyLoc.moveBrowse(-1);
                  break;
              case UP:
                  MyLoc.changeStep(1);
                  break;
              case DOWN:
                  MyLoc.changeStep(-1);
                  break;
          }
        }
    }
    
}
