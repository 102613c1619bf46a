/*
 * Builds HTML fragments for a scan report and offers small file helpers. buildHtmlReport groups
 * issues by rule key and writes one table row per group. Each row carries a hidden block listing
 * every location in the group and, where the path has a separator, nearby source lines. Those
 * lines come from readLinesInRange, which sizes its window with countLines and decodes with the
 * charset chosen by detectCharset. buildFileRows writes one row per duplicate-code group. Both
 * builders take labels from AbstractCommand.messages, and the link language comes from
 * AbstractCommand.reportLocale.
 */
package com.qihoo.utils;

import com.qihoo.redline.command.AbstractCommand;
import com.qihoo.redline.model.AnalysisResult;
import com.qihoo.redline.model.FileGroup;
import com.qihoo.redline.model.Issue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.universalchardet.UniversalDetector;

public final class ReportUtils {
    /**
     * Platform separator read once at class load, for example "\" on Windows and "/" elsewhere;
     * normalizeSeparators maps both slash styles to it.
     */
    private static String fileSeparator = System.getProperty("file.separator");
    // 文档链接地址
    private static String docBaseUrl = "http://scanner-docs.example/";

    /**
     * 将路径中的路径分隔符转换成符合操作系统默认的路径分隔符
     *
     * @param path 指定需要转换的原始路径
     * @return 返回转换后的路径
     */
    public static String normalizeSeparators(String path) {
        // Both replacements run in turn, so "a/b\c" becomes "a/b/c" on Unix and "a\b\c" on
        // Windows; a null path throws NullPointerException.
        path = path.replace("/", fileSeparator).replace("\\", fileSeparator);
        return path;
    }

    /**
     * 将文本中的HTML特殊字符转义，以便作为纯文本输出到报告中
     *
     * @param text 原始文本
     * @return 转义后的文本
     */
    private static String escapeHtml(String text) {
        // Null passes through as null, and string concatenation then writes it as the text "null".
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only these five characters are replaced, so a<b & "c" becomes a&lt;b &amp;
            // &quot;c&quot;.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 删除指定路径的文件，如果是目录则不处理
     *
     * @param path 指定文件路径
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        if (!file.exists())
            return;

        // Directories and other non-file entries are left in place, and the boolean result of
        // delete is discarded.
        if (file.isFile()) {
            file.delete();
        }
    }

    /**
     * 判断指定路径是否是文件
     *
     * @param path 指定路径
     * @return 文件返回true，否则返回false
     */
    public static boolean isFile(String path) {
        // A path that does not exist gives false rather than an error.
        File file = new File(path);
        if (file.exists() && file.isFile())
            return true;

        return false;
    }

    /**
     * 判断指定路径是否是目录
     *
     * @param path 指定路径
     * @return 目录返回true，否则返回false
     */
    public static boolean isDirectory(String path) {
        File file = new File(path);
        // Any existing path that is not a regular file counts as a directory here.
        if (file.exists() && !file.isFile())
            return true;

        return false;
    }

    /**
     * 读取指定文件指定行号之前三行及之后三行的内容
     *
     * @param filePath  文件路径
     * @param beginLine 代码块起始行号
     * @param endLine   代码块结束行号
     * @return 返回从指定行号三行前至三行后的内容，包含指定的行号
     * @throws IOException
     */
    private static LinkedHashMap<Integer, String> readLinesInRange(
            final String filePath, final int beginLine, final int endLine)
            throws IOException {
        LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();

        File file = new File(filePath);
        // Counts lines with the platform default charset, while the read below uses the detected
        // charset; the count is used only to clamp the window.
        int max = countLines(file);
        int begin = beginLine - 3;
        int end = endLine + 3;
        if (end > max)
            end = max;
        if (begin < 0)
            begin = 0;
        // When begin lies past the file's end the window collapses to a single number that no line
        // reaches; beginLine 20 in a 6-line file gives begin 17 and end 17, so nothing matches.
        if (end < begin)
            end = begin;

        InputStreamReader read = new InputStreamReader(new FileInputStream(
                filePath), detectCharset(filePath));
        LineNumberReader lineReader = new LineNumberReader(read);

        // Any read error ends the loop and the lines collected so far are returned; the finally
        // block closes both readers.
        try {
            String line = lineReader.readLine();
            while (true) {
                if (line == null)
                    break;
                // LineNumberReader reports the number of the line just read, so the first line is
                // 1 and begin 0 behaves like begin 1.
                if (lineReader.getLineNumber() >= begin
                        && lineReader.getLineNumber() <= end) {
                    map.put(lineReader.getLineNumber(), line);
                }
                line = lineReader.readLine();
            }
        } catch (Exception e) {
            // 读取出错时返回已读取的内容
        } finally {
            if (lineReader != null)
                lineReader.close();

            if (read != null)
                read.close();
        }

        return map;
    }

