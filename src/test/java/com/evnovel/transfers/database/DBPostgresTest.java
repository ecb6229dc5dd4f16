/*
 * Tests the static helpers of DBPostgres against the local "dbeyum" database, using rows of
 * transfer id 9190 that are deleted before and after. It checks that queryToString joins rows and
 * columns and that queryToMatrix returns a String[][]. Failures must show up only in results:
 * false from insert, null from queryToMatrix and "" from queryToString. This also holds when the
 * first call cannot open a connection. Creating a DBPostgres changes which database later static
 * calls use. Passing nulls points them back at "dbeyum".
 */
package com.evnovel.transfers.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class DBPostgresTest {

	static final String ROWS = "FROM op_grl_transfer_detail WHERE transfer_id = 9190";

	@Test
	void readsAndWritesRows() {
		DBPostgres.delete("DELETE " + ROWS);
		assertTrue(DBPostgres.insert("INSERT INTO op_grl_transfer_detail VALUES (9190, 'A1', 1.5, 'kg'), (9190, 'B2', 2, 'pz')"));
		assertEquals("2", DBPostgres.queryToString("SELECT count(*) " + ROWS));
		// Rows are joined by ";" and columns by ",". The quantities come back with two decimals,
		// as "1.50" and "2.00".
		assertEquals("A1,1.50;B2,2.00", DBPostgres.queryToString("SELECT inv_id, inventory_quantity " + ROWS + " ORDER BY 1", ";", ","));
		assertArrayEquals(new String[][] {{"A1", "kg"}, {"B2", "pz"}},
				DBPostgres.queryToMatrix("SELECT inv_id, inventory_unit_measure " + ROWS + " ORDER BY 1"));
		DBPostgres.delete("DELETE " + ROWS);
		assertEquals("", DBPostgres.queryToString("SELECT inv_id " + ROWS));
		// An empty result gives "" in both the plain and the separated form.
		assertEquals("", DBPostgres.queryToString("SELECT inv_id " + ROWS, ";", ","));
	}

	@Test
	void failuresAreReportedByTheResult() {
		assertFalse(DBPostgres.insert("INSERT INTO no_such_table VALUES (1)"));
		assertNull(DBPostgres.queryToMatrix("SELECT * FROM no_such_table"));
		// A failing query gives the same "" as one with no rows.
		assertEquals("", DBPostgres.queryToString("SELECT * FROM no_such_table"));
	}

	@Test
	void anUnreachableDatabaseOnTheFirstCallGivesTheFailureResults() throws Exception {
		// No connection has been opened yet, as at the start of a run.
		Field conexion = DBPostgres.class.getDeclaredField("conexion");
		conexion.setAccessible(true);
		// Clearing the private static field through reflection makes the next call open a new
		// connection. Port 1 has no server to answer.
		conexion.set(null, null);
		new DBPostgres("jdbc:postgresql://localhost:1/dbeyum", null, null);
		try {
			assertEquals("", DBPostgres.queryToString("SELECT 1"));
			assertNull(DBPostgres.queryToMatrix("SELECT 1"));
			assertFalse(DBPostgres.insert("INSERT INTO op_grl_transfer_detail VALUES (9190)"));
			// delete returns nothing, so this call only has to finish without throwing.
			DBPostgres.delete("DELETE " + ROWS);
		} finally {
			// Null arguments restore the default target, as the "dbeyum" check below confirms.
			new DBPostgres(null, null, null);
		}
	}

	@Test
	void theConstructorPointsEveryLaterCallAtItsDatabase() {
		new DBPostgres("jdbc:postgresql://localhost:5432/postgres", null, null);
		try {
			assertEquals("postgres", DBPostgres.queryToString("SELECT current_database()"));
		} finally {
			new DBPostgres(null, null, null);
		}
		assertEquals("dbeyum", DBPostgres.queryToString("SELECT current_database()"));
	}
}
