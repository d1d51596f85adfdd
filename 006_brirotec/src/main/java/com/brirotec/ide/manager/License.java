/*
 * Holds one product licence and moves it to and from a single-row XML table under Config/License,
 * together with a signature that ties the fields to the file. write fills the table row from the
 * fields, adds readable date and function-point text, and appends a Base64 signature. That
 * signature comes from an MD5 of toByteArray's binary layout, passed through Sequence.lock. read
 * loads the row back into the fields and then rebuilds the same bytes. It throws if their MD5
 * differs from the decoded signature, so write and read must keep toByteArray's field order and
 * content in step.
 */
package com.brirotec.ide.manager;

import com.brirotec.common.Base64;
import com.brirotec.common.MD5;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.util.XMLUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 这是用于产品的License的类,保存了产品的相关信息.
 */
public class License{
  private byte product = 1;
  private String productName;
  private long serialNo;
  private byte type = 0;
  private long expiration = 0;
  private long serviceExpiration = 0;
  private String stamp = null; //产品发布时的印记
  private short fps = 0; // 功能点
  private short cpu = 1; // CPU数
  private String IPRange = null; //IP地址范围表达式
  private String host = null;  //网卡地址(Mac)
  private String vendor; //销售商
  private String vendorURL;//销售商的URL
  private String vendorTel;//销售商的电话
  private String vendorLogo;//销售商的Logo，最好为icon
  private String copyright;//版权申明
  private String ISV;
  private String user; //License的所属人
  private String projectName; //项目名称
  private String expirationDate, serviceStartDate, serviceExpirationDate; // 文件中的日期文字
  
  /**
   * 返回许可证所属产品
   */
  public byte getProduct(){
    return product;
  }

  /**
   * 设置产品代码
   */
  public void setProduct(byte product){
    this.product = product;
  }
  
  public String getProductName(){
    return productName;
  }
  
  public void setProductName(String productName){
    this.productName = productName;
  }

  /**
   * 返回序列号
   */
  public long getSerialNo(){
    return serialNo;
  }
  
  /**
   * The serial number packs a major and a minor part as major*1000+minor, so 12345 gives major 12
   * and minor 345.
   */
  public int getMajorNo(){
    return (int)(serialNo/1000);
  }
  
  public int getMinorNo(){
    return (int)(serialNo%1000);
  }
  
  /**
   * Only two shapes are accepted: major 0 with minor 0 or -1, or a positive major with a minor
   * from 0 to 999.
   */
  private boolean check(int majorNo,int minorNo){
    if(majorNo==0 && (minorNo==0||minorNo==-1)){
      return true;
    }else if(majorNo>0 && minorNo>=0 && minorNo<1000){
      return true;
    }else{
      return false;
    }
  }

  /**
   * 设置序列号
   */
  public void setSerialNo(long serialNo){
    // Java's remainder keeps the sign, so a serial of -1 splits into major 0 and minor -1 and
    // passes the check, while -5 gives minor -5 and is rejected.
    if( !check((int)(serialNo/1000), (int)(serialNo%1000)) ){
      throw new RuntimeException("invalid serailNo : "+serialNo);
    }
    this.serialNo = serialNo;
  }
  
  /**
   * 设置序列号
   * @param majorNo
   * @param minorNo
   */
  public void setSerialNo(int majorNo, int minorNo){
    if( !check(majorNo, minorNo) ){
      throw new RuntimeException("invalid serialNo : ("+majorNo+","+minorNo+")");
    }
    // The 1000L literal keeps the product in long arithmetic, so a large major cannot overflow int
    // before it is stored.
    this.serialNo = majorNo*1000L+minorNo;
  }

  /**
   * 返回许可证类型
   */
  public byte getType(){
    return type;
  }

  /**
   * 设置许可证类型
   */
  public void setType(byte type){
    this.type = type;
  }

  /**
   * 返回过期日期
   */
  public long getExpiration(){
    return expiration;
  }

  /**
   * 设置过期日期
   */
  public void setExpiration(long expiration){
    this.expiration = expiration;
  }

  /**
   * 设置过期日期
   */
  public void setExpiration(Date d){
    // A null date is stored as 0, which write treats as no limit and prints as "unlimit".
    expiration = d==null?0L:d.getTime();
  }

  /**
   * 返回服务过期日期 
   */
  public long getServiceExpiration(){
    return serviceExpiration;
  }

  /**
   * 设置服务过期日期
   */
  public void setServiceExpiration(long serviceExpiration){
    this.serviceExpiration = serviceExpiration;
  }

