/*
 * Runs FindBugs over the compiled classes under a directory and merges the bugs it finds into an
 * XML report file. analyze gathers the class files and the jar or zip libraries and calls
 * runFindBugs, which writes FindBugs' XML output to outFile, opens or creates the report, and
 * calls reportViolations. That method turns each BugInstance into a map of attributes, keeps only
 * bugs whose source file is found under the directory, folds some rule names into two fixed ones,
 * drops repeats and appends each remaining bug to the report before saving it. The static
 * violations list is shared state across calls.
 */
package com.qihoo.redline.report;

import com.qihoo.utils.CommonUtils;
import com.qihoo.utils.FileScanner;
import com.qihoo.utils.ReportUtils;
import com.qihoo.utils.XmlParser;

import edu.umd.cs.findbugs.FindBugs2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public final class FindBugsReporter {

	/**
	 * Shared by all analyze calls; reportViolations empties it before it fills it.
	 */
	private static List<Map> violations = new ArrayList<Map>();

	/**
	 * 扫描入口
	 */
	public static void analyze(String dirName, String outFile, String reportFile,
			String matchFile) {
		// matchFile is passed to FindBugs without separator normalization.
		dirName = ReportUtils.normalizeSeparators(dirName);
		outFile = ReportUtils.normalizeSeparators(outFile);
		reportFile = ReportUtils.normalizeSeparators(reportFile);

		// 收集文件
		File dir = new File(dirName);
		List<String> classFiles = FileScanner.collectClassFiles(dir);
		// With no class files under the directory, FindBugs is not run and the report is left
		// untouched.
		if (classFiles.size() > 0) {
			List<String> jarsOrZips = FileScanner.collectJarFiles(dir);
			// run findbugs.
			runFindBugs(dirName, outFile, reportFile, matchFile, jarsOrZips);
		}
	}

	/**
	 * 执行FindBugs主函数
	 */
	private static void runFindBugs(String dirName, String outFile,
			String reportFile, String matchFile, List<String> jarsOrZips) {

		String[] params = null;
		// 添加参数
		if (jarsOrZips.size() > 0) {
			// Each library is followed by the path separator, so on Unix a.jar and b.jar give
			// "a.jar:b.jar:".
			String libs = "";
			for (int i = 0; i < jarsOrZips.size(); i++) {
				libs += ReportUtils.normalizeSeparators(jarsOrZips.get(i))
						+ File.pathSeparator;

			}
			params = new String[] { "-nested:false", "-auxclasspath", libs,
					"-exclude", matchFile, "-xml", "-outputFile", outFile,
					dirName };
		} else {
			// Without libraries the -auxclasspath pair is left out; the analysed directory is
			// always the last argument.
			params = new String[] { "-nested:false", "-exclude", matchFile,
					"-xml", "-outputFile", outFile, dirName };
		}

		// A FindBugs failure is printed and nothing is parsed, so an older outFile is not reported.
		try {
			FindBugs2.main(params);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		XmlParser parser = null;
		XmlParser out = null;
		// The report is created with a "redline" root when missing; parser is assigned before out,
		// so a non-null out also means parser was opened.
		try {
			if (!ReportUtils.isFile(reportFile))
				XmlParser.createXmlFile(reportFile, "redline");
			parser = new XmlParser(reportFile, false);
			out = new XmlParser(outFile, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (out != null)
			reportViolations(parser, out, dirName);
	}

	/**
	 * 组装BUG报告
	 */
	private static void reportViolations(XmlParser parser, XmlParser out,
			String dirName) {
		// 1. 遍历填充violations
		violations.clear();
		Node root = out.getRoot();
		File dir = new File(dirName);
		List<File> sources = null;

		// Source files are needed to turn FindBugs' relative sourcepath into an absolute path.
		sources = FileScanner.collectSourceFiles(dir);

		if (root != null) {
			List<Node> nodes = XmlParser.getDescendantsByName(root,
					"BugInstance");
			if (nodes.size() > 0) {

				for (Node node : nodes) {
					Map<String, String> violation = new HashMap<String, String>(); // 每次循环结束重置
					// 获取程序BUG类型
					String typeStr = XmlParser.getAttribute(node, "type");
					// 获取程序BUG级别
					String priority = XmlParser.getAttribute(node, "priority");
					// 获取程序BUG方法名
					Node node2 = XmlParser.getFirstChildByName(node, "Method");
					String verName = null;
					String startLine = null;
					String endLine = null;
					String clsName;
					String lineNo;
					String pathStr;
					// A Method child is preferred for class name, method name, start line and
					// path; otherwise the Class child supplies them and the method name stays
					// null.
					if (node2 != null) {
						// 获取程序BUG所有类
						clsName = XmlParser.getAttribute(node2, "classname");
						// 获取程序BUG方法名
						verName = XmlParser.getAttribute(node2, "name");
						Node node3 = XmlParser.getFirstChildByName(node2,
								"SourceLine");
						// 获取程序BUG所在起始行
						lineNo = XmlParser.getAttribute(node3, "start");
						// 获取程序BUG的所在文件路径.
						pathStr = XmlParser.getAttribute(node3, "sourcepath");
					} else {
						// 获取程序BUG所有类
						Node node23 = XmlParser.getFirstChildByName(node,
								"Class");
						clsName = XmlParser.getAttribute(node23, "classname");
						Node node3 = XmlParser.getFirstChildByName(node23,
								"SourceLine");
						// 获取程序BUG所在起始行
						lineNo = XmlParser.getAttribute(node3, "start");
						// 获取程序BUG的所在文件路径.
						pathStr = XmlParser.getAttribute(node3, "sourcepath");
					}
					// 获取程序BUG所在 起始行 和 结束行(取第一个SourceLine)
					List<Node> sourceLineList = XmlParser
							.getChildrenByName(node, "SourceLine");
					// Both branches read only the first direct SourceLine child of the
					// BugInstance.
					if (!CommonUtils.isEmpty(sourceLineList)) {
						if (sourceLineList.size() > 1) {
							startLine = XmlParser.getAttribute(
									sourceLineList.get(0), "start");
							endLine = XmlParser.getAttribute(
									sourceLineList.get(0), "end");
						} else if (sourceLineList.size() == 1) {
							startLine = XmlParser.getAttribute(
									sourceLineList.get(0), "start");
							endLine = XmlParser.getAttribute(
									sourceLineList.get(0), "end");
						}
					}
					// Falls back to the Method or Class line when the BugInstance has no usable
					// SourceLine of its own.
					if (CommonUtils.isEmpty(startLine))
						startLine = lineNo;
					// Bugs without any start line are skipped.
					if (!CommonUtils.isEmpty(lineNo)) {
						if (CommonUtils.isEmpty(endLine))
							endLine = startLine;
						// 获取程序BUG代码的文件路径
						String fullPath = null;
						File file2 = null;
						// The first source file whose absolute path ends with the normalized
						// sourcepath wins; for example "com/a/B.java" matches
						// "/proj/src/com/a/B.java".
						Iterator<File> itor = sources.iterator();
						while (itor.hasNext()) {
							file2 = itor.next();
							fullPath = file2.getAbsolutePath();
							if (fullPath.endsWith(ReportUtils
									.normalizeSeparators(pathStr)))
								break;
							else
								fullPath = null;
						}
						// Bugs whose source file is not found under the directory are not
						// reported.
						if (!CommonUtils.isEmpty(fullPath)) {
							if (typeStr.startsWith("FIRELINE_OS_OPEN"))
								typeStr = "FIRELINE_OS_OPEN_STREAM";
							if (typeStr.startsWith("FIRELINE_ODR_OPEN_DATABASE_RESOURCE"))
								typeStr = "FIRELINE_ODR_OPEN_DATABASE_RESOURCE";
							// The first String child's value decides the rule: any mention of
							// Statement, ResultSet or Connection counts as a database resource,
							// anything else as a stream.
							if (typeStr.equalsIgnoreCase("FIRELINE_OBL_UNSATISFIED_OBLIGATION")) {
								Node node4 = XmlParser.getFirstChildByName(
										node, "String");
								String value = XmlParser.getAttribute(node4,
										"value");
								if (value.contains("Statement")
										|| value.contains("ResultSet")
										|| value.contains("Connection")) {
									typeStr = "FIRELINE_ODR_OPEN_DATABASE_RESOURCE";
								} else {
									typeStr = "FIRELINE_OS_OPEN_STREAM";
								}
							}
							violation.put("name", fullPath);
							violation.put("beginline", startLine);
							violation.put("endline", endLine);
							violation.put("class", "");
							violation.put("externalInfoUrl", "");
							violation.put("method", verName);
							violation.put("package", clsName);
							violation.put("priority", priority);
							violation.put("rule", typeStr);
							violation.put("ruleset", "360RedLine");
							violations.add(violation);
						}
					}
				}
			}
		}

		CommonUtils.log("001");

		// 过滤掉行号和名称一模一样的子关系节点,防止重复收录类bug。
		List<Map> list = new ArrayList<Map>();

		// A later entry with the same begin line, end line, file name and class as an already kept
		// one is dropped, so the first occurrence survives.
		if (violations.size() > 0) {
			int iCurCount = violations.size();
			for (int index = 0; index < iCurCount; index++) {
				boolean duplicate = false;
				for (int j = 0; j < list.size(); j++) {
					if (violations.get(index).get("beginline")
							.equals(list.get(j).get("beginline"))
							&& violations.get(index).get("endline")
									.equals(list.get(j).get("endline"))
							&& violations.get(index).get("name")
									.equals(list.get(j).get("name"))
							&& violations.get(index).get("package")
									.equals(list.get(j).get("package"))) {
						duplicate = true;
						break;
					}
				}
				if (!duplicate) {
					list.add(violations.get(index));
				}
			}
		}

		// Each kept violation gets its own file element with linenum "0", and the violation
		// element takes the map as attributes together with the fixed "The FindBugsRule" string.
		for (int i = 0; i < list.size(); i++) {
			String vfile = (String) list.get(i).get("name");
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("name", vfile);
			attributes.put("linenum", "0");
			Node element = parser.addChildElementWithAttributes("file",
					attributes);
			parser.appendElement(element, "violation", list.get(i),
					"The FindBugsRule");
		}

		CommonUtils.log("002");

		// Nothing is written to the report file until this save.
		parser.save();
	}
}
