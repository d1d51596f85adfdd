package com.brirotec.ide.gex;

import com.brirotec.ide.common.GC;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.control.ControlUtilsBase;

import java.awt.Color;
import java.io.File;

/**
 * 电子表格预定义标识
 */
public class GCGex extends GC
{

  /** 新文件命名顺序窗口名 */
  public static final String PRE_NEWGEX = "sheet";

  /** 电子表格扩展名 */
  public static final String STR_SHEET = "GExcel";
	
	
	/** 带路径的解码表文件名 */
	public static final String PATH_CODE_TABLE = GM.getAbsolutePath("config") + 
                                                 File.separator + "codetable." +
                                                 "ecx";

  /** 提示：无序记录集 */
  public static final String T_SEQ = "TSeq";

  /** 提示：已存在 */
  public static final String DUPLICATE = "file.duplicate";

  /** 导入 */
  public static final String IMPORT = "file.import";

  /** 导入电子表格 */
  public static final String IMPORT_TXT = "file.importtxt";

  /** 导入电子表格 */
  public static final String IMPORT_TXT_NONE = "file.importtxtnone";

  /** 大文件导入电子表格 */
  public static final String IMPORT_BIG_TXT = "file.importbigtxt";

  /** 导入电子表格 */
  public static final String IMPORT_EXCEL = "file.importexcel";

  /** 导入电子表格 */
  public static final String IMPORT_EXCEL_NONE = "file.importexcelnone";

  /** 导入电子表格 */
  public static final String IMPORT_CSV = "file.importcsv";

  /** 导入电子表格 */
  public static final String IMPORT_CSV_NONE = "file.importcsvnone";

  /** 导入DB表 */
  public static final String IMPORT_DB_TABLE = "file.importdbtable";

  /** 导入数据表 */
  public static final String IMPORT_DATALOGIC = "file.importdatalogic";

  /** 导入TSX文件 */
  public static final String IMPORT_TSX = "file.importtsx";

  /** 导入DL文件 */
  public static final String IMPORT_DL = "file.importdl";

  /** 导出 */
  public static final String EXPORT = "file.export";

  /** 导出为文本文件 */
  public static final String EXPORT_TXT = "file.export.text";

  /** 导出为EXCEL文件 */
  public static final String EXPORT_EXCEL = "file.export.excel";

  /** 导出为TSX文件 */
  public static final String EXPORT_TSX = "file.exporttsx";

  /** 导出为HTML文件 */
  public static final String EXPORT_HTML = "file.exporthtml";

  /** 打印设置 */
  public static final String FILE_PRINTSETUP = "file.printsetup";

  /** 打印 */
  public static final String FILE_PRINT = "file.print";

  /** 提示：已存在 */
  public static final short iDUPLICATE = 6005;

  /** 电子表格导入 */
  public static final short iGEX_IMPORT_TXT_TITLE = 6031;

  /** 电子表格导入 */
  public static final short iGEX_IMPORT_TXT = 6032;

  /** 大文件数据导入 */
  public static final short iGEX_IMPORT_BIG_TXT = 6041;

  /** 电子表格导入 */
  public static final short iGEX_IMPORT_EXCEL_TITLE = 6033;

  /** 电子表格导入 */
  public static final short iGEX_IMPORT_EXCEL = 6034;

  /** DB表导入 */
  public static final short iGEX_IMPORT_DBTABLE = 6035;

  /** 数据表导入 */
  public static final short iGEX_IMPORT_DATALOGIC = 6036;

  /** TSX文件导入 */
  public static final short iGEX_IMPORT_TSX = 6037;

  /** DL文件导入 */
  public static final short iGEX_IMPORT_DL = 6038;

  /** 大文本文件导入 */
  public static final short iGEX_IMPORT_CSV_TITLE = 6039;

  /** 大文本文件导入 */
  public static final short iGEX_IMPORT_CSV = 6040;

  /** 导出为文本文件 */
  public static final short iEXPORT_TXT = 6011;

  /** 导出为EXCEL文件 */
  public static final short iEXPORT_EXCEL = 6013;

  /** 导出为TSX文件 */
  public static final short iEXPORT_TSX = 6017;

  /** 导出为网页 */
  public static final short iEXPORT_HTML = 6019;

  /** 打印设置 */
  public static final short iFILE_PRINTSETUP = 6021;

  /** 打印 */
  public static final short iFILE_PRINT = 6023;

  /** 编辑 */
  public static final String EDIT = "edit";

