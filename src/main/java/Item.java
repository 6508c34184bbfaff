/**
 * A pool of up to 30 flying collectibles. spawn puts a new item in the first free slot, moveAll
 * advances every item, renderAll draws them, and removeItem frees the slot and tells Game what was
 * collected. An item starts in phase 0, drifting sideways with a decaying speed. It enters phase 1
 * at its last animation frame, then in phase 3 flies toward a HUD position and is removed there.
 * Positions use 8 fractional bits. itemStates is a separate 13×30 table stored per save slot.
 * reset must run before the first spawn.
 */
public final class Item extends Entity {

	/**
	 * Both tables are read at the same cursor, so consecutive items get different speeds and drop
	 * offsets.
	 */
	private static int[] speeds = {-700, -550, -400, -250, -100, 100, 250, 500, 550, 700};
	private static int[] offsets = {20, 30, 40, 50, 55, 55, 50, 40, 30, 20};
	static final int typeCount = Hud.lookupBytes.length;
	private static Item[] items;
	public static boolean redrawNeeded = false;
	private static int cursor = 0;
	static Atlas sprites;
	static short[][] itemStates;
	static boolean needsReset = false;
	static int pendingBanner = -1;
	private int kind;
	private int phase;
	private int subtype;
	private int variant;

	static void initSprites()
	{
		sprites = (new Atlas()).load("/7", 8);
	}

	static void reset()
	{
		items = new Item[30];
		cursor = 0;
		itemStates = new short[13][30];
		needsReset = false;
	}

	static Item spawnAt(Tile tile, int kind, int subtype)
	{
		return spawn(tile, kind, -1, -1, subtype);
	}

	// Spawns a kind-8 item with the given sprite offset and variant
	static Item spawnWithParams(Tile tile, int spriteOffset, int variant)
	{
		return spawn(tile, 8, spriteOffset, variant, -1);
	}

	static Item spawn(Tile tile, int kind, int spriteOffset, int variant, int subtype)
	{
		int x;
		int y;
		// With no tile, the item appears at camera plus (64,80). A tile with a renderer spawns it
		// at the horizontal centre of its frame 0.
		if(tile == null)
		{
			x = Game.cameraX + 64;
			y = Game.cameraY + 80;
		} 
		else 
		if(tile.renderer != null)
		{
			x = tile.renderer.frameWidth(0) / 2 + tile.posX;
			y = tile.posY;
		} else
		{
			x = tile.posX;
			y = tile.posY;
		}
		Item item;
		Item created = item = new Item(x, y, kind, spriteOffset, variant, subtype);
		int index = 0;
		do
		{
			// When all 30 slots are taken, the item is never stored. removeItem still fires its
			// collection callback, so the reward counts at once.
			if(index >= 30)
			{
				Rng.log("Item delete when AddItem");
				removeItem(created);
				return item;
			}
			if(items[index] == null)
				break;
			index++;
		} while(true);
		items[index] = created;
		if(needsReset)
			needsReset = false;
		return item;
	}

	private static void removeItem(Item item)
	{
		// Every slot holding this item is cleared. Kinds 0, 7 and 8 report nothing to Game.
		for(int index = 0; index < 30; index++)
			if(items[index] == item)
				items[index] = null;

		switch(item.kind)
		{
		default:
			break;

		case 0: // '\0'
			break;

		case 1: // '\001'
			Game.onCollectKind1(item.subtype);
			break;

		case 2: // '\002'
		case 3: // '\003'
		case 4: // '\004'
			Game.onCollectKind2to4(item.subtype);
			break;

		case 5: // '\005'
			Game.onCollectKind5(item.subtype);
			break;

		case 6: // '\006'
			Game.onCollectKind6(item.subtype);
			break;
		}
	}

	static void moveAll()
	{
		for(int index = 29; index >= 0; index--)
			if(items[index] != null)
			{
				// redrawNeeded stays true for as long as any item exists.
				redrawNeeded = true;
				items[index].move();
			}

	}