  /**
   * 设置服务过期日期
   */
  public void setServiceExpiration(Date d){
    serviceExpiration = d==null?0L:d.getTime();
  }

  /**
   * 返回印记
   */
  public String getStamp(){
    return stamp;
  }

  /**
   * 设置印记
   */
  public void setStamp(String stamp){
    this.stamp = stamp;
  }

  /**
   * 获得功能点
   */
  public short getFps(){
    return fps;
  }

  /**
   * 设置功能点
   */
  public void setFps(short fps){
    this.fps = fps;
  }

  /**
   * 返回CPU数
   */
  public short getCpu(){
    return cpu;
  }

  /**
   * 设置CPU数
   */
  public void setCpu(short cpu){
    this.cpu = cpu;
  }
  
  public String getIPRange(){
    return IPRange;
  }
  
  public void setIPRange(String IPRange){
    this.IPRange = IPRange;
  }
  
  /**
   * 返回绑定的网卡列表
   */
  public String getHost(){
    return host;
  }

  /**
   * 设置绑定的网卡列表
   */
  public void setHost(String host){
    this.host = host;
  }

  public String getVendor(){
    return vendor;
  }
  
  public void setVendor(String vendor){
    this.vendor = vendor;
  }
  
  public String getVendorURL(){
    return vendorURL;
  }
  
  public void setVendorURL(String vendorURL){
    this.vendorURL = vendorURL;
  }
  
  public String getVendorTel(){
    return vendorTel;
  }
  
  public void setVendorTel(String vendorTel){
    this.vendorTel = vendorTel;
  }
  
  public String getVendorLogo(){
    return vendorLogo;
  }
  
  public void setVendorLogo(String vendorLogo){
    this.vendorLogo = vendorLogo;
  }
  public String getCopyright() {
	return copyright;
}

public void setCopyright(String copyright) {
	this.copyright = copyright;
}

public String getISV() {
	return ISV;
}

public void setISV(String iSV) {
	ISV = iSV;
}


public String getUser(){
    return user;
  }
  
  public void setUser(String user){
    this.user = user;
  }
  
  /**
   * 返回项目名称
   * @return
   */
  public String getProjectName() {
	return projectName;
}

public void setProjectName(String projectName) {
	this.projectName = projectName;
}

public String getExpirationDate() {
	return expirationDate;
}

public String getServiceStartDate() {
	return serviceStartDate;
}

public String getServiceExpirationDate() {
	return serviceExpirationDate;
}

String getReplacedStamp(){
    if(stamp==null){
      return null;
    }else{
      String s = stamp;
      s = s.replace("@isv", ISV==null?"":ISV);
      s = s.replace("@project", projectName==null?"":projectName);
      return s;
    }
  }

  /**
   * 以XML格式写出到流中,并附带加密后的MD5签名.
   * @param out
   * @throws Exception
   */
  public void write(OutputStream out) throws Exception{
      // Column names are matched to the values in vs by position, so both lists must keep the same
      // order and length.
      List<String> list = new ArrayList<String>();
      list.add("product");
      list.add("productName");
      list.add("serialNo");
      list.add("type");
      list.add("expiration");
      list.add("expirationDate");
      list.add("serviceExpiration");
      list.add("serviceExpirationDate");
      list.add("stamp");
      list.add("fps");
      list.add("functions");
      list.add("cpu");
      list.add("IPRange");
      list.add("host");
      list.add("vendor");
      list.add("vendorURL");
      list.add("vendorTel");
      list.add("vendorLogo");
      list.add("copyright");
      list.add("ISV");      
      list.add("user");
      list.add("projectName");
      list.add("signature");
    
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      List vs = new ArrayList();
      vs.add(new Byte(this.product));
      vs.add(this.productName);
      vs.add(new Long(this.serialNo));
      vs.add(new Byte(this.type));
      vs.add(new Long(this.expiration));
      // Zero or a negative value means no limit, so the date column gets "unlimit" in place of a
      // formatted day.
      if(expiration<=0){
        vs.add("unlimit");
      }else{
        vs.add(sdf.format(new Date(this.expiration)));
      }
      vs.add(new Long(this.serviceExpiration));
      if(serviceExpiration<=0){
        vs.add("unlimit");
      }else{
        vs.add(sdf.format(new Date(this.serviceExpiration)));
      }
      vs.add(getReplacedStamp());
      vs.add(new Short(this.fps));
      // The 16 bits of fps go from bit 15 down, 'x' for set and 'o' for clear, with '-' after
      // every fourth. For example, fps 123 (bits 6,5,4,3,1,0) becomes "oooo-oooo-oxxx-xoxx".
      StringBuilder sb = new StringBuilder(24);
      for(int i=15;i>=0;i--){
        if(((fps>>>i)&1)==1){
          sb.append('x');
        }else{
          sb.append('o');
        }
        if(i%4==0&&i>0){
          sb.append('-');
        }
      }
      vs.add(sb.toString());
      vs.add(new Short(cpu));
      vs.add(IPRange);
      vs.add(this.host);
      vs.add(this.vendor);
      vs.add(this.vendorURL);
      vs.add(this.vendorTel);
      vs.add(this.vendorLogo);
      vs.add(this.copyright);
      vs.add(this.ISV);
      vs.add(this.user);
      vs.add(this.projectName);
      
      // The signature covers only the binary field layout, host included. The derived date and
      // function texts are not part of it.
      byte[] data = toByteArray(false);
      MD5 md5 = new MD5();
      md5.md5Init();
      md5.md5Update(data, data.length);
      data = md5.md5Final();
      data = Sequence.lock(data);
      vs.add(Base64.byteArrayToBase64(data));
      // The 18-slot array only fixes the element type; toArray returns a larger array holding all
      // the names when they do not fit.
      Table t = new Table(list.toArray(new String[18]));
      t.insert(0, vs.toArray());
      
      // The writer is flushed but not closed, so the caller's stream stays open and the caller
      // still owns closing it.
      String s = XMLUtil.toXml(t, "UTF-8", "Config/License");
      OutputStreamWriter osw = new OutputStreamWriter(out, "UTF-8");
      osw.write(s);
      osw.flush();
  }

