/*
 * Checks Logging against a java.awt.List. After 105 messages, 100 entries remain with the newest
 * first: m104 is at index 0 and m5 is last, so m0 to m4 are gone. An exception adds one line that
 * holds its message and stack frames separated by " / ", with no line breaks.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.List;

import org.junit.Test;

public class LoggingTest
{

	@Test
	public void listKeepsTheNewestHundredFirstAndAnExceptionOnOneLine()
	{
		List list = new List();
		Logging logging = new Logging(list);
		for (int i = 0; i < 105; i++) logging.LogMessage("m" + i);
		assertEquals(100, list.getItemCount());
		assertTrue(list.getItem(0).endsWith(" > m104"));
		assertTrue(list.getItem(99).endsWith(" > m5"));

		logging.LogException(new Exception("boom"));
		assertEquals(100, list.getItemCount());
		String line = list.getItem(0);
		assertTrue(line, line.contains(" > Exception: boom | Stacktrace: util.LoggingTest."));
		assertTrue(line.contains(" / "));
		assertFalse(line.contains("\n"));
	}

}
