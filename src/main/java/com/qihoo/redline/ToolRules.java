/*
 * Holds one scanning tool's name and its rule categories in file order; clone copies the list but
 * shares the category objects.
 */
package com.qihoo.redline;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个扫描工具的规则分类
 */
public class ToolRules implements Cloneable {
	public String name;
	public List<RuleCategory> categories = new ArrayList<RuleCategory>();

	public void addCategory(RuleCategory category) {
		categories.add(category);
	}

	@Override
	public Object clone() {
		try {
			ToolRules t = (ToolRules) super.clone();
			t.categories = new ArrayList<RuleCategory>(categories);
			return t;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
