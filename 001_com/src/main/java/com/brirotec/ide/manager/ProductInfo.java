/*
 * Holds product settings that are read once when the class loads, from update/productInfo.txt
 * under the start.home directory. It also holds the tables that map product ids and edition codes
 * to localized names and fill combo boxes. When the file is absent, partId stays 0 and every URL
 * is null. In that case getName returns "" and getEditionByCode reports edition.notreg. A read
 * failure is shown to the user and assigns no field, because the fields are copied only after read
 * returns.
 */
package com.brirotec.ide.manager;

import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.resources.ManageMsg;

import java.io.File;
import java.util.Vector;

/**
 * 产品信息类
 * 
 */
public class ProductInfo {
	/**
	 * 0 unless the product file was read; the registration dialog compares parsed product ids
	 * against this value.
	 */
	private static byte partId; // 产品
	private static String version; // 版本
	private static String userInfoUrl;
	private static String uuidUrl;
	private static String right;
	private static String forumUrl;
	private static String buyUrl;
	private static String policyUrl;

	static {
		//获取程序根目录
		String installPath = System.getProperty("start.home");
		// Backslashes become forward slashes so the "/update" path join works on Windows paths.
		installPath = StringUtils.replace(installPath, "\\", "/");
		String updatePath = installPath + "/update";
		try {
			ProductReader pr = new ProductReader();
			File f = new File(updatePath + "/productInfo.txt");
			// A missing file is not an error; the fields keep their Java defaults.
			if (f.exists()) {
				pr.read(updatePath + "/productInfo.txt");
				partId = pr.partId;
				version = pr.ver;
				userInfoUrl = pr.url;
				uuidUrl = pr.uuidUrl;
				right = pr.right;
				forumUrl = pr.forumUrl;
				buyUrl = pr.buyUrl;
				policyUrl = pr.policyUrl;
			}
		} catch (Throwable t) {
			// The Throwable is caught so class initialization still finishes and later calls see
			// the default values.
			t.printStackTrace();
			GM.showException(t, false);
		}
	}

	/**
	 * 获取当前产品编号
	 * @return
	 */
	public static byte getPartId() {
		return partId;
	}

	/**
	 * 获取当前产品名称
	 * @return
	 */
	public static String getName() {
		return getNameById(partId);
	}

	public static String getVersion() {
		return version;
	}

	public static String getUserInfoUrl() {
		return userInfoUrl;
	}
	
	public static String getUuidUrl() {
		return uuidUrl;
	}
	
	public static String getRight() {
		return right;
	}

	public static String getForumUrl() {
		return forumUrl;
	}
	
	public static String getBuyUrl() {
		return buyUrl;
	}
	
	public static String getPolicyUrl() {
		return policyUrl;
	}
	
	/**
	 * 根据ID获取产品名称
	 * @param id
	 * @return
	 */
	public static String getNameById(byte id) {
		// Only ids 1, 2 and 4 have names; any other id, including the default 0, gives "".
		switch (id) {
			case 1:
				return ManageMsg.get().getMessage("product.ralbetix");
			case 2:
				return ManageMsg.get().getMessage("product.escalc");
			case 4:
				return "DataLogic";
			default:
				return "";
		}
	}
	
	/**
	 * 获取授权产品名称列表
	 * @return
	 */
	public static JComboBoxEx getProductBox() {
		// Values are the ids 1, 2 and 4 in that order, with their names as display text at
		// matching positions.
		JComboBoxEx box = new JComboBoxEx();
		Vector code = new Vector();
		Vector disp = new Vector();
		code.add(new Byte((byte) 1));
		code.add(new Byte((byte) 2));
		code.add(new Byte((byte) 4));
		disp.add(getNameById((byte) 1));
		disp.add(getNameById((byte) 2));
		disp.add(getNameById((byte) 4));
		box.x_setData(code, disp);
		return box;
	}

	/**
	 * 根据编号获取产品版名称
	 * @param code
	 * @return
	 */
	public static String getEditionByCode(byte code) {
		// Looks up the edition within the installed product's part id.
		return getEditionByCode(getPartId(), code);
	}

	/**
	 * 根据编号获取产品版名称
	 * @param productId 产品ID
	 * @param code 编号
	 * @return 版本名称
	 */
	public static String getEditionByCode(byte productId, byte code) {
		// Unknown codes fall back per product: free for products 1 and 2, trial for 4. An unknown
		// product always gives notreg; e.g. (4, 7) gives trial and (3, 0) gives notreg.
		if (productId == 1) {
			switch (code) {
			case 0:
				return ManageMsg.get().getMessage("edition.free");
			case 1:
				return ManageMsg.get().getMessage("edition.distribution");
			case 2:
				return ManageMsg.get().getMessage("edition.developer");
			case 3:
				return ManageMsg.get().getMessage("edition.report");
			case 4:
				return ManageMsg.get().getMessage("edition.server");
			default:
				return ManageMsg.get().getMessage("edition.free");
			}
		} else if (productId == 2) {
			switch (code) {
			case 0:
				return ManageMsg.get().getMessage("edition.free");
			case 1:
				return ManageMsg.get().getMessage("edition.standard");
			default:
				return ManageMsg.get().getMessage("edition.free");
			}
		} else if (productId == 4) {
			switch (code) {
			case 0:
				return ManageMsg.get().getMessage("edition.prof");
			case 1:
				return ManageMsg.get().getMessage("edition.enterprise");
            case 2:
                return ManageMsg.get().getMessage("edition.trial");
			default:
				return ManageMsg.get().getMessage("edition.trial");
			}
		} else {
			return ManageMsg.get().getMessage("edition.notreg");
		}
	}

	/*
	 * 设置授权版本
	 */
	public static void setEditionBox(JComboBoxEx box, byte productId) {
		Vector code = new Vector();
		Vector disp = new Vector();
		byte[] b;
		// Codes 0 to 4 apply to product 1 and to any unlisted id. Product 2 gets 0 and 1, and
		// product 4 gets 0 to 2. With an unlisted id, every entry shows edition.notreg.
		b = new byte[] { 0, 1, 2, 3, 4 };
		if (productId == 2) {
			b = new byte[] { 0, 1 };
		} 
		if (productId == 4) {
			b = new byte[] { 0, 1, 2 };
		}
		for (int i = 0; i < b.length; i++) {
			code.add(new Byte(b[i]));
			disp.add(getEditionByCode(productId, b[i]));
		}
		box.x_setData(code, disp);
	}
}
