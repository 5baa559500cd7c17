/*
 * Runs visual effects over an 8 by 8 board of 64 cells, each driven by a MoveController, plus a
 * ring of 21 floating number labels. Each effect (wave, drop, slide, hint, one-cell move, number
 * entries) has its own list from createLists; those lists are used by every effect method, so
 * createLists has to run first. A cell joins an effect when tryUpdate with that effect's code and
 * frames succeeds, and is then attached to the effect's list. Starting an effect clears the list's
 * active flag. Ending one sets position 0 and active true, and this list is reactivated only when
 * hasActiveWork finds nothing left. onInput counts down the move, wave and label timers, and
 * dispose takes everything apart.
 */
package unnamed;

public final class GameMenu extends UpdatableList
{
	/**
	 * Indexed row * 8 + column, as startWave computes.
	 */
	public MoveController[] cells;
	public Slot[] entryLabels;
	public Track[] entryTracks;
	public Track[] hintTracks;
	public Icon[] hintIcons;

	public Timeline entryList;
	public Timeline waveList;
	public Timeline hintList;
	public UpdatableList moveList;
	public Timeline dropList;
	public Timeline slideList;

	public Track selector;
	public Track cursor;
	public Painter renderer;
	public Menu menuPopup;
	public Menu pendingMenu;
	public short[] scratch;
	public short[] selectionBuffer;
	public short[] waveFrames;
	public short[] moveFrames;
	public short[] pathBuffer;
	public Dialog dialog;

	public short[][] slideFrames;

	public short[][] dropFrames;
	public short[][] rowSnapshot;
	public short[][][] delayedDropFrames;

	public int cellWidth;
	public int entryOffsetY;
	public int entryOffsetX;
	/**
	 * movingIndex, hoveredIndex and activeCell use -1 for none, and hasActiveWork reads
	 * movingIndex and hoveredIndex.
	 */
	public int movingIndex;
	public int hoveredIndex;
	public int activeCell;
	public int dropEnd;
	public int hopHeight;
	public int waveTimeLeft;
	public boolean waveRunning;
	/**
	 * Reset to 999 by each addEntry, so the labels stay until no entry has been added for that
	 * much elapsed time.
	 */
	public int hideTimer;
	public int moveTimer;
	public int pendingCount;
	// 4 while the board's cells move
	public int status;

	/**
	 * Cells with both pending and stepCount at 0 are skipped. Every other cell gets slide code 8
	 * with the frames for its direction.
	 */
	public final void startSlides()
	{
		int i = 0;
		int direction;
		while (i < 64)
		{
			int pending = this.cells[i].pending;
			int steps = this.cells[i].stepCount;

			if ((pending == 0) && (steps == 0))
			{
				i++;
				continue;
			}
			// Pick one of eight directions from the two movement components.
			direction = -1;
			// steps leads when its magnitude is larger: 1 if negative, 6 if positive. Equal
			// magnitudes give a diagonal: 0 or 2 for negative steps, 5 or 7 for positive, chosen
			// by the sign of pending. Steps -3 with pending 3 gives 2.
			if (steps < 0) {
				if ((steps < 0 ? -steps : steps) > (pending < 0 ? -pending : pending)) {
					direction = 1;
				} else {
					int absDiff = pending < 0 ? -pending : pending;
					if ((steps < 0 ? -steps : steps) == absDiff) {
						if (pending < 0) {
							direction = 0;
						} else {
							direction = 2;
						}
					}
				}
			} else if (steps > 0) {
				if ((steps < 0 ? -steps : steps) > (pending < 0 ? -pending : pending)) {
					direction = 6;
				} else {
					int absDiff = pending < 0 ? -pending : pending;
					if ((steps < 0 ? -steps : steps) == absDiff) {
						if (pending < 0) {
							direction = 5;
						} else {
							direction = 7;
						}
					}
				}
			}

			// Reached when steps is 0 or pending has the larger magnitude. Steps 0 with pending -2
			// gives 3, and any pending of 0 or more gives 4.
			if (direction == -1) {
				if (pending < 0)
					direction = 3;
				else
					direction = 4;
			}

			if (this.cells[i].tryUpdate(8, this.slideFrames[direction], null)) {
				this.cells[i].attach(this.slideList);
			}
			i++;
		}
		this.slideList.active = false;
	}