    /**
     * 获取指定文件的总行数
     *
     * @param file 指定文件
     * @return 返回文件总行数
     * @throws IOException
     */
    private static int countLines(File file) throws IOException {
        // Counts lines by reading them one at a time, so a last line without a trailing newline
        // still counts and an empty file gives 0.
        FileReader fileread = new FileReader(file);
        LineNumberReader lineReader = new LineNumberReader(fileread);
        String numRead = null;

        numRead = lineReader.readLine();
        int numberOfLines = 0;
        while (numRead != null) {
            numberOfLines++;
            numRead=lineReader.readLine();
        }

        if (lineReader != null)
            lineReader.close();

        if (fileread != null)
            fileread.close();
        return numberOfLines;
    }

    /**
     * 问题所属规则的分组键：分类编号和规则编号以"-"连接
     *
     * @param issue 问题
     * @return 分组键
     */
    private static String ruleKey(Issue issue) {
        // Joins the category id and the rule id; category 3 with rule 12 gives "3-12", and issues
        // sharing both ids fall into one group.
        return issue.rule.type.id + "-" + issue.rule.id;
    }

    /**
     * 获取html报告代码
     *
     * @param result 扫描结果
     * @return 报告中问题表格的行
     * @throws IOException 
     * @throws RuntimeException 
     */
    public static String buildHtmlReport(AnalysisResult result) throws RuntimeException, IOException {

        String report = "";
        // doc ends in "#" so that the rule anchor can be appended when each row is built.
        String doc = docBaseUrl;
        // 如果是英文方式输出
        if (AbstractCommand.reportLocale.getLanguage().equals("en")) {
            doc += "en/document.html#";
        } else {
            doc += "zh/document.html#";
        }
        // One rule key per issue, in issue order.
        String[] ruleKeys = new String[result.issues.size()];
        int m = 0;
        CommonUtils.log("009-001");
        for (Issue issue : result.issues) {
            ruleKeys[m] = ruleKey(issue);
            m++;
        }

        CommonUtils.log("009-002");
        // Counts issues per rule key; keys [a, b, a] leave a=2 and b=1.
        HashMap<String, Integer> issueCounts = new HashMap<String, Integer>();
        for (int i = 0; i < ruleKeys.length; i++) {
            if (issueCounts.get(ruleKeys[i]) != null) {
                issueCounts.put(ruleKeys[i], (issueCounts.get(ruleKeys[i])) + 1);
            } else {
                issueCounts.put(ruleKeys[i], 1);
            }
        }
        CommonUtils.log("009-003");
        // HashMap iteration order, not issue order, decides the order of the table rows.
        for (Map.Entry<String, Integer> entry : issueCounts.entrySet()) {
            // 用以只显示出组里的第一个，第一个作为代表
            boolean displayFlag = true;
            // 代码块外层 div
            String errorDiv = "";
            String ruleIDInnerDiv = entry.getKey();
            String issueNum = entry.getValue().toString();
            // Every issue in the group adds one location block to errorDiv, so errorDiv covers the
            // whole group even though the group gets only one row.
            for (Issue issue1 : result.issues) {
                if (ruleKey(issue1).equals(ruleIDInnerDiv)) {
                    String clazz = issue1.rule.filePath;
                    String beginLine = issue1.beginLine;
                    String endLine = issue1.endLine;
                    // Opens the location div, which is closed after the branches below.
                    errorDiv += "<div class='CodeLocation' value=" + issue1.rule.name + ">";
                    // Uses one of three layouts. Manifest issues show an element and a line range.
                    // An issue whose begin and end lines are equal ignoring case shows one line.
                    // Any other issue shows the range as given.
                    if (!CommonUtils
                            .isEmpty(issue1.packageName)
                            && issue1.packageName.endsWith("AndroidManifest.xml")) {
                        errorDiv += ("<b>" + AbstractCommand.messages.getString(
                                "filelocation")
                                + "："
                                + "</b><em>"
                                + escapeHtml(clazz)
                                + "</em></br>"
                                + "<b>"
                                + AbstractCommand.messages
                                .getString("element")
                                + "："
                                + "</b><em class='Method'>"
                                + escapeHtml(issue1.method)
                                + "</em></br>"
                                + "<b>"
                                + AbstractCommand.messages
                                .getString("codeline_location")
                                + "："
                                + "</b><em class='ErrorLine'>"
                                + escapeHtml(beginLine)
                                + "-"
                                + escapeHtml(endLine)
                                + "</em></br></br>");
                    } else if (!CommonUtils
                            .isEmpty(beginLine)
                            && beginLine
                            .equalsIgnoreCase(endLine)) {
                        errorDiv += ("<b>" + AbstractCommand.messages.getString(
                                "filelocation")
                                + "："
                                + "</b><em class='ClassPath'>"
                                + escapeHtml(clazz)
                                + "</em></br>"
                                + "<b>"
                                + AbstractCommand.messages
                                .getString("method")
                                + "："
                                + "</b><em class='Method'>"
                                + escapeHtml(issue1.method)
                                + "</em></br>"
                                + "<b>"
                                + AbstractCommand.messages
                                .getString("codeline_location")
                                + "："
                                + "</b><em class='ErrorLine'>"
                                + escapeHtml(beginLine)
                                + "</em></br></br>");
                    } else {
                        errorDiv += ("<b>" + AbstractCommand.messages.getString(
                                "filelocation")
                                + "："
                                + "</b>"
                                + escapeHtml(clazz)
                                + "</br>"
                                + "<b>"
                                + AbstractCommand.messages
                                .getString("method")
                                + "："
                                + "</b>"
                                + escapeHtml(issue1.method)
                                + "</br>"
                                + "<b>"
                                + AbstractCommand.messages
                                .getString("codeline_location")
                                + "："
                                + "</b>"
                                + escapeHtml(beginLine)
                                + "-"
                                + escapeHtml(endLine)
                                + "</br></br>");
                    }
                    errorDiv = errorDiv + "</div>";

                    // 如果存在错误行，则显示代码段
                    if (!CommonUtils
                            .isEmpty(beginLine)
                            && !CommonUtils.isEmpty(endLine)
                            && (clazz.indexOf("/") != -1 || clazz
                            .indexOf("\\") != -1)) {
                        errorDiv += "<div class='codeline'>";
                        // These parses sit outside the try, so a non-numeric line number throws
                        // NumberFormatException directly instead of the wrapped RuntimeException.
                        int begin = Integer.valueOf(beginLine);
                        int end = Integer.valueOf(endLine);
                        try {
                           // Files are read only for groups of fewer than 100 issues whose block
                           // spans fewer than 100 lines. Larger groups get one empty placeholder
                           // line, so a group of 150 issues never opens its files.
                           if(Integer.valueOf(issueNum)<100&&end-begin< 100)
                           {
                               LinkedHashMap<Integer, String> linesmap = readLinesInRange(clazz, Integer
                                       .parseInt(beginLine), Integer.parseInt(endLine));
                          // Each kept line is written with its 1-based number followed by its
                          // escaped text.
                          for (Integer key : linesmap.keySet()) {
                              errorDiv += "<span class=\"lineno\">"
                                       + key
                                       + "</span>"+
                                               "         "+
                                               "<span class=\"errorspan\">"
                                       + escapeHtml(linesmap.get(key))
                                       + "</span></br>";
                           }
                           }else
                           {
                               errorDiv += "<span class=\"lineno\">"
                                       + "</span>"+
                                               "<span class=\"errorspan\">"
                                       + "</span></br>";
                           }

                        } catch (Exception e) {
                            // Any read or parse failure here is rethrown wrapped and ends the
                            // whole report build.
                            throw new RuntimeException(e);
                        }

                        errorDiv += "</div>";
                    }

                }
            }

            // 将相同的问题放在一组
            for (Issue issue2 : result.issues) {
                String ruleIDInner = ruleKey(issue2);
                // 如果相同的话，只显示出组里的第一个，第一个作为代表
                if (ruleIDInner.equals(ruleIDInnerDiv) && displayFlag) {
                    String ruleNameInnerDiv = issue2.rule.displayName;
                    // 表格行
                    String row = "<tr value=\""+issue2.rule.priority +"\" >";
                    row += "<td>" + ruleNameInnerDiv
                            + "<span class='rulename' style='display:none'>"
                            + issue2.rule.name + "</span>"
                            + "</td>";

                    // 等级图标
                    row += LevelUtils.levelIcon(
                            Integer.valueOf(issue2.rule.priority));

                    // 数量
                    row += "<td>" + issueNum + "</td>";

                    // 修复建议链接
                    row += "<td>"
                            + issue2.rule.description
                            + "&nbsp;&nbsp;"
                            + "<a href=\""
                            + doc.trim()
                            + issue2.rule.type.name.trim()
                            + "-"
                            + issue2.rule.id.trim()
                            + "\" target=\"_blank\" style=\"text-decoration: underline\">"
                            + AbstractCommand.messages.getString("modification_suggestion")
                            + "</a></td>";

                    // The suggestion link is doc plus the trimmed type name, "-" and the rule id,
                    // so type name Foo with rule id 12 links to the anchor Foo-12.
                    displayFlag = false;
                    // The group's location blocks go inside a pre hidden with display:none in the
                    // row's last cell.
                    row += "<td class=\"details-control\">" + "<pre style=\"display:none\">" + errorDiv + "</pre></td>";
                    row += "</tr>";
                    report += row;
                }
            }

            CommonUtils.log("009-005");
        }
        CommonUtils.log("009-006");
        return report;
    }

