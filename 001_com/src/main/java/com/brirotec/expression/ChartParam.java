/*
 * Holds one chart layout parameter as a name, a value and an optional axis name, and converts it
 * to and from colon-separated layout text. setPlotString parses such text, marking non-constant
 * values as expressions by prefixing "="; toPlotString writes it back, dropping that prefix so
 * expressions appear unquoted while plain strings are quoted.
 */
package com.brirotec.expression;

import com.brirotec.common.ArgumentTokenizer;
import com.brirotec.common.Escape;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Sequence;
import com.brirotec.util.Variant;

/**
 * 图表布局参数
 *
 */
public class ChartParam {
  protected String name; // 参数名
  protected Object value; // 参数值，也可以是字符串表达式
  protected String axis; // 轴名

  public ChartParam() {
  }

  public ChartParam(String name, Object value) {
    this(name, value, null);
  }

  public ChartParam(String name, Object value, String axis) {
    this.name = name;
    this.value = value;
    this.axis = axis;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public void setAxis(String axis) {
    this.axis = axis;
  }

  public String getAxis() {
    return axis;
  }

  /**
   * 根据字符串设置参数，例如：
   * "title": 'report'
   * "title": [1,'report',3]
   * 如果是参数值不是常量，则作为表达式保存
   * "title": =A1
   * "title": "="A1*3+" "+"report"
   * @param str
   */
  public void setPlotString(String str) {
    ArgumentTokenizer at = new ArgumentTokenizer(str, ':');
    name = Escape.removeEscAndQuote(at.next());
    String expStr = at.next();
    // A third token means an axis was given; the value text is then kept as an expression without
    // being parsed.
    if (at.hasNext()) { // 纵轴
      axis = Escape.removeEscAndQuote(at.next());
      value = "=" + expStr;
    } else {
      // Bracketed text is parsed with the flag cleared. If parsing yields a String identical to
      // the raw text, the text is stored as an expression.
      value = Variant.parse(expStr, !expStr.startsWith("["));
      if (value instanceof String && Variant.isEquals(expStr, value)) {
        value = "=" + value;
      }
    }
  }

  /**
   * 字符串需要用双引号括起来
   * @param str
   * @return
   */
  private String formatString(String str) {
    // 如果字符串是以 = 开头，则是表达式
    if (str.startsWith("=")) {
      // Expressions are written without the leading "=", so "=A1*3" is output as A1*3.
      return str.substring(1);
    } else {
      return Escape.addEscAndQuote(str);
    }
  }

  /**
   * 序表格式为[v1,v2,v3]
   * @param seq
   * @return
   */
  private String formatSequence(Sequence seq) {
    StringBuffer sb = new StringBuffer("[");
    int count = seq.length();
    // Sequence positions are 1-based; nested sequences are formatted recursively and string
    // elements follow the same expression-or-quoted rule.
    for (int q = 1; q <= count; ++q) {
      if (q > 1) {
        sb.append(",");
      }

      Object value = seq.get(q);
      if (value instanceof Sequence) {
        sb.append(formatSequence((Sequence) value)); // 递归
      } else if (value instanceof String) {
        sb.append(formatString((String) value));
      } else {
        sb.append(Variant.toString(value));
      }
    }

    sb.append("]");
    return sb.toString();
  }

  /**
   * 把参数转成布局字符串
   * @param defValue 默认值，如果参数值和默认值相等，则返回null
   * @return String
   */
  public String toPlotString(Object defValue) {
    // 空字符和null都不显示
    if (value == null) {
      return null;
    } else if (StringUtils.isSpaceString(value.toString())) {
      return null;
    } else if (Variant.isEquals(value, defValue)) {
      return null;
    }

    StringBuffer sb = new StringBuffer();
    // Example: name title, value "=A1", axis y gives "title":A1:"y".
    sb.append("\"" + name + "\":");
    if (value instanceof String) {
      sb.append(formatString((String) value));
    } else if (value instanceof Sequence) {
      sb.append(formatSequence((Sequence) value));
    } else {
      sb.append(Variant.toString(value));
    }

    if (StringUtils.isValidString(axis)) {
      sb.append(":\"" + axis + "\"");
    }

    return sb.toString();
  }

  /**
   * 以 名称:值:轴 的形式返回
   */
  public String toString() {
    // Null parts are omitted, but an empty-string value still produces its separator, so "" and
    // null stay distinguishable.
    StringBuffer sb = new StringBuffer();
    sb.append(name);

    // 区分一下null和""
    if (value != null) {
      sb.append(":");
      sb.append(value);
    }

    if (axis != null) {
      sb.append(":");
      sb.append(axis);
    }

    return sb.toString();
  }
}
