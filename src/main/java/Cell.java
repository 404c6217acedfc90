/*
 * Places objects on a shared isometric tile grid and turns grid coordinates into screen positions.
 * setGrid stores the grid, its size and the tile size in static fields that every instance reads,
 * so it must run before any instance computes a position or marks cells. Subclasses override paint
 * and update, and pixels holds a translucent copy of image that is built on first use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Cell
{
	static int tileW;
	static int tileH;
	static Cell[][] grid = null;
	static int gridRows;
	static int gridCols;
	
	static Image gridImage = null;
	static Image meshImage = null;
	
	int col;
	int row;
	int spanX;
	int spanY;
	int screenX;
	int screenY;

	public static final int TRANSPARENT_COLOR = 0x80FFFFFF;
	
	Image image = null;
	int screenOffset = 0;
	int pixels[] = null;
	boolean drawn = true;
	boolean highlighted = false;
	
	Cell linked = null;
	
	static void setGrid(Cell[][] grid, int gridCols, int gridRows, int tileW, int tileH)
	{
		Cell.grid = grid;
		Cell.gridCols = gridCols;
		Cell.gridRows = gridRows;
		Cell.tileW = tileW;
		Cell.tileH = tileH;
	}
	
	public int getCol()
	{
		return col;
	}
	
	public void setCol(int col)
	{
		this.col = col;
	}
	
	public int getRow()
	{
		return row;
	}
	
	public void setRow(int row)
	{
		this.row = row;
	}
	
	public int getSpanX()
	{
		return spanX;
	}
	
	public void setSpanX(int spanX)
	{
		this.spanX = spanX;
	}
	
	public int getSpanY()
	{
		return spanY;
	}
	
	public void setSpanY(int spanY)
	{
		this.spanY = spanY;
	}
	
	public boolean isDrawn()
	{
		return drawn;
	}
	
	public void resetDrawn()
	{
		drawn = false;
	}
	
	public void paint(Graphics g)
	{
	}
	
	public boolean isHighlighted()
	{
		return highlighted;
	}
	
	public void highlight()
	{
		highlighted = true;
	}
	
	public void unhighlight()
	{
		highlighted = false;
	}
	
	public void update()
	{
	}
	
	/**
	 * Walks back from (col, row) over spanX columns and spanY rows and stores this object in each
	 * slot. For example, col 5, row 4, spanX 2, spanY 3 fills columns 5 and 4 of rows 4, 3 and 2.
	 * Index 0 on either axis is never written.
	 */
	protected void occupyCells()
	{
		// Mark all occupied cells in the grid for this image.
		for (int j = row; j > 0 && j > row - spanY; j--)
		{
			for (int i = col; i > 0 && i > col - spanX; i--)
			{
				grid[i][j] = this;
			}
		}
	}

	protected void cachePixels()
	{
		if (pixels == null)
		{
			pixels = new int[image.getWidth() * image.getHeight()];
			image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

			// Replace non-transparent pixels with the transparent color.
			for (int i = 0; i < pixels.length; i++)
			{				
				// Any pixel whose alpha byte is non-zero becomes TRANSPARENT_COLOR, and fully
				// transparent pixels stay as they are, so the array becomes a silhouette of the
				// image.
				if ((pixels[i] & 0xFF000000) != 0)
				{
					pixels[i] = TRANSPARENT_COLOR;
				}
			}
		}
	}
	
	protected void releasePixels()
	{
		pixels = null;
		System.gc();
	}
	
	protected int computeScreenX()
	{
		return isoX(col, row) - screenOffset;
	}

	protected int computeScreenY()
	{
		return isoY(col, row);
	}

	/**
	 * With tileW 16, i 3 and j 1 give 32, and equal i and j give 0.
	 */
	protected static int isoX(int i, int j)
	{
		return (i - j) * tileW;
	}
	
	/**
	 * The +2 pushes every tile down two tile heights; with tileH 8, i 3 and j 1 give 48.
	 */
	protected static int isoY(int i, int j)
	{
		return (i + j + 2) * tileH;
	}
}
