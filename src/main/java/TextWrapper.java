/*
 * Breaks a string into lines that fit a pixel width, records each line's first and last character
 * index, and groups lines into pages of visibleLines. Runs of letters, and of characters at or
 * above '’', are kept on one line when they fit. "/n" in the text forces a line break and "/p"
 * forces a page break. setSize and setText both rebuild the layout, and the paint methods draw
 * from it either one page at a time or from scrollPos.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextWrapper
{
    /**
     * maxLineWidth is the usable width, 4 less than wrapWidth.
     */
    private int maxLineWidth, wrapWidth;
    private String text;
    /**
     * Cursor and width accumulators used only while setText runs.
     */
    private int charPos, charRun, wordWidth, lineWidth;
    public int height;
    public int totalLines;
    private int pageIndex;
    private int boundIndex;
    public int scrollPos;
    public int visibleLines;
    /**
     * lineBounds holds, for each line, its start index and then its inclusive end index. Page p
     * covers lines pageStarts[p] to pageStarts[p + 1] - 1.
     */
    private int[] lineBounds, pageStarts;
    private int pageCount;

    private int textLength, pageLines;

    /**
     * Static, so every instance shares it and each constructor sets it again.
     */
    private static Font font;

    public TextWrapper()
    {
        // System face, plain style, small size.
        font = Font.getFont(0,0,8);
        setSize(176,220);
    }

    public final void clear()
    {
        pageCount = 0;
        text = null;
        pageStarts = null;
        lineBounds = null;
    }

    private void layoutText()
    {
        // Too small a size logs and keeps the previous layout.
        if(wrapWidth < 24 || height < 22)
        {
            System.out.println("TextBox create failed: size too small.");
            return;
        }
        maxLineWidth = wrapWidth-4;
        // Two pixels are reserved; for example, a height of 220 with a 14-pixel font gives 218 /
        // 14 = 15 lines.
        visibleLines = (height-2)/font.getHeight();
        if(text != null) setText(text);
    }

    public final void setSize(int w, int h)
    {
        wrapWidth = w;
        height = h;
        layoutText();
    }

    /**
     * Ends the current line at charPos - 2 * skipCharsBack and starts the next at charPos + 1. It
     * closes a page when it is full.
     */
    private void breakLine(int skipCharsBack)
    {
        pageLines++;
        lineWidth = 0;
        lineBounds[++boundIndex] = (charPos - (skipCharsBack<<1));
        lineBounds[++boundIndex] = (charPos + 1);
        if(pageLines == visibleLines)
        {
            pageCount++;
            // Each page start is the running line total, so pages are contiguous.
            pageStarts[++pageIndex] = (totalLines+=pageLines);
            pageLines = 0;
        }
    }
    public final void setText(String aText)
    {
        text = aText;
        textLength = aText.length();
        // Empty text gives zero lines and pages but still leaves two page slots.
        if(textLength == 0)
        {
            pageStarts = new int[2];
            totalLines = pageCount = scrollPos = 0;
            return;
        }
        // Sized for at most one break per character.
        pageStarts = new int[textLength+1];
        lineBounds = new int[textLength<<1];
        charPos = charRun = wordWidth = lineWidth = pageLines = totalLines = scrollPos = pageIndex = boundIndex = 0;
        pageStarts[pageIndex] = 0;
        lineBounds[boundIndex] = 0;
        pageCount = 0;

        while(charPos < textLength)
        {
            String charStr = text.substring(charPos,charPos+1);
            char testChar = charStr.charAt(0);

            // A word is a run of upper- or lower-case letters or characters whose value is at or
            // above '’'. Anything else is measured one character at a time.
            if(Character.isLowerCase(testChar) || Character.isUpperCase(testChar) || charStr.compareTo("’") >= 0)
            {
                charRun = 1;
                while(charPos+charRun < textLength &&
                   (Character.isLowerCase(text.substring(charPos+charRun,charPos+charRun+1).charAt(0)) ||
                    Character.isUpperCase(text.substring(charPos+charRun,charPos+charRun+1).charAt(0)) ||
                                  text.substring(charPos+charRun,charPos+charRun+1).compareTo("’") >= 0 ))
                    charRun += 1;

                wordWidth = font.substringWidth(text,charPos,charRun);

                if(wordWidth > maxLineWidth) // word wider than a line: wrap it character by character
                {
                    for(int i = 0; i < charRun; i++)
                    {
                        charStr = text.substring(charPos,charPos+1);
                        wordWidth = font.stringWidth(charStr);
                        // Stepping back one lets breakLine end the line before this character and
                        // start the next one at it.
                        if(lineWidth + wordWidth > maxLineWidth) { charPos--; breakLine(0); charPos++; }
                        lineWidth += wordWidth;
                        charPos += 1;
                    }
                }
                else
                {
                    // The word moves whole to a new line. After charPos-- the break ends at the
                    // character before the word and starts at the word, and the new line's width
                    // begins with it.
                    if(lineWidth + wordWidth > maxLineWidth)
                    {
                        charPos--;
                        breakLine(0);
                        charPos += charRun + 1;
                        lineWidth = wordWidth;
                    }
                    else
                    {
                        charPos += charRun;
                        lineWidth += wordWidth;
                    }
                }
            }
            else if(charStr.equals("/"))
            {
                if((charPos += 1) < textLength)
                {
                    charStr = text.substring(charPos, charPos+1);
                    if(charStr.equals("n"))
                    {
                        // A marker that ends the text breaks out with charPos on the slash, so the
                        // last line ends before it.
                        if(charPos== textLength-1)
                        {
                            charPos--;
                            break;
                        }
                        // For "ab/ncd", charPos is on 'n' at 3, so the line ends at 3 - 2 = 1
                        // ('b') and the next starts at 4 ('c').
                        breakLine(1);
                    }
                    else if(charStr.equals("p"))
                    {
                        if(charPos == textLength - 1)
                        {
                            charPos--;
                            break;
                        }
                        pageLines++;
                        lineWidth = 0;
                        // Like "/n", but it also closes the page however few lines it has.
                        lineBounds[++boundIndex] = (charPos-2);
                        lineBounds[++boundIndex] = (charPos + 1);

                        pageCount++;
                        pageStarts[++pageIndex] = (totalLines += pageLines);
                        pageLines = 0;
                    }
                    else
                    {
                        // A slash before any other character is measured as an ordinary character.
                        charPos--;
                        lineWidth += font.stringWidth("/");
                        if(lineWidth >= maxLineWidth)
                        {
                            if(lineWidth > maxLineWidth)
                                charPos--;
                            breakLine(0);
                        }
                    }
                    charPos++;
                }
            }
            else
            {
               // When a character overflows the line, charPos steps back, so the break ends at the
               // previous character and the overflowing one is measured again on the new line. A
               // character that fills the line exactly stays on it.
               lineWidth += font.stringWidth(charStr);
               if(lineWidth >= maxLineWidth)
               {
                   if(lineWidth > maxLineWidth)
                       charPos--;
                   breakLine(0);
               }
               charPos++;
            }
        }
        // Closes the unfinished last line and page. For "ab" this gives lines {0..1} and
        // pageStarts {0, 1}.
        if(pageLines != 0 || lineWidth != 0)
        {
            pageCount++;
            pageStarts[++pageIndex] = (totalLines += pageLines+1);
            lineBounds[++boundIndex] = (charPos-1);
        }
    }

    public final int getPageCount()
    {
        // Empty text still reports one page.
        return Math.max(1,pageCount);
    }
    public final void scrollUp()
    {
        if(scrollPos > 0) scrollPos--;
    }
    public final void scrollDown()
    {
        // Stops once the last visibleLines lines are on screen.
        if(scrollPos < totalLines - visibleLines) scrollPos++;
    }

    public final void paintLines(Graphics g, int x, int y, int flags, int page, boolean pageMode)
    {
        int count;
        g.setFont(font);
        if(pageMode)
        {
            // In page mode, lines are spaced one pixel more than in scroll mode, and scrollPos is
            // ignored.
            for(int l = 0; l < pageStarts[page + 1] - pageStarts[page]; l++)
                drawColoredText(g,text.substring(lineBounds[l + pageStarts[page] << 1],lineBounds[((l + pageStarts[page]) << 1) + 1]+1),x,y + l*(font.getHeight()+1),flags,0xFFFFFF);
        }
        else
        {
            // Scroll mode draws at most visibleLines lines, starting at scrollPos.
            if(totalLines < visibleLines)
                count = totalLines;
            else
                count = visibleLines;
            for(int l = scrollPos; l < scrollPos+count; l++)
                drawColoredText(g,text.substring(lineBounds[l << 1],lineBounds[(l << 1) + 1]+1),x,y + (l - scrollPos)*font.getHeight(),flags,0xFFFFFF);
        }
    }

    public final void  paintShadowed(Graphics g, int x, int y, int flags, int color){
        g.setFont(font);
        int count;
        if(totalLines < visibleLines) count = totalLines;
        else count = visibleLines;
        for(int l = scrollPos; l < scrollPos+count; l++){
            // Four copies in color, offset one pixel left, right, up and down, form an outline
            // under the white copy drawn last.
            drawColoredText(g,text.substring(lineBounds[l << 1],lineBounds[(l << 1) + 1]+1),x - 1,y + (l - scrollPos)*font.getHeight(),flags,color);
            drawColoredText(g,text.substring(lineBounds[l << 1],lineBounds[(l << 1) + 1]+1),x + 1,y + (l - scrollPos)*font.getHeight(),flags,color);
            drawColoredText(g,text.substring(lineBounds[l << 1],lineBounds[(l << 1) + 1]+1),x,y + (l - scrollPos)*font.getHeight() - 1,flags,color);
            drawColoredText(g,text.substring(lineBounds[l << 1],lineBounds[(l << 1) + 1]+1),x,y + (l - scrollPos)*font.getHeight() + 1,flags,color);
            drawColoredText(g,text.substring(lineBounds[l << 1],lineBounds[(l << 1) + 1]+1),x,y + (l - scrollPos)*font.getHeight(),flags,0xFFFFFF);
        }
    }

    public static void drawColoredText(Graphics g,String str,int x,int y,int flags,int color){
        g.setColor(color);
        g.setFont(font);
        g.drawString(str,x,y,flags);
    }

    public final int getTextHeight()
    {
        // Line count times font height, minus 2.
        return totalLines*font.getHeight() - 2;
    }
}
