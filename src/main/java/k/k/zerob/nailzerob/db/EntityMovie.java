package k.k.zerob.nailzerob.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * entity of a bought movie (table "tbl_Movie")
 */
@DatabaseTable(tableName = "tbl_Movie")
public class EntityMovie {

    /** download states; the download flag holds the first four */
    public static final int STATE_DID_NOT_DOWNLOAD = 0;
    public static final int STATE_PURCHASED_BUT_NOT_DOWNLOAD = 1;
    public static final int STATE_PURCHASED_AND_DOWNLOADED = 2;
    public static final int STATE_PURCHASED_BUT_DOWNLOAD_FAILED = 3;
    public static final int STATE_LIMIT_DATE_OVER = 4;

    /** value of int_flgNonLimit for a movie without limit date (0 means it has one) */
    public static final int NO_LIMIT = 1;

    /**
     * The primary key is the movie id itself, not a generated one, so there is one row per movie.
     */
    @DatabaseField(columnName = "int_MovieID", id = true)
    private int id;

    /** limit date in unix seconds */
    @DatabaseField(columnName = "rel_LimitDate")
    private Double limitDate;

    @DatabaseField(columnName = "int_flgNonLimit")
    private int flagNonLimit;

    @DatabaseField(columnName = "int_flgDownload")
    private int flagDownload;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getLimitDate() {
        // A missing limit date reads as 0, the epoch, which has always passed.
        return limitDate == null ? 0 : limitDate.longValue();
    }

    public void setLimitDate(Double limitDate) {
        this.limitDate = limitDate;
    }

    public int getFlagNonLimit() {
        return flagNonLimit;
    }

    public void setFlagNonLimit(int flagNonLimit) {
        this.flagNonLimit = flagNonLimit;
    }

    public int getFlagDownload() {
        return flagDownload;
    }

    public void setFlagDownload(int flagDownload) {
        this.flagDownload = flagDownload;
    }

    /**
     * tells whether the movie is no longer playable: a limited movie whose limit date has passed
     * (or is not known yet), as ModelMovie.findAllPlayables decides.
     */
    public boolean isLimitDateOver() {
        // Unlimited movies never expire, whatever limitDate holds.
        if (flagNonLimit == NO_LIMIT) return false;
        // A null limit counts as over. The comparison is in whole seconds because millis / 1000
        // truncates: 1700000000999 ms becomes 1700000000 s, so a limit equal to that second is
        // still playable.
        return limitDate == null || limitDate < (double) (System.currentTimeMillis() / 1000);
    }
}
