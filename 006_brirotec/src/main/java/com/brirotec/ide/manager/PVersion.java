/*
 * Loads the product editions from the licVersions.xml resource once, in the static initializer,
 * and answers lookups and combo-box contents from that map. Each child of the root is a product
 * keyed by its element name, and each of its children is an edition with name, fps and cpu
 * attributes. A name holding a comma yields two entries, language 1 before the comma and language
 * 2 after. Product ids 1, 2, 3 and 127 map to both message texts and map keys, and unknown ids
 * fall back to the ralbetix list.
 */
package com.brirotec.ide.manager;

import com.brirotec.common.ArgumentTokenizer;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.resources.ManageMsg;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class PVersion {
  /**
   * Filled only by readLicVersion during class initialisation and read afterwards. It stays empty
   * when the resource is missing.
   */
  private static HashMap<String,ArrayList<LicVersion>> vermaps = new HashMap<String,ArrayList<LicVersion>>();
  
  static{
    readLicVersion();
  }
 
  private static void readLicVersion(){
    InputStream is = null;
    try{
      is = PVersion.class.getResourceAsStream("/com/brirotec/common/licVersions.xml");
      if(is==null){
        return;
      }
      SAXBuilder saxReader = new SAXBuilder();
      Document doc = null;      
      doc = saxReader.build(is);
      Element root = doc.getRootElement();
      List list = root.getChildren();
      for(int i=0;i<list.size(); i++){
        Element product = (Element)list.get(i);
        ArrayList<LicVersion> vers = new ArrayList<LicVersion>();
        // The list is registered before its editions are parsed, so a parse error part way leaves
        // the product present with only the editions read so far.
        vermaps.put(product.getName(), vers);
        List list1 = product.getChildren();
        for(int j=0;j<list1.size(); j++){
          Element ver = (Element)list1.get(j);

          LicVersion lv = new LicVersion();
          String lvname = ver.getAttributeValue("name");
          short lvfps = getFps(ver.getAttributeValue("fps"));
          int lvcpu = Integer.parseInt(ver.getAttributeValue("cpu"));
          // Without a comma, one language-1 entry is made. With a comma, the same fps and cpu are
          // shared by a language-1 and a language-2 entry.
          if(lvname.indexOf(",")<0){
            lv.name = lvname;
            lv.fps = lvfps;
            lv.cpu = lvcpu;
            lv.language = 1;
            vers.add(lv);
          }else{
            // 逗号前为中文名称,逗号后为英文名称
            ArgumentTokenizer at = new ArgumentTokenizer(lvname,',');
            lv.name = at.nextToken();
            lv.fps = lvfps;
            lv.cpu = lvcpu;
            lv.language = 1;
            vers.add(lv);
            lv = new LicVersion();
            lv.name = at.nextToken();
            lv.fps = lvfps;
            lv.cpu = lvcpu;
            lv.language = 2;
            vers.add(lv);
          }           
        }
      }     
    }catch(Throwable t){
      // Any failure, including bad numbers in the attributes, is printed and swallowed, so class
      // loading still succeeds with whatever was read.
      t.printStackTrace();
    }finally{
      try{
        is.close();
      }catch(Exception e){}
    }
  }

  /**
   * Character i of the string sets bit i, so the first character is the lowest bit. For example,
   * "101" gives 5. Digits other than 1 are ignored, and a non-digit character throws
   * NumberFormatException.
   */
  private static short getFps(String s){
    short funcs = 0;
    if(s==null || s.trim().length()==0){
      return funcs;
    }
    s = s.trim();
    for(int i=0; i<s.length(); i++){
      int wei = Integer.parseInt(s.substring(i,i+1));
      if(wei==1){
        funcs |= 1<<i;
      }
    }
    return funcs;
  }
  
  /**
   * Unknown ids give an empty string, not a message.
   */
  public static String getNameById(byte id){
    switch(id){
      case 3: return ManageMsg.get().getMessage("product.report");
      case 1: return ManageMsg.get().getMessage("product.ralbetix");
      case 2: return ManageMsg.get().getMessage("product.escalc");
      case 127: return ManageMsg.get().getMessage("product.mining");
    default: return "";
    }
  }
  
  public static JComboBoxEx getProductBox(){
    JComboBoxEx box = new JComboBoxEx();
    Vector code = new Vector();
    Vector disp = new Vector();
    code.add(new Byte((byte)1));
    code.add(new Byte((byte)2));
    code.add(new Byte((byte)3));
    code.add(new Byte((byte)127));
    disp.add(getNameById((byte)1));
    disp.add(getNameById((byte)2));
    disp.add(getNameById((byte)3));
    disp.add(getNameById((byte)127));
    
    box.x_setData(code, disp);
    return box;
  }
  
  /**
   * Codes and display texts are added in the same order, 1, 0, 2, 3, so each position pairs a code
   * with its name.
   */
  public static JComboBoxEx getTypeBox(){
    JComboBoxEx box = new JComboBoxEx();
    Vector code = new Vector();
    Vector disp = new Vector();
    code.add(new Byte((byte)1));
    code.add(new Byte((byte)0));
    code.add(new Byte((byte)2));
    code.add(new Byte((byte)3));
    disp.add(getLicenseTypeName((byte)1));
    disp.add(getLicenseTypeName((byte)0));
    disp.add(getLicenseTypeName((byte)2));
    disp.add(getLicenseTypeName((byte)3));
    
    box.x_setData(code, disp);
    return box;
  }
  
  /** The licence-type box; editable false gives a display-only box. */
  public static JComboBoxEx getTypeBox(boolean editable){
    JComboBoxEx box = getTypeBox();
    box.setEnabled(editable);
    return box;
  }

  public static String getLicenseTypeName(byte type){
    switch(type){
      case 0: return ManageMsg.get().getMessage("lictype.nz");
      case 1: return ManageMsg.get().getMessage("lictype.sy");
      case 2: return ManageMsg.get().getMessage("lictype.kf");
      case 3: return ManageMsg.get().getMessage("lictype.zs");
    // Any unlisted type is shown with the same text as type 0.
    default: return ManageMsg.get().getMessage("lictype.nz"); 
    }
  }

  /**
   * Ids outside 1, 2, 3 and 127 fall back to the ralbetix editions; null is returned if that
   * product is not in the map.
   */
  private static ArrayList<LicVersion> getLicVersions(byte productId){
    String pname = "ralbetix";
    switch(productId){
      case 3: pname = "report";break;
      case 1: pname = "ralbetix";break;
      case 2: pname = "escalc";break;
      case 127: pname = "mining";break;
      default:pname = "ralbetix";
    }
    return vermaps.get(pname);
  }
  
  public static ArrayList<String> getProductVersions(byte productId){
    return getProductVersions(productId, 1);
  }
  
  /**
   * Only names whose language matches are returned, in file order. The one-argument form asks for
   * language 1.
   */
  public static ArrayList<String> getProductVersions(byte productId, int language){
    ArrayList<String> al = new ArrayList<String>();

    ArrayList<LicVersion> vers = getLicVersions(productId);
    for(int i=0; i<vers.size(); i++){
      LicVersion ver = vers.get(i);
      if(ver.language==language){
        al.add(ver.name);
      }
    }
    return al;
  }
  
  public static void setEditionBox(JComboBoxEx box, byte productId){
    Vector code = new Vector();
    Vector disp = new Vector();
    ArrayList<String> al = getProductVersions(productId);
    for(int i=0; i<al.size(); i++){
      code.addElement(al.get(i));
      disp.addElement(al.get(i));
    }
    
    box.x_setData(code, disp);
  }
  
  /**
   * The name is matched against entries of both languages. The first match wins, and 0 is returned
   * when no edition matches.
   */
  public static short getVersionFps(byte productId, String versionName){
    ArrayList<LicVersion> vers = getLicVersions(productId);
    for(int i=0; i<vers.size(); i++){
      LicVersion ver = vers.get(i);
      if(ver.name.equals(versionName)){
        return ver.fps;
      }
    }
    return 0;
  }
  
  /**
   * Returns 1 when no edition matches the name.
   */
  public static int getVersionCpu(byte productId, String versionName){
    ArrayList<LicVersion> vers = getLicVersions(productId);
    for(int i=0; i<vers.size(); i++){
      LicVersion ver = vers.get(i);
      if(ver.name.equals(versionName)){
        return (int)ver.cpu;
      }
    }
    return 1;
  }
  
  /**
   * Prints the function-point mask for a sample bit string, which exercises getFps.
   */
  public static void main(String[] args){
    int mm = 0;
    System.out.println(PVersion.getFps("1111111111111011"));
  }
}
