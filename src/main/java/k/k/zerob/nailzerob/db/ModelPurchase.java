package k.k.zerob.nailzerob.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.List;

import jp.co.renrivel.common.Logger;

import k.k.zerob.nailzerob.NailMovieApplication;

/**
 * class that wraps access to the local sqlite database for Entity "EntityPurchase"
 */
public class ModelPurchase extends ModelBase {

    /**
     * class constructor that builds the model for the given context
     * @param context the specified context
     */
    public ModelPurchase(Context context) {
        super(context);
    }

    /**
     * fetches all of the purchase logs that are in the local database.
     * @return list of purchase entities that corresponds to all the records on purchase table. If any exception occurs, null is returned.
     */
    @Override
    public List<EntityPurchase> findAll() {
        DatabaseHelper conn = new DatabaseHelper(mContext);
        List<EntityPurchase> ret = null;
        try {
            Dao<EntityPurchase, Integer> dao = conn.getDao(EntityPurchase.class);
            // Null is returned only when an exception occurs; an empty table gives an empty list.
            ret = dao.queryForAll();
        } catch (Exception ex) {
            Logger.e(getClass().getSimpleName(), ex.getMessage(), ex);
        } finally {
            if (conn != null) conn.close();
        }
        return ret;
    }

    /**
     * fetches records of purchase logs that are in the local database with the specified condition.
     * @param specifiedType the purchase type to match. if null is specified then purchase logs of any type would be in the result set.
     * @param specifiedSync the server sync flag to match. if null is specified it's treated as wild card.
     * @return list of purchase entities that corresponds to all records on purchase table that have the correct Type and FlgServerSync values. If any exception occurs, null is returned.
     */
    public List<EntityPurchase> findAll(Integer specifiedType, Integer specifiedSync) {
        DatabaseHelper conn = new DatabaseHelper(mContext);
        List<EntityPurchase> ret = null;
        try {
            Dao<EntityPurchase, Integer> dao = conn.getDao(EntityPurchase.class);
            // Each null argument drops its condition, so the four branches cover every
            // combination; passing both null equals findAll().
            if (specifiedType == null && specifiedSync == null) {
                ret = dao.queryForAll();
            } else if (specifiedType == null) {
                ret = dao.queryBuilder().where().eq("int_flgServerSync", specifiedSync).query();
            } else if (specifiedSync == null) {
                ret = dao.queryBuilder().where().eq("int_Type", specifiedType).query();
            } else {
                // Both conditions must match; a row with the right type but a different sync flag
                // is excluded.
                ret = dao.queryBuilder().where().eq("int_Type", specifiedType).and().eq("int_flgServerSync", specifiedSync).query();
            }

        } catch (Exception ex) {
            Logger.e(getClass().getSimpleName(), ex.getMessage(), ex);
        } finally {
            if (conn != null) conn.close();
        }
        return ret;
    }

    /**
     * fetches records of purchase logs that are in the local database with the specified condition.
     * @param timeStamp the timestamp of the purchase event.
     * @return a list of purchase entity that bears same timestamp with the value specified. if some exception occurs, returns null.
     */
    public List<EntityPurchase> findByPurchaseTime(Long timeStamp) {
        DatabaseHelper conn = new DatabaseHelper(mContext);
        List<EntityPurchase> ret = null;
        try {
            Dao<EntityPurchase, Integer> dao = conn.getDao(EntityPurchase.class);
            QueryBuilder<EntityPurchase, Integer> bldr = dao.queryBuilder();
            // Exact match on the stored purchase time, so callers must pass the value in the same
            // unit and precision it was saved with; a null result means an error, while no match
            // gives an empty list.
            ret = bldr.where().eq("rel_PurchaseDate", timeStamp).query();
        } catch (Exception ex) {
            Logger.e(getClass().getSimpleName(), ex.getMessage(), ex);
        } finally {
            if (conn != null) conn.close();
        }
        return ret;
    }

    /**
     * fetches a purchase entity that bears the specified log serial from the database.
     * @param idToFetch the log serial value of the purchase log to fetch
     * @return purchase entity that matches the specified value. if not found, or not only one, or any errors, it returns null.
     */
    public EntityPurchase findRow(Integer idToFetch) {
        EntityPurchase ret = null;
        DatabaseHelper conn = new DatabaseHelper(mContext);
        try {
            Dao<EntityPurchase, Integer> dao = conn.getDao(EntityPurchase.class);
            QueryBuilder<EntityPurchase, Integer> bldr = dao.queryBuilder();
            List<EntityPurchase> rowSet = bldr.where().eq("int_LogSerial", idToFetch).query();
            // A log serial matching zero rows or more than one both yield null, so callers cannot
            // tell a missing log from a duplicated one.
            if (rowSet != null && rowSet.size() == 1) {
                ret = rowSet.get(0);
            }
        } catch (Exception ex) {
            Logger.e(getClass().getSimpleName(), ex.getMessage(), ex);
        } finally {
            if (conn != null) conn.close();
        }
        return ret;
    }

    /**
     * saves or updates a purchase log
     * @param entity purchase log entity that should be saved or updated.
     */
    public void save(EntityPurchase entity) {
        DatabaseHelper dbh = new DatabaseHelper(mContext);
        try {
            // A null entity is thrown here only to reach the shared catch; it is logged rather
            // than propagated to the caller.
            if (entity == null) throw new Exception("specified entity is null");
            Dao<EntityPurchase, Integer> dao = dbh.getDao(EntityPurchase.class);
            // The whole entity is serialized into the debug log before writing, so every field of
            // the purchase record appears in the log output.
            Logger.d(getClass().getName(), "trying to save purchase entity:" + NailMovieApplication.getGson().toJson(entity, EntityPurchase.class));
            // Inserts a new log or overwrites the one with the same ID; failures are logged and
            // swallowed, so the caller gets no signal that the save failed.
            dao.createOrUpdate(entity);
        } catch (Exception ex) {
            Logger.e(getClass().getSimpleName(), ex.getMessage(), ex);
        } finally {
            if (dbh != null) dbh.close();
        }
    }
}
