/*
 * Shows the signed-in user's favourite statuses in a two-column grid, loads them from the server
 * one page at a time, and updates them when favourite changes arrive on the event bus.
 * onCreateView sets up the views, registers with the bus and calls loadFavorites, which checks
 * network and login before fetchFavorites posts an encoded request. The first reply that has items
 * builds the adapter. Later replies add to the same favoriteList, and an empty one sets reachedEnd
 * so scrolling stops loading. Tapping an item stacks a detail fragment; the button and the search
 * box replace this fragment.
 */
package app.favorites;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

import app.video.status.adapter.FavoriteItemAdapter;
import app.video.status.item.StatusItem;
import app.video.status.listener.ItemOpenListener;

import com.doratv.video.R;
import com.doratv.video.activity.MainActivity;
import com.doratv.video.util.ApiConstants;
import com.doratv.video.util.ApiRequest;
import com.doratv.video.util.AppSession;
import com.doratv.video.util.EndlessScrollListener;
import com.doratv.video.util.EventBusHolder;
import com.doratv.video.util.StatusChangeEvent;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFragment extends Fragment {

    /**
     * The adapter holds this same list once it is built, so later pages are added here in place
     * and the adapter is told to refresh instead of being rebuilt.
     */
    private List<StatusItem> favoriteList;
    private FloatingActionButton fab;
    private ProgressBar progressBar;
    private MaterialTextView emptyText;
    /**
     * Sent as filter_value. It is read from the "typeLayout" argument in onCreateView, so the
     * fragment must be created with arguments.
     */
    private String filterValue;
    private RecyclerView recyclerView;
    /**
     * Null until a reply arrives with at least one item. fetchFavorites treats null as a first
     * load (clear the list, show the spinner), and getNotify does nothing while it is null.
     */
    private FavoriteItemAdapter adapter;
    private ItemOpenListener itemListener;
    /**
     * Set only when an empty page arrives after the adapter exists, and never reset here, so the
     * end of the list stays final for this fragment.
     */
    private Boolean reachedEnd = false;
    /**
     * Changes only after a non-empty reply, so a failed request leaves it as it was and the next
     * load asks for the same page again.
     */
    private int page = 1;
    private LayoutAnimationController layoutAnimation;
    private AppSession sessionHelper;

    /**
     * popBackStack only queues the pop, so the count read on each pass does not change. One pop is
     * therefore queued for each entry that existed when the loop began.
     */
    private void clearBackStack() {
        for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++)
        {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void loadFavorites() {
        // Nothing is requested when getActivity() is null. Without network or login, only a toast is shown.
        if (getActivity() != null) {
            if (sessionHelper.isNetworkAvailable()) {
                if (sessionHelper.isLogin()) {
                    fetchFavorites(sessionHelper.getUserId());
                } else {
                    progressBar.setVisibility(View.GONE);
                    sessionHelper.showToast(getResources().getString(R.string.you_have_not_login));
                }
            } else {
                sessionHelper.showToast(getResources().getString(R.string.internet_connection));
            }
        }
    }

    /**
     * With no adapter yet, this counts as a first load: leftover items are dropped and the spinner
     * is shown. Later pages keep the list and rely on the adapter's loading footer.
     */
    private void fetchFavorites(String userId) {
        if (getActivity() != null) {
            if (adapter == null) {
                favoriteList.clear();
                progressBar.setVisibility(View.VISIBLE);
            }
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // The ApiRequest fields are turned into a JSON object, which forms the base of the
            // request; the call-specific properties are added on top.
            JsonObject jsonObjectBuilder = (JsonObject) new Gson().toJsonTree(new ApiRequest(getActivity()));
            jsonObjectBuilder.addProperty("method_name", "get_favourite_status");
            jsonObjectBuilder.addProperty("user_id", userId);
            jsonObjectBuilder.addProperty("filter_value", filterValue);
            // page starts at 1 and grows by one for each page of items that arrives.
            jsonObjectBuilder.addProperty("page", page);
            // The whole JSON text goes through ApiRequest.encode and is posted as the single
            // "data" form field.
            params.put("data", ApiRequest.encode(jsonObjectBuilder.toString()));
            client.post(ApiConstants.SERVER_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    // The spinner is hidden even after detaching; the toast needs resources, so it
                    // is shown only while attached.
                    progressBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        sessionHelper.showToast(getResources().getString(R.string.failed_try_again));
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (getActivity() != null) {
                        String response = new String(responseBody);
                        try {
                            JSONObject mainJson = new JSONObject(response);
                            // A reply with TAG_SUCCESS is a message, not a list. Status "-2" opens
                            // a dialog and any other status shows a toast. No items are added and
                            // page stays the same.
                            if (mainJson.has(ApiConstants.TAG_SUCCESS)) {
                                String status = mainJson.getString("status");
                                String messg = mainJson.getString("message");
                                if (status.equals("-2")) {
                                    sessionHelper.showStatusDialog(messg);
                                } else {
                                    sessionHelper.showToast(messg);
                                }
                            } else {
                                JSONArray mainArr = mainJson.getJSONArray(ApiConstants.TAG_POST_ARRAY_NAME);
                                for (int i = 0; i < mainArr.length(); i++) {
                                    JSONObject c = mainArr.getJSONObject(i);
                                    // type and the other trailing StatusItem fields are blank
                                    // strings; only the fields read here come from the reply.
                                    String type = "", id = c.getString("id");
                                    String status_type = c.getString("status_type");
                                    String title = c.getString("status_title");
                                    String typeLayout = c.getString("status_layout");
                                    String imgBig = c.getString("status_thumbnail_b");
                                    String imgSmall = c.getString("status_thumbnail_s");
                                    String isFavourite = c.getString("is_favourite");
                                    favoriteList.add(new StatusItem(type, id, status_type, title, typeLayout, imgBig, imgSmall, "", "", "", "", "", "", isFavourite, "", ""));
                                }
                                // An empty page with an adapter means the list is used up. For
                                // example, if page 3 returns nothing, reachedEnd becomes true, the
                                // footer is hidden and page stays 3. On a first load with no
                                // adapter, the code goes on to show the empty text instead.
                                if (mainArr.length() == 0) {
                                    if (adapter != null) {
                                        reachedEnd = true;
                                        adapter.hideLoadingFooter();
                                    }
                                } else {
                                    page++;
                                }
                                // If the first list is empty, the empty text is shown and adapter
                                // stays null, so the next load clears the list again as a first
                                // load. Later pages only add items at the end, and the whole data
                                // set is refreshed.
                                if (adapter == null) {
                                    if (favoriteList.size() == 0) {
                                        emptyText.setVisibility(View.VISIBLE);
                                    } else {
                                        emptyText.setVisibility(View.GONE);
                                        adapter = new FavoriteItemAdapter(getActivity(), favoriteList, itemListener, "favorites");
                                        recyclerView.setAdapter(adapter);
                                        recyclerView.setLayoutAnimation(layoutAnimation);
                                    }
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            sessionHelper.showToast(getResources().getString(R.string.failed_try_again));
                        }
                    }
                    // The spinner is hidden on every success path, including status replies, JSON
                    // errors and when getActivity() is null.
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Matches ItemOpenListener. The detail fragment is added on top rather than replacing this
     * one, and it goes on the back stack under tag, so Back returns to this list with its state.
     */
    private void openItemDetail(int pos, String tag, String type, String statusType, String id, String extra) {
        Fragment fragment = new ItemDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", type);
        bundle.putString("status_type", statusType);
        bundle.putInt("position", pos);
        fragment.setArguments(bundle);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(R.id.frameLayout_main, fragment, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    /**
     * Replaces this fragment with the landscape version of the list. It is not put on the back
     * stack, so Back does not return to this grid.
     */
    private void openFavoritesList(View view) {
        Fragment fragment = new FavoritesLandscapeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("typeLayout", "Landscape");
        fragment.setArguments(bundle);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frameLayout_main, fragment, getResources().getString(R.string.favorites));
        ft.commit();
    }

    // Keeps the favourite flag of listed items in sync with changes made elsewhere
    @Subscribe
    public void getNotify(StatusChangeEvent statusChangeEvent) {
        // Both id and status type must match, so the same id under a different type is left alone.
        // Every matching entry is updated, not just the first.
        if (adapter != null) {
            for (int i = 0; i < favoriteList.size(); i++) {
                if (favoriteList.get(i).getId().equals(statusChangeEvent.getId()) && favoriteList.get(i).getStatusType().equals(statusChangeEvent.getStatusType())) {
                    favoriteList.get(i).setIsFavourite(statusChangeEvent.getIsFavourite());
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The menu is cleared first, so only the search menu is shown while this fragment builds
        // it.
        menu.clear();
        menuInflater.inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.ic_searchView);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting is consumed with no action, because the search already runs on each
                // text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change of text, even one character, queues pops for the whole back stack
                // and replaces the content with a SearchResultsFragment tagged by the query.
                // Returning false lets the SearchView keep its default handling.
                if (sessionHelper.isNetworkAvailable()) {
                    clearBackStack();
                    Fragment fragment = new SearchResultsFragment();
                    Bundle args = new Bundle();
                    args.putString("search_menu", newText);
                    args.putString("typeLayout", "Landscape");
                    fragment.setArguments(args);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frameLayout_main, fragment, newText);
                    ft.commit();
                } else {
                    sessionHelper.showToast(getResources().getString(R.string.internet_connection));
                }
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    @SuppressLint("UseCompatLoadingForDrawables")
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.sub_cat_fragment, viewGroup, false);
        MainActivity.toolbar.setTitle(getResources().getString(R.string.favorites));
        // Paired with unregister in onDestroyView, so each new view registers once and no events
        // reach a destroyed view.
        EventBusHolder.getBus().register(this);

        favoriteList = new ArrayList<>();
        filterValue = getArguments().getString("typeLayout");
        layoutAnimation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_fall_down);
        // The same listener goes to AppSession and, later, to the adapter, so taps from either
        // lead to openItemDetail.
        itemListener = this::openItemDetail;
        sessionHelper = new AppSession(getActivity(), itemListener);
        fab = view.findViewById(R.id.fab_sub_category);
        progressBar = view.findViewById(R.id.progressbar_sub_category);
        emptyText = view.findViewById(R.id.textView_sub_category);
        recyclerView = view.findViewById(R.id.recyclerView_sub_category);
        // Two spans per row. The lookup reads the adapter field, which is assigned just before it
        // is set on the RecyclerView. View types 0 and 2 take a whole row; any other type takes
        // one column, so two such items share a row.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                switch (viewType) {
                    case 0:
                    case 2:
                        return 2;
                    default:
                        return 1;
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The page field, not this method's page parameter, is sent with the request made
                // after a 1000 ms delay. Once reachedEnd is set, no more requests are made.
                if (!reachedEnd) {
                    // Load the next page after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadFavorites();
                        }
                    }, 1000);
                } else {
                    // Once the end is reached, each later scroll trigger only hides the footer
                    // again.
                    adapter.hideLoadingFooter();
                }
            }
        });
        fab.setImageDrawable(getResources().getDrawable(R.drawable.landscape_ic));
        fab.setOnClickListener(this::openFavoritesList);
        // First load: page is 1 and adapter is null, so the list is cleared and the spinner shows
        // until the reply arrives.
        loadFavorites();
        // Without this, onCreateOptionsMenu is not called and the search box is never set up.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusHolder.getBus().unregister(this);
    }
}
