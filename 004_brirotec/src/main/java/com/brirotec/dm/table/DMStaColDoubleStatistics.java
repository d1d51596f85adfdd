/*
 * Computes double-column statistics. The first pass tracks max and min, sums values exactly in a
 * BigDecimal and collects every value. statisticsFirst derives the average and the three
 * sorted-position values. The optional second pass accumulates squared and cubed deviations for
 * standard deviation and skewness.
 */
package com.brirotec.dm.table;

import com.brirotec.dm.Sequence;

import java.math.BigDecimal;

// double field data analysis
public class DMStaColDoubleStatistics extends DMStaColStatistics {
	Sequence colData = new Sequence();
	/**
	 * max starts at -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive double,
	 * not the most negative one.
	 */
	double max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
	BigDecimal total = new BigDecimal(0);
	double avg;
	double sdTotal, skTotal;

	public DMStaColDoubleStatistics(DMStaColumn c) {
		super(c);
	}

	protected void initValue() {
		super.initValue();
		colData.clear();
		max = -Double.MAX_VALUE;
		min = Double.MAX_VALUE;
		total = new BigDecimal(0);
		sdTotal = 0;
		skTotal = 0;
	}

	protected void statisticsMaxMinAvg(Object obj) {
		if (obj == null) return;

		Double data = (Double) obj;
		if (data > max) {
			max = data.doubleValue();
		}
		if (data < min) {
			min = data.doubleValue();
		}
		Double d = data;
		total = total.add(new BigDecimal(d.doubleValue()));
	}

	protected void statisticsPoint(Object obj) {
			colData.add(obj);
	}

	protected void statisticsSdSk(Object obj) {
		if (obj == null) return;

		Double data = (Double) obj;
		sdTotal += (data.doubleValue() - avg) * (data.doubleValue() - avg);
		skTotal += Math.pow(data.doubleValue() - avg, 3);
	}

	protected void statisticsFirst() {
		value.max = new Double(max);
		value.min = new Double(min);
		// The average is cut to 6 decimals, so a total of 10 over 3 records gives 3.333333; zero
		// records makes the division throw ArithmeticException.
		total = total.divide(new BigDecimal(recordCount), 6, BigDecimal.ROUND_DOWN);
		avg = total.doubleValue();
		value.avg = new Double(avg);

		colData.sort("o");
		if (colData.length() != 0){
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
