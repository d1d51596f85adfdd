package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.IJSONObject;
import com.brirotec.dm.query.metadata.LevelFunction;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.PseudoField;
import com.brirotec.dm.query.metadata.RvsFunction;
import com.brirotec.dm.query.metadata.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 封装逻辑集的List命令
 *
 */
public class LogicList {

    private List<Object[]> resultList = new ArrayList<Object[]>(); //执行结果

    private LogicMetaData lmd = null;

    /**
     * 构造函数，负责语法分析
     *
     * @param dql String
     * @param lmd LogicMetaData
     */
    public LogicList(String dql, LogicMetaData lmd) {
        this.lmd = lmd;

        //初步解析全部token
        Token[] tokens = Tokenizer.parse(dql);
        int count = tokens.length;

        if (count == 0) {
            throw new RQException("语法错误");
        }
        
        scanList(tokens, 0, tokens.length);
    }
    
    private void scanList(Token[] tokens, int start, int next) {
        if (!tokens[start].isKeyWord("LIST")) {
            throw new RQException("This is not a list command!");
        }
        
        start++;
        if (start >= next) {
            throw new RQException("语法错误");
        }
        
        //寻找OF关键字，整个命令中只允许有一个
        int colPos = start;
        int ofPos = -1;
        
        for (int i = colPos; i < next; i++) {
            Token token = tokens[i];
            
            if (token.isKeyWord("OF")) {
                if (ofPos != -1) {
                    throw new RQException("语法错误");
                }
                
                ofPos = i;
            }
        }
        
        if (ofPos == -1) {//格式为list table/dim
            if (tokens[start].isKeyWord("TABLE") && start + 1 == next) {
                //rqql list table
                listAllTables();
            } else if (tokens[start].isKeyWord("DIM") && start + 1 == next) {
                //rqql list dim
                listAllDims();
            } else {
                throw new RQException("语法错误");
            }
        } else {
            //查询类型1: DIM TABLE of name   SUB TABLE of name
            if (tokens[start].isKeyWord("DIM") && start + 4 == next && tokens[start + 1].isKeyWord("TABLE") && tokens[start + 2].isKeyWord("OF") && tokens[start + 3].getType() == '\u0001') {
                //表名
                Table tb = getTableByName(tokens[start + 3].getString());

                //rqql list dim table of orderdetail
                listSameDimTables(tb);
                
            } else if (tokens[start].isKeyWord("SUB") && start + 4 == next && tokens[start + 1].isKeyWord("TABLE") && tokens[start + 2].isKeyWord("OF") && tokens[start + 3].getType() == '\u0001') {
                //表名
                Table tb = getTableByName(tokens[start + 3].getString());
                
                listDetailTables(tb);
                
                //查询类型2: layer of name
            }  else if (tokens[start].isKeyWord("LAYER") && start + 3 == next && tokens[start + 1].isKeyWord("OF") && tokens[start + 2].getType() == '\u0001') {
                //维名
                Table dm = getDimByName(tokens[start + 2].getString());
                
                //rqql list layer of 年代
                listDimLevels(dm);
                
                //查询类型3: 表名
            } else if (tokens[start].isKeyWord("FIELD") && (start + 2) < next) {
                //list fields of orderdetail depth 2
                //list fields of orderdetail primary key
                //list fields of orderdetail dim 年代 depth 2 primary key
                //depth必须为非负整数
                //后续携带参数只能有primary key、foreign key、depth、dim这四种关键字
                if (start + 1 <= ofPos && ofPos + 1 < next && tokens[ofPos + 1].getType() == '\u0001') {
                    //表名
                    Table tb = getTableByName(tokens[ofPos + 1].getString());
                    
                    //DEPTH参数
                    int depth = 1;

                    //不考虑DEPTH的上限
                    int depthPos = Tokenizer.scanKeyWord("DEPTH", tokens, ofPos + 1, next);
                    if (depthPos > 0) {
                        //后面必须紧跟着参数
                        if (depthPos + 1 >= next) {
                            throw new RQException("语法错误");
                        }

                        if (depthPos + 2 < next) {
                            //参数后面只能是主外键或DIM
                            if (!tokens[depthPos + 2].isKeyWord("PRIMARY") && !tokens[depthPos + 2].isKeyWord("FOREIGN") && !tokens[depthPos + 2].isKeyWord("DIM")) {
                                throw new RQException("语法错误");
                            }
                        }

                        try {
                            depth = Integer.parseInt(tokens[depthPos + 1].getString());

                            if (depth < 0) {
                                throw new RQException("语法错误");
                            }
                        } catch (NumberFormatException nfe) {
                            throw new RQException("语法错误", nfe);
                        }
                    }
                    
                    //DIM参数
                    //只要存在DIM关键字就参与过滤，当前表没有该DIM的就筛选不出结果
                    Table dimLimit = null;

                    //不检查能否从DIM过来
                    int dimPos = Tokenizer.scanKeyWord("DIM", tokens, ofPos + 1, next);
                    if (dimPos > 0) {
                        //后面必须紧跟着参数
                        if (dimPos + 1 >= next) {
                            throw new RQException("语法错误");
                        }

                        if (dimPos + 2 < next) {
                            //参数后面只能是主外键或DEPTH
                            if (!tokens[dimPos + 2].isKeyWord("PRIMARY") && !tokens[dimPos + 2].isKeyWord("FOREIGN") && !tokens[dimPos + 2].isKeyWord("DEPTH")) {
                                throw new RQException("语法错误");
                            } 
                        }
                        
                        dimLimit = getDimByName(tokens[dimPos + 1].getString());
                    }
                    
                    //PRIMARY KEY参数，需要看表有没主键，无主键则不影响筛选结果
                    boolean pkLimit = false;
                    
                    int primaryPos = Tokenizer.scanKeyWord("PRIMARY", tokens, ofPos + 1, next);
                    if (primaryPos > 0) {
                        //后面必须紧跟着KEY
                        if (primaryPos + 1 >= next) {
                            throw new RQException("语法错误");
                        }
                        
                        if (tokens[primaryPos + 1].isKeyWord("KEY")) {
                            if (primaryPos + 2 < next) {
                                //KEY后面只能是外键或DIM或DEPTH
                                if (!tokens[primaryPos + 2].isKeyWord("DIM") && !tokens[primaryPos + 2].isKeyWord("FOREIGN") && !tokens[primaryPos + 2].isKeyWord("DEPTH")) {
                                    throw new RQException("语法错误");
                                }
                            }
                            
                            if (tb.getPK() != null && !tb.getPK().isEmpty()) {
                                pkLimit = true;
                            }
                        } else {
                            throw new RQException("语法错误");
                        }
                    }
                    
                    //FOREIGN KEY参数，后跟外键名时按该外键过滤，否则只列出表的外键
                    IJSONObject fkLimit = null;
                    
                    int foreignPos = Tokenizer.scanKeyWord("FOREIGN", tokens, ofPos + 1, next);
                    if (foreignPos > 0) {
                        //后面必须紧跟着KEY
                        if (foreignPos + 1 >= next) {
                            throw new RQException("语法错误");
                        }
                        
                        if (tokens[foreignPos + 1].isKeyWord("KEY")) {
                            if (foreignPos + 2 < next) {
                                //KEY后面只能是外键名或DIM或PRIMARY或DEPTH
                                if (tokens[foreignPos + 2].isKeyWord("DIM") || tokens[foreignPos + 2].isKeyWord("PRIMARY") || tokens[foreignPos + 2].isKeyWord("DEPTH")) {
                                    fkLimit = tb;
                                } else if (tokens[foreignPos + 2].isKeyWord()) {
                                    throw new RQException("语法错误");
                                } else {
                                    fkLimit = getForeignKeyByName(tb, tokens[foreignPos + 2].getString());
                                }
                            } else {
                                fkLimit = tb;
                            }
                        } else {
                            throw new RQException("语法错误");
                        }
                    }                    
                    
                    //携带参数初步解析，1表示维，2表示字段类型
                    ArrayList<Integer> infoList = new ArrayList<Integer>();  

                    for (int k = start; k < ofPos; k = k + 2) {
                        if (tokens[k].isKeyWord("FIELD") || tokens[k].isKeyWord("DIM") || tokens[k].isKeyWord("TYPE")) {
                            if (tokens[k].isKeyWord("FIELD")) {
                                infoList.clear();
                            } else if (tokens[k].isKeyWord("DIM")) {
                                infoList.add(1);
                            } else if (tokens[k].isKeyWord("TYPE")) {
                                infoList.add(2);
                            }
                        } else {
                            throw new RQException("语法错误");
                        }

                        if (k + 1 < ofPos && tokens[k + 1].getType() != ',') {
                            throw new RQException("语法错误");
                        }
                    }                
                    
                    //调用
                    listTableGenericFields(tb, infoList, depth, dimLimit, pkLimit, fkLimit);
                } else {
                    throw new RQException("语法错误");
                }
                
                //查询类型：字段
            } else if (!tokens[start].isKeyWord("FIELD") && start + 2 < next && start + 1 <= ofPos && ofPos + 1 < next && tokens[ofPos + 1].getType() == '\u0001') {
                //list fields of orderdetail.sfpk.no, orderdetail.tbpk.no, orderdetail.tbfk[i].no; //不能跨两个层次的表格
                //list dim fields of orderdetail.sfpk.no, orderdetail.tbpk.no;
                //携带参数：TABLE约定为0，DIM约定为1，TYPE约定为2
                ArrayList<Integer> infoList = new ArrayList<Integer>();

                for (int k = start; k < ofPos; k = k + 2) {
                    if (tokens[k].isKeyWord("TABLE") || tokens[k].isKeyWord("DIM") || tokens[k].isKeyWord("TYPE")) {
                        if (tokens[k].isKeyWord("TABLE")) {
                            infoList.add(0);
                        } else if (tokens[k].isKeyWord("DIM")) {
                            infoList.add(1);
                        } else if (tokens[k].isKeyWord("TYPE")) {
                            infoList.add(2);
                        }
                    } else {
                        throw new RQException("语法错误");
                    }

                    if (k + 1 < ofPos && tokens[k + 1].getType() != ',') {
                        throw new RQException("语法错误");
                    }
                }
                
                //预处理，拆解字段并判断字段对应的表是否存在
                HashMap<String, Field> fdMap = new HashMap<String, Field>();
                
                int begin = ofPos + 1;
                while (begin < next) {
                    int commaPos = Tokenizer.scanComma(tokens, begin, next);
                    
                    StringBuffer temp = new StringBuffer();
                    List<Token> fieldTokenList = new ArrayList<Token>();
                    if (commaPos < 0) {
                        for (int k = begin; k < next; k++) {
                            temp.append(tokens[k].getString());
                            fieldTokenList.add(tokens[k]);
                        } 
                        
                        begin = next;
                    } else {
                        for (int k = begin; k < commaPos; k++) {
                            temp.append(tokens[k].getString());
                            fieldTokenList.add(tokens[k]);
                        }
                        
                        //跳过逗号
                        begin = commaPos + 1;
                        
                        if (begin >= next) {
                            throw new RQException("语法错误");
                        }                        
                    }

                    //从字段表达式里尝试获取字段和所属表
                    Token[] fieldTokens = new Token[fieldTokenList.size()];
                    fieldTokenList.toArray(fieldTokens);
                    
                    String item = temp.toString();
                    
                    Field fd = getFieldFromExpression(fieldTokens);
                    
                    if (fd == null) {
                        throw new RQException("字段不存在");
                    }
                    
                    //加入临时缓存
                    fdMap.put(item, fd);
                }
                
                //调用
                listGenericFieldInfos(fdMap, infoList);
            } else {
                throw new RQException("语法错误");
            }
        }
    }
    
