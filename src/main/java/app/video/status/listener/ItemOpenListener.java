/*
 * Receives a tapped row's position, tag and status fields from FavoriteItemAdapter.
 */
package app.video.status.listener;

public interface ItemOpenListener {

    void openItem(int position, String tag, String type, String statusType, String id, String extra);
}
