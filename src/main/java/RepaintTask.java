import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

// Repaints a canvas on each run of its timer, while the given screen is shown
final class RepaintTask extends TimerTask {
    private final Canvas canvas;
    private final Displayable screen;

    RepaintTask(Canvas canvas, Displayable screen) {
        this.canvas = canvas;
        this.screen = screen;
    }

    public final void run() {
        if (screen.isShown()) canvas.repaint();
    }
}