    private Field getFieldFromExpression(Token[] tokens) {
        Table table = getTableByName(tokens[0].getString());
        
        //构造别名和原名的映射关系，用于校验表达式时进行替换
        Map<String, String> aliasTableNameMap = new LinkedHashMap<String, String>();
        aliasTableNameMap.put(table.getName(), table.getName());
        
        Map<String, String> tableAliasNameMap = new LinkedHashMap<String, String>();
        tableAliasNameMap.putAll(aliasTableNameMap);
        
        Map<String, String> recordMap = new LinkedHashMap<String, String>();
        
        FieldExpression fieldExp = new FieldExpression(tokens, aliasTableNameMap, false, table, recordMap, tableAliasNameMap);
        
        List<Object> genericField = fieldExp.getGenericField();
        
        //取尾部表达式
        Object tail = genericField.get(genericField.size() - 1);
        
        Field field = null;
        
        //如果是字段、反向函数或分层函数，则获取对应字段
        if (tail instanceof Field) {
            field = (Field)tail;
        } else if (tail instanceof RvsFunction) {
            field = ((RvsFunction)tail).getDim();
        } else if (tail instanceof LevelFunction) {
            field = ((LevelFunction)tail).getDestDim();
        } 
        
        return field;
    }
    
    /**
     * 根据名字查表
     *
     * @param tableName String
     * @return Table
     */
    private Table getTableByName(String tableName) {
        if (tableName == null || tableName.isEmpty()) {
            throw new RQException("非法的表名");
        }

        Table table = lmd.getTableByName(tableName);

        if (table == null) {
            throw new RQException("未知的表名");
        }

        return table;
    }
    
