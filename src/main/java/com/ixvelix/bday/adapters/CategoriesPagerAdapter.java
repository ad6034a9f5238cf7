/*
 * Supplies a ViewPager with one card-list fragment per page, cycling through the given card
 * holders so the page count can exceed the number of holders. Page titles translate each holder's
 * name into a localized string by matching it against the categories and holidays resource arrays.
 * Each newly created fragment's "onCardSelected" event is re-fired through the adapter's own
 * Dispatcher. Instantiated fragments are kept as weak references by position, for lookup through
 * getRegisteredFragment.
 */
package com.ixvelix.bday.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixvelix.bday.R;
import com.ixvelix.bday.fragments.CardsFragment;
import com.ixvelix.bday.fragments.DispatcherFragment;
import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.interfaces.ICardsHolder;
import com.ixvelix.bday.interfaces.IDispatcher;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.utils.Dispatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EventObject;

public class CategoriesPagerAdapter extends FragmentPagerAdapter implements IDispatcher
{
    /**
     * Entry i holds the localized title for entry i of R.array.categories, so the two must stay in
     * the same order.
     */
    public final static int[] CATEGORIES = new int[]{R.string.for_everyone, R.string.for_him, R.string.for_her, R.string.romantic, R.string.funny, R.string.kids, R.string.belated, R.string.age_specific, R.string.uplifting, R.string.flowers,
                                                     R.string.popular, R.string.movies, R.string.my_premium_cards, R.string.new_cards, R.string.holiday_cards,
                                                     R.string.for_family, R.string.christmas, R.string.hanukkah, R.string.happy_holidays,
                                                     R.string.new_years, R.string.miss_you, R.string.friendship, R.string.birthdays, R.string.holidays,
                                                     R.string.seasons_greetings, R.string.annivarsary, R.string.thanks, R.string.get_well_soon,
                                                     R.string.congratulations, R.string.wedding, R.string.baby, R.string.thinking_of_you,
                                                     R.string.vip_cards, R.string.my_card_packs};

    /**
     * Entry i holds the localized title for entry i of R.array.holidays, in the same order as that
     * array.
     */
    private final static int[] HOLIDAYS = new int[]{R.string.new_years_day, R.string.martin_luther_king_day,
            R.string.groundhog_day, R.string.valentines_day, R.string.st_patricks_day, R.string.easter, R.string.cinco_de_mayo, R.string.mothers_day,
            R.string.memorial_day, R.string.flag_day_america, R.string.fathers_day, R.string.june_solstice, R.string.independence_day, R.string.labor_day,
            R.string.patriot_day, R.string.international_day_of_peace, R.string.beginning_of_autumn, R.string.world_smile_day, R.string.world_teachers_day,
            R.string.columbus_day, R.string.national_desert_day, R.string.halloween, R.string.us_election_day, R.string.national_men_make_dinner_day,
            R.string.us_marine_corps_day, R.string.veterans_day, R.string.diwali, R.string.world_hello_day,
            R.string.thanksgiving, R.string.christmas_eve, R.string.christmas, R.string.kwanzaa, R.string.new_years_eve};

    /**
     * Page count reported to the pager, separate from the number of holders; pages past the holder
     * count wrap around.
     */
    private int _maxItems;
    /**
     * Held weakly so the adapter does not keep the context alive; once it is collected, titles
     * fall back to the raw names.
     */
    private WeakReference<Context> _weakContext;
    /**
     * Weak references let fragments be collected once the FragmentManager drops them, even though
     * the adapter still maps their positions.
     */
    private SparseArray<WeakReference<Fragment>> _registeredFragments = new SparseArray<>();
    private ArrayList<ICardsHolder> _categoriesHolders;
    private IDispatcher _dispatcher = new Dispatcher();
    private String[] _holidays, _categories;

    public CategoriesPagerAdapter( Context context, FragmentManager fm, ArrayList<ICardsHolder> categories, int maxItems)
    {
        super(fm);
        _maxItems = maxItems;
        _categoriesHolders = categories;
        _weakContext = new WeakReference<>(context);
        // Both resource arrays are read once here, so the context must be non-null at construction
        // even though it is held weakly afterwards.
        _categories = context.getResources().getStringArray(R.array.categories);
        _holidays = context.getResources().getStringArray(R.array.holidays);
    }

