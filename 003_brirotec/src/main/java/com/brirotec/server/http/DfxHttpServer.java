/*
 * Starts one JDK built-in HTTP server on port 8088 that sends every request path to a single
 * DfxHttpHandler. The server is kept in a static field, so once it is set, later startServer calls
 * return at once; main just builds an instance, starts it and prints any failure.
 */
package com.brirotec.server.http;

import com.brirotec.app.config.ConfigUtil;
import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.resources.ParallelMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

public class DfxHttpServer {
    private static int maxLinks = 50;
    private static int port = 8088;
    private static HttpServer httpServer = null;
    public static String dfxHome = null;
    static MessageManager mm = ParallelMessage.get();

    /**
     * A path that already names an existing file is returned as is; otherwise backslashes become
     * slashes and a leading slash is ensured, so rootDir "/srv" with "a\b.dfx" gives
     * "/srv/a/b.dfx".
     */
    private static String toAbsFilePath(String rootDir, String path) {
        File file = new File(path);
        if (file.exists()) return path; // 文件已存在，直接使用
        path = StringUtils.replace(path, "\\", "/");
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return rootDir + path;

    }

    public void startServer() throws Exception {
        if (httpServer != null) return; // 重复启动
        // 再次检查过期时间
        ConfigUtil.checkRalbetixExpiration();

        InetSocketAddress inetSock = new InetSocketAddress(port);
        // maxLinks is the backlog, the number of incoming connections that may queue before being
        // refused.
        httpServer = HttpServer.create(inetSock, maxLinks);
        httpServer.createContext("/", new DfxHttpHandler());
        // A null executor makes the server use its default, running handlers on its own dispatcher
        // thread.
        httpServer.setExecutor(null);
        httpServer.start();
        Logger.debug(mm.getMessage("DfxHttpServer.startinfo", port));
    }

    public static void main(String[] args) {
        try {
            // 启动http服务器
            DfxHttpServer server = new DfxHttpServer();
            server.startServer();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
