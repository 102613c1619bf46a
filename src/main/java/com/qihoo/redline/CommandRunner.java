/*
 * Runs each job in the list in turn. A job parses its arguments, prepares the report, loads rules
 * and scans. It then builds and saves a result, and finally generates reports stamped with its
 * start time, end time and elapsed milliseconds. A false step, a null result or an exception ends
 * only that job, and the loop moves on to the next one.
 */
package com.qihoo.redline;

import com.qihoo.redline.command.AbstractCommand;
import com.qihoo.redline.command.Command;
import com.qihoo.redline.model.AnalysisResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 依次执行每个作业的各个步骤，最后生成报告；某一步返回false时该作业停止
 */
public class CommandRunner implements Runnable {
	private List<Command> commands;

	public CommandRunner(List<Command> commands) {
		this.commands = commands;
	}

	@Override
	public void run() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (Command command : commands) {
			try {
				long start = System.currentTimeMillis();
				// The short-circuit || keeps these four steps in order and skips the rest after
				// the first false.
				if (!command.parseArguments() || !command.prepareReport() || !command.loadRules()
						|| !command.executeScan()) {
					continue;
				}
				AnalysisResult result = command.buildResult();
				if (result == null || !command.saveResult(result)) {
					continue;
				}
				long end = System.currentTimeMillis();
				AbstractCommand.generateReports(format.format(new Date(start)), format.format(new Date(end)),
						end - start, result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
