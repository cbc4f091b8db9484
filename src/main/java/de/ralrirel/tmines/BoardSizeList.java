/*
 * Lets the user pick one of three board sizes and stores it as TMines.instance.levelSize (7, 9 or
 * 13). The constructor preselects the entry matching the current levelSize. When a command fires,
 * the list index is mapped back to a size, unless the command is Cancel. In every case control
 * then returns through startApp.
 */
package de.ralrirel.tmines;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class BoardSizeList extends List implements CommandListener {
	
	public BoardSizeList() {
		super("Choose Level", IMPLICIT);
		try {
			append("Small", Image.createImage("/simple7.png"));
			append("Medium", Image.createImage("/simple9.png"));
			append("Large", Image.createImage("/simple13.png"));
		} catch(Exception e) { append("Small", null); append("Medium", null); append("Large", null); }
		// Any levelSize other than 7 or 9 preselects "Large", so 13 or an unexpected value both
		// land on index 2.
		setSelectedIndex(TMines.instance.levelSize == 7 ? 0
						: TMines.instance.levelSize == 9 ? 1 : 2,
				true);
		setCommandListener(this);
		addCommand(new Command("Ok",Command.OK,1));
		addCommand(new Command("Cancel",Command.BACK,2));
	}
	
	/**
	 * J2ME Callback from Screen.
	 * @param   c   Either SELECT_COMMAND or another command
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command c, Displayable d) {
		// Both the list's implicit select and the Ok command take this branch and store the
		// choice, for example index 1 gives 9.
		if(c.getCommandType() != Command.BACK) {
			TMines.instance.levelSize = getSelectedIndex() == 0 ? (short) 7
									: getSelectedIndex() == 1 ? (short) 9 : (short) 13;
		}
		// This runs for Cancel too, so leaving the list always restarts the app with whatever
		// levelSize is now set.
		TMines.instance.startApp();
	}
}
