/*
 * Loads every game image from the resources into static fields of SniperGame and copies some of
 * them into Cell, Walker and Tower. It runs as a Thread whose run does the loading, and
 * loadedCount rises after each step so another thread can report progress against totalResources.
 * One try block covers the whole load, so the first failure stops it and leaves every later field
 * unset. unloadImages drops most of the SniperGame references again.
 */
import javax.microedition.lcdui.Image;

public class ImageLoader extends Thread
{
	/**
	 * Matches the 41 increments of loadedCount in loadImages, so a full load brings loadedCount up
	 * to this value. Adding or removing a step means changing both.
	 */
	public int totalResources = 41;
	public int loadedCount = 0;
	private int errorCount = 0;
	
    /**
     * If a createImage call throws, for example on a missing resource, the exception is printed
     * and the rest of the block is skipped. loadedCount then stays below totalResources, and the
     * shared references set at the end are never assigned.
     */
    public void loadImages()
    {    	
		// Create images.
		try
		{
			SniperGame.treeImage = Image.createImage("/tree.png");
			SniperGame.titleImage = Image.createImage("/title.png");
			SniperGame.carImage = Image.createImage("/car.png");
			loadedCount++;			
			
			SniperGame.tileLight = Image.createImage("/floor44.png");	
			SniperGame.tileDark = Image.createImage("/floor55.png");
			SniperGame.hole1Image = Image.createImage("/hole1.png");
			SniperGame.hole2Image = Image.createImage("/hole2.png");
			loadedCount++;
			
			SniperGame.meshImage = Image.createImage("/mesh.png");
			loadedCount++;
			
			SniperGame.gridImage = Image.createImage("/grid.png");
			loadedCount++;
			
			SniperGame.cursor0Image = Image.createImage("/cursor0.png");
			loadedCount++;
			
			SniperGame.cursor1Image = Image.createImage("/cursor1.png");
			loadedCount++;			
			
			SniperGame.groundTileA = Image.createImage("/bg_tile_16_16_1.png");
			loadedCount++;

			SniperGame.groundTileB = Image.createImage("/bg_tile_16_16_2.png");
			loadedCount++;

			SniperGame.bgBoxImage = Image.createImage("/bg_box_1.png");
			loadedCount++;
			
			SniperGame.enemySheetA = Image.createImage("/t0.png");
			loadedCount++;
			
			SniperGame.enemySheetB = Image.createImage("/t022.png");
			loadedCount++;
			
			// Two steps are counted with no image loaded, which keeps the total at 41.
			loadedCount++;
			loadedCount++;
			
			SniperGame.sparkImages = new Image[3];
			SniperGame.sparkImages[0] = Image.createImage("/spark0.png");
			loadedCount++;
			
			SniperGame.sparkImages[1] = Image.createImage("/spark1.png");
			loadedCount++;
			
			SniperGame.sparkImages[2] = Image.createImage("/spark2.png");
			loadedCount++;

			SniperGame.bulletImage = Image.createImage("/bullet.png");		
			loadedCount++;
			
			SniperGame.ataracticImage = Image.createImage("/ataractic.png");		
			loadedCount++;
			
			// Both arrays have six slots, matching the bounds of the two loops below, and all
			// twelve images count as one step.
			SniperGame.titleImages = new Image[6];			
			SniperGame.titleSelImages = new Image[6];
			
			// title.png/titled.png
			for(int i = 0; i < 6; i++)
			{
				SniperGame.titleImages[i] = Image.createImage("/title" + i + ".png");
			}
			
			for(int i = 0; i < 6; i++)
			{
				SniperGame.titleSelImages[i] = Image.createImage("/titled" + i + ".png");
			}
								
			loadedCount++;
			SniperGame.titleFirstImage = Image.createImage("/titlefirst.png");
			
			loadedCount++;
			SniperGame.firstAidKitImage = Image.createImage("/firstAidKit.png");
			loadedCount++;
			
			// post-image-loading hack(s)
			SniperGame.bulletTripleImage = SniperGame.tripleImage(SniperGame.bulletImage);
			SniperGame.ataracticIcon = SniperGame.ataracticImage;
			SniperGame.firstAidIcon = SniperGame.firstAidKitImage;			
			
			SniperGame.alertImage = Image.createImage("/alert.png");
			loadedCount++;		
			// Walker draws from this static copy, so it stays null if loading fails before this
			// point.
			Walker.alertImage = SniperGame.alertImage;

			SniperGame.playerMarker = Image.createImage("/player_indicator.png");
			loadedCount++;
			
			SniperGame.disableImage = Image.createImage("/disable.png");

			loadedCount++;
			// Tower draws its disabled marker from this copy.
			Tower.disabledImage = SniperGame.disableImage;
			
			SniperGame.modeFreeImage = Image.createImage("/mode_free.png");
			loadedCount++;
			
			SniperGame.modeBuildingImage = Image.createImage("/mode_building.png");
			loadedCount++;
			
			SniperGame.modeEnemyImage = Image.createImage("/mode_enemy.png");
			loadedCount++;
			
			SniperGame.hitEffectFrames = new Image[3];
			SniperGame.hitEffectFrames[0] = Image.createImage("/blood00.png");
			loadedCount++;
			
			SniperGame.hitEffectFrames[1] = Image.createImage("/blood01.png");
			loadedCount++;
			
			SniperGame.hitEffectFrames[2] = Image.createImage("/blood02.png");
			loadedCount++;

			SniperGame.cargoImage = Image.createImage("/b11_1_16.png");
			loadedCount++;
			
			SniperGame.smallBuilding = Image.createImage("/b11_2_16.png");
			loadedCount++;

			SniperGame.crateImage = Image.createImage("/b11_3_12.png");
			loadedCount++;

			SniperGame.barrelImage = Image.createImage("/b11_4_6.png");
			loadedCount++;
			
			SniperGame.mediumBuilding = Image.createImage("/b22_1_20.png");
			loadedCount++;
			
			SniperGame.bigTower = Image.createImage("/b31_1_39.png");
			loadedCount++;
			
			SniperGame.largeBuilding = Image.createImage("/b33_1_30.png");
			loadedCount++;
			
			SniperGame.hugeBuilding = Image.createImage("/b42_1_50.png");
			loadedCount++;
			
			loadedCount++;
			
			SniperGame.enemyTexture = Image.createImage("/man1.png");
			SniperGame.shooterTexture = Image.createImage("/man11.png");
			loadedCount++;

			SniperGame.shieldImage = Image.createImage("/shield.png");
			loadedCount++;
			
			// Set the global image references.
			Cell.gridImage = SniperGame.gridImage;
			Cell.meshImage = SniperGame.meshImage;
			
			// Set global image references.
			Walker.selectionImage  = SniperGame.cursor0Image;
			Tower.cursorImage = SniperGame.cursor1Image;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Also runs after a failure, so the printed count shows how far the load got.
		System.out.println("resLoaded = " + loadedCount);
    }
    
    /**
     * Starting this object as a Thread runs the load off the caller's thread, while loadedCount is
     * updated as it goes.
     */
    public void run()
    {
    	loadImages();
    }

    /**
     * Clears only SniperGame fields. The title arrays, titleFirstImage, bulletTripleImage, the two
     * icons and the copies held by Cell, Walker and Tower keep their references.
     */
    public void unloadImages()
    {    	
    	// Unload images.
    	SniperGame.treeImage = null;
    	SniperGame.titleImage = null;
    	SniperGame.carImage = null;
    	
    	SniperGame.tileLight = null;
    	SniperGame.tileDark = null;
    	SniperGame.hole1Image = null;
    	SniperGame.hole2Image = null;
    	
		SniperGame.meshImage = null;   	
		SniperGame.gridImage = null;
		SniperGame.cursor0Image = null;
		SniperGame.cursor1Image = null;
		SniperGame.groundTileA = null;
		SniperGame.groundTileB = null;
		SniperGame.bgBoxImage = null;

		SniperGame.enemySheetA = null;
		SniperGame.enemySheetB = null;
		
    	// The array elements are cleared but the arrays are kept. A later loadImages replaces them
    	// with new arrays.
    	SniperGame.sparkImages[0] = null;
    	SniperGame.sparkImages[1] = null;
    	SniperGame.sparkImages[2] = null;
    	SniperGame.bulletImage = null;
    	SniperGame.ataracticImage = null;
    	SniperGame.firstAidKitImage = null;
    	SniperGame.alertImage = null;
    	SniperGame.playerMarker = null;
    	SniperGame.disableImage = null;
    	SniperGame.modeFreeImage = null;
    	SniperGame.modeBuildingImage = null;
    	SniperGame.modeEnemyImage = null;

    	SniperGame.hitEffectFrames[0] = null;
    	SniperGame.hitEffectFrames[1] = null;
    	SniperGame.hitEffectFrames[2] = null;
    	
    	SniperGame.cargoImage = null;
    	SniperGame.smallBuilding = null;
    	SniperGame.crateImage = null;
    	SniperGame.barrelImage = null;
    	SniperGame.mediumBuilding = null;
    	SniperGame.bigTower = null;
    	SniperGame.largeBuilding = null;
    	SniperGame.hugeBuilding = null;    	
    	
    	SniperGame.enemyTexture = null;    	
    	SniperGame.shooterTexture = null;
    	SniperGame.shieldImage = null;
    }
}
