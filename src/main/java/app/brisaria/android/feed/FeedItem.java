/*
 * Holds one feed entry as Gson builds it from the detailed feed JSON, with field names matching
 * the JSON keys. Each entry carries ids and times plus two card levels. level1 is a summary with a
 * description, a timestamp and image keys. level2 is a detail card whose header and Section list
 * FeedDetailFragment shows. Each Section bundles optional parts such as text lines, images, an
 * image grid and info lines, and parts absent from the JSON stay null.
 */
package app.brisaria.android.feed;

import app.brisaria.android.cards.CardItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for retrieving user notification messages from the feeds detailed API
 * The JSON response is parsed using GSON and localised into this class.
 */
public class FeedItem extends CardItem {
  /**
   * Starts false for every parsed item; Gson sets it only if the JSON carries a key named isNew.
   */
  public boolean isNew = false;

  /**
   * Summary card of a feed item
   */
  public static class FeedItemLevel1Card {
    private String preview_image_key;
    private long timestamp;
    private String description;
    private String avatar_user_key;


    public String getDescription() {
      return description;
    }

    public long getTimestamp() {
      return timestamp;
    }

    public String getPreview_image_key() {
      return preview_image_key;
    }

    public String getAvatar_user_key() {
      return avatar_user_key;
    }
  }

  /**
   * FeedItemLevel2Card
   */
  public static class FeedItemLevel2Card {
    String object_key;
    String object_type;
    String image_key;
    String header;
    /**
     * Starts as an empty list, which stays when the sections key is missing because Gson builds
     * the object through its no-argument constructor; an explicit JSON null still sets it to null.
     */
    List<Section> sections = new ArrayList<Section>();



    public String getObject_key() {
      return object_key;
    }

    public String getObject_type() {
      return object_type;
    }

    public String getImage_key() {
      return image_key;
    }

    public String getHeader() {
      return header;
    }

    public List<Section> getSections() {
      return sections;
    }
  }

  /**
   * Section in FeedItemLevel2Card
   */
  public static class Section extends CardItem {
    String header;
    String subheader;
    Image image;
    Images info_images;
    Info info_text;
    Text text;
    Cta cta;
    LargeImage large_image;
    ImageGrid image_grid;


    public String getHeader() {
      return header;
    }

    public String getSubheader() {
      return subheader;
    }

    public Image getImage() {
      return image;
    }

    public Images getInfoImages() {
      return info_images;
    }

    public Info getInfos() {
      return info_text;
    }

    public Text getText() {
      return text;
    }

    public Cta getCta() {
      return cta;
    }

    public LargeImage getLarge_image() {
      return large_image;
    }

    public ImageGrid getImageGrid() {
      return image_grid;
    }
  }

  /**
   * Parts of the FeedItemLevel2Card Section
   */
  public static class Text {
    List<String> lines;

    public List<String> getLines() {
      return lines;
    }
  }

  public static class Cta {
    String link;
    String value;
  }

  public static class Image {
    String image_key;

    public String getImage_key() {
      return image_key;
    }
  }

  public static class Images {
    String more;
    List<String> image_keys;
  }

  public static class LargeImage {
    String key;
    String caption;

    public String getCaption() {
      return caption;
    }

    public String getKey() {
      return key;
    }
  }

  public static class ImageWithCaption {
    String key;
    List<String> captions;


    public List<String> getCaptions() {
      return captions;
    }

    public String getKey() {
      return key;
    }
  }

  public static class ImageGrid {
    /**
     * Integer rather than int, so a missing columns key reads as null instead of 0.
     */
    Integer columns;
    List<String> captions;
    List<ImageWithCaption> images_with_caption;


    public List<String> getCaptions() {
      return captions;
    }

    public List<ImageWithCaption> getImageWithCaptions() {
      return images_with_caption;
    }

    public Integer getColumns() {
      return columns;
    }
  }

  public static class Info {
    List<Line> lines;

    public class Line {
      String description;
      /**
       * Declared as Object, so Gson picks the Java type from the JSON value: a number becomes a
       * Double, text a String, an object a map and an array a list.
       */
      Object value;

      public String getDescription() {
        return description;
      }

      public Object getValue() {
        return value;
      }
    }
  }

  public static class Level1 {
    private int feed_item_type;
    private FeedItemLevel1Card card;

    public int getFeed_item_type() {
      return feed_item_type;
    }

    public FeedItemLevel1Card getCard() {
      return card;
    }
  }

  public static class Level2 {
    private int feed_item_type;
    private FeedItemLevel2Card card;

    public int getFeed_item_type() {
      return feed_item_type;
    }

    public FeedItemLevel2Card getCard() {
      return card;
    }
  }

  String key;
  public String notification_id;
  /**
   * Times are kept as longs exactly as sent; closed_at is the only one with a getter.
   */
  long updated_at;
  long started_at;
  long closed_at;

  private Level1 level1;
  private Level2 level2;


  public String getNotificationId() {
    return notification_id;
  }

  public String getKey() {
    return key;
  }

  public long getClosed_at() {
    return closed_at;
  }

  public Level1 getLevel1() {
    return level1;
  }

  public Level2 getLevel2() {
    return level2;
  }

}