    /**
     * 根据名字查维
     *
     * @param dimName String
     * @return Table
     */
    private Table getDimByName(String dimName) {
        if (dimName == null || dimName.isEmpty()) {
            throw new RQException("非法的维表名");
        }
        
        Table dim = null;

        for (Table table : lmd.getDimList()) {
            if (table.getName().equalsIgnoreCase(dimName)) {
                dim = table;
                break;
            }
        }

        if (dim == null) {
            throw new RQException("未知的维名");
        }
        
        return dim;
    }

    /**
     * 根据名字查外键
     *
     * @param table     Table
     * @param fkName    String
     * @return ForeignKey
     */
    private ForeignKey getForeignKeyByName(Table table, String fkName) {
        if (table == null || fkName == null || fkName.isEmpty()) {
            throw new RQException("非法的外键名");
        }

        ForeignKey fk = table.getForeignKeyByName(fkName);

        if (fk == null) {
            throw new RQException("未知的外键名");
        }

        return fk;
    }
    
    /**
     * 取表的普通字段全列表
     * @param table Table
     * @param depth int
     * @return 字段列表，表为空时返回null
     */
    private List<List<Object>> getTableGenericFieldList(Table table, int depth) {
        if (depth < 0) {
            throw new RQException("DEPTH N中的N必须为非负整数");
        }
        
        if (table != null) {
            return table.getGenericFieldList(depth);
        }
        
        return null;
    }    
    
