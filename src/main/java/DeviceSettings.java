import javax.microedition.lcdui.Canvas;

/**
 * The handset's canvas size and key codes, as the trial wrapper's screens read them. DemoWrapper
 * sets the canvas size, the soft keys and the swap of the soft keys for the platform it runs on.
 */
public final class DeviceSettings {
    public static int DEV_CANVAS_WIDTH;
    public static int DEV_CANVAS_HEIGHT;
    public static int KEYCODE_LEFT_SOFT;
    public static int KEYCODE_RIGHT_SOFT;
    public static final int KEYCODE_DIGIT_1 = Canvas.KEY_NUM1;
    public static final int KEYCODE_LEFT_ARROW = -3;
    // The soft keys are swapped: each acts, and is labelled, as the other one
    public static boolean isEnabled;
}
