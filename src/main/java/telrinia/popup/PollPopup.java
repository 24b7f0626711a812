/*
 * Shows a box of word-wrapped text with an optional row of choices and an optional timer, and
 * reports the outcome to a PopupListener. show wraps the text into start/length pairs, sizes and
 * centres the box, and starts a polling thread. draw paints from that state, handleKey scrolls or
 * moves the choice or fires the listener, and run fires it with timedOut set once the deadline
 * passes. The shared active flag ends a showing: once it is false, draw paints nothing and keys
 * are ignored.
 */
package telrinia.popup;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import telrinia.Resources;

public final class PollPopup implements Runnable {
	private volatile boolean active = true;
	/** The thread that times this showing; one left from an earlier showing stops. */
	private volatile Thread poller;


	public static final char[][] nextLabels = { "Next >".toCharArray() };
	public static final char[][] okLabels = { Resources
			.getLabelChars(Resources.CHOICE_OK) };
	private static char[][] cancelLabels = { Resources
			.getLabelChars(Resources.CHOICE_CANCEL) };
	public static final char[][] yesNoLabels = {
			Resources.getLabelChars(Resources.CHOICE_YES),
			Resources.getLabelChars(Resources.CHOICE_NO), };
	private static char[][] okCancelLabels = { okLabels[0],
			cancelLabels[0] };
	private static char[][] yesNoCancelLabels = { yesNoLabels[0], yesNoLabels[1],
			cancelLabels[0] };

	private char[] text;
	private char[][] items;
	private byte itemCount;
	private byte timeoutSeconds;
	private byte popupId;
	private PopupListener listener;
	private int width;
	private int height;
	/**
	 * One {start, length} pair per wrapped line, indexing into text; a length may include a
	 * trailing newline.
	 */
	private int[][] lineSegments;
	private int linesPerPage;
	private int topLine;
	/**
	 * Number of scroll positions: lines minus lines per page plus one, which is zero or less when
	 * the text fits.
	 */
	private int pageCount;
	private int yOffset;
	/**
	 * Time in milliseconds at which run times the popup out; 0 means never.
	 */
	private long deadline;
	/**
	 * A negative value means no choice yet, and FIRE does nothing until LEFT or RIGHT picks one.
	 */
	private byte selectedIndex;