    /**
     * 获取报告中重复文件的代码块信息
     *
     * @param result 扫描结果
     * @return 重复文件的行
     * @throws IOException
     * @throws RuntimeException
     */
    public static String buildFileRows(AnalysisResult result) throws RuntimeException, IOException {
        String report = "";

        // Writes one row per duplicate group. Each file in the group adds a dt/dd pair with its
        // name, its line range and its full path.
        for (FileGroup group : result.duplications) {
            String dt = "";
            // 分组序号
            String id = group.id;
            for (RedlineRules dup : group.files) {
                final String startLine = dup.duplicateLine;
                final String path = dup.duplicatePath;
                File file = new File(path);
                String namepath = file.getName();
                // The block's last line, so start 40 with 5 lines shows 40--44; non-numeric values
                // throw NumberFormatException.
                final String endLine = String
                        .valueOf(Integer.parseInt(startLine)
                                + Integer.parseInt(group.lines) - 1);

                // 文件名和代码块行数
                dt += "<dt>"
                        + AbstractCommand.messages.getString("filename")
                        + "：" + escapeHtml(namepath) + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                        + AbstractCommand.messages.getString("codeline_location")
                        + "："
                        + escapeHtml(startLine)
                        + "--"
                        + endLine
                        + "</dt>"
                        // 文件全路径信息
                        + "<dd>" + AbstractCommand.messages.getString("filepath")
                        + "=" + escapeHtml(path) + "</dd>";
            }

            // Every duplicate row carries the fixed value 1.
            String cpTr = "<tr value=\"1" + "\" >";
            // 各个组的编号
            cpTr += "<td align=\"center\">" + (Integer.parseInt(id) + 1) + "</a></td>";
            // 重复代码块信息
            cpTr += "<td>"
                    + dt
                    + "</td></tr>";
            report += cpTr;
        }

        return report;
    }

