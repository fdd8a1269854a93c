package k.k.zerob.nailzerob.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.List;

import jp.co.renrivel.common.Logger;

import k.k.zerob.nailzerob.NailMovieApplication;

/**
 * class that wraps access to the local sqlite database for Entity "EntityMovie"
 */
public class ModelMovie extends ModelBase {

    /**
     * class constructor that builds the model for the given context
     * @param context the specified context
     */
    public ModelMovie(Context context) {
        super(context);
    }

    /**
     * fetches all of movies in the local database
     * @return list of EntityMovie that corresponds to the records on database.
     *         If errors happen, null is returned
     */
    @Override
    public List<EntityMovie> findAll() {
        // A new helper is opened per call and always closed in finally, so no connection outlives
        // the method.
        DatabaseHelper conn = new DatabaseHelper(mContext);
        try {
            Dao<EntityMovie, Integer> dao = conn.getDao(EntityMovie.class);
            List<EntityMovie> ret = dao.queryForAll();
            return ret;
        } catch (Exception ex) {
            Logger.e(getClass().getSimpleName(), ex.getMessage(), ex);
        } finally {
            if (conn != null) conn.close();
        }
        // Reached only after an exception; an empty table still returns an empty list from
        // queryForAll.
        return null;
    }

    /**
     * fetches all playable movies from the local database
     * @return list of EntityMovie that corresponds to the 'playable' records on database.
     *         If errors happen, null is returned
     */
    public List<EntityMovie> findAllPlayables() {
        DatabaseHelper conn = new DatabaseHelper(mContext);
        List<EntityMovie> ret = null;
        // Seconds since the epoch, passed as a double to compare against rel_LimitDate. For
        // example, 1700000000123 ms becomes 1700000000 s, so a limit equal to the current second
        // still counts as playable.
        Long currentUnixTimeLong = System.currentTimeMillis() / 1000;
        try {
            Dao<EntityMovie, Integer> dao = conn.getDao(EntityMovie.class);
            QueryBuilder<EntityMovie, Integer> bldr = dao.queryBuilder();
            // A movie is playable when its limit date is now or later, or when it is flagged as
            // having no limit; the no-limit flag alone is enough even if the date has passed.
            ret = bldr.where().ge("rel_LimitDate", currentUnixTimeLong.doubleValue()).or().eq("int_flgNonLimit", EntityMovie.NO_LIMIT).query();
        } catch (Exception ex) {
            Logger.e(getClass().getSimpleName(), ex.getMessage(), ex);
        } finally {
            if (conn != null) conn.close();
        }
        return ret;

    }

    /**
     * fetches one movie record at the specified ID from the local database
     * @param idToFetch the integer value of the movie ID
     * @return EntityMovie entity that bears the specified movie ID. If there are none, or not only one, or any errors, returns null.
     */
    public EntityMovie findRow(Integer idToFetch) {
        EntityMovie ret = null;
        DatabaseHelper conn = new DatabaseHelper(mContext);
        try {
            Dao<EntityMovie, Integer> dao = conn.getDao(EntityMovie.class);
            QueryBuilder<EntityMovie, Integer> bldr = dao.queryBuilder();
            List<EntityMovie> rowSet = bldr.where().eq("int_MovieID", idToFetch).query();
            // Zero rows and duplicate IDs are treated the same, so a null result does not tell the
            // caller which case occurred.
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
     * saves or updates a movie entity at the specified entity.
     * @param entity EntityMovie that should be saved in to the local database.
     */
    public void save(EntityMovie entity) {
        DatabaseHelper dbh = new DatabaseHelper(mContext);
        try {
            // A null entity is routed through the same catch as database errors, so it is logged
            // and the call returns without throwing.
            if (entity == null) throw new Exception("specified entity is null");
            Dao<EntityMovie, Integer> dao = dbh.getDao(EntityMovie.class);
            Logger.d(getClass().getName(), "trying to save movie entity:" + NailMovieApplication.getGson().toJson(entity, EntityMovie.class));
            // Inserts when no row has this entity's ID and updates it otherwise, so saving the
            // same movie twice leaves one row.
            dao.createOrUpdate(entity);
        } catch (Exception ex) {
            Logger.e(getClass().getSimpleName(), ex.getMessage(), ex);
        } finally {
            dbh.close();
        }
    }

    /**
     * delete the specified movie from the local database provided the valid entity that has proper ID set.
     * @param entity EntityMovie entity that has proper movie ID that designates the record that should be deleted.
     */
    public void delete(EntityMovie entity) {
        DatabaseHelper conn = new DatabaseHelper(mContext);
        try {
            if (entity == null) throw new Exception("specified entity is null");
            Dao<EntityMovie, Integer> dao = conn.getDao(EntityMovie.class);
            DeleteBuilder<EntityMovie, Integer> delete = dao.deleteBuilder();
            // Deletion is keyed by int_MovieID alone; other fields of the entity are ignored, and
            // no matching row is not an error.
            delete.where().eq("int_MovieID", entity.getId());
            delete.delete();
        } catch (Exception ex) {
            Logger.e(getClass().getSimpleName(), ex.getMessage(), ex);
        } finally {
            if (conn != null) conn.close();
        }
    }

    /**
     * deletes all movie records from the local database. Use with caution!!!
     */
    public void deleteAll() {
        DatabaseHelper conn = new DatabaseHelper(mContext);
        try {
            Dao<EntityMovie, Integer> dao = conn.getDao(EntityMovie.class);
            DeleteBuilder<EntityMovie, Integer> delete = dao.deleteBuilder();
            // A delete builder with no where clause removes every row in the table.
            delete.delete();
        } catch (Exception ex) {
            Logger.e(getClass().getSimpleName(), ex.getMessage(), ex);
        } finally {
            if (conn != null) conn.close();
        }
    }
}
