/*
 * Shows one card pack, chosen by the id in the intent, with a header image, a price, a card count
 * and a grid of its cards, and lets the user buy it. The pack is looked up in CategoriesManager in
 * onCreate and again on each buy click. Buying posts a BuyCardPackEvent and waits on listeners set
 * on the InAppPurchase singleton. That singleton is set up in onCreate, gets activity results in
 * onActivityResult and is disposed in onDestroy. The result is -1 once a purchase was confirmed
 * here and 0 otherwise.
 */
package com.ixvelix.bday.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.adapters.ChooseCardAdapter;
import com.ixvelix.bday.events.BuyCardPackEvent;
import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.utils.InAppPurchase;
import com.ixvelix.bday.vos.CardPackVO;
import com.gridViewWithHeaderAndFooter.GridViewWithHeaderAndFooter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BuyCardsPackActivity extends AppCompatActivity {
    public static final String CARD_PACK_ID = "CARD_PACK_ID";
    /**
     * Full-screen view shown while a purchase is pending; the confirm or fail listener hides it
     * again.
     */
    private View _blocker;
    /**
     * Set only by a confirmed purchase; it picks the result code on back and on the back button.
     */
    private boolean _wasBought;
    private ImageView titleImg;

    public BuyCardsPackActivity() {
        this._wasBought = false;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            window.setFlags(134217728, 134217728);
            window.setFlags(67108864, 67108864);
        }
        setContentView(R.layout.layout_buy_cards_pack);
        this.titleImg = (ImageView) findViewById(R.id.cardsPackImg);
        this._blocker = findViewById(R.id.blocker);
        // The header is sized before Picasso loads into it, so the image lands in a view already
        // fitted to the screen width.
        setupTopImage();
        initPurchases();
        // A missing extra gives -1, which is looked up like any other id.
        long id = getIntent().getLongExtra("CARD_PACK_ID", -1);
        final CardPackVO cardPackVO = (CardPackVO) CategoriesManager.getInstance().getPacks().get(id);
        ((ImageView) findViewById(R.id.cardsPackBackBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same result rule as onBackPressed: -1 after a confirmed purchase, 0 otherwise.
                BuyCardsPackActivity.this.setResult(BuyCardsPackActivity.this._wasBought ? -1 : 0);
                BuyCardsPackActivity.this.finish();
            }
        });
        Picasso.get().load(cardPackVO.getImageTop()).transform(new Transformation() {

            // Widens images narrower than the screen to the screen width, keeping the ratio of
            // width to (height − 70); wider images keep their size. Example: a 500x370 source on a
            // 1080 px screen gives a ratio of 500/300 ≈ 1.667 and a 1080x648 bitmap.
            public Bitmap transform(Bitmap source) {
                int targetWidth;
                double aspectRatio;
                int targetHeight;
                int sourceWidth = source.getWidth();
                int sourceHeight = source.getHeight();
                if (sourceWidth < BuyCardsPackActivity.this.getResources().getDisplayMetrics().widthPixels) {
                    targetWidth = BuyCardsPackActivity.this.getResources().getDisplayMetrics().widthPixels;
                    // 70 px of the source height are left out of the aspect ratio
                    sourceHeight -= 70;
                    aspectRatio = ((double) sourceWidth) / ((double) sourceHeight);
                    double d = (double) targetWidth;
                    Double.isNaN(d);
                    Double.isNaN(aspectRatio);
                    targetHeight = (int) (d / aspectRatio);
                    sourceWidth = targetWidth;
                } else {
                    targetHeight = sourceHeight;
                }
                Bitmap result = Bitmap.createScaledBitmap(
                        source, sourceWidth, targetHeight, true);
                // createScaledBitmap can return the source itself when nothing changes, so the
                // source is recycled only when a new bitmap replaced it.
                if (result != source) {
                    source.recycle();
                }
                return result;
            }

            // Picasso uses this key to tell transformed results apart in its cache, and every pack
            // shares the same value.
            public String key() {
                return "pack_img";
            }
        }).into(this.titleImg);
        TextView tvPrice = (TextView) findViewById(R.id.cardPackPrice);
        // Picks one of eight getters. VIP users get VIP prices, non-production builds show the
        // *Key values instead of the prices, and a pack on sale shows its sale variant. Example: a
        // VIP user on a production build with a pack on sale sees getVipSalePrice().
        String price = VipStatus.isVip2()
                ? AppSettings.IS_PRODUCTION
                ? cardPackVO.isOnSale() ? cardPackVO.getVipSalePrice() : cardPackVO.getVipFullPrice()
                : cardPackVO.isOnSale()
                ? cardPackVO.getVipSalePriceKey() : cardPackVO.getVipFullPriceKey()
                : AppSettings.IS_PRODUCTION ?
                cardPackVO.isOnSale() ? cardPackVO.getSalePrice() : cardPackVO.getFullPrice()
                : cardPackVO.isOnSale() ? cardPackVO.getSalePriceKey() : cardPackVO.getFullPriceKey();
        tvPrice.setText(price);
        TextView packQuantity = (TextView) findViewById(R.id.cardPackQuantity);
        // The count in the plural string includes templates, so 8 cards plus 2 templates shows 10.
        int quantity = cardPackVO.getCards().size();
        int templateNum = cardPackVO.getTemplates().size();
        if (templateNum > 0) {
            quantity += templateNum;
        }
        ArrayList<String> albumCards = new ArrayList<>();
        String quantityTitle = getResources().getQuantityString(R.plurals.cards_pack, quantity, quantity);
        packQuantity.setText(quantityTitle);
        GridViewWithHeaderAndFooter gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.cardPackGridView);
        // Tablets (R.bool.isTablet) get three columns and phones get two.
        int columnCount = 2;
        if (getResources().getBoolean(R.bool.isTablet)) {
            columnCount = 3;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View headerView = inflater.inflate(R.layout.layout_header, null);
        View footerView = inflater.inflate(R.layout.layout_footer, null);
        // A header and footer can only be added while the grid has no adapter or still has its
        // header adapter; otherwise both branches throw IllegalStateException. The header is added
        // by filling a FixedViewInfo and appending it to headerViewInfos directly.
        ListAdapter wrappedAdapter = gridView.getAdapter();
        if (wrappedAdapter == null || (wrappedAdapter instanceof GridViewWithHeaderAndFooter.HeaderViewGridAdapter)) {
            ViewGroup.LayoutParams lp = headerView.getLayoutParams();
            // The header sits in a full-width container so it spans every column. Its own layout
            // params, if it has any, are copied onto both the view and the container.
            GridViewWithHeaderAndFooter.FixedViewInfo info = new GridViewWithHeaderAndFooter.FixedViewInfo(null);
            FrameLayout fl = gridView.new FullWidthFixedViewsLayout(gridView.getContext());
            if (lp != null) {
                headerView.setLayoutParams(new FrameLayout.LayoutParams(lp.width, lp.height));
                fl.setLayoutParams(new AbsListView.LayoutParams(lp.width, lp.height));
            }
            fl.addView(headerView);
            info.view = headerView;
            info.viewContainer = fl;
            info.data = null;
            info.isSelectable = true;
            gridView.headerViewInfos.add(info);
            // An existing header adapter is told its data changed, so the new header gets laid
            // out.
            if (wrappedAdapter != null) {
                ((GridViewWithHeaderAndFooter.HeaderViewGridAdapter) wrappedAdapter).dataSetObservable.notifyChanged();
            }
            // The footer is added only on devices without a permanent menu key, using the same
            // steps as the header.
            if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
                ListAdapter gridAdapter = gridView.getAdapter();
                if (gridAdapter == null || (gridAdapter instanceof GridViewWithHeaderAndFooter.HeaderViewGridAdapter)) {
                    ViewGroup.LayoutParams footerLayoutParams = footerView.getLayoutParams();
                    GridViewWithHeaderAndFooter.FixedViewInfo footerInfo = new GridViewWithHeaderAndFooter.FixedViewInfo(null);
                    FrameLayout footerContainer = gridView.new FullWidthFixedViewsLayout(gridView.getContext());
                    if (footerLayoutParams != null) {
                        footerView.setLayoutParams(new FrameLayout.LayoutParams(footerLayoutParams.width, footerLayoutParams.height));
                        footerContainer.setLayoutParams(new AbsListView.LayoutParams(footerLayoutParams.width, footerLayoutParams.height));
                    }
                    footerContainer.addView(footerView);
                    footerInfo.view = footerView;
                    footerInfo.viewContainer = footerContainer;
                    footerInfo.data = null;
                    footerInfo.isSelectable = true;
                    gridView.footerViewInfos.add(footerInfo);
                    if (gridAdapter != null) {
                        ((GridViewWithHeaderAndFooter.HeaderViewGridAdapter) gridAdapter).dataSetObservable.notifyChanged();
                    }
                } else {
                    throw new IllegalStateException("Cannot add header view to grid -- setAdapter has already been called.");
                }
            }
            gridView.setNumColumns(columnCount);
            // Column width = (screen width − 2 × card_gap) / columns. For example, a 1080 px
            // screen with a 16 px gap and two columns gives (1080 − 32) / 2 = 524 px.
            gridView.setColumnWidth((int) ((((float) getResources().getDisplayMetrics().widthPixels) - (getResources().getDimension(R.dimen.card_gap) * 2.0f)) / ((float) columnCount)));
            gridView.setStretchMode(2);
            if (quantity > 0) {
                // albumCards is filled in the same order as the cards given to the adapter, so a
                // clicked position indexes the matching full image in AlbumActivity.
                List<ICard> cards = cardPackVO.getCardsWithTemplates();
                for (int i = 0; i < cards.size(); i++) {
                    albumCards.add(((ICard) cards.get(i)).getImageFull());
                }
                gridView.setAdapter(new ChooseCardAdapter(this, R.layout.layout_card_item, ChooseCardAdapter.createDelegateFromICard(cards), cards, true));
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @TargetApi(21)
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        ActivityOptions options;
                        // API 19 and lower get a scale-up animation from the item's position in
                        // the window. Newer versions run a shared-element transition under the
                        // name "albumImg".
                        if (Build.VERSION.SDK_INT <= 19) {
                            int[] location = new int[2];
                            itemView.getLocationInWindow(location);
                            options = ActivityOptions.makeScaleUpAnimation(itemView, location[0], location[1], itemView.getWidth(), itemView.getHeight());
                        } else {
                            itemView.setTransitionName("albumImg");
                            options = ActivityOptions.makeSceneTransitionAnimation(BuyCardsPackActivity.this, itemView, "albumImg");
                        }
                        Intent intent = new Intent(BuyCardsPackActivity.this, AlbumActivity.class);
                        intent.putStringArrayListExtra("ALBUM_IMAGES", albumCards);
                        intent.putExtra("IMG_NUMBER", position);
                        BuyCardsPackActivity.this.startActivity(intent, options.toBundle());
                    }
                });
            }
            // A pack that was already bought shows the purchased state instead of the buy button.
            if (cardPackVO.isPurchased()) {
                hidePurchaseControls(tvPrice);
            }
            return;
        }
        throw new IllegalStateException("Cannot add header view to grid -- setAdapter has already been called.");
    }

    /**
     * Hides the buy button, replaces the price with the purchased text and puts a white tick
     * drawable on its left. It is called on open for packs already owned and after a confirmed
     * purchase.
     */
    private void hidePurchaseControls(TextView tvPrice) {
        findViewById(R.id.cardsPackBuyBtn).setVisibility(8);
        tvPrice.setText(R.string.purchased);
        tvPrice.setCompoundDrawables(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_tick_white)), null, null, null);
    }

    /**
     * Sets up the InAppPurchase singleton with the app's tracker and wires the buy button. Each
     * click reads the pack id from the intent again, shows the blocker, posts a BuyCardPackEvent,
     * then sets the singleton's confirm and fail listeners.
     */
    private void initPurchases() {
        InAppPurchase.getInstance().setup(this, ((BdayApplication) getApplication()).getTracker());
        findViewById(R.id.cardsPackBuyBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                long packId = BuyCardsPackActivity.this.getIntent().getLongExtra("CARD_PACK_ID", -1);
                final CardPackVO cardPack = (CardPackVO) CategoriesManager.getInstance().getPacks().get(packId);
                // An unknown id does nothing: no blocker, no event and no listeners.
                if (cardPack != null) {
                    BuyCardsPackActivity.this._blocker.setVisibility(0);
                    EventBus.getDefault().post(new BuyCardPackEvent(cardPack));
                    final long confirmedPackId = packId;
                    InAppPurchase.getInstance().setConfirmPackListener(new ILoadListener() {
                        public void onLoadComplete(Object data) {
                            // Only non-null data counts as a confirmed purchase. It records the
                            // pack as bought in this activity's result, on the pack object and in
                            // the user's purchased packs, then updates the UI.
                            if (data != null) {
                                BuyCardsPackActivity.this._wasBought = true;
                                cardPack.setPurchased(true);
                                AppSettings.getInstance().getUser().addPurchasedPack(confirmedPackId);
                                // UI changes go through runOnUiThread, so they run on the main
                                // thread whatever thread calls the listener.
                                BuyCardsPackActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        TextView packQuantity = (TextView) BuyCardsPackActivity.this.findViewById(R.id.cardPackPrice);
                                        BuyCardsPackActivity.this.hidePurchaseControls(packQuantity);
                                        BuyCardsPackActivity.this._blocker.setVisibility(8);
                                    }
                                });
                            }
                        }
                    });
                    InAppPurchase.getInstance().setFailListener(new ILoadListener() {
                        public void onLoadComplete(Object data) {
                            // A failure only hides the blocker, and the pack stays unbought.
                            BuyCardsPackActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    BuyCardsPackActivity.this._blocker.setVisibility(8);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Sizes the header image to the screen width, with a height of width / packImgRatio; a 1080 px
     * wide screen gives 582 px.
     */
    private void setupTopImage() {
        int width = getResources().getDisplayMetrics().widthPixels;
        double imgWidth = (double) width;
        // width-to-height ratio of the pack header image
        double packImgRatio = 1.8556701030927836;
        Double.isNaN(imgWidth);
        int height = (int) (imgWidth / packImgRatio);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.titleImg.getLayoutParams();
        lp.width = width;
        lp.height = height;
        this.titleImg.setLayoutParams(lp);
    }

    /**
     * Starts the screen with request code 893, so the caller's onActivityResult can tell it apart
     * and read the -1 or 0 result.
     */
    public static void show(Activity activity, long packId) {
        Intent intent = new Intent(activity, BuyCardsPackActivity.class);
        intent.putExtra("CARD_PACK_ID", packId);
        activity.startActivityForResult(intent, 893);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // InAppPurchase sees the result first, and only results it reports as unhandled reach the
        // default handling.
        if (!InAppPurchase.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        // Back leaves with the same result as the on-screen back button.
        setResult(this._wasBought ? -1 : 0);
        finish();
    }

    public void onDestroy() {
        super.onDestroy();
        // Releases the InAppPurchase set up in initPurchases when the screen is destroyed.
        InAppPurchase.getInstance().dispose();
    }
}
