/*
 * Each check passes a fixed function-point number with product byte 1 to Sequence, and isOEM asks
 * GM about the same product; callers get a plain boolean.
 */
package com.brirotec.ide.dfx;

import com.brirotec.dm.Sequence;
import com.brirotec.ide.common.GM;

/**
 * 程序网格工具的功能点：按授权(产品1)的功能点判断是否可用
 */
public class GMDfx {
	/** 命令行计算 */
	public static boolean isCmdEnabled() {
		return checkFunctionPoint(5);
	}

	/** 集群节点机服务 */
	public static boolean isServerEnabled() {
		return checkFunctionPoint(6);
	}

	public static boolean isBlockSizeEnabled() {
		return checkFunctionPoint(8);
	}

	public static boolean isTestVersion() {
		return checkFunctionPoint(15);
	}

	public static boolean isOEM() {
		return GM.isOEM((byte) 1);
	}

	/**
	 * Any exception is printed and reported as false.
	 */
	private static boolean checkFunctionPoint(int point) {
		try {
			// Nothing is cached, so every check asks Sequence anew.
			return Sequence.getFunctionPoint((byte) 1, point);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
