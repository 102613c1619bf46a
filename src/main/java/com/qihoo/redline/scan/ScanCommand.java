/*
 * Runs a RedLine code scan as a sequence of overridable steps: the constructor fixes a timestamp
 * used in the names of the temporary rule, filter and report files, loadRules builds a PMD rule
 * file and a FindBugs filter file from the bundled rule set and the args section of the config,
 * executeScan runs PMD, RedlineRules, CPD and FindBugs over scanSrcDir, and buildResult parses the
 * PMD report against the selected rules. The steps share state through static path fields and
 * inherited fields such as scanTypes, rules and cpdArgs. executeScan therefore relies on
 * prepareReport having set the report paths and on loadRules having written the rule file, the
 * filter file and any CPD excludes. A scan type such as "4" or "4-x" selects a rule category by
 * its part before the dash and, optionally, a rule subType by the part after it.
 */
package com.qihoo.redline.scan;

import com.qihoo.redline.RuleSet;
import com.qihoo.redline.RuleViolation;
import com.qihoo.redline.command.AbstractCommand;
import com.qihoo.redline.ToolRules;
import com.qihoo.redline.model.AnalysisResult;
import com.qihoo.redline.RuleCategory;
import com.qihoo.utils.XmlParser;
import com.qihoo.utils.FileScanner;
import com.qihoo.utils.ResourceUtils;
import com.qihoo.utils.ReportUtils;
import com.qihoo.utils.RedlineRules;
import com.qihoo.utils.CommonUtils;
import com.qihoo.redline.cpd.CpdRunner;
import com.qihoo.redline.report.FindBugsReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sourceforge.pmd.PMD;

import org.w3c.dom.Node;

/** RedLine 的作业执行过程
 */
public final class ScanCommand extends AbstractCommand {
  /**
   * The path fields are static, so every instance shares them and each new ScanCommand overwrites
   * them with its own timestamped names.
   */
  private static String pmdRuleFile = null;
  private static String findBugsReportFile = null;
  private static String cpdReportFile = null;
  /**
   * Holds only the temp directory until prepareReport replaces it with the timestamped report
   * name.
   */
  private static String pmdReportFile = tempDir + File.separator;
  /**
   * Replaced in the constructor with a timestamped name, so this initial value is only seen before
   * construction.
   */
  private static String findBugsFilterFile = tempDir + File.separator + "FindBugsFilter.xml";
  private static String timeStamp2 = null;

  public ScanCommand(String[] args) {
    super(args);
    // The current time is the default, so runs without a "timestamp" argument still get distinct
    // temporary file names.
    timeStamp2 = String.valueOf(System.currentTimeMillis());

    for (String s : args) {
      s = s.trim();
      String lcStr = s.trim().toLowerCase();
      // Arguments are matched by case-insensitive prefix; the value is then taken from the trimmed
      // original string, keeping its case.
      if (lcStr.startsWith("timestamp")) {
        timeStamp2 = extractValue(s.trim());
      }

      if (lcStr.startsWith("proj_name")) {
        projectName = extractValue(s.trim());
      }
    }
    // The rule file and FindBugs filter names are fixed here, before loadRules writes to them; the
    // PMD and CPD report names wait until prepareReport.
    pmdRuleFile = tempDir + File.separator + "pmdRedLineRule_tmp_" + timeStamp2 + ".xml";
    findBugsReportFile = tempDir + File.separator + "findbugs_" + timeStamp2 + ".xml";
    findBugsFilterFile = tempDir + File.separator + "FindBugsFilter_" + timeStamp2 + ".xml";

  }

