/*
 * Hosts one content area and a navigation drawer, and swaps fragments by section. Each Section
 * enum constant keeps a stack of SectionEntry objects, each a fragment class plus its saved state.
 * Enum constants are static, so these stacks outlive any one activity instance. A drawer click
 * only sets pendingSection, and the switch happens in onDrawerClosed. Back presses, popBackStack
 * and the public show methods all go through performNavigation, which saves the outgoing
 * fragment's state, updates the target stack, replaces the fragment and syncs the drawer. A shared
 * preference flag selects the first-run section until the activity first stops.
 */
package com.jalvonex.android.activities;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalvonex.android.R;
import com.jalvonex.android.adapter.MenuItemAdapter;
import com.jalvonex.android.application.JalvonexAndroid;
import com.jalvonex.android.fragments.CommunityFragment;
import com.jalvonex.android.fragments.RankingFragment;
import com.jalvonex.android.fragments.CreateAccountFragment;
import com.jalvonex.android.fragments.HistoryDetailFragment;
import com.jalvonex.android.fragments.LoginByEmailFragment;
import com.jalvonex.android.fragments.LoginFragment;
import com.jalvonex.android.fragments.PasswordRecoveryFragment;
import com.jalvonex.android.fragments.RunFragment;
import com.jalvonex.android.fragments.RunsListFragment;
import com.jalvonex.android.fragments.SettingFragment;

