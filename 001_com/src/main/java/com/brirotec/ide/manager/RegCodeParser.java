/*
 * parse fills every field from the parsed sequence; before a successful parse the getters give
 * null or zero, and getExpirateDate formats the base day.
 */
package com.brirotec.ide.manager;

import com.brirotec.common.DateFormatFactory;
import com.brirotec.dm.Sequence;

import java.util.Date;

/**
 * A 25-character registration code, read by Sequence.parseRegCode into (edition, serial no., expiry
 * in days from 2010-01-01, fps, parallel count, product), the field order of reg.RegCode.
 */
public class RegCodeParser {
	private String regCode;
	private byte editionId, parallel, productId;
	private int serialNo;
	private short expiration, fps;

	/** A code that does not parse throws, and this parser keeps its previous fields. */
	public void parse(String code) {
		Sequence seq = Sequence.parseRegCode(code);
		// Each entry is cast to Number and narrowed to its field's width, so a larger value wraps.
		editionId = ((Number) seq.get(1)).byteValue();
		serialNo = ((Number) seq.get(2)).intValue();
		expiration = ((Number) seq.get(3)).shortValue();
		fps = ((Number) seq.get(4)).shortValue();
		parallel = ((Number) seq.get(5)).byteValue();
		productId = ((Number) seq.get(6)).byteValue();
		regCode = code;
	}

	public String getRegCode() {
		return regCode;
	}

	public byte getProductId() {
		return productId;
	}

	public byte getEditionId() {
		return editionId;
	}

	public int getSerialNo() {
		return serialNo;
	}

	public short getFps() {
		return fps;
	}

	public int getParallel() {
		return parallel;
	}

	public String getExpirateDate() {
		// The short is widened to long before multiplying, so the milliseconds cannot overflow an
		// int; e.g. expiration 365 adds 365 × 86,400,000 = 31,536,000,000 ms to the base.
		return DateFormatFactory.get().getDateFormat().format(new Date(1262275200000L + expiration * 86400000L));
	}
}
