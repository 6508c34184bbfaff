/**
 * Moves a small cast of on-screen people: walkers, one vehicle that stops at a door to pay queued
 * amounts into the rating, and one special person per timed event. All shared state is static and
 * centres on the three-slot persons array, with walkers in slot 0, the vehicle at activeSlot and
 * the event person in slot 2. updateAll is the per-tick driver: it starts or times out events
 * through setTimers, startRound and endRound, then calls updatePerson on each slot, which moves in
 * fixed point and steers through setDirection. Touches go through handleTouch and
 * findTouchedPerson, which pick a pursuit target or pay out the queueCounts ring. initRound
 * allocates persons, which updateAll indexes without a null check, so it must run first.
 */
public final class Person extends Entity
{

  // bit set of special event kinds already used in the current cycle
  private static int usedEventMask = 0;
  
  /**
   * Slot of persons that holds the vehicle; reset sets it to 1, and the walker spawn cursor steps
   * over this index.
   */
  static int activeSlot = 0;
  
  /**
   * Length of the payout ring and the wrap point of nextIndex. queueCounts is sized from it during
   * class initialization, which follows declaration order, so this field must stay declared above
   * queueCounts.
   */
  static int slotCount = 3;
  
  /**
   * Heading order tried when a walker is blocked; the walker code starts at a random offset into
   * it and wraps with % 4.
   */
  private static int[] directionOrder = {
    1, 3, 4, 2
  };
  
  /**
   * Person last picked by touch; during its update chasing is true, and if it is mobile and not
   * the vehicle its speed rises to 250.
   */
  static Person target;
  /**
   * Person that follows Level.patrolRoute; onPatrol is true during its update, and while it is set
   * setDirection leaves the first frame-set branch.
   */
  static Person decoy;
  
  /**
   * Position in Level.patrolRoute, or -1 for no patrol; it advances each time the decoy enters a
   * new tile.
   */
  static int patrolIndex = -1;
  
  /**
   * Person type of the running special event, 3 to 6, or -1 between events.
   */
  static int personType = -1;
  
  /**
   * Index into Level.starCandidates chosen by startRound for a type 3 event.
   */
  static int selectedIndex = -1;
  
  /**
   * Index into Level.eventSites drawn in updateAll when an event starts.
   */
  static int randomIndex = -1;
  
  /**
   * Scratch list of starCandidates indices that pass startRound's checks; its length bounds that
   * scan to the first six candidates.
   */
  private static int[] eligibleSites = new int[6];
  
  /**
   * Three slots: walkers enter through spawnCursor, the vehicle sits at activeSlot and the event
   * person at 2; updateAll visits all three each tick.
   */
  static Person[] persons;
  
  /**
   * Next slot the walker branch of trySpawn writes; reset rewinds it to 0.
   */
  private static int spawnCursor = 0;
  
  /**
   * Clock value of the last spawn or spawn attempt; updateAll calls trySpawn(1) once
   * Game.nowMillis is more than 30000 past it.
   */
  private static long lastSpawnTime = 0L;
  
  /**
   * How many slots trySpawn scans for walkers; reset sets it to 1, so only slot 0 is scanned.
   */
  private static int slotLimit;
  
  // positions and velocities are fixed point with 8 fractional bits
  private int fixedX;
  
  private int fixedY;
  
  /**
   * Per-update change of fixedX and fixedY in the same fixed-point scale, computed only in
   * setDirection from speed and halfSpeed.
   */
  private int velX;
  
  private int velY;
  
  /**
   * Heading: 1 to 4 move diagonally, 5 stands still, 0 is inactive, which freezes the pixel
   * position and lets trySpawn re-place the person.
   */
  private int state;
  
  /**
   * Horizontal step per update; halfSpeed is the vertical step, giving a 2:1 slope. Speed 160
   * moves 0.625 pixels across and 0.3125 up or down per update.
   */
  private int speed;
  
  private int halfSpeed;
  
  /**
   * Drawn as "+n" above the person when positive; payouts to the vehicle accumulate here.
   */
  private int scoreGain = -1;
  
  /**
   * True while on a path or road tile; isSelectable needs it for anyone but the vehicle.
   */
  private boolean isActive = false;
  
  /**
   * Set for types 3 to 6, which steer by road tile bits instead of path values.
   */
  boolean isMobile = false;
  
  /**
   * Set for type 2, the only type that stops at the door.
   */
  boolean isVehicle = false;
  
  /**
   * True only while updateAll runs the target's update; cleared after every person.
   */
  private static boolean chasing = false;
  
  /**
   * True only while updateAll runs the decoy's update; cleared after every person.
   */
  private static boolean onPatrol = false;
  
  
  /**
   * Raised by handleTouch when a non-vehicle target is chosen; consumed in the target's next
   * mobile update.
   */
  private static boolean pendingTarget = false;
  
  /**
   * Set when a pursuit reaction starts, by touching the event person or by the target switching
   * frame sets; cleared when an event ends or a touch misses.
   */
  static boolean reactionPending = false;
  
  /**
   * Updates spent on the current tile; reset on each tile change and by setDirection, then
   * compared with 12 or 20 before a turn.
   */
  int stepCounter;
  
  /**
   * Tile under the person on the previous update, compared against the current one to detect
   * entering a new tile.
   */
  Tile mapSiteCluster;
  
  /**
   * Set once a heading decision was made on the current tile, so the same tile does not turn the
   * person twice.
   */
  boolean turnPending = false;
  
  /**
   * Index of the oldest unpaid entry in queueCounts.
   */
  static int queueHead = 0;
  
  /**
   * True while payouts wait; the vehicle then stops at x 305 instead of driving on.
   */
  private static boolean hasPending = false;
  
  /**
   * True while the vehicle stands at the door; only then does touching it pay out.
   */
  static boolean waitingAtDoor = false;
  
  /**
   * Ring of pending payout amounts; a zero entry is free.
   */
  static int[] queueCounts = new int[slotCount];
  
  /**
   * Set to 1 when a payout is refused because Game.rating already reached Game.ratingCap.
   */
  static int endStage = 0;
  
  /**
   * 1 when initRound placed a waiting vehicle; gates the arrival tone and is cleared by the first
   * payout.
   */
  static int hasStarted = 0;
  
