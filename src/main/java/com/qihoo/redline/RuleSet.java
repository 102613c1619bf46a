/*
 * Root of a loaded rule file, holding the scan-type categories and each tool's rule categories.
 * prepare links every tool rule back to its category.
 */
package com.qihoo.redline;

import java.util.ArrayList;
import java.util.List;

/**
 * 规则文件的根：扫描类型的分类和各工具的规则
 */
public class RuleSet implements Cloneable {
	public List<RuleCategory> categories = new ArrayList<RuleCategory>();
	public List<ToolRules> tools = new ArrayList<ToolRules>();

	public void addTool(ToolRules tool) {
		tools.add(tool);
	}

	/**
	 * 每条规则记下所属的分类
	 */
	public void prepare() {
		for (ToolRules tool : tools) {
			for (RuleCategory category : tool.categories) {
				for (RuleViolation rule : category.rules) {
					// Sets the back-reference on each rule of each category of each tool, so
					// reports can reach a rule's category.
					rule.type = category;
				}
			}
		}
	}

	@Override
	public Object clone() {
		try {
			RuleSet s = (RuleSet) super.clone();
			// The lists are new, so adding to them leaves the original alone, but the categories
			// and tools inside are shared.
			s.categories = new ArrayList<RuleCategory>(categories);
			s.tools = new ArrayList<ToolRules>(tools);
			return s;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
