/*
 * Computes float-column statistics. The first pass tracks max and min, adds each value exactly
 * into a BigDecimal and collects every value. statisticsFirst derives a 6-decimal truncated
 * average and the three sorted-position values. The optional second pass sums squared and cubed
 * deviations in double arithmetic for statisticsSecond.
 */
package com.brirotec.dm.table;

import com.brirotec.dm.Sequence;

import java.math.BigDecimal;

//Analysis of float field data
public class DMStaColFloatStatistics extends DMStaColStatistics {
	Sequence colData = new Sequence();
	/**
	 * max starts at -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive float, not
	 * the most negative one.
	 */
	float max = -Float.MAX_VALUE, min = Float.MAX_VALUE;
	BigDecimal total = new BigDecimal(0);
	double avg;
	double sdTotal, skTotal;

	public DMStaColFloatStatistics(DMStaColumn c) {
		super(c);
	}

	protected void initValue() {
		super.initValue();
		colData.clear();
		max = -Float.MAX_VALUE;
		min = Float.MAX_VALUE;
		total = new BigDecimal(0);
		sdTotal = 0;
		skTotal = 0;
	}

	protected void statisticsMaxMinAvg(Object obj) {
		if (obj == null) return;

		Float data = (Float) obj;
		if (data.floatValue() > max) {
			max = data.floatValue();
		}
		if (data.floatValue() < min) {
			min = data.floatValue();
		}
		total = total.add(new BigDecimal(data.floatValue()));
	}

	protected void statisticsPoint(Object obj) {
			colData.add(obj);
	}

	protected void statisticsSdSk(Object obj) {
		if (obj == null) return;

		Float data = (Float) obj;
	    // The float is widened to double here because avg is a double, so deviations are not
	    // rounded to float precision.
	    sdTotal += (data.floatValue() - avg) * (data.floatValue() - avg);
		skTotal += Math.pow(data.floatValue() - avg, 3);
	}

	protected void statisticsFirst() {
		value.max = new Float(max);
		value.min = new Float(min);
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
