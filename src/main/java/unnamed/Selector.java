/*
 * A persistent screen whose list preselects an entry from the app's language setting.
 */
package unnamed;

public final class Selector extends PersistentActor
{
	public Selector(byte screenType, boolean withLinkBar)
	{
		super(screenType, withLinkBar);
	}

	public final void buildLayout()
	{
		// Languages 5, 7, 4 and 8 select entries 1, 4, 3 and 2; any other, including 3, selects 0.
		super.buildLayout();
		((ListHost) content).setSelected(
			((GameApp) GameState.stage).language != 3 ?
				((GameApp) GameState.stage).language == 5 ? 1 : ((GameApp) GameState.stage).language == 7 ? 4 : ((GameApp) GameState.stage).language == 4 ? 3 : ((GameApp) GameState.stage).language == 8 ? 2 : 0 :
				0, true);
	}
}
