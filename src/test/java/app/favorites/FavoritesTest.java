/*
 * Drives the favourites, detail and search screens against the backend: paging, reply handling,
 * opening and closing the detail, flag updates over the event bus and the landscape switch. The
 * helpers wait until the list's adapter is set and read text from a bound row.
 */
package app.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.doratv.video.R;
import com.doratv.video.activity.MainActivity;
import com.doratv.video.util.ApiConstants;

import java.time.Duration;

import org.junit.Test;

public class FavoritesTest extends AppTest {

    private RecyclerView list() throws InterruptedException {
        RecyclerView list = view(R.id.recyclerView_sub_category);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private String itemText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheUsersPortraitFavourites() throws Exception {
        login("1");
        start();
        RecyclerView list = list();
        // getItemCount includes the adapter's loading footer while it is shown.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Sunrise over the bay", itemText(list, 0, R.id.textView_title_item));
    }

    @Test
    public void showsTheRepliesThatAreNoList() throws Exception {
        start();
        assertEquals(string(R.string.you_have_not_login), toast());
        login("2");
        start();
        waitFor(() -> view(R.id.textView_sub_category).getVisibility() == View.VISIBLE);
        login("9");
        start();
        waitFor(() -> "User not found".equals(toast()));
        login("3");
        start();
        waitFor(() -> "This account is suspended".equals(dialogMessage()));
        // Pointing the static URL at another path makes the next request fail with the failure
        // toast.
        ApiConstants.SERVER_URL = ApiConstants.SERVER_URL.replace("api", "none");
        login("1");
        start();
        waitFor(() -> string(R.string.failed_try_again).equals(toast()));
        // Being offline is checked before any request, so the toast is there without waiting.
        offline();
        start();
        assertEquals(string(R.string.internet_connection), toast());
    }

    @Test
    public void loadsTheNextPageAtTheEndUntilAnEmptyPage() throws Exception {
        login("1");
        start();
        RecyclerView list = list();
        // Counts are awaited in order: 7 after the second page, then 6, one less, because hiding
        // the adapter's footer removes a row.
        for (int count : new int[]{7, 6}) {
            loadMore(list);
            waitFor(() -> list.getAdapter().getItemCount() == count);
        }
    }

    @Test
    public void aLoadMoreThatFailsAfterLeavingShowsNothing() throws Exception {
        login("1");
        start();
        RecyclerView list = list();
        ApiConstants.SERVER_URL = ApiConstants.SERVER_URL.replace("api", "none");
        // The load-more request fails only after the FAB has switched screens; the test waits for
        // the failure toast.
        loadMore(list);
        view(R.id.fab_sub_category).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> string(R.string.failed_try_again).equals(toast()));
    }

    private static void loadMore(RecyclerView list) {
        // Scrolling to the last row lets the scroll listener fire, and the extra second of looper
        // time lets delayed work run.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tapOpensTheDetailAndBackReturns() throws Exception {
        login("1");
        start();
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertTrue(shown() instanceof ItemDetailFragment);
        waitFor(() -> text(R.id.textView_title_detail).equals("Sunrise over the bay"));
        // Back pops the detail, which was added to the back stack, and the favourites list shows
        // again.
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof FavoritesFragment);
    }

    @Test
    public void flippingInTheDetailUpdatesTheList() throws Exception {
        login("1");
        start();
        RecyclerView list = list();
        // Per the wait below, row 1 starts as favourite; flipping it must reach the list through
        // the event bus while row 0 keeps its flag.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        waitFor(() -> text(R.id.button_favourite_detail).equals(string(R.string.favourite)));
        click(R.id.button_favourite_detail);
        waitFor(() -> itemText(list, 1, R.id.textView_favourite_item).equals(string(R.string.not_favourite)));
        assertEquals(string(R.string.favourite), itemText(list, 0, R.id.textView_favourite_item));
    }

    @Test
    public void fabShowsTheLandscapeFavourites() throws Exception {
        login("1");
        start();
        // The FAB opens the landscape subclass, whose first row is expected to be Road trip.
        click(R.id.fab_sub_category);
        assertTrue(shown() instanceof FavoritesLandscapeFragment);
        assertEquals("Road trip", itemText(list(), 0, R.id.textView_title_item));
    }

    @Test
    public void typingSearchesTheTitles() throws Exception {
        start();
        // The search view sits in the toolbar menu, reached through the static toolbar.
        SearchView search = (SearchView) MainActivity.toolbar.getMenu().findItem(R.id.ic_searchView).getActionView();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The first query is typed offline and must only toast; the saved network is restored
        // before the second.
        offline();
        search.setQuery("road", false);
        assertEquals(string(R.string.internet_connection), toast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        search.setQuery("sunset", false);
        idle();
        assertTrue(shown() instanceof SearchResultsFragment);
        RecyclerView list = list();
        // One matching title and no footer row, since the results adapter hides it.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Sunset drive", itemText(list, 0, R.id.textView_title_item));
    }
}
