/*
 * Shows one status fetched by its id and status_type, and lets the user flip its favourite flag.
 * onCreateView reads the arguments, wires the button and sends get_single_status. The button sends
 * favourite_post through the same request method, and one handler draws both replies. After a
 * favourite_post reply, a StatusChangeEvent goes out on the shared event bus, so lists that show
 * the same status can update their flag.
 */
package app.favorites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.doratv.video.R;
import com.doratv.video.util.ApiConstants;
import com.doratv.video.util.ApiRequest;
import com.doratv.video.util.AppSession;
import com.doratv.video.util.EventBusHolder;
import com.doratv.video.util.StatusChangeEvent;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/** One status with its title, big thumbnail and favourite flag; the button flips the flag. */
public class ItemDetailFragment extends Fragment {

    private AppSession session;
    /**
     * Both are set from the arguments in onCreateView and sent with every request, so request must
     * not run before they are read.
     */
    private String id, statusType;
    private ImageView image;
    private MaterialTextView title;
    private MaterialButton favourite;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_detail_fragment, container, false);
        session = new AppSession(getActivity());
        // Throws if the fragment was created without arguments; SearchResultsFragment.openItem
        // supplies id, status_type, type and position.
        id = getArguments().getString("id");
        statusType = getArguments().getString("status_type");
        image = view.findViewById(R.id.imageView_detail);
        title = view.findViewById(R.id.textView_title_detail);
        favourite = view.findViewById(R.id.button_favourite_detail);
        favourite.setOnClickListener(v -> request("favourite_post"));
        request("get_single_status");
        return view;
    }

    private void request(String method) {
        // Starts from the Gson tree of an ApiRequest and adds the keys the backend needs, so
        // fetching and flipping share one body shape.
        JsonObject json = (JsonObject) new Gson().toJsonTree(new ApiRequest(getActivity()));
        json.addProperty("method_name", method);
        json.addProperty("user_id", session.getUserId());
        json.addProperty("id", id);
        json.addProperty("status_type", statusType);
        ApiRequest.post(json, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The reply can arrive after the fragment has left its activity; stopping here
                // avoids touching its views and resources, and getString would throw on a detached
                // fragment.
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject mainJson = new JSONObject(new String(responseBody));
                    // A reply with the success key is a message, not an item, so it only shows as
                    // a toast and the views keep their old content.
                    if (mainJson.has(ApiConstants.TAG_SUCCESS)) {
                        session.showToast(mainJson.getString("message"));
                        return;
                    }
                    // Takes the first element of items; a missing or empty array throws
                    // JSONException and ends in the failure toast.
                    JSONObject c = mainJson.getJSONArray(ApiConstants.TAG_POST_ARRAY_NAME).getJSONObject(0);
                    String isFavourite = c.getString("is_favourite");
                    title.setText(c.getString("status_title"));
                    // The flag is a string, and only exactly "true" counts as favourite.
                    favourite.setText("true".equals(isFavourite) ? R.string.favourite : R.string.not_favourite);
                    Glide.with(getActivity()).load(c.getString("status_thumbnail_b"))
                            .placeholder(R.drawable.placeholder_portable).into(image);
                    // Only the flip is broadcast, with the flag as the reply gives it after the
                    // change; the first fetch changes nothing.
                    if (method.equals("favourite_post")) {
                        EventBusHolder.getBus().post(new StatusChangeEvent(id, statusType, isFavourite));
                    }
                } catch (JSONException e) {
                    session.showToast(getString(R.string.failed_try_again));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (getActivity() != null) {
                    session.showToast(getString(R.string.failed_try_again));
                }
            }
        });
    }
}
