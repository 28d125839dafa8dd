/*
 * Binds a list of App objects to rows that each show an icon, a name and a checkbox. Each checkbox
 * is stored in the default shared preferences under the app's package name. Tapping anywhere on a
 * row goes from ViewHolder.onClick to clickListener, which flips the checkbox and saves the new
 * value. Binding reads the saved value back, so the checks survive scrolling and reloads.
 */
package ygs.appshortcut.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ygs.appshortcut.R;
import ygs.appshortcut.model.App;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {

    private ArrayList<App> data;
    private SharedPreferences preferences;

    public AppListAdapter(Context context, List<App> data) {
        // The caller's list is kept as is, not copied, so swapData later changes that same list.
        this.data = (ArrayList<App>) data;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public AppListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_entry, parent, false);
        return new ViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.appIcon.setImageBitmap(data.get(position).getAppIcon());
        viewHolder.appName.setText(data.get(position).getAppName());
        // Apps with no saved entry show unchecked, because the lookup defaults to false.
        viewHolder.appSwitch.setChecked(getCheckedState(data.get(position)));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Clears the held list and refills it from the new one, then redraws every row.
     */
    public void swapData(List<App> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected interface OnViewClickListener {
            public void onViewClick(View itemView, int position);
        }

        private OnViewClickListener callback;
        private ImageView appIcon;
        private TextView appName;
        private CheckBox appSwitch;

        public ViewHolder(View itemView, OnViewClickListener callback) {
            super(itemView);
            this.callback = callback;
            appIcon = (ImageView) itemView.findViewById(R.id.app_icon);
            appName = (TextView) itemView.findViewById(R.id.app_name);
            appSwitch = (CheckBox) itemView.findViewById(R.id.app_switch);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View itemView) {
            // Passes the row's current adapter position so clickListener can find the matching App
            // in data. Until the next layout after a data change there is none, and the tap is
            // ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                callback.onViewClick(itemView, getAdapterPosition());
            }
        }
    }

    /**
     * Flips the row's checkbox and saves the new checked value for that app, keyed by its package
     * name.
     */
    private ViewHolder.OnViewClickListener clickListener = new ViewHolder.OnViewClickListener() {
        @Override
        public void onViewClick(View itemView, int position) {
            CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.app_switch);
            checkBox.setChecked(!checkBox.isChecked());
            if(checkBox.isChecked()) {
                setCheckedState(data.get(position), true);
            } else {
                setCheckedState(data.get(position), false);
            }
        }
    };

    private void setCheckedState(App app, boolean state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(app.getAppPackageName(), state);
        // apply writes in the background, and the preferences instance already returns the new
        // value for later reads.
        editor.apply();
    }

    private boolean getCheckedState(App app) {
        return preferences.getBoolean(app.getAppPackageName(), false);
    }
}