    /**
     * 自动检测文件编码
     *
     * @param filePath 文件路径
     * @return 返回文件编码名
     */
    private static String detectCharset(final String filePath) {
        String coding = null;

        byte[] buf = new byte[4096];
        UniversalDetector detector = new UniversalDetector(null);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);

            int nread;
            // Feeds the detector 4096-byte chunks until it is confident or the file ends; dataEnd
            // then lets it settle on a result from the data it has seen.
            while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            }
            detector.dataEnd();

            // Stays null when nothing was detected, and read errors, which are printed, also leave
            // it null.
            coding = detector.getDetectedCharset();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Undetected or unsupported encodings and read errors fall back to UTF-8.
        if (coding == null || !Charset.isSupported(coding)) {
            coding = "UTF-8";
        }

        return coding;
    }

    /**
     * 将指定字符串转换为UTF-8编码
     *
     * @param data 指定需要转换编码的字符串
     * @return 返回UTF-8编码的字符串
     */
    public static String toUtf8(String data) {
        try {
            // A round trip through UTF-8 leaves any string without unpaired surrogates unchanged,
            // so such data is returned as it is.
            String rdata = new String(data.getBytes("utf-8"), "utf-8");

            if (data.equals(rdata)) {
                return data;
            }

            // Otherwise the text is encoded as GBK and those bytes are decoded as UTF-8.
            return new String(data.getBytes("gbk"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Reached only when an encoding name is unsupported, in which case the input comes back
        // unchanged.
        return data;
    }
}
