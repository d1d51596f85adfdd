/*
 * Exercises licence handling with nothing licensed: a panel loaded from a licence file keeps its
 * fields empty, License.read rejects full licence XML and a bare Config with different messages,
 * the code parser and StringSign.validate reject their inputs, and every signing or writing call
 * throws RQException. The static block runs when the class is initialized, before any test method,
 * so the headless setting is in place when the panel is built. The last test reads the project's
 * update/productInfo.txt, so its expected values follow that file.
 */
package com.brirotec.ide.manager;

import static org.junit.Assert.*;

import com.brirotec.common.RQException;
import com.brirotec.ide.reg.RegCode;
import com.brirotec.util.DfxSigner;
import com.brirotec.util.StringSign;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/** Licence viewer, registration code, product file and signing: nothing is licensed, every key maker refuses. */
public class LicenceTest {
	static {
		System.setProperty("java.awt.headless", "true"); // refusals are logged, not shown in a modal box
	}

	/**
	 * Well-formed licence XML with every License child present; the tests expect the panel and
	 * License.read to refuse it all the same.
	 */
	static final String LIC = "<Config><License><product>1</product><productName>\"X\"</productName><serialNo>5001</serialNo>"
			+ "<type>3</type><expiration>0</expiration><serviceExpiration>0</serviceExpiration><stamp/><fps>32767</fps><cpu>8</cpu>"
			+ "<IPRange/><host/><vendor/><vendorURL/><vendorTel/><vendorLogo/><copyright/><ISV/><user>\"U\"</user><projectName/>"
			+ "<signature>\"AAAA\"</signature></License></Config>";

	@Test
	public void viewerShowsNoLicenceAndRefusesAFile() throws Exception {
		RegPanel p = new RegPanel(null, (byte) 1);
		assertEquals("", p.khmcField.getText());
		File f = File.createTempFile("lic", ".xml");
		Files.write(f.toPath(), LIC.getBytes("UTF-8"));
		// The panel is expected to take nothing from the file: fps stays 0 although the XML holds
		// 32767.
		p.setFileName(f.getPath());
		assertTrue(p.okBtn.isVisible());
		assertEquals("", p.khmcField.getText());
		assertEquals(0, p.fps);
		try {
			new License().read(new ByteArrayInputStream(LIC.getBytes("UTF-8")));
			fail();
		} catch (RQException e) {
			assertEquals("invalid license", e.getMessage());
		}
		try {
			new License().read(new ByteArrayInputStream("<Config/>".getBytes()));
			fail();
		} catch (Exception e) {
			assertEquals("invalid license file", e.getMessage());
		}
		assertEquals(1, PVersion.getProductVersions((byte) 3, 2).size());
	}

	@Test
	public void codesAndSignaturesAreRejected() throws Exception {
		RegCodeParser rcp = new RegCodeParser();
		try {
			// A code in the 5-5-5-7 group layout still fails to parse, and the failed parse leaves
			// no RegCode behind.
			rcp.parse("ABCDE-FGHIJ-KLMNO-PQRSTUV");
			fail();
		} catch (RQException e) {
			assertNull(rcp.getRegCode());
		}
		assertFalse(StringSign.validate("AAAAA-AAAAA-AAAAA-AAAAAAAuser"));
	}

	@Test
	public void keyMakersRefuse() throws Exception {
		// The temp file starts empty, so a length of 0 after the call shows that DfxSigner.sign
		// threw without writing to it.
		File dfx = File.createTempFile("sig", ".dfx");
		assertThrows(RQException.class, () -> new RegCode().toCode());
		assertThrows(RQException.class, () -> StringSign.sign("1|1.0"));
		assertThrows(RQException.class, () -> new License().write(new ByteArrayOutputStream()));
		assertThrows(RQException.class, () -> DfxSigner.sign(dfx.getPath()));
		assertEquals(0, dfx.length());
	}

	@Test
	public void productInfoReadsTheShippedFile() throws Exception {
		// ProductInfo looks for update/productInfo.txt under start.home, so the shipped file is
		// copied there first; REPLACE_EXISTING lets a rerun overwrite the earlier copy, and with
		// start.home unset the target is the relative update folder, the same file as the source,
		// which Files.copy leaves as it is.
		File upd = new File(System.getProperty("start.home"), "update");
		upd.mkdirs();
		Files.copy(Paths.get("update/productInfo.txt"), new File(upd, "productInfo.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
		assertEquals(2, ProductInfo.getPartId());
		assertEquals("1.0", ProductInfo.getVersion());
		assertEquals("Copyright Brirotec", ProductInfo.getRight());
		assertEquals("", ProductInfo.getPolicyUrl());
		assertEquals(ProductInfo.getEditionByCode((byte) 2, (byte) 0), RegCodeInfo.getEdition());
	}
}
