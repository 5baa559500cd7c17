package tools;

import java.io.File;

import tools.ArchiveWriter.Group;
import tools.ArchiveWriter.Value;

/**
 * Writes program N's resource archive, res.0, res.1, ..., into the folder given. Each group is
 * the table entry that GameApp.loadResource reads by id; a group's values are read by index.
 *
 * <p>Placeholder data: images are one colour each, the font draws plain boxes, texts are short
 * English lines. GameApp.loadResource gives a group no base groups, so every group holds all the
 * values its readers index, and each group that has text labels carries its own copy of the font.
 * A screen's group starts with the values AppScreen.initialize takes in order: 0 the screen's
 * root Container, 1 the focused content, 2 and 3 the left and right soft keys (ToggleSwitch with
 * a Slot as child 0). Widget fields are left, top, width, height on the 176 x 208 screen.
 */
public final class Archive
{
    // Group ids run from 0 to 29
    static final int GROUPS = 30;

    // Key codes a menu item passes to AppScreen.handleKey (the router's screen codes)
    static final int SELECT = 4, BACK = 1, MAIN_MENU = 2, EXIT = 6, OPTIONS_OK = 11,
        INSERT_SCORE = 13, OPTIONS = 14, ABOUT = 15, SCORES = 16, QUIT = 21, NORMAL_GAME = 80,
        TIMED_GAME = 83, SHOW_SCORES = 86, MORE_GAMES = 87, RESUME = 90, HELP = 22,
        RESET_SCORES = 92, RESET_TUTORIALS = 10, SAVE_BACK = 17;

    // ToggleSwitch actions (AppScreen.onAction): 1 shows the item while linked, 4 an arrow
    // icon, 5 an item with a list of choices, 6 a menu entry whose font follows its state
    static final int PLAIN = 1, ARROW = 4, CHOICES = 5, ENTRY = 6;

    static final int LEFT = 0, CENTRE = 1, RIGHT = 2;

    // Colours of the placeholders
    static final int WHITE = 0xffffff, YELLOW = 0xffe040, GREY = 0x808080, NAVY = 0x101840,
        BLUE = 0x3050c0, DARK = 0x080810;

    // The font: box glyphs for the codes 32 to 126
    static final Value FONT = font(WHITE);

    public static void main(String[] args) throws Exception
    {
        ArchiveWriter archive = new ArchiveWriter();
        Group[] g = new Group[GROUPS];
        for (int id = 0; id < GROUPS; ++id)
            g[id] = archive.group();
        // Groups 0 to 4, 7 and 9: read by no code of program N, left empty
        statusPainter(g[5]);
        selectionBar(g[6]);
        fonts(g[8]);
        chrome(g[10]);
        gameTexts(g[11]);
        softKeyTexts(g[12]);
        moreGames(g[13]);
        about(g[14]);
        gameAssets(g[15]);
        gameScreen(g[16]);
        highScores(g[17], BACK);
        mainMenu(g[18]);
        options(g[19]);
        pauseMenu(g[20]);
        dialog(g[21]);
        highScores(g[22], MAIN_MENU);
        help(g[23]);
        nameEntry(g[24]);
        summary(g[25]);
        splash(g[26]);
        title(g[27]);
        sounds(g[28]);
        language(g[29]);
        archive.writeTo(new File(args[0]), "res", 4096);
    }

    // ---- groups ----

    /** Group 5, AppScreen.buildLayout: 0 the Painter the screen chrome shows. */
    static void statusPainter(Group g)
    {
        put(g, 0, painter(0, 0, 176, 208, true));
    }

