/*
 * Supplies the pages of a ViewPager2: it builds one instance of each of four page fragments up
 * front and returns the matching one for each page constant defined in Main2Activity.
 */
package io.github.alrerel.igniter.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import io.github.alrerel.igniter.Main2Activity;

public class MyFragmentPagerAdapter extends FragmentStateAdapter {

    /**
     * Must match the four cases handled in createFragment.
     */
    private final int PAGER_COUNT = 4;
    private IndexFragment mIndexFragment = null;
    private BuyFragment mBuyFragment = null;
    private MySelfFragment mMySelfFragment = null;
    private InviteFragment mInviteFragment = null;

    public MyFragmentPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        mIndexFragment = new IndexFragment();
        mBuyFragment = new BuyFragment();
        mInviteFragment = new InviteFragment();
        mMySelfFragment = new MySelfFragment();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = null;
        // Returns the pre-built instance instead of creating one, so each position always maps to
        // the same fragment object.
        switch (position) {
            case Main2Activity.PAGE_1ST:
                fragment = mIndexFragment;
                break;
            case Main2Activity.PAGE_2ND:
                fragment = mBuyFragment;
                break;
            case Main2Activity.PAGE_3RD:
                fragment = mInviteFragment;
                break;
            case Main2Activity.PAGE_4TH:
                fragment = mMySelfFragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        return PAGER_COUNT;
    }
}
