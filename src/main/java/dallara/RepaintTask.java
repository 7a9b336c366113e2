package dallara;

import java.util.TimerTask;

/**
 * Timer task bound to one AdventureCanvas.
 */
class RepaintTask extends TimerTask {
    AdventureCanvas owner;
    boolean repeatKey;
    RepaintTask(AdventureCanvas instance, boolean repeatKey) {
        owner = instance;
        this.repeatKey = repeatKey;
    }
    public void run() {
        //true repeats the last key, false flags a timer tick and repaints
        if (repeatKey) {
            owner.handleKeyAction(owner.lastKey);
        } else {
            // The flag makes the next paint redraw the map under the animation.
            owner.needsRedraw = true;
            owner.repaint();
        }
    }
}
