package com.brirotec.cellset.datasheet;

/**
 * Readies a sheet engine, once its normal cells and their properties are calculated, for the special
 * and page phases.
 */
class PhaseReadiness {
	static void perfect(SheetEngine engine) {
		engine.setSpecialReady(true);
		engine.setPageReady(true);
	}
}