	private void finishWave()
	{
		// Does nothing when no wave is running, so resetAll, dispose and command 0 can call it
		// freely.
		if (this.waveRunning) {
			this.waveRunning = false;
			this.waveList.position = 0;
			this.waveList.active = true;
			// This runs only after waveRunning is cleared, so the list is reactivated only when
			// no hover, move or entries remain.
			if (!hasActiveWork()) {
				position = 0;
				active = true;
			}
		}
	}

	private boolean hasActiveWork()
	{
		if ((this.hoveredIndex != -1) || (this.movingIndex != -1) || (this.waveRunning) || (this.pendingCount != 0))
		{
			return true;
		}
		return false;
	}

	public GameMenu()
	{
		this.entryTracks = new Track[21];

		this.entryLabels = new Slot[21];
		this.slideFrames = new short[8][];

		this.dropFrames = null;
		this.delayedDropFrames = null;
		this.rowSnapshot = new short[8][];

		this.cells = new MoveController[64];

		this.entryOffsetY = -1;
		this.entryOffsetX = -1;
		this.movingIndex = -1;
		this.activeCell = -1;
		this.cellWidth = -1;
		this.hopHeight = -1;
		this.hoveredIndex = -1;

		this.delayedDropFrames = new short[8][8][];
		this.dropFrames = new short[8][];
		this.hintTracks = new Track[64];
		this.hintIcons = new Icon[64];
	}

	public final void addEntry(int column, int row, int value)
	{
		if ((((GameApp)GameState.stage).state.paused) || (((GameApp)GameState.stage).state.ended))
			return;
		// The 21 entries form a ring. The oldest entry's track is taken out of entryList before its
		// entry is reused.
		if (this.pendingCount >= 21)
			this.pendingCount = 0;
		// Reusing a slot drops its old track first, so entryList never holds the same track twice.
		if (this.entryList.contains(this.entryTracks[this.pendingCount]))
			this.entryList.remove(this.entryTracks[this.pendingCount]);
		this.entryLabels[this.pendingCount].setText(new ByteBuffer(value));
		// Both axes step by cellWidth. With cellWidth 25 and offsets 10 and 40, column 2, row 3
		// lands at (60, 115).
		this.entryLabels[this.pendingCount].setPosition(
				((short)(column * this.cellWidth + this.entryOffsetX)),
				((short)(row * this.cellWidth + this.entryOffsetY)));
		this.entryTracks[this.pendingCount].setEnabled(true);
		this.entryTracks[this.pendingCount].setEnabled(false);
		this.entryList.addItem(
				this.entryTracks[this.pendingCount],
				this.entryList.position,
				999);
		this.entryList.active = false;
		active = false;
		this.entryLabels[this.pendingCount].setVisible(true);
		// pendingCount is both the next slot and the count of live labels until it wraps at 21.
		this.pendingCount++;
		this.hideTimer = 999;
	}

	public final void beginMove(int index)
	{
		// If the cell refuses move code 1, nothing changes and movingIndex keeps its earlier
		// value.
		if (this.cells[index].tryUpdate(1, null, this.moveFrames)) {
			this.cells[index].attach(this.moveList);
			// The selector renderer sits 4 units right of and 4 units above the cell's owner.
			this.renderer.setPosition((short)(this.cells[index].owner.left + 4),
					(short)(this.cells[index].owner.top - 4));
			this.selector.setEnabled(true);
			this.selector.setEnabled(false);
			this.renderer.setVisible(true);
			this.moveList.active = false;
			this.movingIndex = index;
			active = false;
		}
	}

	public final void scroll(int amount)
	{
		// Positive values magnify, negative values shrink (16.16 fixed point).
		if (amount > 0)
			setScale(amount << 16);
		else
			setScale(65536 / (-amount));
	}

