package k.k.zerob.nailzerob.db;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * entity of a purchase log (table "tbl_Purchase") that is sent to the server
 */
@DatabaseTable(tableName = "tbl_Purchase")
public class EntityPurchase {

    /** values of int_flgServerSync */
    public static final int SYNC_UNSYNCED = 0;
    public static final int SYNC_DONE = 1;

    /** values of int_Type */
    public static final int TYPE_POINT = 1;
    public static final int TYPE_MOVIE = 2;

    /**
     * generatedId: this stays null until the row is inserted, and then the database fills it.
     */
    @DatabaseField(columnName = "int_LogSerial", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "int_Type")
    private int type;

    /** purchase time in unix milliseconds */
    @DatabaseField(columnName = "rel_PurchaseDate")
    private double purchaseDate;

    @DatabaseField(columnName = "int_flgServerSync")
    private int flagServerSync;

    @DatabaseField(columnName = "int_PurchasePoint")
    private int purchasePoint;

    @DatabaseField(columnName = "int_PriceTier")
    private int priceTier;

    @DatabaseField(columnName = "int_PlayDays")
    private int playDays;

    /** the bought movie (movie purchases only) */
    @DatabaseField(columnName = "int_MovieID", foreign = true)
    private EntityMovie movie;

    public Integer getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(double purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    /**
     * Takes a boxed value, so passing null throws NullPointerException on unboxing.
     */
    public void setFlagServerSync(Integer flagServerSync) {
        this.flagServerSync = flagServerSync;
    }

    public int getPurchasePoint() {
        return purchasePoint;
    }

    public void setPurchasePoint(int purchasePoint) {
        this.purchasePoint = purchasePoint;
    }

    public int getPriceTier() {
        return priceTier;
    }

    public void setPriceTier(int priceTier) {
        this.priceTier = priceTier;
    }

    public int getPlayDays() {
        return playDays;
    }

    public void setPlayDays(int playDays) {
        this.playDays = playDays;
    }

    /**
     * @return the foreign movie row (only its id is filled)
     */
    public EntityMovie getMovie() {
        return movie;
    }

    public void setMovie(EntityMovie movie) {
        this.movie = movie;
    }

    /**
     * @return the bought movie read from the local database, or null
     */
    public EntityMovie getMovie(Context context) {
        // Point purchases carry no movie, so they return null without touching the database.
        if (movie == null) return null;
        // Reloads the movie by id because the foreign field holds only the id, not the stored
        // limit or download state.
        return new ModelMovie(context).findRow(movie.getId());
    }
}
