/**
 * Runs a timed sequence of views once its scene asset has loaded. tick drives it: when the asset
 * is done in state 0 it calls initScene and enters state 1, then elapsed time moves it from 1 to
 * 2, from 2 to 3, and on to 4. setState swaps the shown view for each stage, and state 3 also
 * loads another asset group and starts two score tables on the display's sequencer. Key releases
 * only delay state 1, and release stops and removes the tables.
 */
public final class PlaybackController extends GameScene2 {

	public ScoreTable track, secondTrack;
	public byte state = 0;
	public int elapsed;

	/**
	 * Set by initScene so the first state-1 tick after setup adds no time.
	 */
	public boolean suppressTick;
	/**
	 * Set by a key release; the next state-1 tick is spent clearing it and adds no time.
	 */
	public boolean inputPending;

	@Override
	public final void release() {
		// Each table is stopped before leaving the sequencer, and the field is cleared so a
		// repeated release skips it.
		if (this.track != null) {
			this.track.stop();
			GameState.display.sequencer.remove(this.track);
			this.track = null;
		}
		if (this.secondTrack != null) {
			this.secondTrack.stop();
			GameState.display.sequencer.remove(this.secondTrack);
			this.secondTrack = null;
		}
		if (this.track != null) {
			this.track.stop();
			GameState.display.sequencer.remove(this.track);
			this.track = null;
		}
		super.release();
	}

	public PlaybackController(byte id) {
		super(id);
		GameApp app = (GameApp) GameState.display;
		app.loadAsset((byte) 26, true);
	}

	private void setState(byte state) {
		GameApp app = (GameApp) GameState.display;
		// The previous view is hidden and detached, except on the first switch out of state 0.
		if (this.state != 0 && this.view != null) {
			this.view.setVisible(false);
			this.view.setParent((FrameReader) null);
		}

		switch (state) {
		case 2:
			this.view = (FrameReader) this.sceneAsset.getValue(1);
			break;
		case 3:
			app.unloadAsset((byte) 25);
			this.view = null;
			this.sceneId = 26;
			// Group 25 is unloaded and group 26 reloaded; the new asset's slots give the view and
			// both tables.
			this.sceneAsset = app.loadAsset((byte) 26, false);
			this.view = (FrameReader) this.sceneAsset.getValue(0);
			this.secondTrack = (ScoreTable) this.sceneAsset.getValue(2);
			this.track = (ScoreTable) this.sceneAsset.getValue(3);
			this.secondTrack.rewind();
			GameState.display.sequencer.add(this.secondTrack);
			this.track.rewind();
			GameState.display.sequencer.add(this.track);
			// The track runs from here, and state 4 rewinds it and stops it.
			this.track.stopped = false;
			app.playSound(23, true);
			break;
		case 4:
			// State 4 keeps the view of state 3, so it is hidden above and shown again below.
			app.setMenuListener(true);
			if (this.track != null) {
				this.track.position = 0;
				this.track.stopped = true;
			}
			break;
		default:
			break;
		}

		// Every state, including 1, needs this.view set before this point.
		this.view.setParent(this);
		this.view.setVisible(true);
		this.state = state;
	}

	@Override
	public final void tick(int now, int delta) {
		if (this.sceneAsset != null && this.sceneAsset.isDone()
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
				// The limit is checked before adding delta, so with a delta of 100 elapsed reaches
				// 2700 on the 27th tick and the switch comes on the 28th.
				if (this.elapsed <= 2600) {
					this.elapsed += delta;
					if (this.elapsed >= 1600 && this.track == null) {
						this.track = (ScoreTable) this.sceneAsset.getValue(3);
						this.track.rewind();
						GameState.display.sequencer.add(this.track);
						return;
					}
					break;
				}

				this.setState((byte) 4);
				return;
			case 1:
				if (this.inputPending) {
					this.inputPending = false;
					return;
				}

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
				GameApp app = (GameApp) GameState.display;
				// These run on every tick while the state stays 4.
				app.playSound(1, true);
				app.mapKey(25, 6);
				app.showScreen(-86);
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	public final boolean handleKeyChange(int key, boolean released) {
		// Every release is consumed, but key 6 does not count as input for state 1.
		boolean handled = false;
		if (released) {
			if (key != 6) {
				this.inputPending = true;
			}

			handled = true;
		}

		return handled;
	}

	public final void initScene() {
		if (this.sceneAsset != null && this.sceneAsset.isDone()) {
			this.view = (FrameReader) this.sceneAsset.getValue(0);
			this.detachInput();
			this.view.setParent(this);
			((GameApp) GameState.display).addObserver(this, false);
			((GameApp) GameState.display).setMenuListener(false);
			suppressTick = true;
		}
	}
}
