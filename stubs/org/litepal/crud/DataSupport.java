// Stand-in for LitePal's model base class: each subclass is a SQLite table named after the class,
// with one column per declared non-static field; the "id" field is the row id.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.litepal.LitePal;
import org.litepal.annotation.Column;

public class DataSupport {

    /** Inserts the row when its id is 0 (then sets the id), otherwise updates the row with that id. */
    public boolean save() {
        Class<?> cls = getClass();
        SQLiteDatabase db = LitePal.getDatabase();
        String table = createTable(db, cls);
        Field idField = idField(cls);
        long id = getId(idField, this);
        ContentValues values = new ContentValues();
        for (Field f : columns(cls)) {
            putValue(values, f, this);
        }
        if (id != 0) {
            if (db.update(table, values, "id = ?", new String[]{String.valueOf(id)}) > 0) {
                return true;
            }
            values.put("id", id);
        }
        long rowId = db.insert(table, null, values);
        if (rowId == -1) {
            return false;
        }
        setId(idField, this, rowId);
        return true;
    }

    /** Removes this row by its id; returns the number of rows deleted. */
    public int delete() {
        Class<?> cls = getClass();
        Field idField = idField(cls);
        long id = getId(idField, this);
        if (id == 0) {
            return 0;
        }
        SQLiteDatabase db = LitePal.getDatabase();
        String table = createTable(db, cls);
        int n = db.delete(table, "id = ?", new String[]{String.valueOf(id)});
        setId(idField, this, 0);
        return n;
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return new Query(null, null).find(modelClass);
    }

    /** Number of rows in the table; 0 when the table does not exist yet. */
    public static int count(String tableName) {
        SQLiteDatabase db = LitePal.getDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE",
                new String[]{tableName});
        try {
            c.moveToFirst();
            if (c.getInt(0) == 0) {
                return 0;
            }
        } finally {
            c.close();
        }
        c = db.rawQuery("SELECT COUNT(*) FROM " + quote(tableName), null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /** conditions[0] is a WHERE clause with ? placeholders, the rest are its arguments. */
    public static Query where(String... conditions) {
        if (conditions == null || conditions.length == 0) {
            return new Query(null, null);
        }
        return new Query(conditions[0], Arrays.copyOfRange(conditions, 1, conditions.length));
    }

    /** Deletes the rows matching the conditions (as in where), or all rows when none are given. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = LitePal.getDatabase();
        String table = createTable(db, modelClass);
        if (conditions == null || conditions.length == 0) {
            return db.delete(table, null, null);
        }
        return db.delete(table, conditions[0], Arrays.copyOfRange(conditions, 1, conditions.length));
    }

    /** The result of where(...): find runs the query on a model's table, ordered by id. */
    public static class Query {
        private final String selection;
        private final String[] args;

        Query(String selection, String[] args) {
            this.selection = selection;
            this.args = args == null || args.length == 0 ? null : args;
        }

        public <T> List<T> find(Class<T> modelClass) {
            SQLiteDatabase db = LitePal.getDatabase();
            String table = createTable(db, modelClass);
            Field idField = idField(modelClass);
            List<Field> fields = columns(modelClass);
            List<T> rows = new ArrayList<T>();
            Cursor c = db.query(table, null, selection, args, null, null, "id ASC");
            try {
                Constructor<T> ctor = modelClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                while (c.moveToNext()) {
                    T row = ctor.newInstance();
                    setId(idField, row, c.getLong(c.getColumnIndexOrThrow("id")));
                    for (Field f : fields) {
                        readValue(c, f, row);
                    }
                    rows.add(row);
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot build " + modelClass.getName(), e);
            } finally {
                c.close();
            }
            return rows;
        }
    }

    // ---- table and field mapping ----

    /** Creates the class's table if it is missing; returns its quoted name for use in SQL. */
    static String createTable(SQLiteDatabase db, Class<?> cls) {
        String table = quote(cls.getSimpleName());
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : columns(cls)) {
            sql.append(", ").append(quote(f.getName())).append(' ').append(sqlType(f.getType()));
            Column column = f.getAnnotation(Column.class);
            if (column != null && !column.nullable()) {
                sql.append(" NOT NULL");
            }
        }
        db.execSQL(sql.append(')').toString());
        return table;
    }

    /** Declared non-static int and String fields, from the class and its model superclasses; "id" excluded. */
    static List<Field> columns(Class<?> cls) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> k = cls; k != null && k != DataSupport.class && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || f.getName().equalsIgnoreCase("id") || sqlType(f.getType()) == null) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    static Field idField(Class<?> cls) {
        for (Class<?> k = cls; k != null && k != DataSupport.class && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getName().equalsIgnoreCase("id") && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }

    /** The models hold int and String fields only. */
    private static String sqlType(Class<?> t) {
        if (t == int.class) {
            return "INTEGER";
        }
        if (t == String.class) {
            return "TEXT";
        }
        return null;
    }

    private static long getId(Field idField, Object row) {
        if (idField == null) {
            return 0;
        }
        try {
            Object v = idField.get(row);
            return v instanceof Number ? ((Number) v).longValue() : 0;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void setId(Field idField, Object row, long id) {
        if (idField == null) {
            return;
        }
        try {
            idField.set(row, (int) id);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void putValue(ContentValues values, Field f, Object row) {
        Object v;
        try {
            v = f.get(row);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // Quoted, as the key is written into the INSERT/UPDATE as it stands (a field may be named
        // like an SQL keyword).
        String name = quote(f.getName());
        if (v == null) {
            values.putNull(name);
        } else if (v instanceof Integer) {
            values.put(name, (Integer) v);
        } else {
            values.put(name, (String) v);
        }
    }

    private static void readValue(Cursor c, Field f, Object row) throws IllegalAccessException {
        int i = c.getColumnIndex(f.getName());
        if (i < 0) {
            return;
        }
        if (f.getType() == int.class) {
            f.set(row, c.getInt(i));
        } else {
            f.set(row, c.getString(i));
        }
    }
}
