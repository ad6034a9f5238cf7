/*
 * Loads a user's friends either from the social provider or from device contacts and splits them
 * into two groups. Entries with a birth month and a name containing a space go to the server for
 * synchronization, and the rest are offered for manual adding. The summary screen is then filled
 * from that split. onActivityCreated picks the source from the activity intent's "what_to_load"
 * extra; addFromFacebook and addFromContacts fetch asynchronously and pass the list to
 * initTextAndList, which starts the sync and posts initView to the UI thread. Loaded lists live in
 * static fields, so a later instance reuses them until clear() resets them.
 */
package com.ixvelix.bday.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.ixvelix.bday.managers.TypefaceManager;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.data.GetContactsAsyncTask;
import com.ixvelix.bday.interfaces.ILoadListener;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class ManageFriendsListFragment extends DispatcherFragment {

    /**
     * Whole list returned by the social provider, shared across fragment instances; null until the
     * first load completes or after clear().
     */
    private static ArrayList<BirthdayVO> _friends = null;
    /**
     * Holds only the entries left for manual adding (the return value of initTextAndList), not the
     * whole contacts list; null means contacts have not been loaded, which isAnimationNeeded
     * reports.
     */
    private static ArrayList<BirthdayVO> _contacts = null;
    public static final int LOAD_FACEBOOK = 0;
    public static final int LOAD_CONTACTS = 1;
    public static final String ON_LOAD_COMPLETE = "onLoadComplete";
    public static final String ADD_WITHOUT_BIRTHDAYS = "onAddWithoutBirthdays";
    public static final String EDIT_BIRTHDAYS = "onEditBirthdays";
    private Button _btnDone;
    private TextView _btnAddWithoutBirthdays;
    private TextView _btnEditBirthdays;
    private TextView _txtBlockA;
    private TextView _txtBlockB;
    private int _whatToLoad;
    /**
     * True from the moment initTextAndList starts a server sync until that sync's callback runs;
     * exposed through isAnyItemStartAdd.
     */
    private boolean _isAnyItemStartAdd = false;

    public static ManageFriendsListFragment newInstance(int whatToLoad) {
        ManageFriendsListFragment fragment = new ManageFriendsListFragment();

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        _txtBlockA = (TextView) view.findViewById(R.id.txt_block_a);
        _txtBlockB = (TextView) view.findViewById(R.id.txt_block_b);
        _btnAddWithoutBirthdays = (TextView) view.findViewById(R.id.btn_add_without_birthdays);
        _btnEditBirthdays = (TextView) view.findViewById(R.id.btn_edit_birthdays);
        _btnDone = (Button) view.findViewById(R.id.btn_done);
        _btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        _btnEditBirthdays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireItemSelectEvent(EDIT_BIRTHDAYS, "");
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Defaults to LOAD_FACEBOOK when the extra is absent; any value other than 0 or 1 matches
        // neither branch, so the text and list stay untouched.
        _whatToLoad = getActivity().getIntent().getIntExtra("what_to_load", LOAD_FACEBOOK);
        if (_whatToLoad == LOAD_FACEBOOK) {
            _btnAddWithoutBirthdays.setText(R.string.add_facebook_friends_w_o_birthdays);
            // Cached path: re-splits the stored list by month alone, with no date parsing or name
            // check, starts no server sync and fires no ON_LOAD_COMPLETE.
            if (_friends != null) {
                ArrayList<BirthdayVO> itemsForSynchronize = new ArrayList<BirthdayVO>();
                ArrayList<BirthdayVO> itemsForDisplay = new ArrayList<BirthdayVO>();
                for (BirthdayVO vo : _friends) {
                    if (vo.getMonth() == -1) {
                        itemsForDisplay.add(vo);
                    } else {
                        itemsForSynchronize.add(vo);
                    }
                }
                initView(itemsForSynchronize, itemsForDisplay);
            } else {
                addFromFacebook();
            }
        } else if (_whatToLoad == LOAD_CONTACTS) {
            _btnAddWithoutBirthdays.setText(R.string.add_contacts_friends_w_o_birthdays);
            addFromContacts();
        }
    }

    /**
     * Resets both static caches so the next instance fetches again; views and _isAnyItemStartAdd
     * are left as they are.
     */
    public void clear() {
        _friends = null;
        _contacts = null;
    }

    public boolean isAnyItemStartAdd() {
        return _isAnyItemStartAdd;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_fragment_manage_adding_list;
    }

    /**
     * Obtain from facebook extra friends (without birthdays at that states), save to array memory array list.
     */
    private void addFromFacebook() {
        // Stores the full provider list in _friends, not the display subset, and hides the
        // add-without-birthdays button when the provider returned an empty list.
        final ILoadListener listener = new ILoadListener() {
            @Override
            public void onLoadComplete(Object obj) {
                ArrayList<BirthdayVO> list = (ArrayList<BirthdayVO>) obj;
                initTextAndList(list);
                _friends = list;
                if (_friends.size() == 0) {
                    _btnAddWithoutBirthdays.setVisibility(View.GONE);
                }

                fireItemLoadEvent(ON_LOAD_COMPLETE, "");
            }
        };
        FacebookProvider facebook = new FacebookProvider();
        // A provider that is not pre-initialized is initialized with the activity and asked
        // directly; otherwise the request goes to the provider already held by AppSettings.
        if (!facebook.isPreInitialized()) {
            facebook.initialize(getActivity());
            facebook.requestForExtraFriends(listener);
        } else {
            AppSettings.getInstance().getSocialProvider().requestForExtraFriends(listener);
        }
    }

    /**
     * Search for electively friends in list for sending them information about their birthdays.
     * @return only friends that can be added later
     */
    private ArrayList<BirthdayVO> initTextAndList(ArrayList<BirthdayVO> list) {
        final ArrayList<BirthdayVO> itemsForSynchronize = new ArrayList<BirthdayVO>();
        final ArrayList<BirthdayVO> itemsForDisplay = new ArrayList<BirthdayVO>();
        for (BirthdayVO vo : list) {
            // An entry with a raw date string and no month gets one parse attempt first, so a
            // parsable date can move it into the sync group.
            if (vo.getUnparseableDate() != null && vo.getMonth() == -1) vo.parseDate();
            // Example: month -1, or a one-word name such as "Anna", goes to display; month 4 with
            // name "Anna Lee" goes to sync.
            if (vo.getMonth() == -1 || vo.getName().indexOf(" ") == -1) {
                itemsForDisplay.add(vo);
            } else {
                itemsForSynchronize.add(vo);
            }
        }
        // The server request is sent only when at least one entry qualifies; the sync then has
        // the friends list reloaded (DataInvalidatedEvent).
        if (itemsForSynchronize.size() > 0) {
            _isAnyItemStartAdd = true;
            // Only this callback clears the flag, so isAnyItemStartAdd stays true while the
            // request is in flight.
            ServerCommunicator.friendsListSynchronization(getActivity(), itemsForSynchronize, new ILoadListener() {
                @Override
                public void onLoadComplete(Object obj) {
                    _isAnyItemStartAdd = false;
                }
            });
        }
        // Load callbacks call this method, so the view update is posted to the UI thread, while
        // the display list is returned at once, before initView has run.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initView(itemsForSynchronize, itemsForDisplay);
            }
        });
        return itemsForDisplay;
    }

    private void addFromContacts() {
        if (_contacts == null) {
            GetContactsAsyncTask task = new GetContactsAsyncTask(getActivity(), false);
            task.addEventListener(ON_LOAD_COMPLETE, new ILoadListener() {
                @Override
                public void onLoadComplete(Object obj) {
                    CustomEvent evt = (CustomEvent) obj;
                    ArrayList<BirthdayVO> contacts = (ArrayList<BirthdayVO>) evt.getSource();
                    // Caches only the display subset, so a later cached call re-splits just those
                    // entries and finds nothing new to sync.
                    _contacts = initTextAndList(contacts);
                    if (_contacts.size() == 0) {
                        _btnAddWithoutBirthdays.setVisibility(View.GONE);
                    }

                    fireItemLoadEvent(ON_LOAD_COMPLETE, "");
                }
            });
            task.execute();
        } else {
            // Return value is ignored here, and ON_LOAD_COMPLETE fires synchronously, before the
            // posted initView runs.
            initTextAndList(_contacts);

            fireItemLoadEvent(ON_LOAD_COMPLETE, "");
        }
    }

    private void initView(final ArrayList<BirthdayVO> itemsForSynchronize, final ArrayList<BirthdayVO> itemsForDisplay) {
        int size = itemsForSynchronize.size();
        // Wording is chosen by count: 0, 1, 2 to 4, then 5 or more; size 3 uses the "some" string
        // and size 7 the "1s" string, each formatted with the count.
        if (size == 0) {
            _txtBlockA.setText((_whatToLoad == LOAD_FACEBOOK) ?
                    R.string.there_are_no_new_birthdays_from_facebook_that_can_be_added_ :
                    R.string.there_are_no_new_birthdays_from_contacts_that_can_be_added_);
        } else if (size == 1) {
            _txtBlockA.setText((_whatToLoad == LOAD_FACEBOOK) ?
                    R.string.added_one_birthday_from_facebook_ :
                    R.string.added_one_birthday_from_contacts_);
        } else if (size > 1 && size < 5) {
            _txtBlockA.setText(this.getString(
                    (_whatToLoad == LOAD_FACEBOOK) ?
                            R.string.added_some_birthdays_from_facebook_ :
                            R.string.added_some_birthdays_from_contacts_,
                    size)
            );
        } else {
            _txtBlockA.setText(this.getString(
                    (_whatToLoad == LOAD_FACEBOOK) ?
                            R.string.added_1s_birthdays_from_facebook :
                            R.string.added_1s_birthdays_from_contacts,
                    size)
            );
        }

        // The text of block A, not each view's own text, is passed to TypefaceManager for all five
        // views.
        String txt = _txtBlockA.getText().toString();
        TypefaceManager.setupTypeface(_txtBlockA, 0, txt);
        TypefaceManager.setupTypeface(_btnAddWithoutBirthdays, 0, txt);
        TypefaceManager.setupTypeface(_btnEditBirthdays, 0, txt);
        TypefaceManager.setupTypeface(_txtBlockB, 0, txt);
        TypefaceManager.setupTypeface(_btnDone, 0, txt);

        // The listener is replaced on each initView call, so a tap always sends the display list
        // from the latest split.
        _btnAddWithoutBirthdays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireItemSelectEvent(ADD_WITHOUT_BIRTHDAYS, itemsForDisplay);
            }
        });
        // Nothing in this class makes block B visible again once it is hidden.
        if (itemsForDisplay.size() == 0) {
            _txtBlockB.setVisibility(View.GONE);
        }
    }

    /**
     * True until contacts are cached; a cached provider list does not affect the result.
     */
    public boolean isAnimationNeeded() {
        return _contacts == null;
    }

}
