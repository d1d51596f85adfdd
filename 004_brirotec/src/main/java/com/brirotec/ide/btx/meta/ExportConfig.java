/*
 * Holds a whole export setup (sources, export defines and parameter pairs) and reads it back from
 * a JSON .ept file through a small reflection mapper. toJSON walks an object's non-static,
 * non-transient fields up the class chain and tags the object with className. fromJSON reverses
 * this, using the declared generic field types to rebuild lists and refusing classes outside this
 * package. After loading, every define gets a back reference to this config, which preview and
 * execute rely on to resolve sources.
 */
package com.brirotec.ide.btx.meta;

import com.brirotec.common.IJSONObject;
import com.brirotec.dm.Context;
import com.brirotec.dm.cursor.ICursor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 导出配置（.ept文件）：数据源、导出定义与参数。文件是JSON（JSONUtils.writeObject按getter写出本对象）；
 * 其中的元数据对象带className，其余属性为对象的非transient字段。
 */
public class ExportConfig implements IJSONObject {
	List<SrcConfig> srcConfigs;
	List<ExportDefine> exportDefines;
	List<String> paramNames;
	List<String> paramValues;

	public static ExportConfig readExportConfig(String path) throws Exception {
		String json = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		ExportConfig ec = (ExportConfig) fromJSON(new JSONObject(json), ExportConfig.class);
		// The setter is called again so that each define's transient back reference, which the
		// JSON never holds, points to this config; without it every source lookup in a define
		// would meet a null config.
		ec.setExportDefines(ec.exportDefines);
		return ec;
	}

	/** The JSON of a meta object: its className and its non-transient fields. */
	static String json(Object o) {
		try {
			return toJSON(o).toString();
		} catch (Exception e) {
			throw new com.brirotec.common.RQException(e.getMessage(), e);
		}
	}

