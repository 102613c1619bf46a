/*
 * Holds one scan-type category with its id, name and description, plus its rules in insertion
 * order.
 */
package com.qihoo.redline;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 规则分类，id即扫描类型
 */
public class RuleCategory implements Cloneable {
	public String id;
	public String name;
	public String description;
	public Set<RuleViolation> rules = new LinkedHashSet<RuleViolation>();

	public void addRules(Set<RuleViolation> newRules) {
		rules.addAll(newRules);
	}

	@Override
	public Object clone() {
		try {
			RuleCategory c = (RuleCategory) super.clone();
			// The new set lets the clone gain rules without touching the original, while the rule
			// objects themselves stay shared.
			c.rules = new LinkedHashSet<RuleViolation>(rules);
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
