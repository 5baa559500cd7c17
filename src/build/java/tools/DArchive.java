package tools;

import java.io.File;

import static tools.Archive.append;
import static tools.Archive.boxGlyphs;
import static tools.Archive.boxStrip;
import static tools.Archive.midi;
import static tools.Archive.put;
import static tools.Archive.text;

import tools.ArchiveWriter.Group;
import tools.ArchiveWriter.Value;

/**
 * Writes program D's resource archive, game.0, game.1, ..., into the folder given: the groups that
 * GameApp.loadAsset reads by id, each holding the values its readers take by index, with the
 * types they cast to (ObjectTemplate describes the format). A composite group's back-references
 * count after its parents' values (refBase). Placeholders: images of one colour, a font of plain
 * boxes, short English texts, short MIDI clips. Widget fields are x, y, width, height on the
 * 240 x 432 canvas (GameMidlet.WIDTH and HEIGHT). A scene's group starts with the values
 * GameScene2.initScene takes in order: 0 the scene's frame, 1 its root widget, 2 and 3 the soft
 * keys (Command with an Animation as child 0).
 */
public final class DArchive
{
    // ObjectReader.readValue's type bytes
    static final int HELP = 2, IMAGE = 3, TABLE = 5, ANIMATOR = 6, FONT = 8, LOOKUP = 9,
        FRAME = 13, COLOR_BOX = 14, LABEL = 16, FORM = 17, COMMAND = 18, SPRITE = 19, BOARD = 20,
        ENTRY = 21, SOUND = 22;

    static final int W = 240, H = 432, WHITE = 0xffffff, YELLOW = 0xffe040, GREY = 0x808080,
        NAVY = 0x101840, BLUE = 0x3050c0;

    // Group ids 0 to 50; 31 to 50 are the language groups (GameApp.languageAsset), four per language
    static final Group[] G = new Group[51];

