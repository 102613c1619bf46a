/*
 * Turns an issue level into an HTML table cell holding a coloured label. Levels 1 and 2 and the
 * suggestion label take their text from AbstractCommand.messages, while level 0 shows a fixed
 * Block.
 */
package com.qihoo.utils;

import com.qihoo.redline.command.AbstractCommand;

/**
 * 问题等级的图标
 */
public final class LevelUtils {

	/**
	 * 0为Block，1为风险，2为警告，其余为建议
	 */
	public static String levelIcon(int level) {
		// Any level other than 0, 1 or 2, such as 3 or -1, falls to default and shows the
		// suggestion label.
		switch (level) {
		case 0:
			return "<td><span class='label bg-black'>Block</span></td>";
		case 1:
			return "<td><span class='label bg-red'>" + AbstractCommand.messages.getString("risk") + "</span></td>";
		case 2:
			return "<td><span class='label bg-orange'>" + AbstractCommand.messages.getString("warning") + "</span></td>";
		default:
			return "<td><span class='label bg-blue'>" + AbstractCommand.messages.getString("suggestion") + "</span></td>";
		}
	}
}
