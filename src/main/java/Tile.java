/**
 * Represents one building placed on a level grid and handles its construction, drawing, touch
 * handling and a six-entry production queue. Tiles are made only through create, which adds them
 * to the Level that the constructor also stores as the static game shared by every tile.
 * setTileState is the central state machine: a state change updates the footprint written to the
 * level, sprite frames and timers. move advances those timers each frame, pays income ticks and
 * finishes construction, while update, draw and drawOverlay render according to the same
 * tileState. onTouch turns a tap into panels, sales or deployments, and purchaseSlot, harvestSlot,
 * removeSlot and deploySlot rewrite the slot arrays together with the static slotCosts, slotBase
 * and purchaseCount.
 */
public final class Tile extends Entity {

	/**
	 * Level of the most recently constructed tile; each constructor overwrites it, so every tile
	 * reads and writes that one level.
	 */
	static Level game;
	/**
	 * Number of slots bought so far, starting at 2 and raised by purchaseSlot; computeSlotCosts
	 * prices an unoccupied slot at 3 + 3 * (purchaseCount - 2), so 2 gives 3 coins and 4 gives 9.
	 */
	public static int purchaseCount = 2;
	/**
	 * When true, isHitMain, isHitSecondary and isNear reject every touch on the tile.
	 */
	boolean disabled;
	/**
	 * Neighbour bit mask for road tiles; update and drawRoad read bits 1, 2, 4 and 7 to choose the
	 * road overlay frame.
	 */
	int roadMask;
	/**
	 * Index of this tile in game.tiles; release clears that entry, and openNext and openPrevious
	 * look it up in slotLookup.
	 */
	int slot;
	int level;
	private int actionType;
	/**
	 * State number that selects behaviour in draw, update, drawOverlay, move and onTouch; change
	 * it only through setTileState so that the footprint, sprites and timers follow.
	 */
	int tileState;
	/**
	 * State held before the latest setTileState call; after a request for state 19 it holds 19,
	 * because the call loops once and stores the state again as 7.
	 */
	int previousState;
	/**
	 * Combined code category * 100 + subType; for example category 4 with subType 6 gives 406.
	 */
	int buildingType;
	/**
	 * Building category; the constructor first derives it as type - 2 and later recomputes it as
	 * buildingType / 100, which gives the same value.
	 */
	int category;
	int subType;
	/**
	 * Row for Level.tileStats and Level.lookupValue, computed as category * 50 + subType, so
	 * buildingType 401 uses row 201.
	 */
	int spriteIndex;
	/**
	 * Offset added to the construction sprite cell in state 2; it is set to 0 on entering state 1.
	 */
	int column;
	int cost;
	/**
	 * Side length of the square footprint in cells, read from column 16 of the tileStats row and
	 * left at 0 when that row is null.
	 */
	int footprintSize;
	/**
	 * Upgrade level, raised by upgrade up to 3; drawOverlay draws upgradeLevel + 1 markers, and
	 * move uses it as the row of the income bonus table.
	 */
	int upgradeLevel;
	int stage;
	int elapsedMinutes;
	private boolean hasAux;
	/**
	 * Item chosen for the info panel, with -1 meaning none has been chosen yet; applyTypeVisuals
	 * picks it at most once, while it is still -1.
	 */
	byte selectedIndex = -1;
	/**
	 * Packed description of up to two items: bits 0-7 hold the first item id, bits 8-11 its sub
	 * value, bits 12-19 the second id and bits 20-23 its sub value; -1 means nothing is set.
	 */
	int pendingAction = -1;
	/**
	 * startTime, timeout and elapsed form the countdown for the current state: move sets elapsed
	 * to nowMillis - startTime, and states 2, 3 and 14 compare it with timeout in milliseconds.
	 */
	long startTime;
	int timeout;
	int elapsed;
	/**
	 * Static first item id of the panel opened last (0, 9, 14, 19, 24, 29 or 34 depending on
	 * building type); onTouch, removeSlot and deploySlot overwrite it.
	 */
	static int slotBase;
	/**
	 * Reset to 0 on each upgrade that raises the level.
	 */
	byte repairCount = 0;
	/**
	 * Set on entering state 2; construction finishes only once elapsed passes timeout while this
	 * is true, unless forceCollect is set.
	 */
	boolean pendingBuild;
	boolean forceCollect;
	/**
	 * The five arrays below describe six slots by index: placedTimes holds when a slot started (0
	 * when idle), durations its length, elapsedArr the milliseconds passed, slotIds the item in
	 * production and queueIds finished items waiting to deploy.
	 */
	long[] placedTimes = new long[6];
	int[] durations = new int[6];
	int[] elapsedArr = new int[6];
	/**
	 * Slot codes are -2 for locked, -1 for open but empty, and 0 or more for an item id;
	 * isSlotActive, isSlotValid and isSlotLocked test these codes.
	 */
	int[] slotIds = new int[6];
	int[] queueIds = new int[6];
	/**
	 * This table is shared by all tiles and rewritten by computeSlotCosts.
	 */
	public static int[] slotCosts;
	/**
	 * Income timing: tickCounter holds the milliseconds since lastTickTime, and move pays an
	 * income tick once it exceeds nextTick.
	 */
	private long lastTickTime;
	private int nextTick;
	private int tickCounter;
	/**
	 * The constructor loads primarySprite, secondarySprite, tertiarySprite and auxSprite according
	 * to building type, and release returns them; any of them may be null for types that load
	 * fewer.
	 */
	private Sprite primarySprite;
	Sprite secondarySprite;
	Sprite tertiarySprite;
	private Sprite auxSprite;
	/**
	 * Values 1 and 3 make drawAt add an extra frame beside the tertiary sprite.
	 */
	byte decoration;
	/**
	 * When false, drawAt shows frame 14 instead of the normal sprites for categories other than 4,
	 * and onTouch ignores taps except in state 2 or category 4.
	 */
	boolean enabled;
	boolean flipped;
	int queueIndex;
	int imageSlot;
	/**
	 * Set by drawAt and cleared at the start of drawOverlay, so it is true only when the tile's
	 * sprites were placed during the latest overlay pass; the hit tests require it.
	 */
	boolean active;
	/**
	 * Set by markDirty and cleared in drawOverlay; isHitMain accepts touches while this is set
	 * even when active is false, and onTouch starts the short timer when it is set.
	 */
	private boolean needsRedraw;
	/**
	 * Marks the short timer as started at timerStart, in whole seconds; move clears it once more
	 * than 3 seconds have passed, and setTileState clears it as well.
	 */
	private boolean timerRunning;
	private int timerStart;
	/**
	 * Range band for the current upgrade level: rangeStart is where the band begins and rangeSize
	 * its width, both derived from columns 7 and 8 of the stats row.
	 */
	int rangeStart;
	int rangeSize;
	int minLevel = 0;
	int maxLevel = 0;
	int levelStep = 0;
	/**
	 * State passed to setState by applyCategoryState: 1 for buildingType 200, 2 otherwise.
	 */
	private int targetState;
	/**
	 * Counts image loads made while free memory was low; the third such load triggers a garbage
	 * collection and restarts the count.
	 */
	private static int lowMemoryCount;
	public static int totalBuilt;
	/**
	 * needsUpdate, hasPower and done are cleared for roads at construction; activateNeighbors
	 * spreads hasPower and uses done to mark visited tiles.
	 */
	boolean needsUpdate;
	boolean hasPower;
	boolean done;
	/**
	 * Up to four adjacent road tiles, allocated only for buildingType 200; unlinkNeighbors and
	 * refreshNeighbors need it to be non-null.
	 */
	Tile[] neighbors;
	/**
	 * Ordered tile slots used by openNext and openPrevious to step between tiles; for openNext, a
	 * negative entry after the last used one ends the list.
	 */
	public static int[] slotLookup;
	// The event target each event site leads to, by event kind; set from the map.
	int typeFourLink;
	int typeFiveLink;
	int typeSixLink;
	boolean upgraded;

	/**
	 * Marks the tile's screen area for repainting. While under construction it invalidates the
	 * scaffold cell of Level.roadSprites; otherwise it calls Entity.redraw when checkVisible
	 * returns true. Nothing happens while Game.paused is set.
	 */
	public final void redraw() {
		if (Game.paused) {
			return;
		}
		switch (tileState) {
		case 2:
			int index;
			// For example, footprintSize 4 with column 3 gives cell 13. The cell is capped at 14.
			if ((index = (footprintSize > 4 ? footprintSize - 3 : footprintSize - 2) * 5 + column) > 14) {
				index = 14;
			}
			Game.invalidate(Level.roadSprites, index);
			return;
		default:
			if (checkVisible()) {
				super.redraw();
				return;
			}
		}
	}

	/**
	 * Fills the shared slotCosts table with a coin price per slot, using this tile's arrays. An
	 * occupied slot costs the number of whole intervals of duration / itemTable[id][23] still
	 * remaining, plus one: with duration 60000, a column value of 6 and 25000 elapsed, the
	 * interval is 10000 and 35000 remain, giving 3, so the price is 4. Empty and locked slots cost
	 * the next purchase price. harvestSlot and purchaseSlot read the table.
	 */
	public final void computeSlotCosts() {
		for (int i = 0; i < 6; i++) {
			if (slotIds[i] > -1) {
				long duration = durations[i];
				int count = (int) (long) (durations[i] - elapsedArr[i])
						/ (int) (duration / Inventory.itemTable[slotIds[i]][23]) + 1;

				slotCosts[i] = count;
			} else {
				slotCosts[i] = 3 + 3 * (purchaseCount - 2);
			}
		}
	}

	/**
	 * Sets the aux sprite's frame for action 1 or 2. Action 1 also shows prompt 7207 once and
	 * clears Level.pendingHint, so later calls skip the prompt. Other values change nothing.
	 * auxSprite must be non-null for actions 1 and 2.
	 */
	public final void handleAction(int action) {
		switch (action) {
		case 0:
			return;
		case 1:
			if (Level.pendingHint) {
				Hud.showPromptId(1, 7207);
				Level.pendingHint = false;
			}
			auxSprite.setFrame(15, 5);
			return;
		case 2:
			auxSprite.setFrame(16, 5);
			break;
		}
	}

	/**
	 * Maps the current state, category and buildingType to the code that setFootprint writes into
	 * the level for this tile. States that are not listed return -1 without touching actionType,
	 * and state 1 returns whatever actionType the previous call stored. For example, state 3 with
	 * buildingType 200 gives 1, state 3 with buildingType 101 gives 3, and state 8 with
	 * buildingType 400 gives 6.
	 */
	public final int getActionType() {
		switch (tileState) {
		case 1:
			break;
		case 2:
			actionType = 4;
			break;
		case 3:
			switch (category) {
			case 6:
			case 4:
			case 0:
			case 1:
			case 2:
				switch (buildingType) {
				case 200:
					actionType = 1;
					break;
				default:
					actionType = 3;
					break;
				}
				break;
			case 3:
				switch (buildingType) {
				case 200:
					actionType = 1;
					break;
				default:
					actionType = 3;
					break;
				}
				break;
			case 5:
				switch (buildingType) {
				case 204:
					actionType = 2;
					break;
				default:
					actionType = 6;
					break;
				}
				break;
			default:
				actionType = 3;
				break;
			}
			break;

		case 7:
		case 8:
		case 9:
		case 19:
			switch (buildingType) {
			case 200:
				actionType = 1;
				break;
			default:
				actionType = 6;
				break;
			}
			break;

		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			actionType = 3;
			break;
		default:
			return -1;
		}
		return actionType;
	}

