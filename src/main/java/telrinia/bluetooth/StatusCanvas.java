package telrinia.bluetooth;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import telrinia.Resources;

/**
 * Log screen with a two-frame animation. The static instance is used by addLine calls across the
 * package, so a canvas must exist before them.
 */
public final class StatusCanvas extends Canvas {
    // Vector of Message objects
    private Vector logLines = new Vector();

    // The line of logLines at top of screen
    private int baseIndex = 0;

    // The screen's width in pixels and height in pixels
    private int width;
    private int height;

    // The height in pixels of a line of text in the
    // font used to display text in the message list
    private int lineHeight;
    private Font font;

    public static StatusCanvas instance;

    // *** --- MY VARIABLES, currently just used for anim, some used in paint() ***
    private int scrollX = 0;
    private int scrollY = 0; // the amount scrolled down. 0 means no scroll (default)

    // VARIABLES FOR IMAGES
    private int imgX = 30;

    private int imgY = 30;
    private int cCount = 0;

    private Image[] intImgs;

    private int yPos = 10;
    private int ySize = 0; // the vertical size of the info-on-Screen rectangle
                        // what is actually displayed is controlled by this
    private int xSize = 0;

    // The colors used to fill the background and
    // the font color for local messages
    private int background = 0xcc440000;
    /**
     * MIDP setColor takes 0xRRGGBB and ignores the top byte.
     */
    private int foreground = 0x00ffffff; // white

    public StatusCanvas() {
      
     addCommand(new Command("Pls Wait", Command.EXIT, 1));
     // ExportSession.instance must already be set when this runs.
     setCommandListener(ExportSession.instance);
      
      // ADDING ANIMATION
        intImgs = new Image[2];
        intImgs[0] = Resources.getImage(111);
        intImgs[1] = Resources.getImage(112);

        //std activity done, saving this obj ref in a 'static' variable, to access elsewhere
        this.instance = this;

        
    }
    
    // Add a line at the bottom of the screen
    public final void addLine(String line) {
       
        // The sender " " is shorter than 6 characters and is never trimmed, so every line draws as
        // " : text".
        Message msg = new Message(0, " ", line);
        logLines.addElement(msg);
        repaint();
    }

    protected final void paint(Graphics g) {
       
        // Size and font are read on the first paint only; later size changes are not picked up.
        if (font == null) {  // the first time only
           
            // Get the size of the canvas and get a font to draw with
            this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
               
            this.width = getWidth();
            this.height = getHeight();
            this.lineHeight = font.getHeight();
        }

        this.yPos = this.lineHeight; // y cordinates are considered with 0 at top of canvas.


        // Clear the background of the screen by
        // filling it with the background color
        g.setColor(background);
        g.fillRect(0, 0,  width, height);

        // Get the font to use when displaying text
        // and make its color the foreground color
        g.setColor(foreground);
        g.setFont(font);

       
        // Applied after the background fill, so the fill always covers the whole visible screen.
        g.translate(-scrollX, -scrollY);
       
        // Each paint shows the next frame, so the animation speed follows the repaint rate.
        g.drawImage(intImgs[cCount++], imgX, imgY, Graphics.HCENTER | Graphics.VCENTER);
        cCount %= intImgs.length;
        // Text starts below the image: lineHeight + 30 + lineHeight.
        yPos = yPos + imgY + this.lineHeight;
        
      

        // Draw each line of messages
        int i;
        Message msg;
        for (i = 0; i < logLines.size(); i++) {
            msg = (Message)logLines.elementAt(i);
            String toDraw = msg.sender;
            // Drops the last five characters of a sender name longer than 5.
            if (msg.sender.length() > 5) {
                toDraw = msg.sender.substring(0, msg.sender.length() - 5);
            }
            toDraw = toDraw + ": " + msg.text;

            // Calculate width of panel, as length of the longest line in (global) logLines
            int len = font.stringWidth(toDraw);
            // xSize only ever grows. It limits scrolling to the right.
            if (len > xSize) {
                xSize = len;
            }
            g.drawString(toDraw, 0, yPos, Graphics.BASELINE | Graphics.LEFT);
            yPos = yPos + this.lineHeight;
        }

        // Content height; scrolling down stops before it.
        ySize = yPos;              // calculated height of panel, after painting
        
    }

    /**
     * Scrolls in 50 px steps. Left and up never go below 0; right stops before xSize and down
     * before ySize.
     */
    public final void keyPressed(int keyCode) {
    
      if (getGameAction(keyCode) == Canvas.RIGHT) { // Right
    
           if((scrollX + 50) < xSize) scrollX = scrollX + 50;
        }else if(getGameAction(keyCode) == Canvas.LEFT) { // Left
           if (scrollX >= 50) {
               scrollX = scrollX - 50;
           }else {
               // do nothing
               }
           
        } else if (getGameAction(keyCode) == Canvas.UP) {
           if (scrollY >= 50) {

               scrollY = scrollY - 50;
           }else {
               // do nothing
               }

        } else if (getGameAction(keyCode) == Canvas.DOWN) {
          if(!((scrollY + 50) >= ySize)) {
          scrollY = scrollY + 50;
           } else {
            // do nothing
           }
       

        }
          repaint();
    }

    
   
}
