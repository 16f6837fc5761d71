/*
 * Stand-in for xUtils 2 (com.lidroid.xutils.DbUtils), which no registry serves: stores plain objects in
 * SQLite, one table per class (created on first use) with a column per field of a simple type. The key
 * is the @Id field, else the field named "id". Values are always bound, never written into the SQL;
 * names are quoted with backquotes, which (unlike double quotes) SQLite never reads as a string.
 */
package com.lidroid.xutils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

/**
 * Maps each entity class by reflection to a cached Table (name, stored fields, key) on first use,
 * then builds INSERT OR REPLACE, SELECT and DELETE statements from it and fills new instances from
 * cursor rows by field name.
 */
public class DbUtils {

	private final SQLiteDatabase db;
	private final Map<Class<?>, Table> tables = new HashMap<Class<?>, Table>();

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	public static DbUtils create(Context context) {
		return create(context, "xUtils.db");
	}

	public static DbUtils create(Context context, String dbName) {
		return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
	}

	public void saveOrUpdate(Object entity) throws DbException {
		try {
			Table t = table(entity.getClass());
			StringBuilder cols = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			Object[] args = new Object[t.fields.size()];
			for (int i = 0; i < args.length; i++) {
				Field f = t.fields.get(i);
				cols.append(i == 0 ? "`" : ",`").append(f.getName()).append('`');
				marks.append(i == 0 ? "?" : ",?");
				Object v = f.get(entity);
				args[i] = v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v;
			}
			db.execSQL("INSERT OR REPLACE INTO " + t.name + " (" + cols + ") VALUES (" + marks + ")", args);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public void saveOrUpdateAll(List<?> entities) throws DbException {
		db.beginTransaction();
		try {
			for (Object entity : entities) {
				saveOrUpdate(entity);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Every row of the class's table; an empty list when there is none. */
	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return query(entityType, null, -1);
	}

	/** The first row matching the selector, or null. */
	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		List<?> list = query(selector.getEntityType(), selector.getWhere(), 1);
		return list.isEmpty() ? null : (T) list.get(0);
	}

	public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
		try {
			db.execSQL("DELETE FROM " + table(entityType).name + " WHERE " + where, where.getArgs());
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public void deleteById(Class<?> entityType, Object idValue) throws DbException {
		Field key = table(entityType).key;
		if (key == null) {
			throw new DbException(entityType.getName() + " has no key field");
		}
		delete(entityType, WhereBuilder.b(key.getName(), "=", idValue));
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		try {
			db.execSQL("DELETE FROM " + table(entityType).name);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	private <T> List<T> query(Class<T> entityType, WhereBuilder where, int limit) throws DbException {
		List<T> list = new ArrayList<T>();
		Cursor c = null;
		try {
			Table t = table(entityType);
			String[] args = null;
			String sql = "SELECT * FROM " + t.name;
			if (where != null) {
				sql += " WHERE " + where;
				args = new String[where.getArgs().length];
				for (int i = 0; i < args.length; i++) {
					args[i] = String.valueOf(where.getArgs()[i]);
				}
			}
			c = db.rawQuery(limit > 0 ? sql + " LIMIT " + limit : sql, args);
			while (c.moveToNext()) {
				Constructor<T> make = entityType.getDeclaredConstructor();
				make.setAccessible(true);
				T entity = make.newInstance();
				for (Field f : t.fields) {
					int i = c.getColumnIndex(f.getName());
					if (i >= 0 && !c.isNull(i)) {
						f.set(entity, read(c, i, f.getType()));
					}
				}
				list.add(entity);
			}
		} catch (Exception e) {
			throw wrap(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	private static Object read(Cursor c, int i, Class<?> type) {
		if (type == String.class) {
			return c.getString(i);
		} else if (type == int.class || type == Integer.class) {
			return c.getInt(i);
		} else if (type == long.class || type == Long.class) {
			return c.getLong(i);
		} else if (type == float.class || type == Float.class) {
			return c.getFloat(i);
		} else if (type == double.class || type == Double.class) {
			return c.getDouble(i);
		}
		return c.getInt(i) != 0;
	}

	/** The SQL type of a field, or null for a type that is not stored. */
	private static String sqlType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		} else if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == boolean.class || type == Boolean.class) {
			return "INTEGER";
		} else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		}
		return null;
	}

	private Table table(Class<?> entityType) throws DbException {
		Table t = tables.get(entityType);
		if (t != null) {
			return t;
		}
		t = new Table();
		t.name = "`" + entityType.getName().replace('.', '_') + "`";
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + t.name + " (");
		Field named = null;
		for (Class<?> k = entityType; k != Object.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				int mod = f.getModifiers();
				// Only String, int, long, float, double and boolean fields (and their boxed forms)
				// get a column here; any other field type is skipped without error, whereas xUtils
				// 2 also stores types such as Date and byte[] through its column converters.
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || sqlType(f.getType()) == null) {
					continue;
				}
				f.setAccessible(true);
				t.fields.add(f);
				if (f.isAnnotationPresent(Id.class)) {
					t.key = f;
				} else if (f.getName().equals("id") && named == null) {
					named = f;
				}
			}
		}
		if (t.key == null) {
			t.key = named;
		}
		for (int i = 0; i < t.fields.size(); i++) {
			Field f = t.fields.get(i);
			sql.append(i == 0 ? "`" : ", `").append(f.getName()).append("` ").append(sqlType(f.getType()));
			// The key is a plain PRIMARY KEY and saveOrUpdate binds its current value, so an int
			// or long key left at 0 is saved as 0 and never set from the new row; xUtils 2 treats
			// such a key as auto-increment and writes the generated id back into the entity.
			sql.append(f == t.key ? " PRIMARY KEY" : "");
		}
		try {
			db.execSQL(sql.append(")").toString());
		} catch (Exception e) {
			throw wrap(e);
		}
		tables.put(entityType, t);
		return t;
	}

	private static DbException wrap(Exception e) {
		return e instanceof DbException ? (DbException) e : new DbException(e);
	}

	private static class Table {
		String name;
		Field key;
		final List<Field> fields = new ArrayList<Field>();
	}
}