    /**
     * Linear search, categories first and then holidays, and the first match wins; e.g. a name
     * equal to the second categories entry returns the string for CATEGORIES[1]. An unmatched
     * name, or a collected context, returns the name unchanged.
     */
    private String getItemName(String name){
        if(_weakContext != null && _weakContext.get() != null){
            for(int i = 0; i < _categories.length; i ++){
                if(_categories[i].equals(name)){
                    return _weakContext.get().getString(CATEGORIES[i]);
                }
            }
            for(int i = 0; i < _holidays.length; i ++){
                if(_holidays[i].equals(name)){
                    return _weakContext.get().getString(HOLIDAYS[i]);
                }
            }
        }
        return name;
    }

    @Override
    public synchronized void addEventListener(String eventName, ILoadListener listener) {
        _dispatcher.addEventListener(eventName, listener);
    }

    @Override
    public synchronized void addEventListener(String eventName, ISelectListener listener) {
        _dispatcher.addEventListener(eventName, listener);
    }

    @Override
    public synchronized void fireItemLoadEvent(String eventName, Object source) {
        _dispatcher.fireItemLoadEvent(eventName, source);
    }

    @Override
    public synchronized void fireItemSelectEvent(String eventName, Object source) {
        _dispatcher.fireItemSelectEvent(eventName, source);
    }

    @Override
    public int getCount()
    {
        return _maxItems;
    }

    @Override
    public Fragment getItem(int position)
    {
        // Cycles through the holders; e.g. with 4 holders, position 9 uses holder 9 % 4 = 1. The
        // holder list must not be empty, since the modulo divides by its size.
        int pos = position % (_categoriesHolders.size());
        ICardsHolder currentHolder = _categoriesHolders.get(pos);
        int cardsHolderId = currentHolder.getId();
        ArrayList<ICard> cardsList = currentHolder.getCardsWithTemplates();
        DispatcherFragment frag;

        // 1001 is the id of the VIP cards holder
        if(cardsHolderId == 1001)
            frag = CardsFragment.newVipInstance(cardsList);
        else
            frag = CardsFragment.newInstance(cardsList);

        // Attached only when getItem creates the fragment; FragmentPagerAdapter calls getItem only
        // for positions whose fragment it cannot find in the FragmentManager.
        frag.addEventListener("onCardSelected", new ISelectListener()
        {
            @Override
            public void handleItemSelectEvent(EventObject e)
            {
                // Re-fired under the same event name with the fragment's source object, so adapter
                // listeners receive the selected card directly.
                fireItemSelectEvent("onCardSelected", e.getSource());
            }
        });

        return frag;
    }

    @Override
    public CharSequence getPageTitle( int position )
    {
        // Uses the same modulo as getItem, so each title matches the fragment shown at that
        // position.
        int pos = position % (_categoriesHolders.size());
        return getItemName(_categoriesHolders.get(pos).getName());

    }

    /**
     * Returns null when the position was never instantiated or its fragment has been collected.
     */
    public Fragment getRegisteredFragment(int position)
    {
        WeakReference<Fragment> weakRefFrag = _registeredFragments.get(position);

        if(weakRefFrag != null && weakRefFrag.get() != null)
        {
            return weakRefFrag.get();
        }

        return null;
    }

    @Override
    public Object instantiateItem( ViewGroup container, int position )
    {
        // The superclass may return an existing fragment rather than a new one, so the map is
        // updated on every call and points to the fragment currently in use.
        Fragment instantiatedFrag = (Fragment)super.instantiateItem(container, position);

        _registeredFragments.put(position, new WeakReference<>(instantiatedFrag));

        return instantiatedFrag;
    }

    @Override
    public void removeAllListeners()
    {
        // Clears only the adapter's own listeners; the listeners attached to each fragment in
        // getItem stay registered on those fragments.
        _dispatcher.removeAllListeners();
    }

    @Override
    public synchronized void removeEventListener(String eventName, ILoadListener listener) {
        _dispatcher.removeEventListener(eventName, listener);
    }

    @Override
    public synchronized void removeEventListener(String eventName, ISelectListener listener) {
        _dispatcher.removeEventListener(eventName, listener);
    }
}
