import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A unit that steps cell by cell along a path and walks back when it reaches either end. While
 * moving it occupies both its current cell and the next one.
 */
public class Walker extends Cell
{	
	public static Image selectionImage = null;
	public static Image alertImage = null;	
	public static Image shadowImage = null;

	private int[] offset = new int[] {0, 0};
	private int[] lastOffset = new int[] {0, 0};
	private int[] lastMove = new int[] {0, 0};
	private int[] nextCell = new int[] {0, 0};
	/**
	 * Half-width of the square scanned by checkNeighbors and drawn by paintGrid. The default 2
	 * gives a 5 by 5 square.
	 */
	private int radius = 2;
	
	public boolean alerted = false;
	public boolean dirty = false;
	
	private int pathStart;
	private int pathEnd;
	private int pathIndex;
	public int path[][];
	
	private int logicPeriod = 3;
	private int animPeriod = 3;	
	
	/** heading bits: 1 north, 2 south, 4 west, 8 east */
	public int direction;
	
	/** single-frame image or animation sequence */
	private Image[] frames = null;

	/** sprite representation */
	private Sprite sprite = null;

	/** current frame index */
	private int frameIndex;

	/** custom animation sequence for human unit */
	private int[] frameSequence = new int[] {4, 6, 0, 2, 4, 6, 0, 2, 3}; 
	
	public int fireTimer = 0;
	public int firePeriod = 3;

	public Tower tower;
	/**
	 * A dead walker stops moving, shows sequence position 8, and alerts walkers within radius.
	 */
	boolean alive = true;
	private boolean hidden = false;
	public boolean visible = true;
	public boolean firing = false;
	public boolean showShadow = false;
	private int attackTimer = 0;
	
	/** initial position on X-axis */
	public int homeX = 0;
	
	/** pose in the aiming view: 0 walks, 1 to 3 stand */
	public int sniperType = 0;
	
	public int health = 100;
	
	public int sniperX = 0;
	
	public int sniperY = 0;
	
	public int walkDirection = 128;
	
	/*
		Frames of the target in the aiming view, shared by all walkers.
	 */
	public static int sniperFrame = 0;
	public static int[] sniperFrameCounts = new int[] {4, 0, 0};
	public static int[][] sniperSequences = new int[][] {
		new int[] { 0, 1, 0, 2, 0, 1, 0, 2, 3, 4 },
		new int[] { 0, 1, 0, 2, 0, 1, 0, 2, 3, 4 },
		new int[] { }
	};
	public static int[] emptyPath = new int[] { };
	public static int[] deadSequence = new int[] { 5 };
	public static int[] alertedSequence = new int[] { 4 };

	
	/**
	 * Creates a walker from the specified image.
	 * 
	 * @param image a reference to the image
	 * @param screenOffset
	 * @param col
	 * @param row
	 * @param direction
	 * @param path
	 */
	public Walker(Image image, int screenOffset, int col, int row, int direction, int[][] path)
	{
		this.image = image;
		// One frame shown at every position of the sequence animate uses.
		sprite = new Sprite(image);
		sprite.setFrameSequence(new int[frameSequence.length]);
		init(screenOffset, col, row, direction, path);
	}
	
	
	public Walker(Image[] frames, int screenOffset, int col, int row, int direction, int[][] path)
	{
		this.frames = frames;
		sprite = new Sprite(frames[0]);
		sprite.setFrameSequence(new int[frameSequence.length]);
		init(screenOffset, col, row, direction, path);
	}	
	
	/**
	 * Creates a walker from the specified sprite.
	 *
	 * @param image a reference to the animation sequence
	 * @param isoWidth frame width
	 * @param isoHeight frame height
	 * @param screenOffset
	 * @param col
	 * @param row
	 * @param direction
	 * @param path
	 * @param homeX
	 * @param sniperType
	 */
	public Walker(Image image, int isoWidth, int isoHeight, int screenOffset, int col, int row, int direction, int[][] path, int homeX, int sniperType)
	{
		// Frames are chosen by position in frameSequence, not by raw frame number. animate uses
		// positions 0 to 7 for walking and 8 for the dead pose.
		sprite = new Sprite(image, isoWidth, isoHeight);
		sprite.setFrameSequence(frameSequence);
		
		init(screenOffset, col, row, direction, path);
		this.homeX = homeX;
		this.sniperType = sniperType;
	}
	
	public Walker(Image image, int isoWidth, int isoHeight, int screenOffset, int col, int row, int direction, int[][] path, int homeX, int sniperType, int radius)
	{
		sprite = new Sprite(image, isoWidth, isoHeight);
		sprite.setFrameSequence(frameSequence);
		
		init(screenOffset, col, row, direction, path);
		this.homeX = homeX;
		this.sniperType = sniperType;
		this.radius = radius;
	}
	
