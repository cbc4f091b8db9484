/*
 * Offers three preset boards plus a user-defined option and writes the chosen width, height and
 * mine count into the shared TMines instance. On a preset choice the app restarts with the new
 * values. "User Defined..." instead hands control to a SizeForm. Cancel restarts without changing
 * anything.
 */
package de.ralrirel.tmines;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class LevelMenu extends List implements CommandListener {

	public LevelMenu() {
		super("Set Level", IMPLICIT);
		append("Easy (8x8x10)",null);
		append("Medium (16x16x40)",null);
		append("Hard (30x16x99)",null);
		append("User Defined...",null);
		// Any width other than 16 or 30, including 8 or a custom value, leaves the list's default
		// selection unchanged.
		if(TMines.instance.boardWidth == 16)
			setSelectedIndex(1,true);
		else if(TMines.instance.boardWidth == 30)
			setSelectedIndex(2,true);
		setCommandListener(this);
		addCommand(new Command("Cancel",Command.BACK,1));
	}
	
	/**
	 * J2ME Callback from Screen.
	 * @param   c   Either SELECT_COMMAND or the Cancel command
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command c, Displayable d) {
		TMines app = TMines.instance;
		if(c.getCommandType() == Command.BACK)
			app.startApp();
		else if(c == SELECT_COMMAND) {
			switch(getSelectedIndex()) {
				case 0: app.boardWidth = 8; app.boardHeight = 8; app.mineCount = 10;
				break;
				case 1: app.boardWidth = 16; app.boardHeight = 16; app.mineCount = 40;
				break;
				// Besides the 30x16 board with 99 mines, this preset also resets levelSize to 7.
				case 2: app.boardWidth = 30; app.boardHeight = 16; app.mineCount = 99; app.levelSize = 7;
				break;
				// Returns without calling startApp, passing this list to the SizeForm constructor.
				case 3: TMines.show(new SizeForm(this));
				return;
			}
			app.startApp();
		}
	}
}
