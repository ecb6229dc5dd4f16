/*
 * Drives both transfer options through Main.main, inside the test JVM, against a local PostgreSQL
 * database "dbeyum" and fixed host directories. Before each test, setUp deletes ids 9100 to 9199
 * from the four transfer tables and clears op_grl_set_date. It rebuilds the ss_cat_time rows and
 * invcaldr.txt for three weeks of period 07, removes earlier invtran backups and dex/dim files,
 * and writes a fresh two-product invtran file. Each test seeds confirmed transfers with confirm
 * and calls run with "0" for out or "1" for in. It then checks the console text, database rows,
 * output files and inventory days read back through Inventory.
 */
package com.evnovel.transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnovel.transfers.commons.Day;
import com.evnovel.transfers.commons.Record;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import galronix.inventory.Inventory;
import galronix.inventory.InventoryTest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Both transfers through Main, on the host that stubs/host.sh lays out: stores 91 (local) and 92,
 * transfer ids 9100 to 9199, period 07 of this year, whose three weeks start on last week's Monday.
 */
class TransferTest {

	static final LocalDate TODAY = LocalDate.now();
	/**
	 * A day-of-week value runs from 1 for Monday to 7 for Sunday. On a Wednesday (3), 2 + 7 = 9
	 * days are taken off. Today therefore always falls in week index 1, and the calendar test
	 * expects week "2".
	 */
	static final LocalDate FIRST = TODAY.minusDays(TODAY.getDayOfWeek().getValue() - 1 + 7);
	static final String YY = String.format("%02d", TODAY.getYear() % 100);
	/**
	 * The year's last two digits followed by the period, the same name the back office reads for
	 * period 07.
	 */
	static final String INVTRAN = "invtran." + YY + "07";
	static final DateTimeFormatter MMDDYY = DateTimeFormatter.ofPattern("MMddyy");
	static final DateTimeFormatter FMS = DateTimeFormatter.ofPattern("yy-MM-dd");
	static final String[] TABLES = {"op_grl_confirm_transfer", "op_grl_confirm_transfer_detail", "op_grl_transfer",
			"op_grl_transfer_detail"};

