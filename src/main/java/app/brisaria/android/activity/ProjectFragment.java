/*
 * Project entries are untyped Maps decoded from JSON and keyed by "key". On creation the list is
 * drawn from the organizations JSON cached under pref_current_organizations. A refresh runs
 * FetchProjectsTask, which fetches in the background and posts the result to fillList on the UI
 * thread. fillList is the single sink for both paths: it ensures the public entry, saves the list
 * through Utils.saveOrganizations, rebuilds the adapter and re-clicks the row whose key matches
 * the stored active project. The adapter draws the public entry as a large image card and every
 * other entry as a plain label row.
 */
package app.brisaria.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.brisaria.R;
import app.brisaria.android.account.BrisariaServerFacade;
import app.brisaria.android.model.Organization;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import it.gmariotti.cardslib.library.cards.actions.BaseSupplementalAction;
import it.gmariotti.cardslib.library.cards.actions.TextSupplementalAction;
import it.gmariotti.cardslib.library.cards.material.MaterialLargeImageCard;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.grandcentrix.tray.TrayAppPreferences;

/**
 * Lists the user's projects with a fixed public Brisaria entry kept first. Pull-to-refresh
 * reloads the list from the server, and tapping a row saves its key and name as the active
 * project.
 */
public class ProjectFragment extends Fragment
{

	private ListView                 projectListView;
	/**
	 * Rebuilt on each onCreateView with name, about, key and an int drawable id. After a round
	 * trip through Gson that id comes back as a Double.
	 */
	private Map                      brisaria;
	private SwipeRefreshLayout       swipeRefreshLayout;
	/**
	 * Mirrors the swipe spinner so a recreated view can show it again. Written from the task's
	 * worker thread as well as the UI thread.
	 */
	private boolean                  isRefreshing;
	private final Gson               gson = new Gson();
	private SharedPreferences        preferences;

	public static final String FeedURL     = "https://a.brisaria.com/v2/me/feed?limit=50&client_id=" + BrisariaApplication.ANDROID_CLIENT_ID;
	private static final String      TAG                          = ProjectFragment.class.getName();


