/*
 * Supplies the three pages of the main pager, making a new fragment each time the pager asks for
 * one; FragmentPagerAdapter only asks for positions it has not already kept in the
 * FragmentManager.
 */
package com.syterel.www.listentome.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.syterel.www.listentome.fragment.MainFragment;
import com.syterel.www.listentome.fragment.SettingsFragment;
import com.syterel.www.listentome.fragment.WordsFragment;

/**
 * The main pager's pages: 0 MainFragment, 1 WordsFragment, 2 SettingsFragment.
 */
public class MainViewPagerAdapter extends FragmentPagerAdapter {
    public MainViewPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // Every position other than 0 and 1 falls to the settings page, so getCount must stay at 3
        // for the cases to line up.
        switch (position) {
            case 0:
                return new MainFragment();
            case 1:
                return new WordsFragment();
            default:
                return new SettingsFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
