package com.sollaren.customappbuilder.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.customappbuilder.ui.adapter.CustomMenuGridAdapter;
import com.sollaren.customappbuilder.ui.dialog.DialogInfo;
import com.sollaren.customappbuilder.ui.view.GridView;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.SonimSentrifyManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Dashboard that shows the modules as pages of grid cells in a ViewPager, with a row of dots under
 * it marking the current page. Module clicks are passed to the host activity.
 */
public class MenuGridFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    public static final String TAG = MenuGridFragment.class.getName();

    private CustomMenuGridAdapter pagerAdapter;
    private int pageNumber;
    private ArrayList<GridView> gridViews;
    private Dialog dialogInfo;
    private IDataAccess da;
    private ImageView infoButton;
    private TextView gridIndex;

    private ArrayList<Module> modules;
    private ViewPager viewPager;
    private MainActivityInterface fragmentInterface;
    private Context context;

    private boolean portrait;
    private boolean tablet;

    /**
     * Each grid cell carries its Module as the view tag, so this listener can forward it to the
     * host without a lookup.
     */
    private OnClickListener onClickListener = new OnClickListener() {

        public void onClick(View v) {
            Module module = (Module) v.getTag();
            fragmentInterface.onModuleClicked(module);
        }
    };

    public MenuGridFragment() { }

    /**
     * Runs from onDestroyView so the badge receivers registered by each grid page do not outlive
     * the view.
     */
    private void unregisterGridViewBadgeBroadcstReceivers() {
        // Grid views are only created when there are modules to show.
        if (gridViews == null) {
            return;
        }
        for (GridView gridView : gridViews) {
            gridView.unRegisterBadgeUpdateBroadcastReceiver(context);
        }
    }

    /**
     * pageNumber holds the last page index, not a page count, which is why the loop uses <=. For
     * example, with 3 pages pageNumber is 2, and currentPosition 1 gives ○●○.
     */
    private void updateGridIndex(final int currentPosition) {

        // This will create a string of:
        // white-filled-circles . black-filled-circle . white-filled-circles
        // depending on how many total pages we have and what page we are on.

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= pageNumber; i++) {
            if (i == currentPosition) {
                sb.append("\u25CF");
            } else {
                sb.append("\u25CB");
            }
        }

        gridIndex.setText(sb.toString());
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
        context = activity;
        // The host must implement MainActivityInterface, or this cast throws ClassCastException at
        // attach.
        fragmentInterface = (MainActivityInterface) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Phones let the system choose the orientation here. onCreateView pages the grid
        // differently for landscape.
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

    @SuppressLint("UseSparseArrays")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_menu_pager,  container, false);

        gridIndex = (TextView) view.findViewById(R.id.grid_index);
        viewPager = (ViewPager) view.findViewById(R.id.grid_pager);
        da = DataAccess.getInstance();
        modules = da.getModules(true).getModules();

        infoButton = (ImageView)view.findViewById(R.id.activity_main_info_button);
        infoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog();
            }
        });

        // With no modules nothing below runs, so gridViews stays null and the dots are never set.
        if (modules.size() > 0) {
            tablet = getResources().getBoolean(R.bool.tablet);

            // Figure out orientation.
            portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            // Positions are reset to list order so the page split below follows that order.
            for (int i = 0; i < modules.size(); i++) {
                Module mod = modules.get(i);
                mod.setPosition(i);
            }

            // This creates a dictionary where the dictionary key is the view pager
            // number and the dictionary value is an array of modules.  Each grid view is then
            // passed a set of modules with, at most, 9 cells (8 on a phone in landscape).
            HashMap moduleDict = new HashMap<Integer, ArrayList<Module>>();
            pageNumber = 0;
            ArrayList<Module> pagedModules = new ArrayList<>();
            for (int j = 0; j < modules.size(); j++) {
                Module module = modules.get(j);
                int position = module.getPosition();

                if (portrait || tablet) {
                    // For example, 20 modules in portrait have positions 0 to 19, which give pages
                    // 0, 1 and 2 holding 9, 9 and 2. In phone landscape, 17 modules give 16 / 8 =
                    // 2, so 3 pages holding 8, 8 and 1.
                    pageNumber= position / 9;
                } else {
                    pageNumber= position / 8;
                }

                // Positions rise with j, so pageNumber ends as the highest page index. Every page
                // from 0 up gets at least one module, so the get below never returns null.
                if (moduleDict.containsKey(pageNumber)) {
                    pagedModules = (ArrayList<Module>) moduleDict.get(pageNumber);
                } else {
                    pagedModules = new ArrayList<>();
                }

                pagedModules.add(module);
                moduleDict.put(pageNumber, pagedModules);
            }

            gridViews = new ArrayList<>();

            for (int mod = 0; mod <= pageNumber; mod++) {
                pagedModules = (ArrayList<Module>) moduleDict.get(mod);
                GridView gv = new GridView(getActivity(), pagedModules, mod, onClickListener);
                gridViews.add(gv);
            }

            pagerAdapter = new CustomMenuGridAdapter(gridViews);

            viewPager.removeAllViews();
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(this);

            // Convert the dimension to display points
            // so we can set text view to custom font size.
            Resources r = context.getResources();
            // The dimension comes back in pixels. Dividing by density gives dp, which setTextSize
            // scales back up, so the on-screen size matches the resource. For example, 24px at
            // density 2.0 becomes 12dp.
            float density = context.getResources().getDisplayMetrics().density; // the density multiplier
            float kbDip = r.getDimension(R.dimen.medium_text_size); // get the dimensions per display metrics
            float kbPixel = kbDip / density; // calculate the scale needed for font sizing
            gridIndex.setTextSize(TypedValue.COMPLEX_UNIT_DIP, kbPixel); // set the size in dp
            gridIndex.setTextColor(getActivity().getResources().getColor(R.color.black_40));
            // The pager starts on the first page.
            updateGridIndex(0);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unregisterGridViewBadgeBroadcstReceivers();
    }

    @Override
    public void onPageScrollStateChanged(int arg0)
    {
        // Do Nothing.
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2)
    {
        // Do Nothing.
    }

    @Override
    public void onPageSelected(int arg0)
    {
        // Keeps the dots in step with swipes.
        updateGridIndex(arg0);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        /* Only show Disable Sentrify option in the menu if this device supports Sentrify
        * and was registered with Sentrify. */
        MenuItem sentrifyItem = menu.findItem(R.id.main_menu_disable_sentrify);
        // findItem returns null for an id the menu lacks, so menu_main must define every item used
        // here.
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
            // The title offers the opposite of the current state: resume when forcing is on, force
            // when it is off.
            forcePingRateItem.setTitle(DataAccess.getInstance().getForcePingRate()
                    ? R.string.resume_intelligent_tracking : R.string.force_ping_rate);
            forcePingRateItem.setVisible(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The dialog is closed on stop so it is not left on a window the activity may tear down.
        if (dialogInfo != null && dialogInfo.isShowing()) {
            dialogInfo.dismiss();
        } // if
    }

    /**
     * Returns true only if the dialog was shown. It is skipped when the fragment is detached or
     * the activity is finishing, since a dialog cannot be shown on either.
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
