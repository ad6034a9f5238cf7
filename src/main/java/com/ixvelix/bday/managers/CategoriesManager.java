/*
 * Keeps the app's card catalog in memory as one shared instance: categories, holidays keyed by id,
 * cards keyed by id, super categories, templates, card packs, sent and received cards, and three
 * lists of shop items. Loading code fills it through the add methods and then calls
 * applyCardsToHolidays, which looks up each holiday's card ids in the card map, so cards must be
 * added first. Lookups scan the lists one by one by id, name or card id. Removing the category
 * with id 1001 sets it aside so card lookups can still find it, and several getters hand out the
 * live collections rather than copies.
 */
package com.ixvelix.bday.managers;

import android.util.LongSparseArray;
import android.util.SparseArray;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.interfaces.ICardsHolder;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.AmazonItemVO;
import com.ixvelix.bday.vos.CardPackVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.CategoryVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.ixvelix.bday.vos.ReceivedCardVO;
import com.ixvelix.bday.vos.SendReceivedCardVO;
import com.ixvelix.bday.vos.SuperCategoryVO;
import com.ixvelix.bday.vos.TemplateVO;
import com.ixvelix.bday.vos.TrendingVO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CategoriesManager
{
	/**
	 * Keyed by holiday id. SparseArray keeps its keys sorted, so valueAt walks the holidays in
	 * ascending id order, and getNextHoliday relies on that.
	 */
	private final SparseArray<HolidayVO> _holidays = new SparseArray<HolidayVO>();
	private final ArrayList<CategoryVO> _categories = new ArrayList<CategoryVO>();
	/**
	 * Filled by addCard and read by applyCardsToHolidays and getCardById. A later addCard with the
	 * same id replaces the earlier card.
	 */
	private final Map<Long, CardVO> _cards = new HashMap<Long, CardVO>();
	/**
	 * Newest first, because addSentCard inserts at index 0. setSentCards swaps in the caller's
	 * list itself.
	 */
	private List<SendReceivedCardVO> _sentCards = new ArrayList<SendReceivedCardVO>();
	private List<SuperCategoryVO> _superCategories = new ArrayList<SuperCategoryVO>();
	private List<TemplateVO> _templates = new ArrayList<TemplateVO>();
	/**
	 * Stays null until setTrandings is called, and getTrending checks for that.
	 */
	private ArrayList<TrendingVO> _trendings;
	private ArrayList<ReceivedCardVO> _receivedCards = new ArrayList<ReceivedCardVO>();
	private LongSparseArray<CardPackVO> _cardPacks = new LongSparseArray<CardPackVO>();
	private ArrayList<AmazonItemVO> _amazonItemsFlowers = new ArrayList<AmazonItemVO>();
	private ArrayList<AmazonItemVO> _amazonItemsChocolate = new ArrayList<AmazonItemVO>();
	private ArrayList<AmazonItemVO> _amazonItemsGiftCards = new ArrayList<AmazonItemVO>();

	private static CategoriesManager _instance;

	/**
	 * One Calendar reused by getTimeWhenCardSent. Only day, month and year are set there, so the
	 * time of day carries over from when it was created or last used.
	 */
	private Calendar calendar = Calendar.getInstance();
	
	/**
	 * Holds the category taken out by removeVipCategory, so getCategoryByCardId can still map its
	 * cards. It is null until then.
	 */
	private CategoryVO _removedVipCategory = null;

	private CategoriesManager()
	{
	}

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static CategoriesManager getInstance()
	{
		if (_instance == null)
		{
			_instance = new CategoriesManager();
		}

		return _instance;
	}

	public void addAmazonChocolateItem(AmazonItemVO item)
	{
		_amazonItemsChocolate.add(item);
	}

	public void addAmazonFlowersItem(AmazonItemVO item)
	{
		_amazonItemsFlowers.add(item);
	}

	public void addAmazonGiftCardItem(AmazonItemVO item)
	{
		_amazonItemsGiftCards.add(item);
	}

	public void addCard(long id, CardVO card)
	{
		_cards.put(id, card);
	}

	public void addCardPack(CardPackVO pack)
	{
		_cardPacks.put(pack.getId(), pack);
	}

	public void addCategory(CategoryVO category)
	{
		_categories.add(category);
	}

	public void addCategory(HolidayVO category)
	{
		// append is SparseArray's fast path for a key larger than every key present. For any other
		// key it behaves like put, so an existing id is replaced.
		_holidays.append(category.getId(), category);
	}

	public void addReceivedCard(ReceivedCardVO card)
	{
		_receivedCards.add(card);
	}

	public void addSentCard(SendReceivedCardVO card)
	{
		// Inserting at the front keeps the newest sent card first, so getTimeWhenCardSent finds
		// the latest entry for a user.
		_sentCards.add(0, card);
	}

	public void addSuperCategory(SuperCategoryVO superCategory)
	{
		_superCategories.add(superCategory);
	}

	public void addTemplate(TemplateVO template)
	{
		_templates.add(template);
	}

	public void addToStartCategory(CategoryVO item)
	{
		_categories.add(0, item);
	}

	/**
	 * Links each holiday to its cards by looking up its card ids in the card map, so it must run
	 * after all addCard calls. An id missing from the map yields null, which is passed to addCard
	 * as it is, and holidays with no id array are skipped.
	 */
	public void applyCardsToHolidays()
	{
		int count = _holidays.size();

		for (int i = 0; i < count; i++)
		{
			HolidayVO holiday = _holidays.valueAt(i);
			Long[] cardsIds = holiday.getCardsIds();

			if (cardsIds != null)
			{
				for (int j = 0; j < cardsIds.length; j++)
				{
					holiday.addCard(_cards.get(cardsIds[j]));
				}
			}
		}
	}

	public void clearCards()
	{
		_cards.clear();
	}

	public void clearCategories()
	{
		_categories.clear();
	}

	public void clearReceivedCards()
	{
		if (_receivedCards.size() > 0)
		{
			_receivedCards.clear();
		}
	}

	public void clearSuperCategories()
	{
		_superCategories.clear();
	}

	public int findCategoryByName(String categoryName)
	{
		// Scans from the end, so when names repeat the last-added category wins. Returns -1 when
		// nothing matches.
		for (int i = _categories.size() - 1; i >= 0; i--)
		{
			if (_categories.get(i).getName().equals(categoryName))
				return _categories.get(i).getId();
		}
		return -1;
	}

	public HolidayVO findHolidayByName(String name)
	{
		for (int i = _holidays.size() - 1; i >= 0; i--)
		{
			HolidayVO hvo = _holidays.valueAt(i);

			if (hvo.getName().equals(name))
				return hvo;
		}

		return null;
	}

	public ArrayList<AmazonItemVO> getAmazonItems()
	{
		ArrayList<AmazonItemVO> result = new ArrayList<AmazonItemVO>();

		try
		{
			// Picks one random item from each list: floor(random * size) gives an index from 0 to
			// size - 1, so random 0.74 with 4 items gives index 2. The flowers list has no size
			// check, so when it is empty the get throws, the empty catch swallows the exception,
			// and an empty result is returned.
			result.add(_amazonItemsFlowers.get((int) Math.floor(Math.random() * _amazonItemsFlowers.size())));

			if (_amazonItemsChocolate.size() > 0)
			{
				result.add(_amazonItemsChocolate.get((int) Math.floor(Math.random()
						* _amazonItemsChocolate.size())));
			}

			if (_amazonItemsGiftCards.size() > 0)
			{
				result.add(_amazonItemsGiftCards.get((int) Math.floor(Math.random()
						* _amazonItemsGiftCards.size())));
			}
		}
		catch (Exception ex)
		{
		}

		return result;
	}

	public CardVO getCardById(long cardId)
	{
		if (_cards.get(cardId) != null)
			return _cards.get(cardId);

		return null;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<CategoryVO> getCategoriesCopy()
	{
		// ArrayList.clone is shallow: the list is new but holds the same CategoryVO objects.
		return (ArrayList<CategoryVO>) _categories.clone();
	}

	/**
	 * Similar to getCategoriesCopy but filters out subcategories
	 * and leaves out the VIP category when the VIP in-app purchase is not enabled.
	 */
	public ArrayList<CategoryVO> getCategoriesWithPacksWithoutSubcategories()
	{
		ArrayList<CategoryVO> result = new ArrayList<CategoryVO>();

		for (CategoryVO vo : _categories)
		{
			if (vo.isSubCategory() == false)
			{
				// Leaves out only id 1001, and only while the setting returns 0; any other value
				// keeps it.
				if (vo.getId() != 1001 || AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled() != 0)
				{
					result.add(vo);
				}
			}
		}

		return result;
	}

	/**
	 * Returns the id of the first category, in list order, that holds the card. Returns -1 when
	 * the list is empty or no category holds the card.
	 */
	public int getCategoryByCardId(long cardId)
	{
		if (_categories.size() == 0)
		{
			return -1;
		}

		int categoryId = -1;
		int startFrom = 0;

		// When the first category's name contains "favourite" in any case, that category is
		// skipped, so a card is resolved to another category that holds it rather than to the
		// first one.
		if (_categories.get(0).getName().toLowerCase().contains("favourite"))
		{
			startFrom = 1;
		}

		for (int i = startFrom; i < _categories.size(); i++)
		{
			CategoryVO category = _categories.get(i);
			Iterator<CardVO> cards = category.getCards().iterator();

			while (cards.hasNext())
			{
				CardVO card = cards.next();

				if (card.getId() == cardId)
				{
					categoryId = category.getId();
					return categoryId;
				}
			}
		}

		// The category removed by removeVipCategory is still searched, so its cards keep their
		// category id after it leaves the list.
		if (_removedVipCategory != null)
		{
			Iterator<CardVO> cards = _removedVipCategory.getCards().iterator();

			while (cards.hasNext())
			{
				CardVO card = cards.next();

				if (card.getId() == cardId)
				{
					categoryId = _removedVipCategory.getId();
					return categoryId;
				}
			}
		}

		return -1;
	}

	public ICardsHolder getCategoryById(int categoryId)
	{
		CategoryVO result = null;

		// There is no break here, so with duplicate ids the last match is returned. When no
		// category matches, the holiday with that id is tried instead, and the SparseArray gives
		// null if there is none.
		for (int i = 0; i < _categories.size(); i++)
		{
			if (_categories.get(i).getId() == categoryId)
			{
				result = _categories.get(i);
			}
		}

		if (result != null)
		{
			return result;
		}

		return _holidays.get(categoryId);
	}

	public int getCategoryIndex(int catId)
	{
		for (int i = _categories.size() - 1; i >= 0; i--)
		{
			if (_categories.get(i).getId() == catId)
				return i;
		}

		return -1;
	}

	public int getDefaultCategory()
	{
		CategoryVO res = null;

		// Searches from the end for a category flagged as default. When none is flagged it falls
		// back to the first category, so the list must not be empty in that case.
		for (int i = _categories.size() - 1; i >= 0; i--)
		{
			if (_categories.get(i).isDefault())
			{
				res = _categories.get(i);
				break;
			}
		}

		if (res == null)
		{
			res = _categories.get(0);
		}

		return res.getId();
	}

	public ICardsHolder getFirstCategory()
	{
		// Returns the element at index 1, the second in the list, so at least two categories must
		// be present.
		return _categories.get(1);
	}

	public HolidayVO getHolidayByCard(long cardId)
	{
		for (int i = 0; i < _holidays.size(); i++)
		{
			HolidayVO hv = _holidays.valueAt(i);

			if (hv.isCardBelongsToHoliday(cardId))
				return hv;
		}

		return null;
	}

	public ICardsHolder getHolidayById(int holidayId)
	{
		return _holidays.get(holidayId);
	}

	public ArrayList<HolidayVO> getHolidaysCopy()
	{
		ArrayList<HolidayVO> res = new ArrayList<HolidayVO>(_holidays.size());

		for (int i = 0; i < _holidays.size(); i++)
		{
			res.add(_holidays.valueAt(i));
		}

		return res;
	}

	public CardPackVO getNewPromotedPack()
	{
		int len = _cardPacks.size();

		for (int i = 0; i < len; i++)
		{
			CardPackVO pack = _cardPacks.valueAt(i);

			// Returns the first pack, in ascending id order, that is neither purchased nor on
			// sale. getSalePack is the counterpart for packs that are on sale.
			if (!pack.isPurchased() && !pack.isOnSale())
				return pack;
		}

		return null;
	}

	/**
	 * Returns the first holiday, in ascending id order, whose day of year is later than
	 * Utils.DAY_OF_YEAR, and wraps to the lowest-id holiday when none is later. With today at day
	 * 300 and holidays at days 45 and 359, the one at 359 is returned.
	 */
	public HolidayVO getNextHoliday()
	{
		for (int i = 0; i < _holidays.size(); i++)
		{
			if (_holidays.valueAt(i).dayOfTheYear > Utils.DAY_OF_YEAR)
				return _holidays.valueAt(i);
		}

		return _holidays.valueAt(0);
	}

	public ArrayList<CardPackVO> getNotPurchasedPacksList()
	{
		ArrayList<CardPackVO> res = new ArrayList<CardPackVO>();

		if (!AppSettings.getInstance().getSettings().isCardPacksPurchaseEnabled())
			return res;

		int len = _cardPacks.size();
		Date currDate = new Date();

		for (int i = 0; i < len; i++)
		{
			CardPackVO pack = _cardPacks.valueAt(i);

			// Starts as true, so a pack whose activation date fails to parse counts as not yet
			// active and is left out.
			boolean isActivationDateAfterCurrentDate = true;
			try
			{
				Date packDate;
				// The activation date is parsed as local midnight of that day. A pack dated today
				// has already passed that moment, so it is included.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				packDate = format.parse(pack.getActivationDate());
				isActivationDateAfterCurrentDate = packDate.after(currDate);
			}
			catch (ParseException e)
			{
				Logger.log("Parse pack activation date", e);
			}
			
			// A pack is listed only if the user record has not bought it, its activation moment
			// has passed, and the pack itself is not flagged as purchased.
			if (!AppSettings.getInstance().getUser().isPackPurchased(pack.getId()) && !isActivationDateAfterCurrentDate
					&& !pack.isPurchased())
			{
				res.add(pack);
			}
		}

		Collections.sort(res, new Comparator<CardPackVO>()
		{
			@Override
			public int compare(CardPackVO arg0, CardPackVO arg1)
			{
				if (arg0.isOnSale())
					return 0;
				else
					return -1;
			}
		});

		return res;
	}

	public LongSparseArray<CardPackVO> getPacks()
	{
		// Returns the live map, so changes the caller makes show up here.
		return _cardPacks;
	}

	public ArrayList<CardPackVO> getPurchasedPacksList()
	{
		ArrayList<CardPackVO> res = new ArrayList<CardPackVO>();

		for (int i = 0; i < _cardPacks.size(); i++)
		{
			if (_cardPacks.valueAt(i).isPurchased())
			{
				res.add(_cardPacks.valueAt(i));
			}
		}

		return res;
	}

	public ArrayList<ReceivedCardVO> getReceivedCards()
	{
		return _receivedCards;
	}

	public CardPackVO getSalePack()
	{
		int len = _cardPacks.size();

		for (int i = 0; i < len; i++)
		{
			CardPackVO pack = _cardPacks.valueAt(i);

			if (!pack.isPurchased() && pack.isOnSale())
				return pack;
		}

		return null;
	}

	public List<SendReceivedCardVO> getSentCards()
	{
		return _sentCards;
	}

	/**
	 * With no arguments Java passes an empty array, not null, so every super category is copied;
	 * only an explicit null returns the live list. The copy is built from the end, so it comes out
	 * reversed: A, B, C with B excluded gives C, A.
	 */
	public List<SuperCategoryVO> getSuperCategoriesExcept(String... stringIds)
	{
		if (stringIds != null)
		{
			ArrayList<SuperCategoryVO> copy = new ArrayList<SuperCategoryVO>();

			for (int i = _superCategories.size() - 1; i >= 0; i--)
			{
				boolean add = true;

				for (String id : stringIds)
				{
					if (id.equals(_superCategories.get(i).getStringId()))
					{
						add = false;
						break;
					}
				}

				if (add)
				{
					copy.add(_superCategories.get(i));
				}
			}

			return copy;
		}
		else
		{
			return _superCategories;
		}
	}

	/**
	 * Returns the first super category, in list order, whose cards include the id, or null if none
	 * does.
	 */
	public SuperCategoryVO getSuperCategoryByCardId(long cardId)
	{
		for (int i = 0, count = _superCategories.size(); i < count; i++)
		{
			SuperCategoryVO item = _superCategories.get(i);
			ArrayList<CardVO> cards = item.getCards();

			for (int j = 0, cCards = cards.size(); j < cCards; j++)
			{
				if (cards.get(j).getId() == cardId)
					return item;
			}
		}

		return null;
	}

	public SuperCategoryVO getSuperCategoryById(String superCategoryId)
	{
		for (int i = _superCategories.size() - 1; i >= 0; i--)
		{
			if (_superCategories.get(i).getStringId().equals(superCategoryId))
				return _superCategories.get(i);
		}

		return null;
	}

	public TemplateVO getTemplateById(long id)
	{
		for (TemplateVO vo : _templates)
		{
			if (vo.getId() == id)
				return vo;
		}

		return null;
	}

	/**
	 * Returns the send time, in epoch milliseconds, of the first entry for the user id, which is
	 * the newest one given how addSentCard orders the list. Returns 0 when the user has no entry.
	 */
	public long getTimeWhenCardSent(String uid)
	{
		long res = 0;
		for (SendReceivedCardVO item : _sentCards)
		{
			if (item.getUserUid().equals(uid))
			{
				calendar.set(Calendar.DAY_OF_MONTH, item.getDay());
				// Stored months are 1-based while Calendar.MONTH is 0-based, so a stored 3 becomes
				// 2, which is March.
				calendar.set(Calendar.MONTH, item.getMonth() - 1);
				calendar.set(Calendar.YEAR, item.getYear());

				res = calendar.getTimeInMillis();
				break;
			}
		}

		return res;
	}

	public TrendingVO getTrending()
	{
		if (_trendings != null && _trendings.size() > 0)
		{
			return _trendings.get(0);
		}

		return null;
	}

	public boolean isAnyCardExists()
	{
		return _cards.size() > 0;
	}

	public boolean isAnyCategoryExists()
	{
		return _categories.size() > 0;
	}

	public boolean isAnySuperCategoryExists()
	{
		return _superCategories.size() > 0;
	}

	/**
	 * True when any holiday claims the card id; getHolidayByCard returns that holiday itself.
	 */
	public boolean isCardBelongsToHolidays(long id)
	{
		for (int i = 0; i < _holidays.size(); i++)
		{
			if (_holidays.valueAt(i).isCardBelongsToHoliday(id))
				return true;
		}

		return false;
	}

	/**
	 * Compares the card id against every template's card id, and gives false when there are no
	 * templates.
	 */
	public boolean isCardTemplate(ICard card)
	{
		for (TemplateVO template : _templates)
		{
			if (template.getCardId() == card.getId())
				return true;
		}

		return false;
	}

	public void removeVipCategory()
	{
		// Only the first match from the end is removed. Calling this again once it is gone leaves
		// _removedVipCategory unchanged.
		int size = _categories.size() - 1;
		for (int i = size; i >= 0; i--)
		{
			if (_categories.get(i).getId() == 1001)
			{
				_removedVipCategory = _categories.remove(i);
				break;
			}
		}
	}

	public void setSentCards(List<SendReceivedCardVO> sentCards)
	{
		_sentCards = sentCards;
	}

	public void setTrandings(ArrayList<TrendingVO> list)
	{
		_trendings = list;
	}

	/**
	 * Clears the default flag on every category and sets it only on id 1001, so getDefaultCategory
	 * then returns 1001 as long as that category is still in the list.
	 */
	public void vipWasBought()
	{
		for (int i = _categories.size() - 1; i >= 0; i--)
		{
			_categories.get(i).setDefault(false);

			if (_categories.get(i).getId() == 1001)
			{
				_categories.get(i).setDefault(true);
			}
		}
	}
}