  /** 初始化的逻辑 */
  @Override
  public final boolean prepareReport() {
    if (!super.prepareReport()) {
      return false;
    }
    pmdReportFile = tempDir + File.separator + "pmdRedLineReport_tmp_" + timeStamp2 + ".xml";
    cpdReportFile = tempDir + File.separator + "cpdRedLineReport_tmp_" + timeStamp2 + ".xml";

    // Old rule and report files for this timestamp are removed so executeScan and buildResult
    // never read output left by an earlier run.
    ReportUtils.deleteFile(pmdRuleFile);
    ReportUtils.deleteFile(pmdReportFile);

    CommonUtils.log("init002");
    return true;
  }

  /** 初始化参数 */
  @Override
  public final boolean parseArguments() {
    if (!super.parseArguments()) {
      return false;
    }
    CommonUtils.log("initArguments002");
    return true;
  }

  /** 解析配置文件 */
  @Override
  public final boolean loadRules() {
    try {
      if (!super.loadRules()) {
        return false;
      }

      // All rule nodes are collected before extractNodesByName runs on the document, so
      // applyRuleFilters can later append the selected ones to its root.
      XmlParser xml = new XmlParser("xml/PMD_RedLineRule_All.xml", true);
      ArrayList<Node> totalRuleNode = xml.getDescendantsByName("rule");
      xml.extractNodesByName("rule");

      XmlParser uxmlReader = new XmlParser(configPath, builtinConfig);
      Node argsNode = uxmlReader.getFirstChildByName("args");
      XmlParser pmdRuleXml = null;
      if (argsNode != null) {
        // 获取filterRule和Bug列表
        List<Node> filterRuleNodes = XmlParser.getDescendantsByName(argsNode, "filterRule");
        List<String> unPatternList = new ArrayList<String>();
        List<String> patternList = new ArrayList<String>();
        if (filterRuleNodes.size() > 0) {
          for (Node nd : filterRuleNodes) {
            String tmpName = XmlParser.getAttribute(nd, "ruleName");
            // Names without an underscore are treated as PMD rule names and are left out of the
            // generated PMD rule file.
            if (tmpName.contains("_")) {
              // 含下划线的ruleName视为FindBugs的bug pattern
              patternList.add(tmpName);
            } else {
              unPatternList.add(tmpName);
            }
          }
        }
        if (patternList.size() > 0) {
          // 将bug pattern类型的filter加入到findbugsFilter.xml中
          addBugPatternFilters(patternList);
        }
        List<Node> filterFileNodes = XmlParser.getDescendantsByName(argsNode, "filterFile");
        List<String> unExcludePath = new ArrayList<String>();
        if (filterFileNodes.size() > 0) {
          for (Node nd : filterFileNodes) {
            String tmpName = XmlParser.getAttribute(nd, "Name");
            unExcludePath.add(tmpName);
          }
        }
        // Path filters become PMD exclude-pattern elements, FindBugs Class matches and CPD
        // excludes in one call; rule filtering then runs on the same document.
        pmdRuleXml = addExcludePatterns(unExcludePath, xml);
        // 将非Bug pattern类型的filter应用在rule node上
        pmdRuleXml = applyRuleFilters(unPatternList, pmdRuleXml, this.scanTypes, totalRuleNode, false);
      } else {
        // With no args section nothing is excluded, and only the rules selected by scanTypes are
        // written.
        pmdRuleXml = applyRuleFilters(new ArrayList<String>(), xml, this.scanTypes, totalRuleNode, false);
      }
      // If no tool named "pmd" is configured, applyRuleFilters returns null and this call throws,
      // which the catch below turns into a false result.
      pmdRuleXml.saveToFile(pmdRuleFile);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    CommonUtils.log("parse002");
    return true;
  }

  /** 执行扫描 */
  @Override
  public final boolean executeScan() {
    Set<String> scanTypeSet = new HashSet<String>();
    if (scanTypes.length > 0) {
      for (String s : scanTypes) {
        // "4-x" runs the tools of type 4; the generated rule file holds only the rules of subType x.
        scanTypeSet.add(s.split("\\-")[0]);
      }
    }

    CommonUtils.log("excute001");

    System.out.println("Scanning Java Files...");
    // PMD runs only for types 1, 3 or 4, and only when the generated rule file kept at least one
    // rule, so an empty selection writes no PMD report.
    if (scanTypeSet.contains("1") || scanTypeSet.contains("3") || scanTypeSet.contains("4")) {
      XmlParser pmdRuleXml = new XmlParser(pmdRuleFile, false);
      List<Node> rules = pmdRuleXml.getChildrenByName("rule");
      if (rules != null && rules.size() != 0) {
        // Violations on lines marked "nobug" are suppressed, and all PMD output goes to the
        // timestamped report that buildResult parses.
        String[] PMDParams = {"-d", scanSrcDir, "-f", "xml", "-R", pmdRuleFile, "-r", pmdReportFile,
          "-suppressmarker", "nobug", "-encoding", "UTF-8"};
        PMD.run(PMDParams);
      }
    }

    if (scanTypeSet.contains("4")) {
      CommonUtils.log("excute002");
      // RedlineRules is given the same report and rule file, so it runs after PMD has written that
      // report.
      RedlineRules.applyRules(scanSrcDir, pmdReportFile, pmdRuleFile);
    }

    CommonUtils.log("excute003");
    // cpdArgs may already hold "--exclude" entries added by buildExcludeList during loadRules.
    CpdRunner cpd = new CpdRunner(cpdArgs.toArray(new String[] {}), pmdReportFile, cpdReportFile);
    cpd.run();

    System.out.println("Scanning Class Files...");
    String findbugsFileName = "FindBugsFilter.xml";
    // FindBugs runs for every scan type; the selected types only decide which filter clauses it
    // keeps.
    filterFindBugsReport(findbugsFileName, scanTypeSet);

    System.out.println("Generating Report...");
    CommonUtils.log("excute004");

    return true;
  }

  /**
   * @param fileName filter的名字 ，如"FindBugsFilter.xml"
   * @param filterSet 扫描的类型
   */
  private static void filterFindBugsReport(String fileName, Set<String> filterSet) {
    // Filter file edits made in loadRules are kept, because the bundled copy is only taken when
    // the timestamped file does not exist yet.
    if (!ReportUtils.isFile(findBugsFilterFile)) {
      try {
        // 当前不存在，从jar包里抽取相同名字的文件
        ResourceUtils.copyResource("/xml/" + fileName, findBugsFilterFile);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // 当前存在，直接使用
    XmlParser findBugsFiltrParser = new XmlParser(findBugsFilterFile, false);
    Node parentNode = findBugsFiltrParser.getRoot();
    ArrayList<Node> NotNodes = XmlParser.getDescendantsByName(parentNode, "Not");

    // NotNodes is collected up front, so removing elements from the document inside the loop does
    // not change the list being walked.
    for (Node NotNd : NotNodes) {
      Node firstChild = XmlParser.getFirstChildByName(NotNd, "Bug");
      final String code = XmlParser.getAttribute(firstChild, "code");
      final String category = XmlParser.getAttribute(firstChild, "category");
      final String pattern = XmlParser.getAttribute(firstChild, "pattern");

      // Each Not clause is dropped from its parent Match unless its type is selected: NP needs
      // type 5, FIRELINE type 2, MT_CORRECTNESS and SBSC_USE_STRINGBUFFER_CONCATENATION type 6,
      // while OBL is always dropped.
      if (!CommonUtils.isEmpty(code) && code.equals("NP") && !filterSet.contains("5")) {
        NotNd.getParentNode().removeChild(NotNd);
      }
      if (!CommonUtils.isEmpty(code) && code.equals("FIRELINE") && !filterSet.contains("2")) {
        NotNd.getParentNode().removeChild(NotNd);
      }
      if (!CommonUtils.isEmpty(code) && code.equals("OBL")) {
        NotNd.getParentNode().removeChild(NotNd);
      }
      if (!CommonUtils.isEmpty(category) && category.equals("MT_CORRECTNESS")
          && !filterSet.contains("6")) {
        NotNd.getParentNode().removeChild(NotNd);
      }
      if (!CommonUtils.isEmpty(pattern) && pattern.equals("SBSC_USE_STRINGBUFFER_CONCATENATION")
          && !filterSet.contains("6")) {
        NotNd.getParentNode().removeChild(NotNd);
      }
    }
    // The filter must be saved before analysis so FindBugsReporter reads the pruned version.
    findBugsFiltrParser.save();
    FindBugsReporter.analyze(scanSrcDir, findBugsReportFile, pmdReportFile, findBugsFilterFile);

  }

  /** 获取扫描结果 */
  @Override
  public final AnalysisResult buildResult() {
    try {
      if (!ReportUtils.isFile(pmdReportFile)) {
        // pmd报告不存在时先创建一个空报告，后面要解析这个文件
        XmlParser.createXmlFile(pmdReportFile, "redline");
      }
      XmlParser pmdXml = new XmlParser(pmdReportFile, false);

      RuleSet subRuleset = new RuleSet();

      // build ruleSet from command arguments
      if (this.scanTypes != null && this.scanTypes.length > 0) {
        // Only the pmd tool is copied into the subset; other tools in the full rule set are not
        // added to it.
        RuleSet fullRuleset = (RuleSet) rules.clone();
        subRuleset.categories = fullRuleset.categories;
        for (ToolRules pt : fullRuleset.tools) {
          if (pt.name.equalsIgnoreCase("pmd")) {
            ToolRules pmd = (ToolRules) pt.clone();
            pmd.categories.clear(); // keep a copy but empty
            subRuleset.addTool(pmd);
            for (RuleCategory rc : pt.categories) {
              for (String scanTyp : this.scanTypes) {
                String[] tmp = scanTyp.split("\\-");
                if (rc.id.equalsIgnoreCase(tmp[0])) {
                  // A bare type such as "4" adds the whole category; "4-a" adds only the rules
                  // whose subType is "a".
                  if (tmp.length == 1) {
                    pmd.addCategory(rc);
                  } else {
                    Set<RuleViolation> subRules = new HashSet<RuleViolation>();
                    for (RuleViolation r : rc.rules) {
                      if (r.subType.equalsIgnoreCase(tmp[1])) {
                        subRules.add(r);
                      }
                    }

                    // Several subtypes of one category share one entry: with "4-a" then "4-b", the
                    // first adds an emptied clone of category 4 holding the "a" rules and the
                    // second finds that clone and adds the "b" rules to it.
                    boolean added = false;
                    for (RuleCategory c : pmd.categories) {
                      if (c.id.equalsIgnoreCase(tmp[0])) {
                        added = true;
                        c.addRules(subRules);
                      }
                    }
                    if (!added) {
                      RuleCategory rcClone = (RuleCategory) rc.clone();
                      rcClone.rules.clear();
                      pmd.addCategory(rcClone);
                      rcClone.addRules(subRules);
                    }

                  }
                }
              }
            }
          }
        }
      } else {
        subRuleset = (RuleSet) rules.clone();
      }
      subRuleset.prepare();
      return RedlineRules.parsePmdReport(pmdXml, subRuleset);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // A failure anywhere in building the subset or parsing the report yields null instead of a
    // result.
    return null;
  }

  /**
   * Builds the PMD rule document by walking each scan type, the global categories whose id equals
   * its prefix, and the pmd tool's categories with the same name, then matching each rule to the
   * rule nodes by their name attribute.
   */
  private XmlParser applyRuleFilters(List<String> unwantedRules, XmlParser domParser, String[] types,
      List<Node> ruleNodeList, boolean removeFlag) {
    ToolRules pmdType = null;
    for (ToolRules tmpPmdType : rules.tools) {
      if (tmpPmdType.name.equalsIgnoreCase("pmd")) {
        pmdType = tmpPmdType;
        break;
      }
    }
    if (pmdType == null) {
      return null;
    }
    for (String filter : types) {
      String[] tmp2 = filter.split("\\-");

      for (RuleCategory filterRc : rules.categories) {
        boolean suppressed = filterRc.id.equals(tmp2[0]);
        if (!suppressed) {
          continue;
        }
        for (RuleCategory rc : pmdType.categories) {
          if (!rc.name.equalsIgnoreCase(filterRc.name)) {
            continue;
          }
          for (RuleViolation v : rc.rules) {
            for (Node frNode : ruleNodeList) {
              // filter node
              String ruleName = null;
              if (frNode.getAttributes().getNamedItem("name") != null) {
                ruleName = frNode.getAttributes().getNamedItem("name").getNodeValue();
              }
              if (!v.name.equalsIgnoreCase(ruleName)) {
                continue;
              }
              // removeFlag is false at both calls in this class, so a node is removed only when
              // its name is in unwantedRules; the subtype test applies the same way to removal and
              // to appending.
              if (removeFlag || unwantedRules.contains(ruleName)) {
                // do remove
                if (tmp2.length == 1) {
                  try {
                    XmlParser.removeNode(frNode);
                  } catch (Exception e) {
                    // 删除失败时忽略
                  }
                } else if (tmp2[1].equalsIgnoreCase(v.subType)) {
                  XmlParser.removeNode(frNode);
                }
              } else {
                if (tmp2.length == 1) {
                  // Example: for type "4-a", a rule node named like a category-4 rule whose
                  // subType is "a" is appended, while one with subType "b" is skipped.
                  domParser.appendToRoot(frNode);
                } else if (tmp2[1].equalsIgnoreCase(v.subType)) {
                  domParser.appendToRoot(frNode);
                }
              }
            }
          }
        } // pmd rule category
      }
    }

    return domParser;
  }

  /**
   * Turns each filtered path into a PMD exclude-pattern regex, then passes the same list to the
   * FindBugs and CPD exclusion builders.
   */
  private XmlParser addExcludePatterns(List<String> unwantedSrcList, XmlParser domParser) {
    String newName;

    if (unwantedSrcList.size() > 0) {
      for (String filterName : unwantedSrcList) {
        newName = filterName;
        // exclude-pattern element -> pmd
        String result = filterName;
        if (filterName.endsWith(".java")) {
          if (newName.startsWith("/")) {
            result = ".*" + newName;
          } else {
            result = ".*/" + newName;
          }
        } else if (newName.indexOf("/") >= 0 && !newName.endsWith(".java")) {
          if (newName.startsWith("/") && newName.endsWith("/")) {
            result = ".*" + newName + ".*";
          } else if (newName.startsWith("/") && !newName.endsWith("/")) {
            result = ".*" + newName + "/.*";
          } else if (!newName.startsWith("/") && newName.endsWith("/")) {
            result = ".*/" + newName + ".*";
          } else {
            result = ".*/" + newName + "/.*";
          }
        }

        String excludeStr = result;
        Node xmlExclude = domParser.createElement("exclude-pattern");
        xmlExclude.appendChild(domParser.createTextNode("exclude-pattern", excludeStr));

        domParser.appendToRoot(xmlExclude);
      }
      addPackageClassFilters(unwantedSrcList); // exclude-pattern element -> for
                                               // findbugs
      buildExcludeList(unwantedSrcList); // exclude-pattern element -> for cpd
    } // if unwantedSrcList.size() > 0
    return domParser;
  }

  /**
   * Only bare file names such as "Foo.java" reach CPD; names containing a slash and directory
   * filters are skipped here.
   */
  private void buildExcludeList(List<String> excludelist) {
    String unwantSrcs = "";

    for (String val : excludelist) {
      if (val.endsWith(".java") && val.indexOf("/") < 0) {
        List<File> result = new ArrayList<File>();
        File file = new File(scanSrcDir);
        // Every file with that name under scanSrcDir is excluded, so "Foo.java" found in two
        // packages adds both paths.
        result = FileScanner.findFilesByName(file, val, result);

        if (!CommonUtils.isEmpty(result)) {
          for (File f : result) {
            String matchedFile = ReportUtils.normalizeSeparators(f.toString());
            // Paths are joined with commas and keep a trailing comma, giving one "--exclude" value
            // for all matches.
            unwantSrcs += matchedFile + ",";
          }
        }
      }
    }
    if (!CommonUtils.isEmpty(unwantSrcs)) {
      cpdArgs.add("--exclude");
      cpdArgs.add(unwantSrcs);
    }
  }

  /**
   * Each underscore-style rule name becomes a Match with a Bug pattern attribute in the shared
   * timestamped filter file.
   */
  private static void addBugPatternFilters(List<String> unwantBugList) {
    if (!ReportUtils.isFile(findBugsFilterFile)) {
      try {
        // File not exists, extracts the same name file from the jar
        ResourceUtils.copyResource("/xml/FindBugsFilter.xml", findBugsFilterFile);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // From existing filter.xml , append bug pattern filters
    XmlParser findBugsFiltrParser = new XmlParser(findBugsFilterFile, false);
    for (String bug : unwantBugList) {
      Map<String, String> dict = new HashMap<String, String>();

      Node xmlMatch = findBugsFiltrParser.createElement("Match");
      dict.put("pattern", bug);
      xmlMatch.appendChild(findBugsFiltrParser.createElement("Bug", dict));

      findBugsFiltrParser.appendToRoot(xmlMatch);
    }
    // Saved right away because addPackageClassFilters and filterFindBugsReport reopen the same
    // file from disk.
    findBugsFiltrParser.save();
  }

  private void addPackageClassFilters(List<String> unWantPathList) {
    if (!ReportUtils.isFile(findBugsFilterFile)) {
      try {
        // 当前findBugs exclude filter xml文件不存在，从jar包里抽取相同名字的文件
        ResourceUtils.copyResource("/xml/FindBugsFilter.xml", findBugsFilterFile);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // 当前存在，直接应用，添加自定义类型的filers到filter xml文件中
    XmlParser findBugsFilterParser = new XmlParser(findBugsFilterFile, false);
    for (String name : unWantPathList) {
      Map<String, String> dict = new HashMap<String, String>();

      Node xmlMatch = findBugsFilterParser.createElement("Match");
      // Class names are matched as regexes through the leading "~": "Foo.java" becomes
      // "~.*\.*Foo", and "com/x/Foo.java" becomes "~.*com\.*x\.*Foo".
      if (name.endsWith(".java")) {
        String cls = name.substring(0, name.length() - 5);
        String clsName = null;
        if (cls.indexOf("/") >= 0) {
          cls = cls.replace("/", "\\.*");
          if (cls.startsWith(".*")) {
            clsName = "~" + cls;
          } else {
            clsName = "~.*" + cls;
          }
        } else {
          clsName = "~.*\\.*" + cls;
        }
        dict.put("name", clsName);
        xmlMatch.appendChild(findBugsFilterParser.createElement("Class", dict));
        findBugsFilterParser.appendToRoot(xmlMatch);
        // Skips the package handling below, which applies only to names not ending in ".java".
        continue;
      }
      // 带包路径信息的都是package
      name = "~.*" + name;
      // "com/x" and "com/x/" both become ~.*com\.x\..*, matching classes under that package, so it
      // is matched against the class name: the package name "com.x" itself has no trailing dot.
      if (name.endsWith("/")) {
        name += ".*";
      } else {
        name += "\\..*";
      }
      name = name.replace("/", "\\.");
      dict.put("name", name);

      xmlMatch.appendChild(findBugsFilterParser.createElement("Class", dict));
      findBugsFilterParser.appendToRoot(xmlMatch);
    }
    findBugsFilterParser.save();
  }

}
