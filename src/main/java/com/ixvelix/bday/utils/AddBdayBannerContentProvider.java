/*
 * Supplies state for the add-birthday banner: a persisted background color and the index of the
 * next contact without birthday info. Both values live in PreferencesHelper, so they survive
 * restarts and are shared by every instance reading the same preferences.
 */
package com.ixvelix.bday.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.LongSparseArray;

import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.vos.BirthdayVO;

import java.util.Random;

public class AddBdayBannerContentProvider {

    private Context context;

    public AddBdayBannerContentProvider(Context context) {
        this.context = context;
    }

    /**
     * A stored 0 is treated as unset, so the first call picks and saves a random color.
     */
    public int getColor() {
        int color = PreferencesHelper.getAddBdayBannerColor(context);
        if (color == 0) {
            color = resetColor();
        }
        return color;
    }

    public int resetColor() {
        int[] colors = new int[]{
                Color.parseColor("#801C82"),
                Color.parseColor("#0AB77E"),
                Color.parseColor("#04ADC9"),
                Color.parseColor("#E35300"),
                Color.parseColor("#C40280")
        };
        // Picks one of the five colors uniformly and stores it, so later getColor calls return
        // that color until the next reset.
        int color = colors[(new Random()).nextInt(colors.length)];
        PreferencesHelper.setAddBdayBannerColor(context, color);
        return color;
    }

    /**
     * Advances the stored index cyclically, starting just after the last viewed one and skipping
     * contacts whose origin id text appears in the removed-contacts string. For example, with 3
     * contacts and a last index of 2 it tries 0, then 1, then 2.
     */
    public void resetUser() {
        LongSparseArray<BirthdayVO> contactsWoInfo = FriendsListManager.getInstance().getContactsWoInfo();
        String fromRemovedContacts = PreferencesHelper.getFromRemovedContacts(context);
        int lastViewedIndex = PreferencesHelper.getLastViewedIndex(context);
        int i = 0;
        while (i < contactsWoInfo.size()) {
            lastViewedIndex++;
            if (lastViewedIndex >= contactsWoInfo.size()) {
                lastViewedIndex = 0;
            }
            BirthdayVO vo = contactsWoInfo.get(contactsWoInfo.keyAt(lastViewedIndex));
            if (!fromRemovedContacts.contains(String.valueOf(vo.getOriginId()))) {
                break;
            }
            i++;
        }
        // i reaches the size when every contact is skipped or the list is empty; -1 then marks
        // that there is nothing to show.
        if (i >= contactsWoInfo.size()) {
            PreferencesHelper.setLastViewedIndex(context, -1);
        } else {
            PreferencesHelper.setLastViewedIndex(context, lastViewedIndex);
        }
    }
}
