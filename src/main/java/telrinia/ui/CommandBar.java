package telrinia.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws two soft-key labels at the bottom corners and sends key presses to the command listener.
 */
public final class CommandBar {

    private Displayable screen;
    private Command leftCommand;
    private Command rightCommand;
    private Command defaultCommand;
    private CommandListener listener;
    private boolean leftEnabled = true;
    private boolean rightEnabled = true;
    private char[] leftLabel;
    private char[] rightLabel;
    private Font font;
    private int labelWidth;
    private int[] buffer;

    public final void setCommands(Displayable d, Font font, Command c1, Command c2) {
        this.screen = d;
        this.font = font;
        // A default command that belongs to the slot being replaced is dropped, so an old BACK
        // command cannot stay the default.
        if (defaultCommand == rightCommand) {
            defaultCommand = null;
        }
        rightCommand = c2;
        if (rightCommand != null) {
            rightLabel = rightCommand.getLabel().toCharArray();
            // A BACK command becomes the default. The left slot is set second, so it wins if both
            // are BACK.
            if (rightCommand.getCommandType() == Command.BACK) {
                defaultCommand = c2;
            }
            setEnabled(c2, true);
        }
        // Run after each slot so both boxes are sized to the wider label.
        layoutLabels();
        if (defaultCommand == leftCommand) {
            defaultCommand = null;
        }
        leftCommand = c1;
        if (leftCommand != null) {
            leftLabel = leftCommand.getLabel().toCharArray();
            if (leftCommand.getCommandType() == Command.BACK) {
                defaultCommand = c1;
            }
            setEnabled(c1, true);
        }
        layoutLabels();
    }

    public final void setCommandListener(CommandListener cl) {
        listener = cl;
    }

    public final void setEnabled(Command c, boolean enabled) {
        if (c == leftCommand) {
            leftEnabled = enabled;
        }
        if (c == rightCommand) {
            rightEnabled = enabled;
        }
    }

    public final void handleKey(int keyCode) {
        // Key code -6 fires the left command and -7 the right. Disabled commands and a missing
        // listener are ignored.
        if (keyCode == -6) {
            if (leftCommand != null && listener != null && leftEnabled) {
                listener.commandAction(leftCommand, screen);
                return;
            }
        } else if (keyCode == -7) {
            if (rightCommand != null && listener != null && rightEnabled) {
                listener.commandAction(rightCommand, screen);
                return;
            }
        } else if (keyCode == -11 && defaultCommand != null && listener != null && (defaultCommand == leftCommand && leftEnabled || defaultCommand == rightCommand && rightEnabled)) {
            listener.commandAction(defaultCommand, screen);
        }
    }

    public final void paintCommands(Graphics graphics) {
        int width = screen.getWidth();
        int height = screen.getHeight();
        graphics.setFont(font);
        if (leftCommand != null) {
            drawLabel(graphics, leftLabel, width, height, leftEnabled, false);
        }
        if (rightCommand != null) {
            drawLabel(graphics, rightLabel, width, height, rightEnabled, true);
        }
    }

    /**
     * Rebuilds the shared background only when the wider label width changes. Example: width 40
     * and font height 14 give 42 × 15 = 630 pixels.
     */
    private void layoutLabels() {
        int widthA = leftLabel == null ? 0 : font.charsWidth(leftLabel, 0, leftLabel.length);
        int widthB = rightLabel == null ? 0 : font.charsWidth(rightLabel, 0, rightLabel.length);
        int totalWidth = Math.max(widthB, widthA);

        if (labelWidth != totalWidth) {
            labelWidth = totalWidth;
            buffer = new int[(labelWidth + 2) * (font.getHeight() + 1)];
            // From the second row on, the fill colour is used; the first row keeps the edge
            // colour.
            for (int y = labelWidth + 2; y < buffer.length; y++) {
                buffer[y] = 0xBB440000;
            }
            for (int x = 0; x < labelWidth + 2; x++) {
                buffer[x] = 0x88440000;
            }
            // The left and right columns of every row get the edge colour.
            for (int row = 0; row < font.getHeight() + 1; row++) {
                buffer[(labelWidth + 2) * row] = 0x88440000;
                buffer[(labelWidth + 2) * row + labelWidth + 1] = 0x88440000;
            }
        }
    }

    private void drawLabel(Graphics graphics, char[] label, int width, int height, boolean enabled, boolean right) {
        int labelHeight = font.getHeight();
        int x = 0;
        if (right) {
            // The right box ends flush with the screen edge; the left box starts at 0.
            x = width - labelWidth - 2;
        }
        // processAlpha is true, so the alpha in the buffer colours blends the box over the screen.
        graphics.drawRGB(buffer, 0, labelWidth + 2, x, height - labelHeight - 1, labelWidth + 2, labelHeight + 1, true);
        if (enabled) {
            graphics.setColor(0xFFFFFF);
        } else {
            graphics.setColor(0x888888);
        }
        graphics.drawChars(label, 0, label.length, x + labelWidth / 2 + (!right ? 1 : 2), height, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
