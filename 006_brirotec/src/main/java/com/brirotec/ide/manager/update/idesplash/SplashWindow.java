/*
 * Shows a borderless, non-modal splash dialog sized exactly to its picture. rqInit loads the
 * picture from a given file path or resource, or else from a product-specific default. Near the
 * bottom-left it places a disabled connect-message text field and an exit button, both hidden at
 * first. setTextAndButtonVisible switches to the default picture and reveals them; the button
 * closes the dialog and exits. connect exits the application with a message when Sequence.checkNA
 * fails.
 */
package com.brirotec.ide.manager.update.idesplash;

import com.brirotec.common.StringUtils;
import com.brirotec.dm.Sequence;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.swing.FreeConstraints;
import com.brirotec.ide.common.swing.FreeLayout;
import com.brirotec.resources.ManageMsg;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;

public class SplashWindow
    extends JDialog {
  private class MyJPanel extends JPanel {
    private Image image = null;
    public MyJPanel(Image image) {
      setImage(image);
    }
    public void setImage(Image image) {
      this.image = image;
    }
    /**
     * The image is drawn before the children so the field and button sit on top; the panel is made
     * non-opaque in rqInit so super.paint does not paint over the image.
     */
    public void paint(Graphics g) {
      g.drawImage(image, 0, 0, null);
      super.paint(g);
    }
  }

  private String splashImage;

  FreeLayout fLayout1 = new FreeLayout();
  JLabel jLabel1 = new JLabel();
  JLabel jLabel2 = new JLabel();
  JLabel jLabel3 = new JLabel();
  JTextField jTextField1 = new JTextField();
  JButton jButton1 = new JButton();
  byte product;
  /**
   * Sequence calls receive product code 3 in place of this value.
   */
  public static final byte PT_DQL = -1; //DQL splash

  private MyJPanel panel;

  public SplashWindow(byte product,String splashImage) {
    this.product = product;
    this.splashImage=splashImage;
    // A Swing dialog must be made undecorated before it becomes displayable, so this happens
    // before any layout.
    this.setUndecorated(true);
    getRootPane().setWindowDecorationStyle(JRootPane.NONE);
    getRootPane().setBorder(null);
    try {
      rqInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    this.setResizable(false);
    // Centering comes after rqInit because rqInit gives the dialog its size.
    GM.centerWindow(this);
    this.setModal(false);
  }

  public void connect() {
    // When the check fails, a message naming the product is shown and the application exits.
    if (!Sequence.checkNA(product == PT_DQL ? (byte) 3 : product)) {
      String pname = Sequence.getProductName(product == PT_DQL ? (byte) 3 : product);
      JOptionPane.showMessageDialog(
          this,ManageMsg.get().getMessage("update.notInternet",pname),
          pname,JOptionPane.INFORMATION_MESSAGE);
      System.exit(0);
    }
  }

  private void rqInit() throws Exception {
    ImageIcon ii=null;
    // A configured name is tried first as a file path and otherwise loaded through
    // GM.getImageIcon.
    if (StringUtils.isValidString(splashImage)) {
      String path = GM.getAbsolutePath(splashImage);
      File f=new File(path);
      if(f.exists()){
        ii = new ImageIcon(path);
      }
      else{
        ii=GM.getImageIcon(splashImage);
      }
    }

    Image image = null;
    if(ii!=null){
      image=ii.getImage();
    }else{
      // The fallback name for most products comes from the splash.ralbetix message; product 2 uses
      // splash.escalc, while 3 and PT_DQL use fixed names with the language suffix.
      String img="/com/brirotec/ide/common/resources/"+ManageMsg.get().getMessage("splash.ralbetix");
      Sequence.getProductName(product == PT_DQL ? (byte) 3 : product);
      if (product == 2) {
        img = "/com/brirotec/ide/common/resources/"+ManageMsg.get().getMessage("splash.escalc");
      }
      else if (product == 3) {
        img =  "/com/brirotec/ide/common/resources/runqiansplash" +
            GM.getLanguageSuffix()+".png";
      }
      else if (product == PT_DQL) {
        img =  "/com/brirotec/ide/common/resources/dqlsplash" +
            GM.getLanguageSuffix()+".png";
      }
      image=GM.getImageIcon(img).getImage();
    }

    //定义主面板
    panel = new MyJPanel(image);
    // ImageIcon loads the image fully, so these calls return the real size that both the panel and
    // the dialog use.
    int width = image.getWidth(this);
    int height = image.getHeight(this);
    panel.setSize(width, height);//与图的实际大小一样
    this.setSize(width, height);//与图的实际大小一样
    panel.setOpaque(false);

    panel.setLayout(fLayout1);
    jTextField1.setEnabled(false);
    jTextField1.setFont(new java.awt.Font("Dialog", 0, 16));
    jTextField1.setForeground(Color.black);
    jTextField1.setEditable(false);
    jTextField1.setText(" "+ManageMsg.get().getMessage("update.connect"));
    jTextField1.setBackground(new Color(240,240,240));
    jTextField1.setVisible(false);

    ImageIcon btIcon = GM.getImageIcon(
        "/com/brirotec/ide/common/resources/exit.jpg");
    jButton1.setIcon(btIcon);
    int bw = btIcon.getIconWidth();
    int bh = btIcon.getIconHeight();
    jButton1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton1_actionPerformed(e);
      }
    });
    jButton1.setMnemonic('x');
    jButton1.setVisible(false);

    // The field is three button-widths wide and one button tall, with its bottom at 93% of the
    // height. For a 600x400 image with a 20x20 button, the field sits at (18,352) with size 60x20
    // and the button at (83,351).
    int fw = bw * 3;
    int fh = bh;
    int fx = Math.round(width * 0.03f);
    int fy = Math.round(height * 0.93f - fh);

    panel.add(jTextField1, new FreeConstraints(fx, fy, fw, fh));
    int bx = fx + fw + 5;
    int by = fy - 1;

    panel.add(jButton1, new FreeConstraints(bx, by, bw, bh));

    this.getContentPane().add(panel);
  }

  void jButton1_actionPerformed(ActionEvent e) {
      closeWindow();
      System.exit(0);
  }

  /**
   * GM.setWindowDimension runs before dispose.
   */
  public void closeWindow() {
    GM.setWindowDimension(this);
    dispose();
  }

  /**
   * Ignores splashImage and always picks the product's language-suffixed resource, replacing the
   * image the panel draws.
   */
  private void setDefaultImage() {
    String img = "/com/brirotec/ide/common/resources/ralbetix" +
                    GM.getLanguageSuffix()+".png";
    Sequence.getProductName(product == PT_DQL ? (byte) 3 : product);
    if (product == 2) {
      img = "/com/brirotec/ide/common/resources/escalc" +
          GM.getLanguageSuffix()+".png";
    }
    else if (product == 3) {
      img =  "/com/brirotec/ide/common/resources/runqiansplash" +
          GM.getLanguageSuffix()+".png";
    }
    else if (product == PT_DQL) {
      img =  "/com/brirotec/ide/common/resources/dqlsplash" +
          GM.getLanguageSuffix()+".png";
    }
    Image image=GM.getImageIcon(img).getImage();
    this.panel.setImage(image);
  }

  public void setTextAndButtonVisible() {
    setDefaultImage();
    jTextField1.setVisible(true);
    jButton1.setVisible(true);
    // validate and repaint are needed to lay out and show the newly visible field and button
    // together with the new image.
    this.validate();
    this.repaint();
  }
}
