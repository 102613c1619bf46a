/*
 * Finds exported components in an AndroidManifest.xml: activities, aliases, services, receivers
 * and providers. scanNodes returns them grouped by tag in the order of COMPONENTS.
 * scanNodesFiltered runs scanNodes and keeps only the nodes with no android:permission attribute.
 */
package com.qihoo.redline.manifest;

import com.qihoo.utils.XmlParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * 查找AndroidManifest.xml中导出的组件
 */
public class ManifestScanner {
	private static final String[] COMPONENTS = { "activity", "activity-alias", "service", "receiver", "provider" };

	/**
	 * android:exported为true，或未设置android:exported但有intent-filter的组件
	 */
	public List<Node> scanNodes(File manifest) {
		List<Node> nodes = new ArrayList<Node>();
		XmlParser parser = new XmlParser(manifest.toString(), false);
		for (String tag : COMPONENTS) {
			for (Node n : parser.getDescendantsByName(tag)) {
				String exported = XmlParser.getAttribute(n, "android:exported");
				// The true check ignores case, and an explicit value other than true, such as
				// false, excludes the component even when it has an intent-filter.
				if ("true".equalsIgnoreCase(exported)
						|| (exported == null && XmlParser.getFirstChildByName(n, "intent-filter") != null)) {
					nodes.add(n);
				}
			}
		}
		return nodes;
	}

	/**
	 * 导出且未设置android:permission的组件
	 */
	public List<Node> scanNodesFiltered(File manifest) {
		List<Node> nodes = new ArrayList<Node>();
		for (Node n : scanNodes(manifest)) {
			if (XmlParser.getAttribute(n, "android:permission") == null) {
				nodes.add(n);
			}
		}
		return nodes;
	}
}