	/**
	 * Strings, numbers and booleans pass through unchanged, and characters become one-letter
	 * strings. Lists become arrays with null elements kept as JSON null. Anything else becomes an
	 * object of its fields, with null fields left out.
	 */
	static Object toJSON(Object o) throws Exception {
		if (o instanceof String || o instanceof Number || o instanceof Boolean) {
			return o;
		}
		if (o instanceof Character) {
			return o.toString();
		}
		if (o instanceof List) {
			JSONArray a = new JSONArray();
			for (Object e : (List) o) {
				a.put(e == null ? JSONObject.NULL : toJSON(e));
			}
			return a;
		}
		JSONObject jo = new JSONObject();
		jo.put("className", o.getClass().getName());
		// Fields are gathered from the class up through its superclasses, so inherited fields such
		// as those of SrcConfig are written too.
		for (Class c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
					continue;
				}
				f.setAccessible(true);
				Object v = f.get(o);
				if (v != null) {
					jo.put(f.getName(), toJSON(v));
				}
			}
		}
		return jo;
	}

	/**
	 * t is the declared type, not the runtime one. List elements therefore take their class from
	 * the generic argument: List<Relation> gives Relation for each element. An object without
	 * className falls back to the declared class.
	 */
	static Object fromJSON(Object j, Type t) throws Exception {
		if (j == null || j == JSONObject.NULL) {
			return null;
		}
		Class c = (Class) (t instanceof ParameterizedType ? ((ParameterizedType) t).getRawType() : t);
		if (List.class.isAssignableFrom(c)) {
			// List fields must be declared with a type argument, because the element type is read
			// from the ParameterizedType.
			Type et = ((ParameterizedType) t).getActualTypeArguments()[0];
			JSONArray a = (JSONArray) j;
			ArrayList l = new ArrayList();
			for (int i = 0; i < a.length(); i++) {
				l.add(fromJSON(a.get(i), et));
			}
			return l;
		}
		if (c == String.class) {
			return j.toString();
		}
		if (c == char.class || c == Character.class) {
			return j.toString().charAt(0);
		}
		if (c == byte.class || c == Byte.class) {
			return ((Number) j).byteValue();
		}
		if (c == int.class || c == Integer.class) {
			return ((Number) j).intValue();
		}
		if (c == boolean.class || c == Boolean.class) {
			return j;
		}
		JSONObject jo = (JSONObject) j;
		String cls = jo.optString("className", c.getName());
		// Only classes in this package are instantiated; any other className ends the whole read
		// with an exception.
		if (!cls.startsWith(ExportConfig.class.getPackage().getName() + ".")) {
			throw new Exception("Invalid class: " + cls);
		}
		// Every class read this way needs a no-argument constructor.
		Object o = Class.forName(cls).getDeclaredConstructor().newInstance();
		for (Class k = o.getClass(); k != Object.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				// Fields absent from the JSON keep the values set by the constructor and
				// initializers; for example, a Relation without joinType stays at 1.
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || !jo.has(f.getName())) {
					continue;
				}
				f.setAccessible(true);
				f.set(o, fromJSON(jo.get(f.getName()), f.getGenericType()));
			}
		}
		return o;
	}

	public List<SrcConfig> getSrcConfigs() {
		return srcConfigs;
	}

	public void setSrc(List<SrcConfig> src) {
		this.srcConfigs = src;
	}

	/**
	 * Linear search by source name; the first match wins, and null comes back when there are no
	 * sources or no match.
	 */
	public SrcConfig getSrcConfig(String name) {
		if (srcConfigs != null) {
			for (SrcConfig sc : srcConfigs) {
				if (sc.getName().equals(name)) {
					return sc;
				}
			}
		}
		return null;
	}

	public List<ExportDefine> getExportDefines() {
		return exportDefines;
	}

	/**
	 * Also links each define back to this config, since defines look their sources up through it.
	 */
	public void setExportDefines(List<ExportDefine> exportDefines) {
		this.exportDefines = exportDefines;
		if (exportDefines != null) {
			for (ExportDefine ed : exportDefines) {
				ed.setExportConfig(this);
			}
		}
	}

	public ExportDefine getExportDefine(String name) {
		if (exportDefines != null) {
			for (ExportDefine ed : exportDefines) {
				if (ed.getName().equals(name)) {
					return ed;
				}
			}
		}
		return null;
	}

	public List<String> getParamNames() {
		return paramNames;
	}

	public void setParamNames(List<String> paramNames) {
		this.paramNames = paramNames;
	}

	public List<String> getParamValues() {
		return paramValues;
	}

	public void setParamValues(List<String> paramValues) {
		this.paramValues = paramValues;
	}

	/**
	 * Runs the define's join and hands the cursor to the named view; an unknown define or view
	 * name ends in a NullPointerException.
	 */
	public ICursor preview(Context ctx, String exportDefine, String viewOut) throws Exception {
		ExportDefine ed = getExportDefine(exportDefine);
		return ed.getViewOut(viewOut).preview(ctx, ed.getCursor(ctx));
	}

	/**
	 * The view is checked before any source is read. The define's fetched data is dropped in
	 * finally, even when the export throws.
	 */
	public void execute(Context ctx, String exportDefine, String viewOut) throws Exception {
		ExportDefine ed = getExportDefine(exportDefine);
		ViewOut vo = ed.getViewOut(viewOut);
		vo.check();
		try {
			vo.execute(ctx, ed.getCursor(ctx));
		} finally {
			ed.deleteTmpFiles();
		}
	}

	/** A renamed source keeps its relations: its default instance name and the references to it follow. */
	public void renameSrcName(String oldName, String newName) {
		// getDispName falls back to destName, so an instance without its own display name gets
		// newName set explicitly while its destName is renamed as well.
		if (exportDefines != null) {
			for (ExportDefine ed : exportDefines) {
				if (ed.relations != null) {
					for (Relation r : ed.relations) {
						if (oldName.equals(r.getSrcName())) {
							r.setSrcName(newName);
						}
						if (oldName.equals(r.getDispName())) {
							r.setDispName(newName);
						}
						if (oldName.equals(r.getDestName())) {
							r.setDestName(newName);
						}
					}
				}
				if (ed.midFields != null) {
					for (MidField mf : ed.midFields) {
						if (oldName.equals(mf.getDispName())) {
							mf.setDispName(newName);
						}
					}
				}
			}
		}
	}

	/** False when a relation joins on a field of the source that is no longer in fields. */
	public boolean isRelationFieldsValid(String name, List<String> fields) {
		if (exportDefines != null) {
			for (ExportDefine ed : exportDefines) {
				if (ed.relations != null) {
					for (Relation r : ed.relations) {
						// The dest side compares the source name directly; each dest field must
						// still be in the list.
						if (name.equals(r.getDestName()) && r.getDestFields() != null && !fields.containsAll(r.getDestFields())) {
							return false;
						}
						// The src side names an instance, so it is traced to the source that
						// instance shows. For example, instance o2 of source orders is checked
						// when name is orders.
						Relation src = r.getSrcName() == null ? null : ed.getRelation(r.getSrcName());
						String srcSource = src == null ? r.getSrcName() : src.getDestName();
						if (name.equals(srcSource) && !fields.containsAll(r.getSrcFields())) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/** Drops every instance of the source, with the instances joined to them; without its root a define has no relations. */
	public void deleteDSRelations(String name) {
		if (exportDefines != null) {
			for (ExportDefine ed : exportDefines) {
				if (ed.relations == null || ed.relations.isEmpty()) {
					continue;
				}
				// Every relation hangs from the root, so when the root's source goes the whole
				// list is cleared.
				if (name.equals(((Relation) ed.getTreeRoot().getUserObject()).getDestName())) {
					ed.relations = null;
					continue;
				}
				// The loop walks a copy because deleteRelation also removes child relations. The
				// contains check skips those already removed together with an earlier parent.
				for (Relation r : new ArrayList<Relation>(ed.relations)) {
					if (!name.equals(r.getDestName()) || !ed.relations.contains(r)) {
						continue;
					}
					ed.deleteRelation(r);
				}
			}
		}
	}
}
