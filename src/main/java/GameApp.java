/*
 * Acts as the application's display. The constructor restores saved settings and high scores, sets
 * up sounds and sparkles, and opens the first screen. showScreen turns numeric codes into screens,
 * language switches, game starts and exits. loadAsset and unloadAsset keep a 31-slot cache of
 * ObjectReader assets, and a composite asset's parents are loaded before the asset itself. Store 0
 * holds settings and stores 1 and 2 hold games, written in fixed byte layouts that must match the
 * order in which the constructor and showScreen read them. tickListeners passes frame times to two
 * listener lists and smooths long frames for one of them.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class GameApp extends Display
{
public ObjectTemplate assets;
public GameProgress progress;
public ByteString[] playerSlots;
/**
 * Frame time banked by tickListeners from long frames and paid out 50 at a time; resetScreen
 * empties it.
 */
public int carryOver;
public ScoreTable smoothedListeners;
public boolean storesFound;
public boolean soundOn;
public ObjectReader[] loaded;
/**
 * saveAll writes the game only while this is set; nothing shown here clears it.
 */
public boolean gameDirty;
/**
 * Gates saveSettings; setLanguage, createRecords and game starts in showScreen set it, and a
 * successful saveSettings clears it.
 */
public boolean settingsDirty;
public int selection;
/**
 * Starts at 1, which setLanguage rejects; restoreLanguage turns 1 or 2 into 6.
 */
public short language;
/**
 * Set by resetHighScores and persisted as one byte by saveSettings.
 */
public boolean tableReset;
public boolean active;
public boolean paused;
/**
 * Display clock position at which the music locked playback; playSound compares it with the lock
 * span of 20000.
 */
public int lastSoundTime;
/**
 * Two flags. isOptionOn counts them from 1 and setOption from 0.
 */
public boolean[] options;
public boolean soundLocked;
/**
 * Set by showScreen when the pushed screen has the same sceneId as the one it covers.
 */
public boolean sameScreen;
/**
 * -1 until a game starts, then the number of the store the game uses; it is saved with the
 * settings.
 */
public int gameMode;
public AppController currentGame;
public AudioChannel soundPlayer;
/**
 * Indexed by the id passed to playSound; slots never filled stay null, and playSound then returns
 * false.
 */
public Container[] sounds = new Container[30];
public ScoreTable rawListeners;
public boolean vibrationOn;
public BoardState sparkles;
/**
 * Ten scores, paired by index with playerSlots.
 */
public int[] scoreTable;
public Layer curtain;

