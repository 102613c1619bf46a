/*
 * Stores one rule's attributes as read from the rule file, plus its category once RuleSet.prepare
 * has run.
 */
package com.qihoo.redline;

/**
 * 一条规则
 */
public class RuleViolation implements Cloneable {
	public String name;
	public String id;
	public String subType;
	public String priority;
	public String description;
	public String displayName;
	public String risk;
	public String filePath;
	public RuleCategory type;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
