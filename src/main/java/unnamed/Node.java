/*
 * Base node with no-op property and input hooks, and registration in the stage pool.
 */
package unnamed;

public class Node
{
	public final void addToPool()
	{
		GameState.stage.pool.add(this);
	}
	
	public void accessProperty(int index, boolean write, Menu menu)
	{
	}

	public void onInput(int ticks, int ms)
	{
	}
}
