/*
 * A file that failed to parse, stored with a program string.
 */
package com.qihoo.redline.model;

/**
 * 解析出错的文件
 */
public class ErrorFile {
	public String name;
	public String program;
}
