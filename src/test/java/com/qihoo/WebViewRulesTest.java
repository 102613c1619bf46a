/*
 * Eight small classes are written, varying one WebView settings pair at a time, and PMD runs once
 * over them; violations are counted by splitting its XML report on patterns.
 */
package com.qihoo;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sourceforge.pmd.PMD;

/**
 * Runs the two WebView rules of xml/PMD_RedLineRule_All.xml through PMD on snippets.
 */
public class WebViewRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The first setter gets firstValue while the second is always true; type lets a test swap
	 * WebView for CommonWebView.
	 */
	private static String snippet(String name, String type, String first, String firstValue, String second) {
		return "import android.webkit.WebView;\npublic class " + name + " {\n    void init(" + type + " webView) {\n"
				+ "        webView.getSettings()." + first + "(" + firstValue + ");\n"
				+ "        webView.getSettings()." + second + "(true);\n    }\n}\n";
	}

	@Test
	public void bothCallsWithTrueInOneFileAreReportedUnlessFalseOrCommonWebView() throws Exception {
		File src = tmp.newFolder("src");
		// Each row is a file prefix, the first setter and the second setter.
		String[][] pairs = { { "Js", "setJavaScriptEnabled", "setAllowFileAccess" },
				{ "Url", "setAllowFileAccessFromFileURLs", "setAllowUniversalAccessFromFileURLs" } };
		for (String[] p : pairs) {
			MainRunner.write(src, p[0] + "Both.java", snippet(p[0] + "Both", "WebView", p[1], "true", p[2]));
			MainRunner.write(src, p[0] + "False.java", snippet(p[0] + "False", "WebView", p[1], "false", p[2]));
			MainRunner.write(src, p[0] + "Common.java", snippet(p[0] + "Common", "CommonWebView", p[1], "true", p[2]));
			// Follows p[0]False, whose second call was true, and makes only the first call.
			MainRunner.write(src, p[0] + "First.java", snippet(p[0] + "First", "WebView", p[1], "true", "setSupportZoom"));
		}
		File report = new File(tmp.getRoot(), "pmd.xml");
		PMD.run(new String[] { "-d", src.getPath(), "-f", "xml", "-R", "xml/PMD_RedLineRule_All.xml", "-r",
				report.getPath(), "--no-cache", "-t", "0" });
		String xml = MainRunner.read(report);
		// Splitting and subtracting one counts matches; only JsBoth and UrlBoth should be
		// reported.
		assertEquals(2, xml.split("<violation").length - 1);
		assertEquals(2, xml.split("rule=\"WebView").length - 1);
		// The regex ties the violation to the file element opened just before it.
		assertEquals(1, xml.split("JsBoth.java\">\\s*<violation[^>]*rule=\"WebViewRule\"").length - 1);
		assertEquals(1, xml.split("UrlBoth.java\">\\s*<violation[^>]*rule=\"WebViewFileURLRule\"").length - 1);
	}
}
