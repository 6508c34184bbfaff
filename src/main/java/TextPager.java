import javax.microedition.lcdui.Graphics;

public final class TextPager
{

    private static Font renderer = null;
    private int pageCount = 0;
    private int pageSlots[];
    private short pageOffsets[];
    private int firstEmptyPage = -1;// index of the first empty line
    private int totalHeight = 0;// pixel height of all text content combined
    private String lines[];// full text content split by newlines
    private int areaX;// left edge of the visible text area on screen
    private int areaY;// top edge of the visible text area on screen
    private int lineHeight;// pixel height of a single line of text
    private int areaWidth;// pixel width of the text area available for wrapping
    private int areaHeight;  // pixel height of the visible text area (how many pixels can be shown)
    private int visiblePages;// how many lines fit on screen at once
    private int pagesInWindow;// number of line slots kept for drawing
    private int currentSlot;// which memory slot (index) currently holds the main loaded page
    private boolean wrapping;
    private boolean paginated;
    private int lastPage;            
    private int scrollOffset;//scroll offset in pixels

    public TextPager()
    {
    }

    // Splits the text into lines and computes each line's vertical offset
    public final void setText(String text, int startX, int startY, int ignored, int areaWidthPx, int areaHeightPx, Font renderer)
    {
        areaX = startX;
        areaY = startY;
        lineHeight = 20;
        areaWidth = areaWidthPx;
        areaHeight = areaHeightPx;
        TextPager.renderer = renderer;
        wrapping = true;
        paginated = true;
        // One line per newline, and an empty line after the last.
        pageCount = 2;
        for(int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
            pageCount++;
        String source = text;
        String lines[] = new String[pageCount];
        int pageIndex = 0;
        char text_chars[] = source.toCharArray();
        for(int i = 0; i < text_chars.length; i++)
        {
            if(lines[pageIndex] == null)
                lines[pageIndex] = "";
            if(text_chars[i] == '\n')
                pageIndex++;
            else
                lines[pageIndex] = (new StringBuffer()).append(lines[pageIndex]).append(text_chars[i]).toString();
        }

        this.lines = lines;
        // Rows that fit, rounded, plus one: an area 100 px high gives (100+10)/20+1 = 6.
        visiblePages = (areaHeight + lineHeight / 2) / lineHeight +1;
        pagesInWindow = visiblePages;
        resetScroll();
        if(paginated)
        {
            pageSlots = new int[pagesInWindow];
            pageOffsets = new short[lines.length];
            int heightAccum = 0;
            for(int j = 0; j < lines.length; j++)
                if(lines[j] != null)
                {
                    Font font = TextPager.renderer;
                    String s = lines[j];
                    int width = areaWidth;
					// Each line takes 20 px per wrapped row, so lines of 1, 3 and 1 rows start at
					// 0, 20 and 80.
					short rows=font.wrapText(s, width, false)[0];
                    pageOffsets[j] = (short)heightAccum;
                    heightAccum += lineHeight + (rows - 1) * lineHeight;
                } else
                if(firstEmptyPage == -1 && lines[j] == null)
                    firstEmptyPage = j;

            totalHeight = heightAccum;
            for(int k = 0; k < pagesInWindow; k++)
                clearPage(k);

        }
    }

    public final void scroll(int offset)
    {        
        scrollOffset += offset;
        if(scrollOffset < 0)
            if(wrapping)
            {
                if(paginated)
                {
                    for(int i = 0; i < pagesInWindow; i++)
                        clearPage(i);

                }
                // Scrolling above the top wraps to the bottom and clears every slot.
                scrollOffset = totalHeight + areaHeight - 1;
            } else
            {
                scrollOffset = 0;
            }
        else
        if(scrollOffset > totalHeight + areaHeight)
        {
            if(wrapping)
                resetScroll();
            else
                scrollOffset = (pageCount + visiblePages) * lineHeight;
        }
        // Picks the last line whose offset is at or below scrollOffset. Without a match, the last
        // non-empty line is used.
        int pageNeeded = firstEmptyPage - 1;
        for(int i = 0; i < firstEmptyPage - 1; i++)
            if(scrollOffset < pageOffsets[i + 1])
            {
                pageNeeded = i;
                break;
            }

        // Slots form a ring: line n lives in slot n % pagesInWindow.
        currentSlot = pageNeeded % pagesInWindow;
        // Scrolling down loads the newly reached line. Scrolling up reloads the line
        // pagesInWindow-1 earlier into the slot after the current one.
        if(pageNeeded > lastPage)
        {
            if(pageNeeded < pageCount && pageNeeded >= 0)
                assignPage(pageNeeded, currentSlot);
            else
                clearPage(currentSlot);
        } else
        if(pageNeeded < lastPage)
            if(pageNeeded >= pagesInWindow - 1 && pageNeeded <= pageCount + pagesInWindow)
                assignPage(pageNeeded - pagesInWindow + 1, (currentSlot + 1) % pagesInWindow);
            else
                clearPage((currentSlot + 1) % pagesInWindow);
        lastPage = pageNeeded;
    }

    public final void paint(Graphics graphics)
    {
        // Keeps wrapped text inside the area. The clip stays set after paint.
        graphics.setClip(areaX, areaY, areaWidth, areaHeight);
        if(paginated)
        {
            for(int i = 0; i < pagesInWindow; i++)
                if(pageSlots[i] > -1)
                {
                    if(lines[pageSlots[i]] != null)
                    {
                        Font font1 = TextPager.renderer;
                        String s1 = lines[pageSlots[i]];
                        int j = areaWidth;
                        String s=s1;
                        short rows[] = font1.wrapText(s1, j, false);
                        Font font2 = TextPager.renderer;
                        Graphics g = Rng.graphics;
                        String s2 = lines[pageSlots[i]];
                        short rows1[] = rows;
                        // Lines are centred in the area.
                        int xOffset = areaX + areaWidth / 2;
                        // Text starts below the area and rises as scrollOffset grows: with areaY
                        // 40, height 100, offset 20 and scroll 50, y is 110.
                        int yPos = areaY + areaHeight + (pageOffsets[pageSlots[i]] - scrollOffset);
                        String s3=s2;
                        font2.drawWrapped(g, s3, rows1, xOffset, yPos, 0, -1, 1, -1);
                    }
                }

        }
    }

    private void assignPage(int page, int slot)
    {
        clearPage(slot);
        if(paginated)
            pageSlots[slot] = page;
    }

    private void clearPage(int slot)
    {
        if(paginated)
            pageSlots[slot] = -1;
    }

    private void resetScroll()
    {
        currentSlot = 0;
        lastPage = -1;
        scrollOffset = 0;
    }
}

/*******************************************************************************
* End
*******************************************************************************/
