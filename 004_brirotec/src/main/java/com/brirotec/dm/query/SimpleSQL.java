/*
 * Runs a DQL query through a SimpleUnion over a token range, either a whole tokenized string or a
 * given start index and exclusive end index. execute passes any parameters, runs the union, then
 * appends a column-renaming projection. getDataStruct stays null until execute or query has run.
 */
package com.brirotec.dm.query;

import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.op.New;
import com.brirotec.expression.Expression;

import java.util.List;
import java.util.Map;

public class SimpleSQL {
	private Token[] tokens;
	private SimpleUnion union;
	private List<Object> paramValues;
	private DataStruct dataStruct;
	private int start;
	private int next;
	private Context ctx;
	
	public SimpleSQL(String dql, List<Object> paramValues) {
		this(dql, paramValues, new Context());
	}
	
	public SimpleSQL(Token[] dqlTokens, int start, int next, List<Object> paramValues) {
		this(dqlTokens, start, next, paramValues, new Context());
	}
	
	public SimpleSQL(String dql, List<Object> paramValues, Context ctx) {
		this.tokens = Tokenizer.parse(dql);
		this.paramValues = paramValues;
		this.start = 0;
		this.next = tokens.length;
		this.ctx = ctx;
		this.union = new SimpleUnion(ctx);
	}
	
	public SimpleSQL(Token[] dqlTokens, int start, int next, List<Object> paramValues, Context ctx) {
		this.tokens = dqlTokens;
		this.paramValues = paramValues;
		this.start = start;
		this.next = next;
		this.ctx = ctx;
		this.union = new SimpleUnion(ctx);
	}
	
	public ICursor execute() {
		if(paramValues != null && !paramValues.isEmpty()) {
			union.setDQLParameters(paramValues);
		}
		
		ICursor icur = union.query(tokens, start, next);
		this.dataStruct = union.getDataStruct();
		String[] fieldNames = new String[dataStruct.getFieldCount()];
		Expression[] fieldExps = new Expression[dataStruct.getFieldCount()];
		int index = 0;
		if(dataStruct.getFieldNames() != null) {
			for(String fieldName : dataStruct.getFieldNames()) {
				// A name wrapped in double quotes with no quote inside is unquoted: "\"Total\""
				// becomes Total, while "\"a\"b\"" keeps its quotes.
				if(fieldName.startsWith("\"") && fieldName.endsWith("\"") && fieldName.substring(1, fieldName.length() - 1).indexOf("\"") == -1) {
					fieldName = fieldName.substring(1, fieldName.length() - 1);
				}
				
				fieldNames[index++] = fieldName;
				// index is already incremented, so the first field maps to expression #1, the
				// second to #2, giving 1-based positional column references.
				fieldExps[index - 1] = new Expression("#" + index);
			}
		}
		
		if(icur != null) {
			icur.addOperation(new New(fieldExps, fieldNames, null), ctx);
		}
		
		// Replaced after the projection so getDataStruct reports the unquoted names, even when the
		// cursor is null and no projection was added.
		this.dataStruct = new DataStruct(fieldNames);
		return icur;
	}
	
	/**
	 * Same as execute but without the renaming projection, so dataStruct keeps the union's own
	 * field names.
	 */
	protected ICursor query() {
		if(paramValues != null && !paramValues.isEmpty()) {
			union.setDQLParameters(paramValues);
		}
		ICursor icur = union.query(tokens, start, next);
		this.dataStruct = union.getDataStruct();
				
		return icur;
	}
	
	public DataStruct getDataStruct() {
		return dataStruct;
	}

	public void setWithTableMap(Map<String, Object> tableMap) {
		union.setWithTableMap(tableMap);
	}
}
