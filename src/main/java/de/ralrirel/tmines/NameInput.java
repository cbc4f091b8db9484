/*
 * Edits the name of one player, with the text box prefilled from playerNames. On OK it stores the
 * new name and sets three flags on the board. It then saves settings and shows the board again.
 */
package de.ralrirel.tmines;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class NameInput extends TextBox implements CommandListener {

	TMines app = TMines.instance;
	int playerIndex;
	
	public NameInput(int player) {
		// Starts with the player's current name and accepts at most 25 characters of any kind.
		super("Player Name", TMines.instance.playerNames[player], 25, TextField.ANY);
		playerIndex = player;
		setCommandListener(this);
		addCommand(new Command("Ok", Command.OK, 1));
	}

	/**
	 * J2ME Callback from Textbox.
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command c, Displayable d) {
		// Commands other than OK are ignored, and the text box stays on screen.
		if(c.getCommandType() == Command.OK) {
			app.playerNames[playerIndex] = getString();
			// Sets all three board flags before the board is shown again.
			app.board.redrawAll = true;
			app.board.clearBackground = true;
			app.board.boardDirty = true;
			app.saveSettings();
			TMines.show(app.board);
		}
	}
	
}
