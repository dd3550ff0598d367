/*
 * Supplies the pages of the artist screen's pager. Page count and titles come from the tab array
 * given by the caller, and each page fragment is built on demand with the artist item packed into
 * its arguments. The controller passed to setIPlayerControllable must be set before the pager asks
 * for pages, because getItem hands it only to player fragments as they are created.
 */
package com.jallevia.app.x.screen.library.artist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.base.player.BasePlayerFragment;
import com.jallevia.app.x.base.player.IPlayerControllable;
import com.jallevia.app.x.item.library.LibraryItem;

public class ArtistDetailAdapter extends FragmentPagerAdapter {
    private String[] mTabItems;
    private LibraryItem mArtist;
    private IPlayerControllable mIPlayerControllable;

    public ArtistDetailAdapter(FragmentManager fm,
                               LibraryItem artist,
                               String[] tabs) {
        super(fm);
        mArtist = artist;
        mTabItems = tabs;
    }

    public void setIPlayerControllable(IPlayerControllable playerControllable) {
        mIPlayerControllable = playerControllable;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.jallevia.app.x.intent.data.library_item", mArtist);

        // Positions 0, 1 and 2 map to albums, songs and bio, matching the tab array order; any
        // other position yields null.
        switch (position) {
            case 0:
                fragment = new AlbumsByArtistFragment();
                break;
            case 1:
                fragment = new SongsByArtistFragment();
                break;
            case 2:
                fragment = new BioFragment();
                break;
        }

        if(fragment instanceof BasePlayerFragment) {
            ((BasePlayerFragment) fragment).setPlayerControllableListener(mIPlayerControllable);
        }

        if(fragment != null) {
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // A null title array gives an empty pager rather than a crash.
        return mTabItems == null ? 0 : mTabItems.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // There is no bounds or null check here; the pager asks only for positions below getCount.
        return mTabItems[position];
    }
}
