package de.ralrirel.tmines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * The trial, in a test JVM of its own: once a Medium record exists it stays for good.
 */
public class TrialTest extends HeadlessHost {

	@Test
	public void aMediumRecordBringsTheTrialNoteAndA90SecondLimitBeyondEasy() throws Exception {
		// Saved by the quit below, this record turns the trial on at the next start.
		app().bestTimes[1] = 100; // as a won Medium game leaves it
		menu(7);
		hostStarts();
		Displayable note = shown();
		assertEquals("Trial Version", note.getTitle());
		press(note, "Ok");
		assertSame(app().menu, shown());

		MinesCanvas easy = newGame();
		set(easy, "startTime", System.currentTimeMillis() - 91000);
		// More than 90 seconds on Easy leave the game running.
		Thread.sleep(1200);
		assertEquals("Open Flag", labels(easy));
		end(easy);

		app().boardWidth = 16; app().boardHeight = 16; app().mineCount = 40;
		MinesCanvas medium = newGame();
		set(medium, "startTime", System.currentTimeMillis() - 91000);
		await("the time limit", () -> "Trial Version".equals(Display.getDisplay(app()).getCurrent().getTitle()));
		assertEquals("Restart End", labels(medium));
		press(shown(), "Ok");
		menu(1);
		press(shown(), "Cancel");
		assertSame(app().menu, shown());
	}
}