  /** 撤消 */
  public static final String UNDO = "edit.undo";

  /** 重复 */
  public static final String REDO = "edit.redo";

  /** 选择同类格 */
  public static final String SELECT_HOMOCELL_ALL = "edit.selecthomoall";

  /** 选择上方连续同类格 */
  public static final String SELECT_HOMOCELL_ABOVE = "edit.selecthomoabove";

  /** 选择下方连续同类格 */
  public static final String SELECT_HOMOCELL_BELOW = "edit.selecthomobelow";

  /** 复制到区域 */
  public static final String COPY_PASTE = "edit.copypaste";

  /** 剪切 */
  public static final String CUT = "edit.cut";

  /** 复制 */
  public static final String COPY = "edit.copy";

  /** 复制公式 */
  public static final String COPY_PEER = "edit.copypeer";

  /** 粘贴 */
  public static final String PASTE = "edit.paste";

  /** 粘贴公式 */
  public static final String PASTE_PEER = "edit.pastepeer";

  /** 粘贴行 */
  public static final String PASTE_ROW = "edit.pasterow";

  /** 交叉粘贴 */
  public static final String PASTE_CROSS = "edit.pastecross";

  /** 逆向交叉粘贴 */
  public static final String PASTE_CROSS_REVERSE = "edit.pastecrossreverse";

  /** 清除内容 */
  public static final String CLEAR_VALUE = "edit.clearvalue";

  /** 清除批注 */
  public static final String CLEAR_GRAPH = "edit.cleargraph";

  /** 整行列属性 */
  public static final String PROPERTY_ROWCOL = "edit.rowcol";

  /** 行属性 */
  public static final String ROW_PROPERTY = "edit.rowprop";

  /** 调整行高 */
  public static final String ROW_ADJUST = "edit.rowadjust";

  /** 隐藏行 */
  public static final String ROW_HIDE = "edit.rowhide";

  /** 显示行 */
  public static final String ROW_VISIBLE = "edit.rowvisible";

  /** 列属性 */
  public static final String COL_PROPERTY = "edit.colprop";

  /** 调整列宽 */
  public static final String COL_ADJUST = "edit.coladjust";

  /** 隐藏列 */
  public static final String COL_HIDE = "edit.colhide";

  /** 显示列 */
  public static final String COL_VISIBLE = "edit.colvisible";

  /** 单元格合并 */
  public static final String MERGE = "edit.merge";

  /** 单元格属性 */
  public static final String CELL_PROPERTY = "edit.cellprop";

  /** 清除计算公式 */
  public static final String CLEAR_EXP = "edit.clear";

  /** 删除相邻同类格 */
  public static final String CLEAR_HOMO_VALUE = "edit.delhomoval";

  /** 查找 */
  public static final String SEARCH = "edit.search";

  /** 替换 */
  public static final String REPLACE = "edit.replace";

  /** 撤消 */
  public static final short iUNDO = 6101;

  /** 重复 */
  public static final short iREDO = 6103;

  /** 选择同类格 */
  public static final short iSELECT_HOMOCELL_ALL = 6111;

  /** 选择上方连续同类格 */
  public static final short iSELECT_HOMOCELL_ABOVE = 6113;

  /** 选择下方连续同类格 */
  public static final short iSELECT_HOMOCELL_BELOW = 6115;

  /** 剪切 */
  public static final short iCUT = 6150;

  /** 复制 */
  public static final short iCOPY = 6151;

  /** 复制公式 */
  public static final short iCOPY_PEER = 6152;

  /** 粘贴 */
  public static final short iPASTE = 6153;

  /** 粘贴公式 */
  public static final short iPASTE_PEER = 6154;

  /** 粘贴行 */
  public static final short iPASTE_BAND = 6155;

  /** 交叉粘贴 */
  public static final short iPASTE_CROSS = 6156;

  /** 逆向交叉粘贴 */
  public static final short iPASTE_CROSS_REVERSE = 6157;

  /** 清除内容 */
  public static final short iCLEAR_VALUE = 6159;

  /** 行属性 */
  public static final short iROW_PROPERTY = 6161;

  /** 调整行高 */
  public static final short iROW_ADJUST = 6163;

  /** 隐藏行 */
  public static final short iROW_HIDE = 6165;

  /** 显示行 */
  public static final short iROW_VISIBLE = 6167;

  /** 列属性 */
  public static final short iCOL_PROPERTY = 6171;

  /** 调整列宽 */
  public static final short iCOL_ADJUST = 6173;

