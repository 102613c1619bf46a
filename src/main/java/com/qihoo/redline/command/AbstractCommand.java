/*
 * Reads command-line arguments into static settings, loads rule definitions, adds analysis results
 * to a temporary XML report, and writes HTML, summary XML and JSON reports into the report
 * directory. The constructor captures the arguments and a timestamp. prepareReport then creates
 * the temporary report named with that timestamp, parseArguments fills and validates the static
 * fields, loadRules parses the rule file, and saveResult appends error files, violations and
 * duplications. The static generateReports writes both HTML reports before the summary XML,
 * because each HTML pass sets the severity counts and the message bundle that the summary reads.
 * Most settings are static, so every instance shares them.
 */
package com.qihoo.redline.command;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qihoo.redline.RuleSet;
import com.qihoo.redline.exception.RedlineException;
import com.qihoo.redline.model.AnalysisResult;
import com.qihoo.redline.model.ErrorFile;
import com.qihoo.redline.model.FileGroup;
import com.qihoo.redline.model.Issue;
import com.qihoo.utils.CommonUtils;
import com.qihoo.utils.ErrorMessages;
import com.qihoo.utils.FileScanner;
import com.qihoo.utils.RedlineRules;
import com.qihoo.utils.ReportUtils;
import com.qihoo.utils.ResourceUtils;
import com.qihoo.utils.RuleLoader;
import com.qihoo.utils.XmlParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.w3c.dom.Node;

