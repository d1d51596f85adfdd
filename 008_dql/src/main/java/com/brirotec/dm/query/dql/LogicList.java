package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.IJSONObject;
import com.brirotec.dm.query.metadata.LevelFunction;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.PseudoField;
import com.brirotec.dm.query.metadata.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LogicList {
    private List<Object[]> result = new ArrayList<Object[]>();

    private LogicMetaData lmd = null;

    public LogicList(String dql, LogicMetaData lmd) {
        this.lmd = lmd;

        Token[] tokens = Tokenizer.parse(dql);
        
        int count = tokens.length;
        if (count == 0) {
            throw new RQException("语法错误");
        }
        
        parseList(tokens, 0, tokens.length);
    }

    private void parseList(Token[] tokens, int start, int next) {
        if (!tokens[start].isKeyWord("LIST")) {
            throw new RQException("This is not a list command!");
        }
        start++;
        
        if (start >= next) {
            throw new RQException("语法错误");
        }
        
        int colPos = start;
        int ofPos = -1;
        
        Token token;
        for (int i = colPos; i < next; i++) {
            token = tokens[i];
            if (token.isKeyWord("OF")) {
                if (ofPos != -1) {
                    throw new RQException("语法错误");
                }
                ofPos = i;
            }
        }
        
        if (ofPos == -1) {
            if (tokens[start].isKeyWord("TABLE")) {
                if (start + 1 == next) {
                    addTableList();
                } else {
                    throw new RQException("语法错误");
                }
            } else if (tokens[start].isKeyWord("DIM")) {
                if (start + 1 == next) {
                    addDimList();
                } else {
                    throw new RQException("语法错误");
                }
            } else {
                throw new RQException("语法错误");
            }
        } else {
            if (tokens[start].isKeyWord("DIM") && start + 4 == next && tokens[start + 1].isKeyWord("TABLE") && tokens[start + 2].isKeyWord("OF") && tokens[start + 3].getType()=='\u0001') {
                Table tb = getTable(tokens[start + 3].getString());
                addAnnexTables(tb);
            } else if (tokens[start].isKeyWord("SUB") && start + 4 == next && tokens[start + 1].isKeyWord("TABLE") && tokens[start + 2].isKeyWord("OF") && tokens[start + 3].getType()=='\u0001') {
                Table tb = getTable(tokens[start + 3].getString());
                addDetailTables(tb);
            } else if (tokens[start].isKeyWord("LAYER") && start + 3 == next && tokens[start + 1].isKeyWord("OF") && tokens[start + 2].getType()=='\u0001') {
                Table dm = getDim(tokens[start + 2].getString());
                addLevels(dm);
            } else if (tokens[start].isKeyWord("FIELD") && start + 2 < next && (start + 1 <= ofPos && ofPos + 1 < next && tokens[ofPos + 1].getType()=='\u0001')) {
                Table tb = getTable(tokens[ofPos + 1].getString());
                int depth = 1;
                int depthPos = Tokenizer.scanKeyWord("DEPTH", tokens, ofPos + 1, next);
                if (depthPos > 0) {
                    if (depthPos + 1 >= next) {
                        throw new RQException("语法错误");
                    }
                    if (depthPos + 2 < next) {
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
                
                int dimPos = Tokenizer.scanKeyWord("DIM", tokens, ofPos + 1, next);
                Table dimLimit = null;
                if (dimPos > 0) {
                    if (dimPos + 1 >= next) {
                        throw new RQException("语法错误");
                    } 
                    if (dimPos + 2 < next) {
                        if (!tokens[dimPos + 2].isKeyWord("PRIMARY") && !tokens[dimPos + 2].isKeyWord("FOREIGN") && !tokens[dimPos + 2].isKeyWord("DEPTH")) {
                            throw new RQException("语法错误");
                        }
                    }
                    dimLimit = getDim(tokens[dimPos + 1].getString());
                }
                
                int primaryPos = Tokenizer.scanKeyWord("PRIMARY", tokens, ofPos + 1, next);
                boolean pkLimit = false;
                if (primaryPos > 0) {
                    if (primaryPos + 1 >= next) {
                        throw new RQException("语法错误");
                    }
                    if (tokens[primaryPos + 1].isKeyWord("KEY")) {
                        if (primaryPos + 2 < next) {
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
                
                int foreignPos = Tokenizer.scanKeyWord("FOREIGN", tokens, ofPos + 1, next);
                IJSONObject fkLimit = null;
                if (foreignPos > 0) {
                    if (foreignPos + 1 >= next) {
                        throw new RQException("语法错误");
                    }
                    if (tokens[foreignPos + 1].isKeyWord("KEY")) {
                        if (foreignPos + 2 < next) {
                            if (!tokens[foreignPos + 2].isKeyWord("DIM") && !tokens[foreignPos + 2].isKeyWord("PRIMARY") && !tokens[foreignPos + 2].isKeyWord("DEPTH")) {
                                if (tokens[foreignPos + 2].isKeyWord()) {
                                    throw new RQException("语法错误");
                                }
                                fkLimit = getForeignKey(tb, tokens[foreignPos + 2].getString());
                            } else {
                                fkLimit = tb;
                            }
                        } else {
                            fkLimit = tb;
                        }
                    } else {
                        throw new RQException("语法错误");
                    }
                } 
                
                ArrayList<Integer> infoList = new ArrayList<Integer>();
                for (int k = start; k < ofPos; k += 2) {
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
                    
                    if ((k + 1 < ofPos) && (tokens[k + 1].getType()!=',')) {
                        throw new RQException("语法错误");
                    }
                }
                
                addTableFields(tb, infoList, depth, dimLimit, pkLimit, fkLimit);
            } else if (!tokens[start].isKeyWord("FIELD") && start + 2 < next && (start + 1 <= ofPos && ofPos + 1 < next && tokens[ofPos + 1].getType()=='\u0001')) {
                ArrayList<Integer> infoList = new ArrayList<Integer>();
                for (int k = start; k < ofPos; k += 2) {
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
                    
                    if ((k + 1 < ofPos) && (tokens[k + 1].getType()!=',')) {
                        throw new RQException("语法错误");
                    }
                }
                
                HashMap<String, Field> fdMap = new HashMap<String, Field>();
                int commaPos;
                int begin = ofPos + 1;
                while (begin < next) {
                    commaPos = Tokenizer.scanComma(tokens, begin, next);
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
                        begin = commaPos + 1;
                        if (begin >= next) {
                            throw new RQException("语法错误");
                        }
                    }
                    
                    Token[] fieldTokens = new Token[fieldTokenList.size()];
                    fieldTokenList.toArray(fieldTokens);
                    
                    String item = temp.toString();
                    Field fd = parseField(fieldTokens);
                    if (fd == null) {
                        throw new RQException("字段不存在");
                    }
                    fdMap.put(item, fd);
                }
                
                addFieldList(fdMap, infoList);
            } else {
                throw new RQException("语法错误");
            }
        }
    }
    
    private Field parseField(Token[] tokens) {
        Table table = getTable(tokens[0].getString());
		Map<String, String> aliasTableNameMap = new LinkedHashMap<String, String>();
		aliasTableNameMap.put(table.getName(), table.getName());
		FieldExpression fieldExp = new FieldExpression(tokens, aliasTableNameMap, false, table);
		
		List<Object> genericField = fieldExp.getGenericField();
		Object tail = genericField.get(genericField.size()-1);
		return tail instanceof LevelFunction ? ((LevelFunction)tail).getDestDim() : (Field)tail;
    }
    
    private Table getTable(String tableName) {
    		if (tableName == null || tableName.isEmpty()) {
    			throw new RQException("非法的表名");
    		}
    		
    		Table table = lmd.getTableByName(tableName);
    		if (table == null) {
    			throw new RQException("未知的表名");
    		}
    		
    		return table;
    }
    
    private Table getDim(String dimName) {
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

    private ForeignKey getForeignKey(Table table, String fkName) {
        if (table == null || fkName == null || fkName.isEmpty()) {
            throw new RQException("非法的外键名");
        }
        
        ForeignKey fk = table.getForeignKeyByName(fkName);
        if (fk == null) {
            throw new RQException("未知的外键名");
        }
        
        return fk;
    }
    
    private List<List<Object>> getGenericFieldList(Table table, int depth) {
        if (depth < 0) {
            throw new RQException("DEPTH N中的N必须为非负整数");
        }
        
        if (table != null) {
            return table.getGenericFieldList(depth);
        }
        
        return null;
    }
    
    private void addTableList() {
        result.add(new Object[]{"tableName", "pseudo"});
        
        if (lmd == null) {
			return;
		}
		 
		List<Table> tl = lmd.getTableList();
		if (tl == null || tl.isEmpty()) {
			return;
		}
        
		for (Table tb : tl) {
			if (tb != null) {
				result.add(new Object[]{tb.getName(), tb.getType() == 1});
			}
		}
    }
    
    private void addDimList() {
        result.add(new Object[]{"dimName"});
        
        if (lmd == null) {
			return;
		}
		 
		List<Table> dl = lmd.getDimList();
		if (dl == null || dl.isEmpty()) {
			return;
		}
        
		for (Table dm : dl) {
			if (dm != null) {
				result.add(new Object[]{dm.getName()});
			}
		}
    }

    private void addFieldList(Map<String, Field> fdMap, ArrayList<Integer> infoList) {
        ArrayList<Object> objList = new ArrayList<Object>();
        objList.add("fieldName");
        if (!(infoList == null || infoList.isEmpty())) {
            for (int info : infoList) {
                if (info == 0) {
                    objList.add("tableName");
                } else if (info == 1) {
                    objList.add("dimName");
                } else if (info == 2) {
                    objList.add("dataType");
                }
            }
        }
        
        Object[] objs = new Object[objList.size()];
        objList.toArray(objs);
        result.add(objs);
        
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
                if (info == 0) {
                	Table tb = fd.getTable();
                	if (tb != null) {
                        objList.add(tb.getName());
                	}
                } else if (info == 1) {
                	Table dim = fd.getDim() == null ? null : fd.getDim().getTable();
                    objList.add(dim == null || dim.getName() == null ? "" : dim.getName());
                } else if (info == 2) {
                	int dataType = fd instanceof PseudoField ? ((PseudoField)fd).getDataType() : fd.getDataType();
                    objList.add(dataType);
                }
            }
            
            objs = new Object[objList.size()];
            objList.toArray(objs);
            result.add(objs);
        }
    }
    
    private void addAnnexTables(Table table) {
        result.add(new Object[]{"tableName", "pseudo"});

        if (table == null) {
            return;
        }
        
        List<Table> tableList = table.getAnnexTableList();
        if (tableList == null || tableList.isEmpty()) {
            return;
        }
        
        for (Table same : tableList) {
            if (same != null && !same.equals(table)) {
                result.add(new Object[]{same.getName(), same.getType() == 1});
            }
        }
    }

    private void addDetailTables(Table table) {
        result.add(new Object[]{"tableName", "pseudo"});

        if (table == null || lmd == null) {
            return;
        }

        List<Table> detailList = table.getDetailTableList();
        for (Table detail : detailList) {
            if (detail != null) {
                result.add(new Object[]{detail.getName(), detail.getType() == 1});
            }
        }
    }
    
    private void addLevels(Table dim) {
        result.add(new Object[]{"dimName", "levelName"});
        
        if (dim == null) {
			throw new RQException("维表不能为空");
		}
		 
		if (dim.getName() == null || dim.getName().isEmpty()) {
			throw new RQException("异常的维表名");
		}
		
		List<LevelFunction> vl = ((Field) dim.getPKFieldList().get(0)).getLevelFunctionList();
		if (vl == null || vl.isEmpty()) {
			return;
		}
        
		for (LevelFunction v : vl) {
			if (v != null) {
				result.add(new Object[]{dim.getName(), v.getName()});
			}
		}
    }
    
    private void addTableFields(Table table, List<Integer> infoList, int depth, Table dimLimit, boolean pkLimit, IJSONObject fkLimit) {
        List<Object> objList = new ArrayList<Object>();
        objList.add("tableName");

        Object[] objs = null;
        
		if (fkLimit != null && fkLimit instanceof Table && fkLimit.equals(table)) {
			objList.add("FKName");

			objs = new Object[objList.size()];
			objList.toArray(objs);
			result.add(objs);
		} else {
			objList.add("fieldName");
			
			if (!(infoList == null || infoList.isEmpty())) {
				for (int info : infoList) {
					if (info == 1) {
						objList.add("dimName");
					} else if (info == 2) {
						objList.add("dataType");
					}
				}
			}

			objs = new Object[objList.size()];
			objList.toArray(objs);
			result.add(objs);
		}
			
		if (table == null) {
			return;
		}

		if (fkLimit != null && fkLimit instanceof Table && fkLimit.equals(table)) { // 外键范围
			List<ForeignKey> fkList = table.getForeignKeyList();
			if (fkList == null || fkList.isEmpty()) {
				return;
			}

			for (ForeignKey fk : fkList) {
				if (fk != null) {
					List<Field> fl = fk.getFieldList();
					if (fl != null && fl.size() > 1) { // 复合外键
						objList = new ArrayList<Object>();
						objList.add(table.getName());
						objList.add(fk.getName());
						objs = new Object[objList.size()];
						objList.toArray(objs);
						result.add(objs);
					}
				}
			}
		} else {
			if (pkLimit && table.getPKFieldList() != null && depth > 0) {
				depth = 0;
			}

			if (fkLimit != null && fkLimit instanceof ForeignKey && ((ForeignKey) fkLimit).getFieldList() != null && depth > 0) {
				depth = 0;
			}

			List<List<Object>> genericFieldList = getGenericFieldList(table, depth);
			if (genericFieldList == null || genericFieldList.isEmpty()) {
				return;
			}

			for (List<Object> genericField : genericFieldList) {
				if (genericField == null || genericField.isEmpty()) {
					continue;
				}

				Object tail = genericField.get(genericField.size() - 1);
				Field fd = tail instanceof LevelFunction ? ((LevelFunction) tail).getDestDim() : (Field) tail;
				Table dim = fd.getDim() == null ? null : fd.getDim().getTable();

				if (dimLimit != null) {
					if (dim == null || !dimLimit.equals(dim)) {
						continue;
					}
				}

				if (pkLimit) {
					if (table.getPKFieldList() != null && !table.getPKFieldList().contains(fd)) {
						continue;
					}
				}

				if (fkLimit != null && fkLimit instanceof ForeignKey && ((ForeignKey) fkLimit).getFieldList() != null) {
					if (!((ForeignKey) fkLimit).getFieldList().contains(fd)) {
						continue;
					}
				}

				objList = new ArrayList<Object>();
				objList.add(fd.getTable().getName()); // tableName
				Map<String, String> tableAliasNameMap = new LinkedHashMap<String, String>();
				for (Table t : lmd.getTableList()) {
					tableAliasNameMap.put(t.getName(), t.getName());
				}
				objList.add(TableStruct.getGenericFieldName(tableAliasNameMap, genericField)); // fieldName
				if (!(infoList == null || infoList.isEmpty())) {// dimName or dataType
					for (int info : infoList) {
						if (info == 1) {
							objList.add(dim == null || dim.getName() == null ? "" : dim.getName());
						} else if (info == 2) {
							int dataType = fd instanceof PseudoField ? ((PseudoField) fd).getDataType() : fd.getDataType();
							objList.add(dataType);
						}
					}
				}

				objs = new Object[objList.size()];
				objList.toArray(objs);
				result.add(objs);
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
            for (Object res : results) {
                if (tmp.length() > 0) {
                    tmp.append("\t");
                }
                
                tmp.append(res.toString());
            }
            
            stb.append(tmp.toString());
        }
        
        return stb.toString();
    }

    public List<Object[]> getResult() {
        return result;
    }

    public static void main(String[] args) throws Exception {
        String dql1 = "list table";
        String dql2 = "list dim";
        String dql3 = "list field of Orders dim Id_P depth 4";
        String dql4 = "list field of Persons dim Id_P depth 4";
        String dql5 = "list sub table of Persons";
        String dql6 = "list sub table of Id_P";
        String dql7 = "list dim table of Persons";
        String dql8 = "list dim table of Id_P";
        String dql9 = "list layer of Orders";
        String dql10 = "list field,dim,type of Orders depth 2";
        String dql11 = "list field,dim,type of Orders depth 1";
        String dql12 = "list field,dim,type of Persons";
        String dql13 = "list field,dim,type of Persons depth 0";
        String dql14 = "list table,type,dim of Orders.Id_O#Divide10.Id_P";
        String dql15 = "list field of Orders primary key";
        String dql16 = "list field of Persons foreign key Id_P";
        String dql17 = "list field of Persons primary key";
        
        LogicMetaData lmd = new LogicMetaData();
        
        Table Orders = new Table(lmd);
        Orders.setName("Orders");
        Orders.setType(0);
        Orders.setFileName("D:/BCD/Orders.ctx");
        Orders.setSource(null);
        
        Field O_Id_O = new Field(lmd);
        O_Id_O.setName("Id_O");
        O_Id_O.setSource("Id_O");
        List<LevelFunction> lvList = new ArrayList<LevelFunction>();
        LevelFunction lv = new LevelFunction(lmd);
        lv.setName("Divide10");
        lv.setFormula("floor(?/10)");
        lv.setDestTableName("Persons");
        lvList.add(lv);
        O_Id_O.setLevelFunctionList(lvList);
        
        Field O_OrderNo = new Field(lmd);
        O_OrderNo.setName("OrderNo");
        O_OrderNo.setSource("OrderNo");
        
        List<Field> Orders_FL = new ArrayList<Field>();
        Orders_FL.add(O_Id_O);
        Orders_FL.add(O_OrderNo);
        Orders.setFieldList(Orders_FL);
        
        List<String> Orders_PKL = new ArrayList<String>();
        Orders_PKL.add("Id_O");
        Orders.setPK(Orders_PKL);
        
        Table Persons = new Table(lmd);
        Persons.setName("Persons");
        Persons.setType(0);
        Persons.setFileName("D:/BCD/Persons.ctx");
        Persons.setSource(null);
        
        Field P_Id_P = new Field(lmd);
        P_Id_P.setName("Id_P");
        P_Id_P.setSource("Id_P");
        
        Field P_Name = new Field(lmd);
        P_Name.setName("Name");
        P_Name.setSource("Name");
        
        Field P_City = new Field(lmd);
        P_City.setName("City");
        P_City.setSource("City");
        
        Field P_Address = new Field(lmd);
        P_Address.setName("Address");
        P_Address.setSource("Address");
        
        List<Field> Persons_FL = new ArrayList<Field>();
        Persons_FL.add(P_Id_P);
        Persons_FL.add(P_Name);
        Persons_FL.add(P_City);
        Persons_FL.add(P_Address);
        Persons.setFieldList(Persons_FL);
        
        List<String> Persons_PKL = new ArrayList<String>();
        Persons_PKL.add("Id_P");
        Persons.setPK(Persons_PKL);
        
        List<ForeignKey> Persons_FKL = new ArrayList<ForeignKey>();
        ForeignKey Persons_FK = new ForeignKey(lmd);
        Persons_FK.setName("Id_P");
        Persons_FK.setRefTableName("Id_P");
        List<String> Persons_FK_FL = new ArrayList<String>();
        Persons_FK_FL.add("Id_P");
        Persons_FK.setFieldNameList(Persons_FK_FL);
        List<String> Persons_FK_RFL = new ArrayList<String>();
        Persons_FK_RFL.add("Id_P");
        Persons_FK.setRefFieldNameList(Persons_FK_RFL);
        Persons_FKL.add(Persons_FK);
        Persons.setForeignKeyList(Persons_FKL);
        
        Table Id_P = new Table(lmd);
        Id_P.setName("Id_P");
        Id_P.setType(1);
        
        Field I_Id_P = new Field(lmd);
        I_Id_P.setName("Id_P");
        List<Field> Id_P_FL = new ArrayList<Field>();
        Id_P_FL.add(I_Id_P);
        Id_P.setFieldList(Id_P_FL);
        
        List<String> Id_P_PKL = new ArrayList<String>();
        Id_P_PKL.add("Id_P");
        Id_P.setPK(Id_P_PKL);
        
        List<Table> tbList = new ArrayList<Table>();
        tbList.add(Persons);
        tbList.add(Orders);
        tbList.add(Id_P);
        lmd.setTableList(tbList);
        
        lmd.prepare();
        
        LogicList lgl = new LogicList(dql16, lmd);

        System.out.println(lgl.toString());
    }
}
