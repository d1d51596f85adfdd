/*
 * A plain holder of the import defaults. The constants name the node and its keys in the user
 * config, and the fields are read and written only through accessors, without checks.
 */
package com.brirotec.ide.dfx.query.usermodel;

/** The import defaults kept in the user config under node NODE. */
public class FileDefaultConfig {
	public static final String NODE = "FILEDEFAULT", SAMENAMEFILE_NODE = "sameNameFile", ISSAVE_NODE = "isSave",
			CHARSET_NODE = "charset", SEPERATOR_NODE = "seperator", SHEETINDEX_NODE = "sheetIndex";
	/** What to do with a table whose name exists: 0 rename and add, 1 skip, 2 merge. */
	private byte dealType;
	/**
	 * Until something is set, dealType is 0, save is false and the strings are null.
	 */
	private boolean save;
	private String charset, seperator, sheetIndex;

	public byte getDealType() { return dealType; }
	public void setDealType(byte b) { dealType = b; }
	public boolean isSave() { return save; }
	public void setSave(boolean b) { save = b; }
	public String getCharset() { return charset; }
	public void setCharset(String s) { charset = s; }
	public String getSeperator() { return seperator; }
	public void setSeperator(String s) { seperator = s; }
	public String getSheetIndex() { return sheetIndex; }
	public void setSheetIndex(String s) { sheetIndex = s; }
}
