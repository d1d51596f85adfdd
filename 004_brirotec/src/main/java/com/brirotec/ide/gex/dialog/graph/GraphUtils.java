/*
 * Builds the classpath resource path of a graph type's small icon from the type code, so type 3
 * gives .../graph3.png.
 */
package com.brirotec.ide.gex.dialog.graph;

/** Resources of the graph types (GraphProperty.TYPE_*). */
public class GraphUtils {
	/** The small icon of graph type type. */
	public static String getGraphSmallIcon(byte type) {
		return "/com/brirotec/ide/gex/resources/graph" + type + ".png";
	}
}
