public final class GameScene extends BaseScene
{

	public final boolean handleKey(Widget w, int event, int param)
	{
		if (!super.handleKey(w, event, param))
		{
			switch (event)
			{
			case -128:
				if (w instanceof Command && param == 1)
				{
					int level = 1;
					switch (((Command)w).code)
					{
					case 122:
						level = 5;
						break;

					case 123:
						level = 11;
						break;

					case 120:
						level = 9;
						break;

					case 119:
						level = 7;
						break;

					case 118:
						level = 6;
						break;
					}

					Animation switcher = (Animation)Menu.getResource(4);
					ByteArrayObject arr0 = null;
					ByteArrayObject arr1 = null;
					ByteArrayObject arr2 = null;
					switch (level)
					{
					case 9:
						arr0 = (ByteArrayObject)Menu.getResource(27);
						arr1 = (ByteArrayObject)Menu.getResource(28);
						arr2 = (ByteArrayObject)Menu.getResource(29);
						break;

					case 1:
						arr0 = (ByteArrayObject)Menu.getResource(21);
						arr1 = (ByteArrayObject)Menu.getResource(22);
						arr2 = (ByteArrayObject)Menu.getResource(23);
						break;

					case 7:
						arr0 = (ByteArrayObject)Menu.getResource(24);
						arr1 = (ByteArrayObject)Menu.getResource(26);
						arr2 = (ByteArrayObject)Menu.getResource(25);
						break;

					case 5:
						arr0 = (ByteArrayObject)Menu.getResource(33);
						arr1 = (ByteArrayObject)Menu.getResource(34);
						arr2 = (ByteArrayObject)Menu.getResource(35);
						break;

					case 11:
						arr0 = (ByteArrayObject)Menu.getResource(30);
						arr1 = (ByteArrayObject)Menu.getResource(31);
						arr2 = (ByteArrayObject)Menu.getResource(32);
						break;

					case 6:
						arr0 = (ByteArrayObject)Menu.getResource(21);
						arr1 = (ByteArrayObject)Menu.getResource(22);
						arr2 = (ByteArrayObject)Menu.getResource(23);
						break;
					}

					setResource(24, arr0);
					setResource(25, arr1);

					switcher.setFrame(arr2);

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

		BoardState state = ((BejeweledGame)AppController.playback.display).board;
		state.clear();
		state.changed = true;

		int type = 0;
		switch (((BejeweledGame)AppController.playback.display).level)
		{
		case 6:
			type = 0;
			break;

		case 9:
			type = 1;
			break;

		case 11:
			type = 2;
			break;

		case 7:
			type = 3;
			break;

		case 5:
			type = 4;
			break;

		case 1:
			break;
		}

		((Board2)content).setLevelState(type, true, false, true);
	}

	public GameScene(byte id, boolean focus)
	{
		super(id, focus);
	}

}
