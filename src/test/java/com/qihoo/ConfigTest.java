/*
 * Checks how the args element of a config file shapes a scan. It covers scanTypes selection with a
 * subtype, filterRule and filterFile exclusions across the PMD, SpotBugs and CPD results, a config
 * without args and a malformed config. Each scan runs the program through MainRunner with a
 * config= argument. The tests then read the summary XML or the English HTML report it writes.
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

public class ConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String webView(String pkg, String name) {
		return "package " + pkg + ";\nimport android.webkit.WebView;\npublic class " + name + " {\n"
				+ "    void init(WebView webView) {\n        webView.getSettings().setJavaScriptEnabled(true);\n"
				+ "        webView.getSettings().setAllowFileAccess(true);\n"
				+ "        webView.getSettings().setAllowFileAccessFromFileURLs(true);\n"
				+ "        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);\n    }\n"
				+ DuplicationTest.METHOD + "}\n";
	}

	private File scan(File src, String args) throws Exception {
		// Every scan here uses the key=value form, because flagForm is false.
		return MainRunner.scanWithConfig(tmp, src, args, false);
	}

	@Test
	public void filterRuleAndFilterFileLeaveOutRuleAndFile() throws Exception {
		File src = tmp.newFolder("src");
		MainRunner.write(src, "com/demo/Use.java", webView("com.demo", "Use"));
		MainRunner.write(src, "com/demo/Skip.java", webView("com.demo", "Skip"));
		// Scan type 4 only, with WebViewRule dropped by rule name and Skip.java dropped by file
		// name.
		File xml = scan(src, "<scanTypes>4</scanTypes><filterRule ruleName=\"WebViewRule\"/><filterFile Name=\"Skip.java\"/>");
		assertEquals(Collections.emptyList(), MainRunner.errors(xml, "WebViewRule"));
		assertEquals(Arrays.asList("Use.java:9"), MainRunner.errors(xml, "WebViewFileURLRule"));
		String html = MainRunner.read(new File(xml.getParentFile(), "testReport_en_US.html"));
		// Use and Skip share METHOD, so an empty Duplicated blocks table shows that CPD also left
		// out Skip.java.
		assertTrue("CPD excludes Skip.java", html.contains("<th>Duplicated blocks</th></tr></thead><tbody></tbody>"));
	}

	@Test
	public void scanTypeWithSubTypeKeepsThatRuleOnly() throws Exception {
		File src = tmp.newFolder("src");
		MainRunner.write(src, "com/demo/Use.java", webView("com.demo", "Use"));
		MainRunner.write(src, "AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">\n"
				+ "<application android:debuggable=\"true\"><activity android:name=\".Use\"><intent-filter>"
				+ "<action android:name=\"android.intent.action.MAIN\"/></intent-filter></activity></application>\n</manifest>\n");
		// 4-1 keeps one subtype of type 4. WebViewRule stays, while WebViewFileURLRule, reported
		// under plain 4 in the test above, and the manifest rules give nothing even though the
		// manifest is debuggable.
		File xml = scan(src, "<scanTypes>4-1</scanTypes>");
		assertEquals(1, MainRunner.errors(xml, "WebViewRule").size());
		assertEquals(Collections.emptyList(), MainRunner.errors(xml, "WebViewFileURLRule"));
		assertEquals(Collections.emptyList(), MainRunner.errors(xml, "DebuggableRule"));
		assertEquals(Collections.emptyList(), MainRunner.errors(xml, "AllowBackupRule"));
	}

	@Test
	public void filterFileFolderLeavesOutPmdAndSpotBugsFindings() throws Exception {
		File src = tmp.newFolder("src");
		for (String pkg : new String[] { "skip", "keep" }) {
			MainRunner.write(src, "com/demo/" + pkg + "/Use.java", webView("com.demo." + pkg, "Use"));
			File b = MainRunner.write(src, "com/demo/" + pkg + "/B.java", "package com.demo." + pkg + ";\n" + SpotBugsTest.B);
			// B is compiled to Java 8 bytecode next to its source, so SpotBugs has class files to
			// check; 0 means compilation succeeded.
			assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d",
					src.getPath(), b.getPath()));
		}
		// Types 4, 5 and 6 together, with the folder filter com/demo/skip/ applied to both source
		// findings and class findings.
		File xml = scan(src, "<scanTypes>4+5+6</scanTypes><filterFile Name=\"com/demo/skip/\"/>");
		String report = MainRunner.read(xml);
		assertTrue(report.contains("class=\"com.demo.keep.Use\"") && report.contains("class=\"com.demo.keep.B\""));
		// Nothing from the skipped package may appear anywhere in the summary, and each rule keeps
		// exactly one finding, from the keep package.
		assertTrue(!report.contains("com.demo.skip"));
		assertEquals(1, MainRunner.errors(xml, "WebViewRule").size());
		assertEquals(1, MainRunner.errors(xml, "NP_NULL_ON_SOME_PATH").size());
	}

	@Test
	public void configWithoutArgsKeepsTheRulesAndAMalformedOneShowsWhy() throws Exception {
		File src = tmp.newFolder("src");
		MainRunner.write(src, "com/demo/Use.java", webView("com.demo", "Use"));
		File reports = tmp.newFolder("reports");
		// A bare redline root with no args still lets the scan finish, and WebViewRule is reported
		// once.
		File config = MainRunner.write(tmp.getRoot(), "noargs.xml", "<redline/>");
		MainRunner r = MainRunner.run("-s=" + src, "-r=" + reports, "config=" + config, "scanTypes=4");
		assertTrue(r.output, r.output.contains("All Done!"));
		assertEquals(1, MainRunner.errors(new File(reports, "testReport.xml"), "WebViewRule").size());
		// The unclosed elements make the config unparsable, and the SAX parser's exception name
		// must show in the output.
		File bad = MainRunner.write(tmp.getRoot(), "bad.xml", "<redline><args>");
		r = MainRunner.run("-s=" + src, "-r=" + reports, "config=" + bad, "scanTypes=4");
		assertTrue(r.output, r.output.contains("SAXParseException"));
	}
}
