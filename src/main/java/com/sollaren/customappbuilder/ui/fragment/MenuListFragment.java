/*
 * Shows the app's modules as a tappable list and hands each tap to the hosting activity. onAttach
 * keeps the activity both as the context and as the MainActivityInterface callback. onCreateView
 * loads the modules from DataAccess, binds them through CustomMenuListAdapter and wires the info
 * button. onDestroyView then unregisters the adapter's badge receiver using the stored context.
 * The options menu is inflated from menu_main, and its items are shown or hidden by build flavor
 * and Sentrify state each time it is prepared.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.customappbuilder.ui.adapter.CustomMenuListAdapter;
import com.sollaren.customappbuilder.ui.dialog.DialogInfo;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.SonimSentrifyManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.ArrayList;

public class MenuListFragment extends BaseFragment implements OnItemClickListener {
    public static final String TAG = MenuListFragment.class.getName();

    private CustomMenuListAdapter adapter;
    private ListView listView;
    private DialogInfo dialogInfo;
    private ImageView infoButton;
    private ArrayList<Module> modules;
    private MainActivityInterface fragmentInterface;
    private Context context;

    public MenuListFragment() {
    }

    /**
     * Depends on onCreateView having already built the adapter; it is only called from
     * onDestroyView, which follows view creation.
     */
    private void unregisterListViewBadgeBroadcstReceiver() {
        adapter.unRegisterBadgeUpdateBroadcastReceiver(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // MainActivityInterface, so this fragment only works inside such activities.
        fragmentInterface = (MainActivityInterface) activity;
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // On phones the requested orientation is reset to unspecified so the list follows device
        // rotation; on tablets the activity's existing orientation request is left alone.
        if (!Utilities.isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_menu_list, container, false);

        listView = (ListView) rootView.findViewById(R.id.list_view);
        modules = DataAccess.getInstance().getModules(true).getModules();
        adapter = new CustomMenuListAdapter(context, 0, modules);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        infoButton = (ImageView)rootView.findViewById(R.id.activity_list_info_button);
        infoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterListViewBadgeBroadcstReceiver();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id)
    {
        // The clicked row's module is fetched back from the adapter through the list view at the
        // tapped position, so clicks always map to the same list the adapter was built from.
        Module module = (Module) listView.getItemAtPosition(position);
        fragmentInterface.onModuleClicked(module);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        /* Only show Disable Sentrify option in the menu if this device supports Sentrify
        * and was registered with Sentrify. */
        MenuItem sentrifyItem = menu.findItem(R.id.main_menu_disable_sentrify);
        // This item's visibility is set in both directions on every prepare, so it can reappear
        // once Sentrify registration changes; the items below are only ever hidden here and
        // otherwise keep menu_main's defaults.
        sentrifyItem.setVisible(SonimSentrifyManager.isSentrifySupported() &&
                SonimSentrifyManager.isRegistered("com.sollaren.federal"));

        /* Hide "Select Language" option on Dashboard menu if not in Encore mode */
        if (!BuildConfigUtils.isEncoreBased())
            menu.findItem(R.id.main_menu_select_language).setVisible(false);

        /* Hide Web Portal option on Dashboard menu if not in Encore mode */
        if (!BuildConfigUtils.isEncoreBased())
            menu.findItem(R.id.main_menu_web_portal).setVisible(false);

        /* Hide change password option on Dashboard menu in non secure mode */
        if (!BuildConfigUtils.isSecure())
            menu.findItem(R.id.main_menu_change_password).setVisible(false);

        /* Show Force Ping Rate option on Dashboard menu for CAB Internal only */
        if (BuildConfigUtils.isCabInternal()) {
            MenuItem forcePingRateItem = menu.findItem(R.id.main_menu_force_ping_rate);
            // The title reflects the current toggle: while force ping rate is on, the item offers
            // to resume intelligent tracking, otherwise it offers to force the ping rate.
            forcePingRateItem.setTitle(DataAccess.getInstance().getForcePingRate()
                    ? R.string.resume_intelligent_tracking : R.string.force_ping_rate);
            forcePingRateItem.setVisible(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing on stop keeps a visible dialog from outliving the activity window it was
        // shown in.
        if (dialogInfo != null && dialogInfo.isShowing()) {
            dialogInfo.dismiss();
        } // if
    }

    /**
     * Returns false and shows nothing when the fragment is detached or its activity is finishing.
     * Each call builds a new DialogInfo and overwrites the field, so onStop only dismisses the
     * most recent one.
     */
    public boolean showInfoDialog() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            dialogInfo = new DialogInfo(activity, 2, null, null);
            dialogInfo.show();
            return true;
        } // if
        return false;
    }
}
