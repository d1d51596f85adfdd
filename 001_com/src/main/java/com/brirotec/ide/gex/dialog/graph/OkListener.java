/*
 * Forwards each action event it receives to the dialog's jBOK_actionPerformed method, passing the
 * event through unchanged; it holds no other state.
 */
package com.brirotec.ide.gex.dialog.graph;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * 设置轴颜色对话卡OK按扭事件处理
 *
 */
class OkListener implements ActionListener {
    DialogAxisColors dialog;

    OkListener(DialogAxisColors dac) {
        dialog = dac;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.jBOK_actionPerformed(e);
    }
}
