/**
 * A menu scene: its root is a list whose first entry is selected as the scene is built. A
 * persistent one makes its selection bar (popupMenu) at once, as the opening of the main menu and
 * the language list hides and shows it.
 */
public class BaseScene extends GameScene2
{
    public boolean persistent;

    public BaseScene(byte id, boolean persistent)
    {
        super(id);
        this.persistent = persistent;
    }

    public void buildScene()
    {
        if (this.persistent)
            this.ensureMenu();
        ((Board2)this.rootNode).select(0, false, false, true);
        super.buildScene();
    }
}
