/*
 * Builds a RuleSet from a parsed rule file. Top-level category elements become the scan-type
 * categories, and each tool element becomes a ToolRules whose category children list rule
 * elements. Categories and rules keep file order. A rule's type stays unset until RuleSet.prepare
 * runs.
 */
package com.qihoo.utils;

import com.qihoo.redline.RuleCategory;
import com.qihoo.redline.RuleSet;
import com.qihoo.redline.RuleViolation;
import com.qihoo.redline.ToolRules;

import org.w3c.dom.Node;

/**
 * 读取xml/RedLineRule_All_&lt;locale&gt;.xml规则文件
 */
public final class RuleLoader {

	/**
	 * 根节点下的category为扫描类型，tool下的category包含该工具的rule
	 */
	public static RuleSet load(XmlParser parser) {
		RuleSet ruleSet = new RuleSet();
		for (Node c : parser.getChildrenByName("category")) {
			ruleSet.categories.add(readCategory(c));
		}
		for (Node t : parser.getChildrenByName("tool")) {
			ToolRules tool = new ToolRules();
			tool.name = XmlParser.getAttribute(t, "name");
			// Tool categories are read with the same helper as top-level ones but are separate
			// objects, even when they share an id.
			for (Node c : XmlParser.getChildrenByName(t, "category")) {
				RuleCategory category = readCategory(c);
				for (Node r : XmlParser.getChildrenByName(c, "rule")) {
					RuleViolation rule = new RuleViolation();
					rule.name = XmlParser.getAttribute(r, "name");
					rule.id = XmlParser.getAttribute(r, "id");
					rule.subType = XmlParser.getAttribute(r, "subType");
					rule.priority = XmlParser.getAttribute(r, "priority");
					// The display name comes from the cname attribute, not from name.
					rule.displayName = XmlParser.getAttribute(r, "cname");
					rule.risk = XmlParser.getAttribute(r, "risk");
					// The description is the text of a child element, unlike the other fields,
					// which are attributes.
					rule.description = XmlParser.getChildText(r, "description");
					category.rules.add(rule);
				}
				tool.addCategory(category);
			}
			ruleSet.addTool(tool);
		}
		return ruleSet;
	}

	/**
	 * Reads only the category's own attributes; its rules are added by the caller, so top-level
	 * categories stay empty.
	 */
	private static RuleCategory readCategory(Node node) {
		RuleCategory category = new RuleCategory();
		category.id = XmlParser.getAttribute(node, "id");
		category.name = XmlParser.getAttribute(node, "name");
		category.description = XmlParser.getAttribute(node, "description");
		return category;
	}
}
