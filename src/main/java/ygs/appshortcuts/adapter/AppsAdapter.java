/*
 * Lists launchable apps in a RecyclerView, each row showing a cached icon, the app's name and a
 * checkbox. Checked state is not kept on the App objects: it is stored in the default
 * SharedPreferences as a boolean under the package name, and it is read back on every bind and
 * count. A tap anywhere on a row reaches the shared click listener through its ViewHolder, which
 * flips the checkbox and writes the new state. The add and remove methods edit the list in place
 * and redraw every row.
 */
package ygs.appshortcuts.adapter;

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
import java.util.Collections;
import java.util.List;

import ygs.appshortcuts.R;
import ygs.appshortcuts.comparator.AppsByName;
import ygs.appshortcuts.image.IconManager;
import ygs.appshortcuts.model.App;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {

    /**
     * This is the same list instance the caller passed in, not a copy, so add and remove also
     * change the caller's list.
     */
    private ArrayList<App> data;
    /**
     * Package names are the keys, and a missing key reads as unchecked. ShortcutService reads the
     * same store to choose its buttons.
     */
    private SharedPreferences preferences;

    /**
     * A single listener instance is shared by all holders. The position it receives selects the
     * App whose preference is written.
     */
    private ViewHolder.OnViewClickListener clickListener = new ViewHolder.OnViewClickListener() {
        @Override
        public void onViewClick(View view, int position) {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.app_switch);
            checkBox.setChecked(!checkBox.isChecked());

            if (checkBox.isChecked()) {
                setCheckedState(data.get(position), true);
            } else setCheckedState(data.get(position), false);
        }
    };

    public AppsAdapter(Context context, List<App> data) {
        // The cast requires callers to pass an ArrayList; any other List type throws
        // ClassCastException here.
        this.data = (ArrayList<App>) data;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_entry, parent, false);
        return new ViewHolder(v, clickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.icon.setImageBitmap(IconManager.getInstance().getBitmapIcon(data.get(position).getPackageName()));
        holder.name.setText(data.get(position).getName());
        // Rows are recycled, so the checkbox must be reset from preferences on every bind;
        // otherwise a row would keep a previous app's state.
        holder.checkBox.setChecked(getCheckedState(data.get(position)));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Each app costs one preference lookup, so the result always matches the stored state,
     * including changes made outside this adapter.
     */
    public int getCheckedItemCount() {
        int count = 0;
        for (App a : data) {
            if (getCheckedState(a))
                count++;
        }
        return count;
    }

    public void add(App app) {
        data.add(app);
        // The list is re-sorted after each insert to keep name order. The new row's position is
        // not tracked, so the whole set is redrawn.
        Collections.sort(data, new AppsByName());
        notifyDataSetChanged();
    }

    public void remove(String packageName) {
        // remove relies on App.equals, which compares package names only, and leaves the list as
        // it is when the package is not listed.
        data.remove(new App(null, packageName));
        notifyDataSetChanged();
    }

    private void setCheckedState(App app, boolean state) {
        preferences.edit().putBoolean(app.getPackageName(), state).apply();
    }

    private boolean getCheckedState(App app) {
        return preferences.getBoolean(app.getPackageName(), false);
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView name;
        private CheckBox checkBox;
        private ImageView icon;
        private OnViewClickListener callback;

        public ViewHolder(View itemView, OnViewClickListener callback) {
            super(itemView);
            this.callback = callback;

            icon = (ImageView) itemView.findViewById(R.id.app_icon);
            name = (TextView) itemView.findViewById(R.id.app_name);
            checkBox = (CheckBox) itemView.findViewById(R.id.app_switch);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it reflects adds and removes made after
            // binding. It is unknown until the next layout after a data change, and such a tap is
            // ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                callback.onViewClick(view, getAdapterPosition());
            }
        }

        protected interface OnViewClickListener {
            void onViewClick(View v, int pos);
        }
    }

}