	/**
	 * Moves the tile to a new state and runs that state's entry actions: footprint updates, sprite
	 * frames, timers and entity state. The loop exists only so that state 19 can re-enter as state
	 * 7. State 6 calls setTileState recursively, so the caller sees the final state afterwards.
	 * Asking for 17 while already in 17 is ignored, but any other repeat, including a request for
	 * the current state, runs the entry actions again.
	 */
	public final void setTileState(int tileState) {
		while (true) {
			if (this.tileState == 17 && tileState == 17)
				return;
			previousState = this.tileState;
			this.tileState = tileState;
			// Cleared on every change so that states that call startTimer record a fresh start
			// time.
			timerRunning = false;
			switch (tileState) {
			case 1:
				column = 0;
				// Roads keep their frame; other types show frame 6 + footprintSize - 1, so a
				// size-3 footprint shows frame 8.
				if (buildingType != 200) {
					if (primarySprite != null)
						primarySprite
								.setFrame(6 + footprintSize - 1,
										-1);
				}
				setState(4);
				return;

			case 2:
				// Construction start: setTimes sets the countdown, and the footprint is written
				// with code 4, which is what getActionType returns for state 2. move completes
				// construction once pendingBuild is set and elapsed passes timeout.
				pendingBuild = true;
				setTimes();
				startTimer();
				game.setFootprint(posX, posY, 4, slot, footprintSize);
				setState(2);
				// The UI refresh is skipped while map 5 is current; the map rebuild still happens.
				if (Game.currentMap != 5) {
					Game.refreshUi();
				}
				Game.rebuildMap();
				return;

			case 3:
				// Clears any packed item description before the tile returns to its working state.
				pendingAction = -1;
				switch (category) {
				// Category 6 has no break, so after setting frame 11 it also starts the timer.
				case 6:
					primarySprite.setFrame(11, -1);
				case 0:
				case 1:
				case 2:
				case 4:
					startTimer();
					break;
				default:
					break;
				}
				applyCategoryState();
				// The footprint code here comes from getActionType for state 3, for example 1 for
				// roads and 3 for most other buildings.
				game.setFootprint(posX, posY, getActionType(), slot,
						footprintSize);
				return;

			// Handles sprites like state 1, except that column keeps its value and roads also get
			// the frame when primarySprite exists.
			case 4:
				if (primarySprite != null)
					primarySprite.setFrame(6 + footprintSize - 1,
							-1);
				setState(4);
				return;

			// The nested setTileState call changes tileState first. The footprint and category state
			// written afterwards therefore reflect the new state, not 6. Category 0 goes to 15 and
			// category 1 goes to 16.
			case 6:
				switch (category) {
				case 0:
					setTileState(15);
					break;
				case 1:
					setTileState(16);
					break;
				// Categories 2 and 6 go back to construction (state 2) for buildingType 204 and to
				// working state 3 otherwise; categories 3 and 4 go to state 19, which becomes 7,
				// and category 5 goes to state 2.
				case 2:
				case 6:
					if (buildingType == 204) {
						setTileState(2);
					} else {
						setTileState(3);
					}
					game.setFootprint(posX, posY, getActionType(),
							slot, footprintSize);
					break;
				case 3:
					setTileState(19);
					game.setFootprint(posX, posY, getActionType(),
							slot, footprintSize);
					break;
				case 4:
					setTileState(19);
					game.setFootprint(posX, posY, getActionType(),
							slot, footprintSize);
					break;
				case 5:
					setTileState(2);
					game.setFootprint(posX, posY, getActionType(),
							slot, footprintSize);
					break;
				default:
					break;
				}
				// These two calls run for every category after the nested change, so for
				// categories 2 to 5 the footprint is written twice with the same code.
				applyCategoryState();
				game.setFootprint(posX, posY, getActionType(), slot,
						footprintSize);
				return;

			case 7:
				// Footprint code 6 is what getActionType returns for states 7, 8, 9 and 19 on
				// buildings other than roads.
				game.setFootprint(posX, posY, 6, slot, footprintSize);
				return;

			case 8: {
				game.setFootprint(posX, posY, 6, slot, footprintSize);
				// Item ids encode a sprite position as row * 9 + column. For example,
				// slotChoices[1] = 20 gives row 2 and column 2, so sheet 2 + 23 = 25 is loaded and
				// frame 2 is shown. Building 204 keeps its sheet and shows frame slotChoices[0].
				int row = -1;
				int col = -1;
				if (buildingType == 204) {
					primarySprite.setFrame(0 + Game.slotChoices[0], -1);
				} else {
					// Each producer reads its own slotChoices entry: 400 uses index 1, 401 index
					// 2, 402 index 3, 406 index 7, 407 index 8 and 408 index 9. Any other type
					// leaves row and column at -1, which loads sheet 22 and sets frame -1.
					if (buildingType == 400) {
						row = Game.slotChoices[1] / 9;
						col = Game.slotChoices[1] % 9;
					} else if (buildingType == 401) {
						col = Game.slotChoices[2] % 9;
						row = Game.slotChoices[2] / 9;
					} else if (buildingType == 402) {
						col = Game.slotChoices[3] % 9;
						row = Game.slotChoices[3] / 9;
					} else if (buildingType == 406) {
						col = Game.slotChoices[7] % 9;
						row = Game.slotChoices[7] / 9;
					} else if (buildingType == 407) {
						col = Game.slotChoices[8] % 9;
						row = Game.slotChoices[8] / 9;
					} else if (buildingType == 408) {
						col = Game.slotChoices[9] % 9;
						row = Game.slotChoices[9] / 9;
					}
					primarySprite = Game.loadSprite(row + 23);
					primarySprite.setFrame(col, -1);
				}
				applyCategoryState();
				redraw();
				return;
			}
			// Works like state 8, except that the sheet is row + 22 instead of row + 23 and the
			// footprint is not rewritten.
			case 9: {
				int row = -1;
				int col = -1;
				if (buildingType == 204) {
					primarySprite.setFrame(0 + Game.slotChoices[0], -1);
				} else {
					if (buildingType == 400) {
						row = Game.slotChoices[1] / 9;
						col = Game.slotChoices[1] % 9;
					} else if (buildingType == 401) {
						col = Game.slotChoices[2] % 9;
						row = Game.slotChoices[2] / 9;
					} else if (buildingType == 402) {
						col = Game.slotChoices[3] % 9;
						row = Game.slotChoices[3] / 9;
					} else if (buildingType == 406) {
						col = Game.slotChoices[7] % 9;
						row = Game.slotChoices[7] / 9;
					} else if (buildingType == 407) {
						col = Game.slotChoices[8] % 9;
						row = Game.slotChoices[8] / 9;
					} else if (buildingType == 408) {
						col = Game.slotChoices[9] % 9;
						row = Game.slotChoices[9] / 9;
					}
					primarySprite = Game.loadSprite(row + 22);
					primarySprite.setFrame(col, -1);
				}
				applyCategoryState();
				redraw();
				return;
			}
			case 12:
				return;

			case 13:
				// In categories 0, 1, 2 and 4, buildingType 208 shows frame 19 and the others show
				// frame 10; other categories keep their frame.
				switch (category) {
				case 0:
				case 1:
				case 2:
				case 4:
					if (buildingType == 208) {
						primarySprite.setFrame(19, -1);
						return;
					}
					primarySprite.setFrame(10, -1);
					break;
				default:
					break;
				}
				return;

			case 14:
				// Starts income tick timing from now, with the first tick due after 1000 ms, and
				// starts the short timer.
				lastTickTime = Game.nowMillis;
				tickCounter = 0;
				nextTick = 1000;
				startTimer();
				return;

			case 15:
				// During level phase 0, each entry into state 15 or 16 adds one to
				// Level.collectCount.
				if (game.phase == 0) {
					Level.collectCount++;
					return;
				}
				break;

			case 16:
				if (game.phase == 0) {
					Level.collectCount++;
					return;
				}
				break;

			case 19:
				// continues as state 7
				tileState = 7;
				continue;

			case 20:
				primarySprite.setFrame(22, -1);
				break;

			case 21:
				primarySprite.setFrame(20, -1);
				return;
			case 22:
				primarySprite.setFrame(21, -1);
				return;

			case 100:
				setState(0);
				return;
			default:
				break;
			}

			return;
		}
	}

	/**
	 * Chooses the entity state for the current building: 1 for roads (200) and 2 for everything
	 * else; setTileState calls it after updating tileState.
	 */
	public final void applyCategoryState() {
		if (buildingType == 200) {
			targetState = 1;
		} else {
			targetState = 2;
		}
		setState(targetState);
	}

	/**
	 * Builds a tile and registers it with the level; drawTile also adds it to the level's
	 * selectable list. This is the only way to construct a tile, because the constructor is
	 * private.
	 */
	public static Tile create(Level level, int col, int row, int type, int[] params, boolean drawTile) {
		Tile tile = new Tile(level, col, row, type, params);
		level.addTile(tile);
		if (drawTile) {
			level.addSelectable(tile);
		}
		return tile;
	}

	/**
	 * Sets up a tile from map data: type minus 2 is the category, params[0] the sub id and
	 * params[1] the layer. It loads sprites for the building type, initialises the six slots of
	 * slot-bearing buildings, takes footprint and cost from Level.tileStats, reserves an image
	 * slot while updating the level's count, and places the tile at its grid position. params must
	 * hold at least two entries.
	 */
	private Tile(Level game2, int col, int row, int type, int[] params) {
		super.frame = 0;
		game = game2;
		category = type - 2;
		subType = params[0];
		// A negative sub id is logged and replaced by 0, so the sub id used below is never
		// negative.
		if (subType < 0) {
			Rng.log("XXXX m_nBuildingSubID");
			subType = 0;
		}
		layer = params[1];
		// For example, type 6 with params[0] = 1 gives category 4 and buildingType 401.
		buildingType = category * 100 + subType;
		// Building 204 and the six producer types 400-402 and 406-408 load four sprites each;
		// their primary and aux sprites share one sheet per type, numbered 22 to 28.
		if (category == 2 && buildingType == 204) {
			primarySprite = Game.loadSprite(22);
			secondarySprite = Game.loadSprite(12);
			tertiarySprite = Game.loadSprite(12);
			auxSprite = Game.loadSprite(22);
		} else if (buildingType == 400) {
			primarySprite = Game.loadSprite(23);
			secondarySprite = Game.loadSprite(12);
			tertiarySprite = Game.loadSprite(31);
			auxSprite = Game.loadSprite(23);
		} else if (buildingType == 401) {
			primarySprite = Game.loadSprite(24);
			secondarySprite = Game.loadSprite(12);
			tertiarySprite = Game.loadSprite(31);
			auxSprite = Game.loadSprite(24);
		} else if (buildingType == 402) {
			primarySprite = Game.loadSprite(25);
			secondarySprite = Game.loadSprite(12);
			tertiarySprite = Game.loadSprite(31);
			auxSprite = Game.loadSprite(25);
		} else if (buildingType == 406) {
			primarySprite = Game.loadSprite(26);
			secondarySprite = Game.loadSprite(12);
			tertiarySprite = Game.loadSprite(31);
			auxSprite = Game.loadSprite(26);
		} else if (buildingType == 407) {
			primarySprite = Game.loadSprite(27);
			secondarySprite = Game.loadSprite(12);
			tertiarySprite = Game.loadSprite(31);
			auxSprite = Game.loadSprite(27);
		} else if (buildingType == 408) {
			primarySprite = Game.loadSprite(28);
			secondarySprite = Game.loadSprite(12);
			tertiarySprite = Game.loadSprite(31);
			auxSprite = Game.loadSprite(28);
		} else if (category == 0 || category == 1 || category == 2) {
			if (buildingType != 200) {
				primarySprite = Game.loadSprite(39);
			}
		} else if (category == 3) {
			tertiarySprite = Game.loadSprite(12);
		} else if (buildingType == 207) {
			primarySprite = Game.loadSprite(39);
		} else {
			primarySprite = Game.loadSprite(39);
			secondarySprite = Game.loadSprite(12);
			tertiarySprite = Game.loadSprite(12);
			auxSprite = Game.loadSprite(39);
		}
		state = 2;
		int code = buildingType;
		{
			int colIn = col;
			int codeCopy = code;
			Tile tile = this;
			// Locked slots use -2 and open but empty ones use -1; the queue starts with no
			// finished items.
			if (codeCopy == 204 || codeCopy == 400 || codeCopy == 401 || codeCopy == 402 || codeCopy == 406
					|| codeCopy == 407 || codeCopy == 408) {
				for (int k = 0; k < 6; k++) {
					tile.slotIds[k] = -2;
					tile.queueIds[k] = -1;
				}
				tile.slotIds[0] = -1;
				tile.slotIds[1] = -1;
			}
			tile.active = false;
			tile.needsRedraw = false;
			tile.timerRunning = false;
			tile.disabled = false;
			tile.enabled = true;
			tile.buildingType = codeCopy;
			tile.category = codeCopy / 100;
			tile.subType = codeCopy % 100;
			// hasAux enables aux sprite animation in move and the Level.queueTile call after a
			// state 14 collection.
			if (tile.category == 0 || tile.category == 1)
				tile.hasAux = true;
			else
				tile.hasAux = false;
			int typeGroup = 2 + tile.category;
			int sub = tile.subType;
			tile.spriteIndex = tile.category * 50 + tile.subType;
			if (Level.tileStats[tile.spriteIndex] != null) {
				// Column 17 of the stats row is the cost.
				tile.cost = Level.tileStats[tile.spriteIndex][17];
				tile.footprintSize = Level.tileStats[tile.spriteIndex][16];
			}
			// If an image is already held, the level's count for it is reduced by the footprint
			// area (a size-3 footprint removes 9) before the image is released.
			if (tile.renderer != null) {
				game.tileCounts[Game.indexOfImage(tile.renderer)] -=
						tile.footprintSize * tile.footprintSize;
				Game.releaseImage(tile.renderer);
			}
			// Building 204 uses image 298 on layer 0; release and loadTile leave this image in
			// place.
			if (tile.buildingType == 204) {
				tile.renderer = Game.loadImage(298);
				tile.layer = 0;
			}
			// typeGroup is 2 + category, which equals the type value passed to the constructor.
			tile.imageSlot = Game.allocateSlot(typeGroup, sub);
			// Roads and building 204 set the count for their image slot to the fixed value
			// 268435455; every other building adds one to it.
			if (tile.buildingType == 200 || tile.buildingType == 204) {
				game.tileCounts[tile.imageSlot] = 268435455;
			} else {
				game.tileCounts[tile.imageSlot]++;
			}
			// The map column is shifted by 12 before the cell is converted to grid coordinates.
			int gridX = game.gridX(colIn + 12, row);
			int gridY = game.gridY(colIn + 12, row);
			int spriteX = gridX;
			tile.setPosition(gridX, gridY);
			// Only roads take part in the neighbour graph, so only they get a four-entry neighbors
			// array and cleared power flags.
			if (tile.buildingType == 200) {
				Tile tile1 = tile;
				tile.neighbors = new Tile[4];
				tile1.needsUpdate = false;
				tile1.hasPower = false;
				tile1.done = false;
			}
		}
	}

	/**
	 * Attaches the tile's image from imageSlot. Building 204 keeps the image set in the
	 * constructor, and roads, category 5 and category 0 load it without checks. For other
	 * buildings, when no cached image exists and under 2,000,000 bytes are free, the low memory is
	 * logged in kilobytes, and every third such load runs System.gc and logs the new free amount.
	 */
	final void loadTile() {
		if (buildingType == 204) {
			return;
		}
		if (buildingType == 200 || category == 5 || category == 0) {
			renderer = Game.loadImageFor(imageSlot);
			return;
		}
		long freeMemory;
		if (!Game.hasCache(imageSlot) &&
				((freeMemory = Runtime.getRuntime().freeMemory())) < 2000000L) {
			Rng.log((new StringBuffer()).append("NO cache freemem:").append(freeMemory / 1000L).append("kb")
					.toString());
			if (++lowMemoryCount == 3) {
				System.gc();
				long freeAfterGc = Runtime.getRuntime().freeMemory();
				Rng.log((new StringBuffer()).append("GC :").append(freeAfterGc / 1000L).append("kb").toString());
				lowMemoryCount = 0;
			}
		}
		renderer = Game.loadImageFor(imageSlot);
	}

	/**
	 * Same as release(true): repaints the tile's area before dropping its resources.
	 */
	final void destroy() {
		release(true);
	}

	/**
	 * Returns the tile's sprites and image to Game, clears every reference, and removes the tile
	 * from the level's list and from game.tiles at its slot. When clearAll is set, the old screen
	 * area is invalidated first, while position and state are still intact. The tile must not be
	 * used afterwards, since its sprites and renderer are null.
	 */
	final void release(boolean clearAll) {
		if (clearAll) {
			redraw();
		}
		if (primarySprite != null) {
			Game.releaseSprite(primarySprite);
		}
		if (secondarySprite != null) {
			Game.releaseSprite(secondarySprite);
		}
		if (tertiarySprite != null) {
			Game.releaseSprite(tertiarySprite);
		}
		if (auxSprite != null) {
			Game.releaseSprite(auxSprite);
		}
		// The base sprite and the renderer are alternatives: a held sprite is released; otherwise
		// the renderer is released unless it is the image of building 204.
		if (sprite != null) {
			Game.releaseSprite(sprite);
		} else if (renderer != null
				&& buildingType != 204) {
			Game.releaseImage(renderer);
		}
		primarySprite = null;
		secondarySprite = null;
		tertiarySprite = null;
		auxSprite = null;
		sprite = null;
		renderer = null;
		game.removeTile(this);
		game.tiles[slot] = null;
	}

