/*
 * End-to-end checks of the command-line scan: a temporary project holding two WebView classes is
 * scanned, and the Chinese and English HTML, XML, JSON and run reports, plus the copied script and
 * style assets, are read back as text and checked for expected substrings. The @Before method
 * rebuilds the project for each test inside folders owned by the TemporaryFolder rule, so tests
 * share no project files. Each test calls MainRunner.run with a different argument form (key=value
 * or separate flags) and options.
 */
package com.qihoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScanReportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File src;
	private File reports;
	private File a;
	private File b;

	@Before
	public void writeProject() throws Exception {
		src = tmp.newFolder("project");
		reports = tmp.newFolder("reports");
		a = MainRunner.write(src, "com/demo/A.java", "package com.demo;\n\nimport android.webkit.WebView;\n\n"
				+ "public class A {\n    public void init(WebView webView) {\n"
				+ "        webView.getSettings().setJavaScriptEnabled(true);\n"
				+ "        webView.getSettings().setAllowFileAccess(true);\n    }\n}\n");
		// B enables both file-URL settings and should trip WebViewFileURLRule.
		b = MainRunner.write(src, "com/demo/B.java", "package com.demo;\n\nimport android.webkit.WebView;\n\n"
				+ "public class B {\n    public void init(WebView webView) {\n"
				+ "        webView.getSettings().setAllowFileAccessFromFileURLs(true);\n"
				+ "        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);\n    }\n}\n");
	}

	@Test
	public void keyValueScanWritesEveryReport() throws Exception {
		// The run report lands in the shared system temp folder, which the rule does not clean, so
		// a nanoTime stamp keeps this run's file apart from earlier ones.
		String stamp = String.valueOf(System.nanoTime());
		MainRunner r = MainRunner.run("-s=" + src, "-r=" + reports, "timestamp=" + stamp);
		assertTrue(r.output, r.output.contains("All Done!"));
		// excute001 is a progress marker that appears only with debug=true, as the last test
		// shows.
		assertFalse("no progress lines without debug", r.output.contains("excute001"));

		String zh = MainRunner.read(new File(reports, "testReport.html"));
		String en = MainRunner.read(new File(reports, "testReport_en_US.html"));
		assertTrue(zh.contains("WebView同时开启JavaScript与文件访问") && zh.contains("WebView文件URL访问"));
		assertTrue(zh.contains("页面中的脚本可能读取本地文件") && zh.contains(a.getPath()) && zh.contains(b.getPath()));
		assertTrue(en.contains("WebView file access with JavaScript") && en.contains("WebView file URL access"));
		assertTrue(en.contains("Script in a loaded page may then read local files"));
		// 6-9 is the span of A's init method, from its declaration to its closing brace.
		assertTrue(en.contains("<b>Lines：</b>6-9"));
		// 20 lines is two files of 10 lines each.
		assertTrue(zh.contains("<td>文件数</td><td>2</td>") && zh.contains("<td>代码行数</td><td>20</td>"));
		// Each language page links to the other.
		assertTrue(zh.contains("href=\"testReport_en_US.html\"") && en.contains("href=\"testReport.html\""));

		String xml = MainRunner.read(new File(reports, "testReport.xml"));
		assertTrue(xml.contains("<filenum>2</filenum>") && xml.contains("<linenum>20</linenum>"));
		// The XML report names rules by id, while the JSON report below uses the Chinese rule
		// title.
		assertTrue(xml.contains("rulename=\"WebViewRule\"") && xml.contains("rulename=\"WebViewFileURLRule\""));
		// file holds only the name and filepath the full path.
		assertTrue(xml.contains("file=\"A.java\"") && xml.contains("filepath=\"" + a.getPath() + "\""));
		assertTrue(xml.contains("beginline=\"6\""));

		String json = MainRunner.read(new File(reports, "testReport.json"));
		assertTrue(json.contains("\"rulename\":\"WebView同时开启JavaScript与文件访问\"") && json.contains(b.getPath()));

		String run = MainRunner.read(new File(System.getProperty("java.io.tmpdir"), "RedLineReport_" + stamp + ".xml"));
		// This report spells the attribute ruleName, not rulename.
		assertTrue(run.contains("ruleName=\"WebViewRule\"") && run.contains("file=\"" + a.getPath() + "\""));
		assertTrue(run.contains("ruleName=\"WebViewFileURLRule\"") && run.contains("file=\"" + b.getPath() + "\""));

		assertEquals(5, new File(reports, "js").list().length);
		assertEquals(13, new File(reports, "css").list().length);
		// The size check shows that the real library was copied, not an empty file.
		assertTrue(new File(reports, "js/jquery-2.2.3.min.js").length() > 10000);
	}

	@Test
	public void flagFormScanNamesProjectAndSubmitter() throws Exception {
		// -p and -u take their values as separate arguments and fill the project and submitter
		// rows.
		MainRunner r = MainRunner.run("-s", src.getPath(), "-r", reports.getPath(), "-p", "demo", "-u", "tester");
		assertTrue(r.output, r.output.contains("All Done!"));
		String zh = MainRunner.read(new File(reports, "testReport.html"));
		assertTrue(zh.contains("WebViewRule") && zh.contains("WebViewFileURLRule"));
		assertTrue(zh.contains("<td>项目名称</td><td>demo</td>") && zh.contains("<td>提交人</td><td>tester</td>"));
	}

	@Test
	public void reportNameAndDebugOption() throws Exception {
		// -n replaces the testReport base name for all four outputs.
		MainRunner r = MainRunner.run("-s=" + src, "-r=" + reports, "-n=myReport", "debug=true");
		assertTrue(r.output, r.output.contains("excute001") && r.output.contains("All Done!"));
		for (String name : new String[] { "myReport.html", "myReport_en_US.html", "myReport.xml", "myReport.json" }) {
			assertTrue(name, new File(reports, name).isFile());
		}
		assertFalse(new File(reports, "testReport.html").exists());
	}
}
