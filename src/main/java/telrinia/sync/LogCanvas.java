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
		addCommand(new Command("Pls Wait", 7, 1));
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
		if (font == null) {
			font = Font.getFont(32, 0, 8);
			canvasWidth = getWidth();
			canvasHeight = getHeight();
			lineHeight = font.getHeight();
		}
		textY = lineHeight;
		g.setColor(backColor);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.setColor(textColor);
		g.setFont(font);
		g.translate(-scrollX, -scrollY);
		g.drawImage(icons[frame++], imageX, imageY, 3);
		frame %= icons.length;
		textY += imageY + lineHeight;
		for (int i = 0; i < lines.size(); i++) {
			Packet packet = (Packet) lines.elementAt(i);
			String s = packet.name;
			if (packet.name.length() > 5)
				s = packet.name.substring(0, packet.name.length() - 5);
			String s1 = new StringBuffer().append(s).append(": ").append(
					packet.body).toString();
			int j;
			if ((j = font.stringWidth(s1)) > maxLineWidth)
				maxLineWidth = j;
			g.drawString(s1, 0, textY, 68);
			textY += lineHeight;
		}

		contentHeight = textY;
		lines.size();
	}

	public final void keyPressed(int i) {
		if (getGameAction(i) == 5) {
			if (scrollX + 50 < maxLineWidth)
				scrollX += 50;
		} else if (getGameAction(i) == 2) {
			if (scrollX >= 50)
				scrollX -= 50;
		} else if (getGameAction(i) == 1) {
			if (scrollY >= 50)
				scrollY -= 50;
		} else if (getGameAction(i) == 6 && scrollY + 50 < contentHeight)
			scrollY += 50;
		repaint();
	}
}
