package telrinia.ui.widget;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the cells of a page: icon and label, grey when disabled, a frame on the focused cell and
 * a check box on selectable ones. A cell's box is w wide, centred on x.
 */
public class BaseCanvas {
	protected Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	protected void paintHighlight(Graphics graphics, Cell cell, boolean selected, int x, int y, int w, int h,
			boolean paintFocus, boolean paintSelection) {
		if (paintFocus && selected) {
			graphics.setColor(0xFFFFFF);
			graphics.drawRect(x - w / 2, y, w - 1, h - 1);
		}
		int left = cell.layout == 4 ? x - getPreferredWidth(cell) / 2 : x - w / 2 + 2;
		graphics.setColor(cell.enabled ? 0xFFFFFF : 0x888888);
		if (paintSelection) {
			int box = font.getHeight() / 2;
			graphics.drawRect(left, y + (h - box) / 2, box, box);
			if (cell.selected) {
				graphics.fillRect(left + 2, y + (h - box) / 2 + 2, box - 3, box - 3);
			}
			left += box + 4;
		}
		Image icon = cell.getIcon();
		if (icon != null) {
			graphics.drawImage(icon, left, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
			left += icon.getWidth() + 2;
		}
		graphics.setFont(font);
		graphics.drawChars(cell.label, 0, cell.label.length, left, y + (h - font.getHeight()) / 2,
				Graphics.LEFT | Graphics.TOP);
	}

	protected int getPreferredHeight(Cell cell) {
		Image icon = cell.getIcon();
		return Math.max(font.getHeight(), icon == null ? 0 : icon.getHeight()) + 4;
	}

	protected int getPreferredWidth(Cell cell) {
		Image icon = cell.getIcon();
		return (icon == null ? 0 : icon.getWidth() + 2) + font.charsWidth(cell.label, 0, cell.label.length) + 4;
	}
}
