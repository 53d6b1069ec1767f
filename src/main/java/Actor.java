/*
 * Holds one animated sprite's position, collision box and animation cursor, and steps it through
 * shared per-group frame tables. The constructor takes the sprite sheet from GameAssets.images and
 * works out how many cells fit in one sheet row. animate maps the current table entry to a sheet
 * cell and advances the cursor, and setSequence switches tables. moveTo and setOffset keep the
 * collision box tied to the position through the stored offsets.
 */
import javax.microedition.lcdui.Image;

public class Actor
{	
	/**
	 * Indexed as [group - 1][sequence][frame]; each entry is a sheet cell number counted row by
	 * row. It is shared by all actors and must be filled before animate runs.
	 */
	public static byte frames[][][]						= null;
	
	public byte							group;
	public byte							sequence				= 0;
	public byte							timer					= 0;
	public byte							frameIndex				= 0;
	public byte							stepsPerRow				= 0;
	public byte							stepIndex				= 0;

	//---------- For collisions
	
	public int							posX;
	public int							posY;
	public int							startX;
	public int							startY;
	public int							lastX					= 0;
	public int							lastY					= 0;
	public boolean						active;
	public byte							cellRow;
	public byte							cellCol;

	//---------- For animation
	
	public byte							speed;
	public byte							facing					= 1;
	public byte							state;
	public Image						image;
	
	public byte							width;
	public byte							height;
	public byte							behavior;
	public byte							value;
	
	public short						health;
	public short						points;
	public short						damage;
	
	public int							boxLeft;
	public int							boxBottom;
	
	public byte							boxWidth;
	public byte							boxHeight;
	public int							offsetX					= 0;
	public int							offsetY					= 0;
	public short						range					= 60;
	public byte							shotTimer;
	
	public boolean						visible;	

	public Actor(byte group, byte srcImage, int x, int y, byte width, byte height, byte behavior, byte value, short health, short points, short damage)
	{
		this.image = GameAssets.images[srcImage];
		
		//---------- Initial settings		
		this.group						= group;
		this.posX						= x;
		this.startX						= posX;
		this.posY						= y;
		this.startY						= posY;	
		this.height						= height;
		this.width						= width;
		this.behavior					= behavior;
		this.value						= value;
		
		this.health						= health;
		this.points						= points;
		this.damage						= damage;
		
		setSequence(this, (byte) 0, true);
		speed							= 4;
		active							= false;	
		// Cells per sheet row; a 224 px wide sheet with 56 px frames gives 4.
		stepsPerRow						= (byte) (this.image.getWidth() / this.width);	
		setOffset(0, 0, width, height);
		shotTimer								= 35;
	}		

	public static void setSequence(Actor object, byte sequence, boolean reset)
	{
		object.sequence 				= sequence;		
		if (reset)
		{
			object.frameIndex 			= 0;
		}
	}
	
	public static boolean animate(Actor object)
	{
		boolean hasLoopped					= false;
		byte srcImageIndex					= frames[object.group - 1][object.sequence][object.frameIndex];
	
		// With 4 cells per row, cell 6 gives row 1 and column 2, and the row is then stored
		// negated, as -1.
		object.cellRow					= (byte) (srcImageIndex / object.stepsPerRow);
		object.cellCol					= (byte) (srcImageIndex - (object.cellRow * object.stepsPerRow));		
		
		object.cellRow 					*= -1;		
		
		// A single-frame sequence never advances and reports a loop on every call; a longer one
		// reports it only on the call that wraps frameIndex back to 0.
		if (frames[object.group - 1][object.sequence].length > 1)
		{
			object.frameIndex++;
			
			if (object.frameIndex >= frames[object.group - 1][object.sequence].length)
			{
				object.frameIndex			= 0;
				hasLoopped 					= true;
			}
		}
		else
		{
			hasLoopped 						= true;
		}
		
		return(hasLoopped);
	}	
	

	/**
	 * An x outside [0, mapWidth - tileWidth) or a y of 0 or less is ignored, so that axis, its
	 * last value and its box edge stay unchanged.
	 */
	public void moveTo(int x, int y)
	{
		if (x >= 0 && x < LevelMap.mapWidth - LevelMap.tileWidth)
		{
			lastX = posX;
			posX = x;	
			
			boxLeft = posX + offsetX;
		}
		
		if (y > 0 && y < LevelMap.mapHeight)
		{
			lastY = posY;
			posY = y;
			
			boxBottom = posY + offsetY;
		}
		else if (y >= LevelMap.mapHeight)
		{
			// A y past the bottom is clamped to half a tile height above mapHeight instead of
			// being ignored.
			lastY = posY;
			posY = LevelMap.mapHeight - (LevelMap.tileHeight >> 1);
			
			boxBottom = posY + offsetY;
		}
	}
		
	public static void updateBox(Actor object)
	{
		object.boxLeft					= object.posX + object.offsetX;
		object.boxBottom				= object.posY + object.offsetY;
	}
	
	public void setOffset(int offsetX, int offsetY, byte boxWidth, byte boxHeight)
	{
		this.boxLeft				= posX + offsetX;
		this.boxBottom				= posY + offsetY;
		this.offsetX				= offsetX;
		this.offsetY				= offsetY;
		this.boxWidth				= boxWidth;
		this.boxHeight				= boxHeight;
	}	
}
