/*
 * Sets up a UTF-8 character set and a zh-CN locale for the whole process, then runs a single scan
 * on a background thread. The main method first resets the JVM's default charset, then exits early
 * with help if asked, builds one ScanCommand from the command-line arguments plus fixed
 * duplicate-code options, and hands the shared command list to a CommandRunner on a one-thread
 * executor.
 */
package com.qihoo.main;

import com.qihoo.redline.CommandRunner;
import com.qihoo.redline.command.Command;
import com.qihoo.redline.scan.ScanCommand;
import com.qihoo.utils.CommonUtils;
import com.qihoo.utils.ErrorMessages;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Main {

	private static ExecutorService executor;
	/**
	 * Filled only by addCommand before the runner is built; each run of main appends exactly one
	 * ScanCommand.
	 */
	private static List<Command> commands = new ArrayList<Command>();

	public static void main(String[] args) {
		CommonUtils.log("main000");
		
		CommonUtils.log("setEnv001");
		System.setProperty("file.encoding", "UTF-8");
		CommonUtils.log("setEnv002");
		
		try {
			// After file.encoding is set, clearing the cached default charset through reflection
			// makes the next Charset.defaultCharset() call read the property again, so UTF-8 takes
			// effect for the rest of the run.
			Field charset = Charset.class.getDeclaredField("defaultCharset");
			CommonUtils.log("setEnv003");
			charset.setAccessible(true);
			CommonUtils.log("setEnv004");
			charset.set(null,null);
			CommonUtils.log("setEnv005");
			Locale.setDefault(new Locale("zh", "CN"));
			CommonUtils.log("setEnv006");
		} catch (NoSuchFieldException error) {
			 error.printStackTrace();
		} catch (SecurityException error1) {
			 error1.printStackTrace();
		} catch (IllegalArgumentException error2) {
			error2.printStackTrace();
		} catch (IllegalAccessException error3) {
			error3.printStackTrace();
		}
		
		// Checked before any command is built, so a help request never starts a scan.
		if (CommonUtils.isHelpRequested(args)) {
			ErrorMessages.printHelpAndExit();
			return;
		}

		CommonUtils.log("main001");
		addCommand(args);
		CommonUtils.log("main002");

		executor = Executors.newSingleThreadExecutor();
		CommonUtils.log("main003");
		CommandRunner runner = new CommandRunner(commands);
		CommonUtils.log("main004");
		executor.execute(runner);
		CommonUtils.log("main005");
		// shutdown lets the already queued runner finish on the worker thread while main returns
		// at once.
		executor.shutdown();
	}

	private static void addCommand(String[] args) {

		List<String> argsArray = new ArrayList<String>(Arrays.asList(args));
		
		// One argument containing "=" is enough to switch every added option to the key=value
		// form.
		boolean isSupportNewCommand = false; // 参数中含有"="时使用"key=value"形式的命令
		for (String arg : args) {
			if (arg.contains("=")) {
				isSupportNewCommand = true;
			}
		}
		// For example, arguments ["-s=src"] become ["-s=src", "-cpd=true", "tokens=100"], while
		// ["-s", "src"] become ["-s", "src", "-cpd", "true", "tokens", "100"].
		if (isSupportNewCommand) {
			argsArray.add("-cpd=true");
			argsArray.add("tokens=100");
		} else {
			argsArray.add("-cpd");
			argsArray.add("true");
			argsArray.add("tokens");
			argsArray.add("100");
		}

		commands.add(new ScanCommand(argsArray
				.toArray(new String[argsArray.size()])));
	}
}
