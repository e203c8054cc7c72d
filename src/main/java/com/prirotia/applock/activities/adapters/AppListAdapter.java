/*
 * Shows a flat list of mixed objects in a RecyclerView, choosing one of four row layouts by each
 * element's class, and lets a tap on an app row flip that app's lock state. getItemViewType maps
 * each element to a type code, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills app rows and section headers; separator rows need no data. A tap goes
 * from AppViewHolder.onClick to toggleLock, which writes the new status through the content
 * resolver and, when exactly one row changed, mirrors it in LockedAppsManager. The list is held by
 * reference, so its owner changes the contents and then calls notifyDataSetChanged.
 */
package com.prirotia.applock.activities.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirotia.applock.R;
import com.prirotia.applock.activities.fragments.AppsListFragment;
import com.prirotia.applock.utils.LockedAppsManager;
import com.prirotia.applock.model.AppItem;
import com.prirotia.applock.model.AppsContentProvider;
import com.prirotia.applock.model.SectionHeaderItem;
import com.prirotia.applock.model.SeparatorItem;
import com.prirotia.applock.model.SingleLineSeparatorItem;

import java.util.ArrayList;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared with the caller, not copied. Elements may be AppItem, SectionHeaderItem,
     * SeparatorItem or SingleLineSeparatorItem, and the owner's changes show up after
     * notifyDataSetChanged.
     */
    private ArrayList<Object> items;
    /**
     * Used for the content resolver, the package manager and LockedAppsManager; AppsListFragment
     * passes the application context.
     */
    private Context context;

    /**
     * Provide a reference to the type of views that you are using (custom ViewHolder)
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    class SingleLineSeparatorViewHolder extends BaseViewHolder {
        View separatorView;

        public SingleLineSeparatorViewHolder(View itemView) {
            super(itemView);
            separatorView = itemView.findViewById(R.id.sep_view);
        }
    }

    class SeparatorViewHolder extends BaseViewHolder {
        View separatorView;

        public SeparatorViewHolder(View itemView) {
            super(itemView);
            separatorView = itemView.findViewById(R.id.sep_view);

        }
    }

    class SectionHeaderViewHolder extends BaseViewHolder {
        TextView titleView;

        public SectionHeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.section_header);
        }
    }

    /**
     * Row for one app, holding its label, its icon and the lock state icon; the whole row is the
     * click target.
     */
    class AppViewHolder extends BaseViewHolder implements View.OnClickListener {
        TextView nameView;
        ImageView iconView;
        ImageView lockIcon;

        public AppViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.app_name_tv);
            lockIcon = (ImageView) itemView.findViewById(R.id.onOffButton);
            iconView = (ImageView) itemView.findViewById(R.id.app_icon_iv);
            itemView.setOnClickListener(this);
        }

        /**
         * Flips the lock state of an AppItem and ignores any other object. Example: a locked item
         * with id 7 writes status 0 to contentUri + "/7" with selection idColumn=? and argument
         * "7"; if one row is updated, its package is removed from LockedAppsManager. The item is
         * not changed here, so isLocked() gives the old state in both checks.
         */
        private void toggleLock(Object itemObject) {
            if (itemObject instanceof AppItem) {
                AppItem appItem = (AppItem) itemObject;
                String id = appItem.getId() + "";
                ContentValues values = new ContentValues();
                values.put(AppsContentProvider.statusColumn, appItem.isLocked() ? 0 : 1);
                Uri uri = Uri.parse(AppsContentProvider.contentUri + "/" + id);
                int result = context.getContentResolver().
                        update(uri, values, AppsContentProvider.idColumn + "=?", new String[]{id});
                // Only an update count of exactly 1 is mirrored; 0 rows or more than one leave
                // LockedAppsManager unchanged.
                if (result == 1) {
                    if (appItem.isLocked()) {
                        LockedAppsManager.removeLockedApp(context, appItem.getPackageName());
                    } else if (!appItem.isLocked()) {
                        LockedAppsManager.addLockedApp(context, appItem.getPackageName());
                    }
                }

            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition maps the click to the item at the holder's current place in the
            // list. A row tapped before the next layout after a data change has no place yet.
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                toggleLock(items.get(getAdapterPosition()));
        }
    }


    /**
     * Stores both references as given; items must not be null because getItemCount calls size() on
     * it.
     */
    public AppListAdapter(ArrayList<Object> items, Context context) {
        this.context = context;
        this.items = items;
    }

    /**
     * getApplicationInfo sits outside the try, so an unknown package throws NameNotFoundException
     * to the caller. A failure while loading the icon itself is swallowed, and the method then
     * returns null.
     */
    public Drawable getAppIcon(Context context, String packageName) throws PackageManager.NameNotFoundException {
        Drawable icon = null;
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
        try {
            icon = context.getPackageManager().getApplicationIcon(info);
        } catch (Exception ignored) {
        }
        return icon;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type codes are 0 for an app row, 1 for SeparatorItem, 2 for a section header and 3
        // for SingleLineSeparatorItem. Any other class gets -1, which onCreateViewHolder gives the
        // separator layout, as it does type 1.
        if (items.get(position) instanceof AppItem)
            return 0;
        else if (items.get(position) instanceof SectionHeaderItem)
            return 2;
        else if (items.get(position) instanceof SeparatorItem)
            return 1;
        else if (items.get(position) instanceof SingleLineSeparatorItem) return 3;
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only types 0 and 2 carry data; separator rows of type 1, 3 or -1 keep their inflated
        // look.
        if (getItemViewType(position) == 0) {
            AppViewHolder appViewHolder = (AppViewHolder) holder;
            AppItem appItem = (AppItem) items.get(position);
            appViewHolder.nameView.setText(appItem.getLabel());
            // iconsEnabled is a static flag that AppsListFragment sets from scroll state events;
            // while it is false, app rows get the launcher icon instead of loading the real one.
            if (AppsListFragment.iconsEnabled) {
                try {
                    // setBackground exists from API 16 (JELLY_BEAN); older versions use the
                    // deprecated setBackgroundDrawable to get the same result.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        appViewHolder.iconView.setBackground(getAppIcon(context, appItem.getPackageName()));
                    } else {
                        appViewHolder.iconView.setBackgroundDrawable(getAppIcon(context, appItem.getPackageName()));
                    }
                } catch (Exception ex) {
                    // Reached, for example, when getAppIcon throws NameNotFoundException for a
                    // package that is not installed; the row then falls back to the launcher icon.
                    ex.printStackTrace();
                    appViewHolder.iconView.setBackgroundResource(R.mipmap.ic_launcher);
                }
            } else
                appViewHolder.iconView.setBackgroundResource(R.mipmap.ic_launcher);
            if (appItem.isLocked()) {
                appViewHolder.lockIcon.setBackgroundResource(R.drawable.ic_action_secure);
            } else
                appViewHolder.lockIcon.setBackgroundResource(R.drawable.ic_action_not_secure);
        } else if (getItemViewType(position) == 2) {
            // Both the header text and its color come from the item; AppsListFragment builds
            // headers with the selected theme color.
            SectionHeaderViewHolder sectionHeaderViewHolder = (SectionHeaderViewHolder) holder;
            SectionHeaderItem sectionHeaderItem = (SectionHeaderItem) items.get(position);
            sectionHeaderViewHolder.titleView.setText(sectionHeaderItem.getTitle());
            sectionHeaderViewHolder.titleView.setTextColor(sectionHeaderItem.getColor());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder;
        // create a new view
        if (viewType == 0) {
            // attachToRoot is false because RecyclerView adds the row view itself; the parent is
            // still passed so the layout's root parameters apply.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item, parent, false);
            viewHolder = new AppViewHolder(v);

        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.section_header_view, parent, false);
            viewHolder = new SectionHeaderViewHolder(v);
        } else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.single_line_separator_view, parent, false);
            viewHolder = new SingleLineSeparatorViewHolder(v);
        } else {
            // Covers type 1 and also -1 for unknown classes, so every position gets a holder.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.separator_view, parent, false);
            viewHolder = new SeparatorViewHolder(v);
        }

        return viewHolder;
    }

}