	static void renderAll()
	{
		if(pendingBanner != -1)
		{
			long time;
			// Banner timing: it slides from x=300 to 0 during the first 50 ms, holds until 3050,
			// then slides back out over 100 ms before its image is released. At time 25 it sits at
			// 300-150=150, and at 3100 it is at 150 again.
			if((time = Game.clock) < 50L)
			{
				int value = 300 - (int)((300L * time) / 50L);
				Hud.drawLayer(Rng.graphics, 25, value, 0);
			}
			else
			if(time < 3050L)
				Hud.drawLayer(Rng.graphics, 25, 0, 0);
			else
			if(time < 3150L)
			{
				int value = (int)((300L * (time - 50L - 3000L)) / 100L);
				Hud.drawLayer(Rng.graphics, 25, value, 0);
			} else
			{
				Hud.releaseImage(21 + pendingBanner);
				pendingBanner = -1;
			}
		}
		for(int index = 0; index < 30; index++)
			if(items[index] != null)
			{
				items[index].update();
			}

	}

	private Item(int x, int y, int kind, int spriteOffset, int variant, int subtype)
	{
		this.kind = kind;
		this.subtype = subtype;
		this.variant = variant;
		if(kind == 8)
			sprite = Game.loadSprite(spriteOffset + 22);
		else
		if(kind == 5)
			sprite = Game.loadSprite(22);
		else
		if(kind == 6 || kind == 7)
			sprite = Game.loadSprite(39);
		else
			sprite = Game.loadSprite(170);
		// Pixels are converted to 8.8 fixed point. With cursor 0, y drops 20 pixels and velocityX
		// is -700, about 2.7 pixels per move.
		posX = x << 8;
		posY = (y += offsets[cursor]) << 8;
		velocityX = speeds[cursor];
		// The cursor wraps after the tenth item.
		if(++cursor >= speeds.length)
			cursor = 0;
		switch(kind)
		{
		default:
			break;

		case 0: // '\0'
			sprite.setFrame(3, 1);
			break;

		case 1: // '\001'
			sprite.setFrame(0, 1);
			break;

		case 2: // '\002'
		case 3: // '\003'
		case 4: // '\004'
			sprite.setFrame(1, 1);
			break;

		case 5: // '\005'
			sprite.setFrame(variant, 1);
			break;

		case 6: // '\006'
			sprite.setFrame(1, 1);
			break;

		case 7: // '\007'
			sprite.setFrame(27, 1);
			break;

		case 8: // '\b'
			sprite.setFrame(variant, 1);
			break;
		}
		phase = 0;
	}

	public final void update()
	{
		Sprite sprite = this.sprite;
		// Shifting right by 8 drops the fraction, and subtracting the camera gives the screen
		// position.
		int x = (posX >> 8) - Game.cameraX;
		int y = (posY >> 8) - Game.cameraY;
		int i = x;
		Sprite spriteRef = sprite;
		sprite.x = i;
		spriteRef.y = y;
		switch(phase)
		{
		default:
			break;

		case 0: // '\0'
		case 1: // '\001'
		case 3: // '\003'
			sprite.drawNow();
			redrawNeeded = true;
			return;

		case 2: // '\002'
			// Skips drawing during every third 100 ms window of the clock.
			if(Game.clock / 100L % 3L != 0)
				sprite.drawNow();
			break;
		}
	}

