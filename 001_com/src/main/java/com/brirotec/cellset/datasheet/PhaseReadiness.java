package com.brirotec.cellset.datasheet;

/**
 * Readies a sheet engine, once its normal cells and their properties are calculated, for the special
 * and page phases, whose package-level ready setters nothing else calls.
 */
class PhaseReadiness {
	static void perfect(SheetEngine engine) {
		engine.setSpecialReady(true);
		engine.setPageReady(true);
	}
}