    /**
     * Group 6, Dialog (the selection bar): 0 marker, 1 arrow, 2 frame (drawn at the arrow's
     * size) images, 3 the list that runs the tracks, 4 to 7 the tracks' keyframe tables
     * (Dialog.reset writes frames 1 and 2), 8 to 11 the tracks, moving lines 12 to 15.
     */
    static void selectionBar(Group g)
    {
        put(g, 0, Value.blankImage(7, 7, YELLOW));
        put(g, 1, Value.blankImage(5, 9, YELLOW));
        put(g, 2, Value.blankImage(5, 9, BLUE));
        Value[] tables = new Value[4];
        Value[] tracks = new Value[4];
        Value[] lines = new Value[4];
        for (int i = 0; i < 4; i++)
        {
            tables[i] = keys(0, new int[] { 0, 300, 500 }, new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 } });
            lines[i] = painter(0, 0, 4, 2, false);
            tracks[i] = track(lines[i], 1, false, tables[i]);
        }
        put(g, 3, list(true, tracks));
        for (int i = 0; i < 4; i++)
            put(g, 4 + i, tables[i]);
        for (int i = 0; i < 4; i++)
            put(g, 8 + i, tracks[i]);
        for (int i = 0; i < 4; i++)
            put(g, 12 + i, lines[i]);
    }

    /** Group 8, AppScreen.updateItem and ListScreen: fonts 1 normal, 2 highlight, 3 dimmed. */
    static void fonts(Group g)
    {
        put(g, 0, FONT);
        put(g, 1, font(WHITE));
        put(g, 2, font(YELLOW));
        put(g, 3, font(GREY));
    }

    /**
     * Group 10, AppScreen: 15 the chrome Container that takes the status painter (child 1 is
     * brought to the front), 17 and 18 the left and right soft keys' slide (position, relative:
     * 20 below at 0, in place at 200). 13 and 14 are Status's views, which AppScreen puts in
     * front of a screen and behind it: a frame (child 1 the line under the title, where
     * BattleScreen names the open help page) and a background.
     */
    static void chrome(Group g)
    {
        put(g, 13, container(0, 0, 176, 208, false,
            colorRect(0, 0, 176, 2, BLUE),
            slot(0, 24, 176, 12, "", CENTRE, false),
            colorRect(0, 190, 176, 2, BLUE)));
        put(g, 14, container(0, 0, 176, 208, false, colorRect(0, 0, 176, 208, NAVY)));
        put(g, 15, container(0, 0, 176, 208, false,
            colorRect(0, 0, 176, 2, BLUE),
            colorRect(0, 192, 176, 16, NAVY)));
        put(g, 17, keys(0, new int[] { 0, 200 }, new int[][] { { 0, 20 }, { 0, 0 } }));
        put(g, 18, keys(0, new int[] { 0, 200 }, new int[][] { { 0, 20 }, { 0, 0 } }));
    }

    /**
     * Group 11, PuzzleScreen: 0 to 2 the message box and its frames, 3 its text, 4 the text's
     * host, 5 to 14 tutorial messages (PuzzleScreen.stageTable), 16 to 20 soft key texts,
     * 21 and 22 the "(n of m)" parts, 23 the message box title.
     */
    static void gameTexts(Group g)
    {
        Value info = slot(0, 15, 140, 74, "", LEFT, true);
        Value host = container(3, 15, 140, 74, true, info);
        Value heading = slot(3, 4, 140, 15, "", CENTRE, false);
        Value inner = container(3, 3, 146, 89, false, colorRect(0, 0, 146, 89, NAVY), heading, host);
        Value frame = container(0, 0, 152, 95, false, colorRect(0, 0, 152, 95, BLUE), inner);
        Value popup = container(12, 17, 152, 95, false, frame);
        put(g, 0, popup);
        put(g, 1, frame);
        put(g, 2, inner);
        put(g, 3, info);
        put(g, 4, host);
        put(g, 5, text("Swap two neighbouring gems to make a line of three or more of one colour."));
        put(g, 6, text("Move the cursor with the arrow keys and press select to pick up a gem."));
        put(g, 7, text("Lines of four or five gems score more points."));
        put(g, 8, text("Gems fall to fill the gaps, and new lines score again."));
        put(g, 9, text("Fill the bar to reach the next level."));
        put(g, 10, text("When no move is left, normal play ends and timed play deals a new board."));
        put(g, 11, text("In timed play the bar drains all the time."));
        put(g, 12, text("Each line you make adds time to the bar."));
        put(g, 13, text("When the bar is empty, the game is over."));
        put(g, 14, text("Wait a moment and a hint shows a possible move."));
        put(g, 15, text("Tutorial"));
        put(g, 16, text("Skip"));
        put(g, 17, text("Menu"));
        put(g, 18, text("Select"));
        put(g, 19, text("Restart"));
        put(g, 20, text("Play"));
        put(g, 21, text("Tutorial ("));
        put(g, 22, text(" of "));
        put(g, 23, heading);
    }

    /** Group 12, Turn.onShow and Menu2: soft key texts. */
    static void softKeyTexts(Group g)
    {
        String[] texts = { "OK", "Back", "Menu", "Pause", "OK", "Clear", "Back", "Exit", "Select",
            "Next" };
        for (int i = 0; i < texts.length; i++)
            put(g, i, text(texts[i]));
    }

    /** Group 13, AppScreen: the more-games page (a scrolling text). */
    static void moreGames(Group g)
    {
        Value page = slot(0, 0, 156, 12, "More games are waiting for you on the web site of the"
            + " game's maker.", LEFT, true);
        Value menu = menuBase(10, 24, 156, 164, 3, true, new Value[] { page }, page);
        screen(g, "More games", menu, "", 0, "Back", BACK);
    }

    /** Group 14, AppScreen (about): 4 the text Slot, 5 and 6 the texts around the version. */
    static void about(Group g)
    {
        Value info = slot(0, 0, 156, 12, "", LEFT, true);
        Value menu = menuBase(10, 24, 156, 164, 3, true, new Value[] { info }, info);
        screen(g, "About", menu, "", 0, "Back", BACK);
        put(g, 4, info);
        put(g, 5, text("Version "));
        put(g, 6, text("\n\nMatch three or more gems of a colour in a row or column."));
    }

    /**
     * Group 15, PuzzleScreen, GameMenu, Enemy and MoveController: the board's pieces. 0 the
     * cursor's host, 1 and 2 the cursor's frames (Panel nine-slice, 36 pieces), 3 the score font,
     * 4 and 5 the message box frames, 10 to 16 the seven gems, 17, 18, 22 to 30, 32, 33, 49 and 50
     * keyframe tables, 19 and 20 tracks, 21 the board painter, 35 the card text, 36 to 45 the
     * messages of actions 0 to 9 with 42 the level template of action 6, 34 the hint's marker,
     * 47 the hint timeline with its blink track 48, 51 the cursor's list and 52 its size table.
     */
    static void gameAssets(Group g)
    {
        Value grid = container(0, 0, 6, 6, false);
        put(g, 0, grid);
        put(g, 1, pieces(WHITE));
        put(g, 2, pieces(YELLOW));
        put(g, 3, font(YELLOW));
        put(g, 4, pieces(BLUE));
        put(g, 5, pieces(NAVY));
        int[] gems = { 0xe02020, 0x20c020, 0x2060e0, 0xe0e020, 0xc020c0, 0xe08020, 0xe0e0e0 };
        for (int i = 0; i < gems.length; i++)
            put(g, 10 + i, gem(gems[i]));
        put(g, 17, keys(0, new int[] { 0, 100, 200 }, new int[][] { { 0, 0 }, { 3, 0 }, { 0, 0 } }));
        put(g, 18, keys(600, new int[] { 0, 300 }, new int[][] { { 0, 0 }, { 4, 0 } }));
        put(g, 19, track(null, 7, true, frames(4, 400)));
        put(g, 20, track(null, 1, false, bounce(-2)));
        put(g, 21, painter(0, 0, 176, 208, true));
        for (int i = 0; i < 8; i++)
            put(g, 22 + i, keys(0, new int[] { 0, 100 + 20 * i }, new int[][] { { 0, 0 }, { 4, 0 } }));
        put(g, 30, frames(4, 400));
        put(g, 32, keys(0, new int[] { 0, 300 }, new int[][] { { 0, 0 }, { 4, 0 } }));
        put(g, 33, frames(4, 400));
        put(g, 34, hintMarker(YELLOW));
        put(g, 35, slot(8, 80, 160, 12, "", CENTRE, true));
        put(g, 36, text("Go!"));
        put(g, 37, text("Good!"));
        put(g, 38, text("Great!"));
        put(g, 39, text("Excellent!"));
        put(g, 40, text("Amazing!"));
        put(g, 41, text("No more moves!"));
        put(g, 42, text("Level 88"));
        Value blink = track(null, 5, true, keys(800, new int[] { 0, 400 }, new int[][] { { 1, 0 }, { 0, 0 } }, 0));
        put(g, 43, text("Hurry up!"));
        put(g, 44, text("Bonus!"));
        put(g, 45, text("Time's up!"));
        put(g, 47, timeline(new Value[] { blink }, new int[] { 0, 32767 }));
        put(g, 48, blink);
        put(g, 49, keys(0, new int[] { 0, 500, 1000 }, new int[][] { { 0, 0 }, { 0, -8 }, { 0, 0 } }));
        put(g, 50, keys(0, new int[] { 0, 1000 }, new int[][] { { 0, 0 }, { 0, 40 } }));
        Value size = keys(0, new int[] { 0, 150 }, new int[][] { { 6, 6 }, { 14, 14 } });
        put(g, 51, list(true, track(grid, 2, true, size)));
        put(g, 52, size);
    }

    /**
     * Group 16, PuzzleScreen (the game, screen 16): 0 its root, 1 the board's view (the content),
     * 4 the gems' container (also taken as the frame view), 5 the score, 6 the level bar with its
     * parts 7 to 11, 12 to 19 the gems' animations, 20 the score labels' rise (position,
     * relative), 21 to 23 the hosts of the message frames, 24 the list the screen runs to its end
     * when shown (a line drawn across) and 25 the level.
     */
    static void gameScreen(Group g)
    {
        Value cells = container(0, 0, 152, 152, false);
        Value board = container(12, 17, 152, 152, true, colorRect(0, 0, 152, 152, DARK), cells);
        // The level bar (SoundPlayer): 7 its fill, 8 and 9 the timed marks, 10 its cap, 11 its back
        Value[] icons = { colorRect(0, 0, 152, 6, 0x40c040), colorRect(0, 8, 72, 3, 0xe04020),
            colorRect(80, 8, 72, 3, 0xe04020), colorRect(150, 0, 2, 6, WHITE),
            colorRect(0, 0, 152, 6, GREY) };
        Value status = container(12, 174, 152, 12, false, icons[4], icons[0], icons[3], icons[1],
            icons[2]);
        Value title = slot(44, 2, 60, 12, "", LEFT, false);
        Value bar = colorRect(12, 171, 152, 1, YELLOW);
        // The message frames' hosts lie behind the board, the status row and the score row
        Value[] hosts = { container(10, 15, 156, 156, false), container(0, 169, 176, 22, false),
            container(0, 0, 176, 16, false) };
        Value text = slot(144, 2, 28, 12, "", RIGHT, false);
        Value left = softKey(2, 194, "Select", LEFT, 0);
        Value right = softKey(110, 194, "Menu", RIGHT, 18);
        Value root = container(0, 0, 176, 208, false, colorRect(0, 0, 176, 208, NAVY), hosts[0],
            hosts[1], hosts[2], board, slot(4, 2, 40, 12, "Score", LEFT, false), title,
            slot(108, 2, 36, 12, "Level", LEFT, false), text, status, bar, left, right);
        put(g, 0, root);
        put(g, 1, board);
        put(g, 2, left);
        put(g, 3, right);
        put(g, 4, cells);
        put(g, 5, title);
        put(g, 6, status);
        for (int i = 0; i < icons.length; i++)
            put(g, 7 + i, icons[i]);
        for (int i = 0; i < 8; i++)
            put(g, 12 + i, frames(4, 300 + 50 * i));
        put(g, 20, keys(0, new int[] { 0, 600 }, new int[][] { { 0, 0 }, { 0, -20 } }));
        for (int i = 0; i < 3; i++)
            put(g, 21 + i, hosts[i]);
        put(g, 24, list(true, track(bar, 2, true,
            keys(0, new int[] { 0, 300 }, new int[][] { { 0, 1 }, { 152, 1 } }))));
        put(g, 25, text);
    }

    /**
     * Group 28, GameState.sound: sound n is a MIDI clip (RawData); PuzzleScreen, AppScreen,
     * Dialog, StateController and GameState play 0 to 29. Each is a few notes.
     */
    static void sounds(Group g)
    {
        for (int n = 0; n < 30; n++)
        {
            int[] notes = n == 1 ? new int[] { 60, 64, 67, 72, 67, 64, 60 }
                : new int[] { 60 + n % 12, 64 + n % 12, 67 + n % 12 };
            put(g, n, Value.raw(midi(notes, n == 1 ? 96 : 24)));
        }
    }

    /**
     * Groups 17 and 22, ListScreen (high scores): content is the list of two tabs (one per
     * mode, both linked to the table 5); 4 the table's scrolling view; 5 the table, whose
     * children are 5 names, 5 scores and 5 ranks (children 10 to 14, stacked as its items);
     * 6 to 10 the names and 11 to 15 the scores. Group 22, the view after a game, goes back to
     * the main menu.
     */
    static void highScores(Group g, int back)
    {
        Value[] slots = new Value[15];
        for (int i = 0; i < 5; i++)
        {
            slots[i] = slot(20, 15 * i, 90, 12, "", LEFT, false);
            slots[5 + i] = slot(110, 15 * i, 50, 12, "", RIGHT, false);
            slots[10 + i] = slot(0, 15 * i, 18, 12, (i + 1) + ".", LEFT, false);
        }
        Value table = menuBase(0, 0, 160, 75, 3, false, slots, slots[10], slots[11], slots[12],
            slots[13], slots[14]);
        Value view = container(8, 44, 160, 75, true, table);
        Value tabs = listHost(38, 26, 100, 12, 0, true, null, null,
            tab(0, "Normal", table), tab(100, "Timed", table));
        screen(g, "High scores", tabs, "Reset", RESET_SCORES, "Back", back, view);
        put(g, 4, view);
        put(g, 5, table);
        for (int i = 0; i < 10; i++)
            put(g, 6 + i, slots[i]);
    }

    /**
     * Group 18, PersistentActor (main menu): seven entries, the first with the choice of mode;
     * with no more-games link, PersistentActor hides entry 5 and moves entry 6 to y 75.
     */
    static void mainMenu(Group g)
    {
        Value play = choiceItem(0, 120, 0, 60, CENTRE, 60, "Play", NORMAL_GAME, CHOICES,
            new String[] { "Normal", "Timed" }, new int[] { NORMAL_GAME, TIMED_GAME });
        Value[] items = append(new Value[] { play }, entries(1, new String[] { "Help",
            "High scores", "Options", "About", "More games", "Exit" }, new int[] { HELP, SCORES,
            OPTIONS, ABOUT, MORE_GAMES, QUIT }));
        Value list = listHost(28, 40, 120, 102, 3, false, null, null, items);
        screen(g, "Main menu", list, "Select", SELECT, "Exit", QUIT);
    }

    /**
     * Group 19, Overlay (options): rows of a title (child 0) and a list of choices (child 1):
     * sound on or off, and the tutorials' reset. Overlay puts each list at the row's left edge,
     * so the rows stand in the column of the choices and their titles lie left of it. The rows
     * are menu entries, which AppScreen.updateItem anchors the selection bar to.
     */
    static void options(Group g)
    {
        Value sound = choiceItem(0, 60, -86, 80, LEFT, 0, "Sound", OPTIONS_OK, ENTRY,
            new String[] { "On", "Off" }, new int[] { OPTIONS_OK, OPTIONS_OK });
        Value tutorial = choiceItem(15, 60, -86, 80, LEFT, 0, "Tutorials", RESET_TUTORIALS, ENTRY,
            new String[] { "Reset" }, new int[] { RESET_TUTORIALS });
        Value list = listHost(100, 50, 60, 27, 3, false, null, null, sound, tutorial);
        screen(g, "Options", list, "OK", OPTIONS_OK, "Back", SAVE_BACK);
    }

    /** Group 20, PersistentActor (pause menu). */
    static void pauseMenu(Group g)
    {
        Value list = listHost(28, 50, 120, 57, 3, false, null, null, entries(0,
            new String[] { "Resume", "Help", "Options", "Main menu" },
            new int[] { RESUME, HELP, OPTIONS, MAIN_MENU }));
        screen(g, "Paused", list, "Select", SELECT, "Resume", RESUME);
    }

    /**
     * Group 21, Turn (messages and yes/no questions): 4 the stack of title 5 and text 6; 7 and 8
     * the two answers, labelled by Slots 9 and 10 with texts 15 and 14; 13 the box; 11 to 32
     * titles and questions the router names by index.
     */
    static void dialog(Group g)
    {
        Value title = slot(0, 0, 150, 12, "", CENTRE, false);
        Value question = slot(0, 0, 150, 12, "", CENTRE, true);
        Value stack = menuBase(0, 0, 150, 90, 6, false, new Value[] { title, question }, title,
            question);
        Value box = container(13, 40, 150, 96, false, colorRect(0, 0, 150, 96, BLUE), stack);
        Value no = slot(0, 0, 60, 12, "", CENTRE, false);
        Value yes = slot(0, 0, 60, 12, "", CENTRE, false);
        Value noItem = toggle(0, 0, 60, 12, 0, ENTRY, null, no);
        Value yesItem = toggle(60, 0, 60, 12, 0, ENTRY, null, yes);
        // A question's answers are a choice between arrows, which Turn places around them
        Value back = arrow(0);
        Value next = arrow(144);
        Value strip = container(45, 0, 60, 12, true, noItem, yesItem);
        Value answers = listHost(13, 150, 150, 12, 0, true, back, next,
            new Value[] { back, next, strip }, new Value[] { noItem, yesItem });
        screen(g, "", answers, "", 0, "", 0, box);
        put(g, 4, stack);
        put(g, 5, title);
        put(g, 6, question);
        put(g, 7, noItem);
        put(g, 8, yesItem);
        put(g, 9, no);
        put(g, 10, yes);
        put(g, 11, text("Note"));
        put(g, 12, text("Please wait."));
        put(g, 13, box);
        put(g, 14, text("Yes"));
        put(g, 15, text("No"));
        put(g, 16, text("Saved game"));
        put(g, 17, text("Your game is kept for next time."));
        put(g, 18, text("Exit"));
        put(g, 19, text("Do you want to leave the game?"));
        put(g, 20, text("New game"));
        put(g, 21, text("Start a new game?"));
        put(g, 22, text("Continue"));
        put(g, 23, text("Continue the saved game?"));
        put(g, 24, text("More games"));
        put(g, 25, text("Open the web page with more games? The game will close."));
        put(g, 26, text("Turn the sound on?"));
        put(g, 27, text("High scores"));
        put(g, 28, text("Clear all high scores?"));
        put(g, 29, text("Tutorials"));
        put(g, 30, text("The tutorials will show again in your next games."));
        put(g, 31, text("High score"));
        put(g, 32, text("Enter your name in the high scores?"));
    }

    /**
     * Group 23, BattleScreen (help): a list of seven topics; 4 the page host; with the list shown,
     * 5 the chrome's line under the title and 6 the left soft key's text; 7 to 13 that line's text
     * for each topic's page, 14 to 20 the page Slots (in 4).
     */
    static void help(Group g)
    {
        String[] topics = { "Goal", "Controls", "Scoring", "Levels", "Timed play", "Hints",
            "Tutorials" };
        String[] pages = {
            "Swap neighbouring gems to line up three or more of one colour.",
            "Arrow keys move the cursor. Select picks up a gem; an arrow key then swaps it.",
            "Each line scores points. Longer lines and chains score more.",
            "Fill the level bar to reach the next level. Levels score more.",
            "In timed play the bar drains. Lines add time; the game ends when it is empty.",
            "After a while without a move, a hint shows a gem that can be moved.",
            "The first game of each mode shows a tutorial. Options can reset it." };
        Value[] pageSlots = new Value[7];
        for (int i = 0; i < 7; i++)
            pageSlots[i] = slot(0, 0, 156, 12, pages[i], LEFT, true, false);
        Value host = menuBase(10, 40, 156, 148, 3, true, false, pageSlots,
            new Value[] { pageSlots[0] });
        Value[] items = entries(0, topics, new int[] { SELECT, SELECT, SELECT, SELECT, SELECT,
            SELECT, SELECT });
        Value list = listHost(28, 36, 120, 102, 3, false, null, null, items);
        screen(g, "Help", list, "Select", SELECT, "Back", BACK, host);
        put(g, 4, host);
        put(g, 5, text(""));
        put(g, 6, text("Select"));
        for (int i = 0; i < 7; i++)
            put(g, 7 + i, text(topics[i]));
        for (int i = 0; i < 7; i++)
            put(g, 14 + i, pageSlots[i]);
    }

    /**
     * Group 24, AppScreen (name entry for a high score): content is the name field (TextEntry);
     * 4 and 5 the right soft key's text for an empty and a typed name.
     */
    static void nameEntry(Group g)
    {
        Value field = textEntry(28, 90, 120, 12, 10);
        screen(g, "New high score", field, "OK", INSERT_SCORE, "Skip", SHOW_SCORES,
            slot(8, 60, 160, 12, "Enter your name:", CENTRE, false));
        put(g, 4, text("Skip"));
        put(g, 5, text("Delete"));
    }

    /** Group 25, Menu2 (game over): 4 the title, 5 to 8 the four figures, 9 the title's text. */
    static void summary(Group g)
    {
        String[] labels = { "Score", "Level", "Moves", "Time" };
        Value title = slot(0, 24, 176, 12, "", CENTRE, false);
        Value[] figures = new Value[4];
        Value[] rows = new Value[9];
        rows[0] = title;
        for (int i = 0; i < 4; i++)
        {
            figures[i] = slot(96, 60 + 18 * i, 60, 12, "0", RIGHT, false);
            rows[1 + i] = slot(20, 60 + 18 * i, 70, 12, labels[i], LEFT, false);
            rows[5 + i] = figures[i];
        }
        Value panel = container(0, 0, 176, 190, false, rows);
        screen(g, "", panel, "", 0, "Menu", MAIN_MENU);
        put(g, 4, title);
        for (int i = 0; i < 4; i++)
            put(g, 5 + i, figures[i]);
        put(g, 9, text("Game over"));
    }

    /** Group 26, StateController (splash, modes 1 and 2): 0 and 1 the two pages. */
    static void splash(Group g)
    {
        put(g, 0, container(0, 0, 176, 208, false, colorRect(0, 0, 176, 208, DARK),
            sprite(58, 74, 60, 60, BLUE),
            slot(0, 150, 176, 12, "presents", CENTRE, false)));
        put(g, 1, container(0, 0, 176, 208, false, colorRect(0, 0, 176, 208, DARK),
            slot(8, 90, 160, 12, "A game of gems", CENTRE, true)));
    }

    /**
     * Group 27, StateController (title, mode 3): 0 the page; 2 the list sliding the title in,
     * 3 the list blinking the prompt (1 is read by no code).
     */
    static void title(Group g)
    {
        Value logo = sprite(28, 40, 120, 50, YELLOW);
        Value prompt = slot(0, 170, 176, 12, "Press any key", CENTRE, false);
        put(g, 0, container(0, 0, 176, 208, false, colorRect(0, 0, 176, 208, NAVY), logo, prompt));
        put(g, 2, list(false, track(logo, 1, false,
            keys(0, new int[] { 0, 800 }, new int[][] { { 0, -90 }, { 0, 0 } }))));
        put(g, 3, list(false, track(prompt, 5, true,
            keys(800, new int[] { 0, 500 }, new int[][] { { 1, 0 }, { 0, 0 } }, 0))));
    }

    /**
     * Group 29, Selector (language): five languages (Selector maps them by index); 4 the
     * heading that the first start hides.
     */
    static void language(Group g)
    {
        Value heading = slot(0, 24, 176, 12, "Language", CENTRE, false);
        Value list = listHost(38, 50, 100, 72, 3, false, null, null, entries(0,
            new String[] { "English", "Francais", "Deutsch", "Italiano", "Espanol" },
            new int[] { 118, 119, 120, 122, 123 }));
        screen(g, "", list, "Select", SELECT, "", 0, heading);
        put(g, 4, heading);
    }

    // ---- widgets ----

    /**
     * Puts a screen's first four values: its root (background, title, extra widgets, content,
     * soft keys), the content and the soft keys.
     */
    static void screen(Group g, String title, Value content, String left, int leftKey, String right,
        int rightKey, Value... extra)
    {
        Value leftKeyItem = softKey(2, 194, left, LEFT, leftKey);
        Value rightKeyItem = softKey(110, 194, right, RIGHT, rightKey);
        Value[] head = { colorRect(0, 0, 176, 208, NAVY), slot(0, 6, 176, 12, title, CENTRE, false) };
        Value[] children = append(append(head, extra), content, leftKeyItem, rightKeyItem);
        put(g, 0, container(0, 0, 176, 208, false, children));
        put(g, 1, content);
        put(g, 2, leftKeyItem);
        put(g, 3, rightKeyItem);
    }

    static Value softKey(int left, int top, String text, int align, int key)
    {
        return toggle(left, top, 64, 12, key, PLAIN, null, slot(0, 0, 64, 12, text, align, false));
    }

    /**
     * Menu entries, the first at row first: ToggleSwitches passing their key to handleKey, each
     * with its text in a Slot, one every 15 pixels down.
     */
    static Value[] entries(int first, String[] texts, int[] keys)
    {
        Value[] items = new Value[texts.length];
        for (int i = 0; i < texts.length; i++)
            items[i] = toggle(0, 15 * (first + i), 120, 12, keys[i], ENTRY, null,
                slot(0, 0, 120, 12, texts[i], CENTRE, false));
        return items;
    }

    /**
     * An entry width wide with a title (child 0, at titleLeft) and a horizontal list of choices
     * (child 1, 60 wide at choiceLeft), whose children are the two arrows and the clipped strip of
     * choices.
     */
    static Value choiceItem(int top, int width, int titleLeft, int titleWidth, int titleAlign,
        int choiceLeft, String title, int key, int action, String[] choices, int[] keys)
    {
        Value[] items = new Value[choices.length];
        for (int i = 0; i < choices.length; i++)
            items[i] = toggle(44 * i, 0, 44, 12, keys[i], PLAIN, null,
                slot(0, 0, 44, 12, choices[i], CENTRE, false));
        Value back = arrow(0);
        Value next = arrow(54);
        Value strip = container(8, 0, 44, 12, true, items);
        Value choice = listHost(choiceLeft, 0, 60, 12, 0, true, back, next,
            new Value[] { back, next, strip }, items);
        return toggle(0, top, width, 12, key, action, null,
            slot(titleLeft, 0, titleWidth, 12, title, titleAlign, false), choice);
    }

    static Value arrow(int left)
    {
        // Frames 0 normal, 1 highlighted, 2 unlinked
        short[] frames = new short[24];
        for (int f = 0; f < 3; f++)
        {
            frames[8 * f + 2] = 5;
            frames[8 * f + 3] = (short)(f == 2 ? 1 : 9);
            frames[8 * f + 5] = (short)(f == 1 ? 1 : 0);
            frames[8 * f + 6] = 6;
            frames[8 * f + 7] = 12;
        }
        Value icon = Value.icon(0, 0, 6, 12, true,
            Value.animationFrames(frames, Value.blankImage(5, 9, YELLOW)), 0);
        return toggle(left, 0, 6, 12, 0, ARROW, null, icon);
    }

    /**
     * A tab of the high-score list, linked to the table it shows. The focused tab takes the
     * select key, so it passes on the reset of the scores (the left soft key's).
     */
    static Value tab(int left, String text, Value table)
    {
        return toggle(left, 0, 100, 12, RESET_SCORES, PLAIN, table,
            slot(0, 0, 100, 12, text, CENTRE, false));
    }

    static Value container(int left, int top, int width, int height, boolean clips,
        Value... children)
    {
        Value value = Value.of(ArchiveWriter.CONTAINER);
        return children(value.widgetFields(left, top, width, height, true), clips, children);
    }

    static Value children(Value value, boolean clips, Value[] children)
    {
        value.booleanField(clips).intField(children.length);
        for (Value child : children)
            value.valueField(child);
        return value;
    }

    /**
     * A ToggleSwitch, linked and not selected: its children, the widget it links to, then
     * key (the code it passes on) and its action.
     */
    static Value toggle(int left, int top, int width, int height, int key, int action, Value link,
        Value... children)
    {
        Value value = Value.of(ArchiveWriter.TOGGLE_SWITCH).widgetFields(left, top, width, height, true);
        return children(value, false, children).valueField(link).booleanField(true)
            .booleanField(false).booleanField(false).byteField(key).byteField(action);
    }

    /** A MenuBase: its children, then the items it stacks gap apart (children themselves). */
    static Value menuBase(int left, int top, int width, int height, int gap, boolean clips,
        Value[] children, Value... items)
    {
        return menuBase(left, top, width, height, gap, clips, true, children, items);
    }

    static Value menuBase(int left, int top, int width, int height, int gap, boolean clips,
        boolean visible, Value[] children, Value[] items)
    {
        Value value = Value.of(ArchiveWriter.MENU_BASE).widgetFields(left, top, width, height, visible);
        return items(children(value, clips, children), gap, items);
    }

    static Value items(Value value, int gap, Value[] items)
    {
        value.shortField(gap).intField(items.length);
        for (Value item : items)
            value.valueField(item);
        return value;
    }

    /** A vertical ListHost whose children are its entries. */
    static Value listHost(int left, int top, int width, int height, int gap, boolean horizontal,
        Value back, Value next, Value... items)
    {
        return listHost(left, top, width, height, gap, horizontal, back, next, items, items);
    }

    static Value listHost(int left, int top, int width, int height, int gap, boolean horizontal,
        Value back, Value next, Value[] children, Value[] items)
    {
        // A horizontal list scrolls its entries' container to the selected one: it clips
        Value value = Value.of(ArchiveWriter.LIST_HOST).widgetFields(left, top, width, height, true);
        return items(children(value, horizontal, children), gap, items).booleanField(horizontal)
            .valueField(back).valueField(next);
    }

    static Value slot(int left, int top, int width, int height, String text, int align,
        boolean wrap)
    {
        return slot(left, top, width, height, text, align, wrap, true);
    }

    static Value slot(int left, int top, int width, int height, String text, int align,
        boolean wrap, boolean visible)
    {
        return Value.of(ArchiveWriter.SLOT).widgetFields(left, top, width, height, visible)
            .untypedValueField(Value.text(text)).untypedValueField(FONT).byteField(align)
            .booleanField(wrap);
    }

    /**
     * A TextEntry: an empty Container, its caret, its text Slot, the longest text, then
     * capitals first, locked and digits only.
     */
    static Value textEntry(int left, int top, int width, int height, int maxLength)
    {
        Value value = Value.of(ArchiveWriter.TEXT_ENTRY).widgetFields(left, top, width, height, true);
        return children(value, false, new Value[0]).valueField(colorRect(0, 0, 1, height, YELLOW))
            .valueField(slot(0, 0, width - 2, height, "", LEFT, false)).shortField(maxLength)
            .booleanField(true).booleanField(false).booleanField(false);
    }

    static Value colorRect(int left, int top, int width, int height, int rgb)
    {
        return Value.colorRect(left, top, width, height, true, rgb >> 16 & 255, rgb >> 8 & 255,
            rgb & 255);
    }

    /** A Sprite showing a one-colour image of its own size. */
    static Value sprite(int left, int top, int width, int height, int rgb)
    {
        return Value.sprite(left, top, width, height, true, Value.blankImage(width, height, rgb));
    }

    static Value painter(int left, int top, int width, int height, boolean visible)
    {
        return Value.of(ArchiveWriter.PAINTER).widgetFields(left, top, width, height, visible);
    }

    static Value text(String text)
    {
        return Value.text(text);
    }

    // ---- animation ----

    /**
     * A keyframe table (short[], type 7) of 16-bit samples in whole units, interpolated:
     * [0] frame count, [1] channels, [2] bytes a sample, [3] precision bits, [4] interpolate,
     * [5] loop length (0 none), the frame times, then each frame's samples.
     */
    static Value keys(int loop, int[] times, int[][] samples)
    {
        return keys(loop, times, samples, 1);
    }

    static Value keys(int loop, int[] times, int[][] samples, int interpolate)
    {
        int channels = samples[0].length;
        short[] table = new short[6 + times.length * (1 + channels)];
        table[0] = (short)times.length;
        table[1] = (short)channels;
        table[2] = 2;
        table[3] = 0;
        table[4] = (short)interpolate;
        table[5] = (short)loop;
        for (int i = 0; i < times.length; i++)
        {
            table[6 + i] = (short)times[i];
            for (int c = 0; c < channels; c++)
                table[6 + times.length + i * channels + c] = (short)samples[i][c];
        }
        return Value.shorts(table);
    }

    /** Frame numbers 0 to count - 1 over period, looping (for an Icon's property 7). */
    static Value frames(int count, int period)
    {
        return keys(period, new int[] { 0, period - 1 }, new int[][] { { 0, 0 }, { count, 0 } });
    }

    /** A hop of dy pixels and back (position, relative). */
    static Value bounce(int dy)
    {
        return keys(0, new int[] { 0, 100, 200 }, new int[][] { { 0, 0 }, { 0, dy }, { 0, 0 } });
    }

    /**
     * A Track: the node it drives, the property (1 position, 2 size, 5 visible, 7 frame), absolute
     * (false adds the samples to the value read from the target), then its keyframe table.
     */
    static Value track(Value target, int property, boolean absolute, Value keys)
    {
        return Value.of(ArchiveWriter.TRACK).valueField(target).intField(property)
            .booleanField(absolute).untypedValueField(keys);
    }

    /**
     * An UpdatableList at position 0, scale 1, passing time on to its nodes; held (its active
     * flag) it keeps its position until its reader lets it run.
     */
    static Value list(boolean held, Value... nodes)
    {
        Value value = Value.of(ArchiveWriter.UPDATABLE_LIST).intField(0).booleanField(held)
            .intField(65536).intField(nodes.length);
        for (Value node : nodes)
            value.valueField(node);
        return value;
    }

    /** A Timeline: an UpdatableList whose node i runs from bounds[2i] for bounds[2i + 1]. */
    static Value timeline(Value[] nodes, int[] bounds)
    {
        Value value = Value.of(ArchiveWriter.TIMELINE).intField(0).booleanField(true)
            .intField(65536).intField(nodes.length);
        for (Value node : nodes)
            value.valueField(node);
        value.shortField(bounds.length);
        for (int b : bounds)
            value.shortField(b);
        return value;
    }

    // ---- images and frames ----

    /**
     * A gem: four frames of 16 x 16 from a one-colour image, the box shrinking and growing so an
     * animation of property 7 shows.
     */
    static Value gem(int rgb)
    {
        int[] sizes = { 14, 12, 10, 12 };
        short[] frames = new short[8 * sizes.length];
        for (int f = 0; f < sizes.length; f++)
        {
            int s = sizes[f];
            short[] frame = { 0, 0, (short)s, (short)s, (short)((16 - s) / 2), (short)((16 - s) / 2),
                16, 16 };
            System.arraycopy(frame, 0, frames, 8 * f, 8);
        }
        return Value.animationFrames(frames, Value.blankImage(14, 14, rgb));
    }

    /** The hint's marker: a 16 x 16 ring in frames 0 and 1, a clear pixel in frames 2 and 3. */
    static Value hintMarker(int rgb)
    {
        byte[] pixels = new byte[16 * 16];
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                pixels[y * 16 + x] = (byte)(x < 2 || x > 13 || y < 2 || y > 13 ? 1 : 0);
        byte[] colours = { 0, 0, 0, (byte)(rgb >> 16), (byte)(rgb >> 8), (byte)rgb };
        short[] frames = new short[8 * 4];
        for (int f = 0; f < 4; f++)
        {
            short[] frame = f < 2 ? new short[] { 0, 0, 16, 16, 0, 0, 16, 16 }
                : new short[] { 8, 8, 1, 1, 8, 8, 16, 16 };
            System.arraycopy(frame, 0, frames, 8 * f, 8);
        }
        return Value.animationFrames(frames,
            Value.indexedImage(16, 16, pixels, Value.palette(colours), new byte[] { 0 }));
    }

    /** 36 frames of 3 x 3 for Panel's nine-slice frames (the cursor reads frame numbers up to 35). */
    static Value pieces(int rgb)
    {
        short[] frames = new short[8 * 36];
        for (int f = 0; f < 36; f++)
        {
            short[] frame = { 0, 0, 3, 3, 0, 0, 3, 3 };
            System.arraycopy(frame, 0, frames, 8 * f, 8);
        }
        return Value.animationFrames(frames, Value.blankImage(3, 3, rgb));
    }

    /**
     * A GlyphRun with plain box glyphs for the codes 32 to 126 (space blank, capitals and digits
     * 8 high, small letters 6, punctuation 2), drawn from a strip whose left 5 columns are the
     * colour and right 5 clear. Lines are 12 apart.
     */
    static Value font(int rgb)
    {
        Value layout = Value.of(ArchiveWriter.TEXT_LAYOUT)
            .untypedValueField(Value.frameTable(boxGlyphs())).intField(3 + 95).shortField(12);
        Value image = boxStrip(rgb);
        return Value.of(ArchiveWriter.GLYPH_RUN).untypedValueField(layout)
            .valueField(Value.animationFrames(new short[8], image)).byteField(2);
    }

    /** The box glyphs of codes 32 to 126, 8 shorts each with the code last. */
    static short[] boxGlyphs()
    {
        short[] glyphs = new short[8 * 95];
        for (int code = 32; code <= 126; code++)
        {
            int h = code >= 'a' && code <= 'z' ? 6 : Character.isLetterOrDigit(code) ? 8 : 2;
            int w = Character.isLetterOrDigit(code) ? 5 : 2;
            short[] glyph = { (short)(code == ' ' ? 5 : 0), 0, (short)w, (short)h, 1,
                (short)(9 - h), (short)(code == ' ' ? 3 : w), (short)code };
            System.arraycopy(glyph, 0, glyphs, 8 * (code - 32), 8);
        }
        return glyphs;
    }

    /** The glyphs' strip: its left 5 columns the colour, the right 5 clear. */
    static Value boxStrip(int rgb)
    {
        byte[] pixels = new byte[10 * 9];
        for (int y = 0; y < 9; y++)
            for (int x = 0; x < 5; x++)
                pixels[y * 10 + x] = 1;
        byte[] colours = { 0, 0, 0, (byte)(rgb >> 16), (byte)(rgb >> 8), (byte)rgb };
        return Value.indexedImage(10, 9, pixels, Value.palette(colours), new byte[] { 0 });
    }

    // ---- sound ----

    /**
     * A standard MIDI file, format 0, 96 ticks a beat: a piano playing the notes one after the
     * other, each ticks long.
     */
    static byte[] midi(int[] notes, int ticks)
    {
        java.io.ByteArrayOutputStream track = new java.io.ByteArrayOutputStream();
        track.write(0);
        track.write(0xc0);
        track.write(0);
        for (int note : notes)
        {
            track.write(new byte[] { 0, (byte)0x90, (byte)note, 100 }, 0, 4);
            track.write(new byte[] { (byte)ticks, (byte)0x80, (byte)note, 0 }, 0, 4);
        }
        track.write(new byte[] { 0, (byte)0xff, 0x2f, 0 }, 0, 4);
        java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
        file.write(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 }, 0, 14);
        file.write(new byte[] { 'M', 'T', 'r', 'k', 0, 0, 0, (byte)track.size() }, 0, 8);
        byte[] events = track.toByteArray();
        file.write(events, 0, events.length);
        return file.toByteArray();
    }

    // ---- helpers ----

    /** Adds v as value index of g, after nulls for the indexes no code reads. */
    static void put(Group g, int index, Value v)
    {
        if (g.size() > index)
            throw new IllegalStateException("value " + index + " put twice");
        while (g.size() < index)
            g.add(null);
        g.add(v);
    }

    static Value[] append(Value[] head, Value... tail)
    {
        Value[] all = new Value[head.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }
}
