package com.qihoo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assert;
import org.junit.rules.TemporaryFolder;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs com.qihoo.main.Main in its own JVM, as the program keeps static state and ends with
 * System.exit, and writes the files the tests scan.
 */
public final class MainRunner {
	/**
	 * Exit status of the child JVM, and everything it wrote to stdout and stderr.
	 */
	public int exitCode;
	public String output;

	public static MainRunner run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.nio.charset=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), "com.qihoo.main.Main"));
		command.addAll(Arrays.asList(args));
		// stderr is merged, so messages and stack traces written there are in output as well.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		Process process = builder.start();
		MainRunner result = new MainRunner();
		// Output is read to the end before waitFor; waiting first could block once the child fills
		// the pipe buffer.
		result.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		result.exitCode = process.waitFor();
		return result;
	}

	/**
	 * Scans src with a config file that holds these elements under args, in the flag or the
	 * key=value form, and returns the summary XML.
	 */
	public static File scanWithConfig(TemporaryFolder tmp, File src, String args, boolean flagForm) throws Exception {
		File reports = tmp.newFolder();
		// nanoTime in the name keeps several configs in one temp folder from overwriting each
		// other.
		File config = write(tmp.getRoot(), "config" + System.nanoTime() + ".xml",
				"<redline><args>" + args + "</args></redline>");
		// Flag form passes each value as its own argument; the other form uses -s=, -r= and
		// config=.
		MainRunner r = flagForm ? run("-s", src.getPath(), "-r", reports.getPath(), "-c", config.getPath())
				: run("-s=" + src, "-r=" + reports, "config=" + config);
		Assert.assertTrue(r.output, r.output.contains("All Done!"));
		return new File(reports, "testReport.xml");
	}

	public static File write(File dir, String path, String text) throws IOException {
		File file = new File(dir, path);
		// dir is never null here, so getParentFile() always returns a folder to create.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * The "file:endline" of each error of a rule in the summary XML, in report order.
	 */
	public static List<String> errors(File summaryXml, String ruleName) throws Exception {
		List<String> errors = new ArrayList<String>();
		NodeList violations = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(summaryXml)
				.getElementsByTagName("violation");
		for (int i = 0; i < violations.getLength(); i++) {
			Element violation = (Element) violations.item(i);
			// getElementsByTagName matches at any depth; only error elements under a violation of
			// this rule are collected.
			if (violation.getAttribute("rulename").equals(ruleName)) {
				NodeList list = violation.getElementsByTagName("error");
				for (int j = 0; j < list.getLength(); j++) {
					Element error = (Element) list.item(j);
					errors.add(error.getAttribute("file") + ":" + error.getAttribute("endline"));
				}
			}
		}
		return errors;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
