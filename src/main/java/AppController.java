import java.util.Random;

/**
 * The game model: one instance per game, kept in GameApp.currentGame. Cells hold a gem kind (0 to
 * 6) or -1 for empty, row * 8 + column. GameScreen drives it: the board's pendingEvent, fired
 * when board.time reaches board.duration, calls back into refill, applySwap, completeLevel,
 * endGame and newBoard.
 *
 * Phases: 0 no board yet, 1 the board moves (no input), 2 waiting for a pick, 3 a gem is
 * picked, 5 the level or game is closing, 6 the time is up (GameScreen's tick calls endGame).
 * Board events: 3 the board stands still (back to phase 2), 6 the level bar is full, 8 lines
 * cleared (refill(true) drops gems), 9 gems have fallen (refill(false) looks for new lines),
 * 10 a legal swap slid, 11 a refused swap slid back, 4 the board broke up at the end, 2 the
 * level's board broke up.
 */
public final class AppController
{
public int mode;
public boolean active;
public boolean loadSaved;
public boolean demo;
public boolean gameOver;
public boolean unlocked;
public boolean interrupted;
public boolean ending;
public boolean resumePending;
public boolean highlightMoves;
public int phase;
public int level;
public int score;
public int bestCombo;
// ms of play, the summary's time
public int elapsed;
public int moveCount;
public int chain;
public int[] cells;
public int[] swap;
public int swapState;
// A cell of a possible move, -1 for none
public int hintCell;
// No-move countdown in phase 1: 0 and 1 count hintTimer, 2 is idle
public int hintStage;
public int hintTimer;
// Cursor cell kept while the screen is away, -1 for none
public int cursorCell;
// 0 reverses the cursor keys; 2 and 3 have no hint key
public int layout;
// Cell pitch in pixels, and how much of it the cursor frame leaves out
public int cellSize;
public int boardMargin;
public Random rng;
public Board board;
// The event queued for the board
int pending;
private boolean dealing;
private long since;

public AppController(int mode, boolean active, boolean loadSaved)
{
this.mode = mode;
this.active = active;
this.loadSaved = loadSaved;
this.level = 1;
this.cells = new int[64];
for (int i = 0; i < 64; i++) {
this.cells[i] = -1;
}
this.swap = new int[] { -1, -1 };
this.hintCell = -1;
this.cursorCell = -1;
this.hintStage = 2;
this.layout = 1;
this.cellSize = 26;
this.boardMargin = 3;
this.rng = new Random();
// The first new game of a mode is its tutorial
GameApp app = app();
this.demo = !loadSaved && mode != 3 && app != null && app.options[mode - 1];
}

private static GameApp app()
{
return GameState.display instanceof GameApp ? (GameApp) GameState.display : null;
}

private static GameScreen screen()
{
GameApp app = app();
return app != null && app.current instanceof GameScreen ? (GameScreen) app.current : null;
}

private void message(int action, int param)
{
GameScreen screen = screen();
if (screen != null) {
screen.handleAction(action, this.active, param);
}
}

// The board runs for ms, then GameScreen handles event
private void play(int event, int ms)
{
this.pending = event;
if (this.board != null) {
this.board.pendingEvent = event;
this.board.position = 0;
this.board.duration = ms;
this.board.stopped = false;
}
}

private void show(int i)
{
if (this.board != null && this.board.cells[i] != null) {
this.board.cells[i].setGem(this.cells[i]);
}
}

private void clock()
{
long now = System.currentTimeMillis();
if (this.since != 0) {
this.elapsed += (int) (now - this.since);
}
this.since = now;
}

public final int cellAt(int row, int column)
{
return this.cells[row * 8 + column];
}

public final void setCell(int index, int kind)
{
this.cells[index] = kind;
this.show(index);
// A cell emptied while the player picks is filled at once
if (kind == -1 && (this.phase == 2 || this.phase == 3)) {
this.phase = 1;
this.play(8, 0);
}
}

// Length of the run of the cell's kind through it along step 1 (a row) or 8 (a column)
private int runAt(int index, int step)
{
int kind = this.cells[index];
if (kind == -1) {
return 0;
}
int n = 1;
for (int i = index; (step == 1 ? i % 8 > 0 : i >= 8) && this.cells[i - step] == kind; i -= step) {
n++;
}
for (int i = index; (step == 1 ? i % 8 < 7 : i < 56) && this.cells[i + step] == kind; i += step) {
n++;
}
return n;
}

private boolean lineAt(int index)
{
return this.runAt(index, 1) >= 3 || this.runAt(index, 8) >= 3;
}

private void exchange(int a, int b)
{
int kind = this.cells[a];
this.cells[a] = this.cells[b];
this.cells[b] = kind;
}

/**
 * Looks for a swap of two neighbours that makes a line; hintCell becomes one of its cells, or
 * -1.
 */
public final boolean hasMoves()
{
this.hintCell = -1;
for (int i = 0; i < 64 && this.hintCell == -1; i++) {
for (int step = 1; step <= 8; step += 7) {
int j = i + step;
if ((step == 1 ? i % 8 == 7 : j >= 64) || this.cells[i] == -1 || this.cells[j] == -1) {
continue;
}
this.exchange(i, j);
boolean line = this.lineAt(i) || this.lineAt(j);
this.exchange(i, j);
if (line) {
this.hintCell = i;
break;
}
}
}
return this.hintCell != -1;
}

// Hints are given while the player picks, outside the tutorial
public final boolean hasHint()
{
return !this.demo && (this.phase == 2 || this.phase == 3);
}

/**
 * The hint key, and the bar's alert while the player picks: alert 1 (the bar is full) ends the
 * level, any other alert (the timed bar is empty) ends the game. Without an alert the hint cell
 * is shown.
 */
public final void requestHint()
{
if (this.phase != 2 && this.phase != 3) {
return;
}
GameApp app = app();
int alert = app != null && app.progress != null ? app.progress.alertLevel : 0;
if (alert != 0 && this.active && !this.demo) {
this.barAlert(alert);
return;
}
if (this.hasHint() && this.hasMoves() && this.board != null) {
this.board.showHint(this.hintCell);
}
}

void barAlert(int alert)
{
this.unselect();
if (alert == 1) {
this.ending = true;
this.phase = 1;
this.message(19, -1);
this.play(6, 0);
} else {
this.phase = 6;
}
}

private void unselect()
{
if (this.board != null) {
this.board.deselect();
}
}

// The select key picks the gem under the cursor, or puts the picked one back
public final void select(int row, int column)
{
int index = row * 8 + column;
if (this.phase == 2 && this.cells[index] != -1) {
this.phase = 3;
if (this.board != null) {
this.board.select(index);
}
} else if (this.phase == 3) {
this.phase = 2;
this.unselect();
}
}

/**
 * Tries the swap of swap[0] and swap[1]. A swap that makes a line slides (event 10, then
 * applySwap); any other slides there and back (event 11) and is refused.
 */
public final boolean trySwap()
{
if (this.phase != 3) {
return false;
}
int a = this.swap[0];
int b = this.swap[1];
this.unselect();
this.phase = 1;
this.exchange(a, b);
boolean line = this.lineAt(a) || this.lineAt(b);
this.exchange(a, b);
// Each gem slides towards the other's cell
if (this.board != null) {
this.board.cells[a].addSlide(b % 8 - a % 8, b / 8 - a / 8, 0);
this.board.cells[b].addSlide(a % 8 - b % 8, a / 8 - b / 8, 0);
this.board.slideCells();
}
if (!line) {
this.play(11, 600);
return false;
}
this.play(10, 300);
return true;
}

public final void applySwap()
{
this.exchange(this.swap[0], this.swap[1]);
this.show(this.swap[0]);
this.show(this.swap[1]);
this.moveCount++;
this.chain = 0;
if (this.clearLines()) {
this.play(8, 300);
} else {
this.settled();
}
}

public final int bonusFor(int length, int chain)
{
return 10 * (length - 2) * chain * this.level;
}

public final void addScore(int points)
{
this.score += points;
this.message(15, -1);
}

// Clears every line of three or more and scores it; false when there is none
private boolean clearLines()
{
boolean[] hit = new boolean[64];
boolean found = false;
for (int i = 0; i < 64; i++) {
for (int step = 1; step <= 8; step += 7) {
int n = this.runAt(i, step);
// Each line is counted from its first cell
boolean first = (step == 1 ? i % 8 == 0 : i < 8) || this.cells[i - step] != this.cells[i];
if (n < 3 || !first) {
continue;
}
if (!found) {
this.chain++;
found = true;
}
for (int k = 0; k < n; k++) {
hit[i + k * step] = true;
}
int points = this.bonusFor(n, this.chain);
this.addScore(points);
int middle = i + n / 2 * step;
if (this.board != null) {
this.board.addScore(middle % 8, middle / 8, points);
}
GameApp app = app();
if (app != null && app.progress != null && this.mode != 3) {
app.progress.addPoints(points, true, this.chain);
}
}
}
if (!found) {
return false;
}
for (int i = 0; i < 64; i++) {
if (hit[i]) {
this.cells[i] = -1;
this.show(i);
}
}
if (this.chain > this.bestCombo) {
this.bestCombo = this.chain;
}
if (this.chain >= 2) {
this.message(this.chain > 5 ? 4 : this.chain - 1, -1);
}
return true;
}

// Gems drop into the gaps and new ones fill each column from the top; returns the ms it takes
private int fall()
{
int end = 0;
for (int c = 0; c < 8; c++) {
int dest = 7;
int slot = 0;
for (int r = 7; r >= 0; r--) {
int kind = this.cells[r * 8 + c];
if (kind == -1) {
continue;
}
if (dest != r) {
this.cells[dest * 8 + c] = kind;
this.cells[r * 8 + c] = -1;
end = this.drop(dest * 8 + c, dest - r, slot++, false, end);
}
dest--;
}
for (int r = dest; r >= 0; r--) {
this.cells[r * 8 + c] = this.rng.nextInt(7);
end = this.drop(r * 8 + c, dest + 1, dest - r, true, end);
}
}
for (int i = 0; i < 64; i++) {
this.show(i);
}
return end;
}

// One gem's fall of distance rows onto the cell; the later of its end and end
private int drop(int index, int distance, int slot, boolean fromTop, int end)
{
int ms = this.board != null && this.board.cells[index] != null ? this.board.fall(index, index % 8, distance, slot, fromTop) : 150 * distance;
return ms > end ? ms : end;
}

/**
 * After a clear (true) the gems fall and refill, and event 9 follows; once they have fallen
 * (false) new lines clear again as the next step of the chain, or the board comes to rest.
 */
public final void refill(boolean drop)
{
if (drop) {
this.play(9, this.fall());
} else if (this.clearLines()) {
this.play(8, 300);
} else {
this.settled();
}
}

// The board is still: back to the player, or the no-move countdown that ends the game
private void settled()
{
this.swapState = 0;
this.phase = 1;
if (this.hasMoves()) {
this.play(3, 0);
} else {
this.hintStage = 0;
this.hintTimer = 0;
this.play(0, 0);
}
}

// Clears and refills at once, without the board's effects, until no line is left
public final void settle()
{
Board effects = this.board;
this.board = null;
if (this.swap[0] != -1 && this.swap[1] != -1 && this.swap[0] != this.swap[1]) {
this.exchange(this.swap[0], this.swap[1]);
this.moveCount++;
this.chain = 0;
}
this.swap[0] = -1;
this.swap[1] = -1;
do {
this.fall();
} while (this.clearLines());
this.board = effects;
for (int i = 0; i < 64; i++) {
this.show(i);
}
}

/**
 * Deals a board with no line and at least one move. The tutorial's scripted move (row 3 column
 * 0 up) makes a line of row 2.
 */
public final void newBoard()
{
do {
for (int i = 0; i < 64; i++) {
int kind;
do {
kind = this.rng.nextInt(7);
} while (i % 8 >= 2 && this.cells[i - 1] == kind && this.cells[i - 2] == kind || i >= 16 && this.cells[i - 8] == kind && this.cells[i - 16] == kind);
this.cells[i] = kind;
}
if (this.demo) {
this.cells[17] = this.cells[24];
this.cells[18] = this.cells[24];
}
this.hintCell = -1;
} while (!this.hasMoves() || this.demo && (this.cells[16] == this.cells[24] || this.hasLine()));
this.swap[0] = -1;
this.swap[1] = -1;
this.chain = 0;
this.hintStage = 2;
this.phase = 1;
this.dealing = true;
this.message(19, -1);
int end = 0;
for (int i = 0; i < 64; i++) {
this.show(i);
// The bottom row lands first
end = this.drop(i, 8, 7 - i / 8, true, end);
}
this.play(3, end);
}

private boolean hasLine()
{
for (int i = 0; i < 64; i++) {
if (this.lineAt(i)) {
return true;
}
}
return false;
}

/**
 * Event 6: the level is over. Outside a finished game the level goes up and "Level NN" shows;
 * when it closes, GameScreen breaks the board up and adds the level bonus.
 */
public final void completeLevel()
{
this.clock();
if (this.gameOver) {
return;
}
this.level++;
GameApp app = app();
if (app != null && app.progress != null) {
app.progress.setup(this.mode, this.level);
}
this.message(6, 2);
}

/**
 * The game is over. In phase 6 (the time is up) the message shows and the board breaks up
 * (event 4); after a board with no move has broken up, the summary follows.
 */
public final void endGame()
{
this.clock();
this.gameOver = true;
this.hintStage = 2;
if (this.phase == 6) {
this.phase = 1;
// The board waits (event 0) while the message shows, so no earlier event takes the game back
this.play(0, 0);
// Action 5 shows text 35 ("Time up"); group 15 keeps no text at 30 + 9 (39 is the break-up path)
this.message(5, 4);
} else {
this.phase = 5;
this.message(16, -1);
}
GameApp app = app();
if (app != null) {
app.saveGame();
}
}

// A new game of the same mode from level 1
public final void restart()
{
this.level = 1;
this.score = 0;
this.moveCount = 0;
this.elapsed = 0;
this.chain = 0;
this.bestCombo = 0;
this.gameOver = false;
this.ending = false;
this.since = 0;
this.clock();
this.newBoard();
}

/**
 * Called when the game screen starts: a new game deals, a saved or interrupted one gets its
 * board back.
 */
public final void begin()
{
boolean back = this.interrupted;
this.interrupted = false;
this.since = 0;
this.clock();
for (int i = 0; i < 64; i++) {
this.show(i);
}
if (this.phase == 0 || this.phase == 1 && this.ending || this.phase == 5 && !this.gameOver) {
this.ending = false;
this.newBoard();
} else if (this.phase == 2 || this.phase == 3 || this.phase == 8 || this.phase == 1 && (back || !this.dealing) && this.hintStage == 2) {
this.settle();
this.settled();
}
}

public final void resume()
{
this.clock();
if (this.phase == 2 || this.phase == 3) {
this.dealing = false;
this.hasMoves();
}
if (this.board != null && this.board.position < this.board.duration) {
this.board.stopped = false;
}
}

public final boolean isBusy()
{
return this.phase == 1 || this.swapState != 0;
}

public final void playSound(int id, boolean enable)
{
GameApp app = app();
if (app != null) {
app.playSound(id, enable);
}
}

public final void stopAll()
{
this.clock();
this.since = 0;
if (this.board != null) {
this.board.stop();
}
}

public final void dispose()
{
this.stopAll();
this.board = null;
}
}