  public void read(InputStream in) throws Exception{
    // Lines are rejoined with '\n', so the parser sees the same text whatever line endings the
    // file used.
    StringBuilder sb = new StringBuilder(1024);
    String line="";
	InputStreamReader isr = new InputStreamReader(in, "UTF-8");
	BufferedReader br = new BufferedReader(isr); 
	while((line = br.readLine())!=null){
      sb.append(line).append('\n');
    }
    String xml = sb.toString();
    Object o = XMLUtil.parseXml(xml, "Config/License");
    Record r = null;
    
    
    // Anything other than a single Record under Config/License is rejected as an invalid licence.
    if(o instanceof Record){
      r = (Record)o;
    }else{
      throw new Exception("invalid license file");
    }
    
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    
    // Numeric columns are read through Number, so whichever numeric type the parser produced is
    // narrowed to the field's own width.
    product = ((Number)r.getFieldValue("product")).byteValue();
    this.productName = (String)r.getFieldValue("productName");
    this.serialNo = ((Number)r.getFieldValue("serialNo")).longValue();
    this.type = ((Number)r.getFieldValue("type")).byteValue();
    
    expiration = ((Number)r.getFieldValue("expiration")).longValue();
    serviceExpiration = ((Number)r.getFieldValue("serviceExpiration")).longValue();
    
    this.stamp = (String)r.getFieldValue("stamp");
    this.fps = ((Number)r.getFieldValue("fps")).shortValue();
    this.cpu = ((Number)r.getFieldValue("cpu")).shortValue();
    this.IPRange = (String)r.getFieldValue("IPRange");
    // host is optional. When the column is absent, the field keeps its current value and the
    // signature is checked against the layout without host.
    int hostIndex = r.dataStruct().getFieldIndex("host");
    if(hostIndex!=-1){
      this.host =(String)r.getFieldValue(hostIndex);
    }
    this.vendor = (String)r.getFieldValue("vendor");
    this.vendorURL = (String)r.getFieldValue("vendorURL");
    this.vendorTel = (String)r.getFieldValue("vendorTel");
    this.vendorLogo = (String)r.getFieldValue("vendorLogo");
    this.copyright = (String)r.getFieldValue("copyright");   
    this.ISV = (String)r.getFieldValue("ISV");    
    this.user = (String)r.getFieldValue("user");
    this.projectName = (String)r.getFieldValue("projectName");
    // These text columns may be missing and then become null. They are not part of the signed
    // bytes.
    expirationDate = (String)getField(r, "expirationDate");
    serviceStartDate = (String)getField(r, "serviceStartDate");
    serviceExpirationDate = (String)getField(r, "serviceExpirationDate");
    String signature = (String)r.getFieldValue("signature");
    
    // The stored signature is Base64-decoded and passed through Sequence.decrypt. It is then
    // compared with a fresh MD5 over the fields just loaded.
    byte[] sign = Base64.base64ToByteArray(signature);
    sign = Sequence.decrypt(sign);
    // 没有host字段的旧格式许可证,签名时不包含host
    byte[] data = toByteArray(hostIndex==-1);

    MD5 md5 = new MD5();
    md5.md5Init();
    md5.md5Update(data, data.length);
    data = md5.md5Final();
    // All fields are already overwritten at this point, so a failed check still leaves the object
    // holding the file's values.
    if(!Arrays.equals(data, sign)){
      throw new Exception("invalid license file");
    }
  }

