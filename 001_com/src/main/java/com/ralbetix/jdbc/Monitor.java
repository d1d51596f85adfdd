/*
 * A daemon thread that, every 60 seconds, closes each server connection idle longer than the
 * server's timeout, until setActive(false).
 */
package com.ralbetix.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Closes the server's connections that have not been visited within the server's timeout (seconds).
 */
public class Monitor extends Thread {
    private volatile boolean active = true;

    public Monitor() {
        setDaemon(true);
    }

    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            interrupt();
        }
    }

    public void run() {
        while (active) {
            try {
                // setActive(false) cuts this sleep short, yet one last sweep runs before the loop
                // ends.
                sleep(60000);
            } catch (InterruptedException e) {
            }
            Server server = Server.getInstance();
            long now = System.currentTimeMillis();
            // A copy is iterated so that closing may alter the server's list. For example, a
            // timeout of 300 closes connections idle for over 300000 ms.
            for (InternalConnection con : new ArrayList<>(server.getConnections())) {
                if (now - con.getLastVisitTime() > server.getTimeout() * 1000L) {
                    try {
                        con.close();
                    } catch (SQLException e) {
                        Utils.Log(e.getMessage());
                    }
                }
            }
        }
    }
}
