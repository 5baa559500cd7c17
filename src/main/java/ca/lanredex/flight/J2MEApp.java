package ca.lanredex.flight;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameApp;
import unnamed.GameCanvas;
import unnamed.GameState;
import unnamed.LineRenderer;
import unnamed.ObjectDecoder;

/**
 * MIDlet that runs the whole game on one thread. Lifecycle callbacks and input only post events,
 * and run() handles them on the game thread.
 */
public class J2MEApp extends MIDlet implements Runnable
{
    public long pauseTime;
    public boolean paused;
    public boolean canStart;
    public boolean resumePending;
    
    public Thread gameThread;
    
    public boolean pauseHandled;
    public long timeBase;
    public boolean suspended;
    /**
     * Each entry packs the event code in the high 32 bits and the parameter in the low 32 bits.
     * There are 8 slots, and postEvent stops press and release events at 5 or 6 queued.
     */
    public long[] eventQueue = new long[8];
    public volatile boolean renderEnabled = true;
    public int lastEvent = -1;
    public int eventCount;
    public volatile boolean destroyed;
    
    public final int getMoreGamesMode()
    {
        // Get property value (MoreGames-Impl)
        String property = getAppProperty("MoreGames-Impl");
        // A missing or unknown property gives 0. The match ignores case, so "Static" counts as
        // "static". The mapping is static to 1, wap to 0 and wapstatic to 1.
        if (property == null)
            return 0;
            
        // Get normalized property value (lowercase)
        String normalizedProperty = property.toLowerCase();
        
        // Validate property value (static, wap or wapstatic)
        if (!normalizedProperty.equals("static")
            && !normalizedProperty.equals("wap")
            && !normalizedProperty.equals("wapstatic"))
        {
            return 0;
        }
        
        // Convert property value to integer (static=1, wap=0 and wapstatic=1)
        if (normalizedProperty.equals("static"))
        {
            return 1;
        }
        // Result is unused
        getAppProperty("MoreGames-WAP-URI");
        if (normalizedProperty.equals("wap"))
        {
            return 0;
        }
        if (normalizedProperty.equals("wapstatic"))
        {
            return 1;
        }
        return 2;
    }
    
    // Register this instance with GameState
    public J2MEApp()
    {
        canStart = true;
        // The static reference is set here, so it exists before startApp and before the game
        // thread runs.
        GameState.midlet = this;
    }
    
    // Start/resume application
    public final void startApp()
    {
        startEngine();
    }
    
    // Start game engine
    public final void startEngine()
    {
        // Create main thread
        if (gameThread == null && canStart) {
            // Frame time is now minus timeBase, so the first frame starts near zero.
            timeBase = System.currentTimeMillis();
            gameThread = new Thread(this);
            
            // Allocate game engine
            // The paint context covers the 176 by 208 canvas and keeps up to 16 dirty rectangles.
            GameState.paintContext = new LineRenderer(new int[] {176, 208, 0x10});
            new GameApp();
            // Started last, because run() reads the engine objects created just above.
            gameThread.start();
        }
        
        // If not first call, send resume event to the game loop
        else if (suspended || pauseHandled)
        {
            postEvent(-1, 4);
        }
    }
    
    // Pause application
    public final void pauseApp()
    {
        // Send pause event to game loop
        if (!pauseHandled && !canStart && !destroyed)
        {
            // Posts nothing before run() has cleared canStart, while a pause is still being
            // handled (pauseHandled), or after destroy.
            paused = true;
            postEvent(-1, 2);
        }
    }
    
    // Initiate shutdown
    public final void destroyApp(boolean unconditional)
    {
        // Make sure shutdown is initiated only once
        if (!destroyed)
        {
            // Tell game loop we want to terminate
            destroyed = true;
            
            // Free game resources
            if (GameState.stage.active)
                GameState.stage.setActive(false);
        }
    }
    
    // Terminate MIDlet
    public final void shutdown()
    {
        // Tell game loop we want to terminate
        destroyed = true;
        
        // Free game resources
        if (GameState.stage.active)
            GameState.stage.setActive(false);
            
        // Shutdown game engine
        System.gc();
            
        // Notify MIDP we finished cleaning up
        notifyDestroyed();
    }
    
