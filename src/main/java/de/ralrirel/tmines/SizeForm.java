/*
 * Lets the user enter board width, height and mine count, prefilled from TMines.instance, so that
 * instance must exist before construction. Accept parses and checks the three fields, stores them
 * in the app and calls startApp. Cancel shows the screen passed to the constructor.
 */
package de.ralrirel.tmines;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SizeForm extends Form implements CommandListener {

	private Displayable returnScreen;
	/**
	 * Maximum lengths of 2, 2 and 3 digits cap input at 99, 99 and 999, so the short casts below
	 * cannot overflow.
	 */
	TextField sizeXField = new TextField("Size X:", String.valueOf(TMines.instance.boardWidth), 2, TextField.NUMERIC);
	TextField sizeYField = new TextField("Size Y:", String.valueOf(TMines.instance.boardHeight), 2, TextField.NUMERIC);
	TextField minesField = new TextField("Number of Mines:", String.valueOf(TMines.instance.mineCount), 3, TextField.NUMERIC);
	
	public SizeForm(Displayable returnTo) {
		super("Define Screen");
		returnScreen = returnTo;
		append(sizeXField); append(sizeYField); append(minesField);
		addCommand(new Command("Accept",Command.OK,1));
		addCommand(new Command("Cancel",Command.BACK,1));
		setCommandListener(this);
	}

	/**
	 * J2ME callback when Button hit.
	 * @param  c   'Accept'/'Cancel'
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command c, Displayable d) {
		switch(c.getCommandType()) {
			case Command.OK:
				short sizeX, sizeY, mines;
				try {
					sizeX = (short) Integer.parseInt(sizeXField.getString());
					sizeY = (short) Integer.parseInt(sizeYField.getString());
					mines = (short) Integer.parseInt(minesField.getString());
				} catch(NumberFormatException e) {
					new MessageForm("No number","Please fill in all fields.",this);
					break;
				}
				// For example, 24 by 25 gives 600 and passes, while 25 by 25 gives 625 and is
				// rejected.
				if(sizeX*sizeY > 600) {
					new MessageForm("Too big","X x Y must not exceed 600.",this);
					break;
				}
				// A mine count equal to the cell count is still accepted.
				if(sizeX < 1 || sizeY < 1 || mines > sizeX*sizeY) {
					new MessageForm("Too small","X and Y must be at least 1, with room for all mines.",this);
					break;
				}
				TMines.instance.boardWidth = sizeX;
				TMines.instance.boardHeight = sizeY;
				TMines.instance.mineCount = mines;
				// startApp shows the menu if no game has started, otherwise it only flags the
				// existing board for a full repaint.
				TMines.instance.startApp();
				break;
			case Command.BACK:
				TMines.show(returnScreen);
		}
	}
	
}
