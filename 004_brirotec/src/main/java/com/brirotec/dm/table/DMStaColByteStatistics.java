/*
 * Computes byte-column statistics across the passes driven by DMStaColStatistics.statistics. The
 * first pass tracks max, min and a long sum, and collects every value, nulls included.
 * statisticsFirst then sets max, min, the average and the three sorted-position values. An
 * optional second pass sums squared and cubed deviations from that average for statisticsSecond.
 */
package com.brirotec.dm.table;

import com.brirotec.dm.Sequence;

//byte field data analysis
public class DMStaColByteStatistics extends DMStaColStatistics {
	Sequence colData = new Sequence();
	/**
	 * Starting at the opposite extremes lets the first non-null value replace both; if every value
	 * is null they are reported unchanged.
	 */
	byte max = Byte.MIN_VALUE, min = Byte.MAX_VALUE;
	long total;
	double avg;
	double sdTotal, skTotal;

	public DMStaColByteStatistics(DMStaColumn c) {
		super(c);
	}

	protected void initValue() {
		super.initValue();
		colData.clear();
		max = Byte.MIN_VALUE;
		min = Byte.MAX_VALUE;
		total = 0;
		sdTotal = 0;
		skTotal = 0;
	}

	protected void statisticsMaxMinAvg(Object obj) {
		if (obj == null) return;

		Byte data = (Byte) obj;
		if (data.byteValue() > max) {
			max = data.byteValue();
		}
		if (data.byteValue() < min) {
			min = data.byteValue();
		}
		total += data.byteValue();
	}

	protected void statisticsPoint(Object obj) {
			colData.add(obj);
	}

	protected void statisticsSdSk(Object obj) {
		if (obj == null) return;

		Byte data = (Byte) obj;
		sdTotal += (data.byteValue() - avg) * (data.byteValue() - avg);
		skTotal += Math.pow(data.byteValue() - avg, 3);
	}

	protected void statisticsFirst() {
		value.max = new Byte(max);
		value.min = new Byte(min);
		// recordCount includes null rows, so the values 2 and 4 plus one null give 6 / 3 = 2.0.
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
		value.sk = skTotal / Math.pow(value.sd, 3) / (recordCount - 1);
	}
}
