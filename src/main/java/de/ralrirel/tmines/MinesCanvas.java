/*
 * Runs one minesweeper game on an MIDP canvas: it builds a grid of per-cell flag bytes holding
 * random mines and neighbour counts, turns key presses and commands into cursor moves, reveals,
 * flood fills and flags, and draws the result. Game actions add changed cells to dirtyCells and
 * set dirty flags. updateBoard then redraws those cells into an off-screen buffer, and paint
 * copies only the parts whose flags are set. Setup runs on a background thread and sets ready when
 * done, and each key press runs on its own thread, guarded by pendingKey. After Start, a Timer
 * refreshes the clock every half second, and boards larger than the screen scroll a window of
 * cells that follows the cursor.
 */
package de.ralrirel.tmines;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MinesCanvas extends Canvas implements CommandListener {
	
	/**
	 * The medium font sets statusHeight in initGame and is used for the HUD and the intro text.
	 */
	static Font font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	static Font smallFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static short statusHeight=12;
	
	/**
	 * Static, so a restarted canvas reloads the tile images only when the level's cell size
	 * differs from the last one loaded.
	 */
	private static short cellSize=-1; // changes with the level	
	private short boardX, boardY;
	private short boardWidth;
	private short boardHeight;
	
	/**
	 * Cuts one horizontal strip, named after the cell size, into square tiles. Frame i becomes
	 * numberImages[i], indexed by a revealed cell's low four bits, and frames 10 and 11 become
	 * coveredImages for plain and flagged covered cells.
	 */
	private void loadImages()  throws Exception {
		numberImages=new Image[10];
		Image rawImages=Image.createImage("/f"+cellSize+".png");
		for (int i=0; i<10; i++) {
			numberImages[i]=Image.createImage(cellSize, cellSize);
			numberImages[i].getGraphics().drawImage(rawImages, -i*cellSize, 0, Graphics.TOP|Graphics.LEFT);
		}
		coveredImages=new Image[2];
		for (int i=0; i<2; i++) {
			coveredImages[i]=Image.createImage(cellSize, cellSize);
			coveredImages[i].getGraphics().drawImage(rawImages, -(i+10)*cellSize, 0, Graphics.TOP|Graphics.LEFT);
		}
		
	} 
	/**
	 * Shared by every canvas instance; faceImages is filled once when the class loads.
	 */
	static Image[] numberImages=null, coveredImages=null, faceImages=null;
	
	static boolean showHelp=true;
	
	boolean ready=false;
	private Timer timer;
	boolean gameOver=false;
	private byte faceState=0;
	private short flagCount=0;
	static {
		try {
			Image faceImage=Image.createImage("/smiley.png");
			final int faceSize=12;
			faceImages=new Image[4];
			for (int i=0; i<4; i++) {
				faceImages[i]=Image.createImage(faceSize, faceSize);
				faceImages[i].getGraphics().drawImage(faceImage, -i*faceSize, 0, Graphics.TOP|Graphics.LEFT);
			}
		} catch (Exception e) {
		}
	}
	private long startTime;
	/**
	 * -1 means the clock is running and the HUD computes time live from startTime. endGame freezes
	 * the value here.
	 */
	private short elapsedSeconds=-1;
	
	/**
	 * Cells whose tiles must be redrawn on the next updateBoard. That method swaps in a fresh
	 * Vector, so cells added during a redraw wait for the next pass.
	 */
	Vector dirtyCells=new Vector();
	protected boolean boardDirty=false; // (re-)draw cells stored in dirtyCells
	protected boolean redrawAll=false; // redraw all cells
	protected boolean hudDirty=false; // redraw flag and time 
	protected boolean clearBackground=false; // recreate backgroound
		
	/**
	 * Set outside the shown code. Resume shifts startTime forward by the time elapsed since this
	 * value.
	 */
	long pauseStart;
	
	
	Command restartCommand=new Command("Restart", Command.OK, 1), startCommand=new Command("Start", Command.OK, 1), endCommand=new Command("End", Command.CANCEL, 2), resumeCommand=new Command("Resume", Command.OK, 1);
	
	class Cell {
		public short col;
		public short row;
		Cell(short col, short row) {
			this.col=col;
			this.row=row;
		}
	}
	private byte[][] cellFlags; // bits 0..3: number of neighbouring mines (9 = mine); bit 4: flagged; bit 6: revealed
	TMines g=TMines.instance;
	private short cursorX=0, cursorY=0;
	private boolean hScrolling=false, vScrolling=false;
	/**
	 * Indices of the first and last board column and row that fit on screen. They are only moved
	 * away from the board size when scrolling is enabled.
	 */
	private short hScrollStart=0, vScrollStart=0; // visible board area
	private short hScrollEnd=(short) (g.boardWidth-1), vScrollEnd=(short)(g.boardHeight-1); // visible board area
	
	private short unrevealedCount;
	private Cell[][] cellGrid;
	/**
	 * Every Cell, in row-major order, used when redrawAll asks for a full repaint of the buffer.
	 */
	private Vector allCells=new Vector();

	public Image buffer;
	public Graphics bufferGraphics;	
	boolean showIntro=true;
	boolean paused=false;
	MinesCanvas self;
	/**
	 * Static accessors let the anonymous TimerTask read startTime and end the game on this canvas.
	 */
	private static long getStartTime(MinesCanvas th) {
		return th.startTime;
	}

	
	private static void endGameOf(MinesCanvas th) {
		th.endGame();
	}

	/**
	 * Setup loads images and builds the board, so it runs on its own thread; paint shows the intro
	 * until ready becomes true.
	 */
	public MinesCanvas() {
		
		self=this;
		
		// initialise the game on a separate thread
		Thread initGameThread=new Thread() { 
			public void run() {
				try {
					initGame();
				} catch (Exception ignored) {		
				}
			}
		};
		initGameThread.start();
	}

	/**
	 * Must run before any key or command handling, because cellGrid, cellFlags and buffer are
	 * created here. It finishes by resetting pendingKey to the sentinel, so key presses are
	 * accepted.
	 */
	public void initGame() throws Exception {

		setCommandListener(this);

		
		// update images if cell size has changed
		if (g.levelSize!=cellSize) {
			cellSize=g.levelSize;
			loadImages();
		}
		statusHeight=(short) Math.max(font.getHeight(), 12);
		boardWidth=(short) (g.boardWidth*cellSize);
		boardHeight=(short) (g.boardHeight*cellSize);
		// Centres the board. A negative result means the board is wider than the screen.
		boardX=(short) ((getWidth()-boardWidth)/2);
		boardY=(short) ((getHeight()-statusHeight-boardHeight)/2);

		
		buffer=Image.createImage(boardWidth, boardHeight);
		bufferGraphics=buffer.getGraphics();
	
		cellFlags=new byte[g.boardHeight][g.boardWidth];
		cellGrid=new Cell[g.boardHeight][g.boardWidth];
		// The Cell objects are created once, so the same instance for a position can be queued in
		// dirtyCells many times.
		for (short y=0; y<g.boardHeight; y++) {
			for (short x=0; x<g.boardWidth; x++) {
				allCells.addElement(cellGrid[y][x]=new Cell(x, y));
			}
		}
		
		placeMines();
		// Counts covered cells. The game is won when this count drops to mineCount.
		unrevealedCount=(short) (g.boardWidth*g.boardHeight);
		
		// Three pixels are kept for the scroll bars. For example, with a screen width of 176 and
		// 16-pixel cells, hScrollEnd becomes 173/16 = 10, so the visible columns are 0 through 10.
		if (boardX<0) { // x scrolling
			hScrolling=true;
			hScrollStart=0;
			hScrollEnd=(short)((getWidth()-3)/cellSize);
			boardX=0;
			if (boardHeight>getHeight()-statusHeight-3) { // y scrolling
				vScrolling=true;
				vScrollStart=0;
				vScrollEnd=(short)((getHeight()-3-statusHeight)/cellSize);
				boardY=0;
			}
		} else if (boardY<statusHeight) { // y scrolling
			vScrolling=true;
			vScrollStart=0;
			vScrollEnd=(short)((getHeight()-3-statusHeight)/cellSize);
			boardY=0;
			if (boardWidth>getWidth()-3) { // x scrolling
				hScrolling=true;
				hScrollStart=0;
				hScrollEnd=(short)((getWidth()-3)/cellSize);
				boardX=0;
			}
		}
		
		
		// Forces the first updateBoard to draw every cell into the buffer and repaint the whole
		// screen, including the HUD.
		redrawAll=true;
		clearBackground=true;
		hudDirty=true;
		updateBoard();
		
		addCommand(startCommand);
		addCommand(endCommand);
		ready=true;
		
		repaint();
		pendingKey=-999995;
	}
	
	/**
	 * A flagged cell or an already revealed cell is left untouched. Otherwise the cell is
	 * uncovered, and the result decides between a loss, a flood fill of blank areas, and a win.
	 */
	public void reveal(short curX, short curY) {
		if (0!=(cellFlags[curY][curX]&(1<<4)))
			return;
		if (0!=(cellFlags[curY][curX]&(1<<6))) // already revealed
			return;
		cellFlags[curY][curX]|=(1<<6);
		unrevealedCount--;
		dirtyCells.addElement(cellGrid[curY][curX]);
		hudDirty=true;
		boardDirty=true;
		// A low nibble of 9 marks a mine. All mines are then uncovered and queued for drawing, and
		// the game ends as lost.
		if ((cellFlags[curY][curX]&(0xf))==9) {
			for (short y=0; y<g.boardHeight; y++) {
				for (short x=0; x<g.boardWidth; x++) {
					if ((cellFlags[y][x]&(0xf))==9) {
						cellFlags[y][x]|=(1<<6);
						dirtyCells.addElement(cellGrid[y][x]);
					}
				}
			}
			faceState=3;
			endGame();
			boardDirty=true;
			gameOver=true;
		} else {
			floodOpen(curX, curY);	
			// A win happens when only mine cells stay covered. For example, on an 8x8 board with
			// 10 mines, that is when unrevealedCount falls from 64 to 10.
			if (unrevealedCount==g.mineCount) {
				faceState=2;
				endGame();
				
				// Each row lists width, height and mine count. A win on a board matching one of
				// these rows is compared against the stored best time with the same index.
				short[][] recordLevels=new short[][] {
					{8, 8, 10},
					{16, 16, 40},
					{30, 16, 99}
				};
				for (byte i=0; i<3; i++) {
					if 	(
							g.boardWidth==recordLevels[i][0] &&
							g.boardHeight==recordLevels[i][1] &&
							g.mineCount==recordLevels[i][2]
							&& elapsedSeconds<g.bestTimes[i]) {
								g.bestTimes[i]=elapsedSeconds;
								Display.getDisplay(g).setCurrent(new NameInput(i));
								return;
							}
				}	
			}
		}
	}
		
	/**
	 * Stops the clock, swaps the play commands for Restart and End, and marks the HUD so the
	 * frozen time is shown.
	 */
	private void endGame() {
		timer.cancel();
		timer=null;
		elapsedSeconds=(short) ((System.currentTimeMillis()-startTime)/1000);
		removeCommand(g.primaryCommand);
		removeCommand(g.secondaryCommand);
		addCommand(restartCommand);
		addCommand(endCommand);
		hudDirty=true;
	}

	/**
	 * Only works on a revealed cell. The cell's uncovered, unflagged neighbours are opened when
	 * the number of flags around it equals its mine count.
	 */
	public void openNeighbors(short curX, short curY) {
		if (0==(cellFlags[curY][curX]&(1<<6))) return;
		Vector neighbors=new Vector(8);
		byte nNeighbors=0;
		for (short y2=-1; y2<2; y2++) {
			for (short x2=-1; x2<2; x2++) {
				if (x2==0&&y2==0)
					continue;
				if (y2+curY<0||y2+curY>=g.boardHeight||x2+curX<0||x2+curX>=g.boardWidth)
					continue;
				nNeighbors++;
				if (0==(cellFlags[y2+curY][x2+curX]&(1<<4))) {
					neighbors.addElement(cellGrid[y2+curY][x2+curX]);
				}
			}
		}
		// The unflagged count equals the in-board neighbour count minus the cell's number exactly
		// when the flag count matches that number. For example, a corner cell has 3 neighbours; if
		// its number is 1 and one neighbour is flagged, then 2 == 3 - 1, and the two others are
		// revealed.
		if (neighbors.size()==nNeighbors-(cellFlags[curY][curX]&0xf)) {
			for (byte i=0; i<neighbors.size(); i++) {
				Cell c=(Cell) neighbors.elementAt(i);
				if (0==(cellFlags[c.row][c.col]&(1<<6)))
					reveal(c.col, c.row);
						
			}
		}
	}
	
	/**
	 * Reused across calls as a work list and cleared at the start of each flood fill.
	 */
	Vector floodQueue=new Vector(40, 40);
	/**
	 * Breadth-first opening from a blank cell. The queue is walked by index while it grows, and
	 * only neighbours with a count of zero are added. Cells holding numbers are uncovered but end
	 * the spread.
	 */
	public void floodOpen(short curX, short curY) {
		
		if (0!=(cellFlags[curY][curX]&0xf)) return; // not empty
		
		floodQueue.removeAllElements();
		
		floodQueue.addElement(cellGrid[curY][curX]);

		
		for (short i=0; i<floodQueue.size(); i++) {

			Cell currentCell=(Cell) floodQueue.elementAt(i);
		
			// Clamps the 3x3 neighbourhood to the board, with exclusive end bounds. For example,
			// row 0 scans rows 0 and 1, and the last row scans up to boardHeight.
			short startSrcY=(short) (0==currentCell.row?0:currentCell.row-1);
			short endSrcY=(short) (g.boardHeight-1==currentCell.row?g.boardHeight:currentCell.row+2);
			short startSrcX=(short) (0==currentCell.col?0:currentCell.col-1);
			short endSrcX=(short) (g.boardWidth-1==currentCell.col?g.boardWidth:currentCell.col+2);
			for (short srcY=startSrcY; srcY<endSrcY; srcY++) {
				for (short srcX=startSrcX; srcX<endSrcX; srcX++) {
					
					// The revealed check also skips the cell being processed, so each cell is
					// counted and queued at most once.
					if (64==(cellFlags[srcY][srcX]&(1<<6)))
						continue;
					if (0!=(cellFlags[srcY][srcX]&(1<<4))) // flagged
						continue;
					
					cellFlags[srcY][srcX]|=(1<<6);
					unrevealedCount--;
					Cell cell=cellGrid[srcY][srcX];
					dirtyCells.addElement(cell);
					if (0==(cellFlags[srcY][srcX]&(0xf))) {
						floodQueue.addElement(cell);
					}
				}
			}
		
		}
			
		boardDirty=true;
		
	}

	/**
	 * Acts on the cursor cell. flagCount feeds the remaining-mines display, which goes negative
	 * when more flags than mines are set.
	 */
	public void toggleFlag() {
		if (0!=(cellFlags[cursorY][cursorX]&(1<<6))) // already revealed
			return;
		if (0!=(cellFlags[cursorY][cursorX]&(1<<4))) {
			cellFlags[cursorY][cursorX]&=~(1<<4);
			flagCount--;
		} else {
			cellFlags[cursorY][cursorX]|=(1<<4);
			flagCount++;
		}
		dirtyCells.addElement(cellGrid[cursorY][cursorX]);
		boardDirty=true;

	}

	private void drawScrollBars(Graphics g) {
		if (vScrolling) {
			g.setColor(0xc8, 0xc8, 0xc8);
			int barHeight=getHeight()-statusHeight-3;
			g.fillRect(getWidth()-3, statusHeight, 3, barHeight);
			g.setColor(0x1e, 0x1e, 0x1e);			
			// The thumb's position and length are scaled by the share of rows before and inside
			// the visible window.
			g.fillRect(getWidth()-2, statusHeight+1+(barHeight-5)*vScrollStart/this.g.boardHeight, 3, statusHeight+1+(vScrollEnd-vScrollStart)*(barHeight-5)/this.g.boardHeight);
		}
		if (hScrolling) {
			// x scroll
			int barWidth=getWidth();
			g.setColor(0xc8, 0xc8, 0xc8);
			g.fillRect(0, getHeight()-3, getWidth(), 3);
			g.setColor(0x1e, 0x1e, 0x1e);
			// Same scaling for columns. The +1 counts the last visible column inclusively.
			g.fillRect(1+(barWidth-5)*hScrollStart/this.g.boardWidth, getHeight()-2, 1+(barWidth-5)*(hScrollEnd-hScrollStart+1)/this.g.boardWidth, 2);
		}

		// Fills the 3x3 corner where the two scroll bars meet.
		g.setColor(0x00, 0x00, 0x00);
		g.fillRect(getWidth()-3, getHeight()-3, 3, 3);
	}
	/**
	 * Draws incrementally: each dirty flag is cleared here after its region is drawn, so a repaint
	 * without flags leaves earlier pixels as they are. The GAME OVER and PAUSED texts are drawn on
	 * every call.
	 */
	public void paint(Graphics g) {
		
		g.setFont(font);

		if (showIntro) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());
			if(showHelp) {	
				String[] labels={"1", "2", "3", "4", "5", "6", "7", "8", "9"};
				// keyNumbers maps each of the three entries to key 1, 3 or 5. That slot's label
				// then reads Open, Flag or AutoOpen.
				byte[] alternatives={0, 0, 0};
				ControlsForm.saveKeys(alternatives, 0);
				String[] symbols={"", "Up", "", "Left", "", "Right", " ", "Down", ""};
	
				int[] keyNumbers={0, 2, 4};
				symbols[keyNumbers[alternatives[0]]]="Open";
				symbols[keyNumbers[alternatives[1]]]="Flag";
				symbols[keyNumbers[alternatives[2]]]="AutoOpen";
	
				g.setFont(smallFont);
				g.setColor(250, 50, 50);
				g.drawString("Key Controls", getWidth()/2, 0, Graphics.TOP|Graphics.HCENTER);
	
				// The free height after seven small-font lines is split into three rows of
				// spacing. Each row draws a grey key label and the action under it.
				int KeyLineH=(getHeight()-7*smallFont.getHeight())/(3);
				int ColumnW=getWidth()/3;
				int labelW=smallFont.stringWidth("XX")/2;
				for (int y=0, elem=0;  y<3; y++) {
					int line_y=KeyLineH/2+smallFont.getHeight()+y*(KeyLineH+smallFont.getHeight()*2);
					for (int x=0; x<3; x++, elem++) {
						int key_x=ColumnW/2+x*ColumnW;
						g.setColor(150, 150, 150);
						g.fillRect(key_x-labelW, line_y, 2*labelW, smallFont.getHeight());
						g.setColor(200, 20, 20);
						g.drawString(labels[elem], key_x, line_y, Graphics.TOP|Graphics.HCENTER);
						g.setColor(255, 255, 255);
						g.drawString(symbols[elem], key_x, line_y+smallFont.getHeight(), Graphics.TOP|Graphics.HCENTER);
		
					}
				}
			} else {
				g.setColor(200, 20, 20);
				if (!ready)
					g.drawString("Preparing...", getWidth()/2, (getHeight()-3*font.getHeight())/2, Graphics.TOP|Graphics.HCENTER);
				g.drawString("During game,", getWidth()/2, getHeight()/2, Graphics.TOP|Graphics.HCENTER);
				g.drawString("press * for pause", getWidth()/2, getHeight()/2+font.getHeight(), Graphics.TOP|Graphics.HCENTER);
			}
			return;
		}
		if (clearBackground) {
			clearBackground=false;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if (boardDirty) {
			boardDirty=false;
			// Clips away the status bar and any scroll-bar strip, so the shifted buffer cannot
			// draw over them.
			g.setClip(0, statusHeight, hScrolling?getWidth()-3:getWidth(), vScrolling?getHeight()-3-statusHeight:getHeight()-statusHeight); // don't draw to the scroll bar region.
			g.drawImage(buffer, boardX, boardY+statusHeight, Graphics.LEFT|Graphics.TOP);
			g.setClip(0, 0, getWidth(), getHeight());
			if (hScrolling||vScrolling)
				drawScrollBars(g);
		}
		if (hudDirty) {
			hudDirty=false;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), statusHeight);
			g.setColor(255, 20, 20);
			// Remaining mines are the mine count minus the flags set. The count is not clamped.
			int remainingMines=(this.g.mineCount-flagCount);
			g.drawString(String.valueOf(remainingMines), 1, 0, Graphics.TOP|Graphics.LEFT);
			g.drawImage(faceImages[faceState], getWidth()/2, 0, Graphics.TOP|Graphics.HCENTER);

			g.drawString(elapsedSeconds==-1?String.valueOf((System.currentTimeMillis()-startTime)/1000):
				String.valueOf(elapsedSeconds), getWidth()-1, 0, Graphics.RIGHT|Graphics.TOP);
		}
		if (gameOver) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.setColor(255, 20, 20);
			g.drawString("GAME OVER", getWidth()/2, getHeight()/2, Graphics.TOP|Graphics.HCENTER);
		}
		if (paused) {
			g.setColor(255, 20, 20);
			g.drawString("PAUSED", getWidth()/2, getHeight()/2, Graphics.TOP|Graphics.HCENTER);
		}
		
	}

	/**
	 * Draws either the queued dirty cells or all cells into the off-screen buffer, then asks for a
	 * repaint of the board.
	 */
	public void updateBoard() {
		
		Vector changedCells;
		
		changedCells=dirtyCells;
		dirtyCells=new Vector();
		boardDirty=false;
		if (redrawAll) {
			redrawAll=false;
			changedCells=allCells;
			hudDirty=true;
		}

		for (int i=0; i<changedCells.size(); i++) {
			short x=((Cell)changedCells.elementAt(i)).col, y=((Cell)changedCells.elementAt(i)).row;
			if (64==(cellFlags[y][x]&(1<<6))) {
				// Revealed cells use their count as the tile index, so a revealed mine gets tile
				// 9.
				bufferGraphics.drawImage(numberImages[cellFlags[y][x]&0xf], x*cellSize, y*cellSize, Graphics.TOP|Graphics.LEFT);
			} else 
			{
				// Bits 4 and 5 are shifted down to pick the covered tile. Only bit 4 is set in
				// this code, so the index is 0 or 1.
				bufferGraphics.drawImage(coveredImages[(cellFlags[y][x]&(3<<4))>>4], x*cellSize, y*cellSize, Graphics.TOP|Graphics.LEFT);
				
			}
		}
		bufferGraphics.setColor(0, 0, 0);

		// The cursor outline is drawn after the tiles. Because a move queues the cursor's old
		// cell, that cell is redrawn without the outline.
		bufferGraphics.drawRect(cursorX*cellSize, cursorY*cellSize, cellSize-1, cellSize-1);
		boardDirty=true;
		repaint();
		
	}
	
	/**
	 * Draws mineCount positions without replacement from the list of flat indices, then adds one
	 * to the count of each non-mine neighbour of every mine.
	 */
	public void placeMines() throws Exception {
		for (short y2=0; y2<g.boardHeight; y2++) {
			for (short x2=0; x2<g.boardWidth; x2++) {
				cellFlags[y2][x2]=0;
			}
		}
		Random rand=new Random();
		Vector freeLocations=new Vector(g.boardWidth*g.boardHeight);
		for (int i=0; i<g.boardWidth*g.boardHeight; i++) {
			freeLocations.addElement(new Integer(i));
		}
		for (int i=0; i<g.mineCount; i++) {
			// Negative values are negated. The remainder then selects a position in the shrinking
			// list of free indices.
			int rnd=rand.nextInt();
			if (rnd<0)
				rnd=-rnd;
			int rnd2=rnd%freeLocations.size();
			int randElement=((Integer)freeLocations.elementAt(rnd2)).intValue();
			
			// Flat index to grid position. For example, index 19 on a board 8 wide gives row 2,
			// column 3.
			cellFlags[randElement/g.boardWidth][randElement%g.boardWidth]|=9; // 9 marks a mine
			freeLocations.removeElementAt(rnd2);
		}
		
		for (short y2=0; y2<g.boardHeight; y2++) {
			for (short x2=0; x2<g.boardWidth; x2++) {
				if ((cellFlags[y2][x2]&(0xf))==9) {
					
					for (short r=-1, x3; r<2; r++) {
						x3=(short) (x2+r);
						for (short s=-1, y3; s<2; s++) {
							y3=(short) (y2+s);
							if (!(r==0&&s==0)&&!(y3<0||y3>=g.boardHeight||x3<0||x3>=g.boardWidth))
								if (cellFlags[y3][x3]!=9) {
									cellFlags[y3][x3]++; // increase neighbor mine counters.
								}
						}
					}
				}
			}
		}
	}

	public void commandAction(Command c, Displayable s) {
		// Back or End drops this board and hands control back to the application's start.
		if (c.getCommandType()==Command.BACK||c==endCommand) {
			g.board=null;
			g.started=false;
			g.startApp();
		} else if (c==TMines.flagCommand) 
			keyPressed(g.flagKey);
		else if (c==TMines.openCommand) 
			keyPressed(g.openKey);
		else if (c==TMines.autoOpenCommand) 
			keyPressed(g.autoOpenKey);
		else if (c==startCommand) {
			// The first Start press only swaps the key help for the text intro. The second press
			// starts the game and the clock.
			if (showHelp) {
				showHelp=false;
			} else {
				startTime=System.currentTimeMillis();
				removeCommand(endCommand);
				removeCommand(startCommand);
				addCommand(g.primaryCommand);
				addCommand(g.secondaryCommand);
				timer=new Timer();
				// Fires every 500 ms after a 500 ms delay, marking the HUD so the running time is
				// redrawn. Nothing is refreshed while paused.
				timer.schedule(new TimerTask() {
					public void run() {
						// On boards other than 8x8 with 10 mines, play ends after 90 seconds while
						// bestTimes[1] equals 9999.
						if (trialTimed&&System.currentTimeMillis()-getStartTime(MinesCanvas.this)>90000&&TMines.instance.bestTimes[1]!=9999) {
							// end level instantly
							endGameOf(MinesCanvas.this);
							clearBackground=true;
							boardDirty=true;
							TMines.instance.started=false;
							new MessageForm("Trial Version", "This level has a time limit of 90 seconds. If you think this game is worth two bucks, visit www.minegame.example to get the full version.\n  The developer appreciates your support.", TMines.instance.menu);
							return;
						}
						if (paused)
							return;
						hudDirty=true;
						repaint();	
					}
				}, 500, 500);
				// Set after scheduling. The first timer run comes 500 ms later, so it already sees
				// this value.
				trialTimed=g.boardWidth!=8||g.boardHeight!=8||g.mineCount!=10;
				
				showIntro=false;
			}
			repaint();
		} else if (c==restartCommand) {
			g.board=null;
			try {
				buffer=null;
				// A new canvas redoes setup on its own thread. The static cellSize lets it skip
				// reloading images when the level size is unchanged.
				Display.getDisplay(g).setCurrent(g.board=new MinesCanvas());
			} catch (Exception ignored) {
				g.startApp();
			}
		} else if (c==resumeCommand) {
			removeCommand(endCommand);
			removeCommand(resumeCommand);
			addCommand(g.primaryCommand);
			addCommand(g.secondaryCommand);
			paused=false;
			clearBackground=true;
			boardDirty=true;
			repaint();
			// Moves the start time forward by the length of the pause, so the shown time leaves
			// the pause out.
			startTime+=System.currentTimeMillis()-pauseStart;
		}
		
	}

	
	boolean trialTimed=false;

	/**
	 * -999995 is the sentinel for "no key being handled". A press arriving while another is still
	 * being processed is dropped.
	 */
	int pendingKey=-999995;
	protected void keyPressed(int keyCode) {
		if (showIntro) return;
		if (pendingKey!=-999995) return;
		pendingKey=keyCode;
		
		// The key is handled off the event thread. Throwing is used to jump past the handling, and
		// the code after the catch always resets pendingKey.
		Thread keyThread=new Thread() {
			
			public void run() {
				try {
					
			int action=getGameAction(pendingKey);
			
			
			// * pauses through the application's pauseApp instead of being treated as a move.
			if (pendingKey=='*'&&!paused) {
				TMines.instance.pauseApp();
				throw new Exception();
			}
			// Input is ignored while paused, after a win (face 2) or after a loss.
			if (paused||faceState==2||gameOver)
				throw new Exception();
			faceState=0;
			
			hudDirty=true; // to clear the expression
			
			// map game actions to the number keys
			switch(action) {
			// Direction keys and joystick actions are turned into number keys 2, 4, 6 and 8. FIRE
			// becomes the configured default key, so it can match an action key below.
			case UP:
				pendingKey=KEY_NUM2;
				break;
			case DOWN:
				pendingKey=KEY_NUM8;
				break;
			case LEFT:
				pendingKey=KEY_NUM4;
				break;
			case RIGHT:
				pendingKey=KEY_NUM6;
				break;
			case FIRE:
				pendingKey=g.defaultKey;
				break;
			}
			switch(pendingKey) {
			case(KEY_NUM2):
				dirtyCells.addElement(cellGrid[cursorY][cursorX]);
				cursorY--;
				if (cursorY==-1)
					cursorY=0;
				dirtyCells.addElement(cellGrid[cursorY][cursorX]);
				
				// When the cursor comes within three cells of the window's top edge, the board
				// shifts one cell down. At the top the offset snaps to 0.
				if (vScrollStart>0&&cursorY<vScrollStart+3) { // 3 is the border that triggers motion.
					boardY+=cellSize;
					vScrollStart--;
					vScrollEnd--;
					if (vScrollStart==0)
						boardY=0;
				}
				break;
				
			case(KEY_NUM4):
				dirtyCells.addElement(cellGrid[cursorY][cursorX]);
				cursorX--;
				if (cursorX==-1)
					cursorX=0;
				dirtyCells.addElement(cellGrid[cursorY][cursorX]);
				if (hScrollStart>0&&cursorX<hScrollStart+3) { // 3 is the border that triggers motion.
					boardX+=cellSize;
					hScrollStart--;
					hScrollEnd--;
					if (hScrollStart==0)
						boardX=0;
				}
				break;
				
			case(KEY_NUM6):
				dirtyCells.addElement(cellGrid[cursorY][cursorX]);
				cursorX++;
				if (cursorX==g.boardWidth)
					cursorX--;
				dirtyCells.addElement(cellGrid[cursorY][cursorX]);
				// When the cursor passes three cells before the right window edge, the board
				// shifts one cell left. For example, with hScrollEnd 10, moving to column 8 (8 >
				// 7) shifts it. At the last column the board's right edge is aligned to 3 pixels
				// from the screen edge.
				if (hScrollEnd<g.boardWidth-1&&cursorX>hScrollEnd-3) { // 3 is the border that triggers motion.
					boardX-=cellSize;
					hScrollStart++;
					hScrollEnd++;
					if (hScrollEnd==g.boardWidth-1) 
						boardX=(short) (-boardWidth+getWidth()-3);
				}
				break;
			case(KEY_NUM8): 
				dirtyCells.addElement(cellGrid[cursorY][cursorX]);
				cursorY++;
				if (cursorY==g.boardHeight)
					cursorY--;
				dirtyCells.addElement(cellGrid[cursorY][cursorX]);
				// Vertical version of the same rule. At the bottom row, the board's bottom edge is
				// aligned above the 3-pixel bar.
				if (vScrollEnd<g.boardHeight-1&&cursorY>vScrollEnd-3) { // 3 is the border that triggers motion.
					boardY-=cellSize;
					vScrollStart++;
					vScrollEnd++;
					if (vScrollEnd==g.boardHeight-1) 
						boardY=(short) (-boardHeight+getHeight()-statusHeight-3);
				}
				break;
			}
 			
			// Compared after remapping, so an action bound to a number key that also moves the
			// cursor acts on the new cursor cell.
			if (pendingKey==g.openKey) {
				faceState=0;
				reveal(MinesCanvas.this.cursorX, MinesCanvas.this.cursorY);
			} else if (pendingKey==g.autoOpenKey) {
				openNeighbors(MinesCanvas.this.cursorX, MinesCanvas.this.cursorY);
			} else if (pendingKey==g.flagKey) {
				toggleFlag();
			}
			
			// Runs after every handled key, so both the moved cursor and any opened or flagged
			// cells are drawn.
			updateBoard();
				} catch (Throwable t) {	}
			pendingKey=-999995;
			}
			};
			keyThread.start();
		}


}
