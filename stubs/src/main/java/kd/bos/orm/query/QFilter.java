// Stand-in for the platform's query filter: a condition on a property path, joined with and/or, tested on records in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> joins = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		joins.add(new Object[] { Boolean.TRUE, filter });
		return this;
	}

	public QFilter or(QFilter filter) {
		joins.add(new Object[] { Boolean.FALSE, filter });
		return this;
	}

	/** The property paths of this filter and the ones joined to it. */
	public List<String> getProperties() {
		List<String> props = new ArrayList<>();
		props.add(property);
		for (Object[] join : joins) {
			props.addAll(((QFilter) join[1]).getProperties());
		}
		return props;
	}

	/** True when any value the path reaches (over all entry rows) meets the condition; joins apply left to right. */
	public boolean test(DynamicObject record) {
		List<Object> found = new ArrayList<>();
		collect(record, property.split("\\."), 0, found);
		boolean result = false;
		for (Object v : found) {
			if (matches(v)) {
				result = true;
				break;
			}
		}
		for (Object[] join : joins) {
			boolean other = ((QFilter) join[1]).test(record);
			result = (Boolean) join[0] ? result && other : result || other;
		}
		return result;
	}

	public static boolean testAll(QFilter[] filters, DynamicObject record) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !f.test(record)) {
					return false;
				}
			}
		}
		return true;
	}

	private static void collect(Object cur, String[] segs, int i, List<Object> out) {
		if (cur instanceof DynamicObjectCollection) {
			for (DynamicObject row : (DynamicObjectCollection) cur) {
				collect(row, segs, i, out);
			}
		} else if (i == segs.length || cur == null) {
			out.add(cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur);
		} else if (cur instanceof DynamicObject) {
			collect(((DynamicObject) cur).get(segs[i]), segs, i + 1, out);
		} else {
			out.add(null);
		}
	}

	private boolean matches(Object v) {
		switch (cp) {
			case "=":
				return same(v, value);
			case "!=":
			case "<>":
				return !same(v, value);
			case "in":
				return in(v);
			case "not in":
				return !in(v);
			// An operator not listed above, such as like, falls through to here and is handled as
			// >= (or false when the values can't be ordered), unlike the platform, which passes it
			// on to its database query.
			default:
				Integer c = compare(v, value);
				if (c == null) {
					return false;
				}
				return "<".equals(cp) ? c < 0 : "<=".equals(cp) ? c <= 0 : ">".equals(cp) ? c > 0 : c >= 0;
		}
	}

	private boolean in(Object v) {
		Collection<?> items = value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
		for (Object item : items) {
			if (same(v, item)) {
				return true;
			}
		}
		return false;
	}

	private static boolean same(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		Integer c = compare(a, b);
		return c != null ? c == 0 : a.toString().equals(b.toString());
	}

	/** Numbers by value, dates by time, booleans against "1"/"true"; null when the two can't be ordered. */
	private static Integer compare(Object a, Object b) {
		if (b instanceof DynamicObject) {
			b = ((DynamicObject) b).getPkValue();
		}
		if (a == null || b == null) {
			return null;
		}
		if (a instanceof Date || b instanceof Date) {
			return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b) ? 0 : null;
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		// Text compares here by Java's UTF-16 code unit order, which can differ from the database
		// collation that the platform's filters run under.
		return a.toString().compareTo(b.toString());
	}
}
