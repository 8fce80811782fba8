/*
 * Text typed into the view runs the adapter's filter, whose worker thread calls findPlaces; the
 * results replace the adapter's contents on the UI thread and show as suggestions. A pick, by tap
 * or by the editor action, closes the drop-down and passes the Place to the listener set with
 * setOnFeatureListener. findPlaces tries the coordinate pattern first and the geocoder only after
 * it. On API 33 and later the geocoder is the asynchronous form, which is waited on with a time
 * limit.
 */
package app.brisaria.android.browser;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;

import com.mapbox.services.commons.models.Position;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app bar's place search: suggests places for the typed text and hands the one the user picks
 * (from the list, or the first one on enter) to the feature listener. The places come from the
 * platform Geocoder; a typed "latitude, longitude" is a place of its own.
 */
public class GeocoderAutoCompleteViewBrisaria extends AutoCompleteTextView {
    private static final String TAG = GeocoderAutoCompleteViewBrisaria.class.getSimpleName();
    /**
     * The whole text must be two signed decimals separated by a comma, with optional spaces around
     * each. For example, " 48.2, -16.37 " gives the groups "48.2" and "-16.37". Exponents and a
     * leading dot do not match.
     */
    private static final Pattern LAT_LON = Pattern.compile("\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*,\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*");
    /**
     * Upper bound on the addresses asked of the geocoder per search; the coordinate path yields a
     * single place.
     */
    private static final int MAX_RESULTS = 5;
    /**
     * Built in a field initializer, which runs after super(context, attrs), so PlaceAdapter's
     * constructor can already read the outer getContext().
     */
    private final PlaceAdapter adapter = new PlaceAdapter();
    private final Geocoder geocoder;
    /**
     * Null until setOnFeatureListener is called; until then pick only closes the list.
     */
    private OnFeatureListener listener;

    public interface OnFeatureListener {
        void onFeatureClick(Place feature);
    }

    /** A found place: its name, shown in the suggestions, and its position. */
    public static class Place {
        private final String name;
        private final Position position;

        Place(String name, double latitude, double longitude) {
            this.name = name;
            // Position takes longitude first, so the order is swapped here; callers pass latitude,
            // then longitude.
            this.position = Position.fromLngLat(longitude, latitude);
        }

        public Position asPosition() {
            return position;
        }

        @Override
        public String toString() {
            // ArrayAdapter rows and the text put into the field after a tap both come from
            // toString(), so this is what the user sees.
            return name;
        }
    }

    public GeocoderAutoCompleteViewBrisaria(Context context, AttributeSet attrs) {
        super(context, attrs);
        geocoder = new Geocoder(context);
        setAdapter(adapter);
        // The row index refers to the list the filter last published into the adapter.
        setOnItemClickListener((parent, view, position, id) -> pick(adapter.getItem(position)));
        setOnEditorActionListener((view, actionId, event) -> {
            // A hardware enter key sends both a down and an up event. Only the down event, or a
            // soft-keyboard action that carries no event, starts a search; the up event is
            // consumed and does nothing.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            // Filters the current text anew instead of using the shown list, so enter works before
            // any suggestions appear. The count arrives on the UI thread after publishResults, and
            // the first Place is picked only when at least one was found.
            adapter.getFilter().filter(getText(), count -> {
                if (count > 0) {
                    pick(adapter.getItem(0));
                }
            });
            return true;
        });
    }

    /** The platform geocoder needs no token. */
    public void setAccessToken(String accessToken) {
    }

    public void setOnFeatureListener(OnFeatureListener listener) {
        this.listener = listener;
    }

    private void pick(Place place) {
        // Closed before the listener is called, so the list does not stay open over the picked
        // place.
        dismissDropDown();
        if (listener != null) {
            listener.onFeatureClick(place);
        }
    }

    /** Runs on the filter's worker thread. */
    private List<Place> findPlaces(String text) {
        // A matching text within range never reaches the geocoder. "95, 10" matches the pattern
        // but fails the latitude check, so it falls through to geocoding.
        Matcher latLon = LAT_LON.matcher(text);
        if (latLon.matches()) {
            double latitude = Double.parseDouble(latLon.group(1));
            double longitude = Double.parseDouble(latLon.group(2));
            if (Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180) {
                // The trimmed input becomes the name, so the suggestion shows the coordinates as
                // typed.
                return Collections.singletonList(new Place(text.trim(), latitude, longitude));
            }
        }
        List<Place> places = new ArrayList<>();
        try {
            for (Address address : geocode(text)) {
                // Addresses without a position are skipped, because a Place needs one.
                if (address.hasLatitude() && address.hasLongitude()) {
                    // The name is the first address line when there is one, else the feature name,
                    // else the searched text.
                    String name = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
                    places.add(new Place(name != null ? name : text, address.getLatitude(), address.getLongitude()));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // A geocoder failure, including a timeout wrapped by geocode, yields the places
            // collected so far (possibly none) and does not throw on the filter thread.
            Log.w(TAG, "No places for " + text, e);
        }
        return places;
    }

    /** From API 33 on, the listener form (the blocking one may wait on a service that never answers). */
    private List<Address> geocode(String text) throws IOException {
        // Below API 33 the blocking call runs directly; this code runs on the filter thread, not
        // the UI thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return geocoder.getFromLocationName(text, MAX_RESULTS);
        }
        // Brings the listener's answer back to this worker thread: onGeocode or onError completes
        // the future, and get blocks until then.
        CompletableFuture<List<Address>> addresses = new CompletableFuture<>();
        geocoder.getFromLocationName(text, MAX_RESULTS, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> found) {
                addresses.complete(found);
            }

            @Override
            public void onError(String message) {
                addresses.completeExceptionally(new IOException(message));
            }
        });
        try {
            // Waits at most 30 seconds. A timeout, an interrupt or the IOException from onError
            // (carried in an ExecutionException) all leave as an IOException, which findPlaces
            // turns into no places.
            return addresses.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            throw new IOException(e);
        }
    }

    private final class PlaceAdapter extends ArrayAdapter<Place> {
        private final Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // Null text, as when the filter is cleared, gives no places without calling
                // findPlaces.
                List<Place> places = text == null ? Collections.emptyList() : findPlaces(text.toString());
                FilterResults results = new FilterResults();
                results.values = places;
                results.count = places.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                // Notifications are held while the list is cleared and refilled, then sent once.
                // notifyDataSetChanged also turns setNotifyOnChange back on.
                setNotifyOnChange(false);
                clear();
                // performFiltering always stores a List<Place> here, which is why the unchecked
                // cast holds.
                addAll((List<Place>) results.values);
                notifyDataSetChanged();
            }
        };

        PlaceAdapter() {
            super(GeocoderAutoCompleteViewBrisaria.this.getContext(), android.R.layout.simple_dropdown_item_1line);
        }

        @Override
        public Filter getFilter() {
            // Typing and the enter key both go through this single instance, so their searches
            // share its worker thread.
            return filter;
        }
    }
}
