/*
 * An XML parser hook that ignores both identifiers. Each call builds a fresh empty reader, because
 * a reader can be read only once.
 */
package com.brirotec.ide.dfx.query.webutil;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** Resolves every external entity (and DTD) to empty text, so parsing never reads files or the network. */
public class NoOpEntityResolver implements EntityResolver {
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
}