    /**
     * 列出所有表
     */
    private void listAllTables() {
        //表头：表名/是否伪表
        resultList.add(new Object[]{"tableName", "pseudo"});

        if (lmd == null) {
            return;
        }

        List<Table> tl = lmd.getTableList();

        if (tl == null || tl.isEmpty()) {
            return;
        }

        for (Table tb : tl) {
            if (tb == null) {
                continue;
            }
            
            resultList.add(new Object[]{tb.getName(), tb.getType() == Table.T_PSEUDO});
        }
    }
    
    /**
     * 列出所有维表
     */
    private void listAllDims() {
        //表头：维名
        resultList.add(new Object[]{"dimName"});

        if (lmd == null) {
            return;
        }

        List<Table> dl = lmd.getDimList();

        if (dl == null || dl.isEmpty()) {
            return;
        }

        for (Table dm : dl) {
            if (dm == null) {
                continue;
            }
            
            resultList.add(new Object[]{dm.getName()});
        }
    }
    
    /**
     * 列出字段信息
     * 
     * @param fdMap    HashMap<String, Field>
     * @param infoList ArrayList<Integer>
     */
    private void listGenericFieldInfos(Map<String, Field> fdMap, ArrayList<Integer> infoList) {
        //表头：字段表达式名、表名/维/数据类型
        ArrayList<Object> objList = new ArrayList<Object>();

        objList.add("fieldName");
        
        if (infoList != null && !infoList.isEmpty()) {
            for (int info : infoList) {
                if (info == 0) { //table
                    objList.add("tableName");
                } else if (info == 1) { //dim
                    objList.add("dimName");
                } else if (info == 2) { //type
                    objList.add("dataType");
                }
            }    
        }

        Object[] objs = new Object[objList.size()];
        objList.toArray(objs);
        
        resultList.add(objs);
        
        if (fdMap == null || fdMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Field> entry : fdMap.entrySet()) {
            String exp = entry.getKey();
            Field fd = entry.getValue();

            if (fd == null) {
                continue;
            }

            objList = new ArrayList<Object>();
            objList.add(exp);
            
            for (int info : infoList) {
                if (info == 0) { //table
                    Table tb = fd.getTable();
                    if (tb != null) {
                        objList.add(tb.getName());
                    }
                } else if (info == 1) { //dim
                    Table dim = fd.getDim() == null ? null : fd.getDim().getTable();
                    objList.add((dim != null && dim.getName() != null) ? dim.getName() : "");
                } else if (info == 2) { //type
                    int dataType = fd instanceof PseudoField ? ((PseudoField) fd).getDataType() : fd.getDataType();
                    objList.add(dataType);
                }
            }
            
            objs = new Object[objList.size()];
            objList.toArray(objs);            
            
            resultList.add(objs);
        }
    }
    