  /**
   * Game time when setTimers last ran, the base of timeoutAt.
   */
  static long lastTime;
  
  /**
   * Game time snapshot taken at each event check; a touch on the event person copies it to
   * lastPursuitTime.
   */
  static long nowTime;
  
  /**
   * Game time after which updateAll fails the running event or starts the next one.
   */
  static long timeoutAt;
  
  /**
   * When true mobile persons may turn after 12 steps on a tile instead of 20; updateAll clears it
   * as each event starts.
   */
  static boolean quickTurn = false;
  
  /**
   * nowTime of the last touch on the event person, or -1 since the event began.
   */
  static long lastPursuitTime = -1L;
  
  /**
   * Event code logged by a successful endRound: 1 to 4 for person types 3, 5, 6 and 4.
   */
  static int modeStep = 0;
  
  /**
   * Chooses which sprite set loadPersonSprites loads; reset rerolls it.
   */
  private static boolean spawnFlag = false;
  
  /**
   * Sum of all queued payouts, computed when a payout is refused at the rating cap.
   */
  public static int totalQueued = 0;
  

  /**
   * Allocates a fresh three-slot persons array. In session mode 1 a vehicle appears at once,
   * already waiting at the door with a payout flagged.
   */
  public static void initRound()
  {
    spawnCursor = 0;
    lastSpawnTime = 0L;
    persons = new Person[3];
    if(Game.sessionMode == 1)
    {
      hasStarted = 1;
      // Type 2 is the vehicle; placeAtStart puts it at its fixed entry point.
      Person c = new Person(2, 0);
      persons[activeSlot] = c;
      hasPending = true;
      waitingAtDoor = true;
      persons[activeSlot].placeAtStart();
      Hud.setField(1, 28, 18, 1);
    }
  }

  
  /**
   * Adds one payout of Inventory.prices[1] to the first free ring entry at or after queueHead. The
   * scan only stops on a zero entry, so callers rely on one existing; with queue [5, 0, 5] and
   * head 2 it checks 2, wraps to 0, then writes index 1.
   */
  private static void enqueueRequest()
  {
    int head;
    for(head = queueHead; queueCounts[head] != 0; head = nextIndex(head)) {}
    queueCounts[head] = Inventory.prices[1];
    hasPending = true;
  }
  
  /**
   * Queues a payout and stores a new person in the vehicle slot, replacing any person there; the
   * caller places it.
   */
  private static Person spawnPerson(int type)
  {
    enqueueRequest();
    Person person = new Person(type, 0);
    persons[activeSlot] = person;
    return person;
  }

  /**
   * Clears the walker and vehicle slots between rounds and rerolls spawnFlag. When persons is not
   * yet allocated it only loads sprites and returns, leaving the payout ring untouched.
   */
  public static void reset()
  {
    slotLimit = 0;
  
    slotLimit = 1;
    activeSlot = 1;
    
    if(persons == null)
    {
      loadPersonSprites();
      return;
    }
    else
    {
      // Slots below slotLimit are the walker slots; the vehicle slot is cleared separately after.
      for(int i = 0; i < slotLimit; i++)
      {
        if(persons[i] != null)
          persons[i] = null;
      }
      
      if(persons[activeSlot] != null)
        persons[activeSlot] = null;
    }
    spawnCursor = 0;
    
    boolean newspawnFlag = spawnFlag;
    
    // Coin flip; sprites reload below only when the choice differs from the previous one.
    spawnFlag = Rng.nextInt(0, 2) == 0;
    if(newspawnFlag != spawnFlag)
    {
      loadPersonSprites();
    }
    // Session mode 1 keeps the pending payouts across the reset.
    if(Game.sessionMode != 1)
    {
      for(int i = 0; i < queueCounts.length; i++)
      {
        queueCounts[i] = 0;
      }
      hasPending = false;
      waitingAtDoor = false;
      queueHead = 0;
    }
  }

  /**
   * Loads the default set when spawnFlag is false, otherwise sprite 174, the sprite type 1 walkers
   * use.
   */
  private static void loadPersonSprites()
  {
    if(!spawnFlag)
    {
      Game.loadDefaultSprites();
      return;
    }
    Rng.log((new StringBuffer()).append("LoadPersonSprites ").append(174).toString());
    Game.loadSprite(174);
  }

  /**
   * Sets sprite, speed and kind flags by type: 1 walker, 2 vehicle, 3 to 6 mobile event persons.
   * An unknown type is logged and keeps sprite index 0 and speed 0. halfSpeed is speed shifted
   * right once, so 650 gives 325 and 210 gives 105. Each construction also stamps lastSpawnTime.
   */
  private Person(int type, int extra)
  {
    // entityType 1 is how findTouchedPerson tells persons apart from other drawables.
    super.entityType = 1;
    setPosition(0, 0);
    fixedX = 0;
    fixedY = 0;
    
    int i = 0;
    switch(type)
    {
    case 1:
      i = 174;
      speed = 160;
      halfSpeed = speed >> 1;
      break;
      
    case 2:
      i = 186;
      speed = 650;
      halfSpeed = speed >> 1;
      isVehicle = true;
      break;
           
    case 3:
      i = 188;
      speed = 210;
      halfSpeed = speed >> 1;
      isMobile = true;
      break;
      
    case 4:
      i = 188;
      speed = 210;
      halfSpeed = speed >> 1;
      isMobile = true;
      break;
      
    case 5:
      i = 188;
      speed = 210;
      halfSpeed = speed >> 1;
      isMobile = true;
      break;
      
    case 6:
      i = 188;
      speed = 210;
      halfSpeed = speed >> 1;
      isMobile = true;
      break;
      
    default:
      Rng.log((new StringBuffer()).append("Error: Unknown Person type:").append(type).toString());
    }
    sprite = Game.loadSprite(i);
    lastSpawnTime = Game.nowMillis;
    layer = 3;
  }

