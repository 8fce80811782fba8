/*
 * Shows the top-level settings menu as a list of headers, each row an icon and a label. The header
 * list lives in a static field set through setList before the view is created, so every instance
 * shares it. The inflated view is cached and returned again on later onCreateView calls.
 */
package app.brisaria.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.brisaria.R;
import app.brisaria.android.tabs.BaseFragment;

import java.util.HashMap;
import java.util.List;

public class SettingsRootFragment extends BaseFragment {

    private static final String TAG =  SettingsRootFragment.class.getCanonicalName();

    private String title;
    private View mainView;

    /**
     * Static, so the last list passed to setList is used by every instance, including ones the
     * system recreates.
     */
    public static List<SettingsHeader> list;

    public SettingsRootFragment() {

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        BrisariaLogger.d(TAG, "onCreateView()");
        // The adapter is built only on the first inflation; later calls return the cached view
        // with its existing adapter, so a list set afterwards is not shown.
        if (mainView==null) {
            mainView = inflater.inflate(R.layout.fragment_settings_root,
                    container, false);
            final ListView listview = (ListView) mainView.findViewById(R.id.settings_list);
            final StableArrayAdapter adapter = new StableArrayAdapter(getActivity(), R.id.label, list);
            listview.setAdapter(adapter);
        }
        return mainView;
    }

    public void setList(List<SettingsHeader> list) {
        SettingsRootFragment.list = list;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onButtonPressed(View i) {

    }

    @Override
    public String getAppBarTag() {
        return "settings_root";
    }

    @Override
    public String getTitle() { return "Settings"; }

    public static class SettingsHeader {

        private final int iconId;
        private final String name;

        public SettingsHeader(int iconId, String name) {
            this.iconId = iconId;
            this.name = name;
        }
    }

    private class StableArrayAdapter extends ArrayAdapter<SettingsHeader> {


        /**
         * Maps each header to its position in the list given to the constructor.
         */
        HashMap<SettingsHeader, Integer> mIdMap = new HashMap<>();
        private final List<SettingsHeader> objects;

        public StableArrayAdapter(Context context, int textViewResourceId,
                                  List<SettingsHeader> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View rowView = inflater.inflate(R.layout.settings_list_row, parent,false);
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            final SettingsHeader header = objects.get(position);
            textView.setText(header.name);
            imageView.setImageDrawable(getActivity().getResources().getDrawable(header.iconId));

            return rowView;
        }

    }

}
