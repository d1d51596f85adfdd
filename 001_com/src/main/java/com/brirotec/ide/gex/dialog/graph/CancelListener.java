/*
 * Forwards each action event it receives to the dialog's jBCancel_actionPerformed method, passing
 * the event through unchanged; it keeps no other state.
 */
package com.brirotec.ide.gex.dialog.graph;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * 设置轴颜色对话卡取消按扭事件处理
 *
 */
class CancelListener implements ActionListener {
    DialogAxisColors dialog;

    CancelListener(DialogAxisColors dac) {
        dialog = dac;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.jBCancel_actionPerformed(e);
    }
}
