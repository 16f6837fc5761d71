/*
 * Stand-in for xUtils 2 (com.lidroid.xutils.db.sqlite.Selector), which no registry serves: an entity
 * class and at most one condition, for DbUtils.findFirst.
 */
package com.lidroid.xutils.db.sqlite;

public class Selector {

	private final Class<?> entityType;
	private WhereBuilder where;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		where = WhereBuilder.b(columnName, op, value);
		return this;
	}

	/** For DbUtils. */
	public Class<?> getEntityType() {
		return entityType;
	}

	/** For DbUtils; null when no condition was given. */
	public WhereBuilder getWhere() {
		return where;
	}
}
