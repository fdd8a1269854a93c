/*
 * Value object for one purchasable point item, holding its item id, point amount, price, price
 * tier and memo, filled one field at a time from tag name and text pairs.
 */
package k.k.zerob.nailzerob;

import android.annotation.SuppressLint;

import java.io.Serializable;

/**
 * ポイントエンティティ
 *
 */
public class Point implements Serializable
{
    private static final long serialVersionUID = 212993500286484662L;

    public String itemId;
    public Integer getPoint;
    public Integer price;
    public Integer priceTier;
    public String memo;

    public Point()
    {
        this.itemId = null;
        this.getPoint = null;
        this.price = null;
        this.priceTier = null;
        this.memo = null;
    }

    @SuppressLint("DefaultLocale")
    public boolean setContentByTag(final String name, final String content)
    {
        if (name.equals("bundleID"))
        {
            // Lowercased here, so PurchaseConsumer's case-sensitive SKU lookup only finds this
            // point for lowercase SKUs.
            this.itemId = content.toLowerCase();
        }
        else if (name.equals("getPoint"))
        {
            // Integer.valueOf throws NumberFormatException for non-numeric text.
            this.getPoint = Integer.valueOf(content);
        }
        else if (name.equals("priceTier"))
        {
            this.priceTier = Integer.valueOf(content);
        }
        else if (name.equals("memo"))
        {
            this.memo = content;
        }
        else
        {
            return false;
        }
        return true;
    }
}
