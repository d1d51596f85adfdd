/*
 * Packs a set of licence fields (id, serial number, expiry day count, a 16-bit fps mask,
 * concurrency and product) into a 16-byte block and appends a one-byte checksum. It passes the
 * block through Sequence.encReg and writes it as a 25-character code in four dash-separated
 * groups, six bits per character. fill reverses each step and rejects a code whose checksum does
 * not match. toString gives a readable view of the same fields.
 */
package com.brirotec.ide.reg;

import com.brirotec.dm.Sequence;

import java.text.DateFormat;
import java.util.Date;

public class RegCode {
  private byte id = 1;  //产品号
  private int sn = 0;   //序列号
  private short expiration = 0; //自2010-01-01起的过期天数
  private short fps = 0;
  private byte conc = 5;  //并发数
  private byte product = 1;  //应用产品类型

  public RegCode() {
  }

  public byte getId() {
    return id;
  }

  public void setId(byte id) {
    this.id = id;
  }

  public int getSn() {
    return sn;
  }

  public void setSn(int sn) {
    this.sn = sn;
  }

  public short getExpiration() {
    return expiration;
  }

  public void setExpiration(short expiration) {
    this.expiration = expiration;
  }
  
  public void setExpiration(Date d) {
    long t20100101 = 1262275200000L;
    // Whole days between d and the base instant in t20100101. The long division truncates toward
    // zero, and the cast to short keeps only the low 16 bits.
    this.expiration = (short)((d.getTime() - t20100101) / (1000*3600*24));
  }

  public short getFps() {
    return fps;
  }

  public void setFps(short fps) {
    this.fps = fps;
  }

  public byte getConc() {
    return conc;
  }

  public void setConc(byte conc) {
    this.conc = conc;
  }

  public byte getProduct() {
    return product;
  }

  public void setProduct(byte prod) {
    this.product = prod;
  }

  public String toString() {
    DateFormat df = DateFormat.getDateInstance();
    long t = 1262275200000L + expiration * 24 * 60 * 60 * 1000L;
    // The mask to 16 bits stops a negative fps from sign-extending. For example, fps -16122 gives
    // x = 49414 (0xC106), drawn as XXoo-oooX-oooo-oXXo.
    int x = (fps & 0xffff);
    StringBuffer buf = new StringBuffer(16);
    while(x != 0) {
      if ((x & 0x1) == 1)
        buf.insert(0, 'X');
      else
        buf.insert(0, 'o');
      x>>>=1;
    }
    while(buf.length() < 16) {
      buf.insert(0, 'o');
    }
    // Dashes go in from the right, so each insertion leaves the later positions unshifted.
    buf.insert(12, '-');
    buf.insert(8, '-');
    buf.insert(4, '-');
    return new StringBuilder("product=").append(this.id)
                       .append("; sn=").append(this.sn)
                       .append("; expire=").append(df.format(new Date(t)))
                       .append("; fps=").append(buf.toString())
                       .append("; concurrent=").append(this.conc)
                       .toString();
  }
  
  /**
   * Each group of 3 bytes becomes 4 characters. Five groups cover bytes 0-14 (20 chars), byte 15
   * adds 2 more for 22, and 3 dashes make the 25 that toBytes requires.
   */
  private static String toStr(byte[] bb) {
    if (bb.length != 16) {
      throw new RuntimeException("byte array length must be 16");
    }

    String ac = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789$@";

    StringBuffer sb = new StringBuffer(24);
    int i = 0, j, k1, k2, k3, l1;
    for (j = 0; j < 5; ++j) {
      k1 = bb[i++] & 0xff;
      k2 = bb[i++] & 0xff;
      k3 = bb[i++] & 0xff;

      sb.append(ac.charAt(k1>>2));
      sb.append(ac.charAt((k1<<4) & 63 | (k2>>4)));
      sb.append(ac.charAt((k2<<2) & 63 | (k3>>6)));
      sb.append(ac.charAt(k3 & 63));
    }

    l1 = bb[i++] & 0xff;

    sb.append(ac.charAt(l1>>2));
    sb.append(ac.charAt((l1<<4) & 63));
    // Inserting at 15, 10 and then 5 into the 22 characters puts dashes at indexes 5, 11 and 17 of
    // the result, exactly where toBytes checks for them.
    sb.insert(15, '-');
    sb.insert(10, '-');
    sb.insert(5, '-');
    return sb.toString();
  }

