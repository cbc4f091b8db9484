/*
 * Each test drives the one running TMines instance through the HeadlessHost helpers: menu items,
 * soft-key presses and board keys all run on the host's event thread. The tests then read the
 * game's private fields by reflection to check its state. Every test shares that instance, so the
 * before and after methods reset the level and keys and close any open board. That way no test
 * depends on what ran before it.
 */
package de.ralrirel.tmines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of ../shared/JOBS.md, one test each, through the running MIDlet; the trial is in TrialTest.
 */
public class TMinesTest extends HeadlessHost {

	/**
	 * Puts back an 8 by 8 board with 10 mines and cell size 9, and a fixed key binding, because
	 * earlier tests change these on the shared instance.
	 */
	@Before
	public void easyLevelAndFirstKeys() {
		TMines a = app();
		a.boardWidth = 8; a.boardHeight = 8; a.mineCount = 10; a.levelSize = 9;
		ControlsForm.loadKeys(new byte[]{0, 1, 2}, 0);
	}

	/**
	 * Closes a board left open by a test (pause, then End) so the next test starts from the menu;
	 * tests that already ended their board leave it null and skip this.
	 */
	@After
	public void endTheGame() throws Exception {
		if(app().board != null) end(app().board);
	}

	@Test
	public void launchShowsTheMenuWhichMovesAndSelects() throws Exception {
		// Starts a new TMines as the host's launcher does, so the menu seen here is the one shown
		// on a fresh launch.
		hostStarts();
		MenuCanvas menu = app().menu;
		assertSame(menu, shown());
		// The assertion below holds only if these three keys leave the highlight on the entry that
		// opens LevelMenu.
		onHost(() -> menu.keyPressed(menu.getKeyCode(Canvas.UP)));
		onHost(() -> menu.keyPressed(menu.getKeyCode(Canvas.DOWN)));
		onHost(() -> menu.keyPressed(menu.getKeyCode(Canvas.FIRE)));
		assertTrue(shown() instanceof LevelMenu);
		press(shown(), "Cancel");
		// One more step down: pressing Select there opens BoardSizeList, the entry below.
		onHost(() -> menu.keyPressed(menu.getKeyCode(Canvas.DOWN)));
		press(menu, "Select");
		assertTrue(shown() instanceof BoardSizeList);
	}

	@Test
	public void newGameShowsTheKeysThenThePauseHintThenStartsTheClock() throws Exception {
		// With showHelp set, the first Start screen is the key help; it clears the flag, and the
		// second Start ends the intro.
		MinesCanvas.showHelp = true;
		menu(0);
		MinesCanvas b = app().board;
		await("the board", () -> b.ready);
		assertSame(b, shown());
		press(b, "Start");
		assertFalse(MinesCanvas.showHelp);
		assertTrue(b.showIntro);
		press(b, "Start");
		assertFalse(b.showIntro);
		assertEquals("Open Flag", labels(b));
		// A start time within 5 seconds of now shows the clock began at the second Start.
		assertTrue(System.currentTimeMillis() - (Long) get(b, "startTime") < 5000);
	}

	@Test
	public void cursorMovesWithKeysAndJoystickAndLargeBoardsScroll() throws Exception {
		MinesCanvas b = newGame();
		// From 0,0: up and left stay at the edge, right gives X 1, down and 8 give Y 2, so keys
		// and joystick move alike and the cursor stops at the border.
		key(b, Canvas.KEY_NUM2);
		key(b, Canvas.KEY_NUM4);
		key(b, b.getKeyCode(Canvas.RIGHT));
		key(b, b.getKeyCode(Canvas.DOWN));
		key(b, Canvas.KEY_NUM8);
		assertEquals(1, cursor(b, "X"));
		assertEquals(2, cursor(b, "Y"));

		// A 30 by 16 board with 7-pixel cells is wider than the screen, so the view has to scroll.
		app().boardWidth = 30; app().boardHeight = 16; app().mineCount = 99; app().levelSize = 7;
		b = newGame();
		moveTo(b, 29, 0);
		// Key 6 on the last column keeps X at 29.
		key(b, Canvas.KEY_NUM6);
		assertEquals(29, cursor(b, "X"));
		assertTrue((Short) get(b, "hScrollStart") > 0);
		// Scrolled fully right, the board's left edge lies where its 210-pixel width ends 3 pixels
		// short of the screen's right edge.
		assertEquals(b.getWidth() - 3 - 30 * 7, (short) (Short) get(b, "boardX"));
		moveTo(b, 0, 0);
		assertEquals(0, (short) (Short) get(b, "hScrollStart"));
		assertEquals(0, (short) (Short) get(b, "boardX"));
	}

