// Stand-in for the platform's database: records kept in memory per entity, loaded from and written to the JSON data-file form.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

public final class MemoryStore {
	/** How deep references inside a loaded record are resolved into copies of the records they name. */
	private static final int RESOLVE_DEPTH = 4;
	private static Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
	private static long nextId = 100000L;

	private MemoryStore() {
	}

	public static void clear() {
		tables = new LinkedHashMap<>();
		nextId = 100000L;
	}

	private static Map<Long, DynamicObject> table(String entity) {
		return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
	}

	public static boolean isBill(String entity) {
		Map<Long, DynamicObject> table = tables.get(entity);
		return table != null && table.values().stream().anyMatch(r -> r.containsProperty("billno"));
	}

	public static Object snapshot() {
		Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
		tables.forEach((entity, table) -> {
			Map<Long, DynamicObject> t = new LinkedHashMap<>();
			table.forEach((id, r) -> t.put(id, copy(r, false, 0)));
			copy.put(entity, t);
		});
		return new Object[] { copy, nextId };
	}

	@SuppressWarnings("unchecked")
	public static void restore(Object snapshot) {
		tables = (Map<String, Map<Long, DynamicObject>>) ((Object[]) snapshot)[0];
		nextId = (Long) ((Object[]) snapshot)[1];
	}

	/** Copies of every record of the entity, references resolved. */
	public static List<DynamicObject> loadAll(String entity) {
		List<DynamicObject> list = new ArrayList<>();
		for (DynamicObject r : table(entity).values()) {
			list.add(copy(r, true, RESOLVE_DEPTH));
		}
		return list;
	}

	public static DynamicObject loadOne(String entity, Object id) {
		DynamicObject r = id == null ? null : table(entity).get(toLong(id));
		return r == null ? null : copy(r, true, RESOLVE_DEPTH);
	}

	/** Inserts the record, or writes the properties it holds into the stored one; new records and rows get ids. */
	public static void save(DynamicObject obj) {
		assignIds(obj);
		Map<Long, DynamicObject> table = table(obj.getDynamicObjectType().getName());
		DynamicObject stored = table.get(toLong(obj.getPkValue()));
		if (stored == null) {
			table.put(toLong(obj.getPkValue()), copy(obj, false, 0));
		} else {
			merge(stored, obj);
		}
	}

	public static void delete(String entity, Object id) {
		table(entity).remove(toLong(id));
	}

	/** The entities of the stored records whose header or entry rows reference the given record. */
	public static List<String> findReferencingEntities(String entity, Object id) {
		Set<String> found = new LinkedHashSet<>();
		tables.forEach((name, table) -> table.values().forEach(r -> {
			if (references(r, entity, toLong(id))) {
				found.add(name);
			}
		}));
		return new ArrayList<>(found);
	}

