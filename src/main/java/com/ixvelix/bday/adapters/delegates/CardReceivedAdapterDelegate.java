/*
 * Shows a received card with its sender. The base getView draws the card preview, then the
 * sender's name is set and the sender's Facebook avatar is loaded with the current access token.
 */
package com.ixvelix.bday.adapters.delegates;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixvelix.bday.R;
import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.utils.FBAvatarLoader;
import com.ixvelix.bday.vos.ReceivedCardVO;
import com.facebook.AccessToken;

public class CardReceivedAdapterDelegate extends CardBaseAdapterDelegate {
    private ReceivedCardVO vo;

    public CardReceivedAdapterDelegate(ReceivedCardVO vo) {
        this.vo = vo;
    }

    @Override
    public ICard getCard() {
        return vo;
    }

    @Override
    public int getLayout() {
        return R.layout.layout_received_item;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public View getView(Context context, int position, View convertView, ViewGroup parent) {
        View view = super.getView(context, position, convertView, parent);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.senderName.setText(vo.getName());
        // The Facebook id is parsed as a long, so it must be numeric, and a current access token
        // must exist.
        FBAvatarLoader.loadFBAvatar(holder.senderImg, Long.parseLong(vo.getFbId()), AccessToken.getCurrentAccessToken().getToken());

        return view;
    }
}
