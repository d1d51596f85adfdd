package com.brirotec.common;

import static org.junit.Assert.*;

import org.junit.Test;

import com.brirotec.resources.EngineMessage;
import com.brirotec.resources.ReportMessage;

public class MessageManagerTest {
	@Test
	public void looksUpAndFills() {
		assertEquals("Cell B2: ", EngineMessage.get().getMessage("error.cell", "B2"));
		assertEquals("Type error in Indent: Float expected. ", ReportMessage.get().getMessage("cell.expTypeError",
				ReportMessage.get().getMessage("cell.indent"), ReportMessage.get().getMessage("DataType.Float")));
		assertEquals("no.such.key", EngineMessage.get().getMessage("no.such.key"));
	}
}
