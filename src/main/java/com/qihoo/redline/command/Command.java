/*
 * Defines the steps of one job; CommandRunner calls parseArguments, prepareReport, loadRules,
 * executeScan, buildResult and saveResult in that order.
 */
package com.qihoo.redline.command;

import com.qihoo.redline.model.AnalysisResult;

/**
 * 一次作业的各个步骤，由CommandRunner依次执行
 */
public interface Command {
	boolean prepareReport();

	boolean parseArguments();

	boolean loadRules();

	boolean executeScan();

	AnalysisResult buildResult();

	boolean saveResult(AnalysisResult ar);
}