    // Main game thread method
    public final void run()
    {
        // Create a new canvas
        GameState.canvas = new GameCanvas();
        
        // Initialize display support
        GameState.enabled = true;
        // canStart is cleared only after the canvas is shown, so a pauseApp arriving before this
        // point posts nothing.
        Display.getDisplay(this).setCurrent(GameState.canvas);
        
        // Remember we started the game loop
        canStart = false;
        
        // Run until destroyed
        while (!destroyed) {
            // Attempt to free some CPU
            Thread.yield();
            
            // Process queued events
            synchronized (GameState.lock) {
                // Empty the event queue before rendering a frame
                while (eventCount > 0 && !GameState.paused)
                {
                    // Pop event from queue
                    long[] queue = eventQueue;
                    int param;
                    int event;
                    synchronized (queue) {
                        // A pause posted since the count was read may have emptied the queue
                        if (eventCount == 0)
                            break;
                        // Entries are shifted down by one. All 7 moves run even when fewer events
                        // are queued, and the last slot keeps a stale copy that later writes
                        // overwrite.
                        param = (int)queue[0];
                        event = (int)(queue[0] >> 32);
                        if (eventCount > 1)
                            for (int i = 0; i < 7; ++i)
                                queue[i] = queue[i + 1];
                        --eventCount;
                    }
                    
                    // Branch to the proper event handler
                    switch (event)
                    {
                        // Press event
                        case 0:
                            GameCanvas.pressKey(param);
                            break;
                            
                        // Release event
                        case 1:
                            GameCanvas.releaseKey(param);
                            break;
                            
                        // Pause event
                        case 2:
                            // Reset lock flags
                            suspended = false;
                            // While pauseHandled is set, postEvent drops press and release, and only a
                            // resume gets past the check in case 4.
                            pauseHandled = true;
                            renderEnabled = false;
                            
                            // Take play time snapshot
                            if (pauseTime == 0)
                                pauseTime = System.currentTimeMillis();
                                
                            // Pending game tasks wait, as they run only while frames are rendered
                            // Notify the state change
                            GameApp root = (GameApp)GameState.stage;
                            root.onStateChange();
                            
                            // Pause all active sounds
                            root.pauseSounds(true);
                            
                            // Remember game engine state
                            paused = true;
                            break;
                            
                        // Resume event
                        case 4:
                            // Reset lock flags
                            resumePending = false;
                            
                            // Ignore if we are already running
                            if (!pauseHandled) break;
                            
                            // Take play time snapshot
                            if (pauseTime != 0) {
                                // Moves the base forward by the paused span so game time skips the
                                // pause. Example: base 1000, paused at 5000, resumed at 8000 gives
                                // base 4000, so time reads 4000 both at the pause and at the
                                // resume.
                                timeBase += System.currentTimeMillis() - pauseTime;
                                pauseTime = 0;
                            } else
                                timeBase = System.currentTimeMillis();
                                
                            // Notify the state change
                            root = (GameApp)GameState.stage;
                            root.onStateChange();
                            
                            // Resume all sounds
                            root.onStateChange();
                            root.pauseSounds(false);
                            
                            // Release lock flags
                            try {
                                // Sleeps 1 ms before input and rendering are let back in. An
                                // interruption is ignored.
                                Thread.sleep(1);
                            } catch (InterruptedException ie) {
                            }
                            
                            // Clearing pauseHandled lets press and release events through again,
                            // and renderEnabled restarts frames.
                            pauseHandled = false;
                            renderEnabled = true;
                            break;
                        default:
                            break;
                    }
                }
                
                // Clear the pause request
                GameState.paused = false;
            }
            
            // Is a rendering operation in order?
            if (renderEnabled) {
                // Render frame
                synchronized (GameState.lock) {
                    long time;
                    // While paused, time stays frozen at the value it had when the pause was
                    // handled.
                    if (pauseTime != 0)
                        time = pauseTime - timeBase;
                    else
                        time = System.currentTimeMillis() - timeBase;
                    GameState.canvas.tick(time);
                }
                
                // Did we terminate?
                if (destroyed)
                    break;
                    
                // Is display enabled?
                if (GameState.enabled) {
                    // Repaints only when dirty rectangles are pending. Otherwise the frame is
                    // stepped but not drawn.
                    if (GameState.paintContext.count > 0) {
                        GameState.canvas.repaint();
                        GameState.canvas.serviceRepaints();
                    }
                }
                
                // Process game tasks
                synchronized (GameState.lock) {
                    // Tasks run in queue order. An unfinished head task stops the loop and stays
                    // queued, so the tasks behind it wait for a later frame.
                    Vector tasks = GameState.pendingTasks;
                    
                    // Perform below steps until out of tasks
                    while (!tasks.isEmpty())
                    {
                        // Get first task in queue
                        ObjectDecoder task = (ObjectDecoder)tasks.elementAt(0);
                        
                        // Run task
                        task.load();
                        
                        // Stop if the task has not finished
                        if (task.state != 6)
                            break;
                            
                        // Remove finished task from queue
                        tasks.removeElement(task);
                    }
                }
            }
        }
    }
    
    // Event handler
    public final void postEvent(int param, int event)
    {
        // Ignore event during suspend operations, except the resume event
        if (!(suspended && event != 4)
            && !resumePending)
        {
            // A pause event discards all pending events
            if (event == 2)
            {
                // A pause drops all pending events. Until the resume is handled, every event other
                // than a resume is ignored.
                suspended = true;
                synchronized (eventQueue) {
                    eventCount = 0;
                }
            }
            
            // Block further events until the resume is handled
            if (event == 4)
                resumePending = true;
                
            // Press and release events
            if (event == 0 || event == 1)
            {
                // Ignore short flooding of events
                if (pauseHandled
                    || (event == 0 && eventCount >= 5)
                    || eventCount == 6)
                    return;
                    
                // Ignore residual events so that application is responsive
                if (paused)
                {
                    // The first press or release after a pause clears the flag. A release whose
                    // previous event was not a press is dropped, so a key held across the pause
                    // does not send a lone release.
                    paused = false;
                    if (event == 1 && lastEvent != 0)
                    {
                        lastEvent = event;
                        return;
                    }
                }
            }
            
            // Uses the same lock as the consumer in run(). Pause and resume events skip the count
            // limits, so only the 8-slot size bounds them.
            synchronized (eventQueue) {
                // Queue event
                eventQueue[eventCount++] = ((long)event << 32) | ((long)param & 0xFFFFFFFFL);
            }
            
            lastEvent = event;
        }
    }
}
