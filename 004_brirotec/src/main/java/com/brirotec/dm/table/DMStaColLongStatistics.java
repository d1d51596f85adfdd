/*
 * Computes long-column statistics. The first pass tracks max, min and a long sum, and collects
 * every value. statisticsFirst sets the average and the three sorted-position values. The optional
 * second pass sums squared and cubed deviations for standard deviation and skewness.
 */
package com.brirotec.dm.table;

import com.brirotec.dm.Sequence;

// long field data analysis
public class DMStaColLongStatistics extends DMStaColStatistics {
	Sequence colData = new Sequence();
	long max = Long.MIN_VALUE, min = Long.MAX_VALUE;
	long total;
	double avg;
	double sdTotal, skTotal;

	public DMStaColLongStatistics(DMStaColumn c) {
		super(c);
	}

	protected void initValue() {
		super.initValue();
		colData.clear();
		max = Long.MIN_VALUE;
		min = Long.MAX_VALUE;
		total = 0;
		sdTotal = 0;
		skTotal = 0;
	}

	protected void statisticsMaxMinAvg(Object obj) {
		if (obj == null) return;

		Long data = (Long) obj;
		if (data > max) {
			max = data;
		}
		if (data < min) {
			min = data;
		}

		total += data;
	}

	protected void statisticsPoint(Object obj) {
			colData.add(obj);
	}

	protected void statisticsSdSk(Object obj) {
		if (obj == null) return;

		Long data = (Long) obj;
		sdTotal += (data.longValue() - avg) * (data.longValue() - avg);
		skTotal += Math.pow(data.longValue() - avg, 3);
	}

	protected void statisticsFirst() {
		value.max = new Long(max);
		value.min = new Long(min);
		// The sum is cast to double before dividing, so 5 over 2 records gives 2.5 rather than 2.
		avg = (double)total / recordCount;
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
		// For the values 1, 2 and 3, avg is 2 and sdTotal is 2, so sd = sqrt(2/2) = 1; skTotal is
		// 0, so sk is 0.
		value.sk = skTotal / Math.pow(value.sd, 3) / (recordCount - 1);
	}
}
