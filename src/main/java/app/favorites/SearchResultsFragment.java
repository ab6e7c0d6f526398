/*
 * Runs one search_status request for the text given in the arguments and shows the matches in a
 * grid. onCreateView sets the toolbar title, hides the FAB of the shared layout, picks the column
 * count and posts the request. The reply is parsed into StatusItems and handed to a
 * FavoriteItemAdapter with its loading footer removed. Tapping a row calls openItem, which stacks
 * an ItemDetailFragment over the content frame.
 */
package app.favorites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.video.status.adapter.FavoriteItemAdapter;
import app.video.status.item.StatusItem;

import com.doratv.video.R;
import com.doratv.video.activity.MainActivity;
import com.doratv.video.util.ApiConstants;
import com.doratv.video.util.ApiRequest;
import com.doratv.video.util.AppSession;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The statuses whose title holds the searched text, listed like the favourites. */
public class SearchResultsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sub_cat_fragment, container, false);
        // Both arguments are read without null checks; search_menu serves as the toolbar title,
        // the search text and the adapter's tag.
        String text = getArguments().getString("search_menu"), typeLayout = getArguments().getString("typeLayout");
        // MainActivity.toolbar is static and assigned in MainActivity.onCreate, so that activity
        // must have been created first.
        MainActivity.toolbar.setTitle(text);
        AppSession session = new AppSession(getActivity());
        ProgressBar progressBar = view.findViewById(R.id.progressbar_sub_category);
        View emptyText = view.findViewById(R.id.textView_sub_category);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView_sub_category);
        // The layout is shared with the favourites list, and search results offer no layout
        // switch.
        view.findViewById(R.id.fab_sub_category).setVisibility(View.GONE);
        // Example: "Landscape" gives a one-column grid; "Portrait" or null gives two columns.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), "Landscape".equals(typeLayout) ? 1 : 2));

        JsonObject json = (JsonObject) new Gson().toJsonTree(new ApiRequest(getActivity()));
        json.addProperty("method_name", "search_status");
        json.addProperty("user_id", session.getUserId());
        json.addProperty("search_text", text);
        // The layout name is also sent as the search filter.
        json.addProperty("filter_value", typeLayout);
        ApiRequest.post(json, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The spinner is hidden first, so it stops whatever the reply holds.
                progressBar.setVisibility(View.GONE);
                if (getActivity() == null) {
                    return;
                }
                // Items parsed before a JSONException stay in the list, so a bad entry halfway
                // still shows the earlier ones next to the failure toast.
                List<StatusItem> list = new ArrayList<>();
                try {
                    JSONArray array = new JSONObject(new String(responseBody)).getJSONArray(ApiConstants.TAG_POST_ARRAY_NAME);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject c = array.getJSONObject(i);
                        // Only the fields StatusItem keeps are read, and the other slots get empty
                        // strings.
                        list.add(new StatusItem("", c.getString("id"), c.getString("status_type"), c.getString("status_title"),
                                c.getString("status_layout"), c.getString("status_thumbnail_b"), c.getString("status_thumbnail_s"),
                                "", "", "", "", "", "", c.getString("is_favourite"), "", ""));
                    }
                } catch (JSONException e) {
                    session.showToast(getString(R.string.failed_try_again));
                }
                // The empty text also shows when parsing failed before the first item.
                emptyText.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                FavoriteItemAdapter adapter = new FavoriteItemAdapter(getActivity(), list, SearchResultsFragment.this::openItem, text);
                // The whole result comes in one reply, so the footer the adapter starts with is
                // dropped at once; without this a spinner row would stay at the end.
                adapter.hideLoadingFooter();
                recyclerView.setAdapter(adapter);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressBar.setVisibility(View.GONE);
                if (getActivity() != null) {
                    session.showToast(getString(R.string.failed_try_again));
                }
            }
        });
        return view;
    }

    /**
     * Uses add, not replace, and puts the transaction on the back stack under the tag, so Back
     * pops the detail and shows the results again.
     */
    private void openItem(int position, String tag, String type, String statusType, String id, String extra) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", type);
        bundle.putString("status_type", statusType);
        bundle.putInt("position", position);
        Fragment fragment = new ItemDetailFragment();
        fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.frameLayout_main, fragment, tag).addToBackStack(tag).commit();
    }
}
