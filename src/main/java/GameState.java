import java.util.Random;

/**
 * Shared globals. tick drives the update periods of every Tower and Walker.
 */
public class GameState
{
	/** random number generator */
	public static final Random random = new Random();
	
	/** current screen, one bit per screen (see SniperGame) */
	public static int screen = 64;
	
	/** number of animation updates */
	public static int tick = 0;
	
	/** current game phase */
	public static int phase;
	
	/** remaining mission time in ms */
	public static long timeLeft = 0;	
}