  /**
   * Draws the person in game state 25, adding a "+n" label when scoreGain is positive. The second
   * branch runs only for the tutorial outside state 25 and draws no label.
   */
  final void drawScoreGain()
  {
    if(Game.gameState == 25 && !Hud.overlayVisible)
    {
      sprite.drawNow();
      if(scoreGain > 0)
      {
        int frame = sprite.font.frameIndex(sprite.row, 0);
        int width = sprite.font.frameWidth(frame);
        // Subtracting half the frame width centres the label: posX 200, cameraX 50 and width 30
        // give drawX 135.
        int drawX = posX - Game.cameraX - (width >> 1);
        int drawY = posY - Game.cameraY;
        Game.fonts[0].drawString(Rng.graphics, (new StringBuffer()).append("+").append(scoreGain).toString(), drawX, drawY, 0);
      }
      return;
    } else
    if((Game.gameState == 25 || Game.tutorialActive) && !Hud.overlayVisible) 
    {
      sprite.drawNow();
    }
  }

  
  /**
   * Advances one person by one tick: moves in fixed point, syncs the pixel position, then steers.
   * Mobile persons follow road tile bits or the patrol route, walkers follow path values. Leaving
   * the world rectangle, or a mobile person finding no tile, sets state 0.
   */
  final void updatePerson()
  { 
    if(isVehicle) 
    {
      // The vehicle drives until x 305, then holds while payouts are pending, and leaves once the
      // slot's sprite animation has finished. From x 264 at speed 650, about 2.54 pixels per
      // update, it reaches 305 in 17 updates.
      if(posX < 305)
      {
        fixedX += velX;
        fixedY += velY;
        waitingAtDoor = false;
      }
      else if(hasPending)
      {
        waitingAtDoor = true;
      }
      else if(persons[activeSlot].sprite.isFinished())
      {
        persons[activeSlot].scoreGain = 0;
        fixedX += velX;
        fixedY += velY;
      }
    }
    if(!isVehicle) 
    {
      fixedX += velX;
      fixedY += velY;
    }
    // State 0 stops here, so the pixel position and sprite are not refreshed.
    if(state == 0)
      return;
    
    // Fixed point is converted back to whole pixels here: fixedX 25600 becomes x = 100.
    setPosition(fixedX >> 8, fixedY >> 8);
    
    // Outside the world rectangle the person becomes inactive; trySpawn can place it again later.
    if(posX >= 0 && posX <= Game.worldWidth && posY >= 0 && posY <= Game.worldHeight)
    {
      if(sprite != null)
      {
        sprite.advance(Rng.tickDelta);
        moveSprite(sprite, posX, posY);
      }
      
      if(isMobile)
      {
        Person p = this;
        p.stepCounter += 1;
        
        Tile currentTile;
        // No tile under a mobile person deactivates it.
        if((currentTile = Tile.game.tileAt(p.posX, p.posY)) == null)
        {
          p.state = 0;
          return;
        }
        
        int baseFrame = 0;
        
        // When this is the target's update after a touch, a person not showing the alert rows
        // baseFrame to baseFrame + 3 drops 4 rows into them: type 3 on row 30 moves to row 26.
        if(pendingTarget)
        {
          switch(personType)
          {
          case 3:
            baseFrame = 24;
            break;
            
          case 4:
            baseFrame = 16;
            break;
            
          case 5:
            baseFrame = 0;
            break;
            
          case 6:
            baseFrame = 8;
            break;
          }
          
          if(chasing) 
          {
            if(p.sprite.row != baseFrame && p.sprite.row != baseFrame + 1 && p.sprite.row != baseFrame + 2 && p.sprite.row != baseFrame + 3)
            {
              reactionPending = true;
              p.sprite.setFrame(p.sprite.row - 4, -1);
            }
            pendingTarget = false;
          }
        }
        
        
        // Entering a new tile restarts the step count and allows a new turn; the decoy also moves
        // to its next patrol leg.
        if(currentTile != p.mapSiteCluster)
        {
          p.stepCounter = 0;
          p.turnPending = false;
          if(patrolIndex != -1 && onPatrol)
          {
            patrolIndex++;
          }
        }
        p.mapSiteCluster = currentTile;
        // With quickTurn false a turn needs 20 steps on the tile, with it true 12; in both cases
        // no decision may have been made on this tile yet.
        if(!p.turnPending
            && (p.stepCounter >= 12 || !quickTurn)
            && (!p.turnPending
            && p.stepCounter >= 20 
            || quickTurn))
        {
          if(onPatrol)
          {
            if(patrolIndex != -1)
            {
              // Reaching the last route entry ends the patrol as a success: with 5 entries,
              // indices 0 to 3 steer and index 4 stops the person and calls endRound(true).
              if(patrolIndex >= Level.patrolRoute.length - 1)
              {
                patrolIndex = -1;
                p.setDirection(5);
                endRound(true);
                return;
              }
              p.setDirection(Level.patrolRoute[patrolIndex]);
              return;
            }
          }
          else 
          {
            // Only tiles of building type 200 steer; the first roadMask bit found below decides,
            // and bit 26 means keep going.
            if(currentTile != null && currentTile.buildingType == 200)
            {
              if(!Tile.isBitSet(currentTile.roadMask, 26))
              {
                // Bits 27 to 30: one incoming heading is forced to turn, any other turns when
                // Rng.nextInt(0, 3) returns 0. turnPending is set even when nothing turned, so
                // this tile is not rolled again.
                if(Tile.isBitSet(currentTile.roadMask, 27))
                {
                  if(p.state == 4)
                  {
                    p.setDirection(3);
                  } 
                  else if(Rng.nextInt(0, 3) == 0)
                  {
                    p.setDirection(1);
                  }
                  p.turnPending = true;
                
                }
                else if(Tile.isBitSet(currentTile.roadMask, 28))
                {
                  if(p.state == 1)
                  {
                    p.setDirection(3);
                  } 
                  else if(Rng.nextInt(0, 3) == 0)
                  {
                    p.setDirection(4);
                  }
                  p.turnPending = true;
                
                }
                else if(Tile.isBitSet(currentTile.roadMask, 29))
                {
                  if(p.state == 3)
                  {
                    p.setDirection(1);
                  }
                  else if(Rng.nextInt(0, 3) == 0)
                  {
                    p.setDirection(2);
                  }
                  p.turnPending = true;
                
                }
                else if(Tile.isBitSet(currentTile.roadMask, 30))
                {
                  if(p.state == 2)
                  {
                    p.setDirection(1);
                  }
                  else if(Rng.nextInt(0, 3) == 0)
                  {
                    p.setDirection(3);
                  }
                  p.turnPending = true;
                
                }
                
                else if(Tile.isBitSet(currentTile.roadMask, 22))
                {
                  // Bits 22 to 25 map two incoming headings to new ones and leave others alone;
                  // setDirection sets turnPending itself when the heading changes.
                  if(p.state == 3)
                  {
                    p.setDirection(1);
                  }
                  else if(p.state == 4)
                  {
                    p.setDirection(2);
                  }
                
                }
                else if(Tile.isBitSet(currentTile.roadMask, 25))
                {
                  if(p.state == 4)
                  {
                    p.setDirection(3);
                  }
                  else if(p.state == 2)
                  {
                    p.setDirection(1);
                  }
                
                }
                else if(Tile.isBitSet(currentTile.roadMask, 24))
                {
                  if(p.state == 3)
                  {
                    p.setDirection(4);
                  }
                  else if(p.state == 1)
                  {
                    p.setDirection(2);
                  }
                
                }
                else if(Tile.isBitSet(currentTile.roadMask, 23))
                {
                  if(p.state == 1)
                  {
                    p.setDirection(3);
                  }
                  else if(p.state == 2)
                  {
                    p.setDirection(4);
                  }
                
                }
                else if(Tile.isBitSet(currentTile.roadMask, 31))
                {
                  // Bit 31 reverses the heading: 1 and 4 swap, as do 2 and 3, since their
                  // velocities are exact opposites.
                  switch(p.state)
                  {
                  case 1:
                    p.setDirection(4);
                    break;
                    
                  case 2:
                    p.setDirection(3);
                    break;
                    
                  case 3:
                    p.setDirection(2);
                    break;
                    
                  case 4:
                    p.setDirection(1);
                    break;
                  }
                }
              }       
              p.isActive = true;
              return;
            }
            // Off a type 200 tile the person is not selectable; clearing mapSiteCluster makes the
            // next tile count as new, resetting stepCounter.
            p.isActive = false;
            p.mapSiteCluster = null;
          }
          return;
        }
        return;
      }
      else if(!isVehicle)
      {
        // Path value 1 means walkable. The look-ahead is eight updates forward: fixedX 25600 with
        // velX 160 gives xP = (25600 + 1280) >> 8 = 105.
        if(Tile.game.pathValue(0, posX, posY) == 1)
        {
          isActive = true;
          int xP = fixedX + (velX << 3) >> 8;
          int yP = fixedY + (velY << 3) >> 8;
          if(Tile.game.pathValue(0, xP, yP) == 1)
            return;
          // blocked ahead: try the four directions starting at a random one
          int offset = Rng.nextInt(0, 4);
          for(int attempt = 0; attempt < 4; attempt++)
          {
            // Each heading has its own probe index for pathValue; the first probe reporting 1 sets
            // the new heading, and if none does the heading is kept.
            int direction = directionOrder[(attempt + offset) % 4];
            int probe = 0;
            switch(direction)
            {
            case 1:
              probe = 3;
              break;
              
            case 2:
              probe = 1;
              break;
              
            case 3:
              probe = 2;
              break;
              
            case 4:
              probe = 4;
              break;
            }
            if(Tile.game.pathValue(probe, posX, posY) == 1)
            {
              setDirection(direction);
              return;
            }
          }
          return;
        }
        // A walker off the path cannot be selected.
        isActive = false;
      }
      return;
    }
    else
    {
      state = 0;
      return;
    }
  }