	public final void cancelMove()
	{
		if (this.movingIndex != -1) {
			// Zeroing moveTimer here gives the next beginMove a full 3132 before onInput times it
			// out.
			this.moveTimer = 0;
			this.renderer.setVisible(false);
			this.cells[this.movingIndex].reset();
			this.movingIndex = -1;
			this.moveList.position = 0;
			this.moveList.active = true;
			if (!hasActiveWork()) {
				position = 0;
				active = true;
			}
		}
	}

	public final void cancelSelect() {
		if (this.activeCell != -1) {
			this.cells[this.activeCell].reset();
			this.activeCell = -1;
			this.hoveredIndex = -1;
			position = 0;
			active = true;
			// hoveredIndex is cleared first, so only a move, a wave or entries can keep the list
			// inactive.
			if (hasActiveWork())
				active = false;
		}
	}

	public final void removeCell(int index)
	{
		// A cell that is moving or selected is released through the matching cancel, so its index
		// fields and lists are cleared too.
		if (this.movingIndex == index)
			cancelMove();
		if (this.activeCell == index)
			cancelSelect();
		this.cells[index].reset();
	}

	public final void resetAll()
	{
		// The cancels and finishWave run first so their own bookkeeping happens before every list
		// is forced back to position 0.
		cancelMove();
		cancelSelect();
		finishWave();
		this.dropList.position = 0;
		this.dropList.active = true;
		this.hintList.position = 0;
		this.hintList.active = true;
		this.slideList.position = 0;
		this.slideList.active = true;
		this.waveList.position = 0;
		this.waveList.active = true;
		// A dialog's two menus are removed from waveList before the dialog is released. onCommand
		// does the same for commands 3, 4, 5 and 7.
		if (this.dialog != null) {
			this.waveList.remove(this.menuPopup);
			this.waveList.remove(this.pendingMenu);
			this.dialog.release();
			this.dialog = null;
			this.menuPopup = null;
			this.pendingMenu = null;
		}
		int i = 0;
		while (i < 64) {
			this.cells[i].reset();
			i++;
		}
		this.hoveredIndex = -1;
		this.dropEnd = 0;
		position = 0;
		active = true;
	}

	public final void startDrop(int index, int column, int level, int slot, boolean nested)
	{
		int start;
		int end;
		short[] frames;

		// level must be 1 to 8 and column 0 to 7 to index the frame tables. Plain: column 2, slot
		// 1, level 3 gives start 136 + 67 = 203, end 450 + 203 = 653 and dropFrames[2]. Nested,
		// same values: start 231 + 67 = 298, end 450 + 200 + 204 + 298 + 60 = 1212 and
		// delayedDropFrames[2][2].
		if (nested) {
			start = 231 + slot * 67;
			end = level * 150 + (200 + (column + 1) * 68 + start + 60);
			frames = this.delayedDropFrames[(level - 1)][column];
		} else {
			start = 0 + column * 68 + slot * 67;
			end = level * 150 + start;
			frames = this.dropFrames[(level - 1)];
		}

		// The result of tryUpdate is not checked, so the cell is attached to dropList even if it
		// refuses drop code 9.
		this.cells[index].tryUpdate(9, frames, null);
		// startLimit is only ever lowered and dropEnd only ever raised.
		if (start < this.cells[index].startLimit)
			this.cells[index].startLimit = start;
		if (end > this.dropEnd)
			this.dropEnd = end;
		this.cells[index].attach(this.dropList);
	}

	public final void startWave()
	{
		int offset = 0;
		int rowOffset = 0;

		// A wave still running is finished before the new one starts.
		if (this.waveRunning)
			finishWave();

		int row = 0;
		while (row < 8) {
			offset = rowOffset;
			int column = 0;
			while (true) {
				if (column >= 8) {
					break;
				}
				int index = row * 8 + column;
				// Each cell's start is (row + column) * 25, so the wave spreads diagonally from
				// the top-left; row 2, column 3 gets 125. startLimit is only ever lowered.
				if (this.cells[index].tryUpdate(0, null, this.waveFrames)) {
					if (offset < this.cells[index].startLimit) {
						this.cells[index].startLimit = offset;
					}
					this.cells[index].attach(this.waveList);
				}
				offset += 25;
				column++;
			}
			rowOffset += 25;
			row++;
		}
		// After the last cell, offset is 375, so waveTimeLeft becomes 600. onInput counts it down to
		// finishWave.
		this.waveTimeLeft = (offset + 250 - 25);
		this.waveRunning = true;
		this.waveList.active = false;
		active = false;
	}