	private static boolean references(DynamicObject r, String entity, Long id) {
		for (Object v : r.getValues().values()) {
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					if (references(row, entity, id)) {
						return true;
					}
				}
			} else if (v instanceof DynamicObject && entity.equals(((DynamicObject) v).getDynamicObjectType().getName())
					&& id.equals(toLong(((DynamicObject) v).getPkValue()))) {
				return true;
			}
		}
		return false;
	}

	private static Long toLong(Object id) {
		return id == null ? null : Long.valueOf(id.toString());
	}

	private static void assignIds(DynamicObject obj) {
		if (obj.getPkValue() == null || toLong(obj.getPkValue()) == 0L) {
			obj.set("id", ++nextId);
		}
		for (Object v : obj.getValues().values()) {
			if (v instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) v).forEach(MemoryStore::assignIds);
			}
		}
	}

	private static void merge(DynamicObject stored, DynamicObject obj) {
		obj.getValues().forEach((key, v) -> {
			if (v instanceof DynamicObjectCollection) {
				Map<Object, DynamicObject> old = new HashMap<>();
				DynamicObjectCollection rows = stored.getDynamicObjectCollection(key);
				rows.forEach(row -> old.put(row.getPkValue(), row));
				rows.clear();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					DynamicObject was = old.get(row.getPkValue());
					if (was == null) {
						rows.add(copy(row, false, 0));
					} else {
						merge(was, row);
						rows.add(was);
					}
				}
			} else {
				stored.getValues().put(key, copyValue(v, false, 0));
			}
		});
	}

	private static DynamicObject copy(DynamicObject src, boolean resolve, int depth) {
		DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
		src.getValues().forEach((key, v) -> dst.getValues().put(key, copyValue(v, resolve, depth)));
		return dst;
	}

	/** Rows are copied; a single record value is a reference: resolved to a copy of the stored record, or kept as its id. */
	private static Object copyValue(Object v, boolean resolve, int depth) {
		if (v instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getRowType());
			((DynamicObjectCollection) v).forEach(row -> rows.add(copy(row, resolve, depth)));
			return rows;
		}
		if (v instanceof DynamicObject) {
			String entity = ((DynamicObject) v).getDynamicObjectType().getName();
			Long id = toLong(((DynamicObject) v).getPkValue());
			DynamicObject stored = resolve && depth > 0 && id != null ? table(entity).get(id) : null;
			if (stored != null) {
				return copy(stored, true, depth - 1);
			}
			DynamicObject ref = new DynamicObject(((DynamicObject) v).getDynamicObjectType());
			ref.set("id", id);
			return ref;
		}
		return v instanceof Date ? new Date(((Date) v).getTime()) : v;
	}

	/** Reads the data-file form: {"entity": [record, ...]}; an array of objects is an entry; {"entity": id} is a reference. */
	public static void loadJson(String text) {
		// a previous run's output: message lines before the store's opening line, a terminal code after it
		int start = text.trim().startsWith("{") ? 0 : text.indexOf("\n{") + 1;
		JSONObject file = JSONObject.fromObject(text.substring(start, text.lastIndexOf('}') + 1));
		for (Object entity : file.keySet()) {
			for (Object rec : file.getJSONArray((String) entity)) {
				DynamicObject obj = new DynamicObject(new DynamicObjectType((String) entity));
				fill(obj, (JSONObject) rec);
				save(obj);
			}
		}
	}

	private static void fill(DynamicObject obj, JSONObject json) {
		for (Object k : json.keySet()) {
			String key = (String) k;
			Object v = json.get(key);
			if (v instanceof JSONArray) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
				for (Object row : (JSONArray) v) {
					fill(rows.addNew(), (JSONObject) row);
				}
			} else if (v instanceof JSONObject && !((JSONObject) v).isNullObject()) {
				String entity = (String) ((JSONObject) v).keys().next();
				DynamicObject ref = new DynamicObject(new DynamicObjectType(entity));
				ref.set("id", toLong(((JSONObject) v).get(entity)));
				obj.set(key, ref);
			} else if (v instanceof Integer || v instanceof Long) {
				obj.set(key, ((Number) v).longValue());
				nextId = "id".equals(key) ? Math.max(nextId, ((Number) v).longValue()) : nextId;
			} else if (v instanceof Double) {
				obj.set(key, new BigDecimal(v.toString()));
			} else {
				obj.set(key, v instanceof JSONNull || v instanceof JSONObject ? null : v);
			}
		}
	}

	/** Writes the store in the data-file form, one record a line. */
	public static String toJson() {
		StringBuilder sb = new StringBuilder("{");
		String sep = "\n";
		for (Map.Entry<String, Map<Long, DynamicObject>> t : tables.entrySet()) {
			if (t.getValue().isEmpty()) {
				continue;
			}
			sb.append(sep).append(quote(t.getKey())).append(": [");
			String rsep = "\n  ";
			for (DynamicObject r : t.getValue().values()) {
				sb.append(rsep);
				write(sb, r);
				rsep = ",\n  ";
			}
			sb.append("\n]");
			sep = ",\n";
		}
		return sb.append("\n}").toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v instanceof DynamicObjectCollection) {
			sb.append('[');
			String sep = "";
			for (DynamicObject row : (DynamicObjectCollection) v) {
				sb.append(sep);
				write(sb, row);
				sep = ", ";
			}
			sb.append(']');
		} else if (v instanceof DynamicObject) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<String, Object> e : ((DynamicObject) v).getValues().entrySet()) {
				sb.append(sep).append(quote(e.getKey())).append(": ");
				Object value = e.getValue();
				if (value instanceof DynamicObject) {
					sb.append('{').append(quote(((DynamicObject) value).getDynamicObjectType().getName())).append(": ")
							.append(((DynamicObject) value).getPkValue()).append('}');
				} else {
					write(sb, value);
				}
				sep = ", ";
			}
			sb.append('}');
		} else if (v instanceof Date) {
			sb.append(quote(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v)));
		} else if (v == null || v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			sb.append(quote(v.toString()));
		}
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < ' ') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