  /**
   * Changes heading, resets the tile step count and marks a decision made. Velocities are (speed,
   * -halfSpeed) for 1, (-speed, -halfSpeed) for 2, (speed, halfSpeed) for 3 and (-speed,
   * halfSpeed) for 4; 5 stops. The sprite row is a base l plus 0 to 3 for headings 1 to 4, with
   * base 0 for non-mobile persons. Other values change state but not velocity.
   */
  private void setDirection(int p)
  {
    // Repeating the current heading is a no-op, so stepCounter and turnPending keep their values.
    if(state == p)
      return;
    state = p;
    stepCounter = 0;
    turnPending = true;
    int l = 0;
    // Mobile persons use base rows 28, 20, 4 or 12 for types 3 to 6 while decoy is null; the
    // second set, 4 rows lower, is reached only when decoy is set.
    if(isMobile && decoy == null)
    {
      switch(personType)
      {
      case 3:
        l = 28;
        break;
        
      case 4:
        l = 20;
        break;
        
      case 5:
        l = 4;
        break;
        
      case 6:
        l = 12;
        break;
      }
    }
    else if(isMobile && (chasing || decoy != null))
    {
      switch(personType)
      {
      case 3:
        l = 24;
        break;
        
      case 4:
        l = 16;
        break;
        
      case 5:
        l = 0;
        break;
        
      case 6:
        l = 8;
        break;
      }
    }
    switch(state)
    {
    default:
      return;
      
    case 1:
      velX = speed;
      velY = -halfSpeed;
      break;
      
    case 2:
      velX = -speed;
      velY = -halfSpeed;
      sprite.setFrame(l + 1, -1);
      return;
      
    case 3:
      velX = speed;
      velY = halfSpeed;
      sprite.setFrame(l + 2, -1);
      return;
      
    case 4:
      velX = -speed;
      velY = halfSpeed;
      // The vehicle keeps its current row when heading 4.
      if(!isVehicle)
      {
        sprite.setFrame(l + 3, -1);
      }
      return;
      
    case 5:
      velX = 0;
      velY = 0;
      return;
      
    case 0:
      return;
    }
    
    // Heading 1 falls out of the switch to here; the vehicle passes 1 as setFrame's second
    // argument where others pass -1.
    if(isVehicle)
    {
      sprite.setFrame(l, 1);
      return;
    }
    else
    {
      sprite.setFrame(l, -1);
      return;
    }
  }

