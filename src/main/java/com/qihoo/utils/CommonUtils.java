/*
 * Static helpers shared by the scanner. They cover debug logging gated on AbstractCommand.debug,
 * help-flag detection, and null-tolerant emptiness and digit checks. They also print errors and
 * format durations, rule descriptions and class-name matches.
 */
package com.qihoo.utils;

import com.qihoo.redline.command.AbstractCommand;

import java.util.Collection;
import java.util.List;

/**
 * 通用工具类
 */
public final class CommonUtils {

	/**
	 * 调试开关打开时输出进度信息
	 */
	public static void log(Object message) {
		if (AbstractCommand.debug) {
			System.out.println(message);
		}
	}

	/**
	 * 参数中有-h、-help、--help或help时显示帮助
	 */
	public static boolean isHelpRequested(String[] args) {
		if (args == null) {
			return false;
		}
		for (String arg : args) {
			// Each argument is trimmed and lower-cased first, so " HELP " and "-H" also count as
			// help.
			String a = arg.trim().toLowerCase();
			if (a.equals("-h") || a.equals("-help") || a.equals("--help") || a.equals("help")) {
				return true;
			}
		}
		return false;
	}

	public static boolean isEmptyArray(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNumeric(String str) {
		// An empty string gives false because + needs at least one digit, and so does a sign or a
		// decimal point, such as "-1" or "1.5".
		return str != null && str.matches("\\d+");
	}

	public static void printError(String message) {
		System.err.println(message);
	}

	/**
	 * 毫秒数格式化为时:分:秒
	 */
	public static String formatDuration(long millis) {
		long seconds = millis / 1000;
		// Example: 3725000 ms is 3725 s, which gives 01:02:05; the remaining milliseconds are
		// dropped and hours do not wrap at 24.
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * 规则说明中的换行和连续空白合并为一个空格
	 */
	public static String formatDescription(String description) {
		return description == null ? null : description.trim().replaceAll("\\s+", " ");
	}

	/**
	 * 列表中有等于className或以"."+className结尾的项
	 */
	public static boolean listContains(List<String> list, String className) {
		if (list == null || isEmpty(className)) {
			return false;
		}
		for (String item : list) {
			// The dot before className stops partial matches: for Foo, com.a.Foo matches but
			// com.a.MyFoo does not.
			if (item != null && (item.equals(className) || item.endsWith("." + className))) {
				return true;
			}
		}
		return false;
	}
}
