/*
 * Holds the fields of one status that the adapter and the screens read. The constructor takes the
 * full column order of a list reply and keeps only these fields. Only the favourite flag can
 * change afterwards, through setIsFavourite.
 */
package app.video.status.item;

/** One status of a list reply; only the fields that the screens read are kept. */
public class StatusItem {

    private final String type, id, statusType, title, typeLayout, imageSmall;
    /**
     * Not final, unlike the others, so the flag can be updated in place without rebuilding the
     * item.
     */
    private String isFavourite;

    public StatusItem(String type, String id, String statusType, String title, String typeLayout, String imageBig,
                      String imageSmall, String a, String b, String c, String d, String e, String f,
                      String isFavourite, String g, String h) {
        this.type = type;
        this.id = id;
        this.statusType = statusType;
        this.title = title;
        this.typeLayout = typeLayout;
        this.imageSmall = imageSmall;
        this.isFavourite = isFavourite;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getStatusType() {
        return statusType;
    }

    public String getTitle() {
        return title;
    }

    public String getTypeLayout() {
        return typeLayout;
    }

    public String getImageSmall() {
        return imageSmall;
    }

    public String getIsFavourite() {
        return isFavourite;
    }

    public void setIsFavourite(String isFavourite) {
        this.isFavourite = isFavourite;
    }
}