	public ProjectFragment()
	{
		isRefreshing = false;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{

		// Rebuilt before any fill so that fillList and the fetch task always have a public entry
		// to insert.
		brisaria = new HashMap();
		brisaria.put("name", "Brisaria");
		brisaria.put("about", "The public Brisaria global project. To have your own private projects, go to ");
		brisaria.put("key", Organization.PublicBrisaria.getKey());
		brisaria.put("image", R.drawable.background);

		final View view = inflater.inflate(R.layout.project_fragment, container, false);
		projectListView = view.findViewById(R.id.project_list);
		projectListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		swipeRefreshLayout = view.findViewById(R.id.project_swipe_container);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				ProjectFragment.this.refresh();
			}
		});
		// Must be set before fillList, because its click listener and the selection loop both read
		// it.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		final TrayAppPreferences trayPreferences = new TrayAppPreferences(getActivity());
		// An empty JSON array default lets a first launch still show the public entry.
		final String savedFeed = trayPreferences.getString("pref_current_organizations", "[]");

		// Decoding into raw List.class gives a mutable list of maps, so fillList can insert at
		// index 0. A JSON literal null decodes to null, hence the fallback.
		List list = gson.fromJson(savedFeed, List.class);
		fillList(null == list ? new ArrayList() : list);

		// Restores the spinner if a fetch had set the flag before the view was recreated.
		swipeRefreshLayout.setRefreshing(isRefreshing);
		return view;
	}

	private void refresh()
	{
		// The list arrives back through fillList, which the task posts to the UI thread.
		new FetchProjectsTask().execute(FeedURL, MainActivity.getJwt(getActivity()));

	}

	/**
	 * Touches views, so it must run on the UI thread. It mutates the given list, so the list must
	 * accept inserts. Once the fragment has left its activity there is nothing to fill.
	 */
	private void fillList(final List projects)
	{
		if (null == getActivity())
		{
			return;
		}

		//make sure brisaria project to be first in feed
		if (!projectsContainBrisaria(projects))
		{
			projects.add(0, brisaria);
		}

		//store the projects
		final String projectJson = gson.toJson(projects);
		// Saved with the public entry included, so the next load from cache finds it by key and
		// inserts nothing.
		Utils.saveOrganizations(getContext(), projectJson);

		// A failed fetch still reaches fillList, so the spinner stops either way.
		isRefreshing = false;
		swipeRefreshLayout.setRefreshing(isRefreshing);

		final ProjectArrayListAdapter adapter = new ProjectArrayListAdapter(getActivity().getApplicationContext(), projects);

		projectListView.setAdapter(adapter);
		projectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				final Map project = adapter.getItem(position);
				final String name = (String) project.get("name");

				//save the user choice
				final android.content.SharedPreferences.Editor editor = preferences.edit();
				final String projectKey = (String) project.get("key");
				// Stored under the same key that the selection loop below reads, so the choice is
				// highlighted again on the next fill.
				editor.putString("pref_key_active_project_id", projectKey);

				editor.putString("pref_key_active_project_name", name);

				editor.apply();

				Toast.makeText(ProjectFragment.this.getActivity(), String.format("Project set to %s", name), Toast.LENGTH_SHORT).show();
				view.setSelected(true);
			}
		});

		// The saved project is selected again on each fill. For example, if entry 2 carries the
		// saved key, performItemClick(view, 2, 2) runs the listener above, which rewrites the same
		// key and name and shows the toast again.
		final String currentProjectKey = preferences.getString("pref_key_active_project_id", "");

		for (int i = 0; i < projects.size(); i++)
		{
			// Every entry must carry a non-null "key". A missing one throws here, and also in
			// projectsContainBrisaria.
			final Object projectName = ((Map) projects.get(i)).get("key");

			if (projectName.equals(currentProjectKey))
			{
				// With no convertView and no parent, getView builds a new row just to pass as the
				// clicked view.
				final View viewSelected = adapter.getView(i, null, null);
				projectListView.performItemClick(viewSelected, i, i);
			}
		}
	}

	/**
	 * A null list counts as not containing the public entry. Each entry's key must be non-null, or
	 * equals throws.
	 */
	private boolean projectsContainBrisaria(final List<Map> projects)
	{
		boolean containsBrisaria = false;
		if (projects != null)
		{
			for (final Map project : projects)
			{
				if (project.get("key").equals(Organization.PublicBrisaria.getKey()))
				{
					containsBrisaria = true;
					break;
				}
			}
		}

		return containsBrisaria;
	}

	/**
	 * The layout id passed to super is only a default. getView inflates its own row for every call
	 * and never reuses convertView.
	 */
	private class ProjectArrayListAdapter extends ArrayAdapter<Map>
	{
		private final Context context;

		public ProjectArrayListAdapter(final Context context, final List<Map> projectArrayList)
		{
			super(context, R.layout.project_list_row_brisaria, projectArrayList);
			this.context = context;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			final Map feedItem = getItem(position);

			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView;
			// The public key selects the card layout; any other key gets the plain row.
			if (feedItem.get("key").equals(Organization.PublicBrisaria.getKey()))
			{
				rowView = inflater.inflate(R.layout.project_list_row_brisaria, parent, false);
				final CardViewNative cardView = rowView.findViewById(R.id.project_card);
				final MaterialLargeImageCard.SetupWizard card =
				MaterialLargeImageCard.with(getContext())
					.setTitle("hej")
					.setSubTitle("description")
					.useDrawableExternal(new MaterialLargeImageCard.DrawableExternal()
					{

						@Override
						public void setupInnerViewElements(final ViewGroup viewGroup, final View viewImage)
						{
							// Always loads the fixed background drawable, whatever the entry's
							// image value holds.
							Picasso.with(getActivity()).load(R.drawable.background).into((ImageView) viewImage);
						}
					});

				//Extra supplement buttons
				final ArrayList<BaseSupplementalAction> actions = new ArrayList<>();

				//Link setup
				final TextSupplementalAction t1;
				// The action is bound to the view with id text1 inside the supplemental layout
				// passed below.
				t1=new TextSupplementalAction(getActivity(),R.id.text1);
				t1.setOnActionClickListener(new BaseSupplementalAction.OnActionClickListener()
				{
					@Override
					public void onClick(final Card card, final View view)
					{
						ProjectFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.brisaria.com/business.html")));
					}
				});

				actions.add(t1);

				card.setupSupplementalActions(R.layout.supplemental_brisaria, actions);
				// The entry's name is drawn over the image.
				card.setTextOverImage((CharSequence) feedItem.get("name"));

				cardView.setCard(card.build());

			}
			else
			{
				rowView = inflater.inflate(R.layout.project_list_row_normal, parent, false);
				final TextView textView = rowView.findViewById(R.id.project_row_label_view);
				textView.setText((CharSequence) feedItem.get("name"));

				final ImageView imageView = rowView.findViewById(R.id.project_row_image_view);
				// Multiplying by grey darkens the row's icon.
				imageView.getDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
			}

			return rowView;
		}
	}

	/**
	 * Delivers its list itself by posting fillList to the UI thread, not through onPostExecute.
	 */
	private class FetchProjectsTask extends AsyncTask<String, Integer, List<Map>>
	{
		@Override
		protected List<Map> doInBackground(final String... params)
		{

			isRefreshing = true;

			List<Map> result = new ArrayList();
			// Read once. It is null if the fragment has left its activity, which changes both the
			// error toast and the delivery below.
			final FragmentActivity activity = ProjectFragment.this.getActivity();

			try
			{
				final String[] tokens = BrisariaServerFacade.getDataWithJwt(MainActivity.getJwt(getActivity()));
				// The server returns an array of strings with the organizations JSON at
				// ORGANIZATIONS_POS. The public entry is put first here, so fillList's check finds
				// it and adds no copy.
				result = gson.fromJson(tokens[BrisariaServerFacade.ORGANIZATIONS_POS], List.class);
				result.add(0, brisaria);
			}
			catch (final Exception e)
			{
				// A toast needs an activity and must be shown on the UI thread.
				if (null != activity)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
						Toast.makeText(activity, "Couldn't refresh feed.", Toast.LENGTH_SHORT).show();
						}
					});
				}
				e.printStackTrace();
			}

			// Without an activity, fillList runs on this worker thread, where its own getActivity
			// check makes it return at once.
			if (null == activity)
			{
				fillList(result);
			}
			else
			{
				final List<Map> finalResult = result;
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						fillList(finalResult);
					}
				});
			}

			// Cleared once fillList has been posted, before it has run; fillList clears it too.
			isRefreshing = false;

			return result;
		}
	}

}