	/**
	 * Tests one bit. For example, value 18 (binary 10010) has bits 1 and 4 set, so bit 1 gives
	 * true and bit 0 gives false.
	 */
	static boolean isBitSet(int value, int bit) {
		if (((value >> bit) & 1) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Draws the tile with Entity.drawSprite: the scaffold cell in state 2, otherwise the renderer
	 * row given by layer. Footprint sizes 4 and 5 both reach row 10, as (4 - 2) * 5 and (5 - 3) *
	 * 5; size 3 uses 5 and size 2 uses 0, with column added.
	 */
	public final void draw() {
		switch (tileState) {
		case 2:
			if (footprintSize > 4) {
				Entity.drawSprite(Level.roadSprites, (footprintSize - 3) * 5 + column, posX, posY);
			} else {
				Entity.drawSprite(Level.roadSprites, (footprintSize - 2) * 5 + column, posX, posY);
			}
			return;
		default:
			Entity.drawSprite(renderer, layer, posX, posY);
			return;
		}
	}

	/**
	 * Draws the tile through Entity.drawAt according to its state, or as a road overlay when the
	 * entity state is 1. A negative layer hides the tile completely.
	 */
	public final void update() {
		if (layer < 0) {
			return;
		}
		// Entity state 1, which applyCategoryState sets for roads, draws the base frame and then
		// an overlay frame chosen from the neighbour mask.
		if (state == 1) {
			Entity ent = this;
			int j = roadMask;
			int posX = ent.posX;
			int posY = ent.posY;
			// Each neighbour bit adds a weight: bit 1 adds 12, bit 4 adds 6, bit 7 adds 30 and bit
			// 2 adds 40. Every subset of these four weights gives a different sum, and each
			// non-zero sum has a case below, so only a mask with none of these bits reaches the
			// logged default. For example, bits 1 and 7 give 42, road sprite 10, drawn as frame
			// 34.
			int roadBits = 0;
			Font heightFont;
			Entity.drawSprite(heightFont = ent.renderer, 0, posX, posY);
			if (isBitSet(j, 1)) {
				roadBits += 12;
			}
			if (isBitSet(j, 4)) {
				roadBits += 6;
			}
			if (isBitSet(j, 7)) {
				roadBits += 30;
			}
			if (isBitSet(j, 2)) {
				roadBits += 40;
			}

			int roadSprite;
			switch (roadBits) {
			case 6:
				roadSprite = 13;
				break;

			case 12:
				roadSprite = 12;
				break;

			case 18:
				roadSprite = 9;
				break;

			case 30:
				roadSprite = 11;
				break;
			case 36:
				roadSprite = 1;
				break;
			default:
				Rng.log((new StringBuffer()).append(".................roadValue ===========")
						.append(roadBits).toString());
				roadSprite = 0;
				break;
			case 40:
				roadSprite = 14;
				break;

			case 42:
				roadSprite = 10;
				break;

			case 46:
				roadSprite = 8;
				break;

			case 48:
				roadSprite = 5;
				break;

			case 52:
				roadSprite = 0;
				break;

			case 58:
				roadSprite = 6;
				break;
			case 70:
				roadSprite = 7;
				break;

			case 76:
				roadSprite = 4;
				break;
			case 82:
				roadSprite = 3;
				break;
			case 88:
				roadSprite = 2;
				break;
			}
			Entity.drawSprite(heightFont, roadSprite + 24, posX, posY);
			return;
		}
		// States 1 and 4 draw as roads, state 2 as the scaffold cell, and the other listed states
		// as the building image; states that are not listed draw nothing.
		switch (tileState) {
		case 1:
			drawRoad();
			return;

		case 2:
			if (footprintSize > 4) {
				Entity.drawAt(Level.roadSprites, (footprintSize - 3) * 5 + column, posX, posY);
			} else {
				Entity.drawAt(Level.roadSprites, (footprintSize - 2) * 5 + column, posX, posY);
			}
			return;

		case 3:
			Entity.drawAt(renderer, layer, posX, posY);
			return;
		case 4:
			drawRoad();
			return;
		case 7:
		case 8:
		case 13:
		case 14:
		case 15:
		case 16:
			Entity.drawAt(renderer, layer, posX, posY);
			return;
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			Entity.drawAt(renderer, layer, posX, posY);
			break;
		}
	}

	/**
	 * Draws the building's floating sprites for the current state, then the upgrade markers. It
	 * first resets active and needsRedraw; drawAt sets active again and markDirty sets
	 * needsRedraw, so after this call those flags tell the hit tests whether to accept touches.
	 * Tiles with no image, a negative layer or entity state 1 draw nothing here.
	 */
	final void drawOverlay() {
		if (renderer == null && sprite == null) {
			return;
		}
		active = false;
		needsRedraw = false;
		if (layer < 0 || state == 1) {
			return;
		}
		switch (tileState) {
		case 3:
			// Unflipped category 6 tiles draw 60 pixels lower and are marked dirty. Other tiles
			// draw when disabled or in category 4; otherwise categories 0 and 1 and building 208
			// are marked dirty, and buildings 319 and 207 are drawn.
			if (flipped || category != 6) {
				if ((category == 4 && enabled) || !enabled) {
					drawAt(posX, posY, footprintSize);
				} else if (category == 0 || category == 1 || buildingType == 208) {
					markDirty(timeout);
				} else if (buildingType == 319 || buildingType == 207) {
					drawAt(posX, posY, footprintSize);
				}
			} else {
				drawAt(posX, posY + 60, footprintSize);
				markDirty(timeout);
			}
			break;

		case 7:
			// Category 4 tiles are drawn in state 7, and every tile in state 7 is marked dirty.
			if (category == 4) {
				drawAt(posX, posY, footprintSize);
			}
			markDirty(timeout);
			break;

		case 8:
			drawAt(posX, posY, footprintSize);
			break;
		case 9:
			drawAt(posX, posY, footprintSize);
			break;
		case 13:
			drawAt(posX, posY, footprintSize);
			break;

		case 14:
			markDirty(1000);
			break;

		case 15:
			drawAt(posX, posY, footprintSize);
			break;

		case 16:
			drawAt(posX, posY, footprintSize);
			break;

		case 20:
		case 21:
		case 22:
		case 24:
		case 25:
			drawAt(posX, posY, footprintSize);
			break;

		default:
			break;
		}
		// Markers are drawn only while the aux sprite is still running.
		if (auxSprite != null && !auxSprite.isFinished()) {
			Tile tile = this;
			int posX = tile.posX;
			int posY = tile.posY;
			int level = tile.footprintSize;
			// This offset centres a row of markers over the footprint. For example, footprintSize 2 with
			// upgradeLevel 0 gives offX 24 - 5 - 10 + 5 = 14. One marker is drawn per upgrade
			// level plus one, each 10 px to the right of the previous one.
			int offX = (level * 24) / 2 - (tile.upgradeLevel + 1) * 10 / 2 - 10 + 5;
			// offY centres the markers vertically over the footprint and lifts them by the image
			// height: size 2 with a 40-pixel frame gives 12 - 40 + 30 = 2.
			int offY = (level * 12) / 2 - tile.getHeightOffset() + 30;
			int sx = posX + offX;
			int sy = posY + offY;
			if (tile.buildingType == 15) {
			}
			if (!tile.auxSprite.isFinished()) {
				tile.moveSprite(tile.auxSprite, sx, sy);
				tile.auxSprite.drawNow();
			}
			// Marker frames are drawn straight to Rng.graphics with the camera position
			// subtracted, whereas moveSprite above receives the position without this subtraction.
			int scrollX = Game.cameraX;
			int scrollY = Game.cameraY;
			for (int k = 0; k < tile.upgradeLevel + 1; k++) {
				sx += 10;
				tile.auxSprite.font.drawFrame(Rng.graphics, 46, sx - scrollX, sy - scrollY, 0);
			}
		}
	}

	/**
	 * Tests a point against the primary sprite's current frame bounds, shifted by the cell offset
	 * of the sprite's row and column. Disabled tiles, category 4 and building 319 never match, and
	 * neither do tiles that were neither drawn (active) nor marked dirty in the latest drawOverlay
	 * pass.
	 */
	public final boolean isHitMain(int x, int y) {
		if (disabled) {
			return false;
		}
		if (category == 4 || buildingType == 319) {
			return false;
		}
		int offX = 0;
		int offY = 0;
		int frame = 0;
		if (!active && !needsRedraw) {
			return false;
		}
		if (active && primarySprite != null) {
			frame = primarySprite.getFrame();
			int row = primarySprite.row;
			int col = primarySprite.col;
			if (row > -1) {
				offX = primarySprite.font.cellOffsetX(row, col);
				offY = primarySprite.font.cellOffsetY(row, col);
			}
		}
		int[] bounds = new int[4];
		if (primarySprite != null && primarySprite.row > -1) {
			primarySprite.font.fillBounds(bounds, frame, primarySprite.x, primarySprite.y);
		}
		bounds[0] += offX;
		bounds[1] += offY;
		bounds[2] += offX;
		bounds[3] += offY;
		return containsRect(x, y, bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	/**
	 * Applies the same test to the secondary sprite, but only for category 4 tiles drawn in the
	 * latest overlay pass; a negative sprite row means no hit.
	 */
	public final boolean isHitSecondary(int x, int y) {
		if (disabled) {
			return false;
		}
		if (category != 4) {
			return false;
		}
		int offX = 0;
		int offY = 0;
		int frame = 0;
		if (!active) {
			return false;
		}
		if (active && secondarySprite != null) {
			frame = secondarySprite.getFrame();
			int row = secondarySprite.row;
			int col = secondarySprite.col;
			if (row < 0) {
				return false;
			}
			offX = secondarySprite.font.cellOffsetX(row, col);
			offY = secondarySprite.font.cellOffsetY(row, col);
		}
		int[] bounds = new int[4];
		if (secondarySprite != null) {
			secondarySprite.font.fillBounds(bounds, frame, secondarySprite.x, secondarySprite.y);
		}
		bounds[0] += offX;
		bounds[1] += offY;
		bounds[2] += offX;
		bounds[3] += offY;
		return containsRect(x, y, bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	/**
	 * Applies the same test to the tertiary sprite for category 4 and building 319. It does not
	 * check disabled, and tertiarySprite must be non-null once these type checks pass.
	 */
	public final boolean isHitTertiary(int x, int y) {
		if (category != 4 && buildingType != 319) {
			return false;
		}

		int offX = 0;
		int offY = 0;
		int frame = 0;
		if (!active) {
			return false;
		}
		if (active) {
			frame = tertiarySprite.getFrame();
			int row = tertiarySprite.row;
			int col = tertiarySprite.col;
			if (row < 0) {
				return false;
			}
			offX = tertiarySprite.font.cellOffsetX(row, col);
			offY = tertiarySprite.font.cellOffsetY(row, col);
		}
		int[] bounds = new int[4];
		tertiarySprite.font.fillBounds(bounds, frame, tertiarySprite.x, tertiarySprite.y);
		bounds[0] += offX;
		bounds[1] += offY;
		bounds[2] += offX;
		bounds[3] += offY;
		return containsRect(x, y, bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	/**
	 * Tests a screen point against every frame of the tile's image, converting the tile's world
	 * position to screen space by subtracting the camera. In state 2 the frame count comes from
	 * the scaffold cell; otherwise it comes from row 0 of the renderer, and a missing renderer
	 * never matches. Frame rectangles include their right and bottom edges.
	 */
	public final boolean isHitAny(int x, int y) {
		int offX = posX - Game.cameraX;
		int offY = posY - Game.cameraY;
		int[] bounds = new int[4];
		if (tileState == 2) {
			int count;
			if (footprintSize > 4) {
				count = Level.roadSprites.frameCount((footprintSize - 3) * 5 + column);
			} else {
				count = Level.roadSprites.frameCount((footprintSize - 2) * 5 + column);
			}
			for (int k = 0; k < count; k++) {
				Level.roadSprites.getFrameBounds(0, k, bounds, 0);
				if (contains(x, y, offX + bounds[0], offY + bounds[1], bounds[2], bounds[3])) {
					return true;
				}
			}
		} else {
			if (renderer == null) {
				return false;
			}
			int count = renderer.frameCount(0);
			for (int k = 0; k < count; k++) {
				renderer.getFrameBounds(0, k, bounds, 0);
				if (contains(x, y, offX + bounds[0], offY + bounds[1], bounds[2], bounds[3])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The footprint is footprintSize cells: x runs from originX to originX + span and y from originY -
	 * span to originY. For example, footprintSize 3 covers a 3x3 block.
	 */
	public final boolean isNear(int x, int y) {
		if (disabled) {
			return false;
		}
		int scrollX = Game.cameraX;
		int scrollY = Game.cameraY;
		int originX = game.cellX(posX, posY);
		int originY = game.cellY(posX, posY);
		// The touch point is in screen space, so the camera position is added before it is
		// converted to a cell. With origin cell (10, 20) and footprint 3, cells with x from 10 to
		// 12 and y from 18 to 20 match.
		int targetX = game.cellX(x + scrollX, y + scrollY);
		int targetY = game.cellY(x + scrollX, y + scrollY);
		int span = footprintSize - 1;
		int minY = originY - span;
		if (targetX < originX || targetX > originX + span) {
			return false;
		}
		if (targetY < minY || targetY > minY + span) {
			return false;
		}
		return true;
	}

	/**
	 * Edge-inclusive test on a box given by its corner and size: with left 10 and width 5, x
	 * values 10 to 15 pass, which is width + 1 positions.
	 */
	private static boolean contains(int x, int y, int left, int top, int width, int height) {
		if (x < left) {
			return false;
		}
		if (x > left + width) {
			return false;
		}
		if (y < top) {
			return false;
		}
		if (y > top + height) {
			return false;
		}
		return true;
	}

	/**
	 * Same inclusive test, with explicit right and bottom edges instead of a size.
	 */
	private static boolean containsRect(int x, int y, int left, int top, int right, int bottom) {
		if (x < left) {
			return false;
		}
		if (x > right) {
			return false;
		}
		if (y < top) {
			return false;
		}
		if (y > bottom) {
			return false;
		}
		return true;
	}

	/**
	 * Moves the primary sprite to the footprint's centre, lifted by the image height, and the
	 * secondary sprite 7 pixels right and 34 pixels up from there. For footprint 2 the centre is
	 * posX + 24 and posY + 12 minus the height. The renderer must be set, because getHeightOffset
	 * reads it.
	 */
	public final void drawSprites() {
		if (primarySprite == null) {
			return;
		}
		int cx = posX + (footprintSize * 24) / 2;
		int cy = posY + (footprintSize * 12) / 2 - getHeightOffset();
		moveSprite(primarySprite, cx, cy);
		moveSprite(secondarySprite, cx + 7, cy - 34);
	}

	/**
	 * Positions and draws the building's floating sprites over a footprint of the given size whose
	 * corner is at x, y. It returns early during tutorial steps that should hide them. Disabled
	 * tiles outside category 4 show only the animated frame 14 on the primary sprite. Otherwise it
	 * places all three sprites, sets active so the hit tests accept touches, and draws the sprites
	 * unless the tutorial is in steps 15 to 18.
	 */
	private void drawAt(int x, int y, int level) {
		Font frontFont = Hud.cells[11][0].font;
		Font secondFont = Hud.cells[41][0].font;
		// In the tutorial, building 208 is hidden unless the active step type is 15, 21 or 22, and
		// past state code 70 during a rush every building other than the level's last type is
		// hidden.
		if (Game.tutorialActive
				&& (22 != Game.getActiveType() && buildingType == 208 && 21 != Game.getActiveType()
						&& 15 != Game.getActiveType()
						|| Game.stateCode > 70 && game.rushing && game.lastType != buildingType)) {
			return;
		}
		int cx = x + (level * 24) / 2;
		int cy = y + (level * 12) / 2 - getHeightOffset();
		if (!enabled && category != 4) {
			if (primarySprite.row != 14) {
				primarySprite.setFrame(14, -1);
			}
			primarySprite.advance(Rng.tickDelta);
			moveSprite(primarySprite, cx, cy);
			primarySprite.drawNow();
			return;
		}
		moveSprite(primarySprite, cx, cy);
		if (category == 4) {
			moveSprite(secondarySprite, x + 7, y - 34);
		} else {
			moveSprite(secondarySprite, x, y);
		}
		// Category 4 places the tertiary sprite 59 pixels right of and 12 pixels below the corner,
		// other categories 23 pixels right and 8 up; the badge frame is drawn at the same point
		// and the decoration 18 pixels to its left.
		if (category == 4) {
			x += 59;
			y += 12;
		} else {
			x += 23;
			y -= 8;
		}
		moveSprite(tertiarySprite, x, y);
		active = true;
		// The placement and the active flag above still apply during tutorial steps 15 to 18; only
		// the drawing is skipped.
		if (!Game.tutorialActive || Game.stateCode < 15 || Game.stateCode > 18) {
			if (primarySprite != null) {
				primarySprite.drawNow();
			}
			if (secondarySprite != null) {
				secondarySprite.drawNow();
			}
			if (tertiarySprite != null && tertiarySprite.row >= 0) {
				frontFont.drawFrame(Rng.graphics, 16, x - Game.cameraX, y - Game.cameraY, 0);
				tertiarySprite.drawNow();
				if (decoration == 1 || decoration == 3) {
					secondFont.drawFrame(Rng.graphics, 38, x - Game.cameraX - 18, y - Game.cameraY, 0);
				}
			}
		}
	}

	/**
	 * Records the start second once; calling it again while the timer runs keeps the first start.
	 * move ends the timer once more than 3 whole seconds have passed, so a timer started at second
	 * 100 stops at second 104.
	 */
	private void startTimer() {
		if (!timerRunning) {
			timerRunning = true;
			timerStart = (int) (Game.nowMillis / 1000L);
		}
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Handles a tap on the tile according to its state: it opens the building's panel or overlay,
	 * sells when a sale is pending, deploys finished slots, or starts income collection. Results
	 * reach other classes through Game and Hud fields such as notEnough, pendingTile and the
	 * overlay shown; nothing is returned. Taps are ignored while Hud.active2 is set.
	 */
	public final void onTouch() {
		boolean sufficientRequest;
		if (Hud.active2) {
			return;
		}
		// Disabled tiles react only while under construction (state 2) or in category 4.
		if (tileState != 2 && !enabled && category != 4) {
			return;
		}
		Tile tile = this;
		// A tile marked dirty in the latest overlay pass starts the short timer if it is not
		// already running.
		if (needsRedraw) {
			tile.startTimer();
		}
		switch (tileState) {
		case 0:
		case 3:
		case 7:
			Hud.redraw = false;
			if (buildingType != 200) {
				Game.viewX1 = 64;
				Game.viewY1 = 80;
				Game.viewX2 = 64;
				Game.viewY2 = 80;
			}
			// Sale mode takes priority over opening any panel. Level.current must be set
			// before this method runs.
			if (Level.pendingSell > 0 && !Game.tutorialActive || Level.current.buildingType == 319) {
				Inventory.recordSale(buildingType);
				Level.pendingSell = 0;
			} else {
				if (buildingType == 204) {
					boolean sufficientRequest2 = false;
					// A slot whose item has not started (elapsedArr 0) counts as ready; when the
					// unit limit is reached and an item is ready, the panel is refused and
					// notEnough is set.
					for (int idx = 0; idx < 6; idx++) {
						if (Level.current.slotIds[idx] > -1 && Level.current.elapsedArr[idx] == 0) {
							sufficientRequest2 = true;
						}
					}
					if (Game.tutorialActive || Game.unitCount < Game.unitLimit || !sufficientRequest2) {
						Hud.confirmEnabled = false;
						Hud.editMode = true;
						Hud.activeMark = 0;
						Hud.cursorPos = 0;
						slotBase = 0;
						if (Game.tutorialActive) {
							if (Game.tutorialActive && 17 == Game.getActiveType()) {
								Game.setAlert(17);
								Game.showOverlay(32, true);
								Hud.confirmEnabled = false;
								Hud.editMode = false;
							}
						} else {
							Game.showOverlay(32, true);
						}
						if (Game.stateCode != 66) {
							Game.playTone(10);
						}
						for (int i = 0; i < 9; i++) {
							Hud.setField(39, i + 13, 5, 21);
						}
						// pendingTile records which tile the open panel acts on; harvestSlot reads
						// its arrays.
						game.pendingTile = this;
					} else {
						Game.notEnough = true;
						return;
					}
				} else {
					sufficientRequest = false;
					// The six producers (406, 407, 408, 400, 401, 402) share one flow, each with
					// its own slotBase (24, 29, 34, 9, 14, 19). Upgraded, enabled tiles list five
					// items starting at slotBase, upgraded but disabled tiles show prompt 7380,
					// and tiles at upgrade level 0 open overlay 35. A queued finished item at the
					// unit limit sets notEnough instead.
					if (buildingType == 406 && !Game.tutorialActive) {
						slotBase = 24;
						if (upgradeLevel != 0) {
							if (enabled) {
								sufficientRequest = false;
								for (int idx = 0; idx < 6; idx++) {
									if (Level.current.queueIds[idx] > -1) {
										sufficientRequest = true;
									}
								}
								if (Game.tutorialActive || Game.unitCount < Game.unitLimit || !sufficientRequest) {
									for (int idx = 0; idx < 5; idx++) {
										// Item ids are row * 9 + column, counted from row 21: with
										// slotBase 24, ids 24 to 26 map to row 23, columns 6 to 8,
										// and ids 27 and 28 map to row 24, columns 0 and 1.
										int cell = (idx + 24) % 9;
										Hud.setField(57, idx + 13, 5, (idx + 24) / 9 + 21);
										Hud.setField(57, idx + 13, 7, cell);
									}
									Game.showOverlay(46, true);
									Game.playTone(10);
									game.pendingTile = this;
									return;
								} else {
									Game.notEnough = true;
									return;
								}
							} else {
								Game.setMap(Game.currentMap);
								Game.showOverlay(25, false);
								Game.playTone(17);
								Hud.messageTitle = Game.getString(7379);
								Hud.showPromptId(1, 7380);
								return;
							}
						} else if (!Game.tutorialActive) {
							Game.playTone(10);
							Game.showOverlay(35, true);
							return;
						} else {
							// In the tutorial the switch is left without anything being opened.
							break;
						}
					}
					sufficientRequest = false;
					if (buildingType == 407 && !Game.tutorialActive) {
						slotBase = 29;
						if (upgradeLevel != 0) {
							if (enabled) {
								sufficientRequest = false;
								for (int idx = 0; idx < 6; idx++) {
									if (Level.current.queueIds[idx] > -1) {
										sufficientRequest = true;
									}
								}
								if (Game.tutorialActive || Game.unitCount < Game.unitLimit || !sufficientRequest) {
									for (int idx = 0; idx < 5; idx++) {
										int cell = (idx + 29) % 9;
										Hud.setField(57, idx + 13, 5, (idx + 29) / 9 + 21);
										Hud.setField(57, idx + 13, 7, cell);
									}
									Game.showOverlay(46, true);
									Game.playTone(10);
									game.pendingTile = this;
									return;
								} else {
									Game.notEnough = true;
									return;
								}
							} else {
								Game.setMap(Game.currentMap);
								Game.showOverlay(25, false);
								Game.playTone(17);
								Hud.messageTitle = Game.getString(7379);
								Hud.showPromptId(1, 7380);
								return;
							}
						} else if (!Game.tutorialActive) {
							Game.playTone(10);
							Game.showOverlay(35, true);
							return;
						} else {
							break;
						}
					}
					sufficientRequest = false;
					if (buildingType == 408 && !Game.tutorialActive) {
						slotBase = 34;
						if (upgradeLevel != 0) {
							if (enabled) {
								sufficientRequest = false;
								for (int idx = 0; idx < 6; idx++) {
									if (Level.current.queueIds[idx] > -1) {
										sufficientRequest = true;
									}
								}
								if (Game.tutorialActive || Game.unitCount < Game.unitLimit || !sufficientRequest) {
									for (int idx = 0; idx < 5; idx++) {
										int cell = (idx + 34) % 9;
										Hud.setField(57, idx + 13, 5, (idx + 34) / 9 + 21);
										Hud.setField(57, idx + 13, 7, cell);
									}
									Game.showOverlay(46, true);
									Game.playTone(10);
									game.pendingTile = this;
									return;
								} else {
									Game.notEnough = true;
									return;
								}
							} else {
								Game.setMap(Game.currentMap);
								Game.showOverlay(25, false);
								Game.playTone(17);
								Hud.messageTitle = Game.getString(7379);
								Hud.showPromptId(1, 7380);
								return;
							}
						} else if (!Game.tutorialActive) {
							Game.playTone(10);
							Game.showOverlay(35, true);
							return;
						} else {
							break;
						}
					}
					sufficientRequest = false;
					if (buildingType == 400 && !Game.tutorialActive) {
						slotBase = 9;
						if (upgradeLevel != 0) {
							if (enabled) {
								sufficientRequest = false;
								for (int idx = 0; idx < 6; idx++) {
									if (Level.current.queueIds[idx] > -1) {
										sufficientRequest = true;
									}
								}
								if (Game.tutorialActive || Game.unitCount < Game.unitLimit || !sufficientRequest) {
									for (int idx = 0; idx < 5; idx++) {
										int cell = (idx + 9) % 9;
										Hud.setField(57, idx + 13, 5, (idx + 9) / 9 + 21);
										Hud.setField(57, idx + 13, 7, cell);
									}
									Game.showOverlay(46, true);
									Game.playTone(10);
									game.pendingTile = this;
									return;
								} else {
									Game.notEnough = true;
									return;
								}
							} else {
								Game.setMap(Game.currentMap);
								Game.showOverlay(25, false);
								Game.playTone(17);
								Hud.messageTitle = Game.getString(7379);
								Hud.showPromptId(1, 7380);
								return;
							}
						} else if (!Game.tutorialActive) {
							Game.playTone(10);
							Game.showOverlay(35, true);
							return;
						} else {
							break;
						}
					}
					sufficientRequest = false;
					if (buildingType == 401 && !Game.tutorialActive) {
						slotBase = 14;
						if (upgradeLevel != 0) {
							if (enabled) {
								sufficientRequest = false;
								for (int idx = 0; idx < 6; idx++) {
									if (Level.current.queueIds[idx] > -1) {
										sufficientRequest = true;
									}
								}
								if (Game.tutorialActive || Game.unitCount < Game.unitLimit || !sufficientRequest) {
									for (int idx = 0; idx < 5; idx++) {
										int cell = (idx + 14) % 9;
										Hud.setField(57, idx + 13, 5, (idx + 14) / 9 + 21);
										Hud.setField(57, idx + 13, 7, cell);
									}
									Game.showOverlay(46, true);
									Game.playTone(10);
									game.pendingTile = this;
									return;
								} else {
									Game.notEnough = true;
									return;
								}
							} else {
								Game.setMap(Game.currentMap);
								Game.showOverlay(25, false);
								Game.playTone(17);
								Hud.messageTitle = Game.getString(7379);
								Hud.showPromptId(1, 7380);
								return;
							}
						} else if (!Game.tutorialActive) {
							Game.playTone(10);
							Game.showOverlay(35, true);
							return;
						} else {
							break;
						}
					}
					sufficientRequest = false;
					if (buildingType == 402 && !Game.tutorialActive) {
						slotBase = 19;
						if (upgradeLevel != 0) {
							if (enabled) {
								sufficientRequest = false;
								for (int idx = 0; idx < 6; idx++) {
									if (Level.current.queueIds[idx] > -1) {
										sufficientRequest = true;
									}
								}
								if (Game.tutorialActive || Game.unitCount < Game.unitLimit || !sufficientRequest) {
									for (int idx = 0; idx < 5; idx++) {
										int cell = (idx + 19) % 9;
										Hud.setField(57, idx + 13, 5, (idx + 19) / 9 + 21);
										Hud.setField(57, idx + 13, 7, cell);
									}
									Game.showOverlay(46, true);
									Game.playTone(10);
									game.pendingTile = this;
									return;
								} else {
									Game.notEnough = true;
									return;
								}
							} else {
								Game.setMap(Game.currentMap);
								Game.showOverlay(25, false);
								Game.playTone(17);
								Hud.messageTitle = Game.getString(7379);
								Hud.showPromptId(1, 7380);
								return;
							}
						} else if (!Game.tutorialActive) {
							Game.playTone(10);
							Game.showOverlay(35, true);
							return;
						} else {
							break;
						}
					}
					// Building 205 needs a rating of at least 200; in the tutorial a tap on it
					// does nothing.
					if (buildingType == 205) {
						if (!Game.tutorialActive) {
							if (Game.rating < 200) {
								Game.notEnough = true;
								return;
							}
						} else {
							break;
						}
						Game.playTone(10);
						Game.notEnough = false;
						Game.showOverlay(37, true);
						return;
					}
					// Building 210 opens the item list only from player level 6.
					if (buildingType == 210) {
						if (Game.playerLevel < 6) {
							Game.notEnough = true;
							return;
						}
						Game.notEnough = false;
						if (Game.playerLevel >= 6) {
							Game.playTone(10);
							MenuScreens.openItemList();
							if (Game.tutorialActive && 34 == Game.getActiveType()) {
								Game.setAlert(34);
							}
						} else {
							break;
						}
						return;
					}
					// Remaining buildings outside category 3, except roads, and the category-3
					// buildings 300 to 304 open overlay 36, unless Game.queuePending is set with a
					// Person.target, which plays tone 17 instead.
					if (buildingType != 200
							&& (buildingType != 200 && category != 3 || buildingType == 300 || buildingType == 301
									|| buildingType == 302 || buildingType == 303 || buildingType == 304)) {
						if (category == 0) {
							Game.roadPlaced = true;
						}
						if (!Game.tutorialActive) {
							if (Game.queuePending && Person.target != null) {
								Game.playTone(17);
								return;
							}
						} else {
							break;
						}
						Game.showOverlay(36, true);
						Game.playTone(10);
						return;
					} else {
						break;
					}
				}
				return;
			}
			return;

		case 1:
			return;

		// A tile under construction opens overlay 34.
		case 2:
			Game.playTone(13);
			Hud.setField(41, 5, 11, 0);
			Game.showOverlay(34, true);
			Hud.redraw = false;
			return;

		case 4:
			return;

		case 5:
			return;

		case 6:
			return;

		case 8: {
			// Slots 0 and 1 start open and each purchase opens one more; locked slots are skipped.
			for (int idx = 0; idx < slotIds.length; idx++) {
				if ((buildingType == 204 ? slotIds[idx] : queueIds[idx]) <= -1
						|| Game.unitLimit < Game.unitCount || !isSlotActive(idx)) {
					continue;
				}
				deploySlot(idx);
				if (Game.pendingPlacements > 0) {
					Game.pendingPlacements--;
				}
				if (Game.autoPlace) {
					Game.autoPlace = false;
					refresh();
					if (Game.pendingPlacements > 0) {
						break;
					}
				}
			}
			// If no slot holds an item after the deployments, the tile drops back to state 7.
			int anyOpen = 0;
			for (int k = 0; k < slotIds.length; k++) {
				if (slotIds[k] > -1) {
					anyOpen = 1;
				}
			}
			if (anyOpen == 0) {
				setTileState(7);
			}
			// The first deployment made from player level 6 onward while flag bit 3 is clear
			// starts tutorial state 91, first ending a phase-2 level; setting bit 3 (value 8)
			// keeps this from repeating.
			if (Game.playerLevel >= 6 && !isBitSet(Game.flags, 3) && Game.unitCount > 0) {
				Game.showOverlay(25, false);
				if (game.phase == 2) {
					Game.stopLevel();
					game.finish();
				}
				Hud.redraw = false;
				Game.tutorialActive = true;
				Game.stateCode = 91;
				Game.resetTimers();
				Game.resetDraw();
				Game.activeRow = Game.rowTable[Game.stateCode];
				Game.flags |= 8;
			}
			// With flag bit 2 clear and the unit limit reached, the build menu is toggled and its
			// slot table rebuilt from the level after the player's, moving up one level at a time
			// until Hud.lastIndex is non-zero or the level reaches 100.
			if (!isBitSet(Game.flags, 2) && Game.unitCount >= Game.unitLimit) {
				Game.playTone(13);
				Hud.menuOpen = !Hud.menuOpen;
				Game.dirtyHud = true;
				Hud.menuIndex2 = 0;
				if (Game.tutorialActive && Game.activeRow[3] == 32) {
					Hud.menuIndex2 = 0;
				}
				Hud.buildSlotTable(Game.playerLevel + 1);
				Hud.fadeLevel = Game.playerLevel + 1;
				while (Hud.lastIndex == 0 && Hud.fadeLevel < 100) {
					Hud.buildSlotTable(++Hud.fadeLevel);
				}
				if (!Hud.menuOpen) {
					Hud.drawMenuItems(false);
					return;
				}
			}
			return;
		}

		case 9: {
			// A pending sale takes priority in state 9 as well.
			if (Level.pendingSell > 0) {
				Inventory.recordSale(buildingType);
				Level.pendingSell = 0;
				return;
			}
			// typeIdx is the slotChoices index for the building (0 for 204, 1 to 3 for 400 to 402,
			// 7 to 9 for 406 to 408), matching the index setTileState uses to choose the sprite.
			int typeIdx = -1;
			if (buildingType == 204) {
				slotBase = 0;
				typeIdx = 0;
			} else if (buildingType == 400) {
				slotBase = 9;
				typeIdx = 1;
			} else if (buildingType == 401) {
				slotBase = 14;
				typeIdx = 2;
			} else if (buildingType == 402) {
				slotBase = 19;
				typeIdx = 3;
			} else if (buildingType == 406) {
				slotBase = 24;
				typeIdx = 7;
			} else if (buildingType == 407) {
				slotBase = 29;
				typeIdx = 8;
			} else if (buildingType == 408) {
				slotBase = 34;
				typeIdx = 9;
			}
			// Building 204 deploys from slotIds and treats slots with elapsedArr 0 as ready;
			// producers deploy from queueIds further down.
			if (typeIdx == 0) {
				Hud.closePanel();
				boolean pending = false;
				for (int idx = 0; idx < 6; idx++) {
					if (Level.current.slotIds[idx] > -1 && Level.current.elapsedArr[idx] == 0) {
						pending = true;
					}
				}
				if (Game.unitLimit <= Game.unitCount && pending) {
					Game.playTone(17);
					Game.notEnough = true;
					Hud.actionState = 1;
					return;
				}
				// The first ready item becomes the choice shown for this building.
				for (int idx = 0; idx < 6; idx++) {
					if (slotIds[idx] > -1 && elapsedArr[idx] == 0) {
						Game.slotChoices[typeIdx] = slotIds[idx];
						break;
					}
				}
				for (int idx = 0; idx < slotIds.length; idx++) {
					if (slotIds[idx] > -1 && elapsedArr[idx] == 0 && isSlotActive(idx)
							&& Game.unitLimit >= Game.unitCount) {
						deploySlot(idx);
						if (Game.pendingPlacements > 0) {
							Game.pendingPlacements--;
						}
						if (Game.autoPlace) {
							Game.autoPlace = false;
							refresh();
							if (Game.pendingPlacements > 0) {
								break;
							}
						}
					}
				}
				int anyOpen = 0;
				for (int k = 0; k < slotIds.length; k++) {
					if (slotIds[k] > -1 && elapsedArr[k] == 0) {
						anyOpen = 1;
					}
				}
				if (anyOpen == 0) {
					setTileState(7);
				}
				if (Game.playerLevel >= 6 && !isBitSet(Game.flags, 3) && Game.unitCount > 0) {
					Game.showOverlay(25, false);
					if (game.phase == 2) {
						Game.stopLevel();
						game.finish();
					}
					Hud.redraw = false;
					Game.tutorialActive = true;
					Game.stateCode = 91;
					Game.resetTimers();
					Game.resetDraw();
					Game.activeRow = Game.rowTable[Game.stateCode];
					Game.flags |= 8;
				}
				if (!isBitSet(Game.flags, 2) && Game.unitCount >= Game.unitLimit) {
					Game.playTone(13);
					Hud.menuOpen = !Hud.menuOpen;
					Game.dirtyHud = true;
					Hud.menuIndex2 = 0;
					if (Game.tutorialActive && Game.activeRow[3] == 32) {
						Hud.menuIndex2 = 0;
					}
					Hud.buildSlotTable(Game.playerLevel + 1);
					Hud.fadeLevel = Game.playerLevel + 1;
					while (Hud.lastIndex == 0 && Hud.fadeLevel < 100) {
						Hud.buildSlotTable(++Hud.fadeLevel);
					}
					if (!Hud.menuOpen) {
						Hud.drawMenuItems(false);
					}
				}
				return;
			}
			Hud.closePanel();
			boolean queued = false;
			for (int idx = 0; idx < 6; idx++) {
				if (queueIds[idx] > -1) {
					queued = true;
				}
			}
			if (Game.unitLimit <= Game.unitCount && queued) {
				Game.playTone(17);
				Game.notEnough = true;
				Hud.actionState = 1;
				return;
			}
			for (int idx = 0; idx < 6; idx++) {
				if (queueIds[idx] > -1) {
					Game.slotChoices[typeIdx] = queueIds[idx];
					break;
				}
			}
			for (int idx = 0; idx < queueIds.length; idx++) {
				if (queueIds[idx] > -1 && queueIds[idx] != -2 && Game.unitLimit >= Game.unitCount) {
					deploySlot(idx);
					if (Game.pendingPlacements > 0) {
						Game.pendingPlacements--;
					}
					if (Game.autoPlace) {
						Game.autoPlace = false;
						refresh();
						if (Game.pendingPlacements > 0) {
							break;
						}
					}
				}
			}
			int anyQueued = 0;
			for (int k = 0; k < queueIds.length; k++) {
				if (queueIds[k] > -1) {
					anyQueued = 1;
				}
			}
			// With nothing left in the queue, the tile returns to state 7.
			if (anyQueued == 0) {
				setTileState(7);
			}
			if (Game.playerLevel >= 6 && !isBitSet(Game.flags, 3) && Game.unitCount > 0) {
				Game.showOverlay(25, false);
				if (game.phase == 2) {
					Game.stopLevel();
					game.finish();
				}
				Hud.redraw = false;
				Game.tutorialActive = true;
				Game.stateCode = 91;
				Game.resetTimers();
				Game.resetDraw();
				Game.activeRow = Game.rowTable[Game.stateCode];
				Game.flags |= 8;
			}
			if (!isBitSet(Game.flags, 2) && Game.unitCount >= Game.unitLimit) {
				Game.playTone(13);
				Hud.menuOpen = !Hud.menuOpen;
				Game.dirtyHud = true;
				Hud.menuIndex2 = 0;
				if (Game.tutorialActive && Game.activeRow[3] == 32) {
					Hud.menuIndex2 = 0;
				}
				Hud.buildSlotTable(Game.playerLevel + 1);
				Hud.fadeLevel = Game.playerLevel + 1;
				while (Hud.lastIndex == 0 && Hud.fadeLevel < 100) {
					Hud.buildSlotTable(++Hud.fadeLevel);
				}
				if (!Hud.menuOpen) {
					Hud.drawMenuItems(false);
				}
			}
			return;
		}

		case 13:
			// Building 208 ignores taps in state 13 during tutorial steps other than 22; otherwise
			// the tap starts collection in state 14, which move then pays out.
			if (Game.tutorialActive && 22 != Game.getActiveType() && buildingType == 208)
				break;
			setTileState(14);
			return;

		case 14:
			return;

		case 15:
			Hud.redraw = false;
			// In the tutorial, building 208 restarts a 60-second countdown and returns to state 3;
			// outside the tutorial the tap does nothing.
			if (buildingType == 208) {
				if (!Game.tutorialActive) {
					break;
				}
				startTime = Game.nowMillis;
				elapsed = 0;
				timeout = 60000;
				setTileState(3);
				return;
			}
			if (Game.tutorialActive) {
				Game.setAlert(15);
			}
			// Other buildings fill the info panel from pendingAction and then open overlay 31,
			// unless Game.queuePending is set with a Person.target, or the tutorial is past state
			// code 70 and outside steps 15 to 18.
			applyTypeVisuals();
			if (Game.tutorialActive) {
				Hud.setField(38, 52, 18, 0);
			} else {
				Hud.setField(38, 52, 18, 1);
			}
			if (Game.queuePending && Person.target != null) {
				Game.playTone(17);
				return;
			}
			if (Game.tutorialActive && (Game.stateCode < 15 || Game.stateCode > 18) && Game.stateCode > 70) {
				return;
			}
			Game.showOverlay(31, true);
			Game.viewX1 = 64;
			Game.viewY1 = 80;
			Game.viewX2 = 64;
			Game.viewY2 = 80;
			return;

		case 16:
			if (Game.tutorialActive) {
				Game.setAlert(15);
			}
			applyTypeVisuals();
			if (Game.tutorialActive) {
				Hud.setField(38, 52, 18, 0);
			} else {
				Hud.setField(38, 52, 18, 1);
			}
			if (Game.queuePending && Person.target != null) {
				Game.playTone(17);
				return;
			}
			if (Game.tutorialActive && (Game.stateCode < 15 || Game.stateCode > 18) && Game.stateCode > 70) {
				return;
			}
			Game.showOverlay(31, true);
			Game.viewX1 = 64;
			Game.viewY1 = 80;
			Game.viewX2 = 64;
			Game.viewY2 = 80;
			return;

		case 20:
		case 21:
		case 22:
			// States 20 to 22 only play tone 17, and only when neither Level.activeBlock nor
			// Person.target is set.
			if (Level.activeBlock == null && Person.target == null) {
				Game.playTone(17);
			}
			break;

		default:
			return;
		}

	}

	/**
	 * Reads column 13 of the item's row in Inventory.itemTable.
	 */
	static int getBuildTime(int type) {
		return Inventory.itemTable[type][13];
	}

	/**
	 * Flags the tile so that isHitMain accepts touches on it even though drawAt did not set
	 * active.
	 */
	private void markDirty(int i) {
		needsRedraw = true;
		if (i == 0) {
			return;
		}
	}

	/**
	 * Height of frame 0 in the tile's image, used to lift floating sprites above the building;
	 * renderer must be non-null.
	 */
	private int getHeightOffset() {
		return renderer.frameHeight(0);
	}

	/**
	 * Draws roads (200) with drawAtWithOffset, using the same neighbour weighting and sprite table
	 * as update, and every other building as its image row given by layer.
	 */
	private void drawRoad() {
		{
			switch (buildingType) {
			default:
				Entity.drawAt(renderer, layer, posX, posY);
				break;

			case 200:
				Entity ent = this;
				int rm = roadMask;
				int x = ent.posX;
				int y = ent.posY;
				int bits = 0;
				Font roadFont;
				Entity.drawAtWithOffset(roadFont = ent.renderer, 0, x, y, 0);
				if (isBitSet(rm, 1)) {
					bits += 12;
				}
				if (isBitSet(rm, 4)) {
					bits += 6;
				}
				if (isBitSet(rm, 7)) {
					bits += 30;
				}
				if (isBitSet(rm, 2)) {
					bits += 40;
				}
				int roadSprite;
				switch (bits) {
				default:
					Rng.log((new StringBuffer()).append(".................roadValue ===========").append(bits)
							.toString());
					roadSprite = 0;
					break;

				case 88:
					roadSprite = 2;
					break;

				case 82:
					roadSprite = 3;
					break;

				case 58:
					roadSprite = 6;
					break;

				case 48:
					roadSprite = 5;
					break;

				case 46:
					roadSprite = 8;
					break;

				case 70:
					roadSprite = 7;
					break;

				case 76:
					roadSprite = 4;
					break;

				case 52:
					roadSprite = 0;
					break;

				case 36:
					roadSprite = 1;
					break;

				case 42:
					roadSprite = 10;
					break;

				case 30:
					roadSprite = 11;
					break;

				case 40:
					roadSprite = 14;
					break;

				case 12:
					roadSprite = 12;
					break;

				case 18:
					roadSprite = 9;
					break;

				case 6:
					roadSprite = 13;
					break;
				}
				Entity.drawAtWithOffset(roadFont, roadSprite + 24, x, y, 0);
				break;
			}
		}
	}

	/**
	 * Per-frame update: it refreshes countdowns from Game.nowMillis, ends the short timer,
	 * animates sprites and pays income ticks, then runs the current state's time checks, which may
	 * finish construction, remove finished slots or pay out collected income.
	 */
	final void move() {
		int slotIndex;
		switch (category) {
		case 0:
		case 1:
		case 2:
			if (enabled) {
				if (buildingType == 204) {
					// Building 204 tracks each started slot separately; a slot with placedTimes 0
					// keeps its elapsed value.
					for (slotIndex = 0; slotIndex < 6; slotIndex++) {
						if (placedTimes[slotIndex] != 0L) {
							elapsedArr[slotIndex] = (int) (Game.nowMillis - placedTimes[slotIndex]);
						}
					}

					elapsed = (int) (Game.nowMillis - startTime);
					tickCounter = (int) (Game.nowMillis - lastTickTime);
				} else {
					elapsed = (int) (Game.nowMillis - startTime);
					tickCounter = (int) (Game.nowMillis - lastTickTime);
					if (buildingType == 206 && elapsed > timeout) {
					}
				}
			} else {
				// While the tile is disabled, elapsed is not refreshed, and startTime moves
				// forward by two tick deltas per call, so the elapsed value computed after
				// re-enabling is smaller.
				startTime += Rng.tickDelta;
				startTime += Rng.tickDelta;
			}
			break;

		case 4:
		case 5:
			// Categories 4 and 5 update only slot 0 here; states 7 and 9 compare all six slots
			// against their durations.
			if (placedTimes[0] != 0L) {
				elapsedArr[0] = (int) (Game.nowMillis - placedTimes[0]);
			}
			elapsed = (int) (Game.nowMillis - startTime);
			tickCounter = (int) (Game.nowMillis - lastTickTime);
			break;
		}
		// The short timer ends once more than 3 whole seconds have passed since timerStart.
		if (timerRunning && Game.nowMillis / 1000L - timerStart > 3L) {
			timerRunning = false;
		}
		// Floating sprites animate only while the tile was drawn in the latest overlay pass.
		if (active) {
			if (primarySprite != null) {
				primarySprite.advance(Rng.tickDelta);
			}
			if (secondarySprite != null) {
				secondarySprite.advance(Rng.tickDelta);
			}
			if (tertiarySprite != null) {
				tertiarySprite.advance(Rng.tickDelta);
			}
		}
		if (hasAux) {
			Tile tile = this;
			if (tile.auxSprite != null && !tile.auxSprite.isFinished()) {
				tile.auxSprite.advance(Rng.tickDelta);
			}
		}
		// Income ticks are skipped for building 208 and computed as total = base + (base + base *
		// bonus / 100), with base from column 9 and bonus from the upgrade table. Base 50 and
		// bonus 20 give 50 + 50 + 10 = 110, adding 110 / 100 = 1 to Game.income outside the
		// tutorial. The next tick is due after the column 10 value in seconds divided by the game
		// speed, so 30 at speed 2 gives 15000 ms.
		if (tickCounter > nextTick && buildingType != 208) {
			int baseValue = Level.lookupValue(spriteIndex, 9);
			{
				Tile tile = this;
				int total = baseValue + (Level.lookupValue(spriteIndex, 9) + Level.lookupValue(tile.spriteIndex, 9)
						* Level.upgradeTable.bonuses[tile.upgradeLevel][3] / 100);
				if (!Game.tutorialActive) {
					Game.income += total / 100;
				}
				lastTickTime = Game.nowMillis;
				tickCounter = 0;
				nextTick = Level.lookupValue(spriteIndex, 10) * 1000 / Game.getSpeed();
			}
		}
		switch (tileState) {
		case 1:
			moveSprite(primarySprite, posX, posY);
			moveSprite(secondarySprite, posX, posY);
			moveSprite(tertiarySprite, posX, posY);
			if (primarySprite != null) {
				primarySprite.advance(Rng.tickDelta);
			}
			if (secondarySprite != null) {
				secondarySprite.advance(Rng.tickDelta);
			}
			if (tertiarySprite != null) {
				tertiarySprite.advance(Rng.tickDelta);
			}
			break;

		case 2: {
			Tile tile = this;
			// Construction ends when the countdown passes timeout while pendingBuild is set, or at
			// once when forceCollect is set.
			if (tile.elapsed > tile.timeout && tile.pendingBuild || tile.forceCollect) {
				if (!Game.isLocked(0) && !Game.isLocked(1)) {
					Game.clearSelection();
				}
				Game.setState(4, 2);
				// Column 24 of the stats row is passed with the tile to Game.assignTile after the
				// countdown fields are cleared.
				int typeVal = Level.lookupValue(tile.spriteIndex, 24);
				tile.startTime = 0L;
				tile.elapsed = 0;
				tile.timeout = 0;
				Game.assignTile(typeVal, tile);
				if (tile.category == 0) {
					Game.cacheTile(tile);
					Game.refreshUi();
				}
				Game.roadPlaced = false;
				Game.setMap(Game.currentMap);
				Game.showOverlay(25, false);
				tile.redraw();
				// Entering state 3 writes the working footprint and applies the category state
				// before the remaining completion steps.
				tile.setTileState(3);
				Game.addToBoard(tile);
				// Outside map 5, buildings 101, 102, 105 and 109 are added to Level.recentSlots,
				// with Game.recentCount as the next index.
				if ((tile.buildingType == 101 || tile.buildingType == 105 || tile.buildingType == 102
						|| tile.buildingType == 109) && Game.currentMap != 5) {
					Level.recentSlots[Game.recentCount] = tile.slot;
					Game.recentCount++;
				}
				int bonus = 0;
				// A finished producer among 400-402 and 406-408 reports its own power of two to
				// Hud.updateSlotEnablement (2, 4, 8 for 400-402 and 128, 256, 512 for 406-408),
				// sets its unlock flag, counts the build, and starts at layer 1 and upgrade level
				// 1.
				if (tile.category == 4) {
					switch (tile.buildingType) {
					case 400:
						bonus = 2;
						Game.unlockFlags[4][0] = 1;
						Game.buildCounts[4][0]++;
						tile.secondarySprite.setFrame(3, -1);
						break;

					case 406:
						bonus = 128;
						Game.unlockFlags[4][3] = 1;
						Game.buildCounts[4][3]++;
						tile.secondarySprite.setFrame(2, -1);
						break;

					case 407:
						bonus = 256;
						Game.unlockFlags[4][4] = 1;
						Game.buildCounts[4][4]++;
						tile.secondarySprite.setFrame(2, -1);
						break;

					case 401:
						bonus = 4;
						Game.unlockFlags[4][1] = 1;
						Game.buildCounts[4][1]++;
						tile.secondarySprite.setFrame(3, -1);
						break;

					case 402:
						bonus = 8;
						Game.unlockFlags[4][2] = 1;
						Game.buildCounts[4][2]++;
						tile.secondarySprite.setFrame(3, -1);
						break;

					case 408:
						bonus = 512;
						Game.unlockFlags[4][5] = 1;
						Game.buildCounts[4][5]++;
						tile.secondarySprite.setFrame(2, -1);
						break;
					}
					Hud.updateSlotEnablement(bonus);
					tile.layer = 1;
					tile.upgradeLevel = 1;
					if (tile.enabled && tile.layer == 1 && Game.tutorialStep == 0) {
						Game.tutorialStep = 1;
					}
				}
				// A producer's unlock counter rises only while its column 1 value is at most 1
				// (below 2 for 406).
				if (tile.buildingType == 400) {
					if (Inventory.unlockCounts[10][1] <= 1) {
						Inventory.unlockCounts[10][0]++;
					}
				} else if (tile.buildingType == 406) {
					if (Inventory.unlockCounts[14][1] < 2) {
						Inventory.unlockCounts[14][0]++;
					}
				} else if (tile.buildingType == 401) {
					if (Inventory.unlockCounts[11][1] <= 1) {
						Inventory.unlockCounts[11][0]++;
					}
				} else if (tile.buildingType == 407) {
					if (Inventory.unlockCounts[15][1] <= 1) {
						Inventory.unlockCounts[15][0]++;
					}
				} else if (tile.buildingType == 402) {
					if (Inventory.unlockCounts[12][1] <= 1) {
						Inventory.unlockCounts[12][0]++;
					}
				} else if (tile.buildingType == 408) {
					if (Inventory.unlockCounts[16][1] <= 1) {
						Inventory.unlockCounts[16][0]++;
					}
				}
				if (tile.buildingType == 12) {
					if (Inventory.unlockCounts[23][1] <= 1) {
						Inventory.unlockCounts[23][0]++;
					}
				}
				if (tile.buildingType == 18) {
					Inventory.unlockCounts[17][0]++;
				} else if (tile.buildingType == 104) {
					Inventory.unlockCounts[13][0]++;
				}
				// Hud.activeIndex takes field 32 of the building; category 0 buildings with index
				// 1 to 3 raise unlock counter 0, and those with index 7 to 9 raise counter 1.
				Hud.activeIndex = Level.lookupField(tile.buildingType, 32);
				if (tile.category == 0 && (Hud.activeIndex == 1 || Hud.activeIndex == 2 || Hud.activeIndex == 3)) {
					Inventory.unlockCounts[0][0]++;
				} else if (tile.category == 0 && (Hud.activeIndex == 7 || Hud.activeIndex == 8 || Hud.activeIndex == 9)) {
					Inventory.unlockCounts[1][0]++;
				}
				// The slot is stored for tracked buildings and the footprint rewritten before the
				// build flags are cleared.
				tile.storeResource();
				game.setFootprint(tile.posX, tile.posY, tile.getActionType(), tile.slot,
						tile.footprintSize);
				tile.pendingBuild = false;
				tile.forceCollect = false;
				Game.refreshUi();
				if (Game.tutorialActive) {
					Game.setAlert(14);
					Hud.setField(41, 6, 18, 0);
				}
			}
			return;
		}

		case 3:
			switch (category) {
			default:
				break;

			case 0:
			case 1:
			case 2:
				// After the countdown, categories 0 to 2 record the current whole minute of
				// Game.nowMillis, and building 208 moves to state 13.
				if (elapsed > timeout) {
					elapsedMinutes = (int) (Game.nowMillis / 1000L / 60L);
					if (buildingType == 208) {
						setTileState(13);
					}
				}
				break;
			}
			return;

		case 4:
			moveSprite(primarySprite, posX, posY);
			moveSprite(secondarySprite, posX, posY);
			moveSprite(tertiarySprite, posX, posY);
			if (primarySprite != null) {
				primarySprite.advance(Rng.tickDelta);
			}
			if (secondarySprite != null) {
				secondarySprite.advance(Rng.tickDelta);
			}
			if (tertiarySprite != null) {
				tertiarySprite.advance(Rng.tickDelta);
			}
			break;

		case 7:
			// Slots whose elapsed time exceeds their duration finish: removeSlot clears them, with
			// producers also moving the item into the queue, and refresh then sets state 9.
			for (slotIndex = 0; slotIndex < 6; slotIndex++) {
				if (placedTimes[slotIndex] != 0L
						&& elapsedArr[slotIndex] > durations[slotIndex]) {
					removeSlot(slotIndex);
					refresh();
					checkVisible();
				}
			}

			return;

		case 8:
			// Outside the tutorial, a running countdown moves state 8 to state 9.
			if (elapsed > 0 && !Game.tutorialActive) {
				setTileState(9);
				return;
			}
			break;

		case 9:
			for (slotIndex = 0; slotIndex < 6; slotIndex++) {
				if (placedTimes[slotIndex] != 0L
						&& elapsedArr[slotIndex] > durations[slotIndex]) {
					removeSlot(slotIndex);
					refresh();
					checkVisible();
				}
			}

			return;

		case 13:
			if (buildingType == 208) {
				if (enabled) {
					primarySprite.setFrame(19, -1);
				} else {
					primarySprite.setFrame(14, -1);
				}

				return;
			}
			break;

		case 14:
			if (Game.tutorialActive && 22 != Game.getActiveType()) {
				break;
			}
			if (elapsed > timeout) {
				Game.playTone(6);
			}
			startTime = Game.nowMillis;
			elapsed = 0;
			timeout = 60000;
			// Collection pays out the accumulated income less a 10% tax in whole units: income 250
			// gives tax 25 and a payout of 225. Tutorial step 22 pays a fixed 5000 instead, while
			// totalIncome still grows by income less tax. A 60-second countdown then restarts and
			// the tile returns to state 3.
			int tax = Game.income * 10 / 100;
			if (Game.tutorialActive && 22 == Game.getActiveType()) {
				Game.setAlert(22);
				Game.payOut(5000, this);
			} else {
				Game.payOut(Game.income - tax, this);
			}
			Game.totalIncome += Game.income - tax;
			Game.income = 0;
			Inventory.unlockCounts[5][0] = Game.totalIncome;
			if (hasAux) {
				Level.queueTile(this);
			}
			setTileState(3);
			break;

		// In state 15, frame 23 shows when Level.hasStock returns true for pendingAction, frame 0
		// otherwise, and frame 14 while the tile is disabled; state 16 uses frames 24 and 10
		// without the disabled check.
		case 15:
			if (Level.hasStock(pendingAction, 0)) {
				if (enabled) {
					primarySprite.setFrame(23, -1);
				} else {
					primarySprite.setFrame(14, -1);
				}
			} else if (enabled) {
				primarySprite.setFrame(0, -1);
			} else {
				primarySprite.setFrame(14, -1);
			}

			return;

		case 16:
			if (Level.hasStock(pendingAction, 0)) {
				primarySprite.setFrame(24, -1);
			} else {
				primarySprite.setFrame(10, -1);
			}
			return;
		}
	}

	/**
	 * Ends a slot early, charging coins when much time remains. The time left is read from
	 * game.pendingTile, while the price comes from the shared slotCosts, and removeSlot and
	 * refresh act on this tile, so computeSlotCosts should have run on the same tile. With over 30
	 * seconds left, the slot costs slotCosts[slot] coins and is refused with prompt 7286 when
	 * coins are short; with 30 seconds or less it is free. For example, duration 120000 with 60000
	 * elapsed leaves 60 seconds and is charged.
	 */
	final void harvestSlot(int slot) {
		Tile tile;
		int[] elapsedValues = (tile = game.pendingTile).elapsedArr;
		int secs = (tile.durations[slot] - elapsedValues[slot]) / 1000;
		if (Game.coins < slotCosts[slot] && secs > 30) {
			Game.playTone(17);
			Game.setMap(Game.currentMap);
			Game.showOverlay(Game.screenId, false);
			Hud.messageKind = 5;
			Hud.messageTitle = Game.getString(7379);
			Hud.showPromptId(1, 7286);
			return;
		}
		if (secs > 30) {
			Game.playTone(16);
			Game.coins -= slotCosts[slot];
		} else {
			Game.playTone(11);
		}
		removeSlot(slot);
		refresh();
	}

	/**
	 * Buys the given slot: it checks coins against slotCosts[slot], pays, marks the slot open (-1)
	 * and raises purchaseCount, so the next purchase costs 3 more. It then updates panel 39 (when
	 * Level.current is building 204) or panel 57 for the following slot, provided slot is below 5.
	 * Nothing happens during the tutorial.
	 */
	final void purchaseSlot(int slot) {
		if (!Game.tutorialActive) {
			if (Game.coins < slotCosts[slot]) {
				Game.playTone(17);
				Game.setMap(Game.currentMap);
				Game.showOverlay(Game.screenId, true);
				Hud.messageKind = 5;
				Hud.messageTitle = Game.getString(7379);
				Hud.showPromptId(1, 7286);
				return;
			}
			Game.playTone(16);
			Game.coins -= slotCosts[slot];
			slotIds[slot] = -1;
			purchaseCount++;
			Hud.layoutPanel(slot);
			if (slot < 5) {
				if (Level.current.buildingType == 204) {
					Hud.setField(39, 22 + (slot + 1), 18, 1);
					Hud.setField(39, 58 + (slot + 1), 18, 0);
					Hud.setField(39, 52 + (slot + 1), 18, 0);
					Hud.setField(39, 46 + (slot + 1), 18, 1);
					// slot + 1 << 1 means (slot + 1) * 2, because + binds tighter than <<, so slot
					// 2 updates fields 40 and 41.
					Hud.setField(39, 34 + (slot + 1 << 1), 18, 1);
					Hud.setField(39, 34 + (slot + 1 << 1), 10, 1);
					Hud.setField(39, 35 + (slot + 1 << 1), 15, 1);
				} else {
					Hud.setField(57, 22 + (slot + 1), 18, 1);
					Hud.setField(57, 58 + (slot + 1), 18, 0);
					Hud.setField(57, 52 + (slot + 1), 18, 0);
					Hud.setField(57, 46 + (slot + 1), 18, 1);
					Hud.setField(57, 34 + (slot + 1 << 1), 18, 1);
					Hud.setField(57, 34 + (slot + 1 << 1), 10, 1);
					Hud.setField(57, 35 + (slot + 1 << 1), 15, 1);
				}
			}
			MenuScreens.extraSlots++;
		}
	}

	/**
	 * True for any slot that is not locked (-2); under the slot codes this gives the same answer
	 * as isSlotValid.
	 */
	final boolean isSlotActive(int slot) {
		if (slotIds[slot] != -2) {
			return true;
		}
		return false;
	}

	final boolean isSlotValid(int slot) {
		if (slotIds[slot] >= -1) {
			return true;
		}

		return false;
	}

	final boolean isSlotLocked(int slot) {
		if (slotIds[slot] == -2) {
			return true;
		}
		return false;
	}

	/**
	 * Ends the given slot, and both kinds of building add one to Game.pendingPlacements. Building
	 * 204 (panel 39) only clears the slot's start time and elapsed value and resets its panel
	 * fields. Producers (panel 57) move the item into the first empty queue entry and shift later
	 * slots left so that running slots stay contiguous. Finally the building's slotChoices entry
	 * points at the first ready item, or at the removed item if none is ready.
	 */
	private void removeSlot(int slot) {
		int kind;
		int itemId;
		if (buildingType == 204) {
			kind = 39;
			itemId = slotIds[slot];
		} else {
			kind = 57;
			itemId = queueIds[slot];
		}
		Game.pendingPlacements++;
		if (kind != 39) {
			// A non-empty last queue entry is taken to mean a full queue: all six entries are
			// counted as sold and deployed units, then cleared.
			if (queueIds[5] != -1) {
				for (int j = 0; j < 6; j++) {
					Inventory.soldCounts[queueIds[j]]++;
					Game.unitCount++;
					queueIds[j] = -1;
				}
			}
			for (int j = 0; j < 6; j++) {
				if (queueIds[j] == -1) {
					queueIds[j] = slotIds[slot];
					break;
				}
			}
			// Compaction walk: dst is the hole left by the removed slot, and each later slot
			// holding an item is copied down one place with its start time restarted; the walk
			// stops at the first empty or locked slot, and the entry at dst is cleared. For
			// example, with items in slots 1 and 2 and slot 0 removed, the items end up in slots 0
			// and 1, and slot 2 is cleared.
			int dst = slot;
			slot++;
			while (slot < 6) {
				// When the walk reaches slot 5 holding an item, that item moves to dst and slot 5
				// itself is cleared, which ends the walk.
				if (slot == 5 && slotIds[5] > 0) {
					slotIds[dst] = slotIds[slot];
					placedTimes[dst] = Game.nowMillis;
					durations[dst] = durations[slot];
					elapsedArr[dst] = elapsedArr[slot];
					Hud.setField(57, dst + 28, 5,
							21 + slotIds[dst] / 9);
					Hud.setField(57, dst + 28, 7, slotIds[dst] % 9);
					Hud.setField(57, dst + 52, 18, 0);
					Hud.setField(57, 46, 18, 1);
					Hud.setField(57, slot + 28, 18, 0);
					Hud.setField(57, slot + 64, 15, 0);
					Hud.setField(57, slot + 58, 18, 0);
					Hud.setField(57, slot + 52, 18, 0);
					Hud.setField(57, slot + 46, 18, 0);
					Hud.setField(57, 34 + (slot << 1), 18, 0);
					Hud.setField(57, 35 + (slot << 1), 15, 0);
					slotIds[slot] = -1;
					placedTimes[slot] = 0L;
					durations[slot] = 0;
					elapsedArr[slot] = 0;
					break;
				}
				if (slotIds[slot] != -1 && slotIds[slot] != -2) {
					slotIds[dst] = slotIds[slot];
					placedTimes[dst] = Game.nowMillis;
					durations[dst] = durations[slot];
					elapsedArr[dst] = elapsedArr[slot];
					Hud.setField(57, dst + 28, 5,
							21 + slotIds[dst] / 9);
					Hud.setField(57, dst + 28, 7, slotIds[dst] % 9);
					Hud.setField(57, dst + 52, 18, 0);
					Hud.setField(57, 46, 18, 1);
					dst++;
					slot++;
					continue;
				}
				slotIds[dst] = -1;
				placedTimes[dst] = 0L;
				elapsedArr[dst] = 0;
				Hud.setField(57, dst + 28, 18, 0);
				Hud.setField(57, dst + 64, 15, 0);
				Hud.setField(57, dst + 58, 18, 0);
				Hud.setField(57, dst + 52, 18, 0);
				Hud.setField(57, dst + 46, 18, 0);
				Hud.setField(57, 34 + (dst << 1), 18, 0);
				Hud.setField(57, 35 + (dst << 1), 15, 0);
				break;
			}
		} else {
			// Building 204 keeps the item id in slotIds; only its timing is reset, so the slot
			// reads as ready (elapsedArr 0).
			placedTimes[slot] = 0L;
			elapsedArr[slot] = 0;
			Hud.setField(39, slot + 22, 7, 68);
			Hud.setField(39, slot + 64, 15, 0);
			Hud.setField(39, slot + 58, 18, 1);
			Hud.setField(39, slot + 52, 18, 0);
			Hud.setField(39, slot + 46, 18, 0);
			Hud.setField(39, 34 + (slot << 1), 18, 0);
			Hud.setField(39, 35 + (slot << 1), 15, 0);
		}
		int typeIdx = -1;
		if (buildingType == 204) {
			slotBase = 0;
			typeIdx = 0;
		} else if (buildingType == 400) {
			slotBase = 9;
			typeIdx = 1;
		} else if (buildingType == 401) {
			slotBase = 14;
			typeIdx = 2;
		} else if (buildingType == 402) {
			slotBase = 19;
			typeIdx = 3;
		} else if (buildingType == 406) {
			slotBase = 24;
			typeIdx = 7;
		} else if (buildingType == 407) {
			slotBase = 29;
			typeIdx = 8;
		} else if (buildingType == 408) {
			slotBase = 34;
			typeIdx = 9;
		}
		for (int idx = 0; idx < 6; idx++) {
			Game.slotChoices[typeIdx] = itemId;
			if (typeIdx == 0) {
				if (slotIds[idx] > -1 && elapsedArr[idx] == 0) {
					Game.slotChoices[typeIdx] = slotIds[idx];
					return;
				}
			} else if (queueIds[idx] > -1) {
				Game.slotChoices[typeIdx] = queueIds[idx];
				return;
			}
		}

	}

	/**
	 * Sends out the item in the given slot: building 204 uses slotIds and skips slots already
	 * started, while producers use queueIds; empty entries are ignored. At the unit limit it only
	 * counts a pending placement and sets notEnough. Otherwise it spawns a unit when slotBase is 0
	 * or places the item by row and column (id / 9, id % 9), counts the sale and the unit, empties
	 * the entry, and moves to state 7, or to 9 when another item is ready.
	 */
	final void deploySlot(int slot) {
		int kind;
		int itemId;
		if (buildingType == 204) {
			kind = 39;
			itemId = slotIds[slot];
		} else {
			kind = 57;
			itemId = queueIds[slot];
		}
		if (itemId < 0) {
			return;
		}
		if (placedTimes[slot] > 0L && kind == 39) {
			return;
		}
		// autoPlace is set even when the deployment is refused below; the deploy loops in onTouch
		// clear it and call refresh.
		Game.autoPlace = true;
		if (Game.unitLimit <= Game.unitCount) {
			Game.pendingPlacements++;
			Game.notEnough = true;
			Hud.actionState = 1;
			Game.playTone(17);
			return;
		}
		// slotBase is static and reflects the panel opened or handled last, so it decides between
		// spawnUnit and placeItem whatever this tile's own type is.
		if (slotBase == 0) {
			Game.playTone(11);
			Game.spawnUnit(Level.lookupValue(spriteIndex, 23), this,
					itemId);
		} else {
			if (kind == 39) {
				Game.playTone(6);
			}
			Game.placeItem(itemId / 9, itemId % 9,
					Level.current);
		}
		Hud.setField(kind, slot + 58, 18, 0);
		Inventory.soldCounts[itemId]++;
		Game.unitCount++;
		if (kind == 39) {
			Game.playTone(6);
		}
		if (kind == 39) {
			slotIds[slot] = -1;
			Hud.setField(39, slot + 28, 18, 0);
			Hud.setField(39, slot + 22, 5, 38);
			Hud.setField(39, slot + 22, 7, 61);
			Hud.setField(39, slot + 64, 15, 0);
		} else {
			queueIds[slot] = -1;
		}
		// The tile enters state 7 first and then state 9 further down if another ready item
		// remains, so it ends in state 7 only when nothing is left; slotChoices gets that next
		// item or -1.
		setTileState(7);
		int typeIdx = -1;
		if (buildingType == 204) {
			slotBase = 0;
			typeIdx = 0;
		} else if (buildingType == 400) {
			slotBase = 9;
			typeIdx = 1;
		} else if (buildingType == 401) {
			slotBase = 14;
			typeIdx = 2;
		} else if (buildingType == 402) {
			slotBase = 19;
			typeIdx = 3;
		} else if (buildingType == 406) {
			slotBase = 24;
			typeIdx = 7;
		} else if (buildingType == 407) {
			slotBase = 29;
			typeIdx = 8;
		} else if (buildingType == 408) {
			slotBase = 34;
			typeIdx = 9;
		}

		Game.slotChoices[typeIdx] = -1;
		for (int j = 0; j < 6; j++) {
			if (typeIdx == 0) {
				if (slotIds[j] > -1 && elapsedArr[j] == 0) {
					Game.slotChoices[typeIdx] = slotIds[j];
					break;
				}
			} else if (queueIds[j] > -1) {
				Game.slotChoices[typeIdx] = queueIds[j];
				break;
			}
		}
		int anyOpen = 0;
		for (int j = 0; j < 6; j++) {
			if (typeIdx == 0) {
				if (slotIds[j] > -1 && elapsedArr[j] == 0) {
					anyOpen = 1;
				}
			} else if (queueIds[j] > -1) {
				anyOpen = 1;
			}
		}
		if (anyOpen != 0) {
			setTileState(9);
		}
		if (Game.tutorialActive && 19 == Game.getActiveType()) {
			Game.closeMenu();
			Hud.setField(39, 2, 18, 1);
		}

	}

	/**
	 * Repaints the tile's old area and re-enters state 9, which redraws the producer sprite for
	 * the current slot choice.
	 */
	void refresh() {
		redraw();
		setTileState(9);
	}

	/**
	 * Builds a screen ordering key as posY * 1024 + posX, so posY 3 and posX 100 give 3172; road
	 * states 1 and 4 add 0x100000, which moves them to a separate, higher band. Keys stay distinct
	 * per position only while posX is below 1024.
	 */
	final void computeKey() {
		super.screenKey = (posY << 10) + posX;
		if (tileState == 1 || tileState == 4) {
			super.screenKey += 0x100000;
		}
	}

	/**
	 * Sets the range band for the current level from stats columns 7 (base) and 8 (step): start =
	 * base + upgradeLevel * step and size = step, so base 100, step 20 and level 2 give start 140
	 * and size 20. The absolute start is passed to Game.applyRange; when either column is not
	 * positive, the start is 0 and nothing is applied.
	 */
	public final void computeRange() {
		int baseRange = Level.lookupValue(spriteIndex, 7);
		int stepSize = Level.lookupValue(spriteIndex, 8);
		if (baseRange > 0 && stepSize > 0) {
			int start = baseRange + upgradeLevel * stepSize;
			int end = baseRange + (upgradeLevel + 1) * stepSize;
			rangeStart = start;
			rangeSize = end - start;
			Game.applyRange(rangeStart);
		} else {
			rangeStart = 0;
		}
	}

	/**
	 * While the tile is under construction, the scaffold cell is swapped into renderer and layer
	 * so that Entity.computeBounds measures it; both are restored afterwards.
	 */
	final void computeBounds() {
		int savedLayer = layer;
		Font savedRenderer = renderer;
		if (tileState == 2) {
			renderer = Level.roadSprites;
			if (footprintSize > 4) {
				layer = (footprintSize - 3) * 5 + column;
			} else {
				layer = (footprintSize - 2) * 5 + column;
			}
		}
		super.computeBounds();
		renderer = savedRenderer;
		layer = savedLayer;
	}

	/**
	 * Starts the countdown from now. The tutorial overrides it with 5 s for building 0, 30 s for
	 * building 1 and 60 s for building 204; otherwise field 12 of the building gives seconds, so
	 * 45 becomes 45000 ms.
	 */
	final void setTimes() {
		startTime = Game.nowMillis;
		elapsed = 0;
		if (buildingType == 0 && Game.tutorialActive) {
			timeout = 5000;
			return;
		}
		if (buildingType == 1 && Game.tutorialActive) {
			timeout = 30000;
			return;
		}
		if (buildingType == 204 && Game.tutorialActive) {
			timeout = 60000;
			return;
		}
		timeout = 1000 * Level.lookupField(buildingType, 12);
	}

	/**
	 * Records this tile's slot in Level for the buildings tracked there: 204, 205, 319 and the six
	 * producers, with 400-402 at indices 0-2 and 406-408 at indices 3-5; other buildings store
	 * nothing.
	 */
	final void storeResource() {
		int slotVal = slot;
		switch (buildingType) {

		case 204:
			Level.slot204 = slotVal;
			return;

		case 205:
			Level.slot205 = slotVal;
			return;

		case 206:
			return;

		case 207:
			return;

		case 319:
			Level.slot319 = slotVal;
			return;

		case 400:
			Level.indices[0] = slotVal;
			return;

		case 406:
			Level.indices[3] = slotVal;
			return;

		case 407:
			Level.indices[4] = slotVal;
			return;

		case 401:
			Level.indices[1] = slotVal;
			return;

		case 402:
			Level.indices[2] = slotVal;
			return;

		case 408:
			Level.indices[5] = slotVal;
			return;
		}
	}

	/**
	 * Raises the upgrade level up to 3, moving to the next image row through layer and recomputing
	 * the range band. Game.applyRange receives only the change in start: with base 100 and step
	 * 20, going from level 1 (start 120) to level 2 (start 140) passes 20. The tile is redrawn
	 * first so that its old area is repainted; at level 3 nothing else changes.
	 */
	final void upgrade() {
		redraw();
		if (upgradeLevel < 3) {
			layer++;
			upgradeLevel++;
			Tile tile = this;
			int oldStart = rangeStart;
			int baseRange = Level.lookupValue(tile.spriteIndex, 7);
			int stepSize = Level.lookupValue(tile.spriteIndex, 8);
			tile.rangeStart = baseRange + tile.upgradeLevel * stepSize;
			int end = baseRange + (tile.upgradeLevel + 1) * stepSize;
			int delta = tile.rangeStart - oldStart;
			tile.rangeSize = end - tile.rangeStart;
			Game.applyRange(delta);
			repairCount = 0;
		}
	}

	/**
	 * Only categories 1 and 2 can be upgraded, with roads (200) excluded.
	 */
	public final boolean canUpgrade() {
		if (category != 1 && category != 2) {
			return false;
		}
		if (buildingType == 200) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns category 0 tiles to state 15 and categories 1 and 2 to state 16; other categories
	 * keep their state.
	 */
	final void resetState() {
		switch (category) {
		case 0:
			setTileState(15);
			return;
		case 1:
		case 2:
			setTileState(16);
			break;
		default:
			break;
		}
	}

	/**
	 * Fills Inventory.statsBuffer and panel 38 from the packed pendingAction; without the item
	 * table or a pending action it does nothing.
	 */
	private void applyTypeVisuals() {
		if (Inventory.itemTable == null) {
			return;
		}
		if (pendingAction == -1) {
			return;
		}
		// For example, pendingAction 1077765 is 1 << 20 | 7 << 12 | 2 << 8 | 5, which gives first
		// item 5 with sub value 2 and second item 7 with sub value 1. The second item is read only
		// when bits 20 and up are non-zero, and its stats are added to the first item's.
		int id1 = pendingAction & 0xff;
		int sub1 = pendingAction >> 8 & 0xf;
		Level.clearGrid();
		Inventory.statsBuffer[4] = Inventory.itemTable[id1][2];
		Inventory.statsBuffer[5] = sub1;
		Inventory.statsBuffer[0] = Inventory.itemTable[id1][4];
		Inventory.statsBuffer[1] = Inventory.itemTable[id1][5];
		Inventory.statsBuffer[2] = Inventory.itemTable[id1][6];
		Inventory.statsBuffer[3] = Inventory.itemTable[id1][7];
		Inventory.statsBuffer[9] = Inventory.itemTable[id1][14];
		Inventory.statsBuffer[10] = Inventory.itemTable[id1][12];
		if (pendingAction >> 20 > 0) {
			int id2 = pendingAction >> 12 & 0xff;
			int sub2 = pendingAction >> 20 & 0xf;
			Inventory.statsBuffer[6] = Inventory.itemTable[id2][2];
			Inventory.statsBuffer[7] = sub2;
			Inventory.statsBuffer[1] += Inventory.itemTable[id2][5];
			Inventory.statsBuffer[2] += Inventory.itemTable[id2][6];
			Inventory.statsBuffer[3] += Inventory.itemTable[id2][7];
			Inventory.statsBuffer[9] += Inventory.itemTable[id2][14];
			Inventory.statsBuffer[10] += Inventory.itemTable[id2][12];
		}
		if (category == 0) {
			Hud.setField(38, 6, 11, 11264);
		} else {
			Hud.setField(38, 6, 11, 11265);
		}
		// cellB comes from statsBuffer[6], which this method writes only when there is a second
		// item; the single-item layout further down is used when it holds -1.
		int cellA = Inventory.statsBuffer[4];
		int cellB = Inventory.statsBuffer[6];
		int rowA = 21 + cellA / 9;
		int rowB = 21 + cellB / 9;
		int colA = cellA % 9;
		int colB = cellB % 9;
		// Columns 25 to 27 of the first 56 item rows are copied into slotMetrics as three
		// alternative picks per item.
		for (int k = 0; k < 56; k++) {
			Inventory.slotMetrics[k][0] = Inventory.itemTable[k][25];
			Inventory.slotMetrics[k][1] = Inventory.itemTable[k][26];
			Inventory.slotMetrics[k][2] = Inventory.itemTable[k][27];
		}

		// One of the three picks is chosen at random, by nextInt(0, 101) % 3, the first time the
		// tile shows an item whose first pick is non-zero; later calls keep that choice.
		if (Inventory.slotMetrics[cellA][0] != 0 && selectedIndex == -1) {
			selectedIndex = (byte) Inventory.slotMetrics[cellA][Rng.nextInt(0, 101) % 3];
		}
		if (tileState == 15) {
			Hud.setField(38, 10, 18, 1);
			Hud.setField(38, 8, 18, 0);
			Hud.setField(38, 13, 15, 1);
			Hud.setField(38, 9, 15, 0);
		} else if (tileState == 16) {
			Hud.setField(38, 10, 18, 0);
			Hud.setField(38, 8, 18, 1);
			Hud.setField(38, 13, 15, 0);
			Hud.setField(38, 9, 15, 1);
		}
		// Only positive picks show the item cell; a pick of 0 hides it, just as -1 does.
		if (selectedIndex > 0) {
			Game.hasItem = true;
			int cellRow = 21 + selectedIndex / 9;
			int cellCol = selectedIndex % 9;
			Hud.setField(38, 12, 18, 1);
			Hud.setField(38, 12, 5, cellRow);
			Hud.setField(38, 12, 7, cellCol);
			Hud.setField(38, 15, 15, 1);
		} else {
			Game.hasItem = false;
			Hud.setField(38, 12, 7, 0);
			Hud.setField(38, 12, 18, 0);
			Hud.setField(38, 15, 15, 0);
		}
		Hud.attackPhase = 0;
		if (cellB == -1) {
			Hud.autoMode = true;
			Hud.setField(38, 21, 5, rowA);
			Hud.setField(38, 21, 7, colA);
		} else {
			Hud.autoMode = false;
			Hud.setField(38, 27, 5, rowA);
			Hud.setField(38, 34, 5, rowB);
			Hud.setField(38, 27, 7, colA);
			Hud.setField(38, 34, 7, colB);
		}
		// Hud.computeChoiceIndex values 1, 2, 7, 11 and 12 show field 16 with frame 46; other
		// values use frame 65 and hide the field during the tutorial.
		if (Hud.computeChoiceIndex() == 1 || Hud.computeChoiceIndex() == 2
				|| Hud.computeChoiceIndex() == 7 || Hud.computeChoiceIndex() == 11
				|| Hud.computeChoiceIndex() == 12) {
			Hud.setField(38, 16, 18, 1);
			Hud.setField(38, 16, 7, 46);
			Hud.setField(38, 17, 15, 1);
			Hud.setField(38, 16, 10, 1);
		} else {
			if (Game.tutorialActive) {
				Hud.setField(38, 16, 18, 0);
				Hud.setField(38, 17, 15, 0);
			} else {
				Hud.setField(38, 16, 18, 1);
				Hud.setField(38, 17, 15, 1);
				Hud.setField(38, 16, 7, 65);
			}
			Hud.setField(38, 16, 10, 0);
		}
		// The tutorial hides twelve more fields of panel 38.
		if (Game.tutorialActive) {
			Hud.setField(38, 29, 18, 0);
			Hud.setField(38, 36, 18, 0);
			Hud.setField(38, 23, 18, 0);
			Hud.setField(38, 25, 15, 0);
			Hud.setField(38, 31, 15, 0);
			Hud.setField(38, 38, 15, 0);
			Hud.setField(38, 24, 18, 0);
			Hud.setField(38, 30, 18, 0);
			Hud.setField(38, 37, 18, 0);
			Hud.setField(38, 26, 18, 0);
			Hud.setField(38, 32, 18, 0);
			Hud.setField(38, 39, 18, 0);
		}
		Hud.setField(38, 18, 18, 0);
	}

	/**
	 * Depth-first walk over the road graph, starting from this tile. done marks a tile as visited,
	 * so cycles stop, and a tile already visited is skipped until done is cleared again. A powered
	 * tile powers every neighbour it reaches, and after recursing into an unvisited neighbour this
	 * tile takes that neighbour's hasPower value.
	 */
	public final void activateNeighbors() {
		int i;
		done = true;
		if (neighbors == null) {
			return;
		}
		for (i = 0; i < neighbors.length; i++) {
			if (neighbors[i] == null) {
				continue;
			}
			if (hasPower) {
				neighbors[i].hasPower = true;
			}
			if (neighbors[i].done) {
				continue;
			}
			neighbors[i].activateNeighbors();
			if (neighbors[i].hasPower) {
				hasPower = true;
			} else {
				hasPower = false;
			}
		}
	}

	/**
	 * Removes this tile from each neighbour's own neighbour list while leaving this tile's list
	 * unchanged; neighbors must be non-null, so call it only on roads.
	 */
	public final void unlinkNeighbors() {
		for (int idx = 0; idx < neighbors.length; idx++) {
			if (neighbors[idx] == null) {
				continue;
			}
			for (int j = 0; j < neighbors[idx].neighbors.length; j++) {
				if (neighbors[idx].neighbors[j] != null
						&& neighbors[idx].neighbors[j] == this) {
					neighbors[idx].neighbors[j] = null;
				}
			}
		}

	}

	/**
	 * Asks the level to free the slot of each linked neighbour; neighbors must be non-null.
	 */
	public final void refreshNeighbors() {
		for (int idx = 0; idx < neighbors.length; idx++) {
			if (neighbors[idx] == null) {
				continue;
			}
			game.freeTile(neighbors[idx].slot);
		}
	}

	/**
	 * Moves to the next tile in slotLookup and taps it. The search covers the first tileCount
	 * entries; the next position wraps to 0 when its entry is negative, and if this tile is not
	 * found the first entry is used. For example, with slotLookup 4, 7, 9, -1 and this slot 9, the
	 * search reaches index 3, which holds -1, and opens slot 4. Level.current is set before
	 * onTouch runs.
	 */
	public final void openNext() {
		int j = 0;
		int count = game.tileCount();
		Hud.resetState();
		for (int idx = 0; idx < count; idx++) {
			if (slot == slotLookup[idx]) {
				j = idx + 1;
			}
		}
		if (slotLookup[j] < 0) {
			j = 0;
		}
		(Level.current = game.tiles[slotLookup[j]])
				.onTouch();
	}

	/**
	 * Same as openNext in the other direction: it opens the position before this tile, wrapping
	 * from index 0 to the last of the tileCount entries; if this tile is not found, position 0 is
	 * used.
	 */
	public final void openPrevious() {
		int j = 0;
		int count = game.tileCount();
		Hud.resetState();
		for (int idx = 0; idx < count; idx++) {
			if (slot == slotLookup[idx]) {
				j = idx - 1;
			}
		}
		if (j < 0) {
			j = count - 1;
		}
		(Level.current = game.tiles[slotLookup[j]])
				.onTouch();
	}

	static {
		int[] placeholder = new int[] {
				16773523, 16765528, 16762932, 16754688, 16750080, 15764736, 15761920,
				15759104,
				15756032, 14836992, 14836992 };
		// slotCosts has one entry per slot, and slotLookup has room for 50 tile slots.
		slotBase = 0;
		slotCosts = new int[6];
		lowMemoryCount = 0;
		totalBuilt = 0;
		slotLookup = new int[50];
	}
}
