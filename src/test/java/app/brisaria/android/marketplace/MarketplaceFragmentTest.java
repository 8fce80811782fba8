/*
 * Robolectric tests for the Marketplace tab, run against the projects served by the ServerData
 * fixture. openTab signs up a worker, opens the tab, waits for the project list and gets the
 * MapboxMap. It stores the activity, list and map in fields that the test methods then use. The
 * tests compare the cards and the map's GeoJSON sources with the server's data. They also check
 * that a list scroll and a map tap select the same project both ways, and which page a card click
 * opens.
 */
package app.brisaria.android.marketplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.brisaria.R;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.tabs.ServerData;
import app.brisaria.databinding.MarketplaceProjectItemBinding;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The Marketplace tab with the projects of the server's data file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class MarketplaceFragmentTest {

    /**
     * Set by openTab, which every test calls first.
     */
    private TabbedMainActivity activity;
    private RecyclerView list;
    private MapboxMap map;

    /**
     * Waits first for the list view to exist and then for an adapter with at least one child,
     * since the projects load asynchronously.
     */
    private void openTab() {
        activity = ServerData.startApp(ServerData.signUp("worker"));
        activity.findViewById(R.id.marketPlaceButton).performClick();
        ServerData.await(() -> activity.findViewById(R.id.projectRecyclerView) != null);
        list = activity.findViewById(R.id.projectRecyclerView);
        ServerData.await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        map = ServerData.map(activity.findViewById(R.id.marketPlaceMapView));
    }

    private static int first(RecyclerView list) {
        // Index of the first fully visible card, or -1 when none is fully visible.
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private static int selectedOn(MapboxMap map, String source) {
        // Number of features in the named GeoJSON source. For the selected-project sources, 1
        // means one project is selected.
        return ((GeoJsonSource) map.getStyle().getSource(source)).getFeatures().size();
    }

    @Test
    public void showsTheServersProjectsAsCardsAndMarkersAndRefusesAnUnknownType() {
        openTab();
        // The projects are read straight from the server, without a token.
        JsonArray served = ServerData.call("GET", "/v3/marketplace_projects", null, null).getAsJsonObject().getAsJsonArray("marketplace_projects");
        assertEquals(5, served.size());
        // Five projects are served but only four become cards: the one of an unknown type is
        // refused.
        assertEquals(4, list.getAdapter().getItemCount());
        JsonObject firstServed = served.get(0).getAsJsonObject();
        MarketplaceProjectItemBinding card = DataBindingUtil.getBinding(list.getChildAt(0));
        assertEquals(firstServed.get("name").getAsString(), card.projectNameTextView.getText().toString());
        assertEquals(firstServed.get("description").getAsString(), card.projectDescriptionTextView.getText().toString());
        // The first project is expected to be a paid capture project.
        assertEquals(activity.getString(R.string.marketplace_capture_project), card.projectTypeTextView.getText().toString());
        assertEquals(activity.getString(R.string.paied_project), card.paidProjectTextView.getText().toString());
        // Two capture markers plus two verification markers match the four cards.
        assertEquals(2, ((GeoJsonSource) map.getStyle().getSource(MarketplaceFragmentKt.CAPTURE_PROJECT_SOURCE)).getFeatures().size());
        assertEquals(2, ((GeoJsonSource) map.getStyle().getSource(MarketplaceFragmentKt.VERIFICATION_PROJECT_SOURCE)).getFeatures().size());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.marketplaceProgressBar).getVisibility());
        ServerData.png(activity, "marketplace");
    }

    @Test
    public void scrollingTheListSelectsOnTheMapAndATapOnTheMapSelectsOnTheList() {
        openTab();
        MarketplaceProjectRecyclerViewAdapter adapter = (MarketplaceProjectRecyclerViewAdapter) list.getAdapter();

        // Scrolling the list to card 2, a verification project, selects that project on the map.
        list.scrollToPosition(2);
        MarketplaceProject verification = adapter.getProject(2);
        ServerData.await(() -> selectedOn(map, "selected-verification-projects-source") == 1);
        // The camera is expected to centre on the selected project's latitude, to within 1e-9.
        assertEquals(verification.getLocation().latitude(), map.getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals(0, selectedOn(map, "selected-capture-projects-source"));

        MarketplaceProject capture = adapter.getProject(1);
        // The capture project at card 1 is turned into the screen pixel of its marker.
        PointF pixel = map.getProjection().toScreenLocation(new LatLng(capture.getLocation().latitude(), capture.getLocation().longitude()));
        MapView mapView = activity.findViewById(R.id.marketPlaceMapView);
        // Only an ACTION_UP event at that pixel is sent to the map view.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, pixel.x, pixel.y, 0));
        // The list scrolls so the tapped project becomes the first fully visible card.
        ServerData.await(() -> first(list) == 1);
        // the marker under the tap grows in place of the one the list had selected
        ServerData.await(() -> selectedOn(map, "selected-capture-projects-source") == 1);
        assertEquals(0, selectedOn(map, "selected-verification-projects-source"));
    }

    @Test
    public void aCardOpensThePageOfItsProjectType() {
        openTab();
        MarketplaceProjectRecyclerViewAdapter adapter = (MarketplaceProjectRecyclerViewAdapter) list.getAdapter();
        list.getChildAt(0).performClick();
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, capture.getAction());
        // The project name is URI-encoded as the campaign value of the capture page link.
        assertEquals("https://www.brisaria.com/drive?utm_source=android&utm_medium=link&utm_content=card&utm_campaign="
                + Uri.encode(adapter.getProject(0).getName()), capture.getDataString());

        list.scrollToPosition(3);
        // Card 3 is only reliably laid out once it is the first fully visible card, so the test
        // waits for that before clicking it.
        ServerData.await(() -> first(list) == 3);
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent verification = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A verification project's page link ends in the project key.
        assertEquals("https://www.brisaria.com/project/verification/" + adapter.getProject(3).getKey(), verification.getDataString());
    }
}
