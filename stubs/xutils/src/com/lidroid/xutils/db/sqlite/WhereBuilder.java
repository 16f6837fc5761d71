/*
 * Stand-in for xUtils 2 (com.lidroid.xutils.db.sqlite.WhereBuilder), which no registry serves: one
 * condition "column op ?". The column and operator come from code; the value is bound.
 */
package com.lidroid.xutils.db.sqlite;

public class WhereBuilder {

	private final String sql;
	private final Object[] args;

	private WhereBuilder(String sql, Object[] args) {
		this.sql = sql;
		this.args = args;
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		if (value == null) {
			return new WhereBuilder("`" + columnName + "` IS " + ("=".equals(op) ? "NULL" : "NOT NULL"), new Object[0]);
		}
		if (value instanceof Boolean) {
			value = (Boolean) value ? 1 : 0;
		}
		return new WhereBuilder("`" + columnName + "` " + op + " ?", new Object[] { value });
	}

	/** The SQL condition, for DbUtils. */
	@Override
	public String toString() {
		return sql;
	}

	/** The bound values, for DbUtils. */
	public Object[] getArgs() {
		return args;
	}
}
