/*
 * Post-processes static-analysis output for Android projects: it builds XML documents that record
 * line numbers, turns a PMD/CPD report into an AnalysisResult, and applies manifest-based red-line
 * rules to a report file. applyRules is the entry point on the report side. It reads rule names
 * from a rule file and sends each one to a check method. Some checks append violation elements
 * built from the manifest; others prune existing violations whose class is not among the scanned
 * manifest component names. All of them save the report through the shared XmlParser after each
 * change. parsePmdReport stands apart: it enriches PMD violations from a RuleSet, lists configured
 * rules that were never hit, and collects duplication groups, using instances of this class as
 * records of duplicated file locations.
 */
package com.qihoo.utils;

import com.qihoo.redline.RuleCategory;
import com.qihoo.redline.RuleSet;
import com.qihoo.redline.RuleViolation;
import com.qihoo.redline.ToolRules;
import com.qihoo.redline.manifest.ManifestScanner;
import com.qihoo.redline.model.AnalysisResult;
import com.qihoo.redline.model.ErrorFile;
import com.qihoo.redline.model.FileGroup;
import com.qihoo.redline.model.Issue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RedlineRules {

	/**
	 * Builds a DOM Document by driving a SAX parser, so that each element can carry, as user data
	 * under "lineNumber", the line where the parser reported it. The DOM tree is assembled by hand
	 * from a stack of open elements.
	 */
	public static Document parseDocument(InputStream inputStream) throws IOException, SAXException {
		final SAXParser parser;
		final Document document;
		try {
			final SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			// External entities are never resolved
			saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = saxFactory.newSAXParser();
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException ex) {
			throw new RuntimeException("Can't create SAX parser / DOM builder.", ex);
		}

		// Holds the open elements, innermost on top. An element is attached to its parent, or to
		// the document when the stack becomes empty, only once it closes, so its children are
		// complete before it is attached.
		final Stack elements = new Stack();
		// Character data can arrive in several characters() calls; it is gathered here and written
		// as one text node at the next start or end tag.
		final StringBuilder buffer = new StringBuilder();
		final DefaultHandler handler = new DefaultHandler() {
			private Locator locator;

			@Override
			public final void setDocumentLocator(final Locator locator) {
				this.locator = locator;
			}

			@Override
			public final void startElement(final String uri, final String localName, final String qName,
					final Attributes attributes) throws SAXException {
				// Text gathered so far belongs to the element that is currently open, so it is
				// flushed before the new element is pushed.
				flushText();
				final Element el = document.createElement(qName);
				for (int i = 0; i < attributes.getLength(); i++)
					el.setAttribute(attributes.getQName(i), attributes.getValue(i));
				// The SAX locator reports the position where the start tag ends, so for a tag
				// spread over several lines this is its last line. The rule checks below subtract
				// the attribute count from it to estimate the first line.
				el.setUserData("lineNumber", String.valueOf(locator.getLineNumber()), null);
				elements.push(el);
			}

			@Override
			public final void endElement(final String uri, final String localName, final String qName) {
				flushText();
				final Element closedEl = (Element) elements.pop();
				if (elements.isEmpty()) { // Is this the root element?
					document.appendChild(closedEl);
				} else {
					final Element parentEl = (Element) elements.peek();
					parentEl.appendChild(closedEl);
				}
			}

			@Override
			public final void characters(final char ch[], final int start, final int length) throws SAXException {
				buffer.append(ch, start, length);
			}

			private void flushText() {
				if (buffer.length() > 0) {
					((Element) elements.peek()).appendChild(document.createTextNode(buffer.toString()));
					buffer.delete(0, buffer.length());
				}
			}
		};

		parser.parse(inputStream, handler);
		return document;
	}

	/**
	 * Converts a PMD XML report, held by the given parser, into an AnalysisResult made of error
	 * entries, rule-matched issues, configured rules that produced no issue, and CPD duplication
	 * groups.
	 */
	public static AnalysisResult parsePmdReport(XmlParser p, RuleSet ruleConfig) {

		AnalysisResult analysisResult = new AnalysisResult();
		// Each error element becomes an ErrorFile naming the file PMD reported an error for; these
		// are collected independently of the violations.
		List<Node> errors = p.getDescendantsByName("error");
		ErrorFile fileEntry;
		for (Node n : errors) {
			fileEntry = new ErrorFile();
			fileEntry.program = "pmd";
			fileEntry.name = XmlParser.getAttribute(n, "filename");
			analysisResult.errorFiles.add(fileEntry);
		}
		List files = p.getChildrenByName("file");

		for (Iterator it = files.iterator(); it.hasNext();) {

			Node n = (Node) it.next();

			NamedNodeMap nodeAttrs = n.getAttributes();
			String path = nodeAttrs.getNamedItem("name").getNodeValue();
			// Violations are searched under each file element, and that file's name attribute is
			// copied into every issue as its rule file path.
			List<Node> violations = XmlParser.getDescendantsByName(n, "violation");
			for (Node v : violations) {
				Issue issue = new Issue();
				issue.rule = new RuleViolation();
				issue.rule.type = new RuleCategory();

				issue.beginLine = XmlParser.getAttribute(v, "beginline");
				issue.endLine = XmlParser.getAttribute(v, "endline");
				issue.beginColumn = XmlParser.getAttribute(v, "begincolumn");
				issue.endColumn = XmlParser.getAttribute(v, "endcolumn");
				issue.className = XmlParser.getAttribute(v, "class");
				issue.rule.name = XmlParser.getAttribute(v, "rule");
				issue.packageName = XmlParser.getAttribute(v, "package");
				issue.method = XmlParser.getAttribute(v, "method");
				// The description and priority taken from the report are provisional; a matching
				// configured rule overwrites them below.
				issue.rule.description = v.getTextContent();
				issue.rule.priority = XmlParser.getAttribute(v, "priority");
				issue.rule.filePath = path;
				issue.program = "pmd";

				// 获取规则相关信息
				boolean flag = false;
				for (ToolRules group : ruleConfig.tools) {
					if (group.name.equalsIgnoreCase("pmd")) {
						for (RuleCategory ruleSet : group.categories) {
							for (RuleViolation ruleInfo : ruleSet.rules) {

								if (ruleInfo.name.equalsIgnoreCase(issue.rule.name)) {
									issue.rule.displayName = ruleInfo.displayName;
									issue.rule.description = ruleInfo.description;
									issue.rule.priority = ruleInfo.priority;
									issue.rule.id = ruleInfo.id;
									issue.rule.risk = ruleInfo.risk;
									issue.rule.type.id = ruleInfo.type.id;
									issue.rule.type.description = ruleInfo.type.description;
									issue.rule.type.name = ruleInfo.type.name;
									flag = true;
									break;
								}
							}
							if (flag)
								break;
						}
					}
					if (flag)
						break;
				}

				if (flag)
					analysisResult.issues.add(issue);
			}
		}

		// Both counters are set to zero here and are not updated by this method.
		analysisResult.issueCount = 0;
		analysisResult.missingCount = 0;
		// The second pass puts into missingRules every configured pmd rule that has no issue of
		// the same name, ignoring case. For example, with rules A and B configured and only A
		// reported, B is listed as missing.
		for (ToolRules group : ruleConfig.tools) {
			if (group.name.equalsIgnoreCase("pmd")) {
				for (RuleCategory ruleSet : group.categories) {
					for (RuleViolation ruleInfo : ruleSet.rules) {
						boolean flag = false;
						for (Issue issue : analysisResult.issues) {
							if (ruleInfo.name.equalsIgnoreCase(issue.rule.name)) {
								flag = true;
								break;
							}
						}

						if (!flag) {
							// The entry added is a copy of the configured rule.
							RuleViolation missingRule = new RuleViolation();
							// If cloning fails, the stack trace is printed and the empty
							// RuleViolation created above is added instead.
							try {
								missingRule = (RuleViolation) ruleInfo.clone();
							} catch (CloneNotSupportedException e) {
								e.printStackTrace();
							}
							analysisResult.missingRules.add(missingRule);
						}
					}
				}
			}
		}

		// Duplication data is read only when the report has a pmd-cpd element; without one,
		// duplications stays empty.
		Node sourceNode = p.getFirstChildByName("pmd-cpd");
		if (sourceNode != null) {

			List<Node> duplicateNodes = XmlParser.getDescendantsByName(sourceNode, "duplication");
			if (duplicateNodes.size() != 0) {

				for (Node dupNode : duplicateNodes) {
					FileGroup fileGroup = new FileGroup();
					// The group id is the group's position in the list, so the first group gets
					// "0" and the second "1".
					fileGroup.id = String.valueOf(analysisResult.duplications.size());
					fileGroup.lines = dupNode.getAttributes().getNamedItem("lines").getNodeValue();
					fileGroup.tokens = dupNode.getAttributes().getNamedItem("tokens").getNodeValue();
					fileGroup.codeFragment = XmlParser.getFirstChildByName(dupNode, "codefragment").getTextContent();

					List fileList = new ArrayList();

					List<Node> fileNodes = XmlParser.getDescendantsByName(dupNode, "file");
					for (Node fileNode : fileNodes) {
						// Each file location of a duplication is stored as an instance of this
						// class, using only the two fields declared below.
						RedlineRules duplicateFileEntry = new RedlineRules();
						duplicateFileEntry.duplicateLine = fileNode.getAttributes().getNamedItem("line").getNodeValue();
						duplicateFileEntry.duplicatePath = fileNode.getAttributes().getNamedItem("path").getNodeValue();
						fileList.add(duplicateFileEntry);
					}
					fileGroup.files = fileList;
					analysisResult.duplications.add(fileGroup);
				}
			}
		}

		return analysisResult;
	}

	/**
	 * These are set only on instances created as duplication file entries in parsePmdReport, from
	 * the line and path attributes of a CPD file element.
	 */
	public String duplicateLine;
	public String duplicatePath;

	/**
	 * Adds one violation for every node the manifest scanner returns, but only when it returns
	 * more than ten; with ten or fewer the report is left unchanged. For example, eleven nodes
	 * give eleven violations.
	 */
	public static void checkActivityExportedRule(File listManifest, XmlParser p) {
		ManifestScanner manifestScanner = new ManifestScanner();
		List<Node> nodes = manifestScanner.scanNodes(listManifest);

		if (nodes.size() <= 10) {
			return;
		}
		for (Node n : nodes) {
			Map attrs = new HashMap();
			Map reportAttrs = new HashMap();

			String lineNum = n.getUserData("lineNumber").toString();
			int beginLine = 0;
			if (n.getAttributes() != null && !CommonUtils.isBlank(lineNum)) {
				beginLine = Integer.parseInt(lineNum) - n.getAttributes().getLength();
			}

			attrs.put("name", listManifest.toString());
			attrs.put("linenum", "1");
			// Each violation gets a new file element of its own naming the manifest, instead of
			// being grouped under one file element.
			Node fileNode = p.addChildElementWithAttributes("file", attrs);
			reportAttrs.put("beginline", Integer.toString(beginLine));
			reportAttrs.put("endline", lineNum);
			reportAttrs.put("class", "AndroidManifest.xml");
			reportAttrs.put("externalInfoUrl", "");
			reportAttrs.put("method", n.getNodeName());
			reportAttrs.put("ruleId", "3");
			reportAttrs.put("ruleTypeId", "4");
			reportAttrs.put("package", listManifest.toString());
			reportAttrs.put("priority", "0");
			reportAttrs.put("rule", "ActivityExportedOverMuchRule");
			reportAttrs.put("ruleset", "360RedLine");

			p.appendElement(fileNode, "violation", reportAttrs, "The ActivityExportedOverMuchRule at AndroidManifest.xml");

			// The report is saved after each added violation, so an exception part-way through
			// leaves the earlier violations written.
			p.save();
		}
	}

	/**
	 * Adds one violation per receiver whose android:exported is "true".
	 */
	public static void checkBroadcastReceiverExportedTrueRule(File listManifest, XmlParser p) {
		// The manifest is read directly here rather than through ManifestScanner, so every
		// receiver element in it is examined.
		XmlParser manifestXml = new XmlParser(listManifest.toString(), false);
		List<Node> nodes = manifestXml.getDescendantsByName("receiver");
		for (Node n : nodes) {
			String exported = XmlParser.getAttribute(n, "android:exported");
			// A missing attribute, or any value other than "true" (ignoring case), skips the
			// receiver.
			if (exported == null || !exported.equalsIgnoreCase("true")) {
				continue;
			}
			Map attrs = new HashMap();
			Map reportAttrs = new HashMap();

			String lineNum = n.getUserData("lineNumber").toString();
			int beginLine = 0;
			if (n.getAttributes() != null && !CommonUtils.isBlank(lineNum)) {
				beginLine = Integer.parseInt(lineNum) - n.getAttributes().getLength();
			}

			attrs.put("name", listManifest.toString());
			attrs.put("linenum", "1");
			Node fileNode = p.addChildElementWithAttributes("file", attrs);
			reportAttrs.put("beginline", Integer.toString(beginLine));
			reportAttrs.put("endline", lineNum);
			reportAttrs.put("class", "AndroidManifest.xml");
			reportAttrs.put("externalInfoUrl", "");
			reportAttrs.put("method", n.getNodeName());
			reportAttrs.put("ruleId", "4");
			reportAttrs.put("ruleTypeId", "4");
			reportAttrs.put("package", listManifest.toString());
			reportAttrs.put("priority", "1");
			reportAttrs.put("rule", "BroadcastReceiverExportedTrueRule");
			reportAttrs.put("ruleset", "360RedLine");

			p.appendElement(fileNode, "violation", reportAttrs,
					"The BroadcastReceiverExportedTrueRule at AndroidManifest.xml");
			p.save();
		}
	}

	/**
	 * Removes DDosBlockRule violations whose class is not the android:name of a scanned manifest
	 * node, wherever they stand in the report, and saves the report.
	 */
	public static void checkDDosBlockRule(File listManifest, XmlParser p) {
		ManifestScanner manifestScanner = new ManifestScanner();
		List exportedActivity = new ArrayList();
		List<Node> nodes = manifestScanner.scanNodes(listManifest);
		for (Node n : nodes) {
			if (n != null) {
				String name = XmlParser.getAttribute(n, "android:name");
				exportedActivity.add(name);
			}
		}
		Node rootNode = p.getRoot();
		// The violation list is gathered in full before any removal, so detaching nodes from their
		// parents inside the loop does not disturb the iteration.
		List violations = XmlParser.getDescendantsByName(rootNode, "violation");
		for (Iterator it = violations.iterator(); it.hasNext();) {
			Node n = (Node) it.next();
			String rule = XmlParser.getAttribute(n, "rule");
			if (!rule.equalsIgnoreCase("DDosBlockRule")) {
				continue;
			}
			String className = XmlParser.getAttribute(n, "class");
			if (!CommonUtils.listContains(exportedActivity, className)) {
				n.getParentNode().removeChild(n);
			}

		}
		p.save();
	}

	/**
	 * Keeps a FragmentRule violation only when its class attribute matches the android:name of a
	 * node from the scanner's full scan. Other FragmentRule violations are removed from their
	 * parent element, and the report is then saved.
	 */
	public static void checkFragmentRule(File listManifest, XmlParser p) {
		ManifestScanner manifestScanner = new ManifestScanner();
		List exportedActivity = new ArrayList();
		List<Node> nodes = manifestScanner.scanNodes(listManifest);
		for (Node n : nodes) {
			if (n != null) {
				String name = XmlParser.getAttribute(n, "android:name");
				exportedActivity.add(name);
			}
		}
		Node rootNode = p.getRoot();
		List violations = XmlParser.getDescendantsByName(rootNode, "violation");
		for (Iterator it = violations.iterator(); it.hasNext();) {
			Node n = (Node) it.next();
			String rule = XmlParser.getAttribute(n, "rule");
			if (!rule.equalsIgnoreCase("FragmentRule")) {
				continue;
			}
			String className = XmlParser.getAttribute(n, "class");
			if (!CommonUtils.listContains(exportedActivity, className)) {
				n.getParentNode().removeChild(n);
			}

		}
		p.save();
	}

	/**
	 * Same filtering as for DDosBlockRule, for IntentParseUriRule, followed by a save.
	 */
	public static void checkIntentParseUriRule(File listManifest, XmlParser p) {
		ManifestScanner manifestScanner = new ManifestScanner();
		List exportedActivity = new ArrayList();
		List<Node> nodes = manifestScanner.scanNodes(listManifest);
		for (Node n : nodes) {
			if (n != null) {
				String name = XmlParser.getAttribute(n, "android:name");
				exportedActivity.add(name);
			}
		}
		Node rootNode = p.getRoot();
		List violations = XmlParser.getDescendantsByName(rootNode, "violation");
		for (Iterator it = violations.iterator(); it.hasNext();) {
			Node n = (Node) it.next();
			String rule = XmlParser.getAttribute(n, "rule");
			// Violations of other rules are left untouched, and the rule-name comparison ignores
			// case.
			if (!rule.equalsIgnoreCase("IntentParseUriRule")) {
				continue;
			}
			String className = XmlParser.getAttribute(n, "class");
			if (!CommonUtils.listContains(exportedActivity, className)) {
				n.getParentNode().removeChild(n);
			}

		}
		p.save();
	}

	/**
	 * Uses the filtered node scan instead of the full one and filters OverrideOpenFileRule
	 * violations.
	 */
	public static void checkOpenFileRule(File listManifest, XmlParser p) {
		ManifestScanner manifestScanner = new ManifestScanner();
		List exportedActivity = new ArrayList();
		// A violation kept by the full scan in the other filters can be removed here if its class
		// is absent from this narrower node list.
		List<Node> nodes = manifestScanner.scanNodesFiltered(listManifest);
		for (Node n : nodes) {
			if (n != null) {
				String name = XmlParser.getAttribute(n, "android:name");
				exportedActivity.add(name);
			}
		}
		Node rootNode = p.getRoot();
		List violations = XmlParser.getDescendantsByName(rootNode, "violation");
		for (Iterator it = violations.iterator(); it.hasNext();) {
			Node n = (Node) it.next();
			String rule = XmlParser.getAttribute(n, "rule");
			if (!rule.equalsIgnoreCase("OverrideOpenFileRule")) {
				continue;
			}
			String className = XmlParser.getAttribute(n, "class");
			if (!CommonUtils.listContains(exportedActivity, className)) {
				n.getParentNode().removeChild(n);
			}

		}
		p.save();
	}

	/**
	 * Finds the launcher manifest, makes sure the report file exists with a "redline" root, then
	 * runs one check per rule element of the rule file, in file order. All checks write into the
	 * same report parser.
	 */
	public static void applyRules(String manifestFile, String reportFile, String RuleFile) {
		File listManifest = FileScanner.findLauncherManifest(manifestFile);
		if (!ReportUtils.isFile(reportFile)) {
			XmlParser.createXmlFile(reportFile, "redline");
		}
		XmlParser p = new XmlParser(reportFile, false);
		// When no launcher manifest is found, no rule runs, although the report file may already
		// have been created above.
		if (listManifest != null) {
			// Reads the rule file given as RuleFile and collects every rule element in it.
			XmlParser manifestParser = new XmlParser(RuleFile, false);
			List rulesName = manifestParser.getDescendantsByName("rule");
			// A rule without a name attribute reuses the previous rule name
			String ruleName = null;
			for (Iterator it = rulesName.iterator(); it.hasNext();) {
				Node rules = (Node) it.next();
				if (rules.getAttributes().getNamedItem("name") != null) {
					ruleName = rules.getAttributes().getNamedItem("name").getNodeValue();
				}
				// A name listed twice runs its check twice, so appending checks would add their
				// violations again; names that match no case are ignored.
				switch (ruleName) {
				case "DDosBlockRule":
					checkDDosBlockRule(listManifest, p);
					break;
				case "FragmentRule":
					checkFragmentRule(listManifest, p);
					break;
				case "IntentParseUriRule":
					checkIntentParseUriRule(listManifest, p);
					break;
				case "OverrideOpenFileRule":
					checkOpenFileRule(listManifest, p);
					break;
				case "ActivityExportedOverMuchRule":
					checkActivityExportedRule(listManifest, p);
					break;
				case "BroadcastReceiverExportedTrueRule":
					checkBroadcastReceiverExportedTrueRule(listManifest, p);
					break;
				case "DebuggableRule": {
					// Both application-level checks read the manifest afresh and look only at the
					// first application element under the root.
					XmlParser manifestXml = new XmlParser(listManifest.toString(), false);
					Node applicationNode = XmlParser.getFirstChildByName(manifestXml.getRoot(), "application");
					if (applicationNode != null) {
						String appDebug = XmlParser.getAttribute(applicationNode, "android:debuggable");
						// A violation is reported only when android:debuggable is present and
						// equals "true", ignoring case.
						if (appDebug != null && appDebug.equalsIgnoreCase("true")) {
							Map attrs = new HashMap();
							Map reportAttrs = new HashMap();

							String lineNum = applicationNode.getUserData("lineNumber").toString();
							int beginLine = 0;
							if (applicationNode.getAttributes() != null && !CommonUtils.isBlank(lineNum)) {
								beginLine = Integer.parseInt(lineNum)
										- applicationNode.getAttributes().getLength();
							}

							attrs.put("name", listManifest.toString());
							attrs.put("linenum", "1");
							Node fileNode = p.addChildElementWithAttributes("file", attrs);
							reportAttrs.put("beginline", Integer.toString(beginLine));
							reportAttrs.put("endline", lineNum);
							reportAttrs.put("class", "AndroidManifest.xml");
							reportAttrs.put("externalInfoUrl", "");
							reportAttrs.put("method", applicationNode.getNodeName());
							reportAttrs.put("ruleId", "13");
							reportAttrs.put("ruleTypeId", "4");
							reportAttrs.put("package", listManifest.toString());
							reportAttrs.put("priority", "2");
							reportAttrs.put("rule", "DebuggableRule");
							reportAttrs.put("ruleset", "360RedLine");

							p.appendElement(fileNode, "violation", reportAttrs,
									"The DebuggableRule at AndroidManifest.xml");

							p.save();
						}
					}

				}
					break;
				case "AllowBackupRule": {
					XmlParser manifestXml = new XmlParser(listManifest.toString(), false);
					Node applicationNode = XmlParser.getFirstChildByName(manifestXml.getRoot(), "application");
					if (applicationNode != null) {
						String appBackup = XmlParser.getAttribute(applicationNode, "android:allowBackup");
						// Unlike the debuggable check, a missing android:allowBackup also counts
						// as a violation.
						if (appBackup == null || appBackup.equalsIgnoreCase("true")) {
							Map attrs = new HashMap();
							Map reportAttrs = new HashMap();

							String lineNum = applicationNode.getUserData("lineNumber").toString();
							int beginLine = 0;
							if (applicationNode.getAttributes() != null && !CommonUtils.isBlank(lineNum)) {
								beginLine = Integer.parseInt(lineNum)
										- applicationNode.getAttributes().getLength();
							}
							attrs.put("name", listManifest.toString());
							attrs.put("linenum", "1");
							Node fileNode = p.addChildElementWithAttributes("file", attrs);
							reportAttrs.put("beginline", Integer.toString(beginLine));
							reportAttrs.put("endline", lineNum);
							reportAttrs.put("class", "AndroidManifest.xml");
							reportAttrs.put("externalInfoUrl", "");
							reportAttrs.put("method", applicationNode.getNodeName());
							reportAttrs.put("ruleId", "12");
							reportAttrs.put("ruleTypeId", "4");
							reportAttrs.put("package", listManifest.toString());
							reportAttrs.put("priority", "2");
							reportAttrs.put("rule", "AllowBackupRule");
							reportAttrs.put("ruleset", "360RedLine");

							p.appendElement(fileNode, "violation", reportAttrs,
									"The AllowBackupRule at AndroidManifest.xml");
							p.save();
						}
					}

				}
					break;
				case "ProtectionLevelRule": {
					XmlParser manifestXml = new XmlParser(listManifest.toString(), false);
					Node rootNode = manifestXml.getRoot();
					// Every permission element anywhere in the manifest is examined, and each
					// qualifying one gets its own file element and violation.
					List nodes = XmlParser.getDescendantsByName(rootNode, "permission");
					if (nodes.size() > 0) {
						for (Object object : nodes) {
							Node n = (Node) object;
							String protectionLevel = XmlParser.getAttribute(n, "android:protectionLevel");
							// Each permission with no protection level or exactly
							// "normal" is reported. The comparison is case-sensitive here, and the
							// rule name written is "protectionLevelRule" with a lower-case first
							// letter.
							if (protectionLevel == null || protectionLevel.equals("normal")) {
								Map attrs = new HashMap();
								Map reportAttrs = new HashMap();

								String lineNum = n.getUserData("lineNumber").toString();
								int beginLine = 0;
								if (n.getAttributes() != null && !CommonUtils.isBlank(lineNum)) {
									beginLine = Integer.parseInt(lineNum) - n.getAttributes().getLength();
								}
								attrs.put("name", listManifest.toString());
								// This rule writes linenum "0" on its file element, where the
								// other checks write "1".
								attrs.put("linenum", "0");
								Node fileNode = p.addChildElementWithAttributes("file", attrs);
								reportAttrs.put("beginline", Integer.toString(beginLine));
								reportAttrs.put("endline", lineNum);
								reportAttrs.put("class", "AndroidManifest.xml");
								reportAttrs.put("externalInfoUrl", "");
								reportAttrs.put("method", n.getNodeName());
								reportAttrs.put("ruleId", "7");
								reportAttrs.put("ruleTypeId", "4");
								reportAttrs.put("package", listManifest.toString());
								reportAttrs.put("priority", "2");
								reportAttrs.put("rule", "protectionLevelRule");
								reportAttrs.put("ruleset", "360RedLine");

								p.appendElement(fileNode, "violation", reportAttrs,
										"The protectionLevelRule at AndroidManifest.xml");
								p.save();
							}
						}
					}
				}
					break;
				}
			}
		}
	}
}
