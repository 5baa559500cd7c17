public final class PlaybackController extends GameScene2 {

	public ScoreTable track, secondTrack;
	public byte state = 0;
	public int elapsed;

	public boolean suppressTick;
	public boolean inputPending;

	@Override
	public final void release() {
		if (this.track != null) {
			AppController.host.display.sequencer.remove(this.track);
			this.track = null;
		}
		if (this.secondTrack != null) {
			this.secondTrack.stop();
			AppController.host.display.sequencer.remove(this.secondTrack);
			this.secondTrack = null;
		}
		if (this.track != null) {
			this.track.stop();
			AppController.host.display.sequencer.remove(this.track);
			this.track = null;
		}
		super.release();
	}

	public PlaybackController(byte id) {
		super(id);
		AppController game = AppController.host;
		BejeweledGame display = (BejeweledGame) game.display;
		display.getScreen((byte) 26, true);
	}

	private void setState(byte state) {
		AppController game = AppController.host;
		BejeweledGame display = (BejeweledGame) game.display;
		// The previous display is hidden and detached, except on the first switch out of state 0.
		if (this.state != 0 && this.display != null) {
			this.display.setVisible(false);
			this.display.setParent((FrameReader) null);
		}

		switch (state) {
		case 2:
			this.display = (FrameReader) this.stateStore.getValue(1);
			break;
		case 3:
			// Screen 25 is released before the scene switches its store to screen 26.
			display.releaseScreen((byte) 25);
			this.display = null;
			this.sceneId = 26;
			this.stateStore = display.getScreen((byte) 26, false);
			this.display = (FrameReader) this.stateStore.getValue(0);
			this.secondTrack = (ScoreTable) this.stateStore.getValue(2);
			this.track = (ScoreTable) this.stateStore.getValue(3);
			this.secondTrack.start();
			this.track.start();
			// The track starts inactive, and state 4 rewinds it and turns it on.
			this.track.active = false;
			display.playSound(23, true);
			break;
		case 4:
			display.setHelpVisible(true);
			if (this.track != null) {
				this.track.position = 0;
				this.track.active = true;
			}
			break;
		default:
			break;
		}

		// Every state, including 1, needs this.display set before this point.
		this.display.setParent(this);
		this.display.setVisible(true);
		this.state = state;
	}

	@Override
	public final void tick(int now, int delta) {
		// State 0 waits until the store has finished loading.
		if (this.stateStore != null && this.stateStore.isDone()
				&& this.state == 0) {
			this.initScene();
			this.setState((byte) 1);
		} else {
			switch (this.state) {
			case 2:
				this.elapsed += delta;
				if (this.elapsed >= 3000) {
					this.setState((byte) 3);
					this.elapsed = 0;
					return;
				}
				break;
			case 3:
				// Elapsed keeps running past 2600 ms into state 4 and is not reset here.
				if (this.elapsed <= 2600) {
					this.elapsed += delta;
					if (this.elapsed >= 1600 && this.track == null) {
						this.track = (ScoreTable) this.stateStore.getValue(3);
						this.track.start();
						return;
					}
					break;
				}

				this.setState((byte) 4);
				return;
			case 1:
				// A key press makes this tick add no time.
				if (this.inputPending) {
					this.inputPending = false;
					return;
				}

				// The first tick after initScene is not counted, so loading time does not shorten
				// the 3000 ms.
				if (!this.suppressTick) {
					this.elapsed += delta;
				} else {
					this.suppressTick = false;
				}

				if (this.elapsed >= 3000) {
					this.setState((byte) 2);
					this.elapsed = 0;
					return;
				}
				break;
			case 4: {
				BejeweledGame display = (BejeweledGame) AppController.host.display;
				// These run on every tick while in state 4.
				display.playSound(1, true);
				display.setStatus(25, 6);
				display.handleCommand(-86);
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	public final boolean handleScrollKey(int key, boolean pressed) {
		// Every press is consumed, but key 6 does not count as input for state 1.
		boolean handled = false;
		if (pressed) {
			if (key != 6) {
				this.inputPending = true;
			}

			handled = true;
		}

		return handled;
	}

	public final void initScene() {
		// This does nothing until the store is loaded.
		if (this.stateStore != null && this.stateStore.isDone()) {
			this.display = (FrameReader) this.stateStore.getValue(0);
			super.prepareDisplay();
			this.display.setParent(this);
			((BejeweledGame) AppController.host.display).addListener(this, false);
			((BejeweledGame) AppController.host.display).setHelpVisible(false);
			suppressTick = true;
		}
	}
}
