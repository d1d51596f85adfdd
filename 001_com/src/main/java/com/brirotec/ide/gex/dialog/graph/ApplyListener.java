/*
 * Forwards each action event from the button it is registered on to the dialog's apply method,
 * passing the event unchanged.
 */
package com.brirotec.ide.gex.dialog.graph;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * 设置轴颜色对话卡应用按扭事件处理
 *
 */
class ApplyListener implements ActionListener {
    DialogAxisColors dialog;

    ApplyListener(DialogAxisColors dac) {
        dialog = dac;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.apply(e);
    }
}