    public static void main(String[] args) throws Exception
    {
        ArchiveWriter archive = new ArchiveWriter();
        for (int id = 0; id < G.length; ++id)
        {
            G[id] = archive.group();
            G[id].byteTypes = true;
        }
        // 0 to 5: parents whose values no code reads; 31 to 50 likewise (each language's 4 groups)
        put(G[6], 0, Value.blankImage(8, 31, BLUE).as(IMAGE));
        popup(G[6]);
        put(G[7], 0, widget(HELP, 0, 0, W, H, true));
        fonts(G[8]);
        for (int i = 0; i < 2; ++i)
            put(G[9], i, Value.animationFrames(box(8), Value.blankImage(8, 8, WHITE).as(IMAGE)));
        chrome(G[10]);
        gameTexts(G[11]);
        keyTexts(G[12]);
        about(G[14], 14);
        moreGames(G[13]);
        gameAssets(G[15]);
        gameScreen(G[16]);
        scores(G[17], 1);
        mainMenu(G[18]);
        options(G[19]);
        pauseMenu(G[20]);
        dialog(G[21]);
        scores(G[22], 2);
        nameEntry(G[23]);
        summary(G[24]);
        splash(G[25], G[26]);
        sounds(G[27], G[28]);
        language(G[29]);
        // Back-references count through the parents' values first (GameApp.loadAsset's composites)
        int[][] parents = { {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, { 7, 8, 9, 0, 5, 6 }, { 8, 33 },
            { 10, 32 }, { 10, 12 }, { 10, 12 }, { 10, 33 }, { 10, 15, 11, 33 }, { 10, 12, 34 },
            { 10, 12 }, { 10, 12 }, { 10, 12 }, { 10, 12 }, { 10, 12 }, { 10, 12 }, { 10, 12 },
            { 10, 5 }, { 10, 5 }, {}, {}, { 10, 6, 5, 32 }, { 10, 5, 32 } };
        for (int id = 0; id < parents.length; ++id)
            for (int p = 0; p < parents[id].length; ++p)
                G[id].refBase += G[parents[id][p]].size();
        archive.writeTo(new File(args[0]), "game", 4096);
    }

    // ---- groups ----

    /** Group 6, AnimatedPanel: 0-2 images, 3 the table running 8-11, 4-7 their keyframes, 12-15 the bars they move. */
    static void popup(Group g)
    {
        put(g, 1, Value.blankImage(8, 31, NAVY).as(IMAGE));
        put(g, 2, Value.blankImage(8, 31, BLUE).as(IMAGE));
        Value[] bars = new Value[4], keys = new Value[4], animators = new Value[4];
        for (int i = 0; i < 4; ++i)
        {
            bars[i] = widget(HELP, 0, 0, 4, 4, false);
            keys[i] = keys(0, new int[] { 0, 200 }, new int[][] { { 0, 0 }, { 0, 0 } });
            animators[i] = animator(bars[i], 1, false, keys[i]);
        }
        put(g, 3, table(animators));
        for (int i = 0; i < 4; ++i)
            put(g, 4 + i, keys[i]);
        for (int i = 0; i < 4; ++i)
            put(g, 8 + i, animators[i]);
        for (int i = 0; i < 4; ++i)
            put(g, 12 + i, bars[i]);
    }

    /** Group 8: fonts 1 normal, 2 focus, 3 dimmed (GameScene2.applyCommandState, ScoresScreen). */
    static void fonts(Group g)
    {
        put(g, 1, font(WHITE));
        put(g, 2, font(YELLOW));
        put(g, 3, font(GREY));
    }

    /** Group 10, every scene: 13, 14 the soft keys' moves; Layer: 15 lower pane, 16 upper pane, 17 backdrop. */
    static void chrome(Group g)
    {
        put(g, 13, keys(0, new int[] { 0, 200 }, new int[][] { { 0, 24 }, { 0, 0 } }));
        put(g, 14, keys(0, new int[] { 0, 200 }, new int[][] { { 0, 24 }, { 0, 0 } }));
        put(g, 15, frame(0, 0, W, 20, new Value[] { colorBox(0, 0, W, 20, NAVY) }));
        put(g, 16, frame(0, 0, W, H, new Value[] { colorBox(0, 0, W, H, 0x000000) }));
        put(g, 17, colorBox(0, 0, W, H, NAVY));
    }

    /** Group 12: soft-key words (DialogPanel.onShow's slots, GameScene2.updateSoftKeys). */
    static void keyTexts(Group g)
    {
        put(g, 4, text("OK"));
        put(g, 6, text("Back"));
        put(g, 8, text("Select"));
        put(g, 9, text("Menu"));
        put(g, 10, text("Clear"));
        put(g, 14, text("No"));
    }

    /** Group 18, the main menu. */
    static void mainMenu(Group g)
    {
        Value font = font(WHITE);
        screen(g, font, menu(font, new String[] { "New game", "Timed game", "Options", "High scores",
            "About", "More games", "Exit" }, new int[] { 83, 80, 14, 16, 15, 87, 21 }), "Select", 4,
            "Exit", 21, new Value[0]);
    }

    /** Group 20, the pause menu. */
    static void pauseMenu(Group g)
    {
        Value font = font(WHITE);
        screen(g, font, menu(font, new String[] { "Resume", "Options", "Main menu" },
            new int[] { 90, 14, 2 }), "Select", 4, "Back", 90, new Value[0]);
    }

    /** Group 13, more games (platform type 1): the plain base values. */
    static void moreGames(Group g)
    {
        Value font = font(WHITE);
        screen(g, font, label(10, 60, 220, 40, "More games: see the web site.", font, 1),
            null, 0, "Back", 1, new Value[0]);
    }

    /** Group 14, about: root Form; 4 the label, 5 the text before the version, 6 after it. */
    static void about(Group g, int id)
    {
        Value font = font(WHITE);
        Value line = label(0, 0, 220, 14, "", font, 1);
        Value form = form(FORM, 10, 80, 220, 200, 10, new Value[] { label(0, 0, 220, 14, "Gems", font, 1), line });
        screen(g, font, form, null, 0, "Back", 1, new Value[0]);
        put(g, 4, line);
        put(g, 5, text("Version "));
        put(g, 6, text(""));
    }

    /**
     * Group 21, the dialogs: root Board2 of the two answers (7, 8, labels 9, 10), 4 the Form with
     * title 5 and body 6, 13 the panel around it; texts at the indexes GameApp.showScreen passes.
     */
    static void dialog(Group g)
    {
        Value font = font(WHITE);
        Value title = label(0, 0, 206, 14, "", font, 1);
        Value body = label(0, 0, 206, 14, "", font, 1);
        Value host = form(FORM, 0, 10, 206, 60, 10, new Value[] { title, body });
        Value yesLabel = label(0, 1, 206, 14, "", font, 1);
        Value noLabel = label(0, 1, 206, 14, "", font, 1);
        Value yes = command(0, 0, 206, 16, new Value[] { yesLabel }, null, 1, 1);
        Value no = command(206, 0, 206, 16, new Value[] { noLabel }, null, 1, 1);
        Value answers = choice(0, 80, 206, 16, font, yes, no, 0);
        Value panel = frame(17, 150, 206, 110, new Value[] { colorBox(0, 0, 206, 150, NAVY), host, answers });
        Value leftKey = softKey(font, 0, "", 4, 0), rightKey = softKey(font, 160, "", 1, 2);
        put(g, 0, frame(0, 0, W, H, new Value[] { panel, leftKey, rightKey }));
        put(g, 1, answers);
        put(g, 2, leftKey);
        put(g, 3, rightKey);
        put(g, 4, host);
        put(g, 5, title);
        put(g, 6, body);
        put(g, 7, yes);
        put(g, 8, no);
        put(g, 9, yesLabel);
        put(g, 10, noLabel);
        put(g, 13, panel);
        String[] texts = { "Sound", "Yes", "No", "", "Exit", "Quit the game?", "", "", "Continue",
            "Continue the saved game?", "More games", "Open the web site on exit?", "Turn sound on?",
            "Reset scores", "Clear all high scores?", "Tutorials", "The tutorials will show again.",
            "Game", "Save and quit?" };
        for (int i = 0; i < texts.length; ++i)
            put(g, 14 + i, text(texts[i]));
    }

    /** Group 19, options: rows of kind 13 (music, vibration) with a horizontal Board2 of On/Off, then reset tutorials. */
    static void options(Group g)
    {
        Value font = font(WHITE);
        Value music = optionRow(font, "Music", 0, 11);
        Value vibration = optionRow(font, "Vibration", 24, 12);
        Value reset = entry(font, 48, "Reset tutorials", 10);
        Value root = board(BOARD, 10, 50, 220, 200, 4, new Value[] { music, vibration, reset }, false);
        screen(g, font, root, "Select", 4, "Back", 17, new Value[0]);
    }

    /**
     * Groups 17 and 22, high scores: root Board2 of two tabs (one shown at a time between arrows),
     * 4 the view, 5 the table (children: names 0-4, scores 5-9, places 10-14), 6-15 its labels.
     * Back goes to the screen before (1), or after name entry (22) to the main menu (2).
     */
    static void scores(Group g, int back)
    {
        Value font = font(WHITE);
        Value[] rows = new Value[15];
        for (int i = 0; i < 5; ++i)
        {
            rows[i] = label(30, 20 * i, 110, 14, "", font, 0);
            rows[5 + i] = label(140, 20 * i, 70, 14, "", font, 2);
            rows[10 + i] = label(0, 20 * i, 24, 14, (i + 1) + ".", font, 2);
        }
        Value table = children(widget(FORM, 0, 0, 220, 100, true), rows).shortField(6).intField(0);
        Value view = frame(10, 70, 220, 100, new Value[] { table });
        Value tab1 = command(0, 0, 220, 16, new Value[] { label(0, 1, 220, 14, "Normal", font, 1) }, table, 92, 1);
        Value tab2 = command(220, 0, 220, 16, new Value[] { label(0, 1, 220, 14, "Timed", font, 1) }, table, 92, 1);
        Value tabs = choice(10, 40, 220, 16, font, tab1, tab2, 0);
        screen(g, font, tabs, "Reset", 92, "Back", back, new Value[] { view });
        put(g, 4, view);
        put(g, 5, table);
        for (int i = 0; i < 10; ++i)
            put(g, 6 + i, rows[i]);
    }

    /** Group 23, name entry: root ItemSelection, OK enters the score (13); 4-6 the soft-key words. */
    static void nameEntry(Group g)
    {
        Value font = font(WHITE);
        Value entry = Value.of(ENTRY).widgetFields(20, 120, 200, 20, true).intField(0)
            .valueField(colorBox(0, 0, 2, 14, WHITE)).valueField(label(0, 0, 200, 14, "", font, 0))
            .shortField(8).booleanField(true).booleanField(false).booleanField(false);
        screen(g, font, entry, "OK", 13, "Back", 1, new Value[] { label(10, 90, 220, 14, "Your name:", font, 1) });
        put(g, 4, text("Back"));
        put(g, 5, text("OK"));
        put(g, 6, text("Clear"));
    }

    /** Group 24, the game-over summary: 4 the heading, 5-8 the four figures, 9 the heading's text. */
    static void summary(Group g)
    {
        Value font = font(WHITE);
        Value[] labels = new Value[5];
        for (int i = 0; i < 5; ++i)
            labels[i] = label(20, 60 + 24 * i, 200, 14, "", font, 1);
        screen(g, font, frame(0, 0, W, H, labels), "OK", 4, "Menu", 2, new Value[0]);
        for (int i = 0; i < 5; ++i)
            put(g, 4 + i, labels[i]);
        put(g, 9, text("Game over"));
    }

    /** Groups 25 and 26, the splash: 25's 0 and 1 frames; 26's 0 frame and 2, 3 running tables. */
    static void splash(Group g, Group next)
    {
        Value font = font(WHITE);
        put(g, 0, frame(0, 0, W, H, new Value[] { colorBox(0, 0, W, H, NAVY) }));
        put(g, 1, frame(0, 0, W, H, new Value[] { label(20, 150, 200, 14, "Loading", font, 1) }));
        Value title = label(20, 150, 200, 14, "Gems", font(YELLOW), 1);
        put(next, 0, frame(0, 0, W, H, new Value[] { colorBox(0, 0, W, H, NAVY), title }));
        put(next, 2, table(new Value[] { animator(title, 1, false,
            keys(0, new int[] { 0, 500 }, new int[][] { { 0, -20 }, { 0, 0 } })) }));
        put(next, 3, table(new Value[0]));
    }

    /** Group 29, the language menu: root Board2 of ids 118-123, 4 the heading, 21-35 three texts each. */
    static void language(Group g)
    {
        Value font = font(WHITE);
        Value heading = label(10, 30, 220, 14, "Language", font, 1);
        screen(g, font, menu(font, new String[] { "English", "English 2", "English 3", "English 4",
            "English 5" }, new int[] { 118, 120, 123, 119, 122 }), "Select", 4, null, 0,
            new Value[] { heading });
        put(g, 4, heading);
        // GameScene.handleEvent: left key, right key, heading; the second language's heading comes before its right key
        for (int i = 21; i <= 35; ++i)
            put(g, i, text(i % 3 == 0 ? "Select" : (i % 3 == 2) != (i == 25 || i == 26) ? "Language" : ""));
    }

    /** Groups 27 (effects 0-10) and 28 (0 the music). */
    static void sounds(Group effects, Group music)
    {
        for (int i = 0; i <= 10; ++i)
            put(effects, i, sound(midi(new int[] { 60 + i, 64 + i }, 24)));
        put(music, 0, sound(midi(new int[] { 60, 64, 67, 72, 67, 64 }, 48)));
    }

    /** Group 11, game texts: 0-2, 4 panels; 3, 25 labels; texts 5-24. */
    static void gameTexts(Group g)
    {
        Value font = font(WHITE);
        Value info = label(0, 0, 196, 40, "", font, 1);
        Value outer = frame(0, 0, 208, 130, new Value[0]);
        Value inner = frame(3, 3, 202, 124, new Value[0]);
        Value page = frame(3, 19, 196, 105, new Value[] { info });
        Value counter = label(3, 4, 196, 19, "", font, 1);
        // The tutorial panel: its two frames (GameScreen's Menus), the tip page and the "(n of m)" line
        put(g, 0, frame(16, 61, 208, 130, new Value[] { outer, inner, page, counter }));
        put(g, 1, outer);
        put(g, 2, inner);
        put(g, 3, info);
        put(g, 4, page);
        // 5-14 the tips by stage, 16 and 19 the tutorial's soft keys, 20 the left key at its end,
        // 17 and 18 the keys after it, 21 and 22 the counter's words
        String[] tips = { "Line up three alike.", "Move with the arrows.", "Press 5 to pick a gem.",
            "Push it to a neighbour.", "Points fill the bar.", "Now it is your turn.",
            "The bar is your time.", "It drains as time goes.", "Empty bar: game over.",
            "Points add time.", "", "Menu", "Menu", "", "Skip", "Play", "(", " of ", "", "" };
        for (int i = 0; i < 20; ++i)
            put(g, 5 + i, text(tips[i]));
        put(g, 25, counter);
    }

    /**
     * Group 15, the game's parts: 0 cursor frame, 1 and 2 cursor frames (Level), 3 font, 4 and 5
     * Menu styles, 7-14 cell renderers, paths, animators, texts 30-36 ("Level 88"), tables.
     */
    static void gameAssets(Group g)
    {
        int[] gems = { 0xe02020, 0x20c020, 0x2040e0, 0xe0e020, 0xe020e0, 0x20e0e0, 0xf08020 };
        Value cursor = frame(0, 0, 28, 28, new Value[0]);
        put(g, 0, cursor);
        put(g, 1, level(36, 3, YELLOW));
        put(g, 2, level(36, 3, WHITE));
        put(g, 3, font(WHITE));
        put(g, 4, level(36, 3, BLUE));
        put(g, 5, level(36, 3, NAVY));
        for (int i = 0; i < 7; ++i)
            put(g, 7 + i, gem(gems[i]));
        Value select = widget(HELP, 0, 0, 28, 28, false);
        // The hint (14) and a picked gem's glow (15) blink between the gem's two frames
        put(g, 14, keys(600, new int[] { 0, 300 }, new int[][] { { 0, 0 }, { 1, 0 } }));
        put(g, 15, keys(600, new int[] { 0, 300 }, new int[][] { { 0, 0 }, { 1, 0 } }));
        put(g, 16, animator(select, 1, false, keys(0, new int[] { 0, 100 }, new int[][] { { 0, 0 }, { 0, 0 } })));
        put(g, 17, animator(select, 1, false, keys(0, new int[] { 0, 100 }, new int[][] { { 0, 0 }, { 0, 0 } })));
        put(g, 18, select);
        // The swap slides by direction (up-left, up, up-right, left, right, down-left, down,
        // down-right): a cell over by 300 ms, and back by 600 for a refused swap
        int[][] steps = { { -1, -1 }, { 0, -1 }, { 1, -1 }, { -1, 0 }, { 1, 0 }, { -1, 1 }, { 0, 1 }, { 1, 1 } };
        for (int i = 19; i <= 26; ++i)
            put(g, i, keys(0, new int[] { 0, 300, 600 }, new int[][] { { 0, 0 },
                { 26 * steps[i - 19][0], 26 * steps[i - 19][1] }, { 0, 0 } }));
        put(g, 29, label(20, 140, 200, 30, "", (Value)null, 1));
        String[] words = { "Good", "Great", "Superb", "Amazing", "Incredible", "Time up", "Level 88" };
        for (int i = 0; i < words.length; ++i)
            put(g, 30 + i, text(words[i]));
        put(g, 37, table(new Value[0]));
        put(g, 38, animator(select, 5, false, keys(400, new int[] { 0, 200 }, new int[][] { { 1, 0 }, { 0, 0 } }, 0)));
        for (int i = 39; i <= 42; ++i)
            put(g, i, keys(0, new int[] { 0, 300 }, new int[][] { { 0, 0 }, { i % 2 == 0 ? 20 : -20, 0 } }));
        Value intro = widget(HELP, 0, 0, W, 30, false);
        put(g, 43, animator(intro, 1, false, keys(0, new int[] { 0, 500 }, new int[][] { { 0, -30 }, { 0, 0 } })));
        put(g, 44, animator(intro, 1, false, keys(0, new int[] { 0, 500 }, new int[][] { { 0, 0 }, { 0, -30 } })));
        // Piece's move: the cursor frame's size (2) along 46, which Piece sets from home to the
        // stretched size
        Value stretch = keys(0, new int[] { 0, 300 }, new int[][] { { 31, 31 }, { 31, 31 } });
        put(g, 45, table(new Value[] { animator(cursor, 2, true, stretch) }));
        put(g, 46, stretch);
    }

    /**
     * Group 16, the game screen: the base values, 1 the hint view, 4 the hint frame, 5 the save
     * label, 6 the board's back, 23-25 Menu frames, 26 the ticker, 27 the level label; as
     * GameScreen's widgets: 7-13 the bar's parts, 14-21 gem frames, 22 the score path.
     */
    static void gameScreen(Group g)
    {
        Value font = font(WHITE);
        // The gems' frame (4) sits in a backdrop at the cursor's origin; the root (1) lies over it,
        // and the board's border (6) is brought to the front
        Value hint = frame(0, 0, 212, 216, new Value[0]);
        Value gems = frame(16, 61, 212, 216, new Value[] { colorBox(0, 0, 212, 216, NAVY), hint });
        Value hintView = frame(16, 61, 212, 216, new Value[0]);
        Value board = frame(14, 59, 216, 220, new Value[] { colorBox(0, 0, 216, 2, BLUE),
            colorBox(0, 218, 216, 2, BLUE), colorBox(0, 0, 2, 220, BLUE), colorBox(214, 0, 2, 220, BLUE) });
        Value save = label(130, 23, 100, 14, "", font, 2);
        Value bonus = frame(16, 300, 100, 20, new Value[0]);
        Value help = frame(124, 300, 104, 20, new Value[0]);
        Value hud = frame(0, 20, W, 20, new Value[0]);
        Value levelLabel = label(10, 23, 100, 14, "", font, 0);
        // The bar: 7 fill, 8 frame, 9 icon, 10 label, 11 glow, 12 cap, 13 back (8, 10, 11 timed only)
        Value[] bar = { colorBox(30, 285, 196, 8, YELLOW), colorBox(28, 283, 200, 12, WHITE),
            colorBox(16, 284, 10, 10, YELLOW), label(70, 23, 100, 14, "Time", font, 1),
            colorBox(28, 294, 200, 2, BLUE), colorBox(226, 285, 4, 8, WHITE), colorBox(30, 285, 196, 8, GREY) };
        screen(g, font, hintView, null, 0, "Menu", 18, new Value[] { gems, hud, save, bonus, help, levelLabel,
            bar[1], bar[4], bar[6], bar[0], bar[5], bar[2], bar[3], board });
        put(g, 4, hint);
        put(g, 5, save);
        put(g, 6, board);
        for (int i = 0; i < 7; ++i)
            put(g, 7 + i, bar[i]);
        for (int i = 14; i <= 21; ++i)
            put(g, i, keys(0, new int[] { 0, 200 }, new int[][] { { 0, 0 }, { 7, 0 } }));
        put(g, 22, keys(0, new int[] { 0, 500 }, new int[][] { { 0, 0 }, { 0, -20 } }));
        put(g, 23, bonus);
        put(g, 24, help);
        put(g, 25, hud);
        put(g, 26, table(new Value[0]));
        put(g, 27, levelLabel);
    }

    // ---- widgets ----

    /** Values 0-3 of a scene: its frame (root, soft keys, extras), root, left and right key. */
    static void screen(Group g, Value font, Value root, String left, int leftId, String right,
        int rightId, Value[] extras)
    {
        Value leftKey = softKey(font, 0, left, leftId, 0);
        Value rightKey = softKey(font, 160, right, rightId, 2);
        put(g, 0, frame(0, 0, W, H, append(append(extras, root), leftKey, rightKey)));
        put(g, 1, root);
        put(g, 2, leftKey);
        put(g, 3, rightKey);
    }

    static Value softKey(Value font, int x, String text, int id, int align)
    {
        return command(x, H - 20, 80, 20, new Value[] { label(0, 0, 80, 14, text == null ? "" : text, font, align) },
            null, id, 1);
    }

    /** A vertical Board2 of menu entries (Commands of kind 1 with their label as child 0), 24 apart. */
    static Value menu(Value font, String[] texts, int[] ids)
    {
        Value[] entries = new Value[texts.length];
        for (int i = 0; i < texts.length; ++i)
            entries[i] = entry(font, 24 * i, texts[i], ids[i]);
        return board(BOARD, 20, 60, 200, 220, 6, entries, false);
    }

    static Value entry(Value font, int y, String text, int id)
    {
        return command(0, y, 200, 18, new Value[] { label(0, 0, 200, 14, text, font, 1) }, null, id, 1);
    }

    /** A horizontal Board2 (x, y, w, h) showing one of its items at a time between arrows, with an items frame as wide as itself. */
    static Value choice(int x, int y, int w, int h, Value font, Value first, Value second, int id)
    {
        Value leftArrow = command(0, 0, 10, 14, new Value[] { label(0, 0, 10, 14, "<", font, 1) }, null, id, 2);
        Value rightArrow = command(w - 10, 0, 10, 14, new Value[] { label(0, 0, 10, 14, ">", font, 1) }, null, id, 2);
        Value items = frame(0, 0, w, h, new Value[] { first, second });
        return Value.of(BOARD).widgetFields(x, y, w, h, true).intField(3).valueField(leftArrow)
            .valueField(rightArrow).valueField(items).shortField(0).intField(2).valueField(first).valueField(second)
            .booleanField(true).valueField(leftArrow).valueField(rightArrow);
    }

    /** An option row (kind 13, id 5): a horizontal Board2 of On/Off (ResultScreen moves it left to its arrow), then the label; the arrows' id applies it. */
    static Value optionRow(Value font, String text, int y, int id)
    {
        Value on = command(0, 0, 88, 14, new Value[] { label(0, 0, 88, 14, "On", font, 1) }, null, 0, 1);
        Value off = command(88, 0, 88, 14, new Value[] { label(0, 0, 88, 14, "Off", font, 1) }, null, 0, 1);
        return command(0, y, 200, 18, new Value[] { label(100, 0, 100, 14, text, font, 0),
            choice(0, 0, 88, 14, font, on, off, id) }, null, 5, 13);
    }

    static Value widget(int type, int x, int y, int w, int h, boolean visible)
    {
        return Value.of(type).widgetFields(x, y, w, h, visible);
    }

    /** A FrameReader (type 13): the widget, then its children. */
    static Value frame(int x, int y, int w, int h, Value[] children)
    {
        return children(widget(FRAME, x, y, w, h, true), children);
    }

    static Value children(Value v, Value[] children)
    {
        v.intField(children.length);
        for (int i = 0; i < children.length; ++i)
            v.valueField(children[i]);
        return v;
    }

    /** A Form (17) or Board2 (20) whose items are its children: gap, the items, and for a Board2 horizontal and no arrows. */
    static Value form(int type, int x, int y, int w, int h, int gap, Value[] items)
    {
        Value v = children(widget(type, x, y, w, h, true), items).shortField(gap).intField(items.length);
        for (int i = 0; i < items.length; ++i)
            v.valueField(items[i]);
        return v;
    }

    static Value board(int type, int x, int y, int w, int h, int gap, Value[] items, boolean horizontal)
    {
        Value v = form(type, x, y, w, h, gap, items);
        return type == BOARD ? v.booleanField(horizontal).valueField(null).valueField(null) : v;
    }

    /** A Command (18): the frame, content, enabled, not focused, not pressed, id, kind. */
    static Value command(int x, int y, int w, int h, Value[] children, Value content, int id, int kind)
    {
        return frame(x, y, w, h, children).as(COMMAND).valueField(content).booleanField(true)
            .booleanField(false).booleanField(false).byteField(id).byteField(kind);
    }

    /** An Animation (16), the text label: text, font, alignment (0 left, 1 centre, 2 right), not wrapped (a wrapped empty text fails in Animation.layoutLines). */
    static Value label(int x, int y, int w, int h, String text, Value font, int align)
    {
        return widget(LABEL, x, y, w, h, true).untypedValueField(text(text))
            .untypedValueField(font == null ? font(WHITE) : font).byteField(align).shortField(0)
            .booleanField(false);
    }

    static Value colorBox(int x, int y, int w, int h, int rgb)
    {
        return widget(COLOR_BOX, x, y, w, h, true).byteField(rgb >> 16 & 255).byteField(rgb >> 8 & 255)
            .byteField(rgb & 255);
    }

    // ---- animation ----

    /**
     * A keyframe table (short[], type 7; GameState.readEntries): [0] frames, [1] channels, [2] 2
     * bytes a sample, [3] shift, [4] interpolate, [5] loop length (0 none), [6] cached frame -1,
     * the frame times, then each frame's samples.
     */
    static Value keys(int loop, int[] times, int[][] samples)
    {
        return keys(loop, times, samples, 1);
    }

    static Value keys(int loop, int[] times, int[][] samples, int interpolate)
    {
        int channels = samples[0].length;
        short[] t = new short[7 + times.length * (1 + channels)];
        t[0] = (short)times.length;
        t[1] = (short)channels;
        t[2] = 2;
        t[4] = (short)interpolate;
        t[5] = (short)loop;
        t[6] = -1;
        for (int i = 0; i < times.length; ++i)
        {
            t[7 + i] = (short)times[i];
            for (int c = 0; c < channels; ++c)
                t[7 + times.length + i * channels + c] = (short)samples[i][c];
        }
        return Value.shorts(t);
    }

    /** An Animator (6): target, property (1 position, 5 visible, 7 frame), absolute, keyframes. */
    static Value animator(Value target, int property, boolean absolute, Value keys)
    {
        return Value.of(ANIMATOR).valueField(target).intField(property).booleanField(absolute)
            .untypedValueField(keys);
    }

    /** A ScoreTable (5) at 0, running at step 1.0, over its items. */
    static Value table(Value[] items)
    {
        Value v = Value.of(TABLE).intField(0).booleanField(false).intField(65536).intField(items.length);
        for (int i = 0; i < items.length; ++i)
            v.valueField(items[i]);
        return v;
    }

    // ---- images, frames, font, sound ----

    /** count frames of one size (8 shorts each: source x, y, w, h, offset x, y, frame w, h). */
    static short[] box(int count)
    {
        short[] f = new short[8 * count];
        for (int i = 0; i < count; ++i)
            System.arraycopy(new short[] { 0, 0, 8, 8, 0, 0, 8, 8 }, 0, f, 8 * i, 8);
        return f;
    }

    /** A gem's Level: frame 0 the whole 26 x 26 box of its colour, frame 1 the box shrunk to 18 x 18. */
    static Value gem(int rgb)
    {
        return Value.animationFrames(new short[] { 0, 0, 26, 26, 0, 0, 26, 26, 0, 0, 18, 18, 4, 4, 26, 26 },
            Value.blankImage(26, 26, rgb).as(IMAGE));
    }

    /** A Level (11) of count frames of size x size from an image of one colour. */
    static Value level(int count, int size, int rgb)
    {
        short[] f = new short[8 * count];
        for (int i = 0; i < count; ++i)
            System.arraycopy(new short[] { 0, 0, (short)size, (short)size, 0, 0, (short)size, (short)size },
                0, f, 8 * i, 8);
        return Value.animationFrames(f, Value.blankImage(size, size, rgb).as(IMAGE));
    }

    /**
     * A Font (8): a LookupTable (9) of box glyphs for the codes 32 to 126 (8 shorts each, the code
     * last), its index table's size and line height 12, spacing 2; then a Level over a strip whose
     * left 5 columns are the colour.
     */
    static Value font(int rgb)
    {
        Value image = boxStrip(rgb).as(IMAGE);
        Value lookup = Value.of(LOOKUP).untypedValueField(Value.frameTable(boxGlyphs())).intField(2 + 95)
            .byteField(12).byteField(2);
        return Value.of(FONT).valueField(lookup).valueField(Value.animationFrames(new short[8], image));
    }

    /** A sound (22): mime code 1 (audio/midi), the clip. */
    static Value sound(byte[] clip)
    {
        return Value.of(SOUND).intField(1).intField(clip.length).bytesField(clip);
    }
}