	@Test
	public void openFloodsAnEmptyAreaAndAMineEndsTheGame() throws Exception {
		MinesCanvas b = newGame();
		// A value of 0 means no flag bits, not open, and no count in the low nibble, so opening it
		// must flood its neighbours.
		int[] empty = find(b, (x, y) -> cells(b)[y][x] == 0);
		moveTo(b, empty[0], empty[1]);
		key(b, app().openKey);
		for(int[] n : around(empty[0], empty[1])) assertTrue(isOpen(b, n[0], n[1]));
		assertFalse(b.gameOver);

		int[] mine = find(b, (x, y) -> isMine(b, x, y));
		moveTo(b, mine[0], mine[1]);
		key(b, app().openKey);
		assertTrue(b.gameOver);
		// Face state 3 follows a mine; after it, every mine must show as open.
		assertEquals((byte) 3, get(b, "faceState"));
		assertEquals("Restart End", labels(b));
		for(int y = 0; y < 8; y++)
			for(int x = 0; x < 8; x++) assertTrue(!isMine(b, x, y) || isOpen(b, x, y));
	}

	@Test
	public void flagTogglesAFieldThatThenWillNotOpenAndTheCounterFollows() throws Exception {
		MinesCanvas b = newGame();
		press(b, "Flag");
		// Bit 4 of a cell is its flag; the first Flag press marks the cursor's start cell at 0,0.
		assertEquals(1 << 4, cells(b)[0][0] & (1 << 4));
		assertEquals((short) 1, get(b, "flagCount"));
		key(b, app().openKey);
		assertFalse(isOpen(b, 0, 0));
		key(b, app().flagKey);
		assertEquals(0, cells(b)[0][0] & (1 << 4));
		assertEquals((short) 0, get(b, "flagCount"));

		int[] safe = find(b, (x, y) -> !isMine(b, x, y));
		moveTo(b, safe[0], safe[1]);
		key(b, app().openKey);
		// Flagging an opened cell leaves it unflagged and the count at 0.
		key(b, app().flagKey);
		assertEquals(0, cells(b)[safe[1]][safe[0]] & (1 << 4));
		assertEquals((short) 0, get(b, "flagCount"));
	}

	@Test
	public void autoOpenOpensTheNeighboursOnceAllTheirFlagsArePlaced() throws Exception {
		MinesCanvas b = newGame();
		// Looks for a numbered cell without a mine that has at least one neighbour without a mine,
		// so auto-open has something to open.
		int[] c = find(b, (x, y) -> {
			if(isMine(b, x, y) || cells(b)[y][x] == 0) return false;
			for(int[] n : around(x, y)) if(!isMine(b, n[0], n[1])) return true;
			return false;
		});
		moveTo(b, c[0], c[1]);
		key(b, app().openKey);
		// With no flags yet placed around it, auto-open must open nothing.
		key(b, app().autoOpenKey);
		for(int[] n : around(c[0], c[1])) assertFalse(isOpen(b, n[0], n[1]));

		for(int[] n : around(c[0], c[1]))
			if(isMine(b, n[0], n[1])) {
				moveTo(b, n[0], n[1]);
				key(b, app().flagKey);
			}
		moveTo(b, c[0], c[1]);
		key(b, app().autoOpenKey);
		// Once every neighbouring mine is flagged, exactly the neighbours without mines are open.
		for(int[] n : around(c[0], c[1])) assertEquals(!isMine(b, n[0], n[1]), isOpen(b, n[0], n[1]));
		assertFalse(b.gameOver);
	}