	/**
	 * command is compared with each cell's effect code, as in tryUpdate: 0 wave, 1 move, 8 slide,
	 * 9 drop. Commands 0, 1 and 2 end through their own methods and return early. Every other
	 * command resets the cells running it and clears hoveredIndex and dropEnd.
	 */
	public final void onCommand(int command)
	{
		if (command == 2) {
			cancelSelect();
			return;
		}
		if (command == 1) {
			cancelMove();
			return;
		}
		if ((command == 9) || (command == 10)) {
			this.dropList.position = 0;
			this.dropList.active = true;
			this.hintList.position = 0;
			this.hintList.active = true;
			this.slideList.position = 0;
			this.slideList.active = true;
		} else {
			if (command == 0) {
				finishWave();
				return;
			}
			if ((command == 7) || (command == 4) || (command == 5) ||
					(command == 3)) {
				this.waveList.position = 0;
				this.waveList.active = true;
				if (this.dialog != null) {
					this.waveList.remove(this.menuPopup);
					this.waveList.remove(this.pendingMenu);
					this.dialog.release();
					this.dialog = null;
					this.menuPopup = null;
					this.pendingMenu = null;
				}
			}
		}

		position = 0;
		active = true;
		int idx = 0;
		while (idx < 64) {
			if (this.cells[idx].currentIndex == command)
				this.cells[idx].reset();
			// Commands 9 and 10 also drop every hint and reset slide cells (code 8), matching the
			// slide and hint lists stopped above.
			if ((command == 9) || (command == 10)) {
				this.hintList.remove(this.hintTracks[idx]);
				this.hintIcons[idx].setVisible(false);
				if (this.cells[idx].currentIndex == 8)
					this.cells[idx].reset();
			}
			idx++;
		}
		this.hoveredIndex = -1;
		this.dropEnd = 0;
		if (hasActiveWork())
			active = false;
	}

	/**
	 * The cancels and finishWave run while the lists still exist. After that, each cell, label and
	 * icon is unhooked from its container and every reference is set to null.
	 */
	public final void dispose() {
		cancelMove();
		cancelSelect();
		finishWave();

		((GameApp)GameState.stage).detach(this, true);

		int i = 0;
		while (i < 64) {
			if (this.cells[i] != null) {
				this.cells[i].reset();
				MoveController cell = this.cells[i];
				cell.owner.setContainer((Container)null);
				cell.owner = null;
				cell.frameTrack = null;
				cell.moveTrack = null;
				this.cells[i] = null;
			}
			if (this.hintIcons[i] != null) {
				this.hintIcons[i].setContainer((Container)null);
				this.hintIcons[i] = null;
				this.hintList.remove(this.hintTracks[i]);
				this.hintTracks[i] = null;
			}
			i++;
		}

		if (this.dropFrames != null) {
			for (int row = 0; row < 8; row++) {
				this.dropFrames[row] = null;
			}
			this.dropFrames = null;
		}

		if (this.entryList != null) {
			remove(this.entryList);
			int p = 0;
			while (p < 21) {
				if (this.entryLabels[p] != null) {
					this.entryLabels[p].setContainer((Container)null);
					this.entryLabels[p] = null;
					this.entryList.remove(this.entryTracks[p]);
					this.entryTracks[p] = null;
				}
				p++;
			}
			this.entryList = null;
		}

		if (this.delayedDropFrames != null) {
			for (int row = 0; row < 8; row++) {
				for (int column = 0; column < 8; column++) {
					this.delayedDropFrames[row][column] = null;
				}
			}
			for (int row = 0; row < 8; row++) {
				this.delayedDropFrames[row] = null;
			}
			this.delayedDropFrames = null;
		}

		int row = 0;
		while (row < 8) {
			this.rowSnapshot[row] = null;
			row++;
		}

		this.selectionBuffer = null;

		if (this.moveList != null) {
			remove(this.moveList);
			this.moveList = null;
		}

		this.moveFrames = null;
		this.selector = null;
		this.cursor = null;
		this.renderer = null;

		if (this.dropList != null) {
			remove(this.dropList);
			this.dropList = null;
		}

		if (this.hintList != null) {
			remove(this.hintList);
			this.hintList = null;
		}

		if (this.waveList != null) {
			remove(this.waveList);
			this.waveList = null;
		}

		if (this.slideList != null) {
			remove(this.slideList);
			this.slideList = null;
		}

		this.waveFrames = null;
		this.scratch = null;
		this.pathBuffer = null;

		if (this.dialog != null) {
			this.dialog.release();
			this.dialog = null;
		}
	}

