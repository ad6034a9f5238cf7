/*
 * Shows birthdays for editing, each row with an icon, name, date and edit and remove buttons. The
 * adapter starts empty and is filled through swapArray, which replaces the whole content. Clicks
 * on a row's buttons are passed back to the owning ManageBirthdaysFragment together with that
 * row's BirthdayVO.
 */
package com.ixvelix.bday.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.fragments.ManageBirthdaysFragment;
import com.ixvelix.bday.utils.DateFormatterUtil;
import com.ixvelix.bday.vos.BirthdayVO;

import java.util.ArrayList;

public class EditFriendsAdapter extends ArrayAdapter<BirthdayVO> {
    /**
     * Receives onEditIconClick and onRemoveIconClick for each row.
     */
    public ManageBirthdaysFragment manageBirthdaysFragment;

    public EditFriendsAdapter(ManageBirthdaysFragment fragment, Context context, int resource) {
        super(context, resource);
        this.manageBirthdaysFragment = fragment;
    }

    private void initializeCommonFriendIcon(ViewHolder viewHolder, BirthdayVO model) {
        model.putIconInto(getContext(), viewHolder.imgIcon);
    }

    /**
     * Runs on every bind, so text, colors and button state are all reset for recycled rows.
     */
    private void setupViewInEditMode(ViewHolder viewHolder, BirthdayVO model) {
        initializeCommonFriendIcon(viewHolder, model);

        viewHolder.txtName.setTextColor(getContext().getResources().getColor(R.color.common_friend_item_text));

        // A month of -1 marks an entry without a birthday, which is shown as a prompt to add one.
        if (model.getMonth() != -1) {
            viewHolder.txtDate.setText(DateFormatterUtil.formatDate(model));
        } else {
            viewHolder.txtDate.setText(getContext().getString(R.string.tap_to_add_birthday));
        }
        viewHolder.txtDate.setTextColor(getContext().getResources().getColor(R.color.color_date_text));

        // entries from origin source 0 can't be edited
        if (model.getOriginSource() != 0) {
            viewHolder.imgEdit.setEnabled(true);
            viewHolder.imgEdit.setAlpha(1f);
        } else {
            // A disabled edit button is dimmed to 20% opacity; the other branch restores full
            // opacity because rows are recycled.
            viewHolder.imgEdit.setEnabled(false);
            viewHolder.imgEdit.setAlpha(0.20f);
        }
    }

    public class ViewHolder {
        public ImageView imgIcon;
        public ImageView imgEdit;
        public TextView txtName;
        public TextView txtDate;
        public ImageView imgRemove;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final BirthdayVO model = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_friend_edit_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
            viewHolder.imgEdit = (ImageView) convertView.findViewById(R.id.img_edit);
            viewHolder.imgRemove = (ImageView) convertView.findViewById(R.id.img_remove);
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
            viewHolder.txtDate = (TextView) convertView.findViewById(R.id.txt_date);
            // This date is set only at inflation and is overwritten by setupViewInEditMode on each
            // bind.
            viewHolder.txtDate.setText(DateFormatterUtil.formatDate(model));

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.txtName.setText(model.getName());
        setupViewInEditMode(viewHolder, model);

        // Listeners are replaced on every bind, so a recycled row acts on its current model, which
        // the final local captures.
        viewHolder.imgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageBirthdaysFragment.onEditIconClick(model);
            }
        });

        viewHolder.imgRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageBirthdaysFragment.onRemoveIconClick(model);
            }
        });

        return convertView;
    }

    /**
     * A null list leaves the current content unchanged; otherwise the old items are cleared before
     * the new ones are added.
     */
    public void swapArray(ArrayList<BirthdayVO> list) {
        if (list == null) {
          return;
        }

        clear();
        addAll(list);
        notifyDataSetChanged();
    }
}
