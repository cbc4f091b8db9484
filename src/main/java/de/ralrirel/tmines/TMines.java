package de.ralrirel.tmines;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TMines extends MIDlet {
	
	static TMines instance = null;
	
	/**
	 * Shows a Displayable on the display of this MIDlet.
	 * @param  screen   A Displayable to show
	 */	
	static void show(Displayable screen) {		Display.getDisplay(instance).setCurrent(screen);	}
	
	private static String[] menuItems = {"New Game", "Set Level", "Cell Size", "Controls", "High Scores", "Help", "About", "Quit"};
	MenuCanvas menu = new MenuCanvas(menuItems) {
		protected void onSelect(int item) {
			app.handleMenu(item);
		}
		TMines app = TMines.this;
	};
	
	/// List of three players with best times, sorted by difficulty (Easy, Medium, Hard)
	String[] playerNames = {"Nobody", "Nobody", "Nobody"};
	
	/// Best times for playerNames
	short[] bestTimes = {9999, 9999, 9999};

	/// Board width and height in cells
	short boardWidth = 8, boardHeight = 8;
	
	/// Number of mines
	short mineCount = 10;
	
	/// Cell size (7, 9 or 13), chosen in BoardSizeList
	short levelSize = 9;
	static Command flagCommand = null, openCommand = null, autoOpenCommand = null;
	Command primaryCommand = null, secondaryCommand = null;
	
	/// Key of the command that is bound to neither the primary nor the secondary command
	int defaultKey = Canvas.KEY_NUM5;
	int flagKey = Canvas.KEY_NUM1, openKey = Canvas.KEY_NUM3, autoOpenKey = Canvas.KEY_NUM5;
	
	/// The current game board object
	protected MinesCanvas board = null;
	
	/// Application State, gets evalued at startApp() - we can go back to MinesCanvas when true
	boolean started = false;
	
	/// Pending Trial Message, gets evaluated at startApp()
	boolean trialPending = true;
	
	/**
	 * Constructor reads persistent data and registers the static instance used by the other screens.
	 */
	public TMines() {
		instance = this;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("tmines", false);
			DataInputStream data = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			boardWidth = data.readShort();
			boardHeight = data.readShort();
			mineCount = data.readShort();
			levelSize = data.readShort();
			
			byte keys[] = new byte[3];
			for(int i=0; i<3; i++) keys[i] = (byte) data.read();
			ControlsForm.loadKeys(keys, 0);
			
			for(int i=0; i<3; i++) {
				bestTimes[i] = data.readShort();
				playerNames[i] = data.readUTF();
			}
		}
		catch(Exception e) {
			byte[] stdKeys = {0,1,2};
			ControlsForm.loadKeys(stdKeys, 0);
			// use default level settings, low scores
		}
		try { rs.closeRecordStore(); } catch(Exception e) {}
	}
	
	/**
	 * Writes properties instance fields to persistent storage. <br/>
	 * fieldTypes:short * 4, byte * 3, (short,[UTFLength])[3]
	 */
	protected void saveSettings() {
		try { RecordStore.deleteRecordStore("tmines"); } catch(Exception e) {}
		try {
			RecordStore rs = RecordStore.openRecordStore("tmines", true);
		
			ByteArrayOutputStream saveMe = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(saveMe);
			
			data.writeShort(boardWidth);
			data.writeShort(boardHeight);
			data.writeShort(mineCount);
			data.writeShort(levelSize);

			byte[] keys = new byte[3];
			ControlsForm.saveKeys(keys, 0);
			data.write(keys, 0, 3);
			
			for(short i=0; i<3; i++) {
				data.writeShort( bestTimes[i] );
				data.writeUTF( playerNames[i] );
			}
			
			rs.addRecord(saveMe.toByteArray(), 0, saveMe.size());
			rs.closeRecordStore();
		} catch(Exception e) {}
	}
	
	/**
	 * J2ME callback from system. Saves settings and quits app immediately.
	 * @param   unconditional   If false, then this MIDlet may request not to be destroyed
	 */
	protected void destroyApp(boolean unconditional) {
		saveSettings();
		notifyDestroyed();
	}

	/**
	 * J2ME callback before application gets hidden.
	 */
	protected void pauseApp() {
		if(board != null) {
			board.paused = true;
			board.pauseStart = System.currentTimeMillis();
			board.removeCommand(primaryCommand);
			board.removeCommand(secondaryCommand);
			board.addCommand(board.resumeCommand);
			board.addCommand(board.endCommand);
			board.updateBoard();
		}
	}
	
	/**
	 * J2ME callback on application start or reshow from background. Displays trial info or redraws board.
	 */
	protected void startApp() {
		if(! started) {
			if(bestTimes[1] == 9999 || !trialPending)
				show(menu);
			else {
				new MessageForm("Trial Version",
						"This is the trial version of TMines. If you think this game is worth two bucks, visit www.minegame.example to get the full version.\n  The developer appreciates your support.",
						menu);
				trialPending = false;
			}
		}
		else if(board != null) {
			board.boardDirty = board.clearBackground = board.hudDirty = true;
		}
	}
	
	/**
	 * Takes care of delegation of menu actions.
	 * @param  index  The index of the menu item that has been selected, call-back from MenuCanvas
	 */
	public void handleMenu(int index) {
		try { switch(index) {
			/* New Game */ case 0:
				if(board != null) { board.buffer = null; board.bufferGraphics = null; }
				board = null;
				System.gc(); // double-buffer
				show(board = new MinesCanvas());
				started = true;
			break;
			/* Set Level */ case 1:
				show(new LevelMenu());
			break;
			/* Cell Size */ case 2:
				show(new BoardSizeList());
			break;
			/* Controls */ case 3:
				show(new ControlsForm());
			break;
			/* High Scores */ case 4:
				new MessageForm("High Scores", "Easy:\n" + playerNames[0] + " (" + bestTimes[0] + "s)\n"
						+ "Medium:\n" + playerNames[1] + " (" + bestTimes[1] + "s)\n"
						+ "Hard:\n" + playerNames[2] + " (" + bestTimes[2] + "s)", menu);
			break;
			/* Help */ case 5:
				new MessageForm("Help",
				"Uncover all fields without hitting a mine. Digits on uncovered fields indicate the number "
				+"of mines in the immediate neighborhood. You may mark fields as mined with the flag command."
				+"\n Move around with joystick or 2-4-6-8 number keys.\nUncover a field with the Open command."
				+"\nThe AutoOpen command uncovers all fields in the neigborhood if the digit shown on the "
				+"current field equals the number of flags around.\nHit * during the game to pause or exit.", menu);
			break;
			/* About */ case 6:
				new MessageForm("About","TMines v1.1 (c) 2004-2007 www.minegame.example.", menu);
			break;
			/* Quit */ case 7:
				destroyApp(true);
		} } catch(Exception e) { new MessageForm("TMines Error",e.getClass().getName() + " " + e.getMessage(),menu); }
	}
	
}
