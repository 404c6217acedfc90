import java.util.Random;

/**
 * Shared globals. tick drives the update periods of every Tower and Walker.
 */
public class GameState
{
	/** random number generator */
	public static final Random random = new Random();
	
	/** size of the cells */
	public static int cellSize = 64;
	
	/** number of animation updates */
	public static int tick = 0;
	
	/** current game phase */
	public static int phase;
	
	/** start time of the game */
	public static long startTime = 0;	
}