  /** 隐藏列 */
  public static final short iCOL_HIDE = 6175;

  /** 显示列 */
  public static final short iCOL_VISIBLE = 6177;

  /** 单元格合并 */
  public static final short iMERGE = 6181;

  /** 单元格属性 */
  public static final short iCELL_PROPERTY = 6183;

  /** 清除公式 */
  public static final short iCLEAR_EXP = 6187;

  /** 删除相邻同类格 */
  public static final short iCLEAR_HOMO_VALUE = 6189;

  /** 查找 */
  public static final short iSEARCH = 6191;

  /** 替换 */
  public static final short iREPLACE = 6193;

  /** 结构 */
  public static final String STRUCT = "struct";

  /** 创建子项 */
  public static final String ADD_CHILD = "struct.addchild";

  /** 拆分主子表 */
  public static final String SPLIT_MASTER = "struct.splitmaster";

  /** 副表 */
  public static final String SLAVE = "struct.slave";

  /** 插入副表 */
  public static final String INSERT_SLAVE = "struct.insertslave";

  /** 追加副表 */
  public static final String ADD_SLAVE = "struct.addslave";

  /** 删除副表 */
  public static final String REMOVE_SLAVE = "struct.removeslave";

  /** 复制副表 */
  public static final String CLONE_SLAVE = "struct.cloneslave";

  /** 上移 */
  public static final String SLAVE_UP = "struct.slaveup";

  /** 下移 */
  public static final String SLAVE_DOWN = "struct.slavedown";

  /** 主格 */
  public static final String MAIN_CELL = "struct.maincell";

  /** <STRONG>独立格</STRONG> */
  public static final String INDEPENDENT_CELL = "struct.independentcell";

  /** 编辑数据列 */
  public static final String EDIT_COL = "struct.editcol";

  /** 插入数据列 */
  public static final String INSERT_COL = "struct.insertcol";

  /** 追加数据列 */
  public static final String ADD_COL = "struct.addcol";

  /** 删除数据列 */
  public static final String REMOVE_COL = "struct.removecol";

  /** 左移 */
  public static final String MOVE_COL_LEFT = "struct.movecolleft";

  /** 右移 */
  public static final String MOVE_COL_RIGHT = "struct.movecolright";

  /** <MEMO>插入格</MEMO> */
  public static final String INSERT_CELL = "struct.insertcell";

  /** <MEMO>插入右方格</MEMO> */
  public static final String INSERT_RIGHT_CELL = "struct.insertrightcell";

  /** <MEMO>删除格</MEMO> */
  public static final String REMOVE_CELL = "struct.removecell";

  /** <MEMO>删除左方格</MEMO> */
  public static final String REMOVE_LEFT_CELL = "struct.removeleftcell";

  /** <MEMO>左移</MEMO> */
  public static final String MOVE_CELL_LEFT = "struct.movecellleft";

  /** <MEMO>右移</MEMO> */
  public static final String MOVE_CELL_RIGHT = "struct.movecellright";

  /** <MEMO>上移</MEMO> */
  public static final String MOVE_CELL_UP = "struct.movecellup";

  /** <MEMO>下移</MEMO> */
  public static final String MOVE_CELL_DOWN = "struct.movecelldown";

  /** 冻结标题 */
  public static final String BAND_HEADER = "struct.freezeheader";

  /** 创建子项 */
  public static final short iADD_CHILD = 6201;

  /** 拆分主子表 */
  public static final short iSPLIT_MASTER = 6203;

  /** 插入副表 */
  public static final short iINSERT_SLAVE = 6211;

  /** 追加副表 */
  public static final short iADD_SLAVE = 6213;

  /** 删除副表 */
  public static final short iREMOVE_SLAVE = 6217;

  /** 复制副表 */
  public static final short iCLONE_SLAVE = 6221;

  /** 上移 */
  public static final short iSLAVE_UP = 6223;

  /** 下移 */
  public static final short iSLAVE_DOWN = 6225;

  /** 主格 */
  public static final short iMAIN_CELL = 6231;

  /** <STRONG>独立格</STRONG> */
  public static final short iINDEPENDENT_CELL = 6233;

  /** 插入数据列 */
  public static final short iINSERT_COL = 6241;

  /** 追加数据列 */
  public static final short iADD_COL = 6243;

  /** 删除数据列 */
  public static final short iREMOVE_COL = 6245;

  /** 左移 */
  public static final short iMOVE_COL_LEFT = 6247;

