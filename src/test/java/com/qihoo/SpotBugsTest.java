/*
 * SpotBugs findings are checked through the full scan: each test writes one default-package class
 * holding three known bug patterns, compiles it beside its source, and scans that folder under a
 * config whose scanTypes and filterRule elements it varies. MainRunner.errors then returns the
 * matches for one bug pattern as file:line entries.
 */
package com.qihoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpotBugsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The expected lines follow from this text: getName returns the field at 9, the null
	 * dereference is at 17 and the concatenation inside the loop is at 23.
	 */
	static final String B = "public class B {\n    private String name;\n\n"
			+ "    public synchronized void setName(String name) {\n        this.name = name;\n    }\n\n"
			+ "    public String getName() {\n        return name;\n    }\n\n"
			+ "    public int length(boolean flag) {\n        String s = null;\n        if (flag) {\n            s = \"x\";\n"
			+ "        }\n        return s.length();\n    }\n\n"
			+ "    public String join(String[] parts) {\n        String out = \"\";\n        for (String p : parts) {\n"
			+ "            out += p;\n        }\n        return out;\n    }\n}\n";

	/** Scans a folder holding B.java and B.class with a config of these args. */
	private File scan(String args) throws Exception {
		// A new folder per call keeps the two scans in one test apart.
		File src = tmp.newFolder();
		File b = MainRunner.write(src, "B.java", B);
		// SpotBugs reads bytecode, so B is compiled to Java 8 class files into the same folder; a
		// result of 0 means compilation succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d",
				src.getPath(), b.getPath()));
		return MainRunner.scanWithConfig(tmp, src, args, true);
	}

	@Test
	public void nullAndThreadBugsReachTheReports() throws Exception {
		// 5+6 joins both bug groups, so all three patterns are expected.
		File xml = scan("<scanTypes>5+6</scanTypes>");
		assertEquals(Arrays.asList("B.java:17"), MainRunner.errors(xml, "NP_NULL_ON_SOME_PATH"));
		assertEquals(Arrays.asList("B.java:9"), MainRunner.errors(xml, "UG_SYNC_SET_UNSYNC_GET"));
		assertEquals(Arrays.asList("B.java:23"), MainRunner.errors(xml, "SBSC_USE_STRINGBUFFER_CONCATENATION"));
		String en = MainRunner.read(new File(xml.getParentFile(), "testReport_en_US.html"));
		assertTrue(en.contains("A value that is null on some path is dereferenced."));
		assertTrue(en.contains("The setter is synchronized but the getter is not"));
		assertTrue(en.contains("A String is built with + inside a loop."));
	}

	@Test
	public void scanTypesChooseTheBugGroups() throws Exception {
		// Group 6 alone reports the getter but not the null dereference.
		File six = scan("<scanTypes>6</scanTypes>");
		assertEquals(Collections.emptyList(), MainRunner.errors(six, "NP_NULL_ON_SOME_PATH"));
		assertEquals(1, MainRunner.errors(six, "UG_SYNC_SET_UNSYNC_GET").size());
		File five = scan("<scanTypes>5</scanTypes>");
		assertEquals(1, MainRunner.errors(five, "NP_NULL_ON_SOME_PATH").size());
		assertEquals(Collections.emptyList(), MainRunner.errors(five, "UG_SYNC_SET_UNSYNC_GET"));
		// Group 5 alone finds the null dereference only, so the concatenation needs group 6.
		assertEquals(Collections.emptyList(), MainRunner.errors(five, "SBSC_USE_STRINGBUFFER_CONCATENATION"));
	}

	@Test
	public void filterRuleWithUnderscoreLeavesOutThatBugPattern() throws Exception {
		// A filterRule naming a bug pattern drops only that pattern; the other two still appear.
		File xml = scan("<scanTypes>5+6</scanTypes><filterRule ruleName=\"SBSC_USE_STRINGBUFFER_CONCATENATION\"/>");
		assertEquals(Collections.emptyList(), MainRunner.errors(xml, "SBSC_USE_STRINGBUFFER_CONCATENATION"));
		assertEquals(1, MainRunner.errors(xml, "NP_NULL_ON_SOME_PATH").size());
		assertEquals(1, MainRunner.errors(xml, "UG_SYNC_SET_UNSYNC_GET").size());
	}
}
