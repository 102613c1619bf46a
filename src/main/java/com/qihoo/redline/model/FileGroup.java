/*
 * One group of duplicated code: its id, line and token counts as strings, the fragment text and a
 * list of RedlineRules entries.
 */
package com.qihoo.redline.model;

import com.qihoo.utils.RedlineRules;

import java.util.ArrayList;
import java.util.List;

/**
 * 一组重复代码
 */
public class FileGroup {
	public String id;
	public String lines;
	public String tokens;
	public String codeFragment;
	public List<RedlineRules> files = new ArrayList<RedlineRules>();
}