	/**
	 * Needs setGrid to have run and (col, row) to be inside the grid. path must hold at least one
	 * point. path[0] is taken as the start cell, so the first target is path[1]. A one-point path
	 * never moves.
	 */
	private void init(int screenOffset, int col, int row, int direction, int[][] path)
	{
		// Set initial screen offset for image rendering.
		this.screenOffset = screenOffset;
		
		this.col = col;
		this.row = row;
		this.spanX = 1;
		this.spanY = 1;
		
		screenX = computeScreenX();
		screenY = computeScreenY();
		
		grid[col][row] = this;
		
		drawn = true;
		
		// Set initial direction.
		this.direction = direction;
		
		// Set walk path for this sprite.
		this.path = path;
		
		// Reset offsets.
		offset[0] = 0;
		offset[1] = 0;
		
		pathStart = 0;
		pathEnd = path.length - 1;
		pathIndex = 1;
		
		alerted = false;
	}
	
	/**
	 * Acts only when the walker sits exactly on a cell. At the last waypoint start and end swap.
	 * With 4 points the index runs 1, 2, 3, then 2, 1, 0, then forward again. Moves one axis at a
	 * time, with X before Y.
	 */
	private void planNextMove()
	{
		if (isAligned() == true)
		{
			if (path.length == 1 || alerted || !alive)
			{
				nextCell[0] = col;
				nextCell[1] = row;
				return;
			}
				
			if (path[pathIndex][0] == col && path[pathIndex][1] == row)
			{
				if (pathIndex == pathEnd)
				{
					int tmp = pathStart;
					pathStart = pathEnd;
					pathEnd = tmp;
				}
				
				pathIndex += (pathEnd > pathStart) ? 1 : -1;
			}

			int dx = path[pathIndex][0] - col;
			int dy = path[pathIndex][1] - row;
			
			if(dx != 0)
			{
				if (dx > 0)
				{
					nextCell[0] = col + 1;
					direction |= 8;
					direction &= ~4;
				} else
				{
					nextCell[0] = col - 1;
					direction |= 4;
					direction &= ~8;
				}
				
				// Update next row.
				nextCell[1] = row;

				// Unset current direction use by animation.
				direction &= ~2;
				direction &= ~1;
			} else if (dy != 0)
			{
				if (dy > 0)
				{
					nextCell[1] = row + 1;
					direction |= 2;
					direction &= ~1;
				} else
				{
					nextCell[1] = row - 1;
					direction |= 1;
					direction &= ~2;
				}
				
				// Update next column.
				nextCell[0] = col;

				// Unset current direction use by animation.
				direction &= ~8;
				direction &= ~4;
			}
			
			// Claims the target cell before moving, so others see it occupied during the step. The
			// old cell is cleared only on arrival, in advance.
			Cell.grid[nextCell[0]][nextCell[1]] = this;
		}		
	}
	
	/**
	 * Each step adds 3 to x and 1 to y. Arrival needs both to hit tileW and tileH in the same
	 * step, so tileW must be three times tileH. For example, tileW 24 and tileH 8 arrive after 8
	 * steps; other sizes never arrive.
	 */
	private void advance()
	{
		if (path.length != 1 && alive && !alerted)
		{
			// Moving over row.
			if (nextCell[0] == col)
			{
				offset[0] += nextCell[1] > row ? -3 : +3;
				offset[1] += nextCell[1] > row ? +1 : -1;
			}
	
			// Moving over column.
			if (nextCell[1] == row)
			{
				offset[0] += nextCell[0] > col ? +3 : -3;
				offset[1] += nextCell[0] > col ? +1 : -1;
			}
	
			if (Math.abs(offset[0]) == Cell.tileW && Math.abs(offset[1]) == Cell.tileH)
			{			
				offset[0] = 0;
				offset[1] = 0;
				
				// Only the old cell is cleared; the new one was already claimed in planNextMove.
				Cell.grid[col][row] = null;			
	
				col = nextCell[0];
				row = nextCell[1];
	
				screenX = computeScreenX();
				screenY = computeScreenY();
			}
		}
	}
	
