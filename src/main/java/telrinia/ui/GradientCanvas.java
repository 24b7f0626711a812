package telrinia.ui;

import javax.microedition.lcdui.Graphics;

import telrinia.ui.widget.BaseCanvas;
import telrinia.ui.widget.Cell;

/**
 * Highlights a selected cell with a horizontal gradient whose alpha is highest at its centre.
 */
final class GradientCanvas extends BaseCanvas {
    private int[] gradient;
    private int width;

    public GradientCanvas(int width) {
        this.width = width;
        // Four identical rows, so one drawRGB call can cover a strip up to four pixels high.
        gradient = new int[this.width << 2];
        for (int index = 0; index < this.width; index++) {
            // Width 100: index 50 gives 128; index 0 gives 128 − (int)127.5 = 1.
            int intensity = 128 - (int) ((double) Math.abs(index - this.width / 2) / this.width * 255D);
            // The intensity goes into the alpha byte; the colour stays 0x880000.
            int argb = 0x880000 | intensity << 24;
            gradient[index] = argb;
            gradient[index + (this.width)] = argb;
            gradient[index + (this.width << 1)] = argb;
            gradient[index + this.width * 3] = argb;
        }
    }

    protected final void paintHighlight(Graphics graphics, Cell cell, boolean selected, int x, int y, int w, int h,
                                        boolean paintFocus, boolean paintSelection) {
        if (selected) {
            int cellHeight = getPreferredHeight(cell);
            int rowY = y;
            // fill the cell in strips of at most four pixels
            while (rowY < y + cellHeight) {
                // Centred on x, so half the gradient lies to the left of the cell.
                graphics.drawRGB(gradient, 0, this.width, x - this.width / 2, rowY, this.width, Math.min(4, y + cellHeight - rowY), true);
                rowY += 4;
            }
        }
        super.paintHighlight(graphics, cell, selected, x, y, w, h, paintFocus, paintSelection);
    }

    protected final int getPreferredWidth(Cell cell) {
        return super.getPreferredWidth(cell);
    }
}
