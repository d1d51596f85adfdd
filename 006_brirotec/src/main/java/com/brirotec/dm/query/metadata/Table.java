/*
 * Holds the metadata of one logical table, either real (backed by a group table file) or pseudo (a
 * single key field with no file), and turns it into a data cursor. The table type decides which
 * setters accept values, so setType must run before them, while JSON loading writes the fields
 * directly and reads the type last. Relationship lists such as primary key fields, incoming
 * foreign keys and level tables are filled through package-private setters, and the collect
 * methods walk them recursively to gather tables that share a dimension, master, detail and
 * foreign tables, and the join path to every reachable field. getCursor opens the group table
 * file, keeps only the columns the chosen fields need, rewrites field, pseudo field and filter
 * expressions into positional #n references, and reports the output structure through the caller's
 * DataStruct list.
 */
package com.brirotec.dm.query.metadata;

import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.MultipathCursors;
import com.brirotec.dm.cursor.SyncCursor;
import com.brirotec.dm.op.New;
import com.brirotec.dm.query.dql.ExpressionTranslator;
import com.brirotec.dm.query.utils.JsonUtils;
import com.brirotec.dw.GroupTable;
import com.brirotec.dw.TableMetaData;
import com.brirotec.expression.Expression;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IJSONObject with setParamsFromJson and toJsonString, which use the same keys, so a
 * table written by one can be read back by the other; only the configured members travel, not the
 * derived relationship lists.
 */
public class Table extends GenericTable implements IJSONObject
{
  public static final int DIM_DEFAULT=0x0; //默认类型
  public static final int DIM_Y=0x1; //年
  public static final int DIM_M=0x2; //月
  public static final int DIM_D=0x3; //日
  public static final int DIM_YM=0x4; //年月
  public static final int DIM_YMD=0x5; //年月日
  public static final int DIM_YMD_HMIS=0x6; //年月日时分秒
  
  public static final int T_REAL=0; //物理表
  public static final int T_PSEUDO=1; //虚表
  
  private String name="";
  /**
   * Starts as pseudo, so setType(T_REAL) has to come before any setter that accepts values only
   * for real tables, or those setters throw.
   */
  private int type=T_PSEUDO;
  private int dimType=DIM_DEFAULT;
  private List<Field> fieldList = new ArrayList<Field>();
  private List<ForeignKey> foreignKeyList = new ArrayList<ForeignKey>();
  private List<PseudoField> pseudoFieldList = new ArrayList<PseudoField>();
  private List<String> pkNameList = new ArrayList<String>();
  private List<BaseTable> baseTableList = new ArrayList<BaseTable>();
  private String source = "";
  private String fileName = "";
  /**
   * Stays null until getCursor runs on a real table; it then holds the base table or named
   * sub-table last opened from the file.
   */
  private TableMetaData tableMetaData = null;
  
  /**
   * Null means not computed yet; isDim and isIsolatedDim fill these on first call and never
   * recompute them.
   */
  private Boolean dimFlag = null;
  private Boolean isolatedDimFlag = null;
  private List<LevelTable> levelTableList = new ArrayList<LevelTable>();
  private List<Field> pkFieldList = new ArrayList<Field>();
  private List<ForeignKey> foreignKeyRefList = new ArrayList<ForeignKey>();
  private List<Table> annexTableList = new ArrayList<Table>();
  private List<Table> masterTableList = new ArrayList<Table>();
  private List<Table> detailTableList = new ArrayList<Table>();
  private List<Table> foreignKeyTableList = new ArrayList<Table>();
  private List<List<Object>> genericForeignKeyList = new ArrayList<List<Object>>();
  private List<List<Object>> genericFieldList = new ArrayList<List<Object>>();
  
  private LogicMetaData logicMetaData = null;
  
