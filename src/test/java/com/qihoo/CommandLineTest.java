/*
 * Runs the program in a separate JVM through MainRunner and checks its output against the
 * resource.help bundle. Every help spelling prints the help text and exits with 0. Each argument
 * error prints its own message, then the help, and never reaches All Done!.
 */
package com.qihoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ResourceBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandLineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ResourceBundle help = ResourceBundle.getBundle("resource.help");

	@Test
	public void helpIsPrintedForEachForm() throws Exception {
		for (String form : new String[] { "-h", "-help", "--help", "help" }) {
			MainRunner r = MainRunner.run(form);
			assertEquals(0, r.exitCode);
			assertTrue(form, r.output.contains(help.getString("helpstring")));
		}
	}

	@Test
	public void eachArgumentErrorPrintsItsMessageThenTheHelp() throws Exception {
		String src = tmp.newFolder("src").getPath();
		String reports = tmp.newFolder("reports").getPath();
		String missing = new File(tmp.getRoot(), "missing").getPath();
		// Leaving out -r gives reportsavedir_null. The not-found cases use a path under the
		// temporary root that is never created.
		assertError("reportsavedir_null", "-s=" + src);
		assertError("reportsavedir_notexits", "-s=" + src, "-r=" + missing);
		assertError("scansrcdir_notexits", "-s=" + missing, "-r=" + reports);
		assertError("config_notexits", "-s=" + src, "-r=" + reports, "-c=" + missing);
	}

	private void assertError(String key, String... args) throws Exception {
		MainRunner r = MainRunner.run(args);
		// Argument errors still exit with 0, so the output alone shows that the scan did not run.
		assertEquals(0, r.exitCode);
		int message = r.output.indexOf(help.getString(key));
		assertTrue(key + ": " + r.output, message >= 0);
		// The help must appear after the error message, so the message is printed first.
		assertTrue(r.output.indexOf(help.getString("helpstring")) > message);
		assertFalse(r.output.contains("All Done!"));
	}
}