	private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
			Font.SIZE_SMALL);
	private Font selectedFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
			Font.SIZE_MEDIUM);
	private int lineHeight = font.getHeight();
	private int backColor = 0xDD0000;
	private int borderColor = 0xCC440000;
	private int textColor = 0xFFFFFF;
	private int selectedColor = 0xFF2200;
	private int selectedTextColor = 0xFFFFFF;

	/**
	 * An 8-row strip of border colour one box wide, shared by all popups and rebuilt only when the
	 * width changes; draw tiles it with alpha blending.
	 */
	private static int[] pixelBuffer;
	private static char[] breakChars = { ' ', '?', ';', ',', '.', '!', ':',
			'-', '=', '(', ')', '[', ']' };
	/**
	 * It is static, so the alignment given to the latest show holds for every popup drawn after
	 * it.
	 */
	private static boolean leftAligned = false;

	private Image[] icons;

	public synchronized void show(char[] text, char[][] items,
			byte timeoutSeconds, byte selectedIndex, byte popupId,
			PopupListener listener, int screenWidth, int screenHeight,
			boolean leftAligned) {

		PollPopup.leftAligned = leftAligned;
		this.text = text;
		this.items = items;
		if (items != null)
			itemCount = (byte) items.length;
		else
			itemCount = 0;
		this.timeoutSeconds = timeoutSeconds;
		this.popupId = popupId;
		this.listener = listener;
		this.selectedIndex = selectedIndex;

		width = screenWidth - 16;
		height = screenHeight - 16;

		active = true;

		// With choices and no timeout, the popup waits for a key. With neither, the deadline is
		// already due, so run closes the popup after its first one-second sleep.
		if (this.timeoutSeconds > 0)
			deadline = System.currentTimeMillis() + this.timeoutSeconds * 1000;
		else if (itemCount > 0)
			deadline = 0;
		else
			deadline = System.currentTimeMillis();

		// One row is kept for the choices, and at least one text line always shows; a 160-pixel
		// box with 14-pixel lines gives 156 / 14 - 1 = 10 lines.
		linesPerPage = Math.max(1, (height - 4) / lineHeight - 1);
		int textColumns = width - 4 - 10;
		topLine = 0;

		int charsConsumed = 0;
		int lineCount = 0;

		// The first pass only counts lines so the array can be sized exactly; the second pass
		// repeats the same wrap to fill it.
		while (charsConsumed < text.length) {
			int nextBreak = findLineBreak(text, charsConsumed,
					text.length - charsConsumed, textColumns, font);
			charsConsumed = nextBreak;
			lineCount++;
		}

		int[][] segments = new int[lineCount][2];
		int lineIndex = 0;
		charsConsumed = 0;

		while (charsConsumed < text.length) {
			int nextBreak2 = findLineBreak(text, charsConsumed,
					text.length - charsConsumed, textColumns, font);
			segments[lineIndex][0] = charsConsumed;
			segments[lineIndex][1] = nextBreak2 - charsConsumed;
			charsConsumed = nextBreak2;
			lineIndex++;
		}

		lineSegments = segments;

		yOffset = 0;
		pageCount = lineSegments.length - linesPerPage + 1;
		// Short text shrinks the box and centres it. For example, 3 lines of 14 pixels plus a
		// choice row and 6 pixels of padding give 62, so a 160-pixel area gets yOffset (160 - 62)
		// / 2 = 49.
		if (lineSegments.length < linesPerPage) {
			int contentHeight = lineSegments.length * lineHeight;
			if (itemCount > 0)
				contentHeight += lineHeight;
			contentHeight += 6;
			yOffset = ((height - contentHeight) >> 1);
			height = contentHeight;
		}

		if (pixelBuffer == null || pixelBuffer.length != width << 3) {
			pixelBuffer = new int[width << 3];
			for (int i = 0; i < pixelBuffer.length; i++)
				pixelBuffer[i] = borderColor;
		}

		poller = new Thread(this, "PopupPoll");
		poller.start();

		if (itemCount == 0) {
			icons = new Image[2];
			icons[0] = Resources.getImage(111);
			icons[1] = Resources.getImage(112);
		}
	}

	/**
	 * Returns the index where the next line starts, measuring from startIdx while the pixel sum
	 * stays below charWidth. A newline ends the line; otherwise the last break character wins,
	 * together with a space right after it. With no break, the loop has already passed the
	 * character that crossed the limit, so i - 1 starts the next line with that character. If at
	 * most one character was measured, one is taken so callers always advance; this makes a
	 * leading newline a one-character line.
	 */
	private static int findLineBreak(char[] text, int startIdx, int maxLen,
			int charWidth, Font font) {
		int width = 0;
		int i = startIdx;
		char ch;
		int lastBreak = -1;
		for (i = startIdx; i <= startIdx + maxLen && width < charWidth; i++, width += font
				.charWidth(ch)) {
			// Past the last character a space is fed in, so the end of the text counts as a break.
			if (i == startIdx + maxLen)
				ch = breakChars[0];
			else
				ch = text[i];
			if (ch == '\n') {
				lastBreak = i;
				break;
			}
			for (int j = breakChars.length - 1; j >= 0; j--)
				if (ch == breakChars[j]) {
					lastBreak = i;
					break;
				}
			if (i == startIdx + maxLen - 1)
				lastBreak = i + 1;
		}

		if (lastBreak > startIdx && lastBreak < startIdx + maxLen - 2
				&& text[lastBreak + 1] == ' ')
			return lastBreak + 2;
		if (lastBreak > startIdx && lastBreak < startIdx + maxLen)
			return lastBreak + 1;
		if (i > startIdx + 1)
			return i - 1;
		if (i == startIdx)
			return i + 1;
		return i;
	}

	public synchronized void draw(Graphics graphics) {
		if (!active)
			return;

		// The last strip is cut to the rows left: a 62-row box takes seven strips of 8 and one of
		// 6.
		int i = 8 + yOffset;
		int j;
		while (true) {
			if (!(i < 8 + yOffset + height))
				break;
			j = 8 + yOffset + height - i;
			if (j > 8)
				j = 8;
			graphics.drawRGB(pixelBuffer, 0, width, 8, i, width, j, true);
			i += 8;
		}
		graphics.setColor(backColor);
		graphics.drawRect(8, 8 + yOffset, width, height);

		graphics.setColor(textColor);
		graphics.setFont(font);

		int k = 10 + yOffset;
		int m = Math.min(topLine + linesPerPage, lineSegments.length);

		int n = topLine;
		while (n < m) {
			j = lineSegments[n][0];
			int lineLength;
			// A lone newline is drawn as a blank line, and a trailing newline is not drawn.
			if ((lineLength = lineSegments[n][1]) != 1 || text[j] != '\n') {
				if (text[j + lineLength - 1] == '\n')
					lineLength--;

				if (leftAligned) {
					graphics.drawChars(text, j, lineLength, 10, k, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawChars(text, j, lineLength,
							10 + (width >> 1), k, Graphics.TOP | Graphics.HCENTER);
				}

			}
			k += lineHeight;
			n++;
		}

		if (linesPerPage < lineSegments.length) {
			j = linesPerPage * lineHeight;
			// The step per scroll position is in 8.8 fixed point. A 140-pixel track with 6
			// positions gives (136 << 8) / 6 = 5802, about 22.7 pixels per step, and a thumb 4 +
			// 22 = 26 pixels tall.
			int thumbHeight = ((j - 4) << 8) / pageCount;
			n = 8 + width - 5 - 2;
			graphics.setColor(textColor);
			graphics.fillRect(n, 10 + (topLine * thumbHeight >> 8), 5,
					4 + (thumbHeight >> 8));
		}

		if (itemCount > 0) {
			n = 10 + height + yOffset - 2 - lineHeight;
			// Choices sit at equal steps of width / (count + 1); two choices in a 160-wide box are
			// centred at 63 and 116.
			int itemSpacing = width / (itemCount + 1);
			int tmpX = 10;
			for (int idx = 0; idx < itemCount; idx++) {

				char[] label = items[idx];
				tmpX += itemSpacing;
		    	int charWidth = (selectedIndex != idx ? font : selectedFont).charsWidth(label, 0, label.length);
				int centeredX = tmpX - (charWidth >> 1);
	    	if(selectedIndex != idx){
				graphics.setColor(selectedColor);
				graphics
						.drawChars(label, 0, label.length, centeredX, n, Graphics.TOP | Graphics.LEFT);
	    	}
	    	else {
	    		// selected item: larger font with a shadow
	    		graphics.setFont(selectedFont);
		    	graphics.setColor(selectedColor);
				graphics.drawChars(label, 0, label.length, centeredX + 1, n + 1,
						Graphics.TOP | Graphics.LEFT);
				graphics.setColor(selectedTextColor);
				graphics.drawChars(label, 0, label.length, centeredX, n, Graphics.TOP | Graphics.LEFT);
				graphics.setFont(font);
	    	}
			}
		}
	}

	/**
	 * Popups without choices ignore every key and close by timeout or dismiss.
	 */
	public void handleKey(int keyCode) {
		if (!active)
			return;
		if (itemCount <= 0)
			return;

		// keyCode is a game action (UP, LEFT, RIGHT, DOWN, FIRE) or -11
		switch (keyCode) {
		// The popup id here and the selected index on FIRE both go to the listener through the
		// same argument.
		case -11:
			active = false;
			if (listener != null)
				listener.onChoice(popupId, false);
			break;
		case Canvas.UP:
			if (pageCount > 0)
				topLine--;
			if (topLine < 0) {
				topLine = pageCount - 1;
			}
			break;
		case Canvas.LEFT:
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = (byte) (itemCount - 1);
			}
			break;
		case Canvas.RIGHT:
			selectedIndex++;
			if (selectedIndex >= itemCount) {
				selectedIndex = 0;
			}
			break;
		case Canvas.DOWN:
			topLine++;
			if (topLine >= pageCount)
				topLine = 0;
			break;
		case Canvas.FIRE:
			if (selectedIndex >= 0) {
				active = false;
				if (listener != null)
					listener.onChoice(selectedIndex, false);
			}
			break;
		}
	}

	public synchronized void dismiss() {
		active = false;

		text = null;
		items = null;
		listener = null;
		lineSegments = null;

		System.gc();
	}

	public boolean isActive() {
		return active;
	}

	public byte getPopupId() {
		return popupId;
	}

	/**
	 * It checks once a second, so a timeout fires up to about a second late and reports the popup
	 * id with timedOut true.
	 */
	public void run() {
		while (active && poller == Thread.currentThread())
			try {
				Thread.sleep(1000);
				if (active && poller == Thread.currentThread() && deadline > 0
						&& System.currentTimeMillis() > deadline) {
					active = false;
					if (listener != null)
						listener.onChoice(popupId, true);
				}
			} catch (InterruptedException e) {
			}
	}

}