public GameApp()
{
// Each of the ten slots gets its own ByteString, so assignFrom on one slot never changes another.
this.options = new boolean[2];
this.scoreTable = new int[10];
ByteString[] slots = new ByteString[10];
for (int i = 0; i < 10; i++) {
slots[i] = new ByteString();
}
this.playerSlots = slots;
this.loaded = new ObjectReader[31];
this.soundOn = true;
this.vibrationOn = true;
this.storesFound = true;
this.gameMode = -1;
this.selection = -1;
this.tableReset = true;
this.assets = new ObjectTemplate(new ByteString(ByteHelper.stringToBytes("game").bytes));
this.language = 1;
for (int i = 0; i < 2; i++) {
this.options[i] = true;
}
this.mapKey(5, 24);
this.smoothedListeners = new ScoreTable();
this.rawListeners = new ScoreTable();
this.initialize();
// Asset 7 is loaded at once, because setMenuListener reads its first value.
this.loadAsset((byte)7, false);
// These defaults stay only if valid saved settings are not found below.
this.resetHighScores();
this.sparkles = new BoardState();
BoardState sparkles = this.sparkles;
ObjectReader boardAsset = ((GameApp)GameState.display).loadAsset((byte)9, false);
for (int i = 0; i < 2; i++) {
// The board's two layers come from the first two values of asset 9.
sparkles.layers[i] = (Renderer)boardAsset.getValue(i);
}
sparkles.init();
// all three record stores must already exist, otherwise they are created with defaults
boolean storesExist = true;
// Passing false to openRecordStore makes it throw for a missing store instead of creating one, so
// one missing store out of the three is enough to rebuild all of them.
for (int n = 0; n < 3; n++) {
ByteString storeName = GameState.recordStore((byte)n);
RecordStore store = null;
boolean opened = true;
try {
store = RecordStore.openRecordStore(GameState.bytesToString(storeName, 0, GameState.lengthOf(storeName.bytes)), false);
}
catch (Throwable throwable) {
opened = false;
}
try {
// Closing is attempted even after an open failure; a close failure also counts as a missing store.
if (store != null) {
store.closeRecordStore();
}
}
catch (Throwable throwable) {
opened = false;
}
if (!opened) {
storesExist = false;
break;
}
}
if (!storesExist) {
this.createRecords();
this.storesFound = false;
}
int seed = (int)System.currentTimeMillis();
GameState.seed = seed;
Session session = GameState.session();
if (!session.started) {
session.started = true;
}
if (this.storesFound) {
// Reader is given 0 where records are read and 1 where they are written.
Reader settings = new Reader(GameState.recordStore((byte)0), (byte)0);
boolean valid = false;
if (settings.exists) {
// Saved records are accepted only on the same device. The first int must equal the DeviceID
// property, or -1 when that property reads "NULL", which mirrors what saveSettings writes.
boolean sameDevice = !GameState.readAppProperty(ByteHelper.stringToBytes("DeviceID")).contentEquals(ByteHelper.stringToBytes("NULL")) ? settings.readInt() == GameState.readAppProperty(ByteHelper.stringToBytes("DeviceID")).toInt() : settings.readInt() == -1;
// The byte 2 is the format marker written by saveSettings; any other value discards the record.
valid = sameDevice && settings.readByte() == 2;
if (valid) {
this.soundOn = settings.readByte() == 1;
this.vibrationOn = settings.readByte() == 1;
for (int n = 0; n < 2; n++) {
this.options[n] = settings.readByte() == 1;
}
// A stored language that setLanguage rejects leaves language at its current value.
this.setLanguage((short)settings.readByte());
for (int n = 0; n < 10; n++) {
this.scoreTable[n] = settings.readInt();
ByteString name = this.playerSlots[n];
short length = settings.readShort();
// One byte more than the stored length, so the copied name is followed by a 0 byte.
byte[] nameBytes = new byte[length + 1];
if (length != 0) {
// The name bytes are copied straight out of the reader's buffer, so pos has to be moved past them
// by hand.
System.arraycopy(settings.data, settings.pos, nameBytes, 0, length);
settings.pos += length;
}
nameBytes[length] = 0;
name.assignFrom(new ByteString(nameBytes));
}
this.tableReset = settings.readByte() == 1;
this.gameMode = settings.readByte();
}
}
settings.close();
if (!valid) {
// A record that is missing, written on another device, or in another format is replaced by fresh
// defaults.
this.createRecords();
}
}
this.soundPlayer = GameState.session().channels[0];
for (int n = 0; n < this.sounds.length; n++) {
this.sounds[n] = null;
}
ObjectReader soundBank = this.loadAsset((byte)28, false);
// Slot 1 is the music that playSound uses to lock playback; it comes from asset 28, while the
// other sounds come from asset 27.
this.sounds[1] = (Container)soundBank.getValue(0);
ObjectReader effectBank = this.loadAsset((byte)27, false);
this.sounds[0] = (Container)effectBank.getValue(1);
this.sounds[2] = (Container)effectBank.getValue(0);
this.sounds[4] = (Container)effectBank.getValue(8);
this.sounds[6] = (Container)effectBank.getValue(1);
this.sounds[7] = (Container)effectBank.getValue(2);
this.sounds[8] = (Container)effectBank.getValue(3);
this.sounds[9] = (Container)effectBank.getValue(4);
this.sounds[10] = (Container)effectBank.getValue(5);
this.sounds[12] = (Container)effectBank.getValue(6);
this.sounds[25] = (Container)effectBank.getValue(10);
this.sounds[26] = (Container)effectBank.getValue(10);
this.sounds[27] = (Container)effectBank.getValue(9);
this.sounds[28] = (Container)effectBank.getValue(7);
// Screen 20 is shown when the start language is not one that setLanguage accepts.
if (!this.setLanguage(GameState.startLanguage())) {
this.showScreen(20);
} else {
this.showScreen(-1);
}
// progress is null until this point, so nothing earlier in the constructor may reach saveGame.
this.progress = new GameProgress();
}

/**
 * Each dispatch(24) must remove the current screen, or this loop never ends. One still getting
 * ticks is closed first (-122).
 */
private void closeScreens()
{
while (this.current != null) {
if (this.rawListeners.contains(this.current)) {
this.current.dispatch(this.current, -122, 0);
}
ByteHelper.popScreen(24);
}
}

/**
 * Sets settingsDirty so that saveSettings writes the current values. Both game stores get the saveGame
 * layout: a first byte of 1 marks the game as over. Then come 71 zero bytes (the 7 other header
 * bytes plus 64 grid cells, so 1 + 71 = 72), four zero ints, alertLevel 0, bonusCount 2 and
 * three zero shorts.
 */
