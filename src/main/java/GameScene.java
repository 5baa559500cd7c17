/**
 * Relabels the scene when a command is chosen and syncs a board selection on refresh. handleEvent
 * gives the base scene first claim. Otherwise, on event -128 from a Command with param 1, it maps
 * the command id to a language code, with unknown ids keeping 1. It then takes three ByteStrings
 * from sceneAsset for that code, with codes 1 and 6 sharing entries 21–23, sets them as the labels
 * of commands 24 and 25 and as the heading's text, and returns true. refresh clears the app's
 * sparkles board, flags it changed, and selects the root Board2 entry for the current language,
 * where 1, 6 and unmatched codes all pick entry 0.
 */
public final class GameScene extends BaseScene
{

	public final boolean handleEvent(Widget w, int event, int param)
	{
		if (!super.handleEvent(w, event, param))
		{
			switch (event)
			{
			case -128:
				if (w instanceof Command && param == 1)
				{
					int language = 1;
					switch (((Command)w).id)
					{
					case 122:
						language = 5;
						break;

					case 123:
						language = 11;
						break;

					case 120:
						language = 9;
						break;

					case 119:
						language = 7;
						break;

					case 118:
						language = 6;
						break;
					}

					Animation heading = (Animation)this.sceneAsset.getValue(4);
					ByteString leftKeyText = null;
					ByteString rightKeyText = null;
					ByteString headingText = null;
					switch (language)
					{
					case 9:
						leftKeyText = (ByteString)this.sceneAsset.getValue(27);
						rightKeyText = (ByteString)this.sceneAsset.getValue(28);
						headingText = (ByteString)this.sceneAsset.getValue(29);
						break;

					case 1:
						leftKeyText = (ByteString)this.sceneAsset.getValue(21);
						rightKeyText = (ByteString)this.sceneAsset.getValue(22);
						headingText = (ByteString)this.sceneAsset.getValue(23);
						break;

					case 7:
						leftKeyText = (ByteString)this.sceneAsset.getValue(24);
						rightKeyText = (ByteString)this.sceneAsset.getValue(26);
						headingText = (ByteString)this.sceneAsset.getValue(25);
						break;

					case 5:
						leftKeyText = (ByteString)this.sceneAsset.getValue(33);
						rightKeyText = (ByteString)this.sceneAsset.getValue(34);
						headingText = (ByteString)this.sceneAsset.getValue(35);
						break;

					case 11:
						leftKeyText = (ByteString)this.sceneAsset.getValue(30);
						rightKeyText = (ByteString)this.sceneAsset.getValue(31);
						headingText = (ByteString)this.sceneAsset.getValue(32);
						break;

					case 6:
						leftKeyText = (ByteString)this.sceneAsset.getValue(21);
						rightKeyText = (ByteString)this.sceneAsset.getValue(22);
						headingText = (ByteString)this.sceneAsset.getValue(23);
						break;
					}

					setCommandLabel(24, leftKeyText);
					setCommandLabel(25, rightKeyText);

					heading.setText(headingText);

					return true;
				}
				break;
			}
		}
		else
		{
			return true;
		}

		return false;
	}

	public final void refresh()
	{
		super.refresh();

		BoardState sparkles = ((GameApp)GameState.display).sparkles;
		sparkles.clear();
		sparkles.changed = true;

		int entry = 0;
		switch (((GameApp)GameState.display).language)
		{
		case 6:
			entry = 0;
			break;

		case 9:
			entry = 1;
			break;

		case 11:
			entry = 2;
			break;

		case 7:
			entry = 3;
			break;

		case 5:
			entry = 4;
			break;

		case 1:
			break;
		}

		((Board2)this.rootNode).select(entry, true, false, true);
	}

	public GameScene(byte id, boolean focus)
	{
		super(id, focus);
	}

}
