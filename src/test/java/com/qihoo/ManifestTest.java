/*
 * Checks the Android rules end to end: manifest checks at exact lines and silence for a manifest
 * with settings off or with no launcher. It also covers the XPath PMD rules on small classes and
 * the filters that keep code findings only for exported components. manifest builds manifests with
 * known line numbers. scan writes them under app/src/main with any sources and runs the program
 * through MainRunner. MainRunner.errors then reads the file:endline pairs from the summary XML.
 */
package com.qihoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sourceforge.pmd.PMD;

public class ManifestTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The five manifest rules that the two manifests in the silence test must leave without
	 * findings.
	 */
	private static final String[] MANIFEST_RULES = { "ActivityExportedOverMuchRule", "BroadcastReceiverExportedTrueRule",
			"DebuggableRule", "AllowBackupRule", "protectionLevelRule" };

	/** Lines 1-8 of the manifest, then the launcher activity on lines 9-14, then one line a component. */
	private static String manifest(String application, String protectionLevel, boolean launcher, int activities,
			String... components) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n    package=\"com.demo\">\n"
				+ "    <permission android:name=\"com.demo.PERM\"\n        android:protectionLevel=\"" + protectionLevel + "\"/>\n"
				+ "    <application\n        " + application + "\n        android:label=\"Demo\">\n"
				+ "        <activity android:name=\".MainActivity\">\n            <intent-filter>\n"
				+ "                <action android:name=\"android.intent.action." + (launcher ? "MAIN" : "VIEW") + "\"/>\n"
				+ "                <category android:name=\"android.intent.category.LAUNCHER\"/>\n"
				+ "            </intent-filter>\n        </activity>\n");
		for (int i = 1; i < activities; i++) {
			s.append("        <activity android:name=\".Act" + i + "\" android:exported=\"true\"/>\n");
		}
		for (String c : components) {
			s.append("        " + c + "\n");
		}
		return s.append("    </application>\n</manifest>\n").toString();
	}

	private File scan(String manifest, String... sources) throws Exception {
		File src = tmp.newFolder();
		File reports = tmp.newFolder();
		MainRunner.write(src, "app/src/main/AndroidManifest.xml", manifest);
		// sources alternates class name and source text, so it is read in pairs.
		for (int i = 0; i < sources.length; i += 2) {
			MainRunner.write(src, "app/src/main/java/com/demo/" + sources[i] + ".java", sources[i + 1]);
		}
		MainRunner r = MainRunner.run("-s=" + src, "-r=" + reports);
		assertTrue(r.output, r.output.contains("All Done!"));
		return new File(reports, "testReport.xml");
	}

	@Test
	public void riskyManifestReportsEachCheckAtItsLine() throws Exception {
		File xml = scan(manifest("android:debuggable=\"true\"", "normal", true, 11,
				"<receiver android:name=\".Recv\" android:exported=\"true\"/>"));
		List<String> exported = MainRunner.errors(xml, "ActivityExportedOverMuchRule");
		assertEquals(12, exported.size());
		assertEquals("AndroidManifest.xml:9", exported.get(0));
		assertEquals("AndroidManifest.xml:24", exported.get(10));
		assertEquals(Arrays.asList("AndroidManifest.xml:25"), MainRunner.errors(xml, "BroadcastReceiverExportedTrueRule"));
		assertEquals(Arrays.asList("AndroidManifest.xml:8"), MainRunner.errors(xml, "DebuggableRule"));
		assertEquals(Arrays.asList("AndroidManifest.xml:8"), MainRunner.errors(xml, "AllowBackupRule"));
		assertEquals(Arrays.asList("AndroidManifest.xml:5"), MainRunner.errors(xml, "protectionLevelRule"));
		String report = MainRunner.read(xml);
		// The class attribute holds the manifest's full path, not just its name.
		assertTrue(report.matches("(?s).*class=\"[^\"]*/app/src/main/AndroidManifest.xml\".*"));
		String html = MainRunner.read(new File(xml.getParentFile(), "testReport_en_US.html"));
		assertTrue(html.contains("Too many exported components") && html.contains("Exported broadcast receiver"));
	}

	@Test
	public void safeManifestOrNoLauncherGivesNoManifestFinding() throws Exception {
		// Debuggable and allowBackup are false, protectionLevel is signature, the receiver is not
		// exported and ten activities are exported.
		File safe = scan(manifest("android:debuggable=\"false\" android:allowBackup=\"false\"", "signature", true, 10,
				"<receiver android:name=\".Recv\" android:exported=\"false\"/>"));
		// Same content as the first test except that the launcher action is VIEW instead of MAIN.
		File noLauncher = scan(manifest("android:debuggable=\"true\"", "normal", false, 11,
				"<receiver android:name=\".Recv\" android:exported=\"true\"/>"));
		for (String rule : MANIFEST_RULES) {
			assertEquals(rule, Collections.emptyList(), MainRunner.errors(safe, rule));
			assertEquals(rule, Collections.emptyList(), MainRunner.errors(noLauncher, rule));
		}
	}

	@Test
	public void xpathRulesReportTheRiskyClassOnly() throws Exception {
		File src = tmp.newFolder("src");
		String activity = "import android.app.Activity;\nimport android.content.Intent;\n";
		MainRunner.write(src, "DDos.java", activity + "public class DDos extends Activity {\n"
				+ "    void onCreate() { String s = getIntent().getStringExtra(\"a\"); }\n}\n");
		// DDosSafe wraps the same call in try/catch, FragmentSafe overrides isValidFragment,
		// ParseUriSafe uses new Intent and OpenFileSafe has no openFile, so none of them may be
		// reported.
		MainRunner.write(src, "DDosSafe.java", activity + "public class DDosSafe extends Activity {\n"
				+ "    void onCreate() { try { String s = getIntent().getStringExtra(\"a\"); } catch (Exception e) { } }\n}\n");
		MainRunner.write(src, "Fragment.java", "public class Fragment extends PreferenceActivity {\n}\n");
		MainRunner.write(src, "FragmentSafe.java", "public class FragmentSafe extends PreferenceActivity {\n"
				+ "    protected boolean isValidFragment(String name) { return false; }\n}\n");
		MainRunner.write(src, "ParseUri.java", activity + "public class ParseUri {\n"
				+ "    Intent open(String s) throws Exception { return Intent.parseUri(s, 0); }\n}\n");
		MainRunner.write(src, "ParseUriSafe.java", activity + "public class ParseUriSafe {\n"
				+ "    Intent open(String s) { return new Intent(s); }\n}\n");
		MainRunner.write(src, "OpenFile.java", "public class OpenFile extends ContentProvider {\n"
				+ "    public Object openFile(Object uri, String mode) { return null; }\n}\n");
		MainRunner.write(src, "OpenFileSafe.java", "public class OpenFileSafe extends ContentProvider {\n"
				+ "    public Object query(Object uri) { return null; }\n}\n");
		File report = new File(tmp.getRoot(), "pmd.xml");
		// Runs PMD directly with the redline ruleset and without the program, so only the rules'
		// own matching is tested; --no-cache turns off PMD's incremental analysis cache.
		PMD.run(new String[] { "-d", src.getPath(), "-f", "xml", "-R", "xml/PMD_RedLineRule_All.xml", "-r",
				report.getPath(), "--no-cache" });
		String xml = MainRunner.read(report);
		// Splitting on <violation and subtracting one counts the violations: exactly four, one for
		// each class without the Safe suffix.
		assertEquals(4, xml.split("<violation").length - 1);
		for (String[] expected : new String[][] { { "DDos", "DDosBlockRule" }, { "Fragment", "FragmentRule" },
				{ "ParseUri", "IntentParseUriRule" }, { "OpenFile", "OverrideOpenFileRule" } }) {
			// The first violation inside each such file's entry must carry the matching rule.
			assertTrue(expected[1], xml.matches("(?s).*" + expected[0] + "\\.java\">\\s*<violation[^>]*rule=\""
					+ expected[1] + "\".*"));
		}
	}

	@Test
	public void manifestFiltersKeepFindingsOfExportedComponentsOnly() throws Exception {
		String activity = "package com.demo;\nimport android.app.Activity;\nimport android.content.Intent;\n"
				+ "public class %s extends PreferenceActivity {\n"
				+ "    void onCreate() throws Exception { Intent.parseUri(getIntent().getStringExtra(\"a\"), 0); }\n}\n";
		String provider = "package com.demo;\npublic class %s extends ContentProvider {\n"
				+ "    public Object openFile(Object uri, String mode) { return null; }\n}\n";
		// Hidden is not exported and Guarded is exported but carries android:permission, so only
		// MainActivity, through its intent-filter, and Open keep their findings.
		File xml = scan(manifest("android:allowBackup=\"false\"", "signature", true, 1,
				"<activity android:name=\".Hidden\" android:exported=\"false\"/>",
				"<provider android:name=\".Open\" android:exported=\"true\" android:authorities=\"a\"/>",
				"<provider android:name=\".Guarded\" android:exported=\"true\" android:permission=\"p\" android:authorities=\"b\"/>"),
				"MainActivity", String.format(activity, "MainActivity"), "Hidden", String.format(activity, "Hidden"),
				"Open", String.format(provider, "Open"), "Guarded", String.format(provider, "Guarded"));
		assertEquals(Arrays.asList("MainActivity.java:5"), MainRunner.errors(xml, "DDosBlockRule"));
		assertEquals(Arrays.asList("MainActivity.java:5"), MainRunner.errors(xml, "IntentParseUriRule"));
		assertEquals(Arrays.asList("MainActivity.java:6"), MainRunner.errors(xml, "FragmentRule"));
		assertEquals(Arrays.asList("Open.java:3"), MainRunner.errors(xml, "OverrideOpenFileRule"));
	}

	@Test
	public void ddosFilterAloneKeepsTheExportedActivityOnly() throws Exception {
		File src = tmp.newFolder("src");
		MainRunner.write(src, "AndroidManifest.xml", manifest("android:allowBackup=\"false\"", "signature", true, 1,
				"<activity android:name=\".Hidden\" android:exported=\"false\"/>"));
		String activity = "package com.demo;\nimport android.app.Activity;\npublic class %s extends Activity {\n"
				+ "    void onCreate() { String s = getIntent().getStringExtra(\"a\"); }\n}\n";
		MainRunner.write(src, "com/demo/MainActivity.java", String.format(activity, "MainActivity"));
		MainRunner.write(src, "com/demo/Hidden.java", String.format(activity, "Hidden"));
		// Scan type 4-5 applies the DDos filter alone, and here the manifest lies at the source
		// root rather than under app/src/main.
		File xml = MainRunner.scanWithConfig(tmp, src, "<scanTypes>4-5</scanTypes>", false);
		assertEquals(Arrays.asList("MainActivity.java:4"), MainRunner.errors(xml, "DDosBlockRule"));
	}
}
