import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The game model's rules without a screen: the board events GameScreen's tick handles are run
 * here the same way.
 */
public class GameModelTest
{
    private AppController game;

    @Before
    public void setUp()
    {
        game = new AppController(1, true, false);
        game.rng.setSeed(7);
        // Equal kinds are seven cells apart along every row and column: no line and no move
        for (int i = 0; i < 64; i++)
            game.cells[i] = (i % 8 + 3 * (i / 8)) % 7;
        game.phase = 2;
    }

    // GameScreen's handling of the board's events, until the board waits for the player
    private void run()
    {
        for (int guard = 0; guard < 200 && game.phase == 1; guard++)
        {
            int event = game.pending;
            game.pending = 0;
            if (event == 10 || event == 11)
            {
                if (game.swap[0] != game.swap[1])
                {
                    game.applySwap();
                    game.swapState = 1;
                }
                else
                    game.phase = 2;
                game.swap[0] = -1;
                game.swap[1] = -1;
            }
            else if (event == 8)
                game.refill(true);
            else if (event == 9)
                game.refill(false);
            else if (event == 3)
            {
                game.phase = 2;
                game.resume();
            }
            else
                return;
        }
    }

    // Picks a and slides it onto b, as the select key and a cursor move do
    private boolean swap(int a, int b)
    {
        game.select(a / 8, a % 8);
        assertEquals(3, game.phase);
        game.swap[0] = a;
        game.swap[1] = b;
        boolean swapped = game.trySwap();
        if (!swapped)
        {
            game.swap[0] = -1;
            game.swap[1] = -1;
        }
        run();
        return swapped;
    }

    private boolean hasLine()
    {
        for (int i = 0; i < 64; i++)
        {
            int k = game.cells[i];
            if (i % 8 < 6 && k == game.cells[i + 1] && k == game.cells[i + 2])
                return true;
            if (i < 48 && k == game.cells[i + 8] && k == game.cells[i + 16])
                return true;
        }
        return false;
    }

    private void assertFull()
    {
        for (int i = 0; i < 64; i++)
            assertTrue("cell " + i, game.cells[i] >= 0 && game.cells[i] < 7);
    }

    @Test
    public void legalSwapClearsScoresAndRefills()
    {
        // Row 0 reads 5 5 2 ...; the 5 below column 2 moves up and makes a line of three
        game.cells[0] = 5;
        game.cells[1] = 5;
        assertEquals(5, game.cells[10]);
        assertFalse(hasLine());
        assertTrue(game.hasMoves());
        assertTrue(swap(2, 10));
        assertTrue(game.score >= game.bonusFor(3, 1));
        assertEquals(10, game.bonusFor(3, 1));
        assertEquals(1, game.moveCount);
        assertFull();
        assertFalse(hasLine());
        assertEquals(-1, game.swap[0]);
        assertEquals(0, game.swapState);
    }

    @Test
    public void refusedSwapGoesBack()
    {
        int[] before = (int[]) game.cells.clone();
        assertFalse(swap(0, 1));
        for (int i = 0; i < 64; i++)
            assertEquals(before[i], game.cells[i]);
        assertEquals(0, game.score);
        assertEquals(0, game.moveCount);
        assertEquals(2, game.phase);
    }

    @Test
    public void selectPicksAndPutsBack()
    {
        game.select(4, 4);
        assertEquals(3, game.phase);
        game.select(4, 4);
        assertEquals(2, game.phase);
        game.cells[0] = -1;
        game.select(0, 0);
        assertEquals(2, game.phase);
    }

    @Test
    public void fallenGemsMakeAChain()
    {
        int a = 0, b = 1, x = 6;
        // Column 0 rows 6 and 7 are a; the a right of row 5 moves left: column 0 rows 5 to 7 clear
        game.cells[48] = a;
        game.cells[56] = a;
        game.cells[41] = a;
        game.cells[40] = x;
        // The b at row 4 then falls to row 7 beside two more b
        game.cells[32] = b;
        game.cells[57] = b;
        game.cells[58] = b;
        game.cells[59] = 4;
        assertFalse(hasLine());
        assertTrue(swap(40, 41));
        assertTrue(game.bestCombo >= 2);
        assertTrue(game.score >= game.bonusFor(3, 1) + game.bonusFor(3, 2));
        assertFull();
    }

    @Test
    public void emptiedCellRefillsFromTheTop()
    {
        game.setCell(63, -1);
        assertEquals(1, game.phase);
        int[] before = (int[]) game.cells.clone();
        run();
        // Column 7 moved down one cell, and a new gem came in at the top
        for (int r = 7; r >= 1; r--)
            assertEquals(before[(r - 1) * 8 + 7], game.cells[r * 8 + 7]);
        assertFull();
    }

    @Test
    public void boardWithoutMoveStartsTheEnd()
    {
        assertFalse(game.hasMoves());
        assertEquals(-1, game.hintCell);
        game.phase = 1;
        game.refill(false);
        // No line and no move: GameScreen counts hintTimer in phase 1 towards the board's end
        assertEquals(1, game.phase);
        assertEquals(0, game.hintStage);
        // Event 4 after the board broke up: the game ends
        game.endGame();
        assertTrue(game.gameOver);
        assertEquals(5, game.phase);
        game.completeLevel();
        assertEquals(1, game.level);
    }

    @Test
    public void hintFindsAMove()
    {
        game.cells[0] = 5;
        game.cells[1] = 5;
        assertTrue(game.hasMoves());
        assertTrue(game.hintCell == 2 || game.hintCell == 10);
        assertTrue(game.hasHint());
        game.phase = 1;
        assertFalse(game.hasHint());
        game.phase = 2;
        game.requestHint();
        assertEquals(2, game.phase);
    }

    @Test
    public void timedClockRunsOutAndEndsTheGame() throws Exception
    {
        game = new AppController(2, true, false);
        game.begin();
        assertEquals(1, game.phase);
        assertTrue(game.hasMoves());
        assertFull();
        assertFalse(hasLine());
        run();
        assertEquals(2, game.phase);
        Thread.sleep(60);
        game.stopAll();
        assertTrue(game.elapsed >= 50);
        // The timed bar is empty: phase 6, and GameScreen's tick calls endGame
        game.barAlert(2);
        assertEquals(6, game.phase);
        game.endGame();
        assertTrue(game.gameOver);
        assertEquals(1, game.phase);
    }

    @Test
    public void fullBarCompletesTheLevelWithItsBonus()
    {
        game.score = 500;
        game.barAlert(1);
        assertTrue(game.ending);
        assertEquals(1, game.phase);
        assertEquals(6, game.pending);
        game.completeLevel();
        game.phase = 5;
        assertEquals(2, game.level);
        // When "Level 02" closes, GameScreen adds the bonus, and event 2 deals the next board
        game.addScore(game.bonusFor(3, 1) * 10);
        assertEquals(700, game.score);
        game.ending = false;
        game.newBoard();
        assertEquals(3, game.pending);
        assertFull();
        assertFalse(hasLine());
        assertTrue(game.hasMoves());
        run();
        assertEquals(2, game.phase);
    }

    @Test
    public void restartBeginsAtLevelOne()
    {
        game.level = 4;
        game.score = 900;
        game.gameOver = true;
        game.restart();
        assertEquals(1, game.level);
        assertEquals(0, game.score);
        assertFalse(game.gameOver);
        assertEquals(3, game.pending);
    }
}
