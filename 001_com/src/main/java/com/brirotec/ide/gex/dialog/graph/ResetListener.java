/*
 * Passes each action event it receives straight to the dialog's reset method; the dialog reference
 * is fixed at construction.
 */
package com.brirotec.ide.gex.dialog.graph;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * 设置轴颜色对话卡重置按扭事件处理
 *
 */
class ResetListener implements ActionListener {
    DialogAxisColors dialog;

    ResetListener(DialogAxisColors dac) {
        dialog = dac;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.reset(e);
    }
}
