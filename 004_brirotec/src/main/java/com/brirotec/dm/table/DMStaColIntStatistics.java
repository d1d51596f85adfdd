/*
 * Computes int-column statistics. The first pass tracks max, min and a long sum, and collects
 * every value. statisticsFirst sets the average and picks three positions from the sorted values.
 * The optional second pass sums squared and cubed deviations that statisticsSecond turns into
 * standard deviation and skewness.
 */
package com.brirotec.dm.table;

import com.brirotec.dm.Sequence;

//int field data analysis
public class DMStaColIntStatistics extends DMStaColStatistics {
	Sequence colData = new Sequence();
	int max = Integer.MIN_VALUE, min = Integer.MAX_VALUE;
	/**
	 * The sum is held in a long so that adding many int values does not wrap at the int range.
	 */
	long total;
	double avg;
	double sdTotal, skTotal;

	public DMStaColIntStatistics(DMStaColumn c) {
		super(c);
	}

	protected void initValue() {
		super.initValue();
		colData.clear();
		max = Integer.MIN_VALUE;
		min = Integer.MAX_VALUE;
		total = 0;
		sdTotal = 0;
		skTotal = 0;
	}

	protected void statisticsMaxMinAvg(Object obj) {
		if (obj == null) return;

		Integer data = (Integer) obj;
		if (data.intValue() > max) {
			max = data.intValue();
		}
		if (data.intValue() < min) {
			min = data.intValue();
		}
		total += data.intValue();
	}

	protected void statisticsPoint(Object obj) {
			colData.add(obj);
	}

	protected void statisticsSdSk(Object obj) {
		if (obj == null) return;

		Integer data = (Integer) obj;
		sdTotal += (data.intValue() - avg) * (data.intValue() - avg);
		skTotal += Math.pow(data.intValue() - avg, 3);
	}

	protected void statisticsFirst() {
		value.max = new Integer(max);
		value.min = new Integer(min);
		avg = (double)total / recordCount;
		value.avg = new Double(avg);

		colData.sort("o");
		if (colData.length() != 0){
		// For 10 records the positions are 10/4 = 2, 10/2 = 5 and 30/4 = 7 in the sorted sequence.
		value.upquar = colData.get(recordCount/4);
		value.median = colData.get(recordCount/2);
		value.lwquar = colData.get(recordCount*3/4);
	}
	}

	protected void statisticsSecond() {
		value.sd = Math.sqrt(sdTotal / (recordCount - 1));
		value.sk = skTotal / Math.pow(value.sd, 3) / (recordCount - 1);
	}
}
