/*
 * One rule violation in code: the rule, the class, method and package, and begin and end line and
 * column as strings.
 */
package com.qihoo.redline.model;

import com.qihoo.redline.RuleViolation;

/**
 * 一处违反规则的代码
 */
public class Issue {
	public RuleViolation rule;
	public String className;
	public String method;
	public String packageName;
	public String beginLine;
	public String endLine;
	public String beginColumn;
	public String endColumn;
	public String program;
}
