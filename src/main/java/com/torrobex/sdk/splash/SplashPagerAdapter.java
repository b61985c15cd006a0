/*
 * Supplies SplashPageFragment pages for a copy of a profile list, passing each one the placement
 * key at the same position. Fragments are cached by position, up to 10 at a time. Because
 * getItemPosition always returns POSITION_NONE, the pager rebuilds every page on a data change,
 * and destroyItem also removes each destroyed fragment from its manager.
 */
package com.torrobex.sdk.splash;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import android.view.ViewGroup;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.pager.PageCallbacks;

import java.util.ArrayList;

public class SplashPagerAdapter extends FragmentStatePagerAdapter {

    private ADProfile currentProfile = null;

    private ArrayList<ADProfile> profiles = null;
    private String[] placementKeys = null;
    public int currentPosition = 0;
    public AdFormat format = AdFormat.MULTIOFFER;

    /**
     * keys needs at least as many entries as profiles has, or getItem throws on the missing index.
     */
    public SplashPagerAdapter(final FragmentManager fm, final PageCallbacks pager, final ArrayList<ADProfile> profiles, final String[] keys) {
            super(fm);
            this.setProfiles(profiles);
            this.placementKeys = keys;
    }

    /**
     * This initializer runs before the constructor body, so the cache that setProfiles creates
     * replaces it.
     */
    private LruCache<Integer, Fragment> fragmentCache = new LruCache<Integer, Fragment>(10);

    @Override
    public Fragment getItem(int position) {
        // A cached fragment is returned unchanged, even if format has been changed since it was
        // made.
        if (fragmentCache.get(Integer.valueOf(position)) != null) {
            return fragmentCache.get(Integer.valueOf(position));
        }
        currentProfile = profiles.get(position);
        SplashPageFragment fragment = new SplashPageFragment();
        fragment.setAdArguments(currentProfile, placementKeys[position], position, format);
        fragmentCache.put(Integer.valueOf(position), fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    public void setProfiles(final ArrayList<ADProfile> profiles) {
        if (profiles != null) {
            // The list is copied, so later changes to the caller's list do not change getCount.
            this.profiles = (ArrayList<ADProfile>)profiles.clone();
        } else {
            this.profiles = new ArrayList<ADProfile>();
        }
        // The cache is reset so that cached positions cannot return fragments for the old
        // profiles.
        fragmentCache = new LruCache<Integer, Fragment>(10);
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        super.destroyItem(container, position, object);
        // commitAllowingStateLoss avoids an exception when the manager has already saved its
        // state.
        final FragmentTransaction trans = ((Fragment)object).getFragmentManager().beginTransaction();
        trans.remove((Fragment)object);
        trans.commitAllowingStateLoss();
    }

    @Override
    public int getItemPosition(Object object) {
        return FragmentStatePagerAdapter.POSITION_NONE;
    }
}
