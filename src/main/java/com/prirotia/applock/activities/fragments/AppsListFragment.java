/*
 * Lists the apps stored in AppsContentProvider in two sections, and filters, reloads and redraws
 * that list on EventBus events. Loader id 1 queries every row sorted by display name, and each
 * result goes through handleLoadResult into buildItems, which refills the single items list that
 * AppListAdapter holds by reference. Events arrive only between onStart and onStop: LOADING_DONE
 * reloads, FILTER_CHANGED runs a LIKE query at once, and SCROLL_STATE_CHANGED sets the static
 * iconsEnabled flag that the adapter reads. The search text is saved in instance state and put
 * back into the SearchView when the options menu is built.
 */
package com.prirotia.applock.activities.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.prirotia.applock.R;
import com.prirotia.applock.activities.AppRater;
import com.prirotia.applock.activities.MainActivity;
import com.prirotia.applock.activities.adapters.AppListAdapter;
import com.prirotia.applock.listeners.ScrollStateListener;
import com.prirotia.applock.listeners.SearchQueryListener;
import com.prirotia.applock.model.AppEvent;
import com.prirotia.applock.model.AppItem;
import com.prirotia.applock.model.AppSettings;
import com.prirotia.applock.model.AppsContentProvider;
import com.prirotia.applock.model.SectionHeaderItem;
import com.prirotia.applock.model.SeparatorItem;
import com.prirotia.applock.model.SingleLineSeparatorItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * Fragment that defines behaviour of installed apps screen (first tab)
 */