  /**
   * Puts a person at its start point and seeds fixed point from the pixel position, so the next
   * update continues from there. Event persons start on a road tile beside their target with the
   * camera on the target; other mobile persons use the first type 200 tile with roadMask bit 16;
   * the vehicle starts at (264, 760) and walkers near the camera.
   */
  private void placeAtStart()
  {
    if(isMobile)
    {
      isActive = true;
     
      if(personType == 6 || personType == 4 || personType == 5 || personType == 3)
      {
        Tile tile = null;
        // This local target shadows the static field of the same name.
        Tile target = null;
        
        // Types 4 to 6 follow a link stored on the active site's tile into their own target table;
        // type 3 uses Level.typeThreeSite directly.
        if(personType == 6)
        {
          int link = Tile.game.tiles[Level.activeSite].typeSixLink;
          target = Tile.game.tiles[Level.typeSixTargets[link]];
        }
        else if(personType == 5)
        {
          int link = Tile.game.tiles[Level.activeSite].typeFiveLink;
          target = Tile.game.tiles[Level.typeFiveTargets[link]];
        }
        else if(personType == 4)
        {
          int link = Tile.game.tiles[Level.activeSite].typeFourLink;
          target = Tile.game.tiles[Level.typeFourTargets[link]];
        }
        else if(personType == 3)
        {
          target = Tile.game.tiles[Level.typeThreeSite];
        }
        int index = Tile.game.cellAt(target.posX, target.posY);
        // Neighbour directions 1, 2, 12 and 15 are tried in that order; the first present one
        // supplies the start tile.
        if(Tile.game.hasNeighbor(index, 1, false))
        {        
          tile = Tile.game.findTile(Level.neighborCell(index, 1), 3);
        }
        else if(Tile.game.hasNeighbor(index, 2, false))
        {
          tile = Tile.game.findTile(Level.neighborCell(index, 2), 0);
        }
        else if(Tile.game.hasNeighbor(index, 12, false))
        {
          tile = Tile.game.findTile(Level.neighborCell(index, 12), 2);
        }
        else if(Tile.game.hasNeighbor(index, 15, false))
        {
          tile = Tile.game.findTile(Level.neighborCell(index, 15), 6);
        } 
        
        // Bit 16 picks the entry: 6 pixels below the tile heading 1, otherwise 22 pixels right of
        // it heading 3.
        if(Tile.isBitSet(tile.roadMask, 16))
        {
          setPosition(tile.posX, tile.posY + 6);
          fixedX = posX << 8;
          fixedY = posY << 8;
          setDirection(1);
        }
        else 
        {
          setPosition(tile.posX + 12 + 10, tile.posY);
          fixedX = posX << 8;
          fixedY = posY << 8;
          setDirection(3);
        }
        // The camera lands 64 left of and 120 above the target tile.
        Game.centerOn(target.posX - 64, target.posY - 120);
        return;
      }
      
      if(Tile.game != null)
      {
        Tile atile[];
        if((atile = Tile.game.tiles) != null)
        {
          for(int k = 0; k < atile.length; k++)
          {
            if(atile[k] == null || atile[k].buildingType != 200 || !Tile.isBitSet(atile[k].roadMask, 16))
              continue;
            setPosition(atile[k].posX + 12 + 10, atile[k].posY);
            fixedX = posX << 8;
            fixedY = posY << 8;
            setDirection(1);
            return;
          }
        
          return;
        }
      }
    }
    else
    {
      if(isVehicle)
      {
        // Fixed entry point; heading 1 carries the vehicle right toward the x 305 stop.
        setPosition(264, 760);
        fixedX = posX << 8;
        fixedY = posY << 8;
        setDirection(1);
        return;
      }
      setPosition(Game.cameraX + 64, Game.cameraY + 80);
      fixedX = posX << 8;
      fixedY = posY << 8;
      setDirection(3);
      return;
    }
  }

  /**
   * Per-tick driver. From stage 2 outside the tutorial, once game time passes timeoutAt it fails
   * the running event, postpones by 480 when overlayMode is 1, or starts a new event. It then
   * updates every occupied slot, handles the vehicle leaving or waiting, and tries a walker spawn
   * after 30000 on the Game.nowMillis clock.
   */
  public static void updateAll()
  {

    if(Game.stage > 1 || Game.forceEvent)
    {
      if(Game.stage >= 2 && !Game.tutorialActive)
      {
        nowTime = (int)Game.gameTime;
        
        if(nowTime > timeoutAt)
        {
          if(Game.eventActive)
          {
            endRound(false);
          }
          else if(1 == Tile.game.overlayMode)
          {
            setTimers(480);
          }
          else
          {
            Tile.game.resetEvents();
            int candidates[] = new int[4];
            int i = 0;
            
            // After all four kinds are used the mask clears, so a kind repeats only after the
            // others. With mask 1011 in binary only kind 2 is a candidate.
            if(usedEventMask == 15)
              usedEventMask = 0;
            
            for(int j = 0; j < 4; j++)
            {
              if((usedEventMask & 1 << j) == 0)
              {
                candidates[i++] = j;
              }
            }

            int SpecCharacter = candidates[Rng.nextInt(0, i)];
            lastPursuitTime = -1L;
            pendingTarget = false;
            reactionPending = false;
            target = null;
            quickTurn = false;
            // Kind 2 needs the Game.flags bit tested here; drawn without it nothing starts, the
            // kind stays unmarked and timeoutAt stays passed, so the next update draws again.
            if(Tile.isBitSet(Game.flags, 1) || SpecCharacter != 2)
            {
              int siteCount = 0;
              for(int k = 0; k < Level.eventSites.length; k++)
              {
                if(Level.eventSites[k] != 0)
                {
                  siteCount++;
                }
              }
              // randomIndex is drawn below the count of non-zero eventSites entries and then used
              // directly as an index into eventSites.
              randomIndex = Rng.nextInt(0, siteCount);
              
              // Kind 0 becomes type 3 with no site; 1 becomes type 5 with tile state 22; 2 becomes
              // type 6 with state 20; 3 becomes type 4 with state 21.
              switch(SpecCharacter)
              {
              case 0:
                personType = 3;
                modeStep = 1;
                break;
              case 1:
                personType = 5;
                Tile.game.tiles[Level.eventSites[randomIndex]].setTileState(22);
                modeStep = 2;
                Level.activeSite = Level.eventSites[randomIndex];
                break;
              case 2:
                personType = 6;
                Tile.game.tiles[Level.eventSites[randomIndex]].setTileState(20);
                modeStep = 3;
                Level.activeSite = Level.eventSites[randomIndex];
                break;
              default:
                personType = 4;
                Tile.game.tiles[Level.eventSites[randomIndex]].setTileState(21);
                modeStep = 4;
                Level.activeSite = Level.eventSites[randomIndex];
                break;
              }             
              usedEventMask |= 1 << SpecCharacter;
              startRound(personType);
            }
          }
        }
      }
    }
    
    // chasing and onPatrol act as per-call flags for the target's and decoy's updates. The
    // target's raised speed shows only after its next setDirection, where velocity is computed.
    for(int i = 0; i < 3; i++)
    {
      if(persons[i] != null)
      {
        if(persons[i] == target)
        {
          chasing = true;
          if(persons[i].isMobile && !persons[i].isVehicle)
          {
            persons[i].speed = 250;
            persons[i].halfSpeed = 125;
          }
        }
        if(persons[i] == decoy)
        {
          onPatrol = true;
        }
        persons[i].updatePerson();
        chasing = false;
        onPatrol = false;
      }
    }
    
    // The vehicle slot empties once its x drops below 0; a vehicle waiting with a finished
    // animation gets the tone, when allowed, and row 17.
    if(persons[activeSlot] != null)
    {
      if(persons[activeSlot].posX < 0)
      {
        persons[activeSlot] = null;
      }
      else if(waitingAtDoor && persons[activeSlot].sprite.isFinished())
      {
        if((!Game.tutorialActive || Game.tutorialActive && Game.stateCode >= 66) && hasStarted == 1)
        {
          Game.playTone(3);
        }
        persons[activeSlot].scoreGain = 0;
        persons[activeSlot].sprite.setFrame(17, -1);
      }
    }
    if(Game.nowMillis - lastSpawnTime > 30000L)
    {
      trySpawn(1);
    }
  }
  