    /**
     * 列出同维表
     *
     * @param table Table
     */
    private void listSameDimTables(Table table) {
        //表头：表名/是否伪表
        resultList.add(new Object[]{"tableName", "pseudo"});

        if (table == null) {
            return;
        }

        List<Table> tableList = table.getAnnexTableList();

        if (tableList == null || tableList.isEmpty()) {
            return;
        }

        for (Table same : tableList) {
            if (same == null || same.equals(table)) {
                continue;
            }
            
            resultList.add(new Object[]{same.getName(), same.getType() == Table.T_PSEUDO});
        }
    }
    
    /**
     * 取明细表
     *
     * @param table Table
     */
    private void listDetailTables(Table table) {
        //表头：表名/是否伪表
        resultList.add(new Object[]{"tableName", "pseudo"});

        if (table == null || lmd == null) {
            return;
        }

        List<Table> detailList = table.getDetailTableList();

        for (Table detail : detailList) {
            if (detail == null) {
                continue;
            }
            
            resultList.add(new Object[]{detail.getName(), detail.getType() == Table.T_PSEUDO});
        }
    }
    
    /**
     * 取维分层列表
     *
     * @param dim Table
     */
    private void listDimLevels(Table dim) {
        //表头：维名/分层名
        resultList.add(new Object[]{"dimName", "levelName"});

        if (dim == null) {
            throw new RQException("维表不能为空");
        }

        if (dim.getName() == null || dim.getName().isEmpty()) {
            throw new RQException("异常的维表名");
        }

        //TODO 可能的异常点
        List<LevelFunction> vl = dim.getPKFieldList().get(0).getLevelFunctionList();

        if (vl == null || vl.isEmpty()) {
            return;
        }

        for (LevelFunction v : vl) {
            if (v == null) {
                continue;
            }
            
            resultList.add(new Object[]{dim.getName(), v.getName()});
        }
    }
    
