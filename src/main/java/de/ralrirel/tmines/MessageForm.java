/*
 * Shows a titled text message and, on any command, switches back to a given screen. The form
 * displays itself as soon as it is constructed.
 */
package de.ralrirel.tmines;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class MessageForm extends Form implements CommandListener {

	Displayable returnTo;
	
	public MessageForm(String title, String message, Displayable returnTo) {
		super(title);
		append(new StringItem(null, message));
		addCommand(new Command("Ok",Command.OK,1));
		this.returnTo = returnTo;
		setCommandListener(this);
		// Construction alone puts the form on screen, so callers only need to create it.
		TMines.show(this);
	}
	
	/**
	 * J2ME Callback once OK is hit.
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command c, Displayable d) {
		// Every command, not only Ok, returns to the stored screen.
		TMines.show(returnTo);
	}
}
