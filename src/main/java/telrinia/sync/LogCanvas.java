/*
 * A scrollable full-screen log: each added line is stored and repainted below an icon that
 * alternates on every paint. The static instance, set by the constructor, is what the sync classes
 * write to, so a LogCanvas must exist before they log. paint also measures the widest line and the
 * total height, which keyPressed uses to limit scrolling.
 */
package telrinia.sync;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import telrinia.Resources;

public final class LogCanvas extends Canvas {
	private int canvasWidth;
	private int canvasHeight;
	private int lineHeight;
	private Font font;
	private int scrollX;
	private int scrollY;
	private int imageX;
	private int imageY;
	private int frame;
	private Image icons[];
	private int textY;
	private int contentHeight;
	private int maxLineWidth;
	public static LogCanvas instance;
	private Vector lines;
	private int backColor;
	private int textColor;
	private int pendingCount;

	public LogCanvas() {
		lines = new Vector();
		pendingCount = 0;
		font = null;
		scrollX = 0;
		scrollY = 0;
		imageX = 30;
		imageY = 30;
		frame = 0;
		textY = 10;
		contentHeight = 0;
		maxLineWidth = 0;
		backColor = 0xcc440000;
		textColor = 0xffffff;
		addCommand(new Command("Pls Wait", Command.EXIT, 1));
		icons = (new Image[] { Resources.getImage(111),
				Resources.getImage(112) });
		instance = this;
	}

	public final void addLine(String s) {
		Packet packet = new Packet('A', " ", s, -99);
		lines.addElement(packet);
		repaint();
	}

	protected final void paint(Graphics g) {
		// The font and canvas size are fetched on the first paint.
		if (font == null) {
			font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			canvasWidth = getWidth();
			canvasHeight = getHeight();
			lineHeight = font.getHeight();
		}
		// The first baseline is imageY plus two line heights, 30 + 2 × 14 = 58 with 14-pixel
		// lines; after the translate, the icon and the text scroll together.
		textY = lineHeight;
		g.setColor(backColor);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.setColor(textColor);
		g.setFont(font);
		g.translate(-scrollX, -scrollY);
		g.drawImage(icons[frame++], imageX, imageY, Graphics.HCENTER | Graphics.VCENTER);
		frame %= icons.length;
		textY += imageY + lineHeight;
		for (int i = 0; i < lines.size(); i++) {
			Packet packet = (Packet) lines.elementAt(i);
			String sender = packet.name;
			// Names longer than five characters lose their last five; the single-space name that
			// addLine uses stays as it is.
			if (packet.name.length() > 5)
				sender = packet.name.substring(0, packet.name.length() - 5);
			String line = new StringBuffer().append(sender).append(": ").append(
					packet.body).toString();
			int lineWidth;
			if ((lineWidth = font.stringWidth(line)) > maxLineWidth)
				maxLineWidth = lineWidth;
			g.drawString(line, 0, textY, Graphics.BASELINE | Graphics.LEFT);
			textY += lineHeight;
		}

		contentHeight = textY;
	}

	/**
	 * Each key moves the view 50 pixels, and only while it stays inside the sizes measured by the
	 * last paint.
	 */
	public final void keyPressed(int keyCode) {
		if (getGameAction(keyCode) == RIGHT) {
			if (scrollX + 50 < maxLineWidth)
				scrollX += 50;
		} else if (getGameAction(keyCode) == LEFT) {
			if (scrollX >= 50)
				scrollX -= 50;
		} else if (getGameAction(keyCode) == UP) {
			if (scrollY >= 50)
				scrollY -= 50;
		} else if (getGameAction(keyCode) == DOWN && scrollY + 50 < contentHeight)
			scrollY += 50;
		repaint();
	}
}