    /**
     * 列出表的字段列表，并提供简单过滤功能
     *
     * @param table      Table
     * @param infoList   ArrayList<Integer>
     * @param depth      int
     * @param dimLimit   Table         过滤出DIM，当表字段的DIM不同时剔除
     * @param pkLimit    boolean       过滤出主键相关字段
     * @param fkLimit    IJSONObject   为表本身时只列出表的外键，为外键时只列出该外键的字段
     */
    private void listTableGenericFields(Table table, List<Integer> infoList, int depth, Table dimLimit, boolean pkLimit, IJSONObject fkLimit) {
        //表头：表名/外键名，或表名/字段名/维名/数据类型
        List<Object> objList = new ArrayList<Object>();

        objList.add("tableName");
        
        if (fkLimit != null && fkLimit instanceof Table && fkLimit.equals(table)) {
            //只列外键信息
            objList.add("FKName");

            Object[] objs = new Object[objList.size()];
            objList.toArray(objs);

            resultList.add(objs);
        } else {
            objList.add("fieldName");

            if (infoList != null && !infoList.isEmpty()) {
                for (int info : infoList) {
                    if (info == 1) { //dim
                        objList.add("dimName");
                    } else if (info == 2) { //type
                        objList.add("dataType");
                    } 
                }    
            }

            Object[] objs = new Object[objList.size()];
            objList.toArray(objs);

            resultList.add(objs);            
        }                

        if (table == null) {
            return;
        }

        //FOREIGN KEY后未跟外键名时，只列外键信息
        if (fkLimit != null && fkLimit instanceof Table && fkLimit.equals(table)) {
            List<ForeignKey> fkList = table.getForeignKeyList();
            if (fkList == null || fkList.isEmpty()) {
                return;
            }

            for (ForeignKey fk : fkList) {
                if (fk == null) {
                    continue;
                }

                //只列出多字段外键
                List<Field> fl = fk.getFieldList();
                if (fl == null || fl.size() <= 1) {
                    continue;
                }
                
                objList = new ArrayList<Object>();

                objList.add(table.getName());
                objList.add(fk.getName());
                
                Object[] objs = new Object[objList.size()];
                objList.toArray(objs);                
                
                resultList.add(objs);
            }
        } else {
            if (pkLimit && table.getPKFieldList() != null && depth > 0) { //pk的字段只在第一层，无需取更深的字段
                depth = 0;
            }
            
            if (fkLimit != null && fkLimit instanceof ForeignKey && ((ForeignKey)fkLimit).getFieldList() != null && depth > 0) {
                depth = 0;
            }
            
            List<List<Object>> genericFieldList = getTableGenericFieldList(table, depth);
            if (genericFieldList == null || genericFieldList.isEmpty()) {
                return;
            }

            for (List<Object> genericField : genericFieldList) {
                if (genericField == null || genericField.isEmpty()) {
                    continue;
                }
                
                //取尾部表达式，可能是普通字段或分层函数
                Object tail = genericField.get(genericField.size() - 1);
                
                Field fd = tail instanceof LevelFunction ? ((LevelFunction)tail).getDestDim() : (Field)tail;
                Table dim = fd.getDim() == null ? null : fd.getDim().getTable();
                
                //DIM参数过滤，字段的DIM不同时剔除
                if (dimLimit != null && (dim == null || !dimLimit.equals(dim))) {
                    continue;
                }
                
                //PRIMARY KEY参数过滤，非主键字段剔除
                if (pkLimit && table.getPKFieldList() != null && !table.getPKFieldList().contains(fd)) {
                    continue;
                }
                
                //FOREIGN KEY参数过滤，这里是当外键关键字跟外键名时的处理
                if (fkLimit != null && fkLimit instanceof ForeignKey && ((ForeignKey)fkLimit).getFieldList() != null && !((ForeignKey)fkLimit).getFieldList().contains(fd)) {
                    continue;
                }
                
                objList = new ArrayList<Object>();
                
                objList.add(fd.getTable().getName());
                
                //生成字段表达式时用到别名->原始表名的表
                //现在的实现方式考虑了逻辑集里的全部表，所以没有用到from、引入表和别名
                Map<String, String> tableAliasNameMap = new LinkedHashMap<String, String>();
                for (Table t : lmd.getTableList()) {
                    tableAliasNameMap.put(t.getName(), t.getName());
                }
                
                objList.add(TableStruct.getGenericFieldName(tableAliasNameMap, genericField));
                
                if (infoList != null && !infoList.isEmpty()) {
                    for (int info : infoList) {
                        if (info == 1) { //dim
                            objList.add((dim != null && dim.getName() != null) ? dim.getName() : "");
                        } else if (info == 2) { //type
                            int dataType = fd instanceof PseudoField ? ((PseudoField) fd).getDataType() : fd.getDataType();
                            objList.add(dataType);
                        }
                    }            
                }
                
                Object[] objs = new Object[objList.size()];
                objList.toArray(objs);    
                
                resultList.add(objs);
            }     
        }
    }
    
    @Override
    public String toString() {
        StringBuffer stb = new StringBuffer();
        
        for (Object[] results : getResult()) {
            if (stb.length() > 0) {
                stb.append("\n");
            }
            
            StringBuffer tmp = new StringBuffer();
            for (Object result : results) {
                if (tmp.length() > 0) {
                    tmp.append("\t");
                }
                
                tmp.append(result.toString());
            }
            
            stb.append(tmp.toString());
        }
        
        return stb.toString();
    }    
    
    /**
     * 取执行结果
     *
     * @return List
     */
    public List<Object[]> getResult() {
        return resultList;
    }    

    /**
     * 在元数据上执行list命令并打印结果。参数：[.glmd文件 [命令...]]，缺省为发布的样例samples/dql/demo.glmd和各种形式的命令
     */
    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "samples/dql/demo.glmd";
        LogicMetaData lmd = com.brirotec.dm.query.utils.IOUtil.readLogicMetaData(file);
        String[] cmds = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[] {
                "list table", "list dim", "list dim table of Persons", "list sub table of Persons", "list layer of Id_P",
                "list field of Orders", "list field,dim,type of Orders depth 2", "list field of Orders primary key",
                "list field of Persons foreign key Id_P", "list field of Orders dim Id_P depth 2",
                "list table,type,dim of Orders.Id_P.Name, Orders.Id_P#Grp" };
        for (String cmd : cmds) {
            System.out.println("> " + cmd);
            System.out.println(new LogicList(cmd, lmd));
        }
    }
}
