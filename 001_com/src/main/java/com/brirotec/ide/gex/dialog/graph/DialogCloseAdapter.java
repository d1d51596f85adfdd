/*
 * Relays only the window-closing event to the dialog's this_windowClosing method; every other
 * window event falls through to the empty WindowAdapter defaults.
 */
package com.brirotec.ide.gex.dialog.graph;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * 设置轴颜色对话卡关闭事件适配器
 *
 */
class DialogCloseAdapter extends WindowAdapter {
    DialogAxisColors dialog;

    DialogCloseAdapter(DialogAxisColors dac) {
        dialog = dac;
    }

    public void windowClosing(WindowEvent e) {
        dialog.this_windowClosing(e);
    }
}