private void createRecords()
{
this.settingsDirty = true;
this.saveSettings();
Reader timedGame = new Reader(GameState.recordStore((byte)2), (byte)1);
Reader normalGame = new Reader(GameState.recordStore((byte)1), (byte)1);
timedGame.buffer[0] = 1;
timedGame.write(timedGame.buffer, 1);
normalGame.buffer[0] = 1;
normalGame.write(normalGame.buffer, 1);
for (int n = 0; n < 71; n++) {
timedGame.buffer[0] = 0;
timedGame.write(timedGame.buffer, 1);
normalGame.buffer[0] = 0;
normalGame.write(normalGame.buffer, 1);
}
for (int n = 0; n < 4; n++) {
timedGame.writeInt(0);
normalGame.writeInt(0);
}
timedGame.buffer[0] = 0;
timedGame.write(timedGame.buffer, 1);
timedGame.buffer[0] = 2;
timedGame.write(timedGame.buffer, 1);
timedGame.writeShort((short)0);
timedGame.writeShort((short)0);
timedGame.writeShort((short)0);
normalGame.buffer[0] = 0;
normalGame.write(normalGame.buffer, 1);
normalGame.buffer[0] = 2;
normalGame.write(normalGame.buffer, 1);
normalGame.writeShort((short)0);
normalGame.writeShort((short)0);
normalGame.writeShort((short)0);
timedGame.close();
normalGame.close();
}

public final boolean handleEvent(Widget source, int event, int value)
{
// Event -109 exits the application, but the event is still passed on to the base class.
if (event == -109) {
this.exit();
}
return super.handleEvent(source, event, value);
}

public final void paint(PaintContext ctx)
{
// Sparkles are drawn after the base paint, so they appear above every screen.
super.paint(ctx);
if (this.sparkles == null) {
return;
}
BoardState sparkles = this.sparkles;
if (sparkles.hidden) {
return;
}
if (sparkles.count <= 0) {
return;
}
// Scans all 165 slots. Slots with type -1 are free, and those with a positive delay have not
// started yet.
for (int n = 0; n < 165; n++) {
Gem sparkle = sparkles.sparkles[n];
if (sparkle.type != -1 && sparkle.delay <= 0) {
int frame = 0;
if (GameState.rectanglesIntersect(ctx.clipX, ctx.clipY, ctx.clipWidth, ctx.clipHeight, sparkle.x, sparkle.y, sparkle.size, sparkle.size)) {
// A frame of -1 is drawn as frame 0.
if (sparkle.frame != -1) {
frame = sparkle.frame;
}
sparkle.sprite.render(frame, ctx, sparkle.x, sparkle.y, sparkle.size, sparkle.size, false, false);
}
}
}
}

/**
 * Only the listed values are accepted. Any other value leaves language unchanged and returns false. A
 * change sets settingsDirty so that the next saveSettings stores it.
 */
private boolean setLanguage(short newLanguage)
{
switch (newLanguage) {
case 5: 
case 6: 
case 7: 
case 9: 
case 11: 
case 15: 
case 17: 
case 19: 
case 20: {
break;
}
default: {
return false;
}
}
this.language = newLanguage;
this.settingsDirty = true;
return true;
}

/**
 * Maps slot 1, 2, 4 and any other slot to four asset ids per language; language 5 gives 31 to 34 and
 * language 11 gives 47 to 50. Languages 15 to 20 have no entry and give -1.
 */
private static byte languageAsset(byte id)
{
switch (((GameApp)GameState.display).language) {
case 5: {
if (id == 1) return 31;
if (id == 2) {
return 32;
}
if (id != 4) return 33;
id = 34;
return id;
}
case 6: {
if (id == 1) return 35;
if (id == 2) {
return 36;
}
if (id != 4) return 37;
id = 38;
return id;
}
case 7: {
if (id == 1) return 39;
if (id == 2) {
return 40;
}
if (id != 4) return 41;
id = 42;
return id;
}
case 9: {
if (id == 1) return 43;
if (id == 2) {
return 44;
}
if (id != 4) return 45;
id = 46;
return id;
}
case 11: {
if (id == 1) return 47;
if (id == 2) {
return 48;
}
if (id != 4) return 49;
id = 50;
return id;
}
default: {
return -1;
}
}
}

public final void exit()
{
if (this.soundPlayer != null) {
this.soundPlayer.setSource(null);
}
Display display = GameState.display;
// The closing flag makes sure the current screen gets event -115 only once, even when exit is
// called again; the midlet is asked to quit on every call.
if (!display.closing) {
Widget screen = display.current;
if (screen != null) {
screen.dispatch(screen, -115, -1);
}
display.closing = true;
}
GameState.midlet.quit();
}

public final boolean isBusy()
{
return super.checkBusy();
}

/**
 * true selects the list that gets smoothed frame times from tickListeners, and false the one that
 * receives them unchanged.
 */