	@Override
	public final void onInput(int time, int elapsed) {
		super.onInput(time, elapsed);

		if (this.movingIndex != -1) {
			this.moveTimer += elapsed;
			// A move ends by itself once its elapsed time reaches 3132.
			if (this.moveTimer >= 3132) {
				cancelMove();
			}
		}

		if (this.waveRunning) {
			this.waveTimeLeft -= elapsed;
			if (this.waveTimeLeft <= 0) {
				finishWave();
			}
		}

		if (this.pendingCount > 0) {
			this.hideTimer -= elapsed;
			if (this.hideTimer <= 0)
				clearEntries();
		}
	}

	public final void clearEntries()
	{
		// Zeroing the count makes the next addEntry write slot 0, and it stops the hideTimer
		// countdown in onInput.
		this.pendingCount = 0;
		int i = 0;
		while (i < 21) {
			// Only labels whose track is still in entryList get hidden.
			if (this.entryList.contains(this.entryTracks[i])) {
				this.entryList.remove(this.entryTracks[i]);
				this.entryLabels[i].setVisible(false);
			}
			i++;
		}
		this.entryList.position = 0;
		this.entryList.active = true;
		if (!hasActiveWork()) {
			position = 0;
			active = true;
		}
	}

	// Makes the effect lists, each with room for its cells, and runs the board every frame
	public final void createLists()
	{
		// The selector and cursor are added as they are at this moment, so they should be assigned
		// before this call.
		this.moveList = new UpdatableList();
		this.moveList.add(this.selector);
		this.moveList.add(this.cursor);
		add(this.moveList);
		this.waveList = newTimeline(64);
		this.dropList = newTimeline(64);
		this.slideList = newTimeline(64);
		this.hintList = newTimeline(64);
		// Sized 21, the same as the entry ring.
		this.entryList = newTimeline(21);
		position = 0;
		active = true;
		((GameApp)GameState.stage).attach(this, true);
	}

	private Timeline newTimeline(int size)
	{
		Timeline list = new Timeline();
		list.items.setSize(size);
		// Two shorts of bounds per item.
		list.bounds = new short[size * 2];
		list.active = true;
		add(list);
		return list;
	}

	// Marks the gem of a possible move until the board next changes
	public final void showHint(int index)
	{
		GameApp app = (GameApp)GameState.stage;
		app.state.hintCount++;
		// The marker's frames, group 15's value 34
		this.hintIcons[index].source = (AnimationFrames)app.loadResource((byte)15, true).getValue(34);
		this.hintIcons[index].setVisible(true);
		// The contains check keeps a repeated hint for the same cell from adding its track twice,
		// but hintCount still grows on each call. Hints use 32767 where entries use 999, and stay
		// until command 9 or 10 removes them.
		if (!this.hintList.contains(this.hintTracks[index]))
			this.hintList.addItem(this.hintTracks[index], this.hintList.position, 32767);
		this.hintList.active = false;
		active = false;
	}
}