  /**
   * Places a person of the given type and stamps lastSpawnTime. Type 2 fills or replaces the
   * vehicle slot, or only queues a payout while a vehicle is busy, and always returns true. Event
   * types take slot 2 when it is free; anything else, including an event type when slot 2 is
   * taken, fills a walker slot outside events.
   */
  public static boolean trySpawn(int type)
  {
    if(type == 2)
    {
      if(persons[activeSlot] == null)
      {      
        spawnPerson(type).placeAtStart();
        lastSpawnTime = Game.nowMillis;
        Hud.setField(1, 28, 18, 1);
      }
      
      else if(persons[activeSlot] != null && persons[activeSlot].state == 4)
      {
        // A vehicle heading 4 has been paid and is leaving, so a new one replaces it.
        persons[activeSlot] = null;
        spawnPerson(type).placeAtStart();
        lastSpawnTime = Game.nowMillis;
        Hud.setField(1, 28, 18, 1);
      }
      else 
      {
        enqueueRequest();
      }
      return true;
    }
    
    // special event persons always use slot 2
    else if((type == 3 || type == 5 || type == 4 || type == 6) && persons[2] == null)
    {
      Person n = new Person(type, 0);
      persons[2] = n;
      n.placeAtStart();
      lastSpawnTime = Game.nowMillis;
      return true;
    }
    
    else
    {
      if(!Game.eventActive)
      { 
        // This loop variable shadows the static activeSlot, so the static is named through Person
        // below.
        for(int activeSlot = 0; activeSlot < slotLimit; activeSlot++)
        {
          if(persons[activeSlot] == null)
          {
            Person n = new Person(type, 0);
            // The new walker is stored at spawnCursor rather than at the loop index, skipping the
            // vehicle slot: with spawnCursor 0 and activeSlot 1 it lands in slot 0 and the cursor
            // moves to 1.
            if(spawnCursor == Person.activeSlot)
            {
              spawnCursor++;
            }
            persons[spawnCursor] = n;
            spawnCursor++;
            n.placeAtStart();
            lastSpawnTime = Game.nowMillis;
            return true;
          }
          else if(persons[activeSlot].state == 0)
          {
            // A deactivated walker is reused by placing it again.
            persons[activeSlot].placeAtStart();
            lastSpawnTime = Game.nowMillis;
            return true;
          }
        }
        // Stamping even when nothing spawned delays the next attempt by another 30000.
        lastSpawnTime = Game.nowMillis;
      }
      return false;
    }
  }
  
  /**
   * Routes a touch in game state 25. During an event a touched non-vehicle becomes target, a miss
   * clears target and recentres on slot 2, and a vehicle touch leaves target unchanged. Outside
   * events target is whatever was touched, possibly null. findTouchedPerson also performs payouts,
   * so a vehicle touch pays in either case.
   */
  public static void handleTouch(int x, int y)
  {
    if(Hud.inputLocked)
    {
      return;
    }
    if(!Game.inputEnabled() && !Game.touchEnabled() && Level.viewMode != 1)
    {
      return;
    }
    if(Game.gameState != 25)
    {
      return;
    }
    if(Game.eventActive)
    {
      Person selected = null;
      if((selected = findTouchedPerson(x, y)) == null || !selected.isVehicle)
      {
        if(selected != null)
        {
          target = selected;
        } else {
          Game.centerOn(persons[2].posX - 64, persons[2].posY - 80);
          target = selected;
          reactionPending = false;
        }
      }
    } else
    {
      target = findTouchedPerson(x, y);
    }
    // pendingTarget lets the target's next update switch it to the alert rows.
    if(target != null && !target.isVehicle)
    {
      pendingTarget = true;
    }
  }
  
  
  /**
   * Inactive persons are never selectable; others must be on path or road, or be the vehicle, and
   * pass Entity's own check.
   */
  final boolean isSelectable()
  {
    if(state == 0)
    {
      return false;
    }
    return (isActive || isVehicle) && super.isSelectable();
  }
  
  /**
   * Advances a ring index: with slotCount 3, index 2 wraps to 0.
   */
  private static int nextIndex(int i)
  {
    i++;
    if(i >= slotCount)
    {
      i = 0;
    }
    return i;
  }
  
