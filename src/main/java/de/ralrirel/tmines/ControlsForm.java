package de.ralrirel.tmines;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ControlsForm extends Form implements CommandListener {

	String[] keyOptions = {"1/Primary But.", "3/Second. But.", "5/Fire"};
	ChoiceGroup openGroup = new ChoiceGroup("Open Field", ChoiceGroup.EXCLUSIVE, keyOptions, null);
	ChoiceGroup flagGroup = new ChoiceGroup("Toggle Flag", ChoiceGroup.EXCLUSIVE, keyOptions, null);
	ChoiceGroup autoOpenGroup = new ChoiceGroup("Auto-Open", ChoiceGroup.EXCLUSIVE, keyOptions, null);

	/**
	 * Key codes for the three entries of keyOptions
	 */
	public static final int keyCodes[] = {Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM5};
	
	public ControlsForm() {
		super("Controls");
		append(openGroup);
		append(flagGroup);
		append(autoOpenGroup);
		byte[] dummy = new byte[3];
		saveKeys(dummy,0);
		openGroup.setSelectedIndex(dummy[0],true);
		flagGroup.setSelectedIndex(dummy[1],true);
		autoOpenGroup.setSelectedIndex(dummy[2],true);
		addCommand(new Command("Ok", Command.OK, 1));
		addCommand(new Command("Cancel", Command.BACK,1));
		setCommandListener(this);
	}
	
	
	/**
	 * Gives the index in keyCodes for a key code
	 * @param  key   One of the above key codes, presumably
	 * @return  index in keyCodes
	 */
	public static byte indexOfKey(int key) {
		byte index = 0;
		while(index < 3 && keyCodes[index] != key) index++;
		return index;
	}
	
	/**
	 * Fetches byte-values relevant to this class. <br/>
	 * fieldTypes:byte * 3
	 * @param  buffer   Output-buffer for data
	 * @param  bufferOffs   Write to buffer beginning at this offset
	 */
	public static void saveKeys(byte[] buffer, int bufferOffs) {
		TMines app = TMines.instance;
		buffer[bufferOffs++] = indexOfKey(app.openKey);
		buffer[bufferOffs++] = indexOfKey(app.flagKey);
		buffer[bufferOffs] = indexOfKey(app.autoOpenKey);
	}
	
	/**
	 * Sets properties fields. <br/>
	 * fieldTypes:byte * 3
	 * @param  buffer   Byte-Buffer with data to write
	 * @param  bufferOffs   Offset to start filling fields with data from given buffer
	 */
	public static void loadKeys(byte[] buffer, int bufferOffs) {
		TMines app = TMines.instance;
		/* Open Field */ app.openKey = keyCodes[ buffer[bufferOffs] ];
		switch(buffer[bufferOffs++]) {
			case 0:	app.primaryCommand = TMines.openCommand = new Command("Open", Command.OK, 1); break;
			case 1: app.secondaryCommand = TMines.openCommand = new Command("Open", Command.CANCEL, 1); break;
			default: app.defaultKey = app.openKey; 
		}
		/* Flag Field */ app.flagKey = keyCodes[ buffer[bufferOffs] ];
		switch(buffer[bufferOffs++]) {
			case 0:	app.primaryCommand = TMines.flagCommand = new Command("Flag", Command.OK, 1); break;
			case 1: app.secondaryCommand = TMines.flagCommand = new Command("Flag", Command.CANCEL, 1); break;
			default: app.defaultKey = app.flagKey;
		}
		/* AutoOpen Field */ app.autoOpenKey = keyCodes[ buffer[bufferOffs] ];
		switch(buffer[bufferOffs]) {
			case 0:	app.primaryCommand = TMines.autoOpenCommand = new Command("AutoOp", Command.OK, 1); break;
			case 1: app.secondaryCommand = TMines.autoOpenCommand = new Command("AutoOp", Command.CANCEL, 1); break;
			default: app.defaultKey = app.autoOpenKey;
		}
	}
	
	/**
	 * J2ME callback for done & cancel.
	 * @param  com   The command, of type OK or BACK
	 * @param  disp   The Displayable the command came from
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command com, Displayable disp) {
		switch(com.getCommandType()) {
			case Command.OK:
				if(openGroup.getSelectedIndex() != flagGroup.getSelectedIndex()
				&& flagGroup.getSelectedIndex() != autoOpenGroup.getSelectedIndex()
				&& openGroup.getSelectedIndex() != autoOpenGroup.getSelectedIndex())
				loadKeys(new byte[]{(byte) openGroup.getSelectedIndex(),
				(byte) flagGroup.getSelectedIndex(), (byte) autoOpenGroup.getSelectedIndex()}, 0);
				else { new MessageForm("Conflict", "Two or more commands share the same key.", this); return; } 
			case Command.BACK:
				TMines.instance.startApp();
		}
	}
}
