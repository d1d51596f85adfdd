package com.brirotec.cellset;

/**
 * 样式
 */
public interface IStyle {
}
