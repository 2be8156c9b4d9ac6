/*
 * Builds the StageScreen on the first startApp and starts its frame loop on a thread of its own.
 * Later calls, such as after a pause, only show the same screen again, so a paused game keeps its
 * state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows the StageScreen full screen and sets its frame loop going. */
public final class GameMIDlet extends MIDlet {
   private StageScreen screen;

   protected void startApp() {
      if (this.screen == null) {
         this.screen = new StageScreen(this);
         new Thread(this.screen).start();
      }
      Display.getDisplay(this).setCurrent(this.screen);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   /** Scene 8: ends the MIDlet. */
   public void exit() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