	/**
	 * Opens a new connection for each call and binds values to parameters 1, 2, and so on. It
	 * returns the first column of the first row as text. It returns null when the statement yields
	 * an update count instead of rows, or when no row comes back.
	 */
	static String sql(String query, Object... values) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/dbeyum", "postgres", "");
				PreparedStatement statement = connection.prepareStatement(query)) {
			for (int i = 0; i < values.length; i++)
				statement.setObject(i + 1, values[i]);
			// execute is false for INSERT and DELETE, which have no result set to read.
			if (!statement.execute())
				return null;
			ResultSet result = statement.getResultSet();
			return result.next() ? result.getString(1) : null;
		}
	}

	/** A confirmed transfer of today from store 91 to 92: pairs of inv_id and quantity. */
	static void confirm(int id, int type, Object... products) throws Exception {
		// Columns in table order: id, source store 91, target store 92, the confirmation time, the
		// given type and a user name.
		sql("INSERT INTO op_grl_confirm_transfer VALUES (?, 91, 92, now(), ?, 'Gerente')", id, type);
		// products is read two items at a time, as key then quantity, so it needs an even length.
		for (int i = 0; i < products.length; i += 2)
			sql("INSERT INTO op_grl_confirm_transfer_detail VALUES (?, ?, ?, 'kg')", id, products[i], products[i + 1]);
	}

	/**
	 * Captures what Main prints by swapping System.out for an autoflushing buffer. The finally
	 * block puts the console back even if main throws.
	 */
	static String run(String option, String ids) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			Main.main(new String[] {option, ids});
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	static File[] files(String dir, String prefix) {
		return new File(dir).listFiles((d, name) -> name.startsWith(prefix));
	}

	static Path onlyFile(String dir, String prefix) {
		File[] found = files(dir, prefix);
		// The message names the directory and prefix, so a failure shows which output was missing
		// or duplicated.
		assertEquals(1, found.length, dir + "/" + prefix);
		return found[0].toPath();
	}

	static String extension(LocalDate date) {
		// Months map to one character of the string, with October to 'a' and December to 'c',
		// followed by the two-digit day. October 5 gives "a05".
		return "123456789abc".charAt(date.getMonthValue() - 1) + String.format("%02d", date.getDayOfMonth());
	}

	static Day day(String key, int week, int day) {
		// Rereads invtran through a new Inventory, so the check sees what Main wrote to disk.
		// Weeks and days are zero-based. Week 1, day 2 of product 1001 starts with receipts 12
		// from InventoryTest.line.
		Record record = new Inventory(YY, "07", 1).findRecords(new String[] {key})[0];
		return record.getWeek(week).getDay(day);
	}

	@BeforeEach
	void setUp() throws Exception {
		for (String table : TABLES)
			sql("DELETE FROM " + table + " WHERE transfer_id BETWEEN 9100 AND 9199");
		// All rows are removed, so a limit-day setting inserted by one test cannot affect the
		// next.
		sql("DELETE FROM op_grl_set_date");
		// Clears both the three weeks' dates and any period 7 rows of this year, so re-inserting
		// them cannot collide.
		sql("DELETE FROM ss_cat_time WHERE date_id BETWEEN ? AND ? OR (year_no = ? AND period_no = 7)", FIRST,
				FIRST.plusDays(20), TODAY.getYear());
		StringBuilder calendar = new StringBuilder();
		DateTimeFormatter mdy = DateTimeFormatter.ofPattern("MM/dd/yy");
		for (int week = 0; week < 3; week++) {
			LocalDate monday = FIRST.plusWeeks(week);
			// Each calendar line holds year/period/week, then that week's Monday and Sunday as
			// MM/dd/yy.
			calendar.append(YY + "/07/" + (week + 1) + " " + monday.format(mdy) + " " + monday.plusDays(6).format(mdy) + "\n");
			for (int day = 0; day < 7; day++)
				sql("INSERT INTO ss_cat_time VALUES (?, ?, 7, ?, ?)", monday.plusDays(day), TODAY.getYear(), 40 + week, day + 1);
		}
		Files.writeString(Path.of("/usr/fms/data/invcaldr.txt"), calendar);
		// Old backups and output files are removed, so the counts and onlyFile checks see only
		// this test's run.
		for (File old : files("/usr/fms/data", INVTRAN + "."))
			old.delete();
		for (File old : files("/usr/fms/op/rpts/sdc_dex", "00091dex."))
			old.delete();
		for (File old : files("/usr/fms/op/rpts/sdc_dim", "00091dim."))
			old.delete();
		Files.write(Path.of("/usr/fms/data", INVTRAN),
				List.of(InventoryTest.line("1001", "Carne molida"), InventoryTest.line("1002", "Pan blanco")));
	}

	@Test
	void outTransferWritesTheDexFileAndMovesReceiptsToTransfers() throws Exception {
		// Kept so the backup made by the run can be compared byte for byte with the file as it
		// was.
		byte[] before = Files.readAllBytes(Path.of("/usr/fms/data", INVTRAN));
		// 7777 is not in invtran: it is left out, and the quantities after it stay with their products.
		confirm(9101, 0, "7777", 9, "1001", 3.5, "1002", 2);
		String out = run("0", "9101|9201");

		assertTrue(out.contains("RTOUT: Transferencia realizada correctamente..."), out);
		assertEquals("9201", sql("SELECT neighbor_transfer_id FROM op_grl_transfer WHERE transfer_id = ?", 9101));
		// The detail table gets all three confirmed products, including 7777, while the dex file
		// below lists only the two known ones.
		assertEquals("3", sql("SELECT count(*) FROM op_grl_transfer_detail WHERE transfer_id = ?", 9101));
		// Between 03:00 and 05:59 the transfer is booked on the day before.
		LocalDate booked = LocalDate.parse(sql("SELECT date_id::date FROM op_grl_confirm_transfer WHERE transfer_id = ?", 9101));
		Path dex = onlyFile("/usr/fms/op/rpts/sdc_dex", "00091dex.");
		// The extension follows the booked date, while the date inside each line is today's.
		assertEquals("00091dex." + extension(booked), dex.getFileName().toString());
		String date = TODAY.format(MMDDYY);
		// Store is zero-padded to 5, key blank-padded to 6, description padded to 20, then
		// quantity and cost in width 8. The cost 3.50 is week 1's unit cost, 1 + 2.5, from
		// InventoryTest.line.
		assertEquals(List.of("00091,  1001,         Carne molida,   " + date + ",    3.50,    3.50, 00092, KG, 9101",
				"00091,  1002,           Pan blanco,   " + date + ",    2.00,    3.50, 00092, KG, 9101"),
				Files.readAllLines(dex));

		int dayId = booked.getDayOfWeek().getValue() - 1;
		// Week 1 day receipts start at 10 + day and transfers start at 1. The out transfer of 3.5
		// lowers the receipts and raises the transfers by 3.5. Week 0 of the same day must stay at
		// 1.
		assertEquals(10 + dayId - 3.5f, day("1001", 1, dayId).getReceipts());
		assertEquals(1 + 3.5f, day("1001", 1, dayId).getTransfers());
		assertEquals(1 + 2f, day("1002", 1, dayId).getTransfers());
		assertEquals(1f, day("1001", 0, dayId).getTransfers());
		File[] backups = files("/usr/fms/data", INVTRAN + ".");
		assertEquals(1, backups.length);
		assertArrayEquals(before, Files.readAllBytes(backups[0].toPath()));
		// A copy of the dex file is left in the outbox folder of target store 00092.
		assertTrue(Files.exists(Path.of("/usr/bin/ph/outbox/00092", dex.getFileName().toString())));
	}

	@Test
	void inTransferWritesTheDimAndFmsFilesAndConfirms() throws Exception {
		confirm(9111, 1, "7777", 9, "1002", 4);
		String out = run("1", "9111|9211");

		// The loTransfer value is the second id passed in and neTransfer the first, the reverse of
		// the order given.
		assertTrue(out.contains("CONFIRM:OK\nCONFIRM:loTransfer=9211\nCONFIRM:neTransfer=9111\n"), out);
		// Unlike the dex line, the dim line has no unit and no blank before the target store.
		assertEquals(List.of("00091,  1002,           Pan blanco,   " + TODAY.format(MMDDYY) + ",    4.00,    3.50,00092, 9111"),
				Files.readAllLines(onlyFile("/usr/fms/op/rpts/sdc_dim", "00091dim.")));
		String fmsDate = TODAY.format(FMS);
		// The fms file is named by the yy-MM-dd date. Its line has the key in width 5, quantity in
		// width 9 and cost in width 15.
		assertTrue(Files.readAllLines(Path.of("/usr/bin/ph/rpcost/" + fmsDate + ".fms"))
				.contains(" 1002," + fmsDate + ",     4.00,00091,           3.50, 00092,"));
		assertEquals(1, files("/usr/fms/data", INVTRAN + ".").length);
	}

	@Test
	void aTransferAlreadyRegisteredIsRefused() throws Exception {
		confirm(9121, 0, "1001", 1);
		// A row already in op_grl_transfer for the same id is what makes the run refuse it.
		sql("INSERT INTO op_grl_transfer (transfer_id) VALUES (?)", 9121);
		String out = run("0", "9121|9221");

		assertTrue(out.contains("ERROR:Se intento duplicar transferencia"), out);
		assertEquals("1", sql("SELECT count(*) FROM op_grl_transfer WHERE transfer_id = ?", 9121));
		// No detail rows are written once the transfer is refused.
		assertEquals("0", sql("SELECT count(*) FROM op_grl_transfer_detail WHERE transfer_id = ?", 9121));
	}

	@Test
	void anInTransferOfAnUnknownProductIsRolledBack() throws Exception {
		// 7777 is the only product, and it is not in invtran, so the whole in-transfer fails. This
		// differs from the out test, where it was only left out.
		confirm(9131, 1, "7777", 1);
		String out = run("1", "9131|9231");

		assertTrue(out.contains("CONFIRM:FALSE"), out);
		assertEquals("0", sql("SELECT count(*) FROM op_grl_transfer WHERE transfer_id = ?", 9131));

		// Once the product is in invtran, running the transfer again books it once.
		Files.write(Path.of("/usr/fms/data", INVTRAN), List.of(InventoryTest.line("7777", "Queso")), StandardOpenOption.APPEND);
		assertTrue(run("1", "9131|9231").contains("CONFIRM:OK"));
		assertEquals("1", sql("SELECT count(*) FROM op_grl_transfer_detail WHERE transfer_id = ?", 9131));
		// The second run writes a single dim line, so nothing from the failed run remains.
		assertEquals(1, Files.readAllLines(onlyFile("/usr/fms/op/rpts/sdc_dim", "00091dim.")).size());
	}

	@Test
	void onTheLimitDayBothKindsBookToTheToleranceDate() throws Exception {
		// Sets today as the limit day with a time one hour ahead and an interval of three days.
		// Both runs below then book to today minus three days.
		sql("INSERT INTO op_grl_set_date VALUES (current_date, now() + interval '1 hour', interval '3 days')");
		LocalDate tolerance = TODAY.minusDays(3);
		// The period week that holds the tolerance date. If today is Monday, FIRST is 7 days back
		// and the tolerance is 4 days after it, giving week 0 and dayId 4 (Friday).
		int week = (int) (tolerance.toEpochDay() - FIRST.toEpochDay()) / 7;
		int dayId = tolerance.getDayOfWeek().getValue() - 1;
		// The unit cost of week w is w + 2.5, so week 0 gives "    2.50".
		String cost = String.format("%8.2f", week + 2.5);
		confirm(9141, 0, "1001", 3.5);
		confirm(9142, 1, "1002", 4);

		assertTrue(run("0", "9141|9241").contains("RTOUT: Transferencia realizada correctamente..."));
		assertEquals(List.of("00091,  1001,         Carne molida,   " + tolerance.format(MMDDYY) + ",    3.50," + cost + ", 00092, KG, 9141"),
				Files.readAllLines(onlyFile("/usr/fms/op/rpts/sdc_dex", "00091dex.")));
		// The receipts start at 10 * week + dayId, and are lowered by the 3.5 transferred out on
		// the tolerance day.
		assertEquals(10 * week + dayId - 3.5f, day("1001", week, dayId).getReceipts());
		assertEquals(1 + 3.5f, day("1001", week, dayId).getTransfers());

		assertTrue(run("1", "9142|9242").contains("CONFIRM:OK"));
		assertEquals(List.of("00091,  1002,           Pan blanco,   " + tolerance.format(MMDDYY) + ",    4.00," + cost + ",00092, 9142"),
				Files.readAllLines(onlyFile("/usr/fms/op/rpts/sdc_dim", "00091dim.")));
		String fmsDate = tolerance.format(FMS);
		assertTrue(Files.readAllLines(Path.of("/usr/bin/ph/rpcost/" + fmsDate + ".fms"))
				.contains(" 1002," + fmsDate + ",     4.00,00091," + String.format("%15.2f", week + 2.5) + ", 00092,"));
	}

	@Test
	void inventoryCalendarComesFromTheBackOffice() throws Exception {
		assertEquals(YY, Inventory.getCurrentYear());
		assertEquals("07", Inventory.getCurrentPeriod());
		// The week comes back as a one-based string, while findRecords and getWeek use zero-based
		// indexes.
		assertEquals("2", Inventory.getCurrentWeek());
		Inventory inventory = new Inventory(YY, "07", 2);
		assertEquals(TODAY.getDayOfWeek().getValue() - 1, inventory.getCurrentDayId());
		// The Monday of the second week is day 0 of its week.
		assertEquals(0, inventory.getDayId(FIRST.plusWeeks(1).toString()));
		assertEquals(TODAY.toString(), Inventory.getBusinessDate());

		// No line of the calendar holds today.
		Files.writeString(Path.of("/usr/fms/data/invcaldr.txt"), YY + "/07/1 01/01/01 01/07/01\n");
		assertNull(Inventory.getCurrentYear());
		// The object built before the calendar was rewritten also reports -1, so the day id
		// reflects the new file.
		assertEquals(-1, inventory.getCurrentDayId());
	}
}
