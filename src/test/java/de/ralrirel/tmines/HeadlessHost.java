package de.ralrirel.tmines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts TMines once per test JVM in MicroEmulator's headless host and drives it as the host and a player do.
 */
public abstract class HeadlessHost {

	/**
	 * The flag loads TMines with the system class loader, the same one the tests use, so app()
	 * reads the running MIDlet's own static instance.
	 */
	@BeforeClass
	public static void startHost() throws Exception {
		Headless.main(new String[]{"--usesystemclassloader", "de.ralrirel.tmines.TMines"});
	}

	static TMines app() { return TMines.instance; }

	static void await(String what, BooleanSupplier done) throws InterruptedException {
		// Polls every 5 ms and fails after 2000 tries, about ten seconds.
		for(int i = 0; !done.getAsBoolean(); i++) {
			if(i == 2000) fail("timed out waiting for " + what);
			Thread.sleep(5);
		}
	}

	interface Action { void run() throws Exception; }

	/** Runs the action on the host's event thread, as the host hands on keys and commands, and waits for it. */
	static void onHost(Action action) throws Exception {
		// One-element arrays let the callback, which runs on the host's thread, hand back its
		// result where a captured local could not be assigned.
		final Throwable[] failed = {null};
		final boolean[] done = {false};
		Display.getDisplay(app()).callSerially(() -> {
			// Catching every Throwable still sets done, so a failing action is reported here
			// instead of as a timeout.
			try { action.run(); } catch(Throwable t) { failed[0] = t; }
			done[0] = true;
		});
		await("the host's events", () -> done[0]);
		if(failed[0] != null) throw new AssertionError(failed[0]);
	}

	/** The screen on the display, once the host has handled the events before this call. */
	static Displayable shown() throws Exception {
		// The empty action runs only after the events queued before it, so getCurrent sees what
		// they showed.
		onHost(() -> {});
		return Display.getDisplay(app()).getCurrent();
	}

	static void menu(int item) throws Exception {
		onHost(() -> app().handleMenu(item));
	}

	/** Highlights an entry of a list and selects it. */
	static void select(List list, int index) throws Exception {
		onHost(() -> {
			list.setSelectedIndex(index, true);
			((CommandListener) list).commandAction(List.SELECT_COMMAND, list);
		});
	}

	/** The host's own start of TMines, as its launcher's Start does. */
	static void hostStarts() throws Exception {
		TMines old = app();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// initMIDlet builds a new TMines, which is noticed as TMines.instance changing.
		await("a new TMines", () -> app() != old);
	}

	/** The commands on a screen, as its soft keys show them. */
	static Vector<?> commands(Displayable d) throws Exception {
		// getCommands is not public, so reflection is the only way to read a screen's soft keys.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector<?>) m.invoke(d);
	}

	static String labels(Displayable d) throws Exception {
		String labels = "";
		for(Object c : commands(d)) labels += ((Command) c).getLabel() + " ";
		return labels.trim();
	}

	/** Presses the soft key labelled so on the screen. */
	static void press(Displayable d, String label) throws Exception {
		for(Object c : commands(d))
			if(((Command) c).getLabel().equals(label)) {
				// Each screen is its own CommandListener, so the command goes straight to it, on
				// the host's thread.
				onHost(() -> ((CommandListener) d).commandAction((Command) c, d));
				return;
			}
		fail("no " + label + " on " + d + ", only " + labels(d));
	}

	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** New Game from the menu, through its intro, to a started game. */
	static MinesCanvas newGame() throws Exception {
		menu(0);
		MinesCanvas b = app().board;
		// Loops because Start may first leave the keys help and then the intro.
		await("the board", () -> b.ready);
		while(b.showIntro) press(b, "Start");
		return b;
	}

	/** Back to the menu as a player goes there from a game: pause, then End. */
	static void end(MinesCanvas b) throws Exception {
		// End is only offered while paused.
		onHost(() -> app().pauseApp());
		press(b, "End");
	}

	/** A key on the board, handled on the board's own thread. */
	static void key(MinesCanvas b, int key) throws Exception {
		onHost(() -> b.keyPressed(key));
		// The board's thread takes the key later and sets pendingKey back to -999995 once done.
		await("the key", () -> b.pendingKey == -999995);
	}

	static int cursor(MinesCanvas b, String axis) throws Exception {
		return ((Short) get(b, "cursor" + axis)).intValue();
	}

	static void moveTo(MinesCanvas b, int x, int y) throws Exception {
		// One key per cell: 6 right, 4 left, 8 down, 2 up.
		for(int dx = x - cursor(b, "X"); dx != 0; dx -= Integer.signum(dx)) key(b, dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
		for(int dy = y - cursor(b, "Y"); dy != 0; dy -= Integer.signum(dy)) key(b, dy > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
		assertEquals(x, cursor(b, "X"));
		assertEquals(y, cursor(b, "Y"));
	}

	static byte[][] cells(MinesCanvas b) throws Exception {
		return (byte[][]) get(b, "cellFlags");
	}

	static boolean isMine(MinesCanvas b, int x, int y) throws Exception {
		return (cells(b)[y][x] & 0xf) == 9;
	}

	static boolean isOpen(MinesCanvas b, int x, int y) throws Exception {
		return (cells(b)[y][x] & (1 << 6)) != 0;
	}

	interface CellTest { boolean at(int x, int y) throws Exception; }

	/** The first cell of the board that passes the test. */
	static int[] find(MinesCanvas b, CellTest test) throws Exception {
		// Row by row from the top left; fails the test if no cell passes.
		for(int y = 0; y < app().boardHeight; y++)
			for(int x = 0; x < app().boardWidth; x++)
				if(test.at(x, y)) return new int[]{x, y};
		fail("no such cell");
		return null;
	}

	/** The cells next to x, y on the board. */
	static Vector<int[]> around(int x, int y) {
		Vector<int[]> cells = new Vector<>();
		// Clipped to the board: a corner gets 3 cells, an edge 5, an inner cell 8.
		for(int y2 = y - 1; y2 <= y + 1; y2++)
			for(int x2 = x - 1; x2 <= x + 1; x2++)
				if((x2 != x || y2 != y) && x2 >= 0 && y2 >= 0 && x2 < app().boardWidth && y2 < app().boardHeight)
					cells.add(new int[]{x2, y2});
		return cells;
	}
}