  public Table(LogicMetaData lmd)
  {
    logicMetaData = lmd;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public int getType()
  {
    return type;
  }
  
  public void setType(int type)
  {
    this.type=type;
  }
  
  public List<Field> getFieldList()
  {
    return fieldList;
  }
  
  /**
   * For a pseudo table the list must be non-null and hold exactly one field, otherwise RQException
   * is thrown; a real table accepts any list. The list itself is stored, so later changes by the
   * caller show up here.
   */
  public void setFieldList(List<Field> fl)
  {
    if(this.type==T_PSEUDO)
    {
      if(fl==null || fl.size()!=1)
        throw new RQException("Field in Pseudo Table must be One!");
    }
    this.fieldList=fl;
  }
  
  public List<PseudoField> getPseudoFieldList()
  {
    return pseudoFieldList;
  }
  
  /**
   * Only a real table accepts pseudo fields; on a pseudo table this throws, which is why the type
   * has to be set first. The foreign key, base table, file name and source setters below follow
   * the same rule.
   */
  public void setPseudoFieldList(List<PseudoField> pfl)
  {
    if(this.type==T_REAL)
      this.pseudoFieldList = pfl;
    else
      throw new RQException("Pseudo Table has no PseudoField!");
  }
  
  public List<ForeignKey> getForeignKeyList()
  {
    return foreignKeyList;
  }
  
  public void setForeignKeyList(List<ForeignKey> fkl)
  {
    if(this.type==T_REAL)
      this.foreignKeyList = fkl;
    else
      throw new RQException("Pseudo Table has no ForeignKey!");
  }
  
  public List<String> getPK()
  {
    return pkNameList;
  }
  
  /**
   * Same rule as setFieldList: a pseudo table's key must be exactly one name, and a real table
   * accepts any list.
   */
  public void setPK(List<String> pkl)
  {
    if(this.type==T_PSEUDO)    
    {
      if(pkl==null ||pkl.size()!=1)
        throw new RQException("PrimaryKey in Pseudo Table must be the Only Field!");
    }
    this.pkNameList=pkl;
  }
    
  public List<BaseTable> getBaseTableList()
  {
    return baseTableList;
  }
  
  public void setBaseTableList(List<BaseTable> btl)
  {
    if(this.type==T_REAL)
      this.baseTableList = btl;
    else
      throw new RQException("Pseudo Table has no BaseTable!");
  }

  public String getFileName()
  {
    return fileName;
  }

  public void setFileName(String fileName)
  {
    if(this.type==T_REAL)
      this.fileName = fileName;
    else
      throw new RQException("Pseudo Table Reference no File!");
  }

  public String getSource()
  {
    return source;
  }

  public void setSource(String s)
  {
    if(this.type==T_REAL)
      this.source = s;
    else
      throw new RQException("Pseudo Table has no Source!");
  }
  
  public int getDimType()
  {
    return dimType;
  }
  
  public void setDimType(int dimType)
  {
    this.dimType = dimType;
  }
  
  public List<LevelTable> getLevelTableList()
  {
    return levelTableList;
  }
  
  /**
   * Package-private setters such as this one are filled by code in this package that resolves
   * relationships; the collect methods, isDim and the lookups below read the lists stored here.
   */
  void setLevelTableList(List<LevelTable> ltl)
  {
    this.levelTableList=ltl;
  }
  
  public List<Field> getPKFieldList()
  {
    return pkFieldList;
  }
  
  /**
   * isDim and isIsolatedDim cache their answers from this list, so replacing it after either has
   * been called does not change their results.
   */
  void setPKFieldList(List<Field> pkfl)
  {
    this.pkFieldList=pkfl;
  }
  
  public List<Table> getAnnexTableList()
  {
    return annexTableList;
  }
  
  void setAnnexTableList(List<Table> atl)
  {
    this.annexTableList=atl;
  }
  
  public List<Table> getMasterTableList()
  {
    return masterTableList;
  }
  
  void setMasterTableList(List<Table> mtl)
  {
    this.masterTableList=mtl;
  }
  
  public List<Table> getDetailTableList()
  {
    return detailTableList;
  }
  
  void setDetailTableList(List<Table> dtl)
  {
    this.detailTableList=dtl;
  }
  
  public List<Table> getForeignKeyTableList()
  {
    return foreignKeyTableList;
  }
  
  void setForeignKeyTableList(List<Table> fktl)
  {
    this.foreignKeyTableList=fktl;
  }
  
  public List<List<Object>> getGenericForeignKeyList()
  {
    return genericForeignKeyList;
  }
  
  void setGenericForeignKeyList(List<List<Object>> gfkl)
  {
    this.genericForeignKeyList=gfkl;
  }
  
  public List<List<Object>> getGenericFieldList()
  {
    return genericFieldList;
  }
  
  void setGenericFieldList(List<List<Object>> gfl)
  {
    this.genericFieldList=gfl;
  }
  
  public List<ForeignKey> getForeignKeyRefList()
  {
    return foreignKeyRefList;
  }
  
  /**
   * Holds foreign keys of other tables that point at this one; collectSameDimTables and
   * collectDetailTables follow them back to the referencing table through getTable.
   */
  void setForeignKeyRefList(List<ForeignKey> fkl)
  {
    this.foreignKeyRefList=fkl;
  }
  
  /**
   * True only when the table has exactly one primary key field and that field is part of no
   * foreign key. A composite key such as (orderId, lineNo) gives false, and so does a single key
   * field that references another table.
   */
  public Boolean isDim()
  {
    if(dimFlag==null)
    {
      dimFlag=false;
      if(pkFieldList.size()==1)
      {
        if(pkFieldList.get(0).getForeignKeyList().isEmpty())
          dimFlag=true;
      }
    }
    return dimFlag;
  }
  
  /**
   * Narrows isDim: the dimension must also have no incoming foreign keys and its key field must be
   * neither source nor target of any level function. The isDim check first guarantees that
   * pkFieldList.get(0) exists.
   */
  public Boolean isIsolatedDim()
  {
    if(isolatedDimFlag==null)
    {
      isolatedDimFlag=false;
      if(isDim())
      {
        if(foreignKeyRefList.isEmpty())
        {
          List<LevelFunction> lvfList = pkFieldList.get(0).getLevelFunctionList();
          List<LevelFunction> lvfrList = pkFieldList.get(0).getLevelFunctionRefList();
          if(lvfList.isEmpty() && lvfrList.isEmpty())
            isolatedDimFlag=true;
        }
      }
    }
    return isolatedDimFlag;
  }
  
  /**
   * Gathers the tables whose primary key coincides with this one's, in either direction of a
   * foreign key, and returns them appended to the list passed in. For example, if A's key id
   * references B and B's key is id, the result is [A, B] plus whatever B reaches the same way.
   */
  List<Table> collectSameDimTables(List<Table> sameDimTableList, boolean firstBrowse)
  {
    if(sameDimTableList==null)
      throw new RuntimeException("");
    List<Table> resultList=null;
    List<Table> tableList = new ArrayList<Table>();
    resultList = new ArrayList<Table>();
    // On recursive calls this table is already in the incoming list, because its caller added it,
    // so it is not added twice.
    if(!sameDimTableList.contains(this))
      tableList.add(this);
    if(!pkFieldList.isEmpty())
    {
      // Only the outermost call checks that every key field has a dimension; a null getDim throws
      // RQException, so a key holding a measure stops the walk.
      if(firstBrowse)
      {
        for(Field field : pkFieldList)
        {
          Field dimField = field.getDim();
          if(dimField==null)
          {
            StringBuffer msg = new StringBuffer();
            msg.append("measure in primary key!\n");
            throw new RQException(msg.toString());
          }
        }
      }
      for(ForeignKey foreign : foreignKeyList)
      {
        Table refTable = foreign.getRefTable();
        if(!sameDimTableList.contains(refTable))
        {
          if(!tableList.contains(refTable))
          {
            // An outgoing key counts only when its fields equal this table's whole primary key; a
            // key over part of the primary key leads to a master table instead.
            if(foreign.equalFields(pkFieldList))
            {
              tableList.add(refTable);
            }
          }
        }
      }
      for(ForeignKey foreign : foreignKeyRefList)
      {
        Table table = foreign.getTable();
        if(!sameDimTableList.contains(table))
        {
          if(!tableList.contains(table))
          {
            // An incoming key counts only when it covers the referencing table's whole primary
            // key.
            if(foreign.equalFields(foreign.getTable().getPKFieldList()))
            {
              tableList.add(table);
            }
          }
        }
      }
    }
    // A new list is built and returned; the list passed in is not changed, so callers must use the
    // return value.
    resultList.addAll(sameDimTableList);
    resultList.addAll(tableList);
    // Each recursive call gets a list that already holds every table found so far, so a table is
    // visited once and cycles among tables end.
    for(Table table: tableList)
    {
      resultList = table.collectSameDimTables(resultList, false);
    }
    return resultList;
  }
  
  /**
   * Collects master tables: tables referenced by part of a primary key of this table's
   * same-dimension group, plus destination dimensions of level functions on a single key
   * dimension. Each found table is expanded with its own same-dimension group and then searched
   * again for its masters, so the result holds the input list followed by all masters up the
   * chain.
   */
  List<Table> collectMasterTables(List<Table> masterTableList, boolean firstBrowse)
  {
    if(masterTableList==null)
      throw new RuntimeException("");
    List<Table> resultList=null;
    List<Table> tableList = new ArrayList<Table>();
    resultList = new ArrayList<Table>();
    if(!pkFieldList.isEmpty())
    {
      if(firstBrowse)
      {
        for(Field field : pkFieldList)
        {
          Field dimField = field.getDim();
          if(dimField==null)
          {
            StringBuffer msg = new StringBuffer();
            msg.append("measure in primary key!\n");
            throw new RQException(msg.toString());
          }
        }
      }
      List<Table> sameDimTableList = new ArrayList<Table>();
      sameDimTableList = this.collectSameDimTables(sameDimTableList, true);
      for(Table sameDimTable : sameDimTableList)
      {
        List<Field> pkList = sameDimTable.getPKFieldList();
        List<ForeignKey> fkList = sameDimTable.getForeignKeyList();      
        for(ForeignKey foreign : fkList)
        {
          // A key with fewer fields than the primary key, all of them primary, points to a master.
          // With key (orderId, lineNo) and a foreign key on orderId alone, the orders table is
          // added.
          if(pkList.size()>foreign.getFieldList().size())
          {
            boolean partFlag=true;
            for(Field field : foreign.getFieldList())
            {
              if(!field.isPrimary())
              {
                partFlag=false;
                break;
              }
            }
            if(partFlag)
            {
              Table refTable = foreign.getRefTable();
              if(!masterTableList.contains(refTable))
              {
                if(!tableList.contains(refTable))
                  tableList.add(refTable);
              }
            }
          }
        }
        // For a single-field key, a dimension without getDim is skipped; otherwise each level
        // function leads to the dimension it rolls up to, which is treated as a master.
        if(pkList.size()==1)
        {
          Field dimField = pkList.get(0).getDim();
          if(dimField==null)
            continue;
          List<LevelFunction> levelList = dimField.getLevelFunctionList();
          for(LevelFunction level : levelList)
          {
            Table destDim = level.getDestDim().getTable();
            if(!masterTableList.contains(destDim) && !tableList.contains(destDim))
            {
              tableList.add(destDim);
            }
          }
        }
      }
      // Each found master is widened to its same-dimension group with firstBrowse true, so a
      // master whose key holds a measure throws here too.
      List<Table> tempList =  new ArrayList<Table>();
      tempList.addAll(tableList);
      for(Table masterTable : tableList)
      {
        tempList = masterTable.collectSameDimTables(tempList, true);
      }
      tableList = tempList;
      resultList.addAll(masterTableList);
      for(Table table : tableList)
      {
        if(!resultList.contains(table))
          resultList.add(table);
      }
      // Recursion receives the accumulated list, so masters already found are not searched again.
      for(Table masterTable : tableList)
      {
        resultList = masterTable.collectMasterTables(resultList, false);
      }
    }
    return resultList;
  }
  
  /**
   * Mirrors collectMasterTables in the other direction: detail tables are those whose primary key
   * is longer than an incoming foreign key made only of key fields, plus source dimensions of
   * level functions that roll up into this dimension. Found tables are widened to their
   * same-dimension groups and searched again for details.
   */
  List<Table> collectDetailTables(List<Table> detailTableList, boolean firstBrowse)
  {
    if(detailTableList==null)
      throw new RuntimeException("");
    List<Table> resultList=null;
    List<Table> tableList = new ArrayList<Table>();
    resultList = new ArrayList<Table>();
    if(!pkFieldList.isEmpty())
    {
      if(firstBrowse)
      {
        for(Field field : pkFieldList)
        {
          Field dimField = field.getDim();
          if(dimField==null)
          {
            StringBuffer msg = new StringBuffer();
            msg.append("measure in primary key!\n");
            throw new RQException(msg.toString());
          }
        }
      }
      List<Table> sameDimTableList = new ArrayList<Table>();
      sameDimTableList = this.collectSameDimTables(sameDimTableList, true);
      for(Table sameDimTable : sameDimTableList)
      {
        List<ForeignKey> fkRefList = sameDimTable.getForeignKeyRefList();      
        for(ForeignKey foreign : fkRefList)
        {
          // With orders keyed by orderId and a lines table keyed by (orderId, lineNo) whose
          // foreign key on orderId points here, 2 > 1 and orderId is primary, so the lines table
          // is a detail.
          if(foreign.getTable().getPKFieldList().size()>foreign.getFieldList().size())
          {
            boolean fkFullFlag=true;
            for(Field field : foreign.getFieldList())
            {
              if(!field.isPrimary())
              {
                fkFullFlag=false;
                break;
              }
            }
            if(!fkFullFlag)
              continue;
            Table table = foreign.getTable();
            if(!detailTableList.contains(table))
            {
              if(!tableList.contains(table))
                tableList.add(table);
            }
          }
        }
        // Level functions are read only for dimensions, which also guarantees that the key list
        // has exactly one field.
        if(!sameDimTable.isDim())
          continue;
        List<LevelFunction> refList = sameDimTable.getPKFieldList().get(0).getLevelFunctionRefList();
        for(LevelFunction level : refList)
        {
          Table srcDim = level.getSrcDim().getTable();
          if(!detailTableList.contains(srcDim) && !tableList.contains(srcDim))
          {
            tableList.add(srcDim);
          }
        }
      }
      // Widening and recursion work as in collectMasterTables; the incoming list leads the result
      // and each table appears once.
      List<Table> tempList =  new ArrayList<Table>();
      tempList.addAll(tableList);
      for(Table detailTable : tableList)
      {
        tempList = detailTable.collectSameDimTables(tempList, true);
      }
      tableList = tempList;
      resultList.addAll(detailTableList);
      for(Table table : tableList)
      {
        if(!resultList.contains(table))
          resultList.add(table);
      }
      for(Table detailTable: tableList)
      {
        resultList = detailTable.collectDetailTables(resultList, false);
      }
    }
    return resultList;
  }
  
  /**
   * Finds tables referenced by foreign keys leaving this table's same-dimension group, excluding
   * tables inside the group, then widens each to its own same-dimension group. The result starts
   * with the directly referenced tables in the order their keys were met.
   */
  List<Table> collectForeignTables()
  {
    List<Table> sameDimTableList = new ArrayList<Table>();
    sameDimTableList = this.collectSameDimTables(sameDimTableList, true);
    List<Table> foreignTableList = new ArrayList<Table>();
    for(Table sameDimTable : sameDimTableList)
    {
      List<ForeignKey> foreignList = sameDimTable.getForeignKeyList();
      for(ForeignKey foreign : foreignList)
      {
        Table foreignTable = foreign.getRefTable();
        if(!sameDimTableList.contains(foreignTable))
        {
          foreignTableList.add(foreignTable);
        }
      }
    }
    List<Table> resultList = new ArrayList<Table>();
    resultList.addAll(foreignTableList);
    for(Table foreignTable : foreignTableList)
    {
      resultList = foreignTable.collectSameDimTables(resultList, true);
    }
    return resultList;
  }
  /**
   * 构建广义外键列表
   * @param genericForeignTableList List<Table>
   * @param firstBrowse boolean
   * @return Map<GenericForeignKey, List<Object>>
   */
  Map<GenericForeignKey, List<Object>> collectGenericForeignMap
    (List<Table> genericForeignTableList, boolean firstBrowse)
  {
    // Maps every foreign key and level function reachable from this table's same-dimension group
    // to the path that reaches it. The path starts with the table on the outermost call and then
    // lists each key along the way: with A -fk1-> B -fk2-> C, fk1 maps to [A, fk1] and fk2 to [A,
    // fk1, fk2].
    List<Table> sameDimTableList = new ArrayList<Table>();
    sameDimTableList = this.collectSameDimTables
      (sameDimTableList, true);
    List<Table> tableList = new ArrayList<Table>();
    for(Table sameDimTable : sameDimTableList)
    {
      if(!genericForeignTableList.contains(sameDimTable))
        tableList.add(sameDimTable);
    }
    // The caller's list is the visited set shared by the whole recursion; tables are added before
    // any recursive call, so a group already visited yields an empty map and no loop forms.
    genericForeignTableList.addAll(tableList);
    Map<Table, List<Object>> tableMap = new LinkedHashMap<Table, List<Object>>();
    Map<GenericForeignKey, List<Object>> resultMap = new LinkedHashMap<GenericForeignKey, List<Object>>();
    for(Table table : tableList)
    {
      for(ForeignKey foreign : table.getForeignKeyList())
      {
        // On the outermost call the path begins with the table owning the key; inner calls start
        // with the key alone because the caller prepends the path to that table.
        if(firstBrowse)
        {
          List<Object> link = new ArrayList<Object>();                    
          link.add(table);
          link.add(foreign);
          resultMap.put(foreign, link);
          // Only targets not yet visited are queued for recursion; the map keeps one path per
          // target table, the last key found for it.
          Table refTable = foreign.getRefTable();
          if(!genericForeignTableList.contains(refTable))
            tableMap.put(refTable, link);
        }
        else
        {
          List<Object> link = new ArrayList<Object>();
          link.add(foreign);
          resultMap.put(foreign, link);
          Table refTable = foreign.getRefTable();
          if(!genericForeignTableList.contains(refTable))
            tableMap.put(refTable, link);
        }
      }
      // For a dimension, each level function on its single key field is a further path, handled
      // like a foreign key and reaching getRefTable.
      if(table.isDim())
      {
        List<LevelFunction> lvList = table.getPKFieldList().get(0).getLevelFunctionList();
        for(LevelFunction level : lvList)
        {
          if(firstBrowse)
          {
            List<Object> link = new ArrayList<Object>();                    
            link.add(table);
            link.add(level);
            resultMap.put(level, link);
            Table refTable = level.getRefTable();
            if(!genericForeignTableList.contains(refTable))
              tableMap.put(refTable, link);
            resultMap.put(level, link);
          }
          else
          {
            List<Object> link = new ArrayList<Object>();
            link.add(level);
            resultMap.put(level, link);
            Table refTable = level.getRefTable();
            if(!genericForeignTableList.contains(refTable))
              tableMap.put(refTable, link);
          }                    
        }
      }
    }
    // Each queued table is searched in insertion order, and its entries are stored with the path
    // to that table in front. A later queued table may already be visited by then and contributes
    // nothing.
    for(Table table : tableMap.keySet())
    {
      Map<GenericForeignKey, List<Object>> genericMap = table.collectGenericForeignMap(genericForeignTableList, false);
      for(Map.Entry<GenericForeignKey, List<Object>> entry : genericMap.entrySet())
      {
        List<Object> link = new ArrayList<Object>();
        link.addAll(tableMap.get(table));
        link.addAll(entry.getValue());
        resultMap.put(entry.getKey(), link);
      }
    }
    return resultMap;
  }
  /**
   * 构建广义字段列表
   * @return Map<Field, List<Object>>
   */
  Map<Field, List<Object>> collectGenericFieldMap()
  {
    // Maps every field and pseudo field reachable from this table to the path of tables and keys
    // that leads to it. Fields of the table's own same-dimension group map to [table, field];
    // fields beyond a foreign key map to that key's path followed by the field.
    Map<Field, List<Object>> resultMap = new LinkedHashMap<Field, List<Object>>(); //定义返回map
    //收集自身及关联维表唯一键、普通键
    List<Table> tableList = new ArrayList<Table>();    
    // These tables also act as the covered set below, so their fields are never given a longer
    // path.
    tableList = this.collectSameDimTables(tableList, true);
    for(Table table : tableList)
    {
      for(Field field : table.getFieldList())
      {
        List<Object> link = new ArrayList<Object>();
        link.add(table);
        link.add(field);
        resultMap.put(field, link);
      }
      for (PseudoField pseudoField : table.getPseudoFieldList()) 
      {
        List<Object> link = new ArrayList<Object>();
        link.add(table);
        link.add(pseudoField);
        resultMap.put(pseudoField, link);
      }
    }    
    //广义外键关联表及级次对应系列维表
    List<Table> genericForeignTableList = new ArrayList<Table>();
    // Reuses the key paths from collectGenericForeignMap; its visited list starts empty here.
    Map<GenericForeignKey, List<Object>> genericForeignMap = this.collectGenericForeignMap(genericForeignTableList, true);
    for(Map.Entry<GenericForeignKey, List<Object>> entry : genericForeignMap.entrySet())
    {
      GenericForeignKey generic = entry.getKey();
      //收集关联维表唯一键、普通键
      Table refTable = generic.getRefTable() instanceof Table ? (Table) generic.getRefTable() : null;
      List<Table> annexTableList = new ArrayList<Table>();
      // Each key's target is widened to its same-dimension group, and only groups not yet covered
      // add fields.
      annexTableList = refTable.collectSameDimTables(annexTableList, true);    
      for(Table table : annexTableList)
      {
        if(!tableList.contains(table))
        {
          for(Field field : table.getFieldList())
          {
            // The first path found for a field wins; later keys that reach the same field do not
            // replace it.
            if(!resultMap.containsKey(field))
            {
              List<Object> link = new ArrayList<Object>();
              link.addAll(entry.getValue());
              if(generic instanceof ForeignKey)
              {
                link.add(field);
              }
              else if(generic instanceof LevelFunction)
              {
                LevelFunction level = (LevelFunction) generic;
                // Through a level function the destination dimension field itself is not appended,
                // so its path ends at the level function, as with [A, level]; other fields get the
                // field added at the end.
                if(!field.equals(level.getDestDim()))
                  link.add(field);
              }
              resultMap.put(field, link);
            }
          }
          for (Iterator<PseudoField> iterator = table.getPseudoFieldList().iterator(); iterator.hasNext();) 
          {
            Field pseudoField = iterator.next();
            if(resultMap.containsKey(pseudoField))
            {
              continue;
            }
            List<Object> link = new ArrayList<Object>();
            link.addAll(entry.getValue());
            if(generic instanceof ForeignKey)
            {
              link.add(pseudoField);
            }
            else if(generic instanceof LevelFunction)
            {
              LevelFunction level = (LevelFunction) generic;
              if(!pseudoField.equals(level.getDestDim()))
                link.add(pseudoField);
            }
            resultMap.put(pseudoField, link);
          }
          // The table is marked covered only after its fields and pseudo fields are mapped, so a
          // second key reaching the same table skips it.
          tableList.add(table);
        }
      }
    }
    return resultMap;
  }
  
  /**
   * 返回当前表的Cursor
   * @param Context ctx
   * @param String[] fieldNames 指定需要加载的FieldNames
   * @param filter 过滤表达式
   * @return ICursor
   */
  public ICursor getCursor(Context ctx, String[] fieldNames, int parallel, List<DataStruct> dsList, String filter)
  {    
    // Returns null for a pseudo table, and also when the opened table reports no column names; in
    // both cases dsList is still replaced with the output structure. parallel above 1 splits or
    // shares the scan across that many cursors.
    ICursor icur = null;
    if (this.type == T_REAL)
    {
      String[] cols =null;
      List<Field> fieldList = this.fieldList; //需要加载的字段
      List<PseudoField> pseudoFieldList = this.pseudoFieldList;
      
      if (fieldList.isEmpty())
        throw new RuntimeException("Table has not Field!");
      if (dsList == null)
        throw new RuntimeException("DataStruct List is Null!");
      if (parallel <= 0)
        throw new RuntimeException("Parallel Number Must be Larger Than Zero!");
      
      //获取指定fieldname的field
      if (fieldNames == null || fieldNames.length == 0) //加载全部字段
      {
        fieldList = this.fieldList;
        pseudoFieldList = this.pseudoFieldList;
      }
      else
      { 
        // Requested names are matched case-insensitively, fields before pseudo fields; the chosen
        // lists follow the order of fieldNames, and an unknown name throws.
        fieldList = new ArrayList<Field>();
        pseudoFieldList = new ArrayList<PseudoField>();
        for (String fieldName : fieldNames)
        {
          boolean isPF = true;
          for(Field field: this.fieldList)
          {
            if (field.getName().equalsIgnoreCase(fieldName))
            {
              fieldList.add(field);
              isPF = false;
              break;
            }
          }
          if (isPF)
          {
            for(PseudoField pseudoField:  this.pseudoFieldList)
            {
              if (pseudoField.getName().equalsIgnoreCase(fieldName))
              {
                pseudoFieldList.add(pseudoField);
                isPF = false;
                break;
              }
            }
          }
          if (isPF)
          {
            throw new RuntimeException("");
          }
        }
      }
      // Pseudo field names are replaced by their parenthesised sources first, then field names by
      // theirs, so a pseudo source written in field names ends up in column terms after the second
      // pass. An empty filter becomes null, meaning no filter.
      if(filter!=null)
      {
        if(!filter.isEmpty())
        {
          Map<String, String> n2cMap = new LinkedHashMap<String, String>();
          for(PseudoField pseudoField : pseudoFieldList)
          {
            n2cMap.put(pseudoField.getName(), "("+pseudoField.getSource()+")");
          }
          filter = ExpressionTranslator.translateExp(filter, n2cMap);
          n2cMap.clear();
          for(Field field : fieldList)
          {
            n2cMap.put(field.getName(), "("+field.getSource()+")");
          }
          filter = ExpressionTranslator.translateExp(filter, n2cMap);
        }
        else
        {
          filter=null;
        }
      }
      //获取文件对象参数
      //打开GroupTable文件，获取BaseTable
      FileObject fileObject = new FileObject(this.fileName, null, "sp", null);
      if (!fileObject.isExists())
        throw new RQException("GroupTable File is not Exist!");
      GroupTable groupTable;
      try
      {
        groupTable = GroupTable.createGroupTable(fileObject.getLocalFile().file(), ctx);
        // A null or empty source reads the base table itself; otherwise the named sub-table of the
        // base table is used.
        if(this.source==null || this.source.isEmpty())
          tableMetaData = groupTable.getBaseTable();
        else
          tableMetaData = groupTable.getBaseTable().getTableMetaData(this.source);
      }
      catch (IOException e)
      {
        throw new RQException(e.getMessage(),e);
      }
      String[] colNames = tableMetaData.getColNames();
      List<String> colNameList = new ArrayList<String>();
      if (colNames != null)
      {
        //从colNames筛选出column，构建Expression的Expression参数[]
        for (int i = 0; i < fieldList.size(); i++)
        {
          Field field =  fieldList.get(i);
          String fieldSource = field.getSource();
          // Each field source is first normalised against the table's column names; a column is
          // kept when its name occurs anywhere in the text, found by substring search, so the read
          // list holds only columns some chosen field needs.
          Map<String, String> stdMap = new LinkedHashMap<String, String>();
          for (int k = 0; k < colNames.length; k++)
          {
            String colName = colNames[k];
            stdMap.put(colName, colName);
          }
          // 将field中表达式的字段列名替换成标准表达式字符串 正确的表达式字符串（fieldSource）
          fieldSource = ExpressionTranslator.translateExp(fieldSource, stdMap);
          for (int k = 0; k < colNames.length; k++)
          {
            String colName = colNames[k];
            if (fieldSource.indexOf(colName) != -1)
              if(!colNameList.contains(colName))
                colNameList.add(colName);
          }
        }

        // colNames now holds just the needed columns in order of first use, and every #n below
        // counts within this shortened list.
        colNames = new String[colNameList.size()];
        colNameList.toArray(colNames);

        //筛选出字段与BaseTable相对应，并使用#[i]的表达形式，i从1开始
        //构建['field1','field2']的fields字段数组。
        Expression[] exps = new Expression[fieldList.size()];
        cols = new String[fieldList.size()];
        for (int i = 0; i < fieldList.size(); i++)
        {
          Field field = fieldList.get(i);
          String fieldSource = field.getSource();
          // Column names become 1-based positions: with columns [price, qty], a source price*qty
          // turns into #1*#2.
          Map<String, String> n2cMap = new LinkedHashMap<String, String>();
          for (int k = 0; k < colNames.length; k++) //#从1开始
          {
            String colName = colNames[k];
            n2cMap.put(colName, "#" + (k + 1));
            //字段列表筛选出表达式的字段列表，这些字段与cursor对象的colNames相对应，用#加序数表示
            fieldSource = ExpressionTranslator.translateExp(fieldSource, n2cMap);
          }
          exps[i] = new Expression(fieldSource);
          cols[i] = field.getName();
        }

        // Without a filter the cursor gets the constant expression true.
        Expression filterExp=new Expression("true");
        //判断有无可利用的索引
        String indexName = null;
        // An index is sought only when the filter uses columns an index covers; if none is chosen,
        // the filter is rewritten to #n positions before use, while an index scan receives it with
        // column names.
        if(filter!=null)
        {
          filterExp=new Expression(filter);
          //获取索引
          String[] indexFields = TableMetaData.getExpFields(filterExp, colNames);
          if(indexFields!=null)
            indexName = tableMetaData.chooseIndex(indexFields);
          if(indexName==null)
          {
            Map<String, String> n2cMap = new LinkedHashMap<String, String>();
            for (int k = 0; k < colNames.length; k++)
            {
              String colName = colNames[k];
              n2cMap.put(colName, "#" + (k + 1));
            }
            filter = ExpressionTranslator.translateExp(filter, n2cMap);
            filterExp=new Expression(filter);
          }
        }
        
        // A plain scan with parallel above 1 opens one segment cursor per part, numbered 1 to
        // parallel, and merges them with MultipathCursors.
        if(indexName==null)
        {
          if (parallel == 1)
          {
            icur = tableMetaData.cursor(colNames, filterExp, ctx);
          }
          else
          {
            ICursor[] icurs = new ICursor[parallel];
            for(int i=0, len=icurs.length; i<len; i++)
            {
              icurs[i] = tableMetaData.cursor(colNames, filterExp, ctx, i + 1, parallel);
            }
            icur = new MultipathCursors(icurs, ctx);
          }          
        }
        else
        {
          // An index scan opens one index cursor; for parallel above 1 every path is a SyncCursor
          // over that same cursor, so the paths share its rows rather than splitting the file.
          icur = tableMetaData.icursor(colNames, filterExp, indexName, ctx);
          if(parallel>1)
          {
            ICursor[] icurs = new ICursor[parallel];
            for (int i = 0; i < parallel; i++)
            {
              icurs[i] = new SyncCursor(icur);
            }
            icur=new MultipathCursors(icurs,ctx);
          }
        }
        // Turns the raw columns into one column per chosen field, named after the field and
        // computed from its #n expression.
        if(icur!=null) icur.addOperation(new New(exps, cols, null), ctx);
        
        // Pseudo fields are added by a second step: the field columns pass through as #1..#n, and
        // each pseudo source has field names replaced by those positions. With fields [a, b] and a
        // pseudo source a+b, the pseudo column is #1+#2.
        if(!pseudoFieldList.isEmpty())
        {
          Expression[] newExps = new Expression[fieldList.size() + pseudoFieldList.size()];
          String[] newCols = new String[fieldList.size() + pseudoFieldList.size()];
          
          for (int i = 0; i < fieldList.size(); i++)
          {
            Field field = fieldList.get(i);
            String source = String.format("#%d", i + 1);
            newExps[i] = new Expression(source);
            newCols[i] = field.getName();
          }
          int sz = fieldList.size();
          for (int j = sz; j < sz + pseudoFieldList.size(); j++)
          {
            PseudoField pseudoField = pseudoFieldList.get(j - sz);
            String source = pseudoField.getSource();
            
            Map<String, String> n2cMap = new LinkedHashMap<String, String>();
            for (int k = 0; k < fieldList.size(); k++)
            {
              Field field = fieldList.get(k);
              n2cMap.put(field.getName(), "#" + (k+1));
            }
            //将伪字段表达式中的字段名替换为#加序数
            source = ExpressionTranslator.translateExp(source, n2cMap);
            
            newExps[j] = new Expression(source);
            newCols[j] = pseudoField.getName();
          }
          if(icur!=null) icur.addOperation(new New(newExps, newCols, null), ctx);
        }
      }
      // The reported structure lists fields then pseudo fields in cursor order, and its primary
      // key is made only of chosen fields marked primary.
      cols = new String[fieldList.size() + pseudoFieldList.size()];
      List<String> pkList = new ArrayList<String>();
      int sz = fieldList.size();
      for (int i = 0; i < cols.length; i++)
      {
        if(i<sz)
        {
          Field field = fieldList.get(i);
          cols[i] = field.getName();
          if(field.isPrimary())
            pkList.add(cols[i]);
        }
        else
        {
          PseudoField pseudoField = pseudoFieldList.get(i - sz);
          cols[i] = pseudoField.getName();
        }
      }
      DataStruct ds = new DataStruct(cols);
      String[] pks=new String[pkList.size()];
      pkList.toArray(pks);
      ds.setPrimary(pks);
      // dsList works as an output parameter: whatever it held is dropped and replaced by the
      // single structure.
      dsList.clear();
      dsList.add(ds);
    }
    else
    {
      // A pseudo table has no data to read; its structure is its one field, which is also the key.
      icur=null;
      String cols[] = {fieldList.get(0).getName()};
      DataStruct ds = new DataStruct(cols);
      ds.setPrimary(cols);
      dsList.clear();
      dsList.add(ds);
    }
    return icur;
  }
  
  /**
   * These lookups scan the list in order, compare names case-insensitively, return the first match
   * and return null when none matches.
   */
  public Field getFieldByName(String fieldName)
  {
    for(Field field : fieldList)
    {
      if(field.getName().equalsIgnoreCase(fieldName))
        return field;
    }
    return null;
  }
  
  public ForeignKey getForeignKeyByName(String fkName)
  {
    for(ForeignKey fk : foreignKeyList)
    {
      if(fk.getName().equalsIgnoreCase(fkName))
        return fk;
    }
    return null;
  }
  
  public PseudoField getPseudoFieldByName(String pfName)
  {
    for(PseudoField pf : pseudoFieldList)
    {
      if(pf.getName().equalsIgnoreCase(pfName))
        return pf;
    }
    return null;
  }
  
  public BaseTable getBaseTableByName(String btName)
  {
    for(BaseTable bt : baseTableList)
    {
      if(bt.getTableName().equalsIgnoreCase(btName))
        return bt;
    }
    return null;
  }
  
  public LevelTable getLevelTableByName(String ltName)
  {
    for(LevelTable lt : levelTableList)
    {
      if(lt.getTableName().equalsIgnoreCase(ltName))
        return lt;
    }
    return null;    
  }
  
  public Field getPKFieldByName(String pkFieldName)
  {
    for(Field pkf : pkFieldList)
    {
      if(pkf.getName().equalsIgnoreCase(pkFieldName))
        return pkf;
    }
    return null;  
  }
  
  public ForeignKey getForeignKeyRefByName(String fkRefName)
  {
    for(ForeignKey fkRef : foreignKeyRefList)
    {
      if(fkRef.getName().equalsIgnoreCase(fkRefName))
        return fkRef;
    }
    return null;  
  }
  
  public Table getAnnexTableByName(String atName)
  {
    for(Table at : annexTableList)
    {
      if(at.getName().equalsIgnoreCase(atName))
        return at;
    }
    return null;  
  }
  
  public Table getDetailTableByName(String dtName)
  {
    for(Table dt : detailTableList)
    {
      if(dt.getName().equalsIgnoreCase(dtName))
        return dt;
    }
    return null;  
  }
  
  public Table getMasterTableByName(String mtName)
  {
    for(Table mt : masterTableList)
    {
      if(mt.getName().equalsIgnoreCase(mtName))
        return mt;
    }
    return null;  
  }
  
  public Table getForeignKeyTableByName(String fktName)
  {
    for(Table fkt : foreignKeyTableList)
    {
      if(fkt.getName().equalsIgnoreCase(fktName))
        return fkt;
    }
    return null;  
  }
  
  public LogicMetaData getLogicMetaData()
  {
    return logicMetaData;
  }
  
  @Override
  public void setParamsFromJson(JSONObject jsonObject)
  {
    // A null object leaves the table unchanged.
    if(jsonObject==null)
    {
      return;
    }
    
    try
    {
      // org.json's getJSONArray throws when the key is missing or is not an array, so the catch
      // leaves the current list untouched in that case; a failure while reading elements stops
      // that list after the last entry already added.
      JSONArray tjarr = jsonObject.getJSONArray("baseTableList");
      if(tjarr!=null)
      { 
        this.baseTableList.clear();
        for(int i=0;i<tjarr.length();i++)
        {
          BaseTable baseTable1 = new BaseTable(this.logicMetaData);
          baseTable1.setParamsFromJson(JsonUtils.getJSONObject(tjarr.get(i)));
          this.baseTableList.add(baseTable1);
        }
      }
    }
    catch(Exception ex){};
    
    // Scalars are assigned straight to the fields, bypassing the setters, so the type checks do
    // not apply while loading.
    this.dimType = JsonUtils.getInt(jsonObject, "dimType");
    
    try
    {
      JSONArray tjarr = jsonObject.getJSONArray("fieldList");
      if(tjarr!=null)
      { 
        this.fieldList.clear();
        for(int i=0;i<tjarr.length();i++)
        {
          Field field1 = new Field(this.logicMetaData);
          field1.setParamsFromJson(JsonUtils.getJSONObject(tjarr.get(i)));
          this.fieldList.add(field1);
        }
      }
    }
    catch(Exception ex){};
    
    this.fileName = JsonUtils.getString(jsonObject, "fileName");
    
    try
    {
      JSONArray tjarr = jsonObject.getJSONArray("fkList");
      if(tjarr!=null)
      { 
        this.foreignKeyList.clear();
        for(int i=0;i<tjarr.length();i++)
        {
          ForeignKey fk1 = new ForeignKey(this.logicMetaData);
          fk1.setParamsFromJson(JsonUtils.getJSONObject(tjarr.get(i)));
          this.foreignKeyList.add(fk1);
        }
      }
    }
    catch(Exception ex){};
    
    this.name = JsonUtils.getString(jsonObject, "name");
    try
    {
      JSONArray tjarr = jsonObject.getJSONArray("pkNameList");
      if(tjarr!=null)
      { 
        this.pkNameList.clear();
        for(int i=0;i<tjarr.length();i++)
        {
          // A bad key name is printed and skipped, so the remaining names are still read.
          try
          {
            this.pkNameList.add(tjarr.getString(i));
          }
          catch(Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }
    }
    catch(Exception ex){};
    
    try
    {
      JSONArray tjarr = jsonObject.getJSONArray("pseudoFieldList");
      if(tjarr!=null)
      { 
        this.pseudoFieldList.clear();
        for(int i=0;i<tjarr.length();i++)
        {
          PseudoField pf1 = new PseudoField(this.logicMetaData);
          pf1.setParamsFromJson(JsonUtils.getJSONObject(tjarr.get(i)));
          this.pseudoFieldList.add(pf1);
        }
      }
    }
    catch(Exception ex){};
    
    this.source = JsonUtils.getString(jsonObject, "source");
    // The type is read last and not checked against the loaded lists, so a pseudo table can end up
    // holding several fields here.
    this.type = JsonUtils.getInt(jsonObject, "type");
  }  
  
  @Override
  public String toJsonString() throws JSONException
  {
    // Writes the same keys setParamsFromJson reads, including fkList for the foreign keys; the
    // cached flags, the metadata links and the relationship lists filled by the package setters
    // are not written.
    JSONObject jobj = new JSONObject();
    
    JsonUtils.setList(jobj, "baseTableList", this.baseTableList);
    jobj.put("dimType", this.dimType);
    JsonUtils.setList(jobj, "fieldList", this.fieldList);
    jobj.put("fileName", this.fileName);
    JsonUtils.setList(jobj, "fkList", this.foreignKeyList);
    jobj.put("name", this.name);
    JsonUtils.setList(jobj, "pkNameList", this.pkNameList);
    JsonUtils.setList(jobj, "pseudoFieldList", this.pseudoFieldList);
    jobj.put("source", this.source);
    jobj.put("type", this.type);

    return jobj.toString();
  }

  /**
   * Returns the table opened by the last getCursor call on a real table, or null before that.
   */
  public TableMetaData getTableMetaData()
  {
    return tableMetaData;
  }
}