	/**
	 * Selects the animation frame to display according to the current heading.
	 */	
	private void animate()
	{
		// Current animation loop delimiters.
		int begin = 0;
		int end = 0;
	
		if (direction == 2)
		{
			sprite.setTransform(Sprite.TRANS_MIRROR);
			begin = 0;
			end = 1;			
		}		
		if (direction == 1)
		{
			sprite.setTransform(Sprite.TRANS_NONE);
			begin = 2;
			end = 3;			
		}		
		if (direction == 8)
		{
			sprite.setTransform(Sprite.TRANS_NONE);
			begin = 4;
			end = 5;			
		}		
		if (direction == 4)
		{
			sprite.setTransform(Sprite.TRANS_MIRROR);
			begin = 6;
			end = 7;			
		}
		
		// Cycles between begin and end only while walking. Standing, alerted or dead walkers hold
		// the first pose.
		if (path.length > 1 && alerted == false && alive == true)
		{
			frameIndex++;
	
			if (frameIndex > end || frameIndex < begin)
				frameIndex = begin;
		} else
		{
			frameIndex = begin;
		}
	
		if (alive)
			sprite.setFrame(frameIndex);
		else
			sprite.setFrame(8);
	
		// Sprite coordinates are top-left, so the height is subtracted to stand the sprite on the
		// cell's bottom edge, 4 pixels higher.
		sprite.setPosition(
				screenX + offset[0],
				screenY + offset[1] - sprite.getHeight() - 4);

		// A shot's flash lasts firePeriod animate calls.
		if (firing)
		{
			if (++fireTimer % firePeriod == 0)
			{
				fireTimer = 0;
				firing = false;
			}
		}
	}
	
	private boolean isAligned()
	{
		if (offset[0] == 0 && offset[1] == 0)
			return true;
		
		return false;
	}
	
	/**
	 * At rest the span is 1 by 1. While moving it becomes 2 along the moving axis.
	 */
	private void updateSpan()
	{
		int dx = col - nextCell[0];
		int dy = row - nextCell[1];
	
		spanX = Math.abs(dx) + 1;
		spanY = Math.abs(dy) + 1;
	}
	
	/**
	 * Draws (2 * radius + 1) squared overlay tiles around the walker. For example, radius 2 gives
	 * 25.
	 */
	public void paintGrid(Graphics g)
	{
		int x = col - radius;
		int y = row - radius;
		
		int sx = (radius << 1) + 1;
		int sy = sx;
		
		for (int j = y; j < y + sy; j++)
		{
			for (int i = x; i < x + sx; i++)
			{
				int iso_x = isoX(i, j);
				int iso_y = isoY(i, j);
				
				g.drawImage(Cell.gridImage, iso_x, iso_y, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}		
	}
	
	/**
	 * Sets alerted if any walker in the square is alerted or dead, itself included, so alerts
	 * spread outward one update at a time. The walker must stay at least radius cells from every
	 * grid edge, or the index goes out of bounds.
	 */
	private void checkNeighbors()
	{
		int x = col - radius;
		int y = row - radius;
		
		int sx = (radius << 1) + 1;
		int sy = sx;
		
		for (int j = y; j < y + sy; j++)
		{
			for (int i = x; i < x + sx; i++)
			{
				Cell c = Cell.grid[i][j];
				if(c != null && c instanceof Walker)
				{
					Walker w = (Walker) c;
					if (w.alerted == true || w.alive == false)
					{
						alerted = true;
						return;
					}
				}				
			}
		}		
	}
	
	/**
	 * Movement and animation run every third tick; span and neighbour checks run on every call.
	 */
	public void update()
	{
		if (GameState.tick % logicPeriod == 0)
		{
			planNextMove();
			advance();
		}

		if (GameState.tick % animPeriod == 0)
			animate();
		
		updateSpan();
		
		checkNeighbors();
		
		// While a living walker is alerted, every 40th update makes it fire and costs the player 20
		// health unless the shield is active or scoped. Other updates set hitMarks[1..39].
		if (alive && alerted)
		{
			attackTimer = ++attackTimer % SniperGame.HIT_MARK_COUNT;
			if (attackTimer == 0)
			{
				firing = true;
				
				if (SniperGame.shieldActive == false && SniperGame.scoped == false)
				{
					SniperGame.playerHealth -= 20;
					SniperGame.flashRed = true;
					SniperGame.flashFrames = 5;
				}
			} else
			{
				SniperGame.hitMarks[attackTimer] = true;
			}			
		}		
	}
	
	/**
	 * When visible is false nothing is drawn, though update still runs.
	 */
	public void paint(Graphics g)
	{		
		if (visible)
		{
			drawn = true;
			
			sprite.paint(g);
	
			if (highlighted && alive)
			{
				g.drawImage(selectionImage, screenX + offset[0], screenY + offset[1], Graphics.BOTTOM | Graphics.LEFT);				
			}
	
			if (alerted && alive)
			{
				g.drawImage(alertImage, screenX + offset[0] + sprite.getWidth() / 2, screenY + offset[1] - sprite.getHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);				
			}
		}
	}	
}
