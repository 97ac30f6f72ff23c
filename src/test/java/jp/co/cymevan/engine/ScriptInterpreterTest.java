/*
 * Tests ScriptInterpreter's slot loading and wait opcodes with hand-built bytecode. Each test
 * loads a real entry so that a slot is in use, then swaps the slot's bytes for a sequence built by
 * code() and runs it with runSlot. Interpreter accepts every extended opcode and ignores commands,
 * so only the core opcodes are exercised.
 */
package jp.co.cymevan.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScriptInterpreterTest {

	/** Loads its entries from the game's evt00_data file */
	static class Interpreter extends ScriptInterpreter {
		Interpreter() {
			// Two 10-int arrays and a single PageScroller slot.
			super(new TouchManager(RuntimeEnvironment.getApplication(), 40), new int[10], new int[10], new PageScroller[1]);
		}

		/**
		 * Returns true for every extended opcode without acting on it.
		 */
		@Override public boolean handleExtendedOpcode(int cmd) {
			return true;
		}

		@Override public void onCommand(String param1, String param2) {
		}
	}

	/** Each number is written as 2 bytes, each string as its 2-byte length and UTF-8 bytes */
	private static byte[] code(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			byte[] text = part instanceof String ? ((String) part).getBytes(StandardCharsets.UTF_8) : new byte[0];
			// A number is written as its own value, a string as its UTF-8 byte length.
			int value = part instanceof String ? text.length : (Integer) part;
			// Big-endian: write keeps only the low 8 bits, so 6 becomes 0x00 0x06.
			out.write(value >> 8);
			out.write(value);
			out.write(text, 0, text.length);
		}
		return out.toByteArray();
	}

	@Test
	public void anEmptyFileNameLoadsTheEntryFromTheCurrentSlotsFile() {
		Interpreter s = new Interpreter();
		// The first load lands in slot 0.
		assertEquals(0, s.loadSlot("evt00_data", "ENTRY_06_INFO"));
		// Opcode 6 with an empty file name; the test expects the entry to load into slot 1 from
		// the file slot 0 came from.
		s.slotCode[0] = code(6, "", "ENTRY_05_BG", 0, 0);
		assertTrue(s.runSlot(0));
		assertTrue(s.slotLoaded[1]);
		assertEquals("ENTRY_05_BG", s.slotKeys[1]);
	}

	@Test
	public void aZeroWaitAndAWaitOnALoadWithNoFreeSlotBothGoOn() {
		Interpreter s = new Interpreter();
		s.loadSlot("evt00_data", "ENTRY_06_INFO");
		s.slotCode[0] = code(9, 0, 1);
		for (int i = 0; i < 3; i++) s.runSlot(0);
		// The zero wait must not stall the slot: it has finished within three runs.
		assertFalse(s.slotLoaded[0]);

		// Five more loads of the same entry; per the test name, opcode 8's load then finds no free
		// slot and must still let slot 0 go on.
		for (int i = 0; i < 5; i++) s.loadSlot("evt00_data", "ENTRY_06_INFO");
		s.slotCode[0] = code(8, "", "ENTRY_05_BG", 0, 1);
		for (int i = 0; i < 3; i++) s.runSlot(0);
		assertFalse(s.slotLoaded[0]);
	}
}