  /**
   * Inverse of toStr. It checks the length and dash positions, then deletes the dashes from the
   * highest index down so the lower indexes stay valid. Every 4 characters then go back into 3
   * bytes.
   */
  private static byte[] toBytes(String s) {
    if (s.length() != 25) {
      throw new RuntimeException("Register code length must be 25");
    }


    StringBuffer sb = new StringBuffer(s);
    if (sb.charAt(17) != '-' || sb.charAt(11) != '-' || sb.charAt(5) != '-') {
      throw new RuntimeException("Invalid register code");
    }
    sb.deleteCharAt(17);
    sb.deleteCharAt(11);
    sb.deleteCharAt(5);
    byte[] bc = new byte[16];

    int i = 0, j = 0, k;
    int l1, j2, l2, j3, i2, k2;
    for (k = 0; k < 5; ++k) {
      l1 = toInt(sb.charAt(i++));
      j2 = toInt(sb.charAt(i++));
      l2 = toInt(sb.charAt(i++));
      j3 = toInt(sb.charAt(i++));

      // The byte cast keeps only the low 8 bits, dropping whatever the shifts push above them; for
      // example, j2<<4 can reach 1008.
      bc[j++] = (byte)((l1<<2) | (j2>>4));
      bc[j++] = (byte)((j2<<4) | (l2>>2));
      bc[j++] = (byte)((l2<<6) | j3);
    }

    i2 = toInt(sb.charAt(i++));
    k2 = toInt(sb.charAt(i++));

    bc[j++] = (byte)((i2<<2) | (k2>>4));
    return bc;
  }

  /**
   * Returns the index of c in the same alphabet toStr uses. A character outside it throws
   * IllegalArgumentException.
   */
  private static int toInt(char c) {
    String ac = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789$@";

    int i = ac.indexOf(c);
    if (i < 0) {
      throw new IllegalArgumentException("Illegal character "+c);
    }
    return i;
  }

  public String toCode() {
    byte[] buf = new byte[16];
    buf[0] = id;
    // The serial number is stored big-endian in bytes 1-4; for example, sn 234298 gives 0x00 0x03
    // 0x93 0x3A.
    buf[1] = (byte)((sn>>>24)&0xff);
    buf[2] = (byte)((sn>>>16)&0xff);
    buf[3] = (byte)((sn>>>8)&0xff);
    buf[4] = (byte)((sn>>>0)&0xff);
    buf[5] = (byte)((expiration>>>8)&0xff);
    buf[6] = (byte)((expiration>>>0)&0xff);
    buf[7] = (byte)((fps>>>8)&0xff);
    buf[8] = (byte)((fps>>>0)&0xff);
    buf[9] = conc;
    buf[10] = product;
    
    // Bytes 11-14 stay zero. Byte 15 ends as the sum of bytes 0-14, wrapping modulo 256 because +=
    // on a byte narrows the result.
    for (int i = 0; i < 15; ++i) {
      buf[15] += buf[i];
    }
    buf = Sequence.encReg(buf);
    return toStr(buf);
  }

  public void fill(String code) {
    byte[] buf = toBytes(code);
    buf = Sequence.decReg(buf);
    
    byte x = 0;
    for (int i = 0; i < 15; ++i) {
      x += buf[i];
    }
    // A mismatch throws before any field is assigned, so the object keeps its previous values.
    if (x != buf[15]) {
      throw new RuntimeException("Invalid register code.");
    }
    this.id = buf[0];
    // &0xff stops bytes above 127 from sign-extending; without it, 0x93 would count as -109
    // instead of 147.
    this.sn = ((buf[1]&0xff) << 24) + ((buf[2]&0xff) << 16) + ((buf[3]&0xff) << 8) + (buf[4]&0xff);
    this.expiration = (short)(((buf[5]&0xff) << 8) + (buf[6]&0xff));
    this.fps = (short)(((buf[7]&0xff) << 8) + (buf[8]&0xff));
    this.conc = buf[9];
    this.product = buf[10];
  }
  
  private void dump(String title, byte[] b) {
    System.out.println(title + ":");
    for(int i = 0; i < b.length; ++i) {
      System.out.print(b[i]); System.out.print(' ');
    }
    System.out.println();
  }
  public static void main(String[] args) {
    RegCode rc = new RegCode();
    rc.setSn(234298);
    rc.setExpiration((short)10000);
    rc.setFps((short)-16122);
    System.out.println(rc);
    String code = rc.toCode();
    System.out.println(code);
    rc = new RegCode();
    rc.fill(code);
    System.out.println(rc);
  }
}
