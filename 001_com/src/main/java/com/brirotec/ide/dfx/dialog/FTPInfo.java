/*
 * Holds the connection settings for one FTP server, namely host, port, user, password and remote
 * directory, plus a selected flag, as plain fields with one getter and one setter each and no
 * validation or behaviour of its own.
 */
package com.brirotec.ide.dfx.dialog;

/**
 * FTP信息
 *
 */
public class FTPInfo {
    //ip地址
    private String host;
    //端口
    private int port = 21;
    //用户名
    private String user;
    //密码
    private String password;
    //文件服务器上的路径
    private String directory;
    //是否选中
    private boolean selected;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * The port is 21, the standard FTP control port, until setPort is called; setPort accepts any
     * int without checking its range.
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