public final void addObserver(InputListener listener, boolean smoothed)
{
if (smoothed) {
this.smoothedListeners.add(listener);
return;
}
this.rawListeners.add(listener);
}

public final void removeObserver(InputListener listener, boolean smoothed)
{
// The flag has to match the one given to addObserver, or the listener stays in the other list.
if (smoothed) {
this.smoothedListeners.remove(listener);
return;
}
this.rawListeners.remove(listener);
}

/**
 * Nothing is saved without a game, for the tutorial or in mode 3. A running animation
 * (the board still moving) is settled first so that the stored grid is final.
 */
public final void saveGame()
{
if (this.currentGame == null || this.currentGame.demo || this.currentGame.mode == 3) {
return;
}
AppController game = this.currentGame;
if (game.board != null && !game.board.stopped) {
game.settle();
}
GameApp owner = (GameApp)GameState.display;
// The game is written to the store whose number equals its mode. The record holds 8 header bytes,
// 64 cells, 4 ints, 2 bytes and 3 shorts, the same layout createRecords writes as defaults.
Reader record = new Reader(GameState.recordStore((byte)game.mode), (byte)1);
// Each byte cast keeps only the low 8 bits, so a level of 200 is stored as -56.
record.buffer[0] = (byte)(game.gameOver ? 1 : 0);
record.write(record.buffer, 1);
record.buffer[0] = (byte)(game.unlocked ? 1 : 0);
record.write(record.buffer, 1);
record.buffer[0] = (byte)game.mode;
record.write(record.buffer, 1);
record.buffer[0] = (byte)game.hintCell;
record.write(record.buffer, 1);
record.buffer[0] = (byte)game.level;
record.write(record.buffer, 1);
record.buffer[0] = (byte)game.phase;
record.write(record.buffer, 1);
record.buffer[0] = (byte)game.swap[0];
record.write(record.buffer, 1);
record.buffer[0] = (byte)game.swap[1];
record.write(record.buffer, 1);
for (int i = 0; i < 64; ++i) {
record.buffer[0] = (byte)game.cells[i];
record.write(record.buffer, 1);
}
record.writeInt(game.score);
record.writeInt(game.bestCombo);
record.writeInt(game.elapsed);
record.writeInt(game.moveCount);
GameProgress gameProgress = owner.progress;
record.buffer[0] = (byte)gameProgress.alertLevel;
record.write(record.buffer, 1);
record.buffer[0] = (byte)gameProgress.bonusCount;
record.write(record.buffer, 1);
// These three values keep only their low 16 bits.
record.writeShort((short)gameProgress.points);
record.writeShort((short)gameProgress.drainFraction);
record.writeShort((short)gameProgress.displayMode);
record.close();
}

/**
 * Writes only when settingsDirty is set, and clears it afterwards. The language is written as a single byte.
 */
public final void saveSettings()
{
if (this.settingsDirty) {
Reader record = new Reader(GameState.recordStore((byte)0), (byte)1);
// Without a DeviceID property the int -1 is written, and the constructor accepts exactly that
// value.
if (!GameState.readAppProperty(ByteHelper.stringToBytes("DeviceID")).contentEquals(ByteHelper.stringToBytes("NULL"))) {
record.writeInt(GameState.readAppProperty(ByteHelper.stringToBytes("DeviceID")).toInt());
} else {
record.writeInt(-1);
}
record.buffer[0] = 2;
record.write(record.buffer, 1);
record.buffer[0] = (byte)(this.soundOn ? 1 : 0);
record.write(record.buffer, 1);
record.buffer[0] = (byte)(this.vibrationOn ? 1 : 0);
record.write(record.buffer, 1);
for (int n = 0; n < 2; n++) {
record.buffer[0] = (byte)(this.options[n] ? 1 : 0);
record.write(record.buffer, 1);
}
record.buffer[0] = (byte)this.language;
record.write(record.buffer, 1);
for (int n = 0; n < 10; n++) {
record.writeInt(this.scoreTable[n]);
ByteString name = this.playerSlots[n];
int length = GameState.lengthOf(name.bytes);
record.writeShort((short)length);
if (length != 0) {
// Only the length-prefixed bytes are written; the constructor adds the 0 terminator again when it
// reads them.
record.write(name.bytes, length);
}
}
record.buffer[0] = (byte)(this.tableReset ? 1 : 0);
record.write(record.buffer, 1);
record.buffer[0] = (byte)this.gameMode;
record.write(record.buffer, 1);
record.close();
this.settingsDirty = false;
}
}

/**
 * Activates this display, then opens the screen for code n. The language codes (-116 to -113 and 118
 * to 123) unload assets 1 and 2, whose ids depend on the language, and then reopen screen -1.
 */
