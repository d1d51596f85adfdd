/*
 * Plain holder of a column's statistics: importance, missing values, min, max, average, distinct
 * count and list, quartiles, spread and skewness.
 */
package com.brirotec.dm.table;

import java.util.ArrayList;

/** Results of a column analysis (DMStaColStatistics). */
public class DMStaColValue {
	public double imp; // importance
	public double miss; // missing values
	public Object min, max, avg;
	public int card; // distinct values
	public ArrayList<Object> cardValues = new ArrayList<Object>();
	public Object lwquar, median, upquar; // quartiles
	public double sd, sk; // standard deviation, skewness
}
