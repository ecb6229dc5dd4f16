/*
 * Tests Inventory's reading and writing of invtran files kept in a JUnit temporary directory. line
 * builds one file line in the layout Inventory parses, and TransferTest also uses it. Each test
 * writes its lines with inventory, which points the object at that file. The tests check lookup
 * order and skipped keys, parsed fields, rewriting of changed lines only, backup copies, and a
 * null result for a missing file.
 */
package galronix.inventory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnovel.transfers.commons.Day;
import com.evnovel.transfers.commons.Record;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class InventoryTest {

	@TempDir
	Path dir;

	/** One invtran line: the product, then five weeks of seven days. */
	public static String line(String key, String description) {
		// Ten product fields. The key appears twice, and 1.5 is the conversion factor checked
		// below.
		StringBuilder sb = new StringBuilder(key + "|" + description + "|CARNES|" + key + "|KG|Y|0|1.5|ABC|1");
		for (int w = 0; w < 5; w++) {
			// Each week opens with five fields, the third being the unit cost w + 2.5. Seven day
			// groups follow with receipts w * 10 + d, transfers 1 and usage 0.25. Because each
			// group ends and the next begins with "|", days are separated by an empty field.
			sb.append("|10|20|").append(w + 2.5).append("|N|7");
			for (int d = 0; d < 7; d++)
				sb.append("|").append(w * 10 + d).append("|1|0.25|");
		}
		return sb.toString();
	}

	private Inventory inventory(String... lines) throws Exception {
		// The file name matches the year "26" and period "12" given to the constructor.
		// setFileName then points the object at this temporary file.
		Path file = dir.resolve("invtran.2612");
		Files.write(file, List.of(lines));
		Inventory inventory = new Inventory("26", "12", 3);
		inventory.setFileName(file.toString());
		return inventory;
	}

	@Test
	void findsRecordsInTheOrderAskedAndSkipsUnknownKeys() throws Exception {
		Inventory inventory = inventory(line("1001", "Carne molida"), line("1002", "Pan blanco"));
		// Unknown key 9999 is skipped, so the array holds two records in the order asked.
		Record[] records = inventory.findRecords(new String[] {"1002", "9999", "1001"});
		assertEquals(2, records.length);
		assertEquals("Pan blanco", records[0].getProduct().getDescription());
		assertEquals("1001", records[1].getProduct().getKey());
		assertEquals(1.5, records[1].getProduct().getConv_fact());
		assertEquals(5, records[1].getWeeks().length);
		// Week 2's unit cost is 2 + 2.5.
		assertEquals(4.5f, records[1].getWeek(2).getSubproduct().getUnitcost());
		Day day = records[1].getWeek(2).getDay(3);
		// Week 2, day 3 gives receipts 2 * 10 + 3.
		assertEquals(23f, day.getReceipts());
		assertEquals(0.25, day.getUsage());
		// The line has no value for simulated, which leaves the char default '\0'.
		assertEquals('\0', day.getSimulated());
	}

	@Test
	void updateRecordsRewritesOnlyTheChangedLines() throws Exception {
		String other = line("1002", "Pan blanco");
		Inventory inventory = inventory(line("1001", "Carne molida"), other);
		Record[] records = inventory.findRecords(new String[] {"1001"});
		records[0].getWeek(2).getDay(3).setReceipts(20.5f);
		records[0].getWeek(2).getDay(3).setTransfers(3.1f);
		// One record was passed and one line was rewritten.
		assertEquals(1, inventory.updateRecords(records));

		// "|23|1|0.25|" occurs only at week 2, day 3, so this replacement builds exactly the
		// expected line.
		String changed = line("1001", "Carne molida").replace("|23|1|0.25|", "|20.5|3.1|0.25|");
		// The untouched line and the line order stay as they were.
		assertEquals(List.of(changed, other), Files.readAllLines(Path.of(inventory.getFileName())));
		Record reread = inventory.findRecords(new String[] {"1001"})[0];
		assertEquals(3.1f, reread.getWeek(2).getDay(3).getTransfers());
	}

	@Test
	void backupLeavesACopy() throws Exception {
		Inventory inventory = inventory(line("1001", "Carne molida"));
		// The suffix is appended after a dot to the current file name.
		assertTrue(inventory.backup("bk"));
		assertArrayEquals(Files.readAllBytes(Path.of(inventory.getFileName())),
				Files.readAllBytes(Path.of(inventory.getFileName() + ".bk")));
	}

	@Test
	void findRecordsOnAMissingFileIsNull() throws Exception {
		Inventory inventory = inventory();
		// No file exists under this name, so findRecords gives null rather than an empty array.
		inventory.setFileName(new File(dir.toFile(), "invtran.9901").getPath());
		assertNull(inventory.findRecords(new String[] {"1001"}));
	}
}
