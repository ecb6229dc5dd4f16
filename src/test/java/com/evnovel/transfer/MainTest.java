/*
 * Runs Main as a separate java process and checks what it prints and how it handles its log file.
 * The process is started with the same java binary and class path as the test JVM, and its error
 * output is merged into its standard output. One test passes a single argument and expects exit
 * status 0, the argument echoed back, and the usage text. The other runs twice with an id that is
 * not a number, and expects the second run to keep the first run's log under a numbered ".bk_"
 * name.
 */
package com.evnovel.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class MainTest {

	/** Runs Main as the program runs, in a java process of its own, since it may call System.exit. */
	static Process start(String... args) throws Exception {
		// Four fixed entries come before the arguments: the java binary, "-cp", the class path and
		// the main class. For two arguments this makes six entries.
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = Main.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		// Merging stderr into stdout lets one stream carry everything the tests match, including
		// the logged SEVERE line.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	@Test
	void fewerThanTwoArgumentsPrintsThemAndTheUsage() throws Exception {
		Process process = start("15|27");
		// The output is read to its end before waitFor, so the child cannot stall on a full pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor());
		assertTrue(out.startsWith("Arg 1: [15|27]\nUSAGE: JRegTrans [OPTION] [INFOTRANSFER]\n"), out);
		assertTrue(out.contains("\t 0 Out Transfer\n\t 1 In Transfer\n"), out);
	}

	@Test
	void eachRunLogsToItsFileAndKeepsTheEarlierLog() throws Exception {
		Path log = Path.of("/tmp/JRegTransx_y_0.log");
		// The startsWith filter also matches earlier ".bk_" copies, so the count of kept copies
		// below starts from zero.
		for (File old : new File("/tmp").listFiles((d, name) -> name.startsWith("JRegTransx_y_0.log")))
			old.delete();
		// A non-numeric id fails after the log is opened, and before the database is reached.
		start("0", "x|y").waitFor();
		String first = Files.readString(log);
		assertTrue(first.contains("SEVERE: For input string: \"x\""), first);
		start("0", "x|y").waitFor();
		// The pattern needs at least one digit after ".bk_", and exactly one such copy must exist
		// after two runs.
		File[] kept = new File("/tmp").listFiles((d, name) -> name.matches("JRegTransx_y_0\\.log\\.bk_\\d+"));
		assertEquals(1, kept.length);
		assertEquals(first, Files.readString(kept[0].toPath()));
		assertTrue(Files.exists(log));
	}
}
