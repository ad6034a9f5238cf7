/*
 * Renders one holiday row. It translates the server's holiday name into a localized string,
 * formats the date, applies today styling when the holiday falls on today's day of the year, and
 * loads the holiday picture circle-cropped with the holiday's color. getView reloads the holidays
 * string array before resolving the name, so getItemName depends on getView having run first.
 */
package com.ixvelix.bday.adapters.delegates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.events.HolidaySelectEvent;
import com.ixvelix.bday.utils.CircleTransformation;
import com.ixvelix.bday.utils.DateFormatterUtil;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.HolidayVO;
import com.squareup.picasso.Picasso;

public class HolidayAdapterDelegate extends BaseAdapterDelegate {

    private HolidayVO _holiday;
    private boolean _isToday;
    private final int _density;
    /**
     * Server name ids from R.array.holidays, refreshed on each getView; entry i must correspond to
     * HOLIDAYS[i].
     */
    private String[] _holidays;

    /**
     * Localized display names, 33 entries, matched to _holidays by index; the array resource must
     * not be longer than this, or a match past the end throws.
     */
    private static final int HOLIDAYS[] = {
            R.string.new_years_day,
            R.string.martin_luther_king_day,
            R.string.groundhog_day,
            R.string.valentines_day,
            R.string.st_patricks_day,
            R.string.easter,
            R.string.cinco_de_mayo,
            R.string.mothers_day,
            R.string.memorial_day,
            R.string.flag_day_america,
            R.string.fathers_day,
            R.string.june_solstice,
            R.string.independence_day,
            R.string.labor_day,
            R.string.patriot_day,
            R.string.international_day_of_peace,
            R.string.beginning_of_autumn,
            R.string.world_smile_day,
            R.string.world_teachers_day,
            R.string.columbus_day,
            R.string.national_desert_day,
            R.string.halloween,
            R.string.us_election_day,
            R.string.national_men_make_dinner_day,
            R.string.us_marine_corps_day,
            R.string.veterans_day,
            R.string.diwali,
            R.string.world_hello_day,
            R.string.thanksgiving,
            R.string.christmas_eve,
            R.string.christmas,
            R.string.kwanzaa,
            R.string.new_years_eve
    };

    public HolidayAdapterDelegate(HolidayVO holiday, int density) {
        super();
        _density = density;
        this._holiday = holiday;
        this._isToday = holiday.dayOfTheYear == Utils.DAY_OF_YEAR;
        this._selectEvent = new HolidaySelectEvent(holiday);
    }

    /**
     * Linear search for the server id in _holidays. On a match at index i, the localized
     * HOLIDAYS[i] string is returned; for example, a match on the third entry yields the
     * groundhog_day string. Unknown ids are returned unchanged, so unmatched server holidays still
     * show their raw name.
     */
    private String getItemName(Context context, String serverNameId) {
        for (int i = 0; i < _holidays.length; i++) {
            if (_holidays[i].equals(serverNameId)) {
                return context.getString(HOLIDAYS[i]);
            }
        }
        return serverNameId;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public View getView(Context context, final int position, View convertView, ViewGroup parent) {
    	// Loaded before any name lookup, since getItemName reads _holidays, which stays null until
    	// this line first runs.
    	_holidays = context.getResources().getStringArray(R.array.holidays);
        ViewHolder holder;
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.layout_holiday_item, parent, false);
            holder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
            holder.txtDate = (TextView) convertView.findViewById(R.id.txt_date);
            holder.txtToday = (TextView) convertView.findViewById(R.id.txt_today);
            holder.layoutBg = convertView.findViewById(R.id.layout_bg);
            holder.imgThumbIcon = (ImageView) convertView.findViewById(R.id.img_thumb_icon);
            holder.holidayRipple = convertView.findViewById(R.id.holiday_ripple);

            convertView.setTag(holder);

            // Hardware rendering of the today label is turned off only for today's holiday on
            // DENSITY_TV, and only when the row is first inflated.
            if (_density == DisplayMetrics.DENSITY_TV && _isToday) {
                Utils.disableHardwareRendering(holder.txtToday);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Shows the placeholder right away so that a recycled row does not keep the previous
        // holiday's picture.
        holder.icon.setImageDrawable(getPlaceholderIcon(holder.icon));

        holder.txtName.setText(getItemName(context, _holiday.getName()));
        holder.txtDate.setText(DateFormatterUtil.formatDate(_holiday));

        // Today's row shows the today label and the ripple view, a fixed background color, and
        // white text and icon; the else branch restores each of these for reused rows.
        if (_isToday) {
            holder.txtToday.setVisibility(View.VISIBLE);
            holder.holidayRipple.setVisibility(View.VISIBLE);
            holder.layoutBg.setBackgroundColor(Color.parseColor("#0ab77e"));
            holder.txtDate.setTextColor(Color.WHITE);
            holder.txtName.setTextColor(Color.WHITE);
            holder.imgThumbIcon.setImageResource(R.drawable.ic_holiday_white);
        } else {
            // clear the today gui cuz of reuse
            holder.txtToday.setVisibility(View.GONE);
            holder.holidayRipple.setVisibility(View.GONE);
            holder.layoutBg.setBackgroundColor(0);
            holder.txtDate.setTextColor(context.getResources().getColor(R.color.common_friend_item_text));
            holder.txtName.setTextColor(context.getResources().getColor(R.color.common_friend_item_text));
            holder.imgThumbIcon.setImageResource(R.drawable.ic_holiday);
        }

        // The URL is the images server base plus "holidays/" plus the holiday's picture path, and
        // the circle transformation takes the holiday's color.
        Picasso.get().load(ServerCommunicator.IMAGES_SERVER_URL + "holidays/" + _holiday.getUserPicURL())
                .transform(new CircleTransformation(_holiday.getColor()))
                .placeholder(getPlaceholderIcon(holder.icon))
                .into(holder.icon);

        return convertView;
    }

    public static class ViewHolder {
        public ImageView icon;
        public TextView txtName;
        public TextView txtDate;
        public TextView txtToday;
        public View layoutBg;
        public View holidayRipple;
        public ImageView imgThumbIcon;

        private ViewHolder() {}
    }
}
