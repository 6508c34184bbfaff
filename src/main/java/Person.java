public final class Person extends Entity
{

  // bit set of special event kinds already used in the current cycle
  private static int usedEventMask = 0;
  
  static int activeSlot = 0;
  
  static int slotCount = 3;
  
  private static int[] directionOrder = {
    1, 3, 4, 2
  };
  
  static Person target;
  static Person decoy;
  
  static int patrolIndex = -1;
  
  static int personType = -1;
  
  static int selectedIndex = -1;
  
  static int randomIndex = -1;
  
  private static int[] eligibleSites = new int[6];
  
  static Person[] persons;
  
  private static int spawnCursor = 0;
  
  private static long lastSpawnTime = 0L;
  
  private static int slotLimit;
  
  // positions and velocities are fixed point with 8 fractional bits
  private int posX;
  
  private int posY;
  
  private int velX;
  
  private int velY;
  
  private int state;
  
  private int speed;
  
  private int halfSpeed;
  
  private int scoreGain = -1;
  
  private boolean isActive = false;
  
  boolean isMobile = false;
  
  boolean isVehicle = false;
  
  private static boolean chasing = false;
  
  private static boolean onPatrol = false;
  
  
  private static boolean pendingTarget = false;
  
  static boolean reactionPending = false;
  
  int stepCounter;
  
  Tile mapSiteCluster;
  
  boolean turnPending = false;
  
  static int queueHead = 0;
  
  private static boolean hasPending = false;
  
  static boolean waitingAtDoor = false;
  
  static int[] queueCounts = new int[slotCount];
  
  static int endStage = 0;
  
  static int hasStarted = 0;
  
  static long lastTime;
  
  static long nowTime;
  
  static long timeoutAt;
  
  static boolean quickTurn = false;
  
  static long lastPursuitTime = -1L;
  
  static int modeStep = 0;
  
  private static boolean spawnFlag = false;
  
  public static int totalQueued = 0;
  

  public static void initRound()
  {
    spawnCursor = 0;
    lastSpawnTime = 0L;
    persons = new Person[3];
    if(Game.sessionMode == 1)
    {
      hasStarted = 1;
      Person c = new Person(2, 0);
      persons[activeSlot] = c;
      hasPending = true;
      waitingAtDoor = true;
      persons[activeSlot].placeAtStart();
      Hud.setIndicator(1, 28, 18, 1);
    }
  }

  
  private static void enqueueRequest()
  {
    int head;
    // This finds the first empty entry at or after queueHead, wrapping around. It never ends if
    // every entry is non-zero, so callers rely on the queue having room.
    for(head = queueHead; queueCounts[head] != 0; head = nextIndex(head)) {}
    queueCounts[head] = Inventory.prices[1];
    hasPending = true;
  }
  
  private static Person spawnPerson(int type)
  {
    enqueueRequest();
    Person person1P = new Person(type, 0);
    Person person = person1P;
    persons[activeSlot] = person;
    return person;
  }

  public static void reset()
  {
    // Slot 0 is the only walker slot. Slot 1 is the vehicle's slot and slot 2 is reserved for the
    // special event person.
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
    
    // Sprites are reloaded only when the randomly chosen spawnFlag differs from the previous
    // round.
    spawnFlag = Rng.nextInt(0, 2) == 0;
    if(newspawnFlag != spawnFlag)
    {
      loadPersonSprites();
    }
    // In session mode 1, the coin queue survives a reset, so pending deliveries are kept.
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

  private Person(int type, int extra)
  {
    super.entityType = 1;
    setPosition(0, 0);
    posX = 0;
    posY = 0;
    
    int i = 0;
    switch(type)
    {
    case 1:
      i = 174;
      speed = 160;
      // The vertical speed is half the horizontal speed, matching the 2:1 slope of the diagonal
      // moves. For example, 160 gives 80, or 0.3125 pixels per frame in 8-bit fixed point.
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
    lastSpawnTime = Game.currentTimeMs;
    layer = 3;
  }

  final void drawScoreGain()
  {
    if(Game.gameState == 25 && !Hud.overlayVisible)
    {
      sprite.draw();
      if(scoreGain > 0)
      {
        int frame = sprite.animation.frameIndex(sprite.animationId, 0);
        int width = sprite.animation.frameWidth(frame);
        int drawX = x - Game.cameraX - (width >> 1);
        int drawY = y - Game.cameraY;
        Game.fonts[0].drawString(Rng.graphics, (new StringBuffer()).append("+").append(scoreGain).toString(), drawX, drawY, 0);
      }
      return;
    } else
    if((Game.gameState == 25 || Game.scriptActive) && !Hud.overlayVisible) 
    {
      sprite.draw();
    }
  }

  
  final void updatePerson()
  { 
    if(isVehicle) 
    {
      // The vehicle moves until x reaches 305 and then waits while requests are pending. It leaves
      // only once the active person's animation has finished.
      if(x < 305)
      {
        posX += velX;
        posY += velY;
        waitingAtDoor = false;
      }
      else if(hasPending)
      {
        waitingAtDoor = true;
      }
      else if(persons[activeSlot].sprite.isFinished())
      {
        persons[activeSlot].scoreGain = 0;
        posX += velX;
        posY += velY;
      }
    }
    if(!isVehicle) 
    {
      posX += velX;
      posY += velY;
    }
    if(state == 0)
      return;
    
    // Fixed point is converted back to whole pixels here: posX 25600 becomes x = 100.
    setPosition(posX >> 8, posY >> 8);
    
    // A person that leaves the world bounds gets state 0. That stops updates and makes it
    // unselectable, and trySpawn can reuse the slot.
    if(x >= 0 && x <= Game.worldWidth && y >= 0 && y <= Game.worldHeight)
    {
      if(sprite != null)
      {
        sprite.update(Rng.frameDelta);
        attachSprite(sprite, x, y);
      }
      
      if(isMobile)
      {
        Person p = this;
        p.stepCounter += 1;
        
        Tile currentTile;
        if((currentTile = Game.map.tileAt(p.x, p.y)) == null)
        {
          p.state = 0;
          return;
        }
        
        int baseFrame = 0;
        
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
            // The four animations starting at baseFrame are the chase set. Subtracting 4 moves
            // from the matching walk animation, which setDirection places 4 higher, into the chase
            // set.
            if(p.sprite.animationId != baseFrame && p.sprite.animationId != baseFrame + 1 && p.sprite.animationId != baseFrame + 2 && p.sprite.animationId != baseFrame + 3)
            {
              reactionPending = true;
              p.sprite.setAnimation(p.sprite.animationId - 4, -1);
            }
            pendingTarget = false;
          }
        }
        
        
        // Entering a new tile resets the step count and allows a new turn. On patrol it also
        // advances along Level.patrolRoute.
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
        // This decides whether the walker turns at the current tile. With quickTurn it turns at
        // once if no turn is pending. Without quickTurn it waits 20 frames on the same tile.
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
              // Reaching the last route entry stops the walker (direction 5 sets zero velocity)
              // and ends the round as a success.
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
            if(currentTile != null && currentTile.category == 200)
            {
              if(!Tile.hasFlag(currentTile.flags, 26))
              {
                if(Tile.hasFlag(currentTile.flags, 27))
                {
                  // At each junction flag, the walker turns back if it was moving in the matching
                  // direction. Otherwise it takes a side branch with a chance of 1 in 3
                  // (Rng.nextInt(0, 3) == 0).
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
                else if(Tile.hasFlag(currentTile.flags, 28))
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
                else if(Tile.hasFlag(currentTile.flags, 29))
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
                else if(Tile.hasFlag(currentTile.flags, 30))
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
                
                else if(Tile.hasFlag(currentTile.flags, 22))
                {
                  if(p.state == 3)
                  {
                    p.setDirection(1);
                  }
                  else if(p.state == 4)
                  {
                    p.setDirection(2);
                  }
                
                }
                else if(Tile.hasFlag(currentTile.flags, 25))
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
                else if(Tile.hasFlag(currentTile.flags, 24))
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
                else if(Tile.hasFlag(currentTile.flags, 23))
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
                else if(Tile.hasFlag(currentTile.flags, 31))
                {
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
            p.isActive = false;
            p.mapSiteCluster = null;
          }
          return;
        }
        return;
      }
      else if(!isVehicle)
      {
        if(Game.map.pathValue(0, x, y) == 1)
        {
          isActive = true;
          // This probes eight frames ahead: the velocity shifted left by 3 is multiplied by 8,
          // then shifted right by 8 to drop the fixed point fraction.
          int xP = posX + (velX << 3) >> 8;
          int yP = posY + (velY << 3) >> 8;
          if(Game.map.pathValue(0, xP, yP) == 1)
            return;
          // blocked ahead: try the four directions starting at a random one
          int offset = Rng.nextInt(0, 4);
          for(int attempt = 0; attempt < 4; attempt++)
          {
            // Starting from a random offset means that blocked walkers do not all prefer the same
            // turn. directionOrder is 1, 3, 4, 2, so an offset of 2 tries 4, 2, 1, 3.
            int direction = directionOrder[(attempt + offset) % 4];
            int probe = 0;
            // Each direction is checked against a different path layer index: direction 1 uses
            // layer 3, 2 uses 1, 3 uses 2 and 4 uses 4.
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
            if(Game.map.pathValue(probe, x, y) == 1)
            {
              setDirection(direction);
              return;
            }
          }
          return;
        }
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
   * Setting the same direction again does nothing, so the step counter and the pending turn are
   * not reset on every frame.
   */
  private void setDirection(int p)
  {
    if(state == p)
      return;
    state = p;
    stepCounter = 0;
    turnPending = true;
    int l = 0;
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
    else if(chasing || decoy != null)    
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
    // Directions 1 to 4 are the diagonal moves, with the vertical speed at half the horizontal
    // speed. Animations l to l+3 follow the same order. Only direction 1 falls through to the
    // shared setAnimation below, and only vehicles play it once.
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
      sprite.setAnimation(l + 1, -1);
      return;
      
    case 3:
      velX = speed;
      velY = halfSpeed;
      sprite.setAnimation(l + 2, -1);
      return;
      
    case 4:
      velX = -speed;
      velY = halfSpeed;
      if(!isVehicle)
      {
        sprite.setAnimation(l + 3, -1);
      }
      return;
      
    case 5:
      velX = 0;
      velY = 0;
      return;
      
    case 0:
      return;
    }
    
    if(isVehicle)
    {
      sprite.setAnimation(l, 1);
      return;
    }
    else
    {
      sprite.setAnimation(l, -1);
      return;
    }
  }

  private void placeAtStart()
  {
    if(isMobile)
    {
      isActive = true;
     
      if(personType == 6 || personType == 4 || personType == 5 || personType == 3)
      {
        Tile tile = null;
        Tile target = null;
        
        if(personType == 6)
        {
          int link = Game.map.tiles[Level.activeSite].typeSixLink;
          target = Game.map.tiles[Level.typeSixTargets[link]];
        }
        else if(personType == 5)
        {
          int link = Game.map.tiles[Level.activeSite].typeFiveLink;
          target = Game.map.tiles[Level.typeFiveTargets[link]];
        }
        else if(personType == 4)
        {
          int link = Game.map.tiles[Level.activeSite].typeFourLink;
          target = Game.map.tiles[Level.typeFourTargets[link]];
        }
        else if(personType == 3)
        {
          target = Game.map.tiles[Level.typeThreeSite];
        }
        // This starts at the target tile and places the person on the first neighbour found,
        // trying directions 1, 2, 12 and 15 in that order. If none is found, tile stays null.
        int index = Game.map.cellAt(target.x, target.y);
        if(Game.map.hasNeighbor(index, 1, false))
        {        
          tile = Game.map.findTile(Level.neighborCell(index, 1), 3);
        }
        else if(Game.map.hasNeighbor(index, 2, false))
        {
          tile = Game.map.findTile(Level.neighborCell(index, 2), 0);
        }
        else if(Game.map.hasNeighbor(index, 12, false))
        {
          tile = Game.map.findTile(Level.neighborCell(index, 12), 2);
        }
        else if(Game.map.hasNeighbor(index, 15, false))
        {
          tile = Game.map.findTile(Level.neighborCell(index, 15), 6);
        } 
        
        if(Tile.hasFlag(tile.flags, 16))
        {
          setPosition(tile.x, tile.y + 6);
          posX = x << 8;
          posY = y << 8;
          setDirection(1);
        }
        else 
        {
          setPosition(tile.x + 12 + 10, tile.y);
          posX = x << 8;
          posY = y << 8;
          setDirection(3);
        }
        Game.centerCamera(target.x - 64, target.y - 120);
        return;
      }
      
      if(Game.map != null)
      {
        Tile atile[];
        if((atile = Game.map.tiles) != null)
        {
          for(int k = 0; k < atile.length; k++)
          {
            if(atile[k] == null || atile[k].category != 200 || !Tile.hasFlag(atile[k].flags, 16))
              continue;
            setPosition(atile[k].x + 12 + 10, atile[k].y);
            posX = x << 8;
            posY = y << 8;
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
        setPosition(264, 760);
        posX = x << 8;
        posY = y << 8;
        setDirection(1);
        return;
      }
      setPosition(Game.cameraX + 64, Game.cameraY + 80);
      posX = x << 8;
      posY = y << 8;
      setDirection(3);
      return;
    }
  }

  public static void updateAll()
  {

    if(Game.stage > 1 || Game.forceEvent)
    {
      if(Game.stage >= 2 && !Game.scriptActive)
      {
        nowTime = (int)Game.gameTime;
        
        if(nowTime > timeoutAt)
        {
          if(Game.eventActive)
          {
            endRound(false);
          }
          else if(1 == Game.map.overlayMode)
          {
            setTimers(480);
          }
          else
          {
            Game.map.resetEvents();
            int candidates[] = new int[4];
            int i = 0;
            
            // Once all four event kinds have been used, the mask is cleared so that every kind can
            // be picked again.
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
            // Event kind 2 (person type 6) is skipped until progress flag 1 is set. When it is
            // skipped, no round starts and the timer is not reset, so the next call picks again.
            if(Hud.hasFlag(Game.progressFlags, 1) || SpecCharacter != 2)
            {
              int siteCount = 0;
              for(int k = 0; k < Level.eventSites.length; k++)
              {
                if(Level.eventSites[k] != 0)
                {
                  siteCount++;
                }
              }
              randomIndex = Rng.nextInt(0, siteCount);
              
              switch(SpecCharacter)
              {
              case 0:
                personType = 3;
                modeStep = 1;
                break;
              case 1:
                personType = 5;
                Game.map.tiles[Level.eventSites[randomIndex]].setEventType(22);
                modeStep = 2;
                Level.activeSite = Level.eventSites[randomIndex];
                break;
              case 2:
                personType = 6;
                Game.map.tiles[Level.eventSites[randomIndex]].setEventType(20);
                modeStep = 3;
                Level.activeSite = Level.eventSites[randomIndex];
                break;
              default:
                personType = 4;
                Game.map.tiles[Level.eventSites[randomIndex]].setEventType(21);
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
    
    // chasing and onPatrol are set only around each person's own update. They are cleared straight
    // after, so the flags never carry over to the next person.
    for(int i = 0; i < 3; i++)
    {
      if(persons[i] != null)
      {
        // A chased walker is sped up to 250 with a vertical speed of 125. This takes effect on its
        // next setDirection.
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
    
    if(persons[activeSlot] != null)
    {
      persons[activeSlot].updatePerson();
      if(persons[activeSlot].x < 0)
      {
        persons[activeSlot] = null;
      }
      else if(waitingAtDoor && persons[activeSlot].sprite.isFinished())
      {
        if((!Game.scriptActive || Game.scriptActive && Game.scriptStep >= 66) && hasStarted == 1)
        {
          Game.triggerEffect(3);
        }
        persons[activeSlot].scoreGain = 0;
        persons[activeSlot].sprite.setAnimation(17, -1);
      }
    }
    // If nothing has spawned for 30 seconds, a type 1 person is attempted. trySpawn updates
    // lastSpawnTime even when it fails.
    if(Game.currentTimeMs - lastSpawnTime > 30000L)
    {
      trySpawn(1);
    }
  }
  
  public static boolean trySpawn(int type)
  {
    if(type == 2)
    {
      if(persons[activeSlot] == null)
      {      
        spawnPerson(type).placeAtStart();
        lastSpawnTime = Game.currentTimeMs;
        Hud.setIndicator(1, 28, 18, 1);
      }
      
      else if(persons[activeSlot] != null && persons[activeSlot].state == 4)
      {
        persons[activeSlot] = null;
        spawnPerson(type).placeAtStart();
        lastSpawnTime = Game.currentTimeMs;
        Hud.setIndicator(1, 28, 18, 1);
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
      lastSpawnTime = Game.currentTimeMs;
      return true;
    }
    
    else
    {
      if(!Game.eventActive)
      { 
        // This loop variable shadows the static activeSlot. The static field is reached as
        // Person.activeSlot.
        for(int activeSlot = 0; activeSlot < slotLimit; activeSlot++)
        {
          if(persons[activeSlot] == null)
          {
            Person n = new Person(type, 0);
            // spawnCursor steps past the vehicle's slot so that a walker never overwrites it. It
            // indexes persons separately from the free slot that was found.
            if(spawnCursor == Person.activeSlot)
            {
              spawnCursor++;
            }
            persons[spawnCursor] = n;
            spawnCursor++;
            n.placeAtStart();
            lastSpawnTime = Game.currentTimeMs;
            return true;
          }
          else if(persons[activeSlot].state == 0)
          {
            persons[activeSlot].placeAtStart();
            lastSpawnTime = Game.currentTimeMs;
            return true;
          }
        }
        lastSpawnTime = Game.currentTimeMs;
      }
      return false;
    }
  }
  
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
      // During an event, touching the vehicle does not change target. Touching empty space
      // recentres the camera on slot 2.
      if((selected = findTouchedPerson(x, y)) == null || !selected.isVehicle)
      {
        if(selected != null)
        {
          target = selected;
        } else {
          Game.centerCamera(persons[2].x - 64, persons[2].y - 80);
          target = selected;
          reactionPending = false;
        }
      }
    } else
    {
      target = findTouchedPerson(x, y);
    }
    if(target != null && !target.isVehicle)
    {
      pendingTarget = true;
    }
  }
  
  
  final boolean isSelectable()
  {
    if(state == 0)
    {
      return false;
    }
    return (isActive || isVehicle) && super.isSelectable();
  }
  
  /**
   * Advances a ring index over the slotCount entries of queueCounts, wrapping from the last entry
   * back to 0.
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
      
      // Slot 2 holds the special event person. Touching it only counts when no reward is pending
      // and the map overlay is off.
      if((touchedPerson = (Person)Game.drawables[index]) == persons[2] && Level.rewardAnchor == null && 0 == Game.map.overlayMode)
      {        
        if(inRange(x, y, Game.drawables[index].bounds[0], Game.drawables[index].bounds[1], Game.drawables[index].bounds[2], Game.drawables[index].bounds[3]))
        {          
          switch(personType)
          {
          case 3:
            Game.triggerEffect(11);
            Target = Game.map.tiles[Level.starCandidates[selectedIndex]];
            break;
            
          case 4:
            Game.triggerEffect(12);
            Target = Game.map.tiles[Level.activeSite];
            break;
            
          case 5:
            Target = Game.map.tiles[Level.activeSite];
            Game.triggerEffect(12);
            break;
            
          case 6:
            Target = Game.map.tiles[Level.activeSite];
            Game.triggerEffect(12);
            break;
          }
          lastPursuitTime = nowTime;
          reactionPending = true;
          if(0 == Game.map.overlayMode)
          {
            Game.centerCamera(Target.x - 64 + 50, Target.y - 80 - 50);
          }
          return touchedPerson;
        }
      } 
      
      else if(touchedPerson.isVehicle && waitingAtDoor && 0 == Game.map.overlayMode)
      {
        if(inRange(x, y, Game.drawables[index].bounds[0], Game.drawables[index].bounds[1], Game.drawables[index].bounds[2], Game.drawables[index].bounds[3]))
        {
          if(!Game.scriptActive)
          {
            if(Game.coins < Game.coinCapacity)
            {       
              // This loop runs slotCount times whatever the queue holds. An entry that is already
              // zero adds nothing, but it still plays the effect and advances the head.
              for(int i = 0; i < slotCount; i++)
              {
                Game.triggerEffect(6);
                int total;
                if((total = Game.coins + queueCounts[queueHead]) <= Game.coinCapacity)
                {
                  Game.coins = Game.coins + queueCounts[queueHead];
                  persons[activeSlot].scoreGain += queueCounts[queueHead];
                  queueCounts[queueHead] = 0;
                  queueHead = nextIndex(queueHead);
                  persons[activeSlot].sprite.setAnimation(16, 1);
                } else
                {
                  // Only the part of the head entry that fits under coinCapacity is paid out. The
                  // remainder stays at the queue head, so the next touch pays it first.
                  int overflow = total - Game.coinCapacity;
                  Game.coins = (Game.coins + queueCounts[queueHead]) - overflow;
                  persons[activeSlot].scoreGain = queueCounts[queueHead] - overflow;
                  queueCounts[queueHead] = overflow;
                  persons[activeSlot].sprite.setAnimation(16, 1);
                }
              }
              
              persons[activeSlot].setDirection(4);
              hasStarted = 0;
              if(queueCounts[queueHead] == 0)
              {
                hasPending = false;
                waitingAtDoor = false;
                Hud.setIndicator(1, 28, 18, 0);
              }
              int threshold = 0;
              // The threshold for the next level is the sum of Scores.levelThresholds from 0
              // through playerLevel. For example, entries of 50 and 100 give a threshold of 150 at
              // level 1.
              for(int i = 0; i <= Game.playerLevel; i++)
              {
                threshold += Scores.levelThresholds[i];
              }
              if(Game.coins >= threshold)
              {           
                Inventory.statCounts[45]++;
                Game.achievementCount++;
                Game.playerLevel++;
                Game.recordMilestone(41, true);
                Game.triggerEffect(7);
                if(Game.playerLevel == 1)
                  Game.firstLevelUp = true;
                else
                  Game.firstLevelUp = false;
              } 
              
              else if(Game.coins >= 200 && !Hud.hasFlag(Game.progressFlags, 4))
              { 
                Inventory.unlock(4, false, 0);
                Game.progressFlags |= 16;
              } 
              else if(Game.coins >= 80)
              {
                if(!Hud.hasFlag(Game.progressFlags, 1)) {
                	Hud.promptVisible = false;
                  Game.scriptActive = true;
                  Game.scriptStep = 71;
                  Game.resetScript();
                  Game.beginScript();
                  Game.scriptEntry = Game.scriptEntries[Game.scriptStep];
                  Game.progressFlags |= 2;
                }
              }
              
              Game.hudDirty = true;
            } 
            
            else
            { 
              totalQueued = 0;
              for(int k = 0; k < slotCount; k++)
              {
                totalQueued += queueCounts[k];
              }
              
              Game.triggerEffect(17);
              Hud.messageTitle = Game.getText(7379);
              String s;
              Hud.showMessage(s = Game.getText(7300));
              Hud.messageClosable = false;
              endStage = 1;
            }
          } 
          
          else if(Game.scriptActive)
          {
            if(24 == Game.selectedItem())
            {
              Game.triggerEffect(6);
              Game.consumeItem(24);
              hasPending = false;
              waitingAtDoor = false;
              Game.coins += 15;
              persons[activeSlot].scoreGain = 15;
              persons[activeSlot].sprite.setAnimation(16, 1);
              persons[activeSlot].setDirection(4);
            }
          } 
          else
          {
            hasPending = false;
            waitingAtDoor = false;
            persons[activeSlot].sprite.setAnimation(16, 1);
          }
          return touchedPerson;
        }
      }
    }
    return null;
  }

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

  static void startRound(int type)
  {
    int i = 120;
    
    Hud.setIndicator(1, 25, 18, 1);
    
    trySpawn(type);
    Game.eventActive = true;
    
    if(type == 3)
    {
      int count = 0;      
      for(int j = 0; j < eligibleSites.length; j++)
      {
        if(Game.map.tiles[Level.starCandidates[j]].available && Game.unlockTable[4][j] == 1)
        {
          eligibleSites[count] = j;
          count++;
        }
      }
      // The picked value is an index into Level.starCandidates, not a tile. If no site is
      // eligible, count is 0 and the random pick receives an empty range.
      int space = count != 1 ? eligibleSites[Rng.nextInt(0, count)] : eligibleSites[0];
      selectedIndex = space;
      i = 180;
    }
    setTimers(i);
    if(Game.eventAlerts)
    {
      Game.triggerEffect(1);
    } 
    
    if(Game.eventActive)
    {
      for(int l = 0; l < 3; l++)
      {
        if(persons[l] == null || persons[l].isMobile || persons[l].isVehicle)
        {
          continue;
        }
        // While an event runs, ordinary walkers are frozen by state 0. This leaves only the
        // special person and the vehicle moving.
        persons[l].state = 0;
      }
    }
  }
  
  private static void endRound(boolean findStar)
  {
    int i = 0;
    // Clearing slot 2 first lets the next special event spawn there.
    persons[2] = null;

    Hud.setIndicator(1, 25, 18, 0);
    setTimers(480);

    for (int i4 = 0; i4 < Level.eventSites.length; i4++) {
        int k2 = Level.eventSites[i4];
        Tile Target;
        int tiletype = (Target = Game.map.tiles[k2]).eventType;
        // Only sites that carry an event marker are restored to their base type.
        if(tiletype == 24 || tiletype == 20||tiletype == 21||tiletype == 22 ||tiletype == 23) {
        	Target.setEventType(Target.baseType);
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
      Game.triggerEffect(4);
      if(personType == 3)
      {
        reactionPending = false;
        Game.starFound = true;
        i = 50 + Game.cityLevel * 10;
        int starItem;
        // The star item is drawn from 39 to 41 if the upper bound is exclusive. It is split into a
        // group (divided by 9) and a slot (remainder of 9).
        int itemSlot = (starItem = Rng.nextInt(39, 42)) % 9;
        Inventory.statCounts[starItem]++;
        Game.achievementCount++;
        Game.awardItem(starItem / 9, itemSlot, Level.rewardAnchor);
        Game.awardCoins(i, Level.rewardAnchor);
        if(Game.stage == 2)
        {
          Hud.messageTitle = Game.getText(7379);
          Hud.showDialog(1, 6185);
        }
      } 
      else if(personType == 4 || personType == 6 || personType == 5)
      {
        i = 30 + Game.cityLevel * 5;
        Game.awardCoins(i, Level.rewardAnchor);
        reactionPending = false;
      }
      Inventory.eventStats[2][0]++;
      Game.logEvents(new int[][]{{modeStep, 3, i, 0, 0, 0, 0}});
    }
    else 
    {
      // On a failed round the penalty is 2 plus one thousandth of the coins, truncated: 5000 coins
      // gives 2 + 5 = 7. The check below clamps to zero once the balance minus the penalty would
      // be negative after the subtraction.
      i = (int)(2.0D + 0.10000000000000001D * (double)Game.coins / 100D);
      if((Game.coins -= i) - i < 0)
      {
        Game.coins = 0;
      }
      if(Game.stage == 2 && personType == 3)
      {
        Game.starFound = false;
        Hud.messageTitle = Game.getText(7379);
        Hud.showDialog(1, 6186);
      }
      Game.hudDirty = true;
      Game.triggerEffect(2);
      
    }
    reactionPending = false;
    personType = -1;
    Level.rewardAnchor = null;
    Level.activeSite = -1;
  }

  private static void setTimers(int t)
  {
    lastTime = Game.gameTime;
    nowTime = (int)Game.gameTime;
    // The deadline is t seconds plus one extra second after the current game time, in
    // milliseconds. With t = 480 and a game time of 10000, timeoutAt is 491000.
    timeoutAt = (int)((t * 1000) + 1000 + lastTime);
  }

}
