/*
 * Hosts the signed-in screen: a three-tab TabLayout kept in step with a ViewPager whose pages come
 * from ScreenSlidePagerAdapter, plus an options menu. Search, password change and metadata editing
 * are added on top of this fragment in mainFrameLayout with a back stack entry. Logout clears the
 * local user data and the saved password, then replaces everything with LoginScreenFragment. The
 * remaining lifecycle overrides only call super and log.
 */
package com.teltetix.jist.release;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class MainAppFragment extends Fragment {
    View mainView;
    /**
     * Assigned in onCreateView and later read by the tab listener each time a tab is picked.
     */
    ViewPager mViewPager;
    ScreenSlidePagerAdapter viewPagerAdapter;
    TabLayout tabLayout;


    /**
     * Must equal the name MainActivity reads, otherwise logoutUser would clear a password that the
     * launch check never looks at.
     */
    public static final String PREFS_NAME = "MyPrefsFile";

    public MainAppFragment() {}
    public static MainAppFragment newInstance() {
        MainAppFragment returnThis = new MainAppFragment();
        // Only this factory sets retention. LoginScreenFragment and MainActivity use the
        // no-argument constructor and set it themselves.
        returnThis.setRetainInstance(true);
        return returnThis;
    }



//  ------ LIFE CYCLE ---------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MApp-frag","lifeCycle - onCreate()");

        // Without this call, the framework does not invoke this fragment's onCreateOptionsMenu and
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MApp-frag","lifeCycle - onCreateView()");

        mainView = inflater.inflate(R.layout.main_app_fragment, container, false);

        //INFLATE THE FRAGMENTED VIEWPAGER VIEW
        tabLayout = (TabLayout) mainView.findViewById(R.id.tab_layout);
        // Tabs and pages are linked only by index, so this order must match pager positions 0, 1
        // and 2.
        tabLayout.addTab(tabLayout.newTab().setText("FEED"));
        tabLayout.addTab(tabLayout.newTab().setText("PERSONAL"));
        tabLayout.addTab(tabLayout.newTab().setText("CHANNELS"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);


        //Add Fragments for each page within the Pager
        viewPagerAdapter =  new ScreenSlidePagerAdapter(getChildFragmentManager());

        //Instantiate a ViewPager and a PagerAdapter.
        mViewPager = (ViewPager) mainView.findViewById(R.id.pager);
        // With three pages, a limit of 2 keeps every other page alive even from an edge page, so
        // all three stay loaded.
        mViewPager.setOffscreenPageLimit(2); //keep the other two pages loaded
        mViewPager.setAdapter(viewPagerAdapter);   //fragment pager adapter version
        mViewPager.setCurrentItem(1); //set the initial screen to center frag, the 2nd tab
        // Swipes move the tab indicator through this listener, and the tab listener below moves
        // the pager, so either control keeps the other in step.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));



        //listen for a tab being selected, then display the assoc pager
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position is used directly as the page index, e.g. CHANNELS at position 2
                // shows page 2.
                mViewPager.setCurrentItem(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        
        
        return mainView;

    } //END onCreateView
    
    
//  ------ LIFE CYCLE ---------------------------------------------------------------------------
    @Override public void onStart() {
        super.onStart();
        Log.d("MApp-frag","lifeCycle - onStart()");
    }
    @Override public void onResume() {
        super.onResume();
        Log.d("MApp-frag","lifeCycle - onResume()");
    }
    @Override public void onPause() {
        super.onPause();
        Log.d("MApp-frag","lifeCycle - onPause()");
    }
    @Override public void onStop() {
        super.onStop();
        Log.d("MApp-frag","lifeCycle - onStop()");
    }
    @Override public void onDestroyView() {
        super.onDestroyView();
        Log.d("MApp-frag","lifeCycle - onDestroyView()");
    }
    @Override public void onDestroy() {
        super.onDestroy();
        Log.d("MApp-frag","lifeCycle - onDestroy()");
    }


//  ------ MENU LIFE CYCLE  ====-----------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        // Clearing first drops items already placed by the activity or other fragments, so only
        // this fragment's menu entries show.
        menu.clear();
        inflater.inflate(R.menu.main_app_frag_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;


        int id = item.getItemId();


        // Each handled id returns true to mark the event as consumed. Unknown ids fall through to
        // the superclass result.
        if ( id == R.id.search ) {

            openSearch();
            returnValue = true;

        } else if ( id == R.id.logout ) {
            logoutUser();
            returnValue = true;
        } else if (id == R.id.updateMeta) {


            updateMeta();
            returnValue = true;

        }else if (id == R.id.updatePassword) {

            updatePassword();
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }


        return returnValue;
    } //end onOptionsItemSelected


    public void openSearch() {

        //initiate the search fragment
        SearchFragment searchFragment = new SearchFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // add rather than replace keeps this fragment and its pager under the search screen, and
        // the back stack entry lets back remove the overlay.
        ft.add(R.id.mainFrameLayout, searchFragment);
        ft.addToBackStack(null);
        ft.commit();

    }

    public void updatePassword() {
        //initiate the update password fragment

        ChangePasswordFragment updateFragment = new ChangePasswordFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Uses the same overlay pattern as openSearch, so closing the password screen reveals the
        // tabs as they were.
        ft.add(R.id.mainFrameLayout, updateFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void updateMeta() {
            //initiate the edit user metadata fragment

            EditUserMetaDataFragment updateFragment = new EditUserMetaDataFragment();
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // Added on top with a back stack entry, like the other menu screens, rather than
            // replacing the signed-in view.
            ft.add(R.id.mainFrameLayout, updateFragment);
            ft.addToBackStack(null);
            ft.commit();
    }

    public void logoutUser() {
        //remove the user's info from the local db
        DBconnector myDB = new DBconnector(getContext());
        // Clears the local database record first. The dokkitID and lastUsedEmail preferences stay,
        // so the login screen can still prefill the ID field.
        myDB.logoutUser();

        //also remove the stored password from shared prefs
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Putting null removes the key, so on the next launch MainActivity finds no dokkitPass and
        // shows the login screen instead of logging in automatically.
        editor.putString("dokkitPass", null );
        editor.commit();

        //cause the login screen to popup
        LoginScreenFragment loginFragment = new LoginScreenFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Replaces the signed-in screen without a back stack entry, so the back key cannot bring
        // it back after logout.
        ft.replace(R.id.mainFrameLayout,loginFragment);
        ft.commit();
    }


} //END MAIN APP FRAGMENT
