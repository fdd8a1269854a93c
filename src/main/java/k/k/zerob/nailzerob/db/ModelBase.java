package k.k.zerob.nailzerob.db;

import android.content.Context;

import java.util.List;

/**
 * base class of the models that wrap access to the local sqlite database
 */
public abstract class ModelBase {

    /**
     * Held as given for the model's lifetime; an activity passed here stays reachable for as long
     * as the model does.
     */
    protected Context mContext;

    /**
     * class constructor that builds the model for the given context
     * @param context the specified context
     */
    public ModelBase(Context context) {
        mContext = context;
    }

    /**
     * fetches all records of the model's table
     * @return list of entities. If errors happen, null is returned
     */
    public abstract List<?> findAll();
}
