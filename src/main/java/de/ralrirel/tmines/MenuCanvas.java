package de.ralrirel.tmines;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuCanvas extends Canvas implements CommandListener {

	/// Double-Buffer
	Image buffer = Image.createImage(getHeight(),getWidth());
	
	/// Double-Buffer Drawing Context
	Graphics bufferGraphics = buffer.getGraphics();
	
	/// The labels to be painted, will be scrolled in paint(Graphics), set by constructor
	protected String[] items;
	
	/// The item indicated as current
	int selectedIndex = 0;
	
	/// The first item to be painted
	int topIndex = 0;
	
	/// The last item to be painted at last paint call (zero-based)
	int lastVisibleIndex;
	
	/// Shared random generator
	static Random random = new Random();
	
	Command helpCommand = new Command("Help", Command.SCREEN, 2);
	
	/// Image to be drawn left to the current item, loaded once by the static initializer
	static Image flagImage = null;
	static {
		try {
			flagImage = Image.createImage("/flag9.png");
		} catch(Exception e) { }
	}
	
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	
	int textX, lineHeight;
		
	MenuCanvas(String[] items) {
		this.items = items;
		addCommand(new Command("Select", Command.OK,1));
		setCommandListener(this);
		textX = Math.max(0,(getWidth() - 15 - font.stringWidth("High Scores")) / 2);
		lineHeight = font.getHeight();
	}
	
	/**
	 * J2ME callback after pressing Select Softkey.
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command c, Displayable d) {
		onSelect(selectedIndex);
	}

	/**
	 * Joystick callback.
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	protected void keyPressed(int key) {
		int trans = getGameAction(key);
		if(trans == DOWN) {
			if(selectedIndex < items.length - 1) {
				selectedIndex++;
				if(lastVisibleIndex < selectedIndex) {
					topIndex++;
				}
				repaint();
			}
		} else if(trans == UP) {
			if(selectedIndex > 0) {
				selectedIndex--;
				if(topIndex > selectedIndex) {
					topIndex--;
				}
				repaint();
			}
		} else if( trans == FIRE)
			onSelect(selectedIndex);
	}
	
	/**
	 * J2ME callback from screen system.
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	public void paint(Graphics g) {
		g.setColor(0,0,0);
		g.fillRect(0,0,getWidth(),getHeight());
		// center image horizontally
		g.drawImage(MinesCanvas.faceImages[0], getWidth()/2, 0, Graphics.TOP | Graphics.HCENTER);
		int y = 10 + MinesCanvas.faceImages[0].getHeight();
		g.setColor(230,20,20);
		g.setFont(font);
		
		// draw the items, not beyond the bottom margin
		int i = topIndex;
		do {
			g.drawString(items[i], textX+15, y, Graphics.TOP | Graphics.LEFT);
			y += lineHeight;
			if(y <= getHeight() - lineHeight
					&& i < items.length - 1 )
				i++;
			else break;
		} while(true);
		// remember the last item drawn
		lastVisibleIndex = i;
		g.drawImage(flagImage, textX, 10 + MinesCanvas.faceImages[0].getHeight()
					+ (selectedIndex - topIndex)*lineHeight + lineHeight/2,
				Graphics.VCENTER | Graphics.LEFT);
		// draw up and down arrows to indicate more items to show
		g.setColor(200,200,20);
		int arrowX = getWidth() -14;
		if(topIndex > 0) {
			g.drawLine(arrowX + 7, 25, arrowX + 3, 29);
			g.drawLine(arrowX + 7, 25, arrowX + 11, 29);
		}
		if(lastVisibleIndex < items.length-1) {
			g.drawLine(arrowX + 7, getHeight()-10, arrowX + 3, getHeight()-14);
			g.drawLine(arrowX + 7, getHeight()-10, arrowX + 11, getHeight()-14);
		}
	}
	
	protected abstract void onSelect(int index);
}
