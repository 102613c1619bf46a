/*
 * Checks CPD duplication reporting end to end. Two files that share METHOD produce one duplicated
 * block, shown with each file's line range in the HTML report and in the run XML written to
 * java.io.tmpdir. Files with nothing in common give an empty Duplicated blocks table, and all four
 * report files are still written.
 */
package com.qihoo;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DuplicationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * An 18-line method, long enough for CPD to report when it occurs in two files; ConfigTest
	 * appends it to its classes too.
	 */
	static final String METHOD = "    public int compute(int[] values, int limit) {\n        int total = 0;\n"
			+ "        for (int i = 0; i < values.length; i++) {\n            if (values[i] > limit) {\n"
			+ "                total += values[i] * 2;\n            } else if (values[i] < -limit) {\n"
			+ "                total -= values[i] * 3;\n            } else {\n                total += values[i];\n"
			+ "            }\n        }\n        StringBuilder sb = new StringBuilder();\n"
			+ "        for (int j = 0; j < total % 10; j++) {\n            sb.append(j).append(',').append(limit);\n"
			+ "        }\n        System.out.println(sb.toString() + total);\n        return total + sb.length();\n    }\n";

	@Test
	public void sharedMethodIsListedWithBothFiles() throws Exception {
		File src = tmp.newFolder("src");
		File reports = tmp.newFolder("reports");
		MainRunner.write(src, "One.java", "public class One {\n\n" + METHOD + "}\n");
		MainRunner.write(src, "Two.java", "public class Two {\n    private int x;\n\n" + METHOD + "}\n");
		// A unique timestamp names the run XML RedLineReport_<stamp>.xml in java.io.tmpdir, so
		// this run's file can be found.
		String stamp = String.valueOf(System.nanoTime());
		assertTrue(MainRunner.run("-s=" + src, "-r=" + reports, "timestamp=" + stamp).output.contains("All Done!"));

		String html = MainRunner.read(new File(reports, "testReport.html"));
		assertTrue(html, html.contains("<td align=\"center\">1</a></td>"));
		assertTrue(html.contains("文件名：One.java&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;代码行号：3--21"));
		assertTrue(html.contains("文件名：Two.java&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;代码行号：4--22"));
		String run = MainRunner.read(new File(System.getProperty("java.io.tmpdir"), "RedLineReport_" + stamp + ".xml"));
		// The run XML records the block's size, each file's start line and path, and the shared
		// fragment text.
		assertTrue(run, run.contains("<duplication lines=\"19\" tokens=\"145\">"));
		assertTrue(run.contains("line=\"3\" path=\"" + new File(src, "One.java") + "\""));
		assertTrue(run.contains("<codefragment>    public int compute(int[] values, int limit) {"));
	}

	@Test
	public void filesWithNothingInCommonGiveAnEmptyTable() throws Exception {
		File src = tmp.newFolder("src");
		File reports = tmp.newFolder("reports");
		MainRunner.write(src, "One.java", "public class One {\n\n" + METHOD + "}\n");
		// Two holds only a one-method class, too short to match anything in One.
		MainRunner.write(src, "Two.java", "public class Two {\n    int two() { return 2; }\n}\n");
		assertTrue(MainRunner.run("-s=" + src, "-r=" + reports).output.contains("All Done!"));
		// All four report formats are produced even when there is no duplication.
		for (String name : new String[] { "testReport.html", "testReport_en_US.html", "testReport.xml", "testReport.json" }) {
			assertTrue(name, new File(reports, name).isFile());
		}
		String html = MainRunner.read(new File(reports, "testReport_en_US.html"));
		assertTrue(html.contains("<th>Duplicated blocks</th></tr></thead><tbody></tbody>"));
	}
}