import net.hockeyapp.android.CrashManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class MainMenuActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Fragments that start a login or account flow inside a section's stack. trimToRootEntry cuts
     * the stack at the first of them, so the flow is dropped when the user leaves it.
     */
    private static final ArrayList<Class<? extends Fragment>> rootFragmentClasses = new ArrayList<>(Arrays
            .asList(LoginFragment.class, LoginByEmailFragment.class, PasswordRecoveryFragment.class, CreateAccountFragment.class));
    /**
     * Shown when no section is requested and it is not a first run, and used as the
     * back-navigation fallback. Back leaves the activity only from this section's root.
     */
    private static Section defaultSection = Section.NEWRUN;
    /**
     * Drawer order: a clicked list position indexes this list directly, and the adapter is built
     * from it. FIRST_APP_EXECUTION is not in it, so it has no drawer row.
     */
    private static ArrayList<Section> sections = new ArrayList<>(Arrays.asList(Section.NEWRUN,
        Section.HISTORY, Section.COMMUNITY, Section.RANKING, Section.SETTINGS));
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Last clicked drawer row; it starts at 0 and is compared only to skip redundant highlight
     * updates.
     */
    private int selectedPosition;
    private MenuItemAdapter drawerAdapter;
    private Section currentSection;
    /**
     * Section picked in the drawer but not yet shown; onDrawerClosed applies it and onDrawerOpened
     * resets it.
     */
    private Section pendingSection;
    /**
     * Read from preferences in selectInitialSection; markFirstRunDone persists false only when
     * this is true.
     */
    private boolean firstRun;
    private Fragment currentFragment; //Fragment currently present in the main layout

    public enum Section {
        FIRST_APP_EXECUTION(R.string.first_app_execution_section_title, LoginFragment.class, 0),
        NEWRUN(R.string.run_tab_text, RunFragment.class, R.drawable.icon_run),
        HISTORY(R.string.history_tab_text, RunsListFragment.class, R.drawable.icon_history),
        COMMUNITY(R.string.community_tab_text, CommunityFragment.class, R.drawable.icon_community),
        RANKING(R.string.ranking_tab_text, RankingFragment.class, R.drawable.icon_rankings),
        SETTINGS(R.string.setting_tab_text, SettingFragment.class, R.drawable.icon_settings);

        private int titleRes;
        /**
         * Per-section navigation stack: index 0 holds the fragment class the section was declared
         * with, and the last element is the fragment shown or to be shown.
         */
        private ArrayList<SectionEntry> entryStack;
        private int iconRes;

        Section(int titleRes, Class<? extends Fragment> fragmentClass, int iconRes) {
            this.titleRes = titleRes;
            this.entryStack = new ArrayList<>();
            // Each stack starts with one root entry, so getTopEntry has something to return the
            // first time a section is shown.
            this.entryStack.add(new SectionEntry(fragmentClass));
            this.iconRes = iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        private SectionEntry getTopEntry() {
            return entryStack.get(entryStack.size() - 1);
        }

        public int getIconRes() {
            return iconRes;
        }

        private String getKey() {
            return name().toLowerCase(Locale.US);
        }

        /**
         * Returns the entry just below the one whose class matches the fragment, which is where
         * back should go. Returns null both when the match is at index 0 and when the class is not
         * in the stack. For example, [RunsList, HistoryDetail] with a HistoryDetailFragment
         * returns the RunsList entry.
         */
        private SectionEntry findEntry(Fragment fragment) {
            Class fragmentClass = fragment.getClass();
            SectionEntry previous = null;
            for (SectionEntry entry : entryStack) {
                if (fragmentClass.equals(entry.fragmentClass)) {
                    return previous;
                }
                previous = entry;
            }
            return null;
        }

        public void popTopEntry() {
            if (entryStack.size() > 0) {
                entryStack.remove(entryStack.size() - 1);
            }
        }

        /**
         * Removes the first login-flow entry and everything above it. For example, [Community,
         * Login, CreateAccount] becomes [Community]. A match at index 0, as in FIRST_APP_EXECUTION
         * whose root is LoginFragment, or no match at all leaves the stack unchanged.
         */
        public void trimToRootEntry() {
            int last = entryStack.size();
            int foundRootIndex = -1;

            for (int i = 0; i < last; ++i) {
                if (rootFragmentClasses.contains(entryStack.get(i).getFragmentClass())) {
                    foundRootIndex = i;
                    break;
                }
            }

            if (foundRootIndex > 0) {
                for (int i = entryStack.size() - 1; i >= foundRootIndex; --i) {
                    entryStack.remove(i);
                }
            }
        }

        /**
         * Keeps only index 0, the section's root.
         */
        private void clearToRootEntry() {
            for (int i = entryStack.size() - 1; i > 0; --i) {
                entryStack.remove(i);
            }
        }

        /**
         * Makes the class the top of the stack. If it is already present, everything above its
         * first occurrence is removed; otherwise it is pushed. A null class leaves the stack as it
         * is and returns the current top. For example, [RunsList, HistoryDetail] with RunsList
         * becomes [RunsList].
         */
        private SectionEntry navigateTo(Class<? extends Fragment> fragmentClass) {
            if (fragmentClass != null) {
                int last = entryStack.size();
                int foundIndex = -1;
                for (int i = 0; i < last; ++i) {
                    Class existingClass = entryStack.get(i).getFragmentClass();
                    if (fragmentClass.equals(existingClass)) {
                        foundIndex = i;
                        break;
                    }
                }
                if (foundIndex >= 0) {
                    for (int i = entryStack.size() - 1; i > foundIndex; --i) {
                        entryStack.remove(i);
                    }
                } else {
                    entryStack.add(new SectionEntry(fragmentClass));
                }
            }
            return getTopEntry();
        }
    }

    /**
     * Lets the fragment on screen take over a drawer section change; returning true means no
     * section switch happens.
     */
    public interface SectionChangeListener {
        boolean onSectionChange(Section newSection);
    }

    /**
     * Lets the fragment on screen consume a back press before the activity's own back steps run.
     */
    public interface BackPressHandler {
        boolean handleBackPressed();
    }

    /**
     * One level of a section stack: the fragment class to recreate, and the state saved when it
     * was left, which is restored on return.
     */
    private static class SectionEntry {
        private Class<? extends Fragment> fragmentClass;
        private Fragment.SavedState savedState;

        SectionEntry(Class<? extends Fragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        private Class<? extends Fragment> getFragmentClass() {
            return fragmentClass;
        }

        private void setSavedState(Fragment.SavedState savedState) {
            this.savedState = savedState;
        }

        private Fragment.SavedState getSavedState() {
            return savedState;
        }
    }

    /**
     * Needs a fragment already on screen, since currentFragment is dereferenced. Drops any login
     * flow from the current section and shows the resulting top only if its class differs from the
     * fragment on screen. The first-run section instead moves to the default section.
     */
    public void returnToSection() {
        if (currentSection == Section.FIRST_APP_EXECUTION) {
            showSection(defaultSection, null, null);
        } else { //In this case, close the currentFragment and go to the root page of the current section
            currentSection.trimToRootEntry();
            Class<? extends Fragment> fragmentClass = currentSection.getTopEntry().getFragmentClass();
            if (fragmentClass != currentFragment.getClass()) {
                showFragment(fragmentClass, null);
            }
        }
    }

    /**
     * Called from both onStop and onDestroy, and writes only when this launch began as a first
     * run. The first-run section therefore appears until the activity first stops.
     */
    private void markFirstRunDone() {
        if (firstRun) {
            SharedPreferences.Editor editor = getSharedPreferences("JalvonexPreferences", MODE_PRIVATE).edit();
            editor.putBoolean("first_app_execution", false);
            editor.apply();
        }
    }

    public Section getCurrentSection() {
        return currentSection;
    }

    public boolean popBackStack() {
        return popBackStackWithAnimation(0, 0);
    }

    /**
     * Navigates to the entry below the current fragment, and navigateTo then truncates the stack
     * above it. Returns false at the section root or when the fragment's class is not in the
     * stack. Animations are applied only when both ids are non-zero.
     */
    public boolean popBackStackWithAnimation(int animationIn, int animationOut) {
        boolean result = false;
        SectionEntry entry = currentSection.findEntry(currentFragment);
        if (entry != null) {
            Class<? extends Fragment> fragmentClass = entry.getFragmentClass();
            performNavigation(currentSection, fragmentClass, null, animationIn, animationOut);
            result = true;
        }
        return result;
    }

    public void showHistory() {
        showSection(Section.HISTORY, RunsListFragment.class, null);
    }

    public void showHistoryDetail(Bundle parameters) {
        // Resetting to the root first makes the stack exactly [RunsList, HistoryDetail], so back
        // from the detail lands on the list.
        Section.HISTORY.clearToRootEntry();
        showSection(Section.HISTORY, HistoryDetailFragment.class, parameters);
    }

    private void setupActionBar() {
        getActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater inflator = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View customNav = inflator.inflate(R.layout.custom_actionbar, null);
        getActionBar().setCustomView(customNav);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }

    /**
     * An extra_section in the launch intent wins over the first-run flag. Otherwise a first run
     * shows FIRST_APP_EXECUTION and later runs show defaultSection.
     */
    private void selectInitialSection() {
        Section initialSection = MainMenuActivity.defaultSection;
        SharedPreferences prefs = getSharedPreferences("JalvonexPreferences", MODE_PRIVATE);
        firstRun = prefs.getBoolean("first_app_execution", true);
        Bundle arguments = getIntent().getExtras();

        if ((arguments != null) && (arguments.get("extra_section") != null)) {
            // Section is an enum and therefore Serializable, so it can travel as an intent extra
            // and be cast back.
            initialSection = (Section) arguments.get("extra_section");
        } else if (firstRun) {
            initialSection = Section.FIRST_APP_EXECUTION;
        }
        showSection(initialSection, null, null);
    }

    private void setupDrawer() {
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
        this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.drawable.last_burger, R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Section changes wait for the close animation. Nothing happens if no row was
                // picked since the drawer opened, or if the picked section is already current.
                if ((pendingSection != null) && (currentSection != pendingSection)) {
                    boolean processByRoot = false;
                    //First, if the current root implement a listener and if this one allow to not change the section, use it
                    if (currentFragment instanceof SectionChangeListener) {
                        processByRoot = ((SectionChangeListener) currentFragment).onSectionChange(pendingSection);
                    }
                    if (!processByRoot) { //Otherwise close the currentFragment and go to the root page of the pending section
                        showSection(pendingSection, null, null);
                    }
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Clearing it here means that closing the drawer without a pick leaves the section
                // unchanged.
                pendingSection = null;
            }

        };
        this.drawerLayout.setDrawerListener(this.drawerToggle);
        this.drawerList = (ListView) findViewById(R.id.left_drawer);
        this.drawerAdapter = new MenuItemAdapter(this, R.layout.left_drawer_item, sections);
        this.drawerList.setAdapter(this.drawerAdapter);
        this.drawerList.setOnItemClickListener(this);

        //action bar
        this.drawerToggle.setDrawerIndicatorEnabled(true);
        this.drawerToggle.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.icon_sport_40x40_ski_fond_gris_2x));
    }

    @Override
    public void onBackPressed() {
        if (!handleBackNavigation(false)) {
            super.onBackPressed();
        }
    }

    /**
     * fromJs changes only the open-drawer case: a hardware back just closes the drawer, while a
     * call with fromJs true closes it and still takes one back step. Returns false only at the
     * default section's root when no fragment handler consumed the press.
     */
    public boolean handleBackNavigation(boolean fromJs) {
        boolean handled = false;

        if (this.drawerLayout.isDrawerOpen(this.drawerList)) {
            this.drawerLayout.closeDrawer(this.drawerList);
            if (!fromJs) {
                return true;
            }
        }

        // Order matters: the fragment's own handler comes first, then the community and rankings login escape,
        // then the section stack, then a return to the default section. Back leaves the activity
        // only from the default section's root.
        if ((currentFragment instanceof BackPressHandler) && ((BackPressHandler) currentFragment).handleBackPressed()) {
            handled = true;
        } else if ((currentSection == Section.COMMUNITY || currentSection == Section.RANKING) && (currentFragment.getClass() == LoginFragment.class)) {
            defaultSection.clearToRootEntry();
            showSection(defaultSection, null, null);
            handled = true;
        } else if (popBackStack()) {
            handled = true;
        } else if (currentSection != defaultSection) {
            defaultSection.clearToRootEntry();
            showSection(defaultSection, null, null);
            handled = true;
        }

        return handled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu_activity);
        JalvonexAndroid.setSessionActive(false);
        setupActionBar();
        // The drawer must exist before the first navigation, because performNavigation updates
        // drawerList and drawerAdapter.
        setupDrawer();
        selectInitialSection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        markFirstRunDone();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.selectedPosition != position) {
            this.selectedPosition = position;
            this.drawerAdapter.setHighlightedPosition(this.selectedPosition);
        }
        // Only records the choice; the switch happens in onDrawerClosed once the close animation
        // ends.
        pendingSection = sections.get(position);
        drawerLayout.closeDrawer(drawerList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home icon to open or close the drawer.
        return this.drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers the crash reporter on every resume, using the id from string resources.
        CrashManager.register(this, getResources().getString(R.string.hockey_application_id));
    }

    @Override
    protected void onStop() {
        super.onStop();
        markFirstRunDone();
    }

    public void showFragment(Class<? extends Fragment> clazz, Bundle arguments) {
        // Falls back to the default section when called before any section has been shown.
        if (currentSection == null) {
            currentSection = defaultSection;
        }
        performNavigation(currentSection, clazz, arguments, 0, 0);
    }

    public void showSection(Section section, Class<? extends Fragment> clazz, Bundle arguments) {
        performNavigation(section, clazz, arguments, 0, 0);
    }

    public void performNavigation(Section section, Class<? extends Fragment> clazz, Bundle arguments, int animationIn, int animationOut) {
        if (clazz == null) { //Just change section
            // With no class given, the section resumes at the top of its stack, so switching back
            // returns to where the user left off.
            clazz = section.getTopEntry().getFragmentClass();
        }

        Fragment newFragment;
        try {
            // Fragments are built through their public no-argument constructor. If that fails, the
            // method returns before touching any stack or the screen.
            newFragment = clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        //Save current state
        if ((currentFragment != null) && currentFragment.isAdded() && !(currentFragment instanceof RunFragment)) {
            // State is saved only when the current stack top still matches the fragment on screen,
            // and a RunFragment never has its state stored. This must happen before navigateTo,
            // which may remove that entry.
            SectionEntry entry = currentSection.getTopEntry();
            if (entry.getFragmentClass() == currentFragment.getClass()) {
                entry.setSavedState(fragmentManager.saveFragmentInstanceState(currentFragment));
            }
        }

        //New entry
        SectionEntry newEntry = section.navigateTo(clazz);

        //Restore saved instance state
        Fragment.SavedState instanceState = newEntry.getSavedState();
        // Restores the state saved when this entry was last left; a freshly pushed entry has none.
        if (instanceState != null) {
            newFragment.setInitialSavedState(instanceState);
        }
        //Set arguments
        if (arguments != null) {
            newFragment.setArguments(arguments);
        }
        //Animation
        if ((animationIn != 0) && (animationOut != 0)) {
            fragmentTransaction.setCustomAnimations(animationIn, animationOut);
        }

        // The tag is the lowercased section name, for example "history".
        fragmentTransaction.replace(R.id.fragment_content, newFragment, section.getKey());
        fragmentTransaction.commit();

        // When the section changes, the old stack loses any login flow, and a
        // HistoryDetailFragment on top is popped so that returning to HISTORY shows the list. For
        // example, HISTORY [RunsList, HistoryDetail] switched to NEWRUN becomes [RunsList]. Both
        // steps use the old currentSection, so they must run before it is reassigned.
        if ((currentFragment != null) && (currentSection != section)) {
            currentSection.trimToRootEntry();
        }
        if ((currentFragment instanceof HistoryDetailFragment) && (currentSection != section)) {
            currentSection.popTopEntry();
        }

        currentSection = section;
        currentFragment = newFragment;

        // Keeps the drawer's checked and highlighted rows in step with the section, however the
        // navigation was triggered.
        drawerList.setItemChecked(sections.indexOf(section), true);
        drawerAdapter.setHighlightedPosition(sections.indexOf(section));
        drawerAdapter.notifyDataSetChanged();
        drawerLayout.closeDrawer(drawerList);
    }
}
