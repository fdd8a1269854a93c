/*
 * Serializable movie record filled one XML element at a time. setContentByTag routes a tag name to
 * its field, converts id, span and payPoint to Integer, and reports whether the tag was known.
 * getPlayMinute turns the stored seconds text into whole minutes.
 */
package k.k.zerob.nailzerob;

import java.io.Serializable;

/**
 * 動画エンティティ
 *
 */
public class Movie implements Serializable
{
    private static final long serialVersionUID = 5187720643901337815L;

    public Integer id;
    public String title;
    public String imageUrl;
    public String thumbnailUrl;
    public String personThumbnailUrl;
    public String personPosit;
    public String personName;
    /**
     * 購入後の再生可能日数(0は無期限)
     */
    public Integer span;
    public Integer payPoint;
    public String playTime;
    public String contentsUrl;
    /**
     * ダウンロードする動画ファイルのURL
     */
    public String movieUrl;

    public boolean setContentByTag(final String name, final String content)
    {
        if (name.equals("id"))
        {
            // Integer.valueOf throws NumberFormatException for non-numeric text; nothing here
            // catches it, so it reaches the caller, as it also does for span and payPoint.
            this.id = Integer.valueOf(content);
        }
        else if (name.equals("title"))
        {
            this.title = content;
        }
        else if (name.equals("imageUrl"))
        {
            this.imageUrl = content;
        }
        else if (name.equals("thumbnailUrl"))
        {
            this.thumbnailUrl = content;
        }
        else if (name.equals("personThumbnailUrl"))
        {
            this.personThumbnailUrl = content;
        }
        else if (name.equals("personPosit"))
        {
            this.personPosit = content;
        }
        else if (name.equals("personName"))
        {
            this.personName = content;
        }
        else if (name.equals("span"))
        {
            this.span = Integer.valueOf(content);
        }
        else if (name.equals("payPoint"))
        {
            this.payPoint = Integer.valueOf(content);
        }
        else if (name.equals("playTime"))
        {
            this.playTime = content;
        }
        else if (name.equals("contentsUrl"))
        {
            this.contentsUrl = content;
        }
        else if (name.equals("movieUrl"))
        {
            this.movieUrl = content;
        }
        else
        {
            // An unknown tag leaves the object unchanged and returns false, so a caller can tell
            // handled elements from the others.
            return false;
        }
        return true;
    }

    /**
     * 再生時間(秒)を分に切り上げて返す。秒数でなければnull
     */
    public Integer getPlayMinute()
    {
        try
        {
            // Adding 59 before integer division rounds up: 61 s gives 120/60 = 2, 60 s gives
            // 119/60 = 1, and 0 gives 0. A null playTime also lands in the catch, because
            // parseInt(null) throws NumberFormatException.
            return (Integer.parseInt(this.playTime) + 59) / 60;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