	public final void move()
	{
		switch(phase)
		{
		default:
			break;

		case 0: // '\0'
			// Phase 0 ends once the animation reaches its last column.
			if(sprite.col == sprite.frameCount() - 1)
				phase = 1;
			posX += velocityX;
			// Speed moves one unit toward zero on each move, clamped at zero. Starting at -700, it
			// takes 700 moves to stop.
			if(velocityX > 0)
			{
				velocityX--;
				if(velocityX < 0)
					velocityX = 0;
			} else
			if(velocityX < 0)
			{
				velocityX++;
				if(velocityX > 0)
					velocityX = 0;
			}
			break;

		case 1: // '\001'
			Item item = this;
			phase = 3;
			if(item.kind == 8)
			{
				// Sets a velocity that covers a tenth of the gap to the HUD target per move. A
				// target 100 pixels to the right gives 10 pixels, or 2560 in fixed point.
				item.velocityX = ((Hud.bonusTable[item.variant] - item.sprite.x) / 10) << 8;
				item.velocityY = ((Hud.tileRows[item.variant] - item.sprite.y) / 10) << 8;
			} else
			{
				int offset = 0;
				// Kind 1 aims 40 pixels left of its HUD x. The other listed kinds keep offset 0.
				if(item.kind == 1)
					offset = -40;
				else
				if(item.kind == 6)
					offset = 0;
				else
				if(item.kind == 5)
					offset = 0;
				else
				if(item.kind == 7)
					offset = 0;
				item.velocityX = ((Hud.itemPrices[item.kind] + offset - item.sprite.x) / 10) << 8;
				item.velocityY = ((Hud.mapBonus[item.kind] - item.sprite.y) / 10) << 8;
			}
			// Kinds 5 and 8 play tone 6 for 500 and set Game.effectTriggered.
			if(item.kind == 5 || item.kind == 8)
			{
				Game.playTone(6, 500);
				Game.effectTriggered = true;
			}
			break;

		case 3: // '\003'
			posX += velocityX;
			posY += velocityY;
			if(kind == 8)
			{
				// The item is removed once its sprite rises above the target row plus 25 pixels,
				// or plus 50 for other kinds.
				if(sprite.y < Hud.tileRows[variant] + 25)
				{
					removeItem(this);
					redrawNeeded = false;
				}
			} else
			if(sprite.y < Hud.mapBonus[kind] + 50)
			{
				removeItem(this);
				redrawNeeded = false;
			}
			break;
		}
		// The animation advances by the tick delta on every move, whatever the phase.
		sprite.advance(Rng.tickDelta);
	}

	static boolean isSlotFull(int slot)
	{
		// A slot counts as full only when each of its 30 entries is positive.
		for(int index = 0; index < 30; index++)
			if(itemStates[slot][index] <= 0)
				return false;

		return true;
	}

	/**
	 * Gives the same image index that renderAll releases for a banner, 21 plus the level.
	 */
	public static int levelOffset(int level)	{	return 21 + level; }



	public static void clearRemains()
	{
		Rng.log("Item.ClearRemains");
		if(items == null)
			return;
		for(int index = 29; index >= 0; index--)
			if(items[index] != null)
			{
				// Each remaining item fires its collection callback as it is removed.
				removeItem(items[index]);
			}

	}

	public static void save(int slot)
	{
		int pos;
		pos=0;
		try
		{
			Rng.log((new StringBuffer()).append("Item.Save ").append(slot).toString());
			// 13 rows × 30 entries × 2 bytes = 780. putShort returns the next write position.
			byte data[] = new byte[780];
			int row = 0;
			do
			{
				if(row >= 13)
					break;
				for(int col = 0; col < 30; col++)
					pos=Rng.putShort(data, pos, itemStates[row][col]);

				row++;
			} while(true);
			Rng.saveRecord((new StringBuffer()).append("itemsave").append(slot).toString(), data);
		}
		catch(Exception e){}
	}

	public static boolean load(int slot)
	{
		Rng.log((new StringBuffer()).append("Item.Load ").append(slot).toString());
		// reset runs first, so items are emptied and itemStates zeroed even when no record exists
		// and false is returned.
		reset();
		byte data[];
		if((data = Rng.loadRecord((new StringBuffer()).append("itemsave").append(slot).toString())) == null)
			return false;
		int pos = 0;
		for(int row = 0; row < 13; row++)
		{
			for(int col = 0; col < 30; col++)
			{
				// Reads in the same row-major order that save writes, two bytes per entry.
				itemStates[row][col] = Rng.getShort(data, pos);
				pos += 2;
			}

		}

		return true;
	}
}

/*******************************************************************************
* End
*******************************************************************************/
