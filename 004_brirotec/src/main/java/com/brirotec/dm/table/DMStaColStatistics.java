package com.brirotec.dm.table;

import java.io.IOException;
import java.math.BigDecimal;

//Field data analysis base class
public class DMStaColStatistics {
	protected DMStaColumn column; // Column to be analyzed
	protected DMStaColValue value = new DMStaColValue(); // Various results for analysis
	protected int  recordCount = 0; // Number of records as N
	protected BigDecimal total = new BigDecimal(0); // Field sum
	protected int missCount = 0; // Missing values
	protected double sdTempCount = 0; // Standard deviation temporary value
	protected double skTempCount = 0; // Skewness temporary value

	public DMStaColStatistics(DMStaColumn c) // column to be analyzed
	{
		column = c;
		recordCount = c.getRecordCount();
	}

	/**
	 * Two passes. The first gathers missing count, extremes, cardinality and values for quartiles,
	 * then statisticsFirst fixes avg, which the second pass needs. ignoreMark bits skip steps: 1
	 * importance, 4 cardinality, 0x40 quartiles, 0x200 deviation and skewness. Missing count and
	 * extremes always run.
	 */
	public DMStaColValue statistics(int traTimes, int ignoreMark) throws IOException,Exception
	{
		initValue();
		DMDataColReader reader = new DMDataColReader(column); // Column Reader
		for (int i=0; i<recordCount; i++)
		  {
			Object obj = reader.next();

			if ((ignoreMark & 1) == 0)
			{
				statisticsImp(obj); // 1. Important coefficient
			}
			statisticsMiss(obj); // 2. Missing value ratio
			statisticsMaxMinAvg(obj); // 3.Maximum minimum value 4. Minimum value 5. Average
			if ((ignoreMark & 4) == 0)
			{
				statisticsCard(obj); // 6. Degree of sparsity
			}

			if ((ignoreMark & 0x40) == 0)
			{
				statisticsPoint(obj); // 7/8/9 quartile
			}

		}
		statisticsFirst();

		// With fewer than two passes the column's read lock is released here, and sd and sk keep
		// the 0 set by initValue.
		if (traTimes < 2 || traTimes == 0)
			column.unlockRead(); // No second pass needed
		else
		{
			// A new reader is opened so the second pass reads the column again.
			reader = new DMDataColReader(column);
			for (int i=0; i<column.getRecordCount(); i++)
			{
				Object obj = reader.next();
				if ((ignoreMark & 0x200) == 0)
				{
					statisticsSdSk(obj); // 10. Standard deviation 11. Skewness								
				}
			}
			statisticsSecond();
		}
		
		return value;
	}

	/**
	 * Runs at the start of every call so results do not pile up across calls. Subclasses extend it
	 * to clear their stored values.
	 */
	protected void initValue() // Set initial values without parameters
	{
		value.imp = 0;
		value.miss = 0;
		value.min = 0;
		value.max = 0;
		value.avg = 0;
		value.card = 0;
		value.cardValues.clear();
		value.lwquar = 0;
		value.median = 0;
		value.upquar = 0;
		value.sd = 0;
		value.sk = 0;

		total = new BigDecimal(0);
		missCount = 0;
		sdTempCount = 0;
		skTempCount = 0;
	}

	protected void statisticsImp(Object obj) { // Used for statistics of important coefficients
	}

	protected void statisticsMiss(Object obj) // Used for counting missing values
	{
		if (obj == null) missCount++;
		value.miss = missCount;
	}

	/**
	 * Counts distinct non-null values by equals. The linear scan makes each record cost grow with
	 * the number of distinct values seen.
	 */
	protected void statisticsCard(Object obj) // Used for statistics degree
	{
		int i;
		if (obj == null) return;

		for (i=0; i<value.cardValues.size(); i++)
		{
			if (value.cardValues.get(i).equals(obj)) return;
		}

		value.cardValues.add(obj);
		value.card++;
	}

	protected void statisticsMaxMinAvg(Object obj) // Used for statistics of maximum minimum value and mean
	{
	}

	protected void statisticsPoint(Object obj) // Used for statistics of quarters
	{
	}

	protected void statisticsSdSk(Object obj) // Used for statistics of standard deviation and skewness
	{
	}

	protected void statisticsFirst() { // Called after the first pass
	}

	protected void statisticsSecond() { // Called after the second pass
	}

}