  /** 右移 */
  public static final short iMOVE_COL_RIGHT = 6249;

  /** <MEMO>插入格</MEMO> */
  public static final short iINSERT_CELL = 6251;

  /** <MEMO>插入右方格</MEMO> */
  public static final short iINSERT_RIGHT_CELL = 6253;

  /** <MEMO>删除格</MEMO> */
  public static final short iREMOVE_CELL = 6255;

  /** <MEMO>删除左方格</MEMO> */
  public static final short iREMOVE_LEFT_CELL = 6256;

  /** <MEMO>左移</MEMO> */
  public static final short iMOVE_CELL_LEFT = 6257;

  /** <MEMO>右移</MEMO> */
  public static final short iMOVE_CELL_RIGHT = 6258;

  /** <MEMO>上移</MEMO> */
  public static final short iMOVE_CELL_UP = 6259;

  /** <MEMO>下移</MEMO> */
  public static final short iMOVE_CELL_DOWN = 6260;

  /** 冻结标题 */
  public static final short iBAND_HEADER = 6261;

  /** 数据 */
  public static final String DATA = "data";

  /** 追加子区域 */
  public static final String INSERT_SUB_BAND = "data.addsubband";

  /** 插入区域 */
  public static final String INSERT_BAND = "data.insertband";

  /** 追加区域 */
  public static final String ADD_BAND = "data.addband";

  /** 克隆区域 */
  public static final String CLONE_BAND = "data.cloneband";

  /** 删除区域 */
  public static final String REMOVE_BAND = "data.removeband";

  /** 并二为一区域 */
  public static final String MERGE_BAND = "data.mergeband";

  /** 上移 */
  public static final String BAND_UP = "data.bandup";

  /** 下移 */
  public static final String BAND_DOWN = "data.banddown";

  /** 隐藏 */
  public static final String BAND_HIDE = "data.bandhide";

  /** 显示 */
  public static final String BAND_VISIBLE = "data.bandvisible";

  /** 同类格插入 */
  public static final String HOMOCELL_INSERT = "data.homocellinsert";

  /** 同类格删除 */
  public static final String HOMOCELL_DELETE = "data.homocelldelete";

  /** 同类格向右 */
  public static final String PASTE_HOMECELL_PAGEUP = "data.pastehomepageup";

  /** 同类格向下 */
  public static final String PASTE_HOMECELL_PAGEDOWN =
          "data.pastehomepagedown";

  /** 定位格独立粘贴  */
  public static final String PASTE_TO_INDEPENDENT = "data.pastetoi";

  /** 同类格向右 */
  public static final String PASTE_HOMOCELL_UP = "data.pastehomoup";

  /** 同类格向下 */
  public static final String PASTE_HOMOCELL_DOWN = "data.pastehomodown";

  /** 设置为根格  */
  public static final String SET_DEFAULT = "data.setdefault";

  /** 重新计算 */
  public static final String RECALC = "data.recalc";

  /** 根格粘贴 */
  public static final String PASTE_ROOT = "data.pasteroot";

  /** 插入批注 */
  public static final String INSERT_GRAPH = "data.insertgraph";

  /** 批注移到最上层 */
  public static final String GRAPH_TOTOP = "data.graphtotop";

  /** 批注移到最下层 */
  public static final String GRAPH_TOBOTTOM = "data.graphtobottom";

  /** 批注属性 */
  public static final String GRAPH_PROPERTY = "data.graphproperty";

  /** 删除空数据区域 */
  public static final String DELETE_EMPTY_BAND = "data.delemptyband";

  /** 追加子区域 */
  public static final short iINSERT_SUB_BAND = 6301;

  /** 插入区域 */
  public static final short iINSERT_BAND = 6303;

  /** 追加区域 */
  public static final short iADD_BAND = 6305;

  /** 克隆区域 */
  public static final short iCLONE_BAND = 6307;

  /** 删除区域 */
  public static final short iREMOVE_BAND = 6308;

  /** 并二为一区域*/
  public static final short iMERGE_BAND = 6309;

  /** 上移 */
  public static final short iBAND_UP = 6311;

  /** 下移 */
  public static final short iBAND_DOWN = 6313;

  /** 隐藏 */
  public static final short iBAND_HIDE = 6315;

  /** 显示 */
  public static final short iBAND_VISIBLE = 6316;

  /** 同类格插入 */
  public static final short iHOMOCELL_INSERT = 6318;

  /** 同类格删除 */
  public static final short iHOMOCELL_DELETE = 6319;

