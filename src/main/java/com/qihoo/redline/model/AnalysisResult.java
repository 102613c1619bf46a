/*
 * Public fields that collect one scan's output for reporting: files that failed, issues,
 * duplicated-code groups and the missingRules list. They also hold the counters, the start and end
 * times as text and the elapsed milliseconds.
 */
package com.qihoo.redline.model;

import com.qihoo.redline.RuleViolation;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描结果
 */
public class AnalysisResult {
	public List<ErrorFile> errorFiles = new ArrayList<ErrorFile>();
	public List<Issue> issues = new ArrayList<Issue>();
	public List<FileGroup> duplications = new ArrayList<FileGroup>();
	public List<RuleViolation> missingRules = new ArrayList<RuleViolation>();
	public int issueCount;
	public int missingCount;
	public String startTime;
	public String endTime;
	public long elapsedTime;
	public int fileNum;
	public int lineNum;
	public int riskNum;
	public int blockNum;
	public int warningNum;
	public int suggestNum;
}