public final void showScreen(int n)
{
GameScene2 screen = null;
GameState.display.activate(this);
switch (n) {
case -116: {
this.unloadAsset((byte)2);
this.unloadAsset((byte)1);
// These language codes change language while assets 1 and 2 are unloaded, so the screen -1 that
// follows reloads them for the new language.
this.setLanguage((short)20);
this.showScreen(-1);
break;
}
case -115: {
this.unloadAsset((byte)2);
this.unloadAsset((byte)1);
this.setLanguage((short)19);
this.showScreen(-1);
break;
}
case -114: {
this.unloadAsset((byte)2);
this.unloadAsset((byte)1);
this.setLanguage((short)17);
this.showScreen(-1);
break;
}
case -113: {
this.unloadAsset((byte)2);
this.unloadAsset((byte)1);
this.setLanguage((short)15);
this.showScreen(-1);
break;
}
case -86: 
case 2: {
this.closeScreens();
screen = new BaseScene((byte)18, true);
break;
}
case -78: {
ByteHelper.popScreen(n);
break;
}
case -4: {
GameState.refresh();
int platformType = GameState.platformType();
// Only platform types 2 and 3 can open the page; on any other type this code does nothing.
if (platformType != 2 && platformType != 3) break;
GameState.refresh();
ByteString moreGamesUri = GameState.readAppProperty(ByteHelper.stringToBytes("MoreGames_WAP_URI"));
// A "NULL" or empty URI means there is no page to open.
if (moreGamesUri.contentEquals(ByteHelper.stringToBytes("NULL")) || moreGamesUri.bytes[0] == 0) break;
GameMidlet midlet = GameState.midlet;
String url = GameState.bytesToString(moreGamesUri, 0, GameState.lengthOf(moreGamesUri.bytes));
ByteString launchFlag = GameState.readAppProperty(ByteHelper.stringToBytes("Browser-Launch-Enabled"));
String launchEnabled = GameState.bytesToString(launchFlag, 0, GameState.lengthOf(launchFlag.bytes));
// The URL is not opened here. The midlet is given the URL and told to open it on exit, and then
// the application exits; any exception is ignored.
if (launchEnabled != null && launchEnabled.equals("1")) {
try {
midlet.openUrlOnExit = true;
midlet.exitUrl = url;
this.exit();
}
catch (Throwable throwable) {
}
}
break;
}
case -3: 
case -2: {
// -2 turns sound on and -3 turns it off. curtain must already exist through getCurtain, because
// its view is hidden here.
this.soundOn = n == -2;
this.curtain.view.setVisible(false);
this.unloadAsset((byte)2);
this.unloadAsset((byte)1);
this.showScreen(19);
break;
}
case -1: {
this.soundOn = false;
this.closeScreens();
this.restoreLanguage();
// The -3 and -2 passed to this dialog are the codes handled by the case above.
screen = new DialogPanel((byte)21, 14, 26, 8, 4, 14, 0, true, -3, -2, 1, false, true);
break;
}
case 17: {
// Falls through, so code 17 saves settings and then closes a screen like codes 1 and 94.
this.saveSettings();
}
case 1: 
case 94: {
ByteHelper.popScreen(0);
break;
}
case 10: {
screen = new DialogPanel((byte)21, 29, 30, 4, 0, 6, 98, false, 0, 0, 0);
break;
}
case 14: {
screen = new ResultScreen((byte)19);
break;
}
case 15: {
screen = new GameScene2((byte)14);
break;
}
case 16: {
screen = new ScoresScreen((byte)17, true);
break;
}
case 18: {
this.unloadAsset((byte)15);
this.unloadAsset((byte)11);
this.unloadAsset((byte)3);
this.closeScreens();
screen = new BaseScene((byte)20, true);
break;
}
case 19: {
screen = new PlaybackController((byte)25);
break;
}
case 20: {
this.closeScreens();
this.restoreLanguage();
screen = new GameScene((byte)29, true);
break;
}
case 21: {
screen = new DialogPanel((byte)21, 18, 19, 8, 4, 6, 1, true, 1, 6, 1, false, true);
break;
}
case 80: 
case 83: {
// Code 80 checks store 2 and code 83 checks store 1.
int store = 2;
if (n == 83) {
store = 1;
}
boolean flag = false;
Reader saved = new Reader(GameState.recordStore((byte)store), (byte)0);
// A first byte of 0 means a game is still running. The dialog then offers codes n + 1 and n + 2 (a
// new game or a resume); otherwise a new game starts at once.
if (saved.exists && saved.readByte() == 0) {
flag = true;
}
saved.close();
if (flag) {
screen = new DialogPanel((byte)21, 22, 23, 8, 4, 6, 1, true, n + 1, n + 2, 1, false, true);
break;
}
this.showScreen(n + 1);
break;
}
case 81: 
case 82: 
case 84: 
case 85: {
// For example, 84 starts a new game on store 1 and 82 resumes one on store 2.
boolean resume = n == 82 || n == 85;
int store = 1;
if (n == 82 || n == 81) {
store = 2;
}
if (!resume) {
Reader saved = new Reader(GameState.recordStore((byte)store), (byte)1);
if (saved.exists) {
// A new game first marks the stored game as over, writing the same flag byte that saveGame puts
// first.
saved.buffer[0] = 1;
saved.write(saved.buffer, 1);
}
saved.close();
}
this.closeScreens();
this.unloadAsset((byte)12);
this.gameMode = store;
// The chosen store is saved as gameMode with the next saveSettings.
this.settingsDirty = true;
this.currentGame = null;
this.currentGame = new AppController(store, true, resume);
screen = new GameScreen((byte)16);
break;
}
case 86: {
screen = new ScoresScreen((byte)22, true);
break;
}
case 87: {
if (GameState.platformType() == 1) {
screen = new GameScene2((byte)13);
break;
}
GameState.refresh();
screen = new DialogPanel((byte)21, 24, 25, 8, 4, 6, 1, true, 1, -4, 0);
break;
}
case 90: {
this.closeScreens();
// currentGame must not be null here. An unfinished game returns to the game screen, and a finished
// one goes to screen 24.
if (!this.currentGame.gameOver) {
this.unloadAsset((byte)12);
screen = new GameScreen((byte)16);
break;
}
screen = new InventoryScreen((byte)24);
break;
}
case 91: {
screen = new GameScene2((byte)23);
break;
}
case 92: {
screen = new DialogPanel((byte)21, 27, 28, 8, 4, 6, 1, true, 1, 88, 0, false, true);
break;
}
case 102: {
this.closeScreens();
this.unloadAsset((byte)15);
this.unloadAsset((byte)11);
this.unloadAsset((byte)3);
screen = new InventoryScreen((byte)24);
break;
}
case 118: {
this.unloadAsset((byte)2);
this.unloadAsset((byte)1);
this.setLanguage((short)6);
this.showScreen(-1);
break;
}
case 119: {
this.unloadAsset((byte)2);
this.unloadAsset((byte)1);
this.setLanguage((short)7);
this.showScreen(-1);
break;
}
case 120: {
this.unloadAsset((byte)2);
this.unloadAsset((byte)1);
this.setLanguage((short)9);
this.showScreen(-1);
break;
}
case 122: {
this.unloadAsset((byte)2);
this.unloadAsset((byte)1);
this.setLanguage((short)5);
this.showScreen(-1);
break;
}
case 123: {
this.unloadAsset((byte)2);
this.unloadAsset((byte)1);
this.setLanguage((short)11);
this.showScreen(-1);
break;
}
case 126: 
case 127: {
// 127 leads on to code 1 and 126 to code 91.
int next = n == 127 ? 1 : 91;
screen = new DialogPanel((byte)21, 31, 32, 8, 4, 6, 1, true, 2, next, 1, false, true);
break;
}
default: {
break;
}
}
if (screen != null) {
// The shown screen is cast to GameScene2, so every pushed screen must be one.
GameScene2 shown = (GameScene2)GameState.display.current;
if (shown != null) {
this.sameScreen = shown.sceneId == screen.sceneId;
}
screen.setOwner(this);
ByteHelper.pushScreen((byte)2, screen, -2);
}
}

