/*
 * Asks the user for a license file through a license wizard dialog, checks it and records its path
 * in an XML config file. start drives the flow: it builds the dialog with an icon from
 * getLogoImage and exits the JVM on cancel or close. It then has the user pick an xml file and
 * runs Sequence.readLicense and checkAppLicense with product code 3. Finally it calls GM.loadStamp
 * and, only when a file was picked, setExparition to write the path into the config. writeConfig
 * is not called from start and saves GV.config on its own.
 */
package com.brirotec.ide.dfx.query.webutil.starter;

import com.brirotec.app.config.ConfigUtil;
import com.brirotec.common.Logger;
import com.brirotec.common.RQException;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Sequence;
import com.brirotec.ide.common.GC;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.dialog.DialogLicenseWizard;
import com.brirotec.ide.common.resources.IdeCommonMessage;
import com.brirotec.ide.common.resources.IdePrjxMessage;
import com.brirotec.ide.dfx.query.webutil.StarterLogger;
import com.brirotec.resources.AppMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 此工具类让用户选择许可文件，并将其路径写入配置文件中Report节点下的license
 */

public class FileChooserFrame {
	/**
	 * Runs start against a fixed install's config and root directory, then ends the JVM
	 * explicitly.
	 */
	public static void main(String[] args) {
		start("C:/Program Files/brirotec/report/web/webapps/demo/brirotecConfig.xml", "C:/Program Files/brirotec/report");
		System.exit(0);
	}

