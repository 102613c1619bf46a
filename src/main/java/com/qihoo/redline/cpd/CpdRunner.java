/*
 * Runs PMD's CPD duplicate detector with the given arguments and captures its printed report into
 * the CPD report file. It then appends that report's root element under the root of the PMD report
 * and saves it. A missing PMD report file is created first with a redline root. Any exception is
 * printed and not rethrown.
 */
package com.qihoo.redline.cpd;

import com.qihoo.utils.ReportUtils;
import com.qihoo.utils.XmlParser;

import java.io.FileOutputStream;
import java.io.PrintStream;

import net.sourceforge.pmd.cpd.CPD;

/**
 * 运行PMD的CPD查找重复代码，结果的pmd-cpd节点并入PMD报告
 */
public class CpdRunner {
	private String[] cpdArgs;
	private String pmdReportFile;
	private String cpdReportFile;

	public CpdRunner(String[] cpdArgs, String pmdReportFile, String cpdReportFile) {
		this.cpdArgs = cpdArgs;
		this.pmdReportFile = pmdReportFile;
		this.cpdReportFile = cpdReportFile;
	}

	public void run() {
		try {
			// CPD writes its report to System.out, which is pointed at cpdReportFile meanwhile
			PrintStream out = System.out;
			PrintStream report = new PrintStream(new FileOutputStream(cpdReportFile));
			System.setOut(report);
			try {
				CPD.runCpd(cpdArgs);
			} finally {
				// Restored in finally, so a CPD failure cannot leave standard output pointing at
				// the report file.
				System.setOut(out);
				report.close();
			}
			if (!ReportUtils.isFile(pmdReportFile)) {
				XmlParser.createXmlFile(pmdReportFile, "redline");
			}
			XmlParser pmdReport = new XmlParser(pmdReportFile, false);
			XmlParser cpdReport = new XmlParser(cpdReportFile, false);
			// The CPD root belongs to another parsed document, so it is imported into the PMD
			// document before being appended.
			pmdReport.appendToRoot(pmdReport.importNode(cpdReport.getRoot(), true));
			pmdReport.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