  /**
   * Looks the column up by index first, so a missing column yields null instead of a field-name
   * lookup.
   */
  private static Object getField(Record r, String name){
    int i = r.dataStruct().getFieldIndex(name);
    return i == -1 ? null : r.getFieldValue(i);
  }

  /**
   * Builds the exact bytes that are hashed. Fixed-width numbers are written big-endian, and
   * strings are length-prefixed. Passing old=true leaves host out to match licences written
   * without it.
   */
  private byte[] toByteArray(boolean old) throws IOException{
    ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
    writeByte(buf, product);
    writeString(buf,productName);
    writeLong(buf, serialNo);
    writeByte(buf, type);
    writeLong(buf, expiration);
    writeLong(buf, serviceExpiration);
    writeString(buf, getReplacedStamp());
    writeShort(buf, fps);
    writeShort(buf, cpu);
    writeString(buf,IPRange);
    if(!old){
      writeString(buf, host);
    }
    writeString(buf,vendor);
    writeString(buf,vendorURL);
    writeString(buf,vendorTel);
    writeString(buf,vendorLogo);
    writeString(buf,copyright);
    writeString(buf,ISV);
    writeString(buf,user);
    writeString(buf,projectName);
    return buf.toByteArray();
  }

  private static void writeByte(OutputStream out,byte v) throws IOException{
    out.write(v);
  }

  /**
   * Writes the two bytes high byte first; 0x1234 becomes 0x12 then 0x34.
   */
  private static void writeShort(OutputStream out,short v) throws IOException{
    out.write((v >>> 8) & 0xFF);
    out.write((v >>> 0) & 0xFF);
  }

  /**
   * Writes all eight bytes high byte first, so negative values keep their two's-complement
   * pattern.
   */
  private static void writeLong(OutputStream out,long v) throws IOException{
    byte[] buf = new byte[8];
    buf[0] = (byte)(v >>> 56);
    buf[1] = (byte)(v >>> 48);
    buf[2] = (byte)(v >>> 40);
    buf[3] = (byte)(v >>> 32);
    buf[4] = (byte)(v >>> 24);
    buf[5] = (byte)(v >>> 16);
    buf[6] = (byte)(v >>>  8);
    buf[7] = (byte)(v >>>  0);
    out.write(buf,0,8);
  }
  
  /**
   * Writes a 2-byte length followed by each UTF-16 char as 2 bytes. Null and the empty string both
   * produce just 00 00 and therefore sign the same way.
   */
  private static final void writeString(OutputStream out,String s) throws IOException{
    if(s==null){
      writeShort(out,(short)0);
    }else{
      writeShort(out,(short)s.length());
      for(int i=0;i<s.length();i++){
        writeShort(out,(short)s.charAt(i));
      }  
    }    
  }

  /**
   * Builds a sample licence, writes it to a file, reads it back into a fresh object, and prints
   * three fields to show the round trip and signature check pass.
   */
  public static void main(String[] args) throws Exception{
    License seq = new License();
    
    seq.setProduct((byte)1);
    seq.setUser("AAA corp.");
    seq.setProductName("集算报表V5 测试版");
    seq.setExpiration(System.currentTimeMillis()+1000L*60*60*24*365);
    seq.setServiceExpiration(null);
    seq.setStamp("测试使用，不准外用[@user]");
    seq.setCpu((short)5);
    seq.setVendor("中国某某系统集成公司北京分公司");
    seq.setVendorURL("http://www.vendor.example");
    seq.setVendorTel("010-12345678");
    seq.setVendorLogo("12345678.jpg");
    seq.setCopyright("版本所有，2016-2020");   
    seq.setISV("Acme Works Inc.");    
    seq.setProjectName("演示工程");
    seq.setFps((short)123);

    FileOutputStream fos = new FileOutputStream("d:/test/procLic.xml");
    seq.write(fos);
    fos.close();
    seq = new License();
    FileInputStream fis = new FileInputStream("d:/test/procLic.xml");
    seq.read(fis);
    fis.close();
    System.out.println(seq.getVendor());
    System.out.println(seq.getProductName());
    System.out.println(seq.getFps());
  }
}
