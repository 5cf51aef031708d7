// Stand-in for the platform's record: values by property name, entry collections, references to other records.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Values sit in a plain map with no property metadata, so any name can be set and a name never set
 * reads as null, unlike the platform, which resolves each name against the entity type's defined
 * properties.
 */
public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final DataEntityState state = new DataEntityState();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObject(MainEntityType dt, Long pk) {
		this(dt);
		values.put("id", pk);
	}

	/** The stored values; the stand-in's store reads and writes them. */
	public Map<String, Object> getValues() {
		return values;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public MainEntityType getDataEntityType() {
		return type instanceof MainEntityType ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(type.getName());
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	public Object getPkValue() {
		Object id = values.get("id");
		return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id;
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name);
	}

	private Object prop(String name) {
		if (values.containsKey(name)) {
			return values.get(name);
		}
		if (name.endsWith("_id")) {
			Object ref = values.get(name.substring(0, name.length() - 3));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
		}
		return null;
	}

	/** "a.b.c" goes through references (and the first row of an entry); "x_id" is the id of reference x. */
	public Object get(String path) {
		if (values.containsKey(path)) {
			return values.get(path);
		}
		Object cur = this;
		for (String seg : path.split("\\.")) {
			if (cur instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) cur;
				cur = rows.isEmpty() ? null : rows.get(0);
			}
			if (!(cur instanceof DynamicObject)) {
				return null;
			}
			cur = ((DynamicObject) cur).prop(seg);
		}
		return cur;
	}

	public void set(String name, Object value) {
		values.put(name, value instanceof Integer && "id".equals(name) ? Long.valueOf((Integer) value) : value);
	}

	public String getString(String path) {
		Object v = get(path);
		if (v instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) v).getPkValue());
		}
		return v == null ? null : v.toString();
	}

	public long getLong(String path) {
		Object v = get(path);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		return v instanceof String && !((String) v).trim().isEmpty() ? Long.parseLong(((String) v).trim()) : 0L;
	}

	public int getInt(String path) {
		return (int) getLong(path);
	}

	public boolean getBoolean(String path) {
		return toBoolean(get(path));
	}

	public BigDecimal getBigDecimal(String path) {
		Object v = get(path);
		return v == null || "".equals(v) ? BigDecimal.ZERO : new BigDecimal(v.toString());
	}

	public Date getDate(String path) {
		return toDate(get(path));
	}

	public DynamicObject getDynamicObject(String path) {
		Object v = get(path);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	/**
	 * An entry name that holds no collection gets a new empty one, stored on the record, instead
	 * of failing as an undefined property would on the platform.
	 */
	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = values.get(name);
		if (!(v instanceof DynamicObjectCollection)) {
			v = new DynamicObjectCollection(new DynamicObjectType(name));
			values.put(name, v);
		}
		return (DynamicObjectCollection) v;
	}

	public static boolean toBoolean(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
	}

	/** Dates are kept as Date, or as "yyyy-MM-dd HH:mm:ss" / "yyyy-MM-dd" text from a data file. */
	public static Date toDate(Object v) {
		if (v instanceof Date || v == null) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + s, e);
		}
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