public class AppsListFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    private SearchView searchView;
    private RecyclerView recyclerView;
    private AppListAdapter adapter;
    /**
     * Created on the first load and afterwards only cleared and refilled, never replaced, because
     * the adapter keeps this same list object.
     */
    private ArrayList<Object> items;
    private String searchKeyExtra = "searchKey";
    /**
     * Restored from saved state in onCreate and applied once the options menu exists; onDestroy
     * resets it to null.
     */
    private String searchQuery = null;
    /**
     * Static, so every AppListAdapter shares it and it outlives this fragment; true makes rows
     * load real app icons.
     */
    public static boolean iconsEnabled = true;
    private boolean showRateItem = true;

    /**
     * initLoader reuses the loader with id 1 if the LoaderManager already has one, and redelivers
     * its data if it has any; otherwise it creates the loader through onCreateLoader.
     */
    protected void restartLoader() {
        getActivity().getSupportLoaderManager().initLoader(1,
                null, this);

    }

    /**
     * The cursor's columns must follow the projection order of onCreateLoader and filterApps (id,
     * package name, display name, status, advanced lock), because they are read by index.
     */
    private void buildItems(Cursor c) {
        if (items == null)
            items = new ArrayList<>();
        else
            items.clear();
        SectionHeaderItem first = new SectionHeaderItem(getString(R.string.all_apps),
                AppSettings.getInstance(getActivity().getApplicationContext())
                        .getInt("com.prirotia.applock.SELECTED_THEME_COLOR",
                                getResources().getColor(R.color.light_blue)));
        SectionHeaderItem last = new SectionHeaderItem(getString(R.string.recommended_apps),
                AppSettings.getInstance(getActivity().getApplicationContext())
                        .getInt("com.prirotia.applock.SELECTED_THEME_COLOR",
                                getResources().getColor(R.color.light_blue)));
        ArrayList<Object> systemApps = new ArrayList<>();
        ArrayList<Object> userApps = new ArrayList<>();
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            // Columns 3 and 4 become true only when they hold exactly 1; any other value reads as
            // false.
            AppItem appItem = new AppItem(c.getInt(0), c.getString(1), c.getString(2),
                    c.getInt(3) == 1, c.getInt(4) == 1);
            // Every app row is followed by a SingleLineSeparatorItem, which the adapter shows as a
            // single-line separator.
            if (appItem.isSystemApp()) {
                systemApps.add(appItem);
                systemApps.add(new SingleLineSeparatorItem());
            } else {
                userApps.add(appItem);
                userApps.add(new SingleLineSeparatorItem());
            }
            c.moveToNext();
        }
        // Resulting order: all_apps header, system apps, a SeparatorItem, then the
        // recommended_apps header and user apps. Each section is left out when it is empty, and an
        // empty cursor gives an empty list.
        if (systemApps.size() > 0) {
            items.add(first);
            items.addAll(systemApps);
            items.add(new SeparatorItem());
        }
        // Example: with two user apps and no system apps, the list holds the recommended_apps
        // header, then app, separator line, app, separator line.
        if (userApps.size() > 0) {
            items.add(last);
        }
        items.addAll(userApps);
    }

    /**
     * Loaders other than id 1 are ignored. The first result creates the adapter, which needs
     * recyclerView to exist; onCreateView builds it before calling restartLoader. Later results
     * refill the same list and only notify. The cursor is not closed here because the loader owns
     * it.
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor c) {
        if (loader.getId() == 1) {
            if (items == null) {
                buildItems(c);
                adapter = new AppListAdapter(items, getActivity().getApplicationContext());
                recyclerView.setAdapter(adapter);
            } else {
                buildItems(c);
                adapter.notifyDataSetChanged();
            }
        }

    }

    private void setupOptions() {
    }

    /**
     * Runs the query synchronously on the calling thread, which is the main thread when onEvent
     * calls it. The text is wrapped in % on both sides, so "cam" becomes "%cam%" and matches any
     * display name containing it; a % or _ typed by the user acts as a LIKE wildcard. This cursor
     * is closed here because no LoaderManager owns it.
     */
    public void filterApps(String searchQuery) {
        String[] projection = {
                AppsContentProvider.idColumn,
                AppsContentProvider.packageNameColumn,
                AppsContentProvider.displayNameColumn,
                AppsContentProvider.statusColumn,
                AppsContentProvider.advancedLockColumn
        };
        CursorLoader filteredAppsLoader = new CursorLoader(getActivity(), AppsContentProvider.contentUri,
                projection, AppsContentProvider.displayNameColumn
                + " LIKE ?", new String[]{"%" + searchQuery + "%"}, AppsContentProvider.displayNameColumn);
        Cursor c = filteredAppsLoader.loadInBackground();
        buildItems(c);
        c.close();
        // The adapter can still be null before the first load; then only the list is filled.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void promptRate() {
        if (showRateItem)
            AppRater.promptRate(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(searchKeyExtra))
            searchQuery = savedInstanceState.getString(searchKeyExtra);
        // Without this call, onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // buildItems reads these columns by index in this order. With no selection every row is
        // returned, sorted by display name.
        String[] projection = {
                AppsContentProvider.idColumn,
                AppsContentProvider.packageNameColumn,
                AppsContentProvider.displayNameColumn,
                AppsContentProvider.statusColumn,
                AppsContentProvider.advancedLockColumn
        };
        CursorLoader cursorLoader = new CursorLoader(
                getActivity(), AppsContentProvider.contentUri,
                projection, null, null, AppsContentProvider.displayNameColumn);
        return cursorLoader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_activity_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchQueryListener());
            searchItem.setIcon(R.drawable.ic_action_search);
            // Re-expands the search action and resubmits the restored query (submit is true), then
            // clears focus. Any exception is ignored so the rest of the menu still gets built.
            if (searchQuery != null && searchQuery.length() > 0)
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        MenuItemCompat.expandActionView(searchItem);
                    else
                        searchItem.expandActionView();
                    searchView.setQuery(searchQuery, true);
                    searchView.clearFocus();

                } catch (Exception e) {
                }
        }
        // The Rate item uses the fixed id 2344567, which onOptionsItemSelected matches, with order
        // 200.
        if (showRateItem)
            menu.add(Menu.NONE, 2344567, 200, getText(R.string.Rate));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_apps_list, null);
        recyclerView = (RecyclerView) mainView.findViewById(R.id.apps_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Add a listener that reports scroll state changes
        ScrollStateListener scrollStateListener = new ScrollStateListener(recyclerView);
        recyclerView.addOnScrollListener(scrollStateListener);
        // Starts or reattaches loader 1. Its result arrives in onLoadFinished, which relies on the
        // recyclerView set up above.
        restartLoader();
        setupOptions();
        return mainView;
    }

    @Override
    public void onDestroy() {
        searchQuery = null;
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppEvent appEvent) {
        // Reloads only once an adapter exists, that is, after the first load result.
        if (appEvent.getAction().equalsIgnoreCase("com.prirotia.applock.LOADING_DONE")) {
            if (adapter != null) {
                restartLoader();
            }
        } else if (appEvent.getAction().equalsIgnoreCase("com.prirotia.applock.FILTER_CHANGED")) {
            if (adapter != null) {
                filterApps(appEvent.getExtra());
            }
        } else if (appEvent.getAction().equalsIgnoreCase("com.prirotia.applock.SCROLL_STATE_CHANGED")) {
            // Turning icons on rebinds every row so they load; turning them off affects only rows
            // bound later.
            iconsEnabled = appEvent.isFlag();
            if (iconsEnabled) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Runs for every menu item, and getMainActivity casts, so the host must be a MainActivity.
        getMainActivity().setFinishOnPause(false);
        if (item.getItemId() == R.id.action_faq) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FaqDialogFragment faqDialog = new FaqDialogFragment();
            faqDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.StyledIndicators);
            faqDialog.show(fm, "faqDialog");
        } else if (item.getItemId() == R.id.action_about) {
            AboutDialogFragment aboutDialog = new AboutDialogFragment();
            aboutDialog.show(getActivity().getSupportFragmentManager(),
                    "aboutDialogFragment");
        } else if (item.getItemId() == 2344567) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            // Opens the store listing for this app's own package through a market: URI.
            marketIntent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
            startActivity(marketIntent);
        }

        // Returns the superclass result even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (searchView != null) {
            String query = searchView.getQuery().toString();
            // Saved even when empty; onCreate restores it, but onCreateOptionsMenu reapplies only
            // a non-empty query.
            outState.putString(searchKeyExtra, query);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so events are handled only while the fragment is
        // started.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation; promptRate asks AppRater only while showRateItem is true.
        promptRate();
    }
}