/**
 * Entries 0 to 4 and 5 to 9 get the same five descending scores. settingsDirty is not set, so this alone is
 * not saved.
 */
public final void resetHighScores()
{
this.playerSlots[0].assignFrom(ByteHelper.stringToBytes("ANNA"));
this.playerSlots[1].assignFrom(ByteHelper.stringToBytes("BERT"));
this.playerSlots[2].assignFrom(ByteHelper.stringToBytes("CORA"));
this.playerSlots[3].assignFrom(ByteHelper.stringToBytes("DIRK"));
this.playerSlots[4].assignFrom(ByteHelper.stringToBytes("ELLA"));
this.playerSlots[5].assignFrom(ByteHelper.stringToBytes("FINN"));
this.playerSlots[6].assignFrom(ByteHelper.stringToBytes("GUS"));
this.playerSlots[7].assignFrom(ByteHelper.stringToBytes("HAL"));
this.playerSlots[8].assignFrom(ByteHelper.stringToBytes("IVY"));
this.playerSlots[9].assignFrom(ByteHelper.stringToBytes("JUNO"));
this.scoreTable[0] = 10000;
this.scoreTable[1] = 5500;
this.scoreTable[2] = 3000;
this.scoreTable[3] = 1500;
this.scoreTable[4] = 500;
this.scoreTable[5] = 10000;
this.scoreTable[6] = 5500;
this.scoreTable[7] = 3000;
this.scoreTable[8] = 1500;
this.scoreTable[9] = 500;
this.tableReset = true;
}

