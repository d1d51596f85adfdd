/*
 * Every getter falls back to an unregistered default while rcp is null, so callers need no null
 * check; rcp is shared, static state.
 */
package com.brirotec.ide.manager;

/** The registration in force (rcp, null when none) as the registration dialog shows it. */
public class RegCodeInfo {
	public static RegCodeParser rcp;

	public static String getRegCode() {
		return rcp == null ? "" : rcp.getRegCode();
	}

	public static String getProductName() {
		return rcp == null ? ProductInfo.getName() : ProductInfo.getNameById(rcp.getProductId());
	}

	public static String getEdition() {
		// With no code the edition is looked up from code 0 alone, otherwise from product and
		// edition together.
		return rcp == null ? ProductInfo.getEditionByCode((byte) 0) :
				ProductInfo.getEditionByCode(rcp.getProductId(), rcp.getEditionId());
	}

	public static int getSerialNo() {
		return rcp == null ? 0 : rcp.getSerialNo();
	}

	public static String getExpirateDate() {
		return rcp == null ? "" : rcp.getExpirateDate();
	}
}
