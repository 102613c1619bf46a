/*
 * Copies a classpath resource, such as one packed in the jar, to a file path, creating missing
 * parent directories and overwriting an existing file.
 */
package com.qihoo.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 从jar包中抽取资源文件
 */
public final class ResourceUtils {

	/**
	 * 将类路径上的资源复制为文件，目录不存在时创建；资源不存在时抛出异常
	 */
	public static void copyResource(String resource, String path) throws IOException {
		// A name without a leading / resolves relative to this class's package, com/qihoo/utils.
		InputStream in = ResourceUtils.class.getResourceAsStream(resource);
		if (in == null) {
			throw new IOException("resource not found: " + resource);
		}
		try {
			File file = new File(path);
			// A bare file name has no parent, so there is nothing to create.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// Closed in finally so the stream is released even when the copy throws.
			in.close();
		}
	}
}