	@Test
	public void aWinAsksForTheNameShowsItInHighScoresAndTakesNoMoreMoves() throws Exception {
		MinesCanvas b = newGame();
		// Floods can open later cells early, so only cells still closed are visited.
		for(int y = 0; y < 8; y++)
			for(int x = 0; x < 8; x++)
				if(!isMine(b, x, y) && !isOpen(b, x, y)) {
					moveTo(b, x, y);
					key(b, app().openKey);
				}
		assertEquals((byte) 2, get(b, "faceState"));
		// The win time is stored as the Easy record, index 0.
		assertEquals(get(b, "elapsedSeconds"), app().bestTimes[0]);
		NameInput name = (NameInput) shown();
		name.setString("Ada");
		press(name, "Ok");
		assertSame(b, shown());
		assertEquals("Restart End", labels(b));

		// The cursor is placed by reflection so that only the open key is under test after the
		// win.
		int[] mine = find(b, (x, y) -> isMine(b, x, y));
		set(b, "cursorX", (short) mine[0]);
		set(b, "cursorY", (short) mine[1]);
		key(b, app().openKey);
		assertFalse(isOpen(b, mine[0], mine[1]));
		assertEquals((byte) 2, get(b, "faceState"));

		// Menu item 4 lists the records; Easy comes first with the name and seconds.
		menu(4);
		MessageForm scores = (MessageForm) shown();
		assertTrue(((StringItem) scores.get(0)).getText().startsWith("Easy:\nAda (" + app().bestTimes[0] + "s)"));
		press(scores, "Ok");
		assertSame(app().menu, shown());
	}

	@Test
	public void restartBeginsANewBoardAndEndGoesBackToTheMenu() throws Exception {
		MinesCanvas b = newGame();
		int[] mine = find(b, (x, y) -> isMine(b, x, y));
		moveTo(b, mine[0], mine[1]);
		key(b, app().openKey);
		// Restart must build a new board object, which is then awaited until ready.
		press(b, "Restart");
		MinesCanvas again = app().board;
		assertNotSame(b, again);
		await("the new board", () -> again.ready);
		assertSame(again, shown());
		press(again, "End");
		assertNull(app().board);
		assertSame(app().menu, shown());
	}

	@Test
	public void starPausesAndResumeGoesOnWithoutCountingThePause() throws Exception {
		MinesCanvas b = newGame();
		key(b, Canvas.KEY_STAR);
		assertTrue(b.paused);
		assertEquals("Resume End", labels(b));
		// While paused, key 6 is ignored and the cursor stays at X 0.
		key(b, Canvas.KEY_NUM6);
		assertEquals(0, cursor(b, "X"));
		long startTime = (Long) get(b, "startTime");
		Thread.sleep(300);
		press(b, "Resume");
		assertFalse(b.paused);
		assertEquals("Open Flag", labels(b));
		// Resume moves the start time forward by at least the 300 ms paused, so the pause is not
		// counted.
		assertTrue((Long) get(b, "startTime") - startTime >= 300);
		int[] safe = find(b, (x, y) -> !isMine(b, x, y));
		moveTo(b, safe[0], safe[1]);
		key(b, app().openKey);
		assertTrue(isOpen(b, safe[0], safe[1]));
	}

	@Test
	public void hostPauseAndStartKeepThePausedGameAndAfterEndTheMenuComesBack() throws Exception {
		MinesCanvas b = newGame();
		// A host pause followed by a host start must keep the same board, still paused.
		onHost(() -> app().pauseApp());
		onHost(() -> app().startApp());
		assertSame(b, shown());
		assertTrue(b.paused);
		press(b, "End");
		// The menu must answer after End; Cancel on the level list leads back to it.
		menu(1);
		press(shown(), "Cancel");
		assertSame(app().menu, shown());
	}

	@Test
	public void setLevelTakesPresetsAndAUserSizeUpTo600Cells() throws Exception {
		menu(1);
		LevelMenu levels = (LevelMenu) shown();
		// Entry 2 is the 30 by 16 preset with 99 mines and cell size 7, checked as one product.
		select(levels, 2);
		assertSame(app().menu, shown());
		assertEquals(30 * 16 * 99 * 7, app().boardWidth * app().boardHeight * app().mineCount * app().levelSize);

		menu(1);
		levels = (LevelMenu) shown();
		assertEquals(2, levels.getSelectedIndex());
		select(levels, 3);
		SizeForm size = (SizeForm) shown();
		press(size, "Cancel");
		assertSame(levels, shown());
		select(levels, 3);
		size = (SizeForm) shown();
		// 30 columns by 21 rows is 630 cells, over 600, so it is refused and the height stays 16.
		size.sizeYField.setString("21");
		press(size, "Accept");
		Displayable tooBig = shown();
		assertEquals("Too big", tooBig.getTitle());
		assertEquals(16, app().boardHeight);
		press(tooBig, "Ok");
		assertSame(size, shown());
		// Each row is height, mines and the expected title; 2 rows give 60 cells, fewer than 61
		// mines.
		String[][] refused = {{"", "50", "No number"}, {"0", "0", "Too small"}, {"2", "61", "Too small"}};
		for(String[] r : refused) {
			size.sizeYField.setString(r[0]);
			size.minesField.setString(r[1]);
			press(size, "Accept");
			assertEquals(r[2], shown().getTitle());
			press(shown(), "Ok");
			assertSame(size, shown());
		}
		assertEquals(16 * 99, app().boardHeight * app().mineCount);
		// 30 by 20 is 600 cells, exactly the limit, and is taken.
		size.sizeYField.setString("20");
		size.minesField.setString("50");
		press(size, "Accept");
		assertSame(app().menu, shown());
		assertEquals(30 * 20 * 50, app().boardWidth * app().boardHeight * app().mineCount);
	}