  /** 同类格向右 */
  public static final short iPASTE_HOMOCELL_PAGEUP = 6321;

  /** 同类格向下 */
  public static final short iPASTE_HOMOCELL_PAGEDOWN = 6322;

  /** 定位格独立粘贴 */
  public static final short iPASTE_TO_INDEPENDENT = 6324;

  /** 同类格向右 */
  public static final short iPASTE_HOMOCELL_UP = 6326;

  /** 同类格向下 */
  public static final short iPASTE_HOMOCELL_DOWN = 6327;

  /** 重新计算 */
  public static final short iRECALC = 6331;

  /** 根格 */
  public static final short iPASTE_ROOT = 6333;

  /** 插入批注 */
  public static final short iINSERT_GRAPH = 6335;

  /** 批注移到最上层 */
  public static final short iGRAPH_TOTOP = 6336;

  /** 批注移到最下层 */
  public static final short iGRAPH_TOBOTTOM = 6337;

  /** 批注属性 */
  public static final short iGRAPH_PROPERTY = 6338;

  /** 删除空数据区域 */
  public static final short iDELETE_EMPTY_BAND = 6341;

  /** 操作 */
  public static final String OPERATION = "operation";

  /** 设根格 */
  public static final String SET_PARENT = "operation.setparent";

  /** 展开 */
  public static final String EXPAND = "operation.expand";

  /** 过滤 */
  public static final String FILTER = "operation.filter";

  /** 去重 */
  public static final String DISTINCT = "operation.distinct";

  /** 排序 */
  public static final String SORT = "operation.sort";

  /** 按序号对齐 */
  public static final String SORT_ALIGN = "operation.sortalign";

  /** 分组 */
  public static final String GROUP = "operation.group";

  /** 设置对齐关系 */
  public static final String SET_ALIGN = "operation.setalign";

  /** 多列排序 */
  public static final String SORT_MULTI_ALIGN = "operation.sortmultialign";

  /** 连接表 */
  public static final String JOIN = "operation.join";

  /** 联合表 */
  public static final String UNION = "operation.union";

  /** 定位 */
  public static final String LOCATE = "operation.locate";

  /** 字段选择 */
  public static final String SELECT = "operation.select";

  /** 合并记录集 */
  public static final String MERGE_CELLSET = "operation.mergecellset";

  /** 设根格 */
  public static final short iSET_PARENT = 6401;

  /** 展开 */
  public static final short iEXPAND = 6405;

  /** 过滤 */
  public static final short iFILTER = 6407;

  /** 去重 */
  public static final short iDISTINCT = 6409;

  /** 排序 */
  public static final short iSORT = 6411;

  /** 按序号对齐 */
  public static final short iSORT_ALIGN = 6413;

  /** 分组 */
  public static final short iGROUP = 6421;

  /** 连接表 */
  public static final short iJOIN = 6451;

  /** 联合表*/
  public static final short iUNION = 6453;

  /** 定位 */
  public static final short iLOCATE = 6461;

  /** 快速定位 */
  public static final short iLOCATE_QUICK = 6462;

  /** 字段选择 */
  public static final short iSELECT = 6463;

  /** 合并记录集 */
  public static final short iMERGE_CELLSET = 6465;

  /** 工具 */
  public static final String TOOL = "tool";

  /** 局部常量 */
  public static final String LOCAL_CONST = "tool.localconst";

  /** 局部数据源连接表 */
  public static final String LOCAL_LIST = "tool.locallist";

  /** 缩放 */
  public static final String ZOOM = "tool.zoom";

  /** 全局数据源连接表 */
  public static final String GLOBAL_LIST = "tool.globallist";

  /** 更新缺省解码表 */
  public static final String UPDATE_CODE_TABLE = "tool.updatect";

  /** 局部常量 */
  public static final short iLOCAL_CONST = 6501;

  /** 局部数据源连接表 */
  public static final short iLOCAL_LIST = 6503;

  /** 缩放 */
  public static final short iZOOM = 6511;

  /** 全局数据源连接表 */
  public static final short iGLOBAL_LIST = 6521;

  /** 定位格内容框背景色 */
  public static final Color optColor = ControlUtilsBase.SELECTED_BACK_COLOR;

  /** 按序号对齐参考格内容框背景色 */
  public static final Color alignColor = Color.blue;

  /** 最大同类格计算个数 */
  public static final int MAX_CALC_COUNT = 100;

  /** 计算数  */
  public static int calcCount = 0;

}
