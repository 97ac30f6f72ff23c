/*
 * Lays out and reveals a text script one character per step in a fixed number of text rows, and
 * renders each finished row as a GL texture. show() loads a script and calls resetPage(), and
 * advance() drives runScript(). runScript() appends plain characters to the current row and acts
 * on %-prefixed commands for row breaks, waits, color spans, marks, page clears and hiding the
 * box. Whenever a new row starts, renderRow() snapshots the row state and runs runScript()
 * instantly to find that row's full text. It then draws the text with its spans into a bitmap and
 * restores the snapshot. Cleared pages can be pushed into a texture history, and finished messages
 * into a ring-buffer backlog.
 */
package jp.co.cymevan.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class MessageLayer
{
    public GlCanvas textCanvas;
    public boolean active;
    public String script;
    /**
     * Row texts, with one slot more than lineCount; the extra row takes text that the instant
     * layout pass lays out past the last row.
     */
    public String[] lines;
    /**
     * Copy of the first lineCount rows as they stand after the latest layout pass.
     */
    public String[] displayedLines;
    public boolean waiting;
    public boolean waitingForInput;
    public boolean pauseRequested;
    public boolean inSpan;
    public int fontSize;
    public int maxWidth;
    /**
     * Characters on the current row; span and mark offsets are counted in this unit.
     */
    public int charCount;
    public int rowIndex;
    public String speakerName;
    public String[] nameHistory;
    public String token;
    public int colorIndex;
    public int lineWidth;
    public int scriptPos;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int lineHeight;
    public int lineCount;
    /**
     * Set to half a line height when rows scroll, and cleared again by the next non-instant step.
     */
    public int delayFrames;
    /**
     * Number of re-reads a %w wait command needs before input can release it.
     */
    private int waitLimit;
    /**
     * For each row, up to five color spans of three bytes each: color-table index, start character
     * and end character.
     */
    public byte[][] tagData;
    public int[] tagCounts;
    /**
     * Sixty-four colors; colorIndex picks the one used for text outside any span.
     */
    public int[] colorTable;
    public boolean[] rowFlags;
    public int[] markCounts;
    /**
     * For each row, up to five [start, end] character ranges set by %v s and %v e.
     */
    public int[][][] rowMarks;
    private int wrapMode;
    public boolean needsRedraw;
    public boolean boxShown;
    public boolean started;
    private boolean historyEnabled;
    public int historyCount;
    public CachedBitmap[] rowTextures;
    private CachedBitmap[][] historyTextures;
    protected int logCount;
    protected String[] logLines;
    private int backlogCapacity;
    protected int backlogIndex;
    private int backlogTotal;
    public boolean instant;
    private boolean stopRequested;
    private String currentName;
    private int shadowColor;
    private int shadowMode;
    private int shadowX;
    private int shadowY;
    private int spareA;
    private int spareB;
    private int spareC;
    private int historySize;
    /**
     * Snapshot buffers that renderRow() uses to undo the effects of the layout pass.
     */
    private byte[][] savedTags;
    private int[] savedTagCounts;
    private String[] savedLines;
    private int[][][] savedMarks;
    private boolean[] savedFlags;
    private int[] savedMarkCounts;

    
    /**
     * Asked before each %-command with the step's needInput flag; returning false makes runScript
     * skip that command.
     */
    public abstract boolean shouldContinue(boolean required);
    

    public MessageLayer(GlCanvas glc)
    {
        waitLimit = 5;
        colorTable = new int[64];
        needsRedraw = false;
        started = false;
        fontSize = 28;
        colorIndex = 0;
        historyEnabled = false;
        historySize = 0;
        historyCount = 0;
        logLines = new String[50];
        logCount = 0;
        backlogCapacity = 0;
        backlogIndex = 0;
        backlogTotal = 0;
        instant = false;
        stopRequested = false;
        shadowColor = 0;
        shadowMode = 0;
        spareA = 0;
        spareB = 0;
        spareC = 0;
        textCanvas = glc;
        speakerName = "";
        script = "";
        active = false;
        setLineCount(3);
        maxWidth = 512;
        setPadding(240, 482, 480);
        lineHeight = 40;
        wrapMode = 0;
    }

    /**
     * Runs any unfinished script to its end first, passing input each time, until it reports
     * inactive, so the new script starts on a fresh page.
     */
    public void show(String name, String script) 
    {
        while (active) {
            advance(-1, true, false);
        }
        speakerName = name;
        this.script = script;
        waiting = true;
        boxShown = true;
        // Wrap mode 1 pre-wraps the whole script through TouchManager.wrapText before any layout.
        if (wrapMode == 1) {
            this.script = TouchManager.wrapText(this.script, textCanvas);
        }
        scriptPos = 0;
        // resetPage must come after scriptPos is reset, because it ends with a layout pass that
        // reads the script from scriptPos.
        resetPage();
        currentName = name;
        active = true;
        started = true;
    }
 
    /**
     * Treats y as the top of the text by shifting the baseline down by the font ascent. Returns
     * the x just past the drawn text so calls can be chained; an empty string draws nothing and
     * returns x unchanged.
     */
    private int drawText(String str, int color, int x, int y, Paint paint, Canvas canvas)
    {
        if (!str.equals("")) {
            paint.setColor(color);
            canvas.drawText(str, x, (int) -paint.ascent() + y, paint);
            return x + textCanvas.measureTextAtSize(str, fontSize);
        }
        return x;
    }

    /**
     * Breaks to a new row before the token when adding it would pass maxWidth: lineWidth 500 plus
     * a 28-pixel token gives 528 > 512, so the token starts the next row. Only a real pass flags a
     * redraw.
     */
    private void wrapLine(int waitCount, boolean instant)
    {
        if (lineWidth + textCanvas.measureTextAtSize(token, fontSize) > maxWidth) {
            nextRow(waitCount, instant);
        } 
        if (!instant) {
            needsRedraw = true;
        } 
    }

    /**
     * Performs waitCount counted steps, each reading one script character. A waitCount of zero or
     * less, or needInput, raises pauseRequested unless input is already awaited, and the loop then
     * runs until something clears it: a %w wait, the script's end, or in the layout pass a row
     * break. instant marks the layout pass, which skips ending the message, scrolling and logging.
     */
    private void runScript(int waitCount, boolean needInput, boolean setWaiting, boolean instant)
    {
        String str;  
        
        this.instant = instant;
        
        if (!waitingForInput && (needInput || waitCount <= 0))
        {
            pauseRequested = true;
        }
        needsRedraw = false;
        int count = 0;
        do {
            // At the script's end, or on a stop request, the real pass marks the message finished
            // and saves the backlog. The layout pass only clears its pause so it can stop there.
            if ((scriptPos >= script.length()) || stopRequested)
            {
                token = "";
                if (!instant) {
                    active = false;
                }  
                stopRequested = false;
                waiting = boxShown;
                if (pauseRequested) {
                    pauseRequested = false;
                }
                if (!instant) {
                    saveBacklog();
                }
            }
            else
            {
                // The delay from a scroll lasts only until the next real step.
                if (delayFrames != 0 && !instant) {
                    delayFrames = 0;
                }
                // readScript advances by one character, so each character read is one step.
                str = readScript(0, 1, true);
                token = str;
                if (str.equals("%")) {
                    str = readScript(0, 1, true);
                    token = str;
                    // Skipped commands do not count as a step
                    if (!shouldContinue(needInput)) {
                        continue;
                    }
                    boolean countStep = false;
                    // A %w can be released only on a step that carries input or setWaiting.
                    boolean wait = needInput | setWaiting;
                    if (str.equals("r")) {
                        nextRow(waitCount, instant);
                        token = "";
                        countStep = instant;
                    } else if (str.equals("w")) {
                        token = "";
                        if (instant) {
                            countStep = true;
                        } else {
                            // Stepping scriptPos back two makes the next step read %w again, which
                            // holds the reader in place. The first hit sets countdown to
                            // waitLimit, and each re-read decrements it. The wait is passed once
                            // countdown reaches 0 on a step with input; with waitLimit 5 that is
                            // the fifth re-read at the earliest.
                            if (countdown > 0) {
                                countdown--;
                            }
                            if (!waitingForInput) {
                                pauseRequested = false;
                                scriptPos = scriptPos - 2;
                                waitingForInput = true;
                                countdown = waitLimit;
                                countStep = true;
                            } else if (!wait || countdown > 0) {
                                waitingForInput = true;
                                scriptPos = scriptPos - 2;
                                countStep = true;
                            } else {
                                countStep = true;
                                waitingForInput = false;
                            }
                        }
                    } else if (str.equals("i")) {
                        // Peeks at the letter after %i without advancing.
                        str = readScript(0, 1, false);
                        token = str;
                        if (str.equals("s")) {
                            // Opening a span while one is open closes the old span at the current
                            // character.
                            if (inSpan) {
                                tagData[rowIndex][(tagCounts[rowIndex] - 1) * 3 + 2] = (byte)charCount;
                            } 
                            // Skips the s and the character after it, then reads the color index
                            // up to a colon.
                            scriptPos += 2;
                            int spanColor = readByteArg();
                            tagData[rowIndex][tagCounts[rowIndex] * 3] = (byte)spanColor;
                            tagData[rowIndex][tagCounts[rowIndex] * 3 + 1] = (byte)charCount;
                            tagCounts[rowIndex]++;
                            inSpan = true;
                            token = "";
                        } else if (str.equals("e")) {
                            // Closes the latest span at the current character.
                            tagData[rowIndex][(tagCounts[rowIndex] - 1) * 3 + 2] = (byte)charCount;
                            scriptPos += 1;
                            inSpan = false;
                            token = "";
                        }
                    } else if (str.equals("c")) {
                        // In the layout pass a page clear ends the current row, so it only stops
                        // the pass; the real pass clears the page.
                        if (instant) {
                            token = "";
                            pauseRequested = false;                                
                            countStep = true;
                        } else {
                            resetPage();
                        }
                    } else if (str.equals("v")) {
                        str = readScript(0, 1, true);
                        token = str;
                        if (str.equals("s")) {
                            // Opens a mark at the current character; %v e later fills in its end.
                            rowMarks[rowIndex][markCounts[rowIndex]][0] = charCount;
                            markCounts[rowIndex]++;
                        } else if (str.equals("e")) {
                            rowMarks[rowIndex][markCounts[rowIndex] - 1][1] = charCount;
                        }
                    } else if (str.equals("k")) {
                        boxShown = true;
                    } else if (str.equals("F")) {
                        // In the layout pass, hiding the box only stops the pass; the real pass
                        // hides the box and frees the visible row textures.
                        if (instant) {
                            countStep = true;
                            token = "";
                            pauseRequested = false;
                        } else {
                            boxShown = false;
                            waiting = false;
                            for (int i = 0; i < lineCount; i++) {
                                releaseTexture(rowTextures[i]);
                                rowTextures[i] = null;
                            }
                            speakerName = "";
                        }
                    } else if (str.equals("S")) {
                        pauseRequested = true;
                    } else if (str.equals("h")) {
                        rowFlags[rowIndex] = true;
                    } else if (str.equals("%")) {
                        // %% prints a literal percent sign as an ordinary character.
                        wrapLine(waitCount, instant);
                        countStep = true;
                    }
                    // Commands that do not count as a step go straight on to the next character.
                    if (!countStep) {
                        continue;
                    }
                } else {
                    wrapLine(waitCount, instant);
                }
                // Width is measured again over the whole row, not summed per token.
                if ((token != null) && (!token.equals(""))) {
                    lines[rowIndex] = lines[rowIndex] + token;
                    charCount++;
                    
                    lineWidth = textCanvas.measureTextAtSize(lines[rowIndex], fontSize);
                    
                }
            }
            
            count = count + 1;
            // Stops after waitCount steps unless a pause is pending, and clears instant on the way
            // out.
            if ((count >= waitCount) && (!pauseRequested))
            {
                this.instant = false;
                break;
            }
            else
            {
                // Only the first step of a call gets the caller's input.
                needInput = false;
            }
        } while (true);
 
    }

    /**
     * textureName holds the GL texture name. It is deleted only when nonzero, and the bitmap is reset
     * either way.
     */
    private void releaseTexture(CachedBitmap texture) {
        if (texture != null) {
            if (texture.textureName != 0) {
                int[] textures = new int[] { texture.textureName };
                textCanvas.gl.glDeleteTextures(1, textures, 0);
            }
            texture.reset();
        }
    }

    /**
     * On the last row the rows scroll up one step instead of advancing; the layout pass does not
     * scroll but moves on to the spare row. Row 0's texture is released, and delayFrames is set to
     * half a line height. An open span carries on to the new row with the same color, starting at
     * character 0.
     */
    private void nextRow(int waitCount, boolean instant)
    {
        byte spanColor = 0;
        // An open span is closed at the row's end, and its color is kept so the span can be
        // reopened on the new row.
        if (inSpan)
        {
            tagData[rowIndex][(tagCounts[rowIndex]-1) * 3 + 2] = (byte)charCount;
            spanColor = tagData[rowIndex][(tagCounts[rowIndex]-1) * 3];
        }
        if (rowIndex == lineCount-1)
        {
            if (!instant)
            {
                releaseTexture(rowTextures[0]);
                rowTextures[0] = null;
                // The last row is filled from the spare row at index lineCount. rowFlags and marks
                // have no spare row, so their loop stops one row earlier and the last row's values
                // are cleared instead.
                for (int i = 0; i < lineCount; i++)
                {
                    lines[i] = lines[i + 1];
                    System.arraycopy(tagData[i + 1], 0, tagData[i], 0, 15);
                    tagCounts[i] = tagCounts[i + 1];
                    rowTextures[i] = rowTextures[i + 1];
                }
                for (int i = 0; i < lineCount - 1; i++)
                {
                    rowFlags[i] = rowFlags[i + 1];
                    markCounts[i] = markCounts[i + 1];
                    for (int j = 0; j < 5; j++)
                    {
                        rowMarks[i][j][0] = rowMarks[i + 1][j][0];
                        rowMarks[i][j][1] = rowMarks[i + 1][j][1];
                    }
                }
                rowFlags[lineCount - 1] = false;
                markCounts[lineCount - 1] = 0;
                // The spare row is blanked so the next layout pass starts it empty.
                lines[lineCount] = "";
                delayFrames = lineHeight / 2;
            }
            else
            {
                rowIndex++;
            }
        }
        else
        {
            rowIndex++;
        }
        lineWidth = 0;
        charCount = 0;
        if (inSpan)
        {
            tagData[rowIndex][tagCounts[rowIndex] * 3] = spanColor;
            tagData[rowIndex][tagCounts[rowIndex] * 3 + 1] = (byte)charCount;
            tagCounts[rowIndex]++;
        }
        // A waitCount of -2 marks the layout pass, so a pause raised by the scroll does not stop
        // it.
        if (waitCount == -2)
        {
            pauseRequested = false;
        }
        // Only real rows get a texture, and the layout pass must not call back into renderRow.
        if (!instant) 
        {
            renderRow();
        }
    }

    /**
     * Copies the lines rendered since the last save, with the speaker name, into the backlog ring
     * at backlogIndex, wrapping the index modulo backlogCapacity: with capacity 3, index 2 stores
     * and wraps to 0. A message with an empty name is dropped instead. Nothing happens when the
     * capacity or logCount is 0.
     */
    private void saveBacklog()
    {
        if ((backlogCapacity != 0) && (logCount != 0))
        {
            if (currentName.equals(""))
            {
                logCount = 0;
            }
            else
            {
                backlogLines[backlogIndex] = new String[logCount];
                for (int i = 0; i < logCount; i++)
                {
                    backlogLines[backlogIndex][i] = logLines[i];
                }
                backlogNames[backlogIndex] = currentName;
                backlogIndex++;
                backlogIndex %= backlogCapacity;
                backlogTotal++;
                logCount = 0;
            }
        }
    }

    /**
     * Starts a fresh page. With history on and a rendered first row, the textures of the oldest
     * history page are released and older pages shift down one slot. The current row textures and
     * name then become slot 0, and historyCount grows up to historySize. This move must come
     * before the release loop below, which would otherwise delete the textures now kept in
     * history. The method ends by laying out row 0.
     */
    private void resetPage()
    {
        lineWidth = 0;
        rowIndex = 0;
        charCount = 0;
        for (int i = 0; i < lineCount; i++)
        {
            rowFlags[i] = false;
            markCounts[i] = 0;
        }
        if ((historyEnabled) && (rowTextures[0] != null))
        {
            for (int i = 0; i < lineCount; i++)
            {
                releaseTexture(historyTextures[historySize - 1][i]);
                historyTextures[historySize - 1][i] = null;
            }
            for (int i = historySize - 1; i > 0; i--)
            {
                for (int j = 0; j < lineCount; j++)
                {
                    historyTextures[i][j] = historyTextures[i - 1][j];
                    nameHistory[i] = nameHistory[i - 1];
                }
            }
            for (int i = 0; i < lineCount; i++)
            {
                historyTextures[0][i] = rowTextures[i];
                rowTextures[i] = null;
            }
            nameHistory[0] = currentName;
            historyCount++;
            if (historyCount > historySize) {
                historyCount = historySize;
            } 
        }
        for (int i = 0; i < this.lineCount + 1; i++)
        {
            for (int j = 0; j < 5; j++)
            { 
                tagData[i][j * 3] = 0;
                tagData[i][j * 3 + 1] = 0;
                tagData[i][j * 3 + 2] = 0;
            }
            tagCounts[i] = 0;
            lines[i] = "";
            releaseTexture(rowTextures[i]);
            rowTextures[i] = null;
        }
        token = "";
        renderRow();
    }

    /**
     * Builds the texture for the row at rowIndex; both callers reach it at the start of a row. It
     * snapshots the rows, spans and marks, then runs runScript as the layout pass from scriptPos.
     * The pass stops at the row's end, leaving the row's full text in lines[prevRowIndex]. The
     * method draws that text and then restores the snapshot, so the visible reveal still starts
     * from an empty row.
     */
    private void renderRow() 
    {
        int prevFontSize = textCanvas.textSize;
        textCanvas.setTextSize(fontSize);
        for (int i = 0; i < lineCount; i++)
        {
            savedFlags[i] = rowFlags[i];
            savedMarkCounts[i] = markCounts[i];
            for (int j = 0; j < 5; j++)
            {
                savedMarks[i][j][0] = rowMarks[i][j][0];
                savedMarks[i][j][1] = rowMarks[i][j][1];
            }
        }
        for (int i = 0; i < this.lineCount + 1; i++)
        {
            for (int j = 0; j < 5; j++)
            {
                savedTags[i][j * 3 + 0] = tagData[i][j * 3 + 0];
                savedTags[i][j * 3 + 1] = tagData[i][j * 3 + 1];
                savedTags[i][j * 3 + 2] = tagData[i][j * 3 + 2];
            }
            savedTagCounts[i] = tagCounts[i];
            savedLines[i] = lines[i];
        }
        token = "";
        int prevRowIndex = rowIndex;
        int prevScriptPos = scriptPos;
        boolean prevInSpan = inSpan;
        runScript(-2, false, false, true);

        for (int i = 0; i < lineCount; i++) {
            displayedLines[i] = lines[i];
        }
        
        String displayLine = lines[prevRowIndex];
        // An empty row becomes a single space so the bitmap has a nonzero width;
        // Bitmap.createBitmap rejects a width of 0.
        if (displayLine.equals("")) {
            displayLine = " ";
        }
        // Each rendered row is also recorded for the backlog.
        if (backlogCapacity > 0)
        {
            logLines[logCount] = displayLine;
            logCount++;
        }
        int sourceWidth = textCanvas.measureTextAtSize(displayLine, fontSize);
        int sourceHeight = textCanvas.getTextHeight();
        // A shadow enlarges the bitmap by its offset so that the shifted copy fits.
        switch (shadowMode)
        {
            case 1:
                sourceWidth += shadowX;
                sourceHeight += shadowY;
                break;
            default:
        }
        Bitmap src = Bitmap.createBitmap(sourceWidth, sourceHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(src);
        Paint paint = textCanvas.createPaint();
        switch (shadowMode)
        {
            case 1:
                // The shadow is the whole row drawn in shadowColor, drawn first so the text covers
                // it.
                drawText(this.lines[prevRowIndex], this.shadowColor, this.shadowX, this.shadowY, paint, canvas);
                break;
            default:
        }
        int nextX = 0;
        byte lastEnd = 0;
        // Each span draws the plain text before it in colorTable[colorIndex], then its own text in
        // its color. For row "abcdef" with one span (2, 1, 3), this draws "a", then "bc" in
        // colorTable[2], and then "def" after the loop.
        for (int i = 0; i < this.tagCounts[prevRowIndex]; i++)
        {
            nextX = drawText(this.lines[prevRowIndex].substring(lastEnd, this.tagData[prevRowIndex][i * 3 + 1]), this.colorTable[this.colorIndex], nextX, 0, paint, canvas);
            nextX = drawText(this.lines[prevRowIndex].substring(this.tagData[prevRowIndex][i * 3 + 1], this.tagData[prevRowIndex][i * 3 + 2]), this.colorTable[this.tagData[prevRowIndex][i * 3 + 0]], nextX, 0, paint, canvas);
            lastEnd = this.tagData[prevRowIndex][i * 3 + 2];
        }
        drawText(this.lines[prevRowIndex].substring(lastEnd), this.colorTable[this.colorIndex], nextX, 0, paint, canvas);    
        rowTextures[prevRowIndex] = new CachedBitmap();
        rowTextures[prevRowIndex].copyBitmap(src);
        // The texture name from the upload is kept with the bitmap, so releaseTexture can delete
        // it later.
        rowTextures[prevRowIndex].textureName = textCanvas.textureLoader.uploadTexture(rowTextures[prevRowIndex].bitmap);
        for (int i = 0; i < this.lineCount; i++)
        {
            rowFlags[i] = savedFlags[i];
            markCounts[i] = savedMarkCounts[i];
            for (int j = 0; j < 5; j++)
            {
                rowMarks[i][j][0] = savedMarks[i][j][0];
                rowMarks[i][j][1] = savedMarks[i][j][1];
            }
        }
        for (int i = 0; i < this.lineCount + 1; i++)
        {
            for (int j = 0; j < 5; j++)
            {
                tagData[i][j * 3 + 0] = savedTags[i][j * 3 + 0];
                tagData[i][j * 3 + 1] = savedTags[i][j * 3 + 1];
                tagData[i][j * 3 + 2] = savedTags[i][j * 3 + 2];
            }
            tagCounts[i] = savedTagCounts[i];
            lines[i] = savedLines[i];
        }
        // Both callers come here at a row start, where these values are already 0.
        lineWidth = 0;
        charCount = 0;
        token = "";
        rowIndex = prevRowIndex;
        scriptPos = prevScriptPos;
        inSpan = prevInSpan;
        textCanvas.setTextSize(prevFontSize);
    }

    /**
     * Returns length characters starting relStart past scriptPos, but advances by only one
     * character even when length is larger.
     */
    public final String readScript(int relStart, int length, boolean advance)
    {
        String ret = this.script.substring(relStart + this.scriptPos, relStart + this.scriptPos + length);
        if (advance) {
            this.scriptPos += 1;
        }
        return ret;
    }

    private String[][] backlogLines;
    private String[] backlogNames;

    /**
     * Uploads the kept bitmap of each visible row again and stores the new texture name; the spare
     * row and the history are left as they are.
     */
    public final void reloadTextures()
    {
        for (int i = 0; i < lineCount; i++)
        {
            if ((rowTextures[i] != null) && (rowTextures[i].bitmap != null)) {
                rowTextures[i].textureName = textCanvas.textureLoader.uploadTexture(rowTextures[i].bitmap);
            }
        }
    }

    /**
     * Reallocates every per-row array, dropping the current content; the text, texture and span
     * arrays get the spare row at index lineCount. History is resized first, while lineCount still
     * holds the old value it needs to release textures. The new lines entries stay null until
     * resetPage fills them.
     */
    public final void setLineCount(int newLineCount)
    {
        if (historyEnabled) {
            setHistorySize(historySize, newLineCount);
        }
        this.lineCount = newLineCount;
        this.rowTextures = new CachedBitmap[this.lineCount + 1];
        this.lines = new String[this.lineCount + 1];
        this.tagData = new byte[this.lineCount + 1][15];
        this.rowFlags = new boolean[this.lineCount];
        this.markCounts = new int[this.lineCount];
        this.rowMarks = new int[this.lineCount][5][2];
        this.tagCounts = new int[this.lineCount + 1];
        this.displayedLines = new String[this.lineCount + 1];
        this.savedLines = new String[this.lineCount + 1];
        this.savedTags = new byte[this.lineCount + 1][15];
        this.savedFlags = new boolean[this.lineCount];
        this.savedMarkCounts = new int[this.lineCount];
        this.savedMarks = new int[this.lineCount][5][2];
        this.savedTagCounts = new int[this.lineCount + 1];
    }

    /**
     * Releases textures using the current lineCount, then allocates the new slots with
     * newLineCount. A size of zero or less turns history off.
     */
    public final void setHistorySize(int newHistorySize, int newLineCount)
    {
        for (int i = 0; i < this.historySize; i++)
        {
            for (int j = 0; j < this.lineCount; j++)
            {
                releaseTexture(historyTextures[i][j]);
                historyTextures[i][j] = null;
            }
        }
        historyCount = 0;
        this.historySize = newHistorySize;
        if (this.historySize > 0)
        {
            historyTextures = new CachedBitmap[this.historySize][newLineCount];
            nameHistory = new String[this.historySize];
            historyEnabled = true;
        }
        else
        {
            historyEnabled = false;
        }
    }

    public final void setPadding(int padLeft, int padTop, int padRight)
    {
        paddingLeft = padLeft;
        paddingTop = padTop;
        paddingRight = padRight;
    }

    /**
     * Does nothing once the message has finished.
     */
    public final void advance(int waitCount, boolean needInput, boolean setWaiting)
    {
        if (active) {
            runScript(waitCount, needInput, setWaiting, false);
        }
    }

    /**
     * Parses a decimal argument up to the next colon and narrows it to a byte, so 200 becomes -56;
     * non-digits throw NumberFormatException.
     */
    public final int readByteArg()
    {
        return (byte) Integer.parseInt(readUntilColon());
    }


    /**
     * Re-reads left before a %w wait can be passed.
     */
    private int countdown;

    public final void setShadow(int color, int x, int y)
    {
        // All three zero turn the shadow off and leave the old values in place.
        if ((color == 0) && (x == 0) && (y == 0))
        {
            shadowMode = 0;
            return;
        }
        shadowMode = 1;
        shadowColor = color;
        shadowX = x;
        shadowY = y;
    }

    /**
     * Searches from the second character on, so the argument is at least one character long. For
     * "12:" at scriptPos it returns "12" and moves scriptPos 3 ahead, past the colon. Without a
     * colon, substring runs past the end and throws StringIndexOutOfBoundsException.
     */
    public final String readUntilColon()
    {
        int len = 1;
        do
        {
            token = readScript(len, 1, false);
            if (token.equals(":"))
            {
                token = readScript(0, len, false);
                scriptPos += (len + 1);
                break;
            }
            len++;
        } while (true);
        return token;
    }

}