	/**
	 * 处理License
	 */
	public static void start(String configPath, String root) {
		File licFile = null;
		String title = "报表中心";
		// Product code 3 goes to the dialog, the logo lookup, license reading and stamp loading
		// alike; the icon requested is the small, current logo under root.
		DialogLicenseWizard lw = new DialogLicenseWizard((byte) 3,
				getLogoImage((byte) 3, true, false, root),
				IdeCommonMessage.get().getMessage("appframe.nolic", title), false);
		lw.setTitle(IdeCommonMessage.get().getMessage("appframe.note"));

		lw.setVisible(true);

		if (lw.getOption() == JOptionPane.CANCEL_OPTION || lw.getOption() == -1) { // 选择取消或点击关闭键关闭窗口
			System.exit(0);
		}

		String licPath = null;
		// Any other option, such as NO, leaves licPath and licFile null: readLicense then gets a
		// null path, and start returns right after loadStamp without touching the config.
		if (lw.getOption() == JOptionPane.YES_OPTION) {
			licFile = GM.dialogSelectFile("xml", false);
			if (licFile == null) {
				System.exit(0);
				return;
			}
			licPath = licFile.getAbsolutePath();
			Logger.info(licPath);
		} else {
			StarterLogger.log("选择的文件有误");
		}

		String s = null;
		// Failures from reading or checking the license are caught, so loadStamp and the config
		// write still run for an expired or invalid license.
		try {
			Sequence.readLicense((byte) 3, licPath); // 读取许可证
			checkAppLicense((byte) 3); // 根据许可证判断是否过期
		} catch (Exception x) {
			s = x.getMessage();
		}

		GM.loadStamp((byte) 3);
		if (licFile == null)
			return;

		try {
			setExparition(configPath, licPath);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Writes GV.config to a sibling .tmp file, deletes the target and renames the temp over it,
	 * removes any leftover temp in finally, then writes GV.config straight to the target once
	 * more. A null path becomes an empty string before GM.getAbsolutePath; an existing read-only
	 * target raises RQException before anything is written.
	 */
	public static boolean writeConfig(String configPath) throws Exception {
		if (configPath == null) {
			configPath = "";
		}
		String filename = GM.getAbsolutePath(configPath);
		File f = new File(filename);
		if (f.exists() && !f.canWrite()) {
			String msg = IdePrjxMessage.get().getMessage("public.readonly", f.getName());
			throw new RQException(msg);
		}

		String qtmpName = filename + ".tmp";
		File qtmpFile = new File(qtmpName);
		try {
			ConfigUtil.write(qtmpFile.getAbsolutePath(), GV.config);
			try {
				File filenameFile = new File(filename);
				filenameFile.delete();
				qtmpFile.renameTo(new File(filename));
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		} finally {
			qtmpFile = new File(qtmpName);
			if (qtmpFile != null && qtmpFile.exists() && qtmpFile.isFile()) {
				try {
					qtmpFile.delete();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}
		ConfigUtil.write(filename, GV.config);
		return true;
	}

	/**
	 * 判断许可是否过期，同时判断Host是否匹配
	 * 
	 * @throws Exception
	 */
	public static void checkAppLicense(byte product) throws Exception {
		// Only products 1 and 2 get an expiration check; any other code, including the 3 used by
		// start, goes straight to the host check.
		if (product == 1) {
			ConfigUtil.checkRalbetixExpiration();
		} else if (product == 2) {
			ConfigUtil.checkEscalcExpiration();
		}

		if (!StringUtils.checkHosts(Sequence.getHost(product))) {
			throw new RQException(AppMessage.get().getMessage("host.notvalid"));
		}
	}

	/**
	 * 获取Logo图标，先从root下的logo目录查找，找不到再从资源中获取
	 * 
	 * @param product
	 *            产品类别
	 * @param isSmall
	 *            是否取小图标
	 * @param isOld
	 *            是否取旧的Logo
	 * @param root
	 *            根目录
	 * @return
	 */
	public static ImageIcon getLogoImage(byte product, boolean isSmall, boolean isOld, String root) {
		// The name is the vendor logo from Sequence, else logo.png when it is missing or the call
		// fails, else GC.DEFAULT_LOGO_OLD when isOld is set; e.g. no vendor logo with isSmall
		// gives logo_ico.png and then root + "/logo/logo_ico.png".
		String logoFn = "logo";
		String logo;
		try {
			logo = Sequence.getVendorLogo(product);
		} catch (Throwable t) {
			logo = null;
		}
		boolean isThrowException = false;
		String packageName;
		if (StringUtils.isValidString(logo)) {
			packageName = logo;
			isThrowException = true;
		} else {
			packageName = "logo.png";
		}

		if(isOld) {
			packageName = GC.DEFAULT_LOGO_OLD;
		}
		if (isSmall) {
			// The name must contain a dot: otherwise lastIndexOf returns -1 and substring(0, -1)
			// throws.
			int dot = packageName.lastIndexOf(".");
			packageName = packageName.substring(0, dot) + "_ico." + packageName.substring(dot + 1);
		}
		// A leading slash serves as the separator, so "/img/a.png" becomes "logo/img/a.png"; the
		// name is lower-cased either way.
		if (packageName.startsWith("/")) {
			logoFn += packageName.toLowerCase();
		} else {
			logoFn += '/' + packageName.toLowerCase();
		}
		String logoPath = root + "/" + logoFn;
		System.out.println(logoPath);
		File logoFile = new File(logoPath);
		ImageIcon icon = null;
		if (logoFile.exists()) {
			icon = new ImageIcon(logoPath);
		} else {
			// Without a file under root, a small icon missing from GM's package falls back to GM's
			// large logo; with no vendor logo, a null current icon is retried through GM with
			// isOld set.
			if (isSmall) {
				InputStream in = GM.class.getResourceAsStream(logoFn);
				if (in == null) {
					return GM.getLogoImage(product, false, isOld);
				}
			}
			icon = GM.getImageIcon(logoFn, isThrowException);
			if (!StringUtils.isValidString(logo) && icon == null && !isOld) {
				return GM.getLogoImage(product, isSmall, true);
			}
		}
		return icon;
	}

	private static File setExparition(String configPath, String path) throws IOException, ParserConfigurationException,
			SAXException {
		File file = new File(configPath);
		InputStream in = new FileInputStream(file);
		byte[] bt = new byte[(int) file.length()];
		in.read(bt);
		ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bt);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 不解析外部实体
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document document = builder.parse(byteInputStream);
		FileOutputStream fs = null;
		try {
			// Only the first license element whose parent is named Report gets the path; with no
			// match the document is written back unchanged.
			NodeList reportMode = document.getElementsByTagName("license");
			for (int i = 0; i < reportMode.getLength(); i++) {
				Element netUnv = (Element) reportMode.item(i);
				if (!netUnv.getParentNode().getNodeName().equals("Report"))
					continue;
				netUnv.setTextContent(path);
				break;
			}
			try {
				// A default Transformer serializes the DOM over the same file, which is safe
				// because the parser read from an in-memory copy; transform errors are printed and
				// the file is still returned.
				Transformer saveTran = TransformerFactory.newInstance().newTransformer();
				fs = new FileOutputStream(file);
				saveTran.transform(new DOMSource(document), new StreamResult(fs));
				return file;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			in.close();
			byteInputStream.close();
			fs.close();
		}
		return file;
	}
}
