package com.TalraNo.Database;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.List;

/**
 * Base Dao implementation for entities that store a local ID and a
 * server ID as two separate fields.
 */
public class ServerIdDaoImpl<T, ID> extends BaseDaoImpl<T, ID> {
    public static final String SERVER_ID_FIELD_NAME = "serverId";

    protected ServerIdDaoImpl(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Counts the number of instances of T with the given server ID.
     *
     * @throws RuntimeException on any SQL problems.
     */
    public long countForServerId(int id) {
        try {
            long count = countOf(queryBuilder().setCountOf(true).where()
                    .eq(SERVER_ID_FIELD_NAME, id).prepare());
            return count;
        } catch (SQLException e) {
            throw new RuntimeException("SQLException: " + e.getMessage());
        }
    }

    /**
     * Finds a record in case of T table by server ID.
     */
    public T findByServerId(int id) throws SQLException {
        List<T> records = queryBuilder().where().eq(SERVER_ID_FIELD_NAME, id).query();
        // Returns null when no row matches. When several rows share the server ID, the first one
        // returned wins.
        return (records == null || records.size() == 0) ? null : records.get(0);
    }

    /**
     * Inserts data when no row has its server ID; otherwise copies that row's local ID into data
     * so that update overwrites the existing row. T must have public getServerId(), getId() and
     * setId(int); a missing method is reported as SQLException.
     */
    public void createOrUpdateByServerId(T data) throws SQLException {
        @SuppressWarnings("rawtypes")
        Class dataClass = data.getClass();

        try {
            Method getServerIdMethod = dataClass.getMethod("getServerId");
            Method getIdMethod = dataClass.getMethod("getId");
            Method setIdMethod = dataClass.getMethod("setId", int.class);
            // A null server ID throws NullPointerException on unboxing, which is not caught here.
            int serverId = (Integer) getServerIdMethod.invoke(data);

            // countForServerId turns SQL errors into RuntimeException, so those escape unchecked.
            if (countForServerId(serverId) == 0) {
                create(data);
            } else {
                T oldPos = findByServerId(serverId);
                setIdMethod.invoke(data, getIdMethod.invoke(oldPos));
                update(data);
            }
        } catch (NoSuchMethodException e) {
            throw new SQLException("Data method not found: " + e.getMessage());
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new SQLException("Error calling data method not found: " + e.getMessage());
        }
    }
}
