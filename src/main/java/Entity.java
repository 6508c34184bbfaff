/**
 * Base for drawable game objects. Each one holds a world position and draws either through its
 * sprite or through a Font, using layer as the frame index. computeBounds turns the current
 * frame's rectangle into a screen-space box in bounds. checkVisible uses that box to set
 * visibility, and isSelectable reads visibility. When Game.dirtyTracking is on, setState calls
 * redraw so that Game invalidates the frame. The static helpers subtract the camera before
 * drawing.
 */
public class Entity {
    int layer;
    // 1 for a Person, so the touch search can pick people out of the draw list.
    int entityType;
    int frame;
    int posX;
    int posY;
    int screenKey;
    int velocityX;
    int velocityY;
    Sprite sprite;
    Font renderer;
    int visibility = 0;
    int[] bounds = new int[4];

    protected int state;
    boolean  boundsComputed;

    final void setPosition(int posX, int posY)
    {
         this.posX = posX;
         this.posY = posY;
    }

    protected final void moveSprite(Sprite target, int x, int y)
    {
        if(target == null)
            return;
        // World coordinates become screen coordinates for the sprite. posX and posY stay in world
        // space and follow only when the target is this entity's own sprite.
        int screenX = x - Game.cameraX;
        int screenY = y - Game.cameraY;
        target.x = screenX;
        target.y = screenY;
        if(target == sprite)
        {
        	this.posX = x;
            this.posY = y;            
        }
    }

    /**
     * Only an entity that is on screen can be touched.
     */
    boolean isSelectable()
    {
        return visibility == 1;
    }

    void update() {	}
    void move() {}

    /**
     * Packs the row above the column, so posY 3 and posX 5 give 3*1024+5 = 3077. The key keeps
     * that order only while posX stays within 0..1023.
     */
    void computeKey()   {        screenKey = (posY << 10) + posX;    }

    boolean checkVisible()
    {
        // After this call, bounds holds left, top, right and bottom in screen pixels.
        computeBounds();
        // 1: within the screen margins, 2: outside them
        if(bounds == null)
        {
            visibility = 0;
        } else	  
        if(bounds[0] <= 178 && bounds[2] >= -50 && bounds[1] <= 210 && bounds[3] >= -50 || bounds[2] < -50 && bounds[2] - bounds[0] > 50 && bounds[2] > -(bounds[2] - bounds[0] + 50))
        {
            // The box overlaps the screen extended by a 50-pixel margin: left at most 178, right
            // at least -50, top at most 210 and bottom at least -50. For example, {-40,0,10,20}
            // gives 1.
            visibility = 1;
        } else
        {
            visibility = 2;
        }
        if(visibility == 1)
            return true;
        else
            return false;
    }

    void computeBounds()
    {
        // Later calls return at once, so bounds keeps its first result, including the camera
        // offset from that moment.
        if(boundsComputed)
            return;
        boundsComputed = true;
        if(sprite == null && renderer != null)
        {
            Font renderer = this.renderer;
            int bounds[] = this.bounds;
            int layer = this.layer;
            int rendererValue = this.renderer.defaultFlags;
            int index = layer;
            int carr[] = bounds;
            // With no sprite, the frame is layer, drawn with the font's defaultFlags.
            renderer.getFrameRect(bounds, index, 0, 0, rendererValue, false, false);
        } else
        if(sprite != null)
        {
            Font spriteRenderer = sprite.font;
            int index;
            // A row of -1 falls back to animation 0.
            if((index = sprite.row) == -1)
                index = 0;
            int frame = sprite.col;
            spriteRenderer.getAnimFrameRect(bounds, index, frame, 0, 0, 0);
        }
        // The font gives a rectangle relative to the entity's origin, and this shifts it to the
        // screen. For example, a left edge of -8 with posX 100 and cameraX 40 becomes 52.
        bounds[0] = bounds[0] + posX - Game.cameraX;
        bounds[1] = bounds[1] + posY - Game.cameraY;
        bounds[2] = bounds[2] + posX - Game.cameraX;
        bounds[3] = bounds[3] + posY - Game.cameraY;
    }

    public void draw()
    {
        drawSprite(renderer, layer, posX, posY);
    }

    public final void setState(int state)
    {
        // Only a real change of state can trigger a redraw.
        if(Game.dirtyTracking && state != this.state)
            switch(this.state)
            {
            default:
                break;

            // Leaving state 1 or 2 always invalidates the current frame.
            case 1: // '\001'
            case 2: // '\002'
                redraw();
                break;

            // From 3 or 4, a redraw happens only when moving into 1 or 2. Other transitions redraw
            // nothing.
            case 3: // '\003'
            case 4: // '\004'
                if(state == 1 || state == 2)
                    redraw();
                break;
            }
        this.state = state;
    }

    public void redraw()
    {
        if(sprite == null)
        {
            Game.invalidate(renderer, layer);
            return;
        } else
        {
            // A sprite's current frame is invalidated. Otherwise the renderer frame at index layer
            // is invalidated.
            Game.invalidate(sprite.font, sprite.getFrame());
            return;
        }
    }

    protected static void drawAt(Font font, int index, int x, int y)
    {
        drawAtWithOffset(font, index, x, y, 0);
    }

    protected static void drawAtWithOffset(Font font, int index, int x, int y, int offset)
    {
        if(font == null)
        {
            return;
        } else
        {
            int screenX = x - Game.cameraX;
            int screenY = y - Game.cameraY;
            font.drawFrame(Rng.graphics, index, screenX, screenY, 0);
            return;
        }
    }

    protected static void drawSprite(Font font, int index, int x, int y)
    {
        // Unlike drawAtWithOffset, this passes world coordinates to Sprite.drawFrame unchanged.
        Sprite.drawFrame(0, font, index, x, y, 0);
    }
}

/*******************************************************************************
* End
*******************************************************************************/