  /**
   * Full when no entry is zero.
   */
  public static boolean isQueueFull()
  {
    for(int i = 0; i < queueCounts.length; i++)
    {
      if(queueCounts[i] == 0)
      {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Scans the draw list from its end for a person whose bounds contain the touch. The event person
   * in slot 2 starts a pursuit and moves the camera; the waiting vehicle pays out the ring.
   * Returns the handled person, or null.
   */
  private static Person findTouchedPerson(int x, int y)
  {
    if(!Game.inputEnabled() && !Game.touchEnabled())
    {
      return null;
    }
    Tile Target = null;
    for(int index = Game.drawCount - 1; index >= 0; index--)
    {
      if(Game.drawables[index] == null || ((Entity)Game.drawables[index]).entityType != 1)
      {
        continue;
      }
      Person touchedPerson;
      
      // The event person responds only while no reward anchor is set and overlayMode is 0.
      if((touchedPerson = (Person)Game.drawables[index]) == persons[2] && Level.rewardAnchor == null && 0 == Tile.game.overlayMode)
      {        
        // bounds entries 0 to 3 are passed as minX, minY, maxX and maxY.
        if(inRange(x, y, Game.drawables[index].bounds[0], Game.drawables[index].bounds[1], Game.drawables[index].bounds[2], Game.drawables[index].bounds[3]))
        {          
          switch(personType)
          {
          case 3:
            Game.playTone(11);
            Target = Tile.game.tiles[Level.starCandidates[selectedIndex]];
            break;
            
          case 4:
            Game.playTone(12);
            Target = Tile.game.tiles[Level.activeSite];
            break;
            
          case 5:
            Target = Tile.game.tiles[Level.activeSite];
            Game.playTone(12);
            break;
            
          case 6:
            Target = Tile.game.tiles[Level.activeSite];
            Game.playTone(12);
            break;
          }
          lastPursuitTime = nowTime;
          reactionPending = true;
          if(0 == Tile.game.overlayMode)
          {
            // The offsets combine to 14 left of and 130 above the target tile.
            Game.centerOn(Target.posX - 64 + 50, Target.posY - 80 - 50);
          }
          return touchedPerson;
        }
      } 
      
      else if(touchedPerson.isVehicle && waitingAtDoor && 0 == Tile.game.overlayMode)
      {
        if(inRange(x, y, Game.drawables[index].bounds[0], Game.drawables[index].bounds[1], Game.drawables[index].bounds[2], Game.drawables[index].bounds[3]))
        {
          if(!Game.tutorialActive)
          {
            // Runs slotCount times, each paying the head entry into Game.rating up to
            // Game.ratingCap. With rating 50, cap 100 and queue [20, 20, 0] at head 0, rating goes
            // to 70 then 90, the zero entry adds nothing and head wraps to 0. With rating 90 and
            // head entry 20, 10 is paid, 10 stays queued and later passes pay 0.
            if(Game.rating < Game.ratingCap)
            {       
              for(int i = 0; i < slotCount; i++)
              {
                Game.playTone(6);
                int total;
                if((total = Game.rating + queueCounts[queueHead]) <= Game.ratingCap)
                {
                  Game.rating = Game.rating + queueCounts[queueHead];
                  persons[activeSlot].scoreGain += queueCounts[queueHead];
                  queueCounts[queueHead] = 0;
                  queueHead = nextIndex(queueHead);
                  persons[activeSlot].sprite.setFrame(16, 1);
                } else
                {
                  // Only the part of the head entry that fits under ratingCap is paid out. The
                  // remainder stays at the queue head, so the next touch pays it first.
                  int overflow = total - Game.ratingCap;
                  Game.rating = (Game.rating + queueCounts[queueHead]) - overflow;
                  persons[activeSlot].scoreGain += queueCounts[queueHead] - overflow;
                  queueCounts[queueHead] = overflow;
                  persons[activeSlot].sprite.setFrame(16, 1);
                }
              }
              
              // Heading 4 sends the paid vehicle away and lets trySpawn(2) replace it.
              persons[activeSlot].setDirection(4);
              hasStarted = 0;
              // The door keeps waiting while the head entry still holds a remainder.
              if(queueCounts[queueHead] == 0)
              {
                hasPending = false;
                waitingAtDoor = false;
                Hud.setField(1, 28, 18, 0);
              }
              // The threshold is the running sum of Scores.levelThresholds up to the current
              // level: entries 100 and 150 at level 1 give 250.
              int threshold = 0;
              for(int i = 0; i <= Game.playerLevel; i++)
              {
                threshold += Scores.levelThresholds[i];
              }
              // Only one of level-up, the 200 step and the 80 step happens per payout, checked in
              // this order.
              if(Game.rating >= threshold)
              {           
                Inventory.statCounts[45]++;
                Game.achievementCount++;
                Game.playerLevel++;
                Game.recordMilestone(41, true);
                Game.playTone(7);
                if(Game.playerLevel == 1)
                  Game.firstLevelUp = true;
                else
                  Game.firstLevelUp = false;
              } 
              
              else if(Game.rating >= 200 && !Tile.isBitSet(Game.flags, 4))
              { 
                Inventory.setRow(4, false, 0);
                Game.flags |= 16;
              } 
              else if(Game.rating >= 80)
              {
                // Starts tutorial state 71 with timers and drawing reset; the active row comes
                // from Game.rowTable for that state.
                if(!Tile.isBitSet(Game.flags, 1)) {
                	Hud.redraw = false;
                  Game.tutorialActive = true;
                  Game.stateCode = 71;
                  Game.resetTimers();
                  Game.resetDraw();
                  Game.activeRow = Game.rowTable[Game.stateCode];
                  Game.flags |= 2;
                }
              }
              
              Game.dirtyHud = true;
            } 
            
            else
            { 
              // At the cap nothing is paid; the queued total is summed for the message and the
              // vehicle keeps waiting.
              totalQueued = 0;
              for(int k = 0; k < slotCount; k++)
              {
                totalQueued += queueCounts[k];
              }
              
              Game.playTone(17);
              Hud.messageTitle = Game.getString(7379);
              String s;
              Hud.showMessage(s = Game.getString(7300));
              Hud.messageClosable = false;
              endStage = 1;
            }
          } 
          
          else if(Game.tutorialActive)
          {
            // In the tutorial only item 24 pays, a flat 15, and sends the vehicle away.
            if(24 == Game.selectedItem())
            {
              Game.playTone(6);
              Game.consumeItem(24);
              hasPending = false;
              waitingAtDoor = false;
              Game.rating += 15;
              persons[activeSlot].scoreGain = 15;
              persons[activeSlot].sprite.setFrame(16, 1);
              persons[activeSlot].setDirection(4);
            }
          } 
          else
          {
            hasPending = false;
            waitingAtDoor = false;
            persons[activeSlot].sprite.setFrame(16, 1);
          }
          return touchedPerson;
        }
      }
    }
    return null;
  }

  /**
   * Inclusive on all four edges: with bounds 10 to 20, x 20 is inside and 21 is not.
   */
  private static boolean inRange(int x, int y, int minX, int minY, int maxX, int maxY)
  {
    if(x < minX)
    {
      return false;
    }
    if(x > maxX)
    {
      return false;
    }
    if(y < minY)
    {
      return false;
    }
    if(y > maxY)
    {
      return false;
    }
    return true;
  }

  /**
   * Starts an event: spawns its person, marks the event active and sets a limit of 120, or 180 for
   * type 3, which also picks the star site. Persons that are neither mobile nor the vehicle go to
   * state 0, and trySpawn does not re-place them while the event runs.
   */
  static void startRound(int type)
  {
    int i = 120;
    
    Hud.setField(1, 25, 18, 1);
    
    trySpawn(type);
    Game.eventActive = true;
    
    if(type == 3)
    {
      int count = 0;      
      // A candidate counts when its tile is enabled and its flag in Game.unlockFlags[4] is 1; with
      // exactly one candidate the draw is skipped.
      for(int j = 0; j < eligibleSites.length; j++)
      {
        if(Tile.game.tiles[Level.starCandidates[j]].enabled && Game.unlockFlags[4][j] == 1)
        {
          eligibleSites[count] = j;
          count++;
        }
      }
      int space = count != 1 ? eligibleSites[Rng.nextInt(0, count)] : eligibleSites[0];
      selectedIndex = space;
      i = 180;
    }
    setTimers(i);
    if(Game.eventAlerts)
    {
      Game.playTone(1);
    } 
    
    if(Game.eventActive)
    {
      for(int l = 0; l < 3; l++)
      {
        if(persons[l] == null || persons[l].isMobile || persons[l].isVehicle)
        {
          continue;
        }
        persons[l].state = 0;
      }
    }
  }
  
  /**
   * Closes the event: empties slot 2, schedules the next event 480 ahead, restores event site
   * tiles and clears event state. Success grants rewards scaled by Game.cityLevel and logs the
   * event; failure deducts a penalty from Game.rating. personType is read before it is cleared to
   * -1 at the end.
   */
  private static void endRound(boolean findStar)
  {
    int i = 0;
    persons[2] = null;

    Hud.setField(1, 25, 18, 0);
    setTimers(480);

    // Tile states 20 to 24 mark sites changed for the event; each reverts to its previousState.
    for (int i4 = 0; i4 < Level.eventSites.length; i4++) {
        int k2 = Level.eventSites[i4];
        Tile Target;
        int tiletype = (Target = Tile.game.tiles[k2]).tileState;
        if(tiletype == 24 || tiletype == 20||tiletype == 21||tiletype == 22 ||tiletype == 23) {
        	// setTileState clears a resting house's order, so it is kept
        	int order = Target.pendingAction;
        	Target.setTileState(Target.previousState);
        	Target.pendingAction = order;
        }
     }
    
    Game.eventActive = false;
    decoy = null;
    target = null;
    if(Game.forceEvent)
    {
      Game.forceEvent = false;
    }
    if(findStar)
    {
      Game.playTone(4);
      if(personType == 3)
      {
        reactionPending = false;
        Game.starFound = true;
        // Type 3 pays 50 plus 10 per city level, so city level 3 gives 80 coins.
        i = 50 + Game.cityLevel * 10;
        int starItem;
        // The item id splits into a group and a slot: id 40 gives group 40 / 9 = 4 and slot 40 % 9
        // = 4.
        int itemSlot = (starItem = Rng.nextInt(39, 42)) % 9;
        Inventory.statCounts[starItem]++;
        Game.achievementCount++;
        Game.awardItem(starItem / 9, itemSlot, Level.rewardAnchor);
        Game.awardCoins(i, Level.rewardAnchor);
        if(Game.stage == 2)
        {
          Hud.messageTitle = Game.getString(7379);
          Hud.showPromptId(1, 6185);
        }
      } 
      else if(personType == 4 || personType == 6 || personType == 5)
      {
        // Types 4 to 6 pay 30 plus 5 per city level, so level 2 gives 40.
        i = 30 + Game.cityLevel * 5;
        Game.awardCoins(i, Level.rewardAnchor);
        reactionPending = false;
      }
      Inventory.eventStats[2][0]++;
      // The log row carries the event code from modeStep and the reward in i.
      Game.logEvents(new int[][]{{modeStep, 3, i, 0, 0, 0, 0}});
    }
    else 
    {
      // On a failed round the penalty is 2 plus one thousandth of the coins, truncated: 5000 coins
      // gives 2 + 5 = 7. The check below clamps to zero once the balance is negative after the
      // subtraction.
      i = (int)(2.0D + 0.10000000000000001D * (double)Game.rating / 100D);
      if((Game.rating -= i) < 0)
      {
        Game.rating = 0;
      }
      if(Game.stage == 2 && personType == 3)
      {
        Game.starFound = false;
        Hud.messageTitle = Game.getString(7379);
        Hud.showPromptId(1, 6186);
      }
      Game.dirtyHud = true;
      Game.playTone(2);
      
    }
    reactionPending = false;
    personType = -1;
    Level.rewardAnchor = null;
    Level.activeSite = -1;
  }

  /**
   * Sets the deadline t * 1000 plus 1000 beyond the current game time: at gameTime 60000, t = 120
   * gives timeoutAt 181000.
   */
  private static void setTimers(int t)
  {
    lastTime = Game.gameTime;
    nowTime = (int)Game.gameTime;
    timeoutAt = (int)((t * 1000) + 1000 + lastTime);
  }

}