/**
 * Prefers the start language. Otherwise languages 1 and 2, which setLanguage rejects, become 6, and any
 * other language is applied again as it is.
 */
private void restoreLanguage()
{
short previous = this.language;
if (this.setLanguage(GameState.startLanguage())) {
return;
}
if (previous == 2 || previous == 1) {
this.setLanguage((short)6);
return;
}
this.setLanguage(previous);
}

public final void saveAll()
{
if (this.gameDirty) {
// saveGame returns early by itself when there is no game to save.
this.saveGame();
}
if (this.settingsDirty) {
this.saveSettings();
}
}

/**
 * Clears carryOver so that banked time does not spill into the next screen.
 */
public final void resetScreen()
{
this.carryOver = 0;
GameScene2 screen = (GameScene2)this.current;
if (screen != null) {
screen.reset();
}
}

/**
 * Plays only when enable and soundOn are set and no lock is active. A lock older than 20000 on the
 * display clock is lifted first. Returns true only when a sound was handed to the player.
 */
public final boolean playSound(int id, boolean enable)
{
// For example, music started at position 1000 keeps the lock until position 21000.
if (this.soundLocked && GameState.display.clock.position - this.lastSoundTime >= 20000) {
this.soundLocked = false;
}
if (enable && this.soundOn && !this.soundLocked) {
Container sound = this.sounds[id];
if (sound != null) {
// the music sound blocks further sounds for 20 seconds
if (id == 1) {
this.soundLocked = true;
this.lastSoundTime = GameState.display.clock.position;
}
if (sound != null) {
this.soundPlayer.setSource(sound);
}
if (sound != null) {
this.soundPlayer.play();
}
// true is returned once the sound has been handed to the player, without waiting for it to finish.
return true;
}
}
return false;
}

public final void stopSound()
{
// Also lifts the music lock, so the next playSound can start at once.
this.soundLocked = false;
this.soundPlayer.reset();
}

/**
 * Any playing sound is stopped and the lock cleared, even when vibration is off.
 */
public final void vibrate(int ms, boolean enable)
{
this.stopSound();
if (this.vibrationOn && enable) {
GameState.session().vibrate(ms);
}
}

/**
 * Results are cached in loaded[id], and each call resets age to 0. States 0 and 6 mean the asset
 * is not queued. An asset that is not loaded is queued on GameState.objects when async is set, and
 * loaded at once otherwise.
 */
public final ObjectReader loadAsset(byte id, boolean async)
{
ObjectReader asset = this.loaded[id];
if (asset == null) {
switch (id) {
case 0: {
asset = this.assets.get(id);
break;
}
case 1: {
// Assets 1 to 4 are chosen through languageAsset, so their ids follow the current language. This
// is why a language change unloads 1 and 2.
asset = this.assets.get(GameApp.languageAsset(id));
break;
}
case 2: 
case 3: 
case 4: {
asset = this.loadComposite(GameApp.languageAsset(id), async, 1, (byte)1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1);
break;
}
case 5: 
case 6: 
case 7: 
case 8: {
asset = this.assets.get(id);
break;
}
case 9: {
asset = this.assets.get(9);
break;
}
case 10: {
// The parents are loaded inside loadComposite before this asset reaches the queue below. In async
// mode each parent is therefore queued ahead of the asset that needs it.
asset = this.loadComposite(10, async, 6, (byte)7, (byte)8, (byte)9, (byte)0, (byte)5, (byte)6);
break;
}
case 11: {
asset = this.loadComposite(11, async, 2, (byte)8, (byte)3, (byte)-1, (byte)-1, (byte)-1, (byte)-1);
break;
}
case 12: {
asset = this.loadComposite(12, async, 2, (byte)10, (byte)2, (byte)-1, (byte)-1, (byte)-1, (byte)-1);
break;
}
case 13: 
case 14: 
case 18: 
case 19: 
case 20: 
case 21: 
case 22: 
case 23: 
case 24: {
asset = this.loadComposite(id, async, 2, (byte)10, (byte)12, (byte)-1, (byte)-1, (byte)-1, (byte)-1);
break;
}
case 15: {
asset = this.loadComposite(id, async, 2, (byte)10, (byte)3, (byte)-1, (byte)-1, (byte)-1, (byte)-1);
break;
}
case 16: {
asset = this.loadComposite(id, async, 4, (byte)10, (byte)15, (byte)11, (byte)3, (byte)-1, (byte)-1);
break;
}
case 17: {
asset = this.loadComposite(id, async, 3, (byte)10, (byte)12, (byte)4, (byte)-1, (byte)-1, (byte)-1);
break;
}
case 25: 
case 26: {
asset = this.loadComposite(id, async, 2, (byte)10, (byte)5, (byte)-1, (byte)-1, (byte)-1, (byte)-1);
break;
}
case 27: {
asset = this.assets.get(27);
break;
}
case 28: {
asset = this.assets.get(28);
break;
}
case 29: {
asset = this.loadComposite(id, async, 4, (byte)10, (byte)6, (byte)5, (byte)2, (byte)-1, (byte)-1);
break;
}
case 30: {
asset = this.loadComposite(id, async, 3, (byte)10, (byte)5, (byte)2, (byte)-1, (byte)-1, (byte)-1);
break;
}
default: {
break;
}
}
}
// Any state other than 0 and 6 means the asset is already queued or loading, so it is not queued a
// second time.
boolean pending = asset.state != 6 && asset.state != 0;
if (!pending && !asset.isDone()) {
if (GameState.gcOnLoad) {
Runtime.getRuntime().gc();
}
if (async) {
Vector queue = GameState.objects;
asset.state = 1;
queue.addElement(asset);
} else {
asset.state = 1;
asset.load();
}
}
asset.age = 0;
this.loaded[id] = asset;
return asset;
}

