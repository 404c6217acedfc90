import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Declares an entire tower occupied by only one unit or even no unit
 * this means that only one unit (current) can be considered around here
 * as far as tower is concerned
 */
public class Tower extends Cell{
	/**
	 * Shared by all towers and assigned by ImageLoader before any tower is painted.
	 */
	public static Image cursorImage = null;
	public static Image disabledImage = null;
	/**
	 * Towers cycled by next and previous. index is this tower's cursor into the ring and starts at
	 * 0, so the cursor lives in the tower these methods are called on.
	 */
	public Tower ring[] = null;
	private int index;
	public Walker unit = null;

	private int[] bobOffset = new int[] {0, 0};
	private int[] bobStep = new int[] {1, 1};

	public int itemKind = 0;	
	public Image itemImage = null;
	public int itemAmount = 0;
	
	public Tower(Image image, int spanX, int spanY, int screenOffset, int col, int row)
	{
		this.image = image;
		this.screenOffset = screenOffset;

		this.col = col;
		this.row = row;
		this.spanX = spanX;
		this.spanY = spanY;
		
		occupyCells();

		drawn = true;
		
		screenX = computeScreenX();
		screenY = computeScreenY();
	}

	public void setRing(Tower[] ring) {
		this.ring = ring;
	}
	
	public void setItem(int itemKind, int amount, Image itemImage) {
		this.itemKind = itemKind;
		this.itemAmount = amount;
		this.itemImage = itemImage;
	}
	
	/**
	 * Links both ways, so enemy must not be null.
	 */
	public void setUnit(Walker enemy) {
		unit = enemy;
		unit.tower = this;
	}
	
	/**
	 * Moves the highlight one step forward, wrapping at the end. Returns null when no ring is set.
	 */
	public Tower next () {
		if(ring != null) {
			ring[index].unhighlight();
			rotate(1);
			ring[index].highlight();
			return ring[index];
		}
		return null;
	}
	public Tower previous () {
		if(ring != null) {
			ring[index].unhighlight();
			rotate(-1);
			ring[index].highlight();
			return ring[index];
		}
		return null;	
	}
	/**
	 * Rotates at most ring.length times, stopping at the first tower with a living unit. If there
	 * is none, the cursor comes back to where it started. A dead unit there is still highlighted,
	 * but null is returned.
	 */
	public Walker nextUnit () {
		if(ring != null) {
			if(ring [index].unit != null)
				ring [index].unit.unhighlight();
			for(int i = 0; i < ring.length; i++) {
				rotate(1);
				if(ring [index].unit != null)
					if(ring [index].unit.alive)
						break;
			}
			if(ring [index].unit != null) {
				ring [index].unit.highlight();
				if(ring [index].unit.alive)
					return ring[index].unit;
				else
					return null;
			}
			else return null;
		}
		return null;
	}
	public Walker previousUnit () {
		if(ring != null) {
			if(ring [index].unit != null)
				ring [index].unit.unhighlight();
			for(int i = 0; i < ring.length; i++) {
				rotate(-1);
				if(ring [index].unit != null)
					if(ring [index].unit.alive)
						break;				
			}
			if(ring [index].unit != null) {
				ring [index].unit.highlight();
				if(ring [index].unit.alive)
					return ring[index].unit;
				else
					return null;
			}
			else return null;
		}
		return null;	
	}
	/**
	 * Keeps index in [0, ring.length). Java's % can return a negative value: index 0 with leap -1
	 * on a ring of 4 gives -1, corrected to 3. An empty ring divides by zero.
	 */
	private void rotate(int leap)
	{
		index = index + leap;
		index = index%ring.length;
		if( index < 0)
			index = index + ring.length;
	}	
	
	/**
	 * Reverses the bob direction every 5 ticks, so the marker drifts up and down by a few pixels.
	 */
	public void update()
	{
		if (GameState.tick % 5 == 0)
			bobStep[1] *= -1;
		
		bobOffset[1] += bobStep[1];		
	}
	
	/**
	 * A highlighted tower shows the disabled marker over a living unit and the cursor otherwise.
	 * The item appears only when the tower is not highlighted and itemKind is non-zero. Markers
	 * sit centred on top of the image, raised by the bob offset.
	 */
	public void paint(Graphics g)
	{
		drawn = true;
		
		g.drawImage(image, screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
		
		if (highlighted)
		{
			int w = image.getWidth();
			int h = image.getHeight();
			if(unit != null) {
				if( unit.alive)
					g.drawImage(disabledImage, screenX + w / 2, screenY - h - bobOffset[1], Graphics.BOTTOM | Graphics.HCENTER);
				else
					g.drawImage(cursorImage, screenX + w / 2, screenY - h - bobOffset[1], Graphics.BOTTOM | Graphics.HCENTER);
			} else	
				g.drawImage(cursorImage, screenX + w / 2, screenY - h - bobOffset[1], Graphics.BOTTOM | Graphics.HCENTER);
		} else if(itemKind != 0) {
			int w = image.getWidth();
			int h = image.getHeight();			
			g.drawImage(itemImage, screenX + w / 2, screenY - h - bobOffset[1], Graphics.BOTTOM | Graphics.HCENTER);
		}
	}		
}
