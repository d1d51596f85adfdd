/*
 * Holds recorded grid actions as an ordinary list, kept in the session.
 */
package com.brirotec.web.view.escalc;

import java.util.ArrayList;

/** The grid actions recorded in a session (attribute "recordActions") while "recording" is "1". */
public class RecordActions extends ArrayList<GexAction> {
	private static final long serialVersionUID = 1L;
}
