package com.evnovel.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MainUsageTest {

	@Test
	void fewerThanTwoArgumentsPrintsThemAndTheUsage() throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Main.class.getName(), "15|27")
				.redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor());
		assertTrue(out.startsWith("Arg 1: [15|27]\nUSAGE: JRegTrans [OPTION] [INFOTRANSFER]\n"), out);
		assertTrue(out.contains("\t 0 Out Transfer\n\t 1 In Transfer\n"), out);
	}
}