public abstract class AbstractCommand
  implements Command
{
  /**
   * Set from a "debug" or "-debug" argument; Boolean.parseBoolean makes any value other than
   * "true" (in any case) false.
   */
  public static boolean debug = false;
  public static final String tempDir = System.getProperty("java.io.tmpdir");
  /**
   * Holds only the temp directory and a separator until prepareReport appends the report file
   * name, after which saveResult opens this path.
   */
  private static String reportFilePath = tempDir + File.separator;
  /**
   * Starts as the zh_CN rule file that loadRules reads; each writeHtmlReport call replaces it with
   * the rule file for that report's locale.
   */
  private static String ruleFilePath = "xml/RedLineRule_All_zh_CN.xml";
  protected static String reportSaveDir = null;
  protected static String reportFileName = null;
  protected static String configPath = null;
  private static String serialNo = null;
  protected static String userName = null;
  /**
   * Suffix of the temporary report name; also written as serial_no in the summary XML and JSON,
   * and set to "1448211111" by parseArguments if still empty.
   */
  private static String timeStamp = null;
  protected static String projectName = null;
  protected static String taskName = null;
  /**
   * True when configPath starts with "xml/", the prefix of the default configuration; it is the
   * second argument given to XmlParser for the configuration, the same argument that loadRules and
   * fillRuleInfo pass as true for rule files.
   */
  protected static Boolean builtinConfig = Boolean.valueOf(false);
  protected static String scanSrcDir = null;

  /**
   * Must be numeric by the end of parseArguments; otherwise help is printed and the program exits.
   */
  protected static String minimumTokens = null;

  protected static String language = "java";

  protected static String format = "xml";

  protected static String excludeCpd = null;
  /**
   * reportLocale is the locale of the HTML report being built. defaultLocale decides which report
   * gets the plain file name and how the language links are built.
   */
  public static Locale reportLocale; private static Locale defaultLocale = Locale.getDefault();
  /**
   * Filled by parseArguments as flag/value pairs in a fixed order: minimum tokens, language,
   * files, format.
   */
  protected ArrayList<String> cpdArgs = new ArrayList();

  /**
   * Scan types split on "+", from a scantypes argument or from the configuration, which takes
   * precedence when it has a value.
   */
  public String[] scanTypes = null;
  protected String[] pendingTypes = null;
  private String[] arguments;
  private XmlParser ruleParser;
  protected RuleSet rules;
  protected boolean processed = false;
  /**
   * Static, so once any argument contains "=", every later parse in the same process also uses
   * key=value mode.
   */
  private static boolean hasKeyValueArgs = false;

  /**
   * Bundle for the last report locale; writeSummaryXml reads its labels, so the summary uses the
   * zh_CN texts left by the second HTML pass.
   */
  public static ResourceBundle messages;

  public AbstractCommand(String[] args)
  {
    this.arguments = args;
    // Main sets the default locale after this class is first loaded, so it is read again here.
    defaultLocale = Locale.getDefault();
    // Each argument that does not start with "timestamp" resets timeStamp to the current
    // milliseconds, and the first one that does sets it and stops. For
    // ["-s","/src","timestamp=123"] the result is "123". With no arguments timeStamp stays null
    // until parseArguments gives it a default.
    for (String str : args) {
      String tmpStr = str.trim().toLowerCase();
      if (tmpStr.startsWith("timestamp")) {
        timeStamp = extractValue(str.trim());
        break;
      }
      timeStamp = System.currentTimeMillis() + "";
    }
  }

  @Override
  public boolean prepareReport()
  {
    // Appends "RedLineReport_<timeStamp>.xml" to the temp path, for example
    // "<tmp>/RedLineReport_123.xml", removes any leftover file there and creates a fresh one whose
    // root is "redline".
    if (ReportUtils.isFile(reportFilePath += "RedLineReport_" + timeStamp + ".xml")) {
      ReportUtils.deleteFile(reportFilePath);
    }
    XmlParser.createXmlFile(reportFilePath, "redline");
    CommonUtils.log("init001");
    return true;
  }

  @Override
  public boolean parseArguments()
  {
    // An empty or missing argument array prints help and exits before any other setting is read.
    if (CommonUtils.isEmptyArray(this.arguments)) {
      ErrorMessages.printHelpAndExit();
      return false;
    }
    // One argument containing "=" is enough to switch every argument to key=value parsing;
    // otherwise args4j parses them.
    for (int i = 0; i < this.arguments.length; i++) {
      if (this.arguments[i].contains("=")) {
        hasKeyValueArgs = true;
      }
    }
    if (hasKeyValueArgs) {
      // arguments given as key=value pairs
      for (String str : this.arguments) {
        String tmp = str.trim().toLowerCase();
        // The key is lowercased, so "scanSrcDir=..." matches "scansrcdir", while extractValue
        // works on the original text and keeps the value's case. "a=" splits into one piece, so it
        // yields no key and is ignored.
        String key = tmp.split("=").length > 1 ? tmp.split("=")[0] : null;
        if (key != null)
          switch (key) {
          case "scantypes":
            String types = extractValue(str.trim());
            if (!CommonUtils.isBlank(types)) {
              // "java+android" becomes ["java","android"]; a blank value leaves scanTypes
              // unchanged.
              this.scanTypes = types.split("\\+");
            }
            break;
          // exclude, defaultmails and mailtitle are recognised keys that set nothing.
          case "exclude":
            break;
          case "format":
            format = extractValue(str.trim());
            break;
          case "config":
            configPath = extractValue(str.trim()); break;
          case "language":
            language = extractValue(str.trim()); break;
          case "tokens":
            minimumTokens = extractValue(str.trim()); break;
          case "proj_name":
            projectName = extractValue(str.trim()); break;
          case "defaultmails":
            break;
          case "serial_no":
            serialNo = extractValue(str.trim()); break;
          case "reportsavedir":
            reportSaveDir = extractValue(str.trim()); break;
          case "scansrcdir":
            scanSrcDir = extractValue(str.trim()); break;
          case "reportfilename":
            reportFileName = extractValue(str.trim()); break;
          // "ndb" sets the same minimum-token value as "tokens"; the later of the two arguments
          // wins.
          case "ndb":
            minimumTokens = extractValue(str.trim()); break;
          case "debug":
            debug = Boolean.parseBoolean(extractValue(str.trim()).toLowerCase()); break;
          case "mailtitle":
            break;
          case "task":
            taskName = extractValue(str.trim()); break;
          case "user":
            userName = extractValue(str.trim()); break;
          case "timestamp":
            timeStamp = extractValue(str.trim()); break;
          // The short names are also accepted in key=value form, such as "-s=/src", and write the
          // same fields as their long keys.
          case "-c":
            configPath = extractValue(str.trim()); break;
          case "-s":
            scanSrcDir = extractValue(str.trim()); break;
          case "-r":
            reportSaveDir = extractValue(str.trim()); break;
          case "-p":
            projectName = extractValue(str.trim()); break;
          case "-u":
            userName = extractValue(str.trim()); break;
          case "-n":
            reportFileName = extractValue(str.trim()); break;
          case "-debug":
            debug = Boolean.parseBoolean(extractValue(str.trim()).toLowerCase());
          }
      }
    }
    else {
      // Args4j writes its option values straight into the static fields, overwriting any earlier
      // values, including with null.
      new Args4j(this.arguments).getArguments();
    }

    // The default "testReport" gives names like testReport.html, testReport.xml and
    // testReport.json.
    if (reportFileName == null) {
      reportFileName = "testReport";
    }

    try
    {
      // A blank configuration path selects the built-in one. A given path must be an existing
      // file; otherwise the configuration error is reported.
      if (CommonUtils.isBlank(configPath))
        configPath = "xml/RedLineConfiguration.xml";
      else if (!ReportUtils.isFile(configPath)) {
        ErrorMessages.configNotExists();
      }

      builtinConfig = Boolean.valueOf(configPath.startsWith("xml/"));

      XmlParser config = new XmlParser(configPath, builtinConfig.booleanValue());
      Node argsNode = config.getFirstChildByName("args");
      // A non-null scanTypes value in the configuration's args element replaces the one from the
      // command line.
      String scanTypesValue = XmlParser.getChildText(argsNode, "scanTypes");
      if (scanTypesValue != null)
        this.scanTypes = scanTypesValue.split("\\+");
    }
    catch (Exception e) {
      // A configuration that cannot be read is reported, and validation continues with the scan
      // types already set.
      e.printStackTrace();
      CommonUtils.printError("解析：" + configPath + "失败");
    }
    if (CommonUtils.isEmpty(reportSaveDir))
      ErrorMessages.reportSaveDirNull();
    if (!ReportUtils.isDirectory(reportSaveDir)) {
      ErrorMessages.reportSaveDirNotExists();
    }
    if (CommonUtils.isEmpty(reportFileName))
      CommonUtils.printError("reportFileName is null");
    if (CommonUtils.isEmptyArray(this.scanTypes))
      CommonUtils.printError("scanTypes is null");
    if (CommonUtils.isEmpty(scanSrcDir))
      ErrorMessages.scanSrcDirNull();
    // The scan source may be a single file as well as a directory.
    if ((!ReportUtils.isDirectory(scanSrcDir)) && (!ReportUtils.isFile(scanSrcDir))) {
      ErrorMessages.scanSrcDirNotExists();
    }
    // Missing serial number, user, timestamp and project name get fixed defaults, so the report
    // writers never meet null for them here.
    if (CommonUtils.isEmpty(serialNo))
      serialNo = "1";
    if (CommonUtils.isEmpty(userName))
      userName = "tester";
    if (CommonUtils.isEmpty(timeStamp))
      timeStamp = "1448211111";
    if (CommonUtils.isEmpty(projectName)) {
      projectName = "test";
    }
    // In key=value mode without tokens or ndb, minimumTokens is null and help is printed; the
    // args4j path defaults it to "50". For tokens=100 and scansrcdir=/src, cpdArgs becomes
    // [--minimum-tokens,100,--language,java,--files,/src,--format,xml].
    if ((!CommonUtils.isEmpty(minimumTokens)) && (CommonUtils.isNumeric(minimumTokens))) {
      this.cpdArgs.add("--minimum-tokens");
      this.cpdArgs.add(minimumTokens);
      this.cpdArgs.add("--language");
      this.cpdArgs.add(language);
      this.cpdArgs.add("--files");
      this.cpdArgs.add(scanSrcDir);
      this.cpdArgs.add("--format");
      this.cpdArgs.add(format);
    } else {
      ErrorMessages.printHelpAndExit();
    }
    CommonUtils.log("initArguments001");
    // Returns true only when a scan source was set.
    return scanSrcDir != null;
  }

  /**
   * Returns the text between the first and second "=": "format=html" gives "html", "a=b=c" gives
   * "b", and "debug" or "debug=" gives null.
   */
  protected static String extractValue(String ptrn) {
    String val = null;
    if (ptrn.split("=").length > 1)
      val = ptrn.split("=")[1];
    return val;
  }

  /**
   * Parses the rule file at ruleFilePath into rules; any failure becomes a RedlineException, so a
   * bad rule file stops the run instead of returning false.
   */
  @Override
  public boolean loadRules() {
    try {
      this.ruleParser = new XmlParser(ruleFilePath, true);
      this.rules = RuleLoader.load(this.ruleParser);
    } catch (Exception ex) {
      throw new RedlineException("解析xml/RedLineRule_All.xml规则文件错误！");
    }
    CommonUtils.log("parse001");
    return true;
  }

  /**
   * Reopens the temporary report created by prepareReport and reuses an existing errorFiles
   * element, so repeated calls add to one section. It saves before each helper runs, and each
   * helper saves again. Any exception is printed and false is returned.
   */
  @Override
  public final boolean saveResult(AnalysisResult ar) {
    try {
      XmlParser xmlParser = new XmlParser(reportFilePath, false);

      if (ar.errorFiles.size() > 0) {
        Node errorFiles = xmlParser.getFirstChildByName("errorFiles");
        if (errorFiles == null) {
          errorFiles = xmlParser.addChildElement("errorFiles");
        }
        for (ErrorFile f : ar.errorFiles) {
          Map attrs = new HashMap();
          attrs.put("name", f.name);
          attrs.put("programe", f.program);
          xmlParser.addElement(errorFiles, "file", attrs);
        }
      }
      xmlParser.save();

      writeViolations(xmlParser, ar);
      writeDuplications(xmlParser, ar);
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
    }return false;
  }

  /**
   * Adds one "rule" element per issue under a single violatedRules element. The file attribute
   * comes from the rule's filePath, and cname and risk are the fields that fillRuleInfo fills from
   * the locale rule file.
   */
  private static void writeViolations(XmlParser xmlParser, AnalysisResult ar)
  {
    if (ar.issues.size() > 0) {
      Node violatedRules = xmlParser.getFirstChildByName("violatedRules");
      if (violatedRules == null) {
        violatedRules = xmlParser.addChildElement("violatedRules");
      }
      for (Issue i : ar.issues) {
        Map attrs = new HashMap();
        attrs.put("ruleTypeName", i.rule.type.name);
        attrs.put("ruleTypeId", i.rule.type.id);
        attrs.put("ruleTypeDescription", i.rule.type.description);

        attrs.put("ruleName", i.rule.name);
        attrs.put("ruleId", i.rule.id);
        attrs.put("rulePriority", i.rule.priority);
        attrs.put("ruleDescription", i.rule.description);

        attrs.put("className", i.className);

        attrs.put("method", i.method);

        attrs.put("packageName", i.packageName);
        attrs.put("file", i.rule.filePath);

        attrs.put("beginline", i.beginLine);
        attrs.put("endline", i.endLine);
        attrs.put("begincolumn", i.beginColumn);
        attrs.put("endcolumn", i.endColumn);

        attrs.put("programe", i.program);
        attrs.put("cname", i.rule.displayName);
        attrs.put("risk", i.rule.risk);

        xmlParser.addElement(violatedRules, "rule", attrs);
      }
    }
    xmlParser.save();
  }

  /**
   * Writes one duplication element per file group, with lines and tokens, a "file" child for each
   * location, and a codefragment text child.
   */
  private static void writeDuplications(XmlParser xmlParser, AnalysisResult ar)
  {
    if (ar.duplications.size() > 0) {
      Node pmdcpd = xmlParser.getFirstChildByName("pmd-cpd");
      if (pmdcpd == null) {
        pmdcpd = xmlParser.addChildElement("pmd-cpd");
      }
      for (FileGroup fg : ar.duplications) {
        Map attrs = new HashMap();
        attrs.put("lines", fg.lines);
        attrs.put("tokens", fg.tokens);
        Node duplication = xmlParser.addElement(pmdcpd, "duplication", attrs);
        for (RedlineRules f : fg.files) {
          Map attrs_f = new HashMap();
          attrs_f.put("line", f.duplicateLine);
          attrs_f.put("path", f.duplicatePath);
          xmlParser.addElement(duplication, "file", attrs_f);
        }
        xmlParser.addElementWithText(duplication, "codefragment", fg.codeFragment);
      }
    }
    xmlParser.save();
  }

  /**
   * Order matters here. The file and line counts are set first. Both HTML passes then run, English
   * then Chinese, and each sets the severity counts, the bundle and the rule texts. The summary
   * XML comes after them because it reads those values.
   */
  public static void generateReports(String startTime, String endTime, long elapsedTime, AnalysisResult ar)
    throws RuntimeException, IOException
  {
    if (ar == null) {
      return;
    }
    ar.startTime = startTime;
    ar.endTime = endTime;
    ar.elapsedTime = elapsedTime;

    File dir = new File(scanSrcDir);
    List fileList;
    // Reuses the source list already gathered by FileScanner when it has entries, and scans the
    // directory only otherwise.
    if (FileScanner.sourceFiles.size() > 0) {
      fileList = FileScanner.sourceFiles;
    }
    else fileList = FileScanner.collectSourceFiles(dir);
    int fileNum = fileList.size();

    List lineNumsList = new ArrayList();
    try {
      // On IOException lineNumsList stays empty and the line count is 0.
      lineNumsList = FileScanner.countSourceLines(dir);
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    int lineNum = 0;
    // Total lines is the sum of the per-file counts; for counts [120, 30, 5], lineNum is 155.
    for (int i = 0; i < lineNumsList.size(); i++) {
      lineNum += ((Integer)lineNumsList.get(i)).intValue();
    }

    ar.fileNum = fileNum;
    ar.lineNum = lineNum;

    writeHtmlReport(ar, 1);
    writeHtmlReport(ar, 2);

    writeSummaryXml(ar);

    if ((reportSaveDir != null) && (reportFileName != null))
    {
      // Backslashes become forward slashes, so "C:\out" gives "C:/out/js/" and "C:/out/css/" as
      // targets for the bundled scripts and styles.
      String jsSaveDir = reportSaveDir.replace("\\", "/") + "/js/";
      String cssSaveDir = reportSaveDir.replace("\\", "/") + "/css/";
      try
      {
        ResourceUtils.copyResource("/html/js/bootstrap.min.js", jsSaveDir + "bootstrap.min.js");
        ResourceUtils.copyResource("/html/js/dataTables.bootstrap.min.js", jsSaveDir + "dataTables.bootstrap.min.js");
        ResourceUtils.copyResource("/html/js/jquery-2.2.3.min.js", jsSaveDir + "jquery-2.2.3.min.js");
        ResourceUtils.copyResource("/html/js/jquery.dataTables.min.js", jsSaveDir + "jquery.dataTables.min.js");
        ResourceUtils.copyResource("/html/js/Chart.min.js", jsSaveDir + "Chart.min.js");
        ResourceUtils.copyResource("/html/css/AdminLTE.min.css", cssSaveDir + "AdminLTE.min.css");
        ResourceUtils.copyResource("/html/css/bootstrap.min.css", cssSaveDir + "bootstrap.min.css");
        ResourceUtils.copyResource("/html/css/dataTables.bootstrap.css", cssSaveDir + "dataTables.bootstrap.css");
        ResourceUtils.copyResource("/html/css/jquery.dataTables.css", cssSaveDir + "jquery.dataTables.css");
        ResourceUtils.copyResource("/html/css/details_close.png", cssSaveDir + "details_close.png");
        ResourceUtils.copyResource("/html/css/details_open.png", cssSaveDir + "details_open.png");
        ResourceUtils.copyResource("/html/css/feedback.gif", cssSaveDir + "feedback.gif");
        ResourceUtils.copyResource("/html/css/ThreeIcon.png", cssSaveDir + "ThreeIcon.png");
        ResourceUtils.copyResource("/html/css/sort_asc.png", cssSaveDir + "sort_asc.png");
        ResourceUtils.copyResource("/html/css/sort_desc.png", cssSaveDir + "sort_desc.png");
        ResourceUtils.copyResource("/html/css/sort_both.png", cssSaveDir + "sort_both.png");
        ResourceUtils.copyResource("/html/css/sort_asc_disabled.png", cssSaveDir + "sort_asc_disabled.png");
        ResourceUtils.copyResource("/html/css/sort_desc_disabled.png", cssSaveDir + "sort_desc_disabled.png");
      } catch (Exception e) {
      }
    }
    // The JSON report is written after the asset step even when copying fails, because that step
    // discards every exception.
    writeJsonReport(ar);
    System.out.println("All Done!");
  }

  private static void writeSummaryXml(AnalysisResult ar)
    throws UnsupportedEncodingException
  {
    if ((reportSaveDir == null) || (reportFileName == null)) return;

    String fileName = reportFileName;
    File xmlDir = new File(reportSaveDir);
    // Deletes every file in the report directory whose name starts with the report name and ends
    // in "xml", such as testReport.xml and testReport_old.xml, before creating a new file with
    // root "redline".
    for (File f : xmlDir.listFiles()) {
      if ((f.getName().startsWith(fileName)) && (f.getName().endsWith("xml")))
      {
        f.delete();
      }
    }
    fileName = fileName + ".xml";
    File xmlFile = new File(reportSaveDir, fileName);
    ReportUtils.deleteFile(xmlFile.getAbsolutePath());
    XmlParser.createXmlFile(xmlFile.getAbsolutePath(), "redline");
    XmlParser xmlParser = new XmlParser(xmlFile.getAbsolutePath(), false);
    Map attrs = new HashMap();
    attrs.put("src", scanSrcDir);
    Node summary = xmlParser.addChildElementWithAttributes("summary", attrs);
    attrs.clear();
    // serial_no takes timeStamp, not serialNo.
    xmlParser.addElementWithText(summary, "serial_no", timeStamp);
    xmlParser.addElementWithText(summary, "submitter", userName);
    xmlParser.addElementWithText(summary, "reportname", reportFileName);
    String project_name = ReportUtils.toUtf8(projectName);
    xmlParser.addElementWithText(summary, "product", taskName);
    xmlParser.addElementWithText(summary, "project_name", project_name);
    xmlParser.addElementWithText(summary, "version", "1.4.8");

    xmlParser.addElementWithText(summary, "filenum", String.valueOf(ar.fileNum));
    xmlParser.addElementWithText(summary, "linenum", String.valueOf(ar.lineNum));
    xmlParser.addElementWithText(summary, "starttime", ar.startTime);
    xmlParser.addElementWithText(summary, "endtime", ar.endTime);
    xmlParser.addElementWithText(summary, "totaltime", CommonUtils.formatDuration(ar.elapsedTime));

    // These counts are the ones the last writeHtmlReport call stored in ar.
    xmlParser.addElementWithText(summary, "blocknum", ar.blockNum + "");
    xmlParser.addElementWithText(summary, "errornum", ar.riskNum + "");
    xmlParser.addElementWithText(summary, "warningnum", ar.warningNum + "");
    xmlParser.addElementWithText(summary, "suggestnum", ar.suggestNum + "");

    xmlParser.addElementWithText(summary, "errorfilenum", ar.errorFiles.size() + "");
    if (ar.errorFiles.size() > 0) {
      Node errorfile = xmlParser.addChildElement("errorfile");
      for (ErrorFile f : ar.errorFiles) {
        xmlParser.addElementWithText(errorfile, "file", f.name);
      }
    }
    if (ar.issues.size() > 0) {
      Node violations = xmlParser.addChildElement("violations");
      for (Issue i : ar.issues) {
        // Issues are grouped by rule name. The first issue of a rule creates its violation element
        // with id "<typeId>-<ruleId>", and later issues with the same rule name add error children
        // to it.
        Node violation = xmlParser.findChildByAttribute("violation", "rulename", i.rule.name);
        if (violation == null) {
          Map violationattrs = new HashMap();
          violationattrs.put("id", i.rule.type.id + "-" + i.rule.id);
          violationattrs.put("rulename", i.rule.name);
          violationattrs.put("ruletype", i.rule.type.description);

          violationattrs.put("priority", i.rule.priority);
          violationattrs.put("description", i.rule.description);
          violation = xmlParser.addElement(violations, "violation", violationattrs);
        }
        Map errorAttrs = new HashMap();
        // The file name is taken after the last "/" or "\\".
        String[] filename = i.rule.filePath.split("[/\\\\]");
        // For "src/a/B.java" the file attribute is "B.java".
        errorAttrs.put("file", filename[(filename.length - 1)]);
        errorAttrs.put("filepath", i.rule.filePath);
        // An AndroidManifest.xml entry uses the package field alone as class, as does an issue
        // with a blank class name; otherwise the class is "package.Class".
        if ((!CommonUtils.isBlank(i.packageName)) && 
          (i.packageName.contains("AndroidManifest.xml"))) {
          errorAttrs.put("class", i.packageName);
        }
        else if (CommonUtils.isBlank(i.className))
          errorAttrs.put("class", i.packageName);
        else {
          errorAttrs.put("class", i.packageName + "." + i.className);
        }
        String method = "";
        if (!CommonUtils.isBlank(i.method)) {
          String scope = messages.getString("method");
          method = scope + ":" + i.method + "\n";
        }

        boolean one = i.beginLine.equalsIgnoreCase(i.endLine);
        String codeLine = messages.getString("codeline");
        String startLine = messages.getString("startline");
        String endLine = messages.getString("endline");

        String str1 = one ? codeLine + ":" : startLine + ":";
        String str2 = one ? "" : endLine + ":" + i.endLine;
        String position = method + str1 + i.beginLine + "\n" + str2;
        errorAttrs.put("position", position);
        errorAttrs.put("beginline", i.beginLine);
        errorAttrs.put("endline", i.endLine);
        errorAttrs.put("method", i.method);

        xmlParser.addElement(violation, "error", errorAttrs);
      }
    }
    xmlParser.save();
  }

  private static void writeHtmlReport(AnalysisResult ar, int type)
  {
    CommonUtils.log("003");
    try {
      String htmlReportPath = "/html/testResult";
      String suffix = ".html";
      // Type 1 builds the en_US report and any other value builds zh_CN. The call changes the
      // static reportLocale, messages and ruleFilePath, and later writers see those changes.
      if (type == 1)
        reportLocale = new Locale("en", "US");
      else {
        reportLocale = new Locale("zh", "CN");
      }

      messages = ResourceBundle.getBundle("resource.testResult", reportLocale);
      ruleFilePath = "xml/RedLineRule_All_" + reportLocale.getLanguage() + "_" + reportLocale.getCountry() + ".xml";

      // For en_US, locale_str is "_en_US.html", and the template resource read is
      // "/html/testResult_en_US.html".
      String locale_str = "_" + reportLocale.getLanguage() + "_" + reportLocale.getCountry() + suffix;
      htmlReportPath = htmlReportPath + locale_str;

      // Loads this locale's display name, risk and description into every matched issue before the
      // HTML rows are built.
      fillRuleInfo(ar, ruleFilePath);
      CommonUtils.log("004");
      InputStream ins = AbstractCommand.class.getResourceAsStream(htmlReportPath);
      Source source = new Source(ins);
      ins.close();
      OutputDocument outputDocument = new OutputDocument(source);
      Element enEle = source.getElementById("english");
      Element cnEle = source.getElementById("chinese");
      // The report name is inserted at the start of each language link's href. With default locale
      // en-US, the English link gets the plain name and the Chinese link gets "_zh_CN". Otherwise
      // the English link gets "_en_US", and the Chinese link is plain only when the default locale
      // is zh-CN. This matches the file names chosen further down.
      if (defaultLocale.toLanguageTag().equalsIgnoreCase(new Locale("en", "US").toLanguageTag())) {
        outputDocument.insert(enEle.getAttributes().get("href").getValueSegment().getBegin(), reportFileName);
        outputDocument.insert(cnEle.getAttributes().get("href").getValueSegment().getBegin(), reportFileName + "_zh_CN");
      } else {
        outputDocument.insert(enEle.getAttributes().get("href").getValueSegment().getBegin(), reportFileName + "_en_US");
        outputDocument.insert(cnEle.getAttributes().get("href").getValueSegment().getBegin(), reportFileName
            + (defaultLocale.toLanguageTag().equalsIgnoreCase(new Locale("zh", "CN").toLanguageTag()) ? "" : "_zh_CN"));
      }
      Element totalResultsE = source.getElementById("totalresults");

      Element totalResultE = source.getElementById("totalresult");
      CommonUtils.log("005");

      Element typesEle = source.getElementById("typestable");

      Element typesRuleEle = source.getElementById("typesRule");

      Element cpdEle = source.getElementById("cpdtable");

      Element fileRuleEle = source.getElementById("duplications");

      Element countNumEle = source.getElementById("CountNum");

      Element srcDirEle = source.getElementById("srcDir");
      // Insert positions come from the unmodified Source, and the inserted text supplies its own
      // closing cell and row tags.
      outputDocument.insert(srcDirEle.getContent().getBegin(), messages.getString("projectpath") + "</td><td>" + scanSrcDir + "</td></tr>");

      CommonUtils.log("006");

      CommonUtils.log("007");
      String totalResultStr = "";
      totalResultStr = totalResultStr + "<td>" + messages.getString("starttime") + "</td><td>" + ar.startTime + "</td></tr>";
      totalResultStr = totalResultStr + "<tr><td>" + messages.getString("endtime") + "</td><td>" + ar.endTime + "</td></tr>";
      totalResultStr = totalResultStr + "<tr><td>" + messages.getString("elapsedtime") + "</td><td>" + CommonUtils.formatDuration(ar.elapsedTime) + "</td></tr>";
      if (!CommonUtils.isEmpty(taskName)) {
        totalResultStr = totalResultStr + "<tr><td>" + messages.getString("product_name") + "</td><td>" + taskName + "</td></tr>";
      }
      totalResultStr = totalResultStr + "<tr><td>" + messages.getString("projectname") + "</td><td>" + projectName + "</td></tr>";
      totalResultStr = totalResultStr + "<tr><td>" + messages.getString("submitter") + "</td><td>" + userName + "</td></tr>";
      totalResultStr = totalResultStr + "<tr><td>" + messages.getString("files") + "</td><td>" + ar.fileNum + "</td></tr>";
      totalResultStr = totalResultStr + "<tr><td>" + messages.getString("codelines") + "</td><td>" + ar.lineNum + "</td></tr>";

      totalResultStr = totalResultStr + "<tr><td>" + messages.getString("contacts") + "</td>";
      String contact = "";
      // Which contact block is used depends only on the report language; the English report gets
      // the feedback line alone.
      if (reportLocale.getLanguage().equalsIgnoreCase("en"))
        contact = contact + "<td>" + messages.getString("feedbackemail") + "：feedback@scanner.example</td></tr>";
      else {
        contact = contact + "<td>" + messages.getString("qqgroup") + "：<a target='_blank' href='http://shang.qq.com/wpa/qunwpa?idkey=YOUR_GROUP_IDKEY'><img border='0' src='http://pub.idqqimg.com/wpa/images/group.png' alt='" + messages.getString("groupnumber") + "：100000000' title='" + messages.getString("groupnumber") + "：100000000'></a>" + "</br>" + messages.getString("feedbackemail") + "：feedback@scanner.example</td></tr>";
      }
      totalResultStr = totalResultStr + contact;
      totalResultStr = totalResultStr + "</tbody>";
      outputDocument.insert(totalResultE.getEnd(), totalResultStr);

      outputDocument.insert(totalResultsE.getEnd(), "<br/>");

      int riskNum = 0;
      int warnNum = 0;
      int tipsNum = 0;
      int blockNum = 0;

      CommonUtils.log("008");
      for (Issue i : ar.issues) {
        // Priority "0" counts as block, "1" as risk and "2" as warning; any other value counts as
        // suggestion. Priorities [0,1,1,3] give block 1, risk 2, warning 0 and suggestion 1.
        if (i.rule.priority.equalsIgnoreCase("1"))
          riskNum++;
        else if (i.rule.priority.equalsIgnoreCase("2"))
          warnNum++;
        else if (i.rule.priority.equalsIgnoreCase("0"))
          blockNum++;
        else {
          tipsNum++;
        }
      }
      // Stored in ar so writeSummaryXml can read them, since it runs after both HTML passes.
      ar.riskNum = riskNum;
      ar.blockNum = blockNum;
      ar.warningNum = warnNum;
      ar.suggestNum = tipsNum;
      String countNumStr = "";
      countNumStr = countNumStr + "<ul id='CountNum' class='nav nav-stacked'>";
      countNumStr = countNumStr + "<li><a href='javascript:void(0);' class='gotodetails'>Block<span class='pull-right badge bg-black'>" + blockNum + "</span></a></li>";
      countNumStr = countNumStr + "<li><a href='javascript:void(0);' class='gotodetails'>" + messages.getString("risk") + "<span class='pull-right badge bg-red'>" + riskNum + "</span></a></li>";
      countNumStr = countNumStr + "<li><a href='javascript:void(0);' class='gotodetails'>" + messages.getString("warning") + "<span class='pull-right badge bg-orange'>" + warnNum + "</span></a></li>";
      countNumStr = countNumStr + "<li><a href='javascript:void(0);' class='gotodetails'>" + messages.getString("suggestion") + "<span class='pull-right badge bg-blue'>" + tipsNum + "</span></a></li>";
      countNumStr = countNumStr + "</ul>";
      // The whole CountNum element is replaced, and the new list keeps the same id.
      outputDocument.replace(countNumEle, countNumStr);
      CommonUtils.log("009");
      String typesResultStr = ReportUtils.buildHtmlReport(ar);
      outputDocument.insert(typesRuleEle.getEnd(), "</thead><tbody>" + typesResultStr + "</tbody>");

      outputDocument.insert(typesEle.getEnd(), "<br/>");

      String fileResultStr = ReportUtils.buildFileRows(ar);
      outputDocument.insert(fileRuleEle.getEnd(), "</thead><tbody>" + fileResultStr + "</tbody>");

      outputDocument.insert(cpdEle.getEnd(), "<br/>");

      String finalHtml = outputDocument.toString();
      CommonUtils.log("010");

      if ((reportSaveDir != null) && (reportFileName != null))
      {
        String fileName = reportFileName;

        File srcDir = new File(reportSaveDir);
        if (srcDir.exists()) {
          File[] fs = srcDir.listFiles();
          int tmpLength = fs.length;
          for (int i = 0; i < tmpLength; i++) {
            File f = fs[i];
            if (f.getName().equalsIgnoreCase(fileName + locale_str + ".html")) {
              f.delete();
            }
          }
        } else if (!srcDir.exists()) {
          // A missing report directory is created with mkdir, which creates only the last path
          // level.
          srcDir.mkdir();
        }

        CommonUtils.log("011");
        // the report in the default locale gets the plain file name
        File htmlFile;
        if (defaultLocale.toLanguageTag().equalsIgnoreCase(reportLocale.toLanguageTag())) {
          fileName = fileName + ".html";
          htmlFile = new File(reportSaveDir, fileName);
        } else {
          // For example, with default locale en-US the English report is saved as testReport.html
          // and the Chinese one as testReport_zh_CN.html.
          fileName = fileName + locale_str;
          htmlFile = new File(reportSaveDir, fileName);
        }
        // The page is written as UTF-8.
        PrintWriter pwDir = new PrintWriter(htmlFile, "utf-8");
        pwDir.print(finalHtml);
        pwDir.flush();
        pwDir.close();
      }
      CommonUtils.log("012");
    }
    catch (Exception ex)
    {
      // Any failure, such as a missing template element or resource, is printed and this report is
      // skipped; generateReports continues with the next step.
      ex.printStackTrace();
    }
  }

  /**
   * Looks up each issue's rule by name in the given rule file and copies cname, risk and the
   * description text into the issue's rule. Unmatched issues keep their earlier values. Because
   * the zh_CN pass runs last, the summary XML and JSON get the zh_CN texts.
   */
  private static void fillRuleInfo(AnalysisResult ar, String ruleFilePath)
  {
    XmlParser xp = new XmlParser(ruleFilePath, true);

    for (Issue i : ar.issues) {
      Node rule = xp.getRoot();
      rule = XmlParser.findChildByAttribute(rule, "rule", "name", i.rule.name);
      if (rule != null) {
        i.rule.displayName = XmlParser.getAttribute(rule, "cname");
        i.rule.risk = XmlParser.getAttribute(rule, "risk");
        i.rule.description = XmlParser.getChildText(rule, "description");
      }
    }
  }

  private static void writeJsonReport(AnalysisResult ar)
  {
    if ((reportSaveDir == null) || (reportFileName == null)) return;

    String fileName = reportFileName;
    File jsonDir = new File(reportSaveDir);
    // Deletes every file in the report directory whose name starts with the report name and ends
    // in "json", then writes "<name>.json".
    for (File f : jsonDir.listFiles()) {
      if ((f.getName().startsWith(fileName)) && (f.getName().endsWith("json")))
      {
        f.delete();
      }
    }
    fileName = fileName + ".json";

    String jsonPath = reportSaveDir + "/" + fileName;
    JsonArray summary = new JsonArray();

    JsonArray block = new JsonArray();
    JsonArray risk = new JsonArray();
    JsonArray warning = new JsonArray();
    JsonArray optimizing = new JsonArray();
    // Each severity bucket numbers its entries from 1, so the third warning has "no" 3 whatever
    // comes before it. The buckets follow the same priority rules as the HTML counts.
    int blockno = 0; int riskno = 0; int warnno = 0; int optimizingno = 0;
    for (Issue il : ar.issues) {
      if (il.rule.priority.equalsIgnoreCase("0")) {
        JsonObject obj = new JsonObject();
        blockno++;
        obj.addProperty("no", String.valueOf(blockno));
        obj.addProperty("classname", il.className);
        obj.addProperty("type", il.rule.risk);
        obj.addProperty("filepath", il.rule.filePath);
        obj.addProperty("rulename", il.rule.displayName);
        obj.addProperty("ruleDescription", CommonUtils.formatDescription(il.rule.description));
        obj.addProperty("docurl", "http://docs.scanner.example/document.html#" + il.rule.type.name + "-" + il.rule.id);
        obj.addProperty("beginline", il.beginLine);
        obj.addProperty("endline", il.endLine);
        block.add(obj);
      } else if (il.rule.priority.equalsIgnoreCase("1")) {
        JsonObject obj = new JsonObject();
        riskno++;
        obj.addProperty("no", String.valueOf(riskno));
        // When className is empty and packageName has a dot after its first character, the class
        // name is derived by FileScanner.getSimpleName from packageName; block entries always take
        // className as it is.
        if ((CommonUtils.isEmpty(il.className)) && 
          (il.packageName.indexOf(".") > 0))
          obj.addProperty("classname", FileScanner.getSimpleName(il.packageName));
        else {
          obj.addProperty("classname", il.className);
        }
        obj.addProperty("type", il.rule.risk);

        obj.addProperty("filepath", il.rule.filePath);
        obj.addProperty("rulename", il.rule.displayName);

        obj.addProperty("ruleDescription", CommonUtils.formatDescription(il.rule.description));
        obj.addProperty("docurl", "http://docs.scanner.example/document.html#" + il.rule.type.name + "-" + il.rule.id);

        obj.addProperty("beginline", il.beginLine);
        obj.addProperty("endline", il.endLine);
        risk.add(obj);
      } else if (il.rule.priority.equalsIgnoreCase("2")) {
        JsonObject obj = new JsonObject();
        warnno++;
        obj.addProperty("no", String.valueOf(warnno));
        if ((CommonUtils.isEmpty(il.className)) && 
          (il.packageName.indexOf(".") > 0))
          obj.addProperty("classname", FileScanner.getSimpleName(il.packageName));
        else {
          obj.addProperty("classname", il.className);
        }
        obj.addProperty("type", il.rule.risk);

        obj.addProperty("filepath", il.rule.filePath);
        obj.addProperty("rulename", il.rule.displayName);

        obj.addProperty("ruleDescription", CommonUtils.formatDescription(il.rule.description));
        obj.addProperty("docurl", "http://docs.scanner.example/document.html#" + il.rule.type.name + "-" + il.rule.id);

        obj.addProperty("beginline", il.beginLine);
        obj.addProperty("endline", il.endLine);
        warning.add(obj);
      }
      else {
        JsonObject obj = new JsonObject();
        optimizingno++;
        obj.addProperty("no", String.valueOf(optimizingno));
        // In the optimizing bucket an empty packageName gives an empty classname before the other
        // fallbacks are tried.
        if (CommonUtils.isEmpty(il.packageName))
          obj.addProperty("classname", "");
        else if ((CommonUtils.isEmpty(il.className)) && 
          (il.packageName.indexOf(".") > 0))
          obj.addProperty("classname", FileScanner.getSimpleName(il.packageName));
        else {
          obj.addProperty("classname", il.className);
        }
        obj.addProperty("type", il.rule.risk);

        obj.addProperty("filepath", il.rule.filePath);
        obj.addProperty("rulename", il.rule.displayName);

        obj.addProperty("ruleDescription", CommonUtils.formatDescription(il.rule.description));
        obj.addProperty("docurl", "http://docs.scanner.example/document.html#" + il.rule.type.name + "-" + il.rule.id);

        obj.addProperty("beginline", il.beginLine);
        obj.addProperty("endline", il.endLine);
        optimizing.add(obj);
      }
    }
    // summary is an array holding one object with serial number, user, report name and project
    // name.
    JsonObject colSummary = new JsonObject();
    colSummary.addProperty("serial_no", timeStamp);
    colSummary.addProperty("user_name", userName);
    colSummary.addProperty("reportname", reportFileName);
    colSummary.addProperty("proj_name", projectName);

    summary.add(colSummary);
    JsonObject collection = new JsonObject();
    collection.add("block", block);
    collection.add("risk", risk);
    collection.add("warning", warning);
    collection.add("optimizing", optimizing);

    collection.add("summary", summary);

    File jsonFile = new File(jsonPath);
    String json = collection.toString();
    PrintWriter pw = null;
    try {
      pw = new PrintWriter(jsonFile, "utf-8");
      pw.print(json);
      pw.flush();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    finally {
      // The writer is closed in finally whether or not writing failed; open and encoding errors
      // are only printed.
      if (pw != null) {
        pw.close();
      }
    }
  }

  /**
   * Option holder for args4j mode: parsed values land in these fields and getArguments copies them
   * into AbstractCommand's static settings. -s and -r are required, and tokens, language, format
   * and debug have defaults.
   */
  class Args4j
  {
    String[] args;

    @Option(name="-s", aliases={"scanSrcDir"}, usage="扫描目标项目路径，必选项", required=true)
    String tmpScanSrcDir;

    @Option(name="-r", aliases={"reportSaveDir"}, usage="扫描结果报告输出路径，必选项", required=true)
    String tmpReportSaveDir;

    @Option(name="-p", aliases={"proj_name"}, usage="扫描目标项目名称，默认扫描目标路径下所有文件")
    String tmpProjectName;

    @Option(name="-n", aliases={"reportFileName"}, usage="扫描结果报告文件名，默认文件名testReport.html")
    String tmpReportFileName;

    @Option(name="-u", aliases={"user"}, usage="提交人姓名")
    String tmpUserName;

    @Option(name="-c", aliases={"config"}, usage="配置文件路径")
    String tmpConfig;

    @Option(name="-cpd", usage="配置cpd参数tokens，默认为50")
    String tmpCpd = "true";

    @Option(name="-tokens", usage="配置cpd参数tokens，默认为50")
    String tmpTokens = "50";

    @Option(name="language", usage="配置cpd参数扫描的语言类型，默认为java")
    String tmpLanguage = "java";

    @Option(name="format", usage="配置cpd结果输出类型，默认为xml类型")
    String tmpFormat = "xml";

    @Option(name="exclude", usage="cpd过滤不扫描的文件")
    String tmpExcludeCPD;

    @Option(name="-debug", usage="调试开关")
    String tmpDebug = "false";

    @Option(name="-t", aliases={"task"}, usage="扫描目标项目的产品名称")
    String tmpTaskName;

    public Args4j(String[] args)
    {
      // Rewrites the given array in place, and parseArguments passes its own arguments array, so
      // that array also ends up holding the short names.
      switchCharacter(args);
      this.args = args;
    }

    // maps long option names to their short args4j names
    private void switchCharacter(String[] args) {
      // Only whole, case-sensitive tokens are rewritten, so ["scanSrcDir","/src"] becomes
      // ["-s","/src"]. Names such as "language", "format" and "exclude" are already option names
      // and pass through unchanged.
      for (int i = 0; i < args.length; i++) {
        switch (args[i]) {
        case "config":
          args[i] = "-c"; break;
        case "scanSrcDir":
          args[i] = "-s"; break;
        case "proj_name":
          args[i] = "-p"; break;
        case "tokens":
          args[i] = "-tokens"; break;
        case "debug":
          args[i] = "-debug"; break;
        case "reportSaveDir":
          args[i] = "-r"; break;
        case "reportFileName":
          args[i] = "-n"; break;
        case "task":
          args[i] = "-t"; break;
        case "user":
          args[i] = "-u";
        }
      }
    }

    public void getArguments()
    {
      // A missing required -s or -r, or an unknown option, raises CmdLineException, which prints
      // help and exits.
      CmdLineParser parser = new CmdLineParser(this);
      parser.setUsageWidth(80);
      try {
        parser.parseArgument(this.args);
      } catch (CmdLineException e) {
        ErrorMessages.printHelpAndExit();
      }
      // Every field is copied even when null, so a missing -c leaves configPath null and
      // parseArguments then uses the built-in configuration.
      AbstractCommand.scanSrcDir = this.tmpScanSrcDir;
      AbstractCommand.reportSaveDir = this.tmpReportSaveDir;
      AbstractCommand.projectName = this.tmpProjectName;
      AbstractCommand.reportFileName = this.tmpReportFileName;
      AbstractCommand.userName = this.tmpUserName;
      AbstractCommand.configPath = this.tmpConfig;
      AbstractCommand.minimumTokens = this.tmpTokens;
      AbstractCommand.language = this.tmpLanguage;
      AbstractCommand.format = this.tmpFormat;
      AbstractCommand.excludeCpd = this.tmpExcludeCPD;
      // "-debug true" in any case turns debug on; the default "false" or any other text turns it
      // off.
      AbstractCommand.debug = Boolean.parseBoolean(this.tmpDebug);
      AbstractCommand.taskName = this.tmpTaskName;
    }
  }
}