public final void unloadAsset(byte id)
{
ObjectReader asset = this.loaded[id];
// Acts only on an asset that is queued, loading or done; any other entry is just dropped from the
// cache.
if (asset != null && (asset.isDone() || asset.state != 6 && asset.state != 0)) {
if (asset.state != 6 && asset.state != 0) {
// A queued asset is taken off GameState.objects so it is never loaded. A finished one loses its
// values.
GameState.objects.removeElement(asset);
asset.state = 0;
} else {
asset.values = null;
asset.state = 0;
}
}
// Only this slot is cleared. Parents that loadComposite cached stay loaded until they are unloaded
// by their own ids, as showScreen does for 15, 11 and 3.
this.loaded[id] = null;
}

public final Layer getCurtain()
{
if (this.curtain == null) {
this.curtain = new Layer();
}
return this.curtain;
}

/**
 * Only the first parentCount of the six ids are loaded as parents, each through loadAsset with the same
 * async. The -1 fillers are never read.
 */
private ObjectReader loadComposite(int id, boolean async, int parentCount, byte part0, byte part1, byte part2, byte part3, byte part4, byte part5)
{
byte[] parts = new byte[6];
parts[0] = part0;
parts[1] = part1;
parts[2] = part2;
parts[3] = part3;
parts[4] = part4;
parts[5] = part5;
ObjectReader asset = this.assets.get(id);
asset.parentCount = parentCount;
// parents is rebuilt on each call, so it always has exactly parentCount entries.
asset.parents = new ObjectReader[asset.parentCount];
for (int i = 0; i < parentCount; i++) {
ObjectReader parent = this.loadAsset(parts[i], async);
asset.parents[i] = parent;
}
return asset;
}

public final void setMenuListener(boolean attach)
{
Widget widget = (Widget)this.loadAsset((byte)7, false).getValue(0);
if (attach) {
widget.setParent(this);
return;
}
// Detaching sets the widget's parent to null.
widget.setParent((FrameReader)null);
}

public final boolean isOptionOn(int n)
{
// n counts from 1. paused turns every option off without changing the stored value.
return this.options[n - 1] && !this.paused;
}

public final void setOption(int n, boolean on)
{
this.options[n] = on;
// Setting option 1 also sets option 0, and setting option 0 changes only option 0. Neither case
// sets settingsDirty.
if (n != 0) {
this.options[0] = on;
}
}

/**
 * Frame times of 400 or more are capped at 200, and in the game's phase 1 (the board moves)
 * half the excess goes into carryOver. Shorter ones take up to 50 of that bank. For example, 600
 * adds 200 to carryOver, and a later 100 posts 150 and leaves 150 banked. rawListeners always
 * gets the unchanged value.
 */
public final void tickListeners(int now, int dt)
{
this.rawListeners.post(now, dt);
if (dt < 400) {
int extra;
// Exactly 50 takes the else branch and pays out the whole bank.
if (this.carryOver > 50) {
this.carryOver -= 50;
extra = 50;
} else {
extra = this.carryOver;
this.carryOver = 0;
}
this.smoothedListeners.post(now, dt + extra);
return;
}
if (this.currentGame != null && this.currentGame.phase == 1) {
// The subtraction binds before the shift, so the code adds (dt - 200) / 2. A frame of 400 adds
// 100; outside phase 1 the excess is dropped.
this.carryOver += dt - 200 >> 1;
}
this.smoothedListeners.post(now, 200);
}
}
