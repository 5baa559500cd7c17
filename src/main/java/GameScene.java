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
					int level = 1;
					switch (((Command)w).id)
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

					Animation switcher = (Animation)this.stateStore.getValue(4);
					ByteString arr0 = null;
					ByteString arr1 = null;
					ByteString arr2 = null;
					switch (level)
					{
					case 9:
						arr0 = (ByteString)this.stateStore.getValue(27);
						arr1 = (ByteString)this.stateStore.getValue(28);
						arr2 = (ByteString)this.stateStore.getValue(29);
						break;

					case 1:
						arr0 = (ByteString)this.stateStore.getValue(21);
						arr1 = (ByteString)this.stateStore.getValue(22);
						arr2 = (ByteString)this.stateStore.getValue(23);
						break;

					case 7:
						arr0 = (ByteString)this.stateStore.getValue(24);
						arr1 = (ByteString)this.stateStore.getValue(26);
						arr2 = (ByteString)this.stateStore.getValue(25);
						break;

					case 5:
						arr0 = (ByteString)this.stateStore.getValue(33);
						arr1 = (ByteString)this.stateStore.getValue(34);
						arr2 = (ByteString)this.stateStore.getValue(35);
						break;

					case 11:
						arr0 = (ByteString)this.stateStore.getValue(30);
						arr1 = (ByteString)this.stateStore.getValue(31);
						arr2 = (ByteString)this.stateStore.getValue(32);
						break;

					case 6:
						arr0 = (ByteString)this.stateStore.getValue(21);
						arr1 = (ByteString)this.stateStore.getValue(22);
						arr2 = (ByteString)this.stateStore.getValue(23);
						break;
					}

					setCommandLabel(24, arr0);
					setCommandLabel(25, arr1);

					switcher.setText(arr2);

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

		BoardState state = ((GameApp)GameState.display).board;
		state.clear();
		state.changed = true;

		int type = 0;
		switch (((GameApp)GameState.display).level)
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

		((Board2)this.rootNode).select(type, true, false, true);
	}

	public GameScene(byte id, boolean focus)
	{
		super(id, focus);
	}

}
