/*
 * Process-wide singleton that cycles through registered native ads and forwards lifecycle calls to
 * ad adapter delegates. getNextAd advances a shared cursor round-robin, adClick also advances it,
 * and onResume and onPause call every registered delegate.
 */
package com.ixvelix.bday.managers;

import com.ixvelix.bday.adapters.delegates.AdAdapterDelegate;
import com.ixvelix.bday.vos.NativeAdVO;

import java.util.ArrayList;

public class AdsManager {

    public static final int AD_SHOW_DELAY = 15000;

    private static final AdsManager _instance = new AdsManager();
    private final ArrayList<NativeAdVO> _ads = new ArrayList<>();
    private final ArrayList<AdAdapterDelegate> _delegates = new ArrayList<>();
    /**
     * Starts at -1 so the first getNextAd returns index 0.
     */
    private int _currentAd = -1;

    public static AdsManager getInstance() {
        return _instance;
    }

    /**
     * Duplicates are rejected by an equals check, so each delegate is resumed or paused once per
     * call.
     */
    public void addDelegate(AdAdapterDelegate delegate) {
        if (!_delegates.contains(delegate)) {
            _delegates.add(delegate);
        }
    }

    public void addAd(NativeAdVO ad) {
        _ads.add(ad);
    }

    public synchronized NativeAdVO getNextAd() {
        if (_ads.size() == 0) return null;
        // Example with 3 ads: a cursor at 2 becomes (2 + 1) % 3 = 0, wrapping back to the first
        // ad.
        _currentAd = (_currentAd + 1) % _ads.size();
        return _ads.get(_currentAd);
    }

    public synchronized boolean isAnyAdExists() {
        return _ads.size() > 0;
    }

    public void adClick() {
        _currentAd = (_currentAd + 1) % _ads.size();
    }

    public void onResume() {
        for (AdAdapterDelegate delegate : _delegates) delegate.onResume();
    }

    public void onPause() {
        for (AdAdapterDelegate delegate : _delegates) delegate.onPause();
    }

}