	@Test
	public void cellSizeTakesSelectOrOkAndCancelKeepsTheOldSize() throws Exception {
		menu(2);
		BoardSizeList sizes = (BoardSizeList) shown();
		// Entry 1 is preselected to match cell size 9 set before each test; entry 2 gives 13 and
		// entry 0 gives 7.
		assertEquals(1, sizes.getSelectedIndex());
		select(sizes, 2);
		assertEquals(13, app().levelSize);

		menu(2);
		sizes = (BoardSizeList) shown();
		sizes.setSelectedIndex(0, true);
		press(sizes, "Ok");
		assertEquals(7, app().levelSize);

		menu(2);
		sizes = (BoardSizeList) shown();
		sizes.setSelectedIndex(1, true);
		press(sizes, "Cancel");
		assertEquals(7, app().levelSize);
		assertSame(app().menu, shown());
	}

	@Test
	public void controlsBindTheKeysAndRefuseTwoCommandsOnOneKey() throws Exception {
		menu(3);
		ControlsForm controls = (ControlsForm) shown();
		controls.openGroup.setSelectedIndex(2, true);
		controls.flagGroup.setSelectedIndex(0, true);
		controls.autoOpenGroup.setSelectedIndex(1, true);
		press(controls, "Ok");
		assertSame(app().menu, shown());

		menu(3);
		controls = (ControlsForm) shown();
		assertEquals(2, controls.openGroup.getSelectedIndex());
		// Auto-open on the flag's choice is refused as a conflict, and the earlier key 3 stays.
		controls.autoOpenGroup.setSelectedIndex(0, true);
		press(controls, "Ok");
		assertEquals("Conflict", shown().getTitle());
		assertEquals(Canvas.KEY_NUM3, app().autoOpenKey);

		MinesCanvas b = newGame();
		assertEquals("Flag AutoOp", labels(b));
		// Key 1 flags and then unflags the cell, and Fire opens it.
		key(b, Canvas.KEY_NUM1);
		assertEquals(1 << 4, cells(b)[0][0] & (1 << 4));
		key(b, Canvas.KEY_NUM1);
		key(b, b.getKeyCode(Canvas.FIRE));
		assertTrue(isOpen(b, 0, 0));
	}

	@Test
	public void messageScreensReturnToTheMenu() throws Exception {
		for(int item = 5; item <= 6; item++) {
			menu(item);
			Displayable message = shown();
			assertEquals(item == 5 ? "Help" : "About", message.getTitle());
			press(message, "Ok");
			assertSame(app().menu, shown());
		}
	}

	@Test
	public void quitSavesLevelKeysAndRecordsForTheNextStart() throws Exception {
		TMines before = app();
		before.boardWidth = 16; before.boardHeight = 16; before.mineCount = 40; before.levelSize = 13;
		ControlsForm.loadKeys(new byte[]{1, 2, 0}, 0);
		before.bestTimes[2] = 321; before.playerNames[2] = "Zed";
		// Menu item 7 quits, saving level, keys and records, and the host start that follows must
		// load them all back.
		menu(7);
		hostStarts();
		TMines after = app();
		assertSame(after.menu, shown());
		assertEquals(16 * 16 * 40 * 13, after.boardWidth * after.boardHeight * after.mineCount * after.levelSize);
		assertEquals(Canvas.KEY_NUM3, after.openKey);
		assertEquals(Canvas.KEY_NUM5, after.flagKey);
		assertEquals(Canvas.KEY_NUM1, after.autoOpenKey);
		assertEquals(321, after.bestTimes[2]);
		assertEquals("Zed", after.playerNames[2]);
	}
}
