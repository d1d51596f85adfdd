package org.alvorix.reflect;

/**
 * Stand-in for the spreadsheet host's add-in base class. The host loads an add-in and calls its public
 * methods as sheet functions; RalbetixXll uses no member of the base, so this stand-in has none.
 */
public class ReflectAddin {
}
