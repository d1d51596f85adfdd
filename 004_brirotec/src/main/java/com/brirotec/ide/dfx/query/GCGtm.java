/*
 * Holds the localized texts the designer shows: name prefixes for new metadata, dictionary and
 * visibility files, table column headers, and the names of aggregation modes and positions. Each
 * constant is looked up once through IdeGtmMessage when the class initializes, so a text stays
 * fixed for the life of the loaded class.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;

/** The designer's constants: prefixes of new file names and titles of table columns and choices. */
public class GCGtm {
	/**
	 * Static fields initialize in text order, so mm must stay above the constants. Moved below
	 * them, it would still be null at the first getMessage call and class loading would fail with
	 * a NullPointerException.
	 */
	private static MessageManager mm = IdeGtmMessage.get();

	public static final String NEW_META_DATA = mm.getMessage("gcgtm.newmetadata");
	public static final String NEW_DICTIONARY = mm.getMessage("gcgtm.newdictionary");
	public static final String NEW_VISIBILITY = mm.getMessage("gcgtm.newvisibility");

	public static final String TITLE_NAME = mm.getMessage("gcgtm.name");
	public static final String TITLE_TABLE = mm.getMessage("gcgtm.table");
	public static final String TITLE_TABLE_NAME = mm.getMessage("gcgtm.tablename");
	public static final String TITLE_FIELD_NAME = mm.getMessage("gcgtm.fieldname");
	public static final String TITLE_FIELD_TITLE = mm.getMessage("gcgtm.fieldtitle");
	public static final String TITLE_DIM = mm.getMessage("gcgtm.dim");
	public static final String TITLE_DIM_ITEM = mm.getMessage("gcgtm.dimitem");
	public static final String TITLE_TABLE_ITEM = mm.getMessage("gcgtm.tableitem");
	public static final String TITLE_CLASS_ITEM = mm.getMessage("gcgtm.classitem");
	public static final String TITLE_TABLE_VISIBLE = mm.getMessage("gcgtm.tablevisible");
	public static final String TITLE_INVISIBLE_FIELD = mm.getMessage("gcgtm.invisiblefield");

	/** Display names of the aggregation modes. */
	public static final String AGGR_NONE = mm.getMessage("gcgtm.aggrnone");
	public static final String AGGR_SUM = mm.getMessage("gcgtm.aggrsum");
	public static final String AGGR_COUNT = mm.getMessage("gcgtm.aggrcount");
	public static final String AGGR_MAX = mm.getMessage("gcgtm.aggrmax");
	public static final String AGGR_MIN = mm.getMessage("gcgtm.aggrmin");
	public static final String AGGR_AVG = mm.getMessage("gcgtm.aggravg");

	/** Display names of the positions (left, middle, right). */
	public static final String PS_LEFT = mm.getMessage("gcgtm.psleft");
	public static final String PS_MIDDLE = mm.getMessage("gcgtm.psmiddle");
	public static final String PS_RIGHT = mm.getMessage("gcgtm.psright");
}
