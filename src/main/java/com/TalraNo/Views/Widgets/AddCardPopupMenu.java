/*
 * Drop-down popup under an anchor view with two entries. One inserts a new empty Card row in the
 * database and opens the front-photo screen with its id, and the other opens the screen for
 * getting a card from a POS. Both start their activity first and then queue the dismiss on the
 * main thread. Callers show it with showAsDropDown and query or close it with isShowing, isHidden
 * and hide.
 */
package com.TalraNo.Views.Widgets;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.TalraNo.Common.Fonts;
import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.Utils;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.R;
import com.TalraNo.Views.AddCardScreen.NewPhoto.TakeCardFrontPhoto;
import com.TalraNo.Views.BaseActivity;
import com.TalraNo.Views.GetCardFromPosScreen.GetCardFromPosActivity;

import java.sql.SQLException;

import static com.TalraNo.Common.LogUtils.LOGD;

public class AddCardPopupMenu {
    private static final String TAG = LogUtils.makeLogTag(AddCardPopupMenu.class);

    // Обеспечивает выполнение любых действий по закрытию попапа в главном потоке из других потоков
    private Handler handler = new Handler(Looper.getMainLooper());

    private View anchor;

    private BaseActivity activity;
    private PopupWindow popupWindow;

    /**
     * Builds the whole popup once. showAsDropDown only positions and shows it.
     */
    public AddCardPopupMenu(BaseActivity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;

        // Inflated without a parent, so the root's layout params are ignored and size comes from
        // setWindowLayoutMode instead.
        View layout = activity.getLayoutInflater().inflate(R.layout.popup_add_card, null);
        popupWindow = new PopupWindow(layout);

        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView newCardButton = (TextView) layout.findViewById(R.id.newCard);
        newCardButton.setTypeface(Fonts.getRegularFont());
        newCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Card card = new Card();
                try {
                    // The row is created before the intent is built so the generated id is
                    // available. A database error is rethrown unchecked, so no screen opens and
                    // the popup stays.
                    HelperFactory.getHelper().getCardDao().create(card);
                } catch (SQLException e) {
                    throw new RuntimeException("SQLException: " + e.getMessage());
                }
                LOGD(TAG, "card ID: " + card.getId());
                Intent intent = new Intent(AddCardPopupMenu.this.activity, TakeCardFrontPhoto.class);
                // The new screen receives the freshly created card's id under this key.
                intent.putExtra("CARD_ID", card.getId());
                AddCardPopupMenu.this.activity.startActivity(intent);
                postDismiss();
            }
        });

        TextView posCardButton = (TextView) layout.findViewById(R.id.posCard);
        posCardButton.setTypeface(Fonts.getRegularFont());
        posCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddCardPopupMenu.this.activity, GetCardFromPosActivity.class);
                AddCardPopupMenu.this.activity.startActivity(intent);
                postDismiss();
            }
        });

        // Отключаем анимацию показа попапа
        popupWindow.setAnimationStyle(0);
        // Lets touches outside the popup reach it. Together with the background drawable below,
        // they close the popup.
        popupWindow.setOutsideTouchable(true);
        // Делаем фон, чтобы при прикосновении за границами попапа он закрывался
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    public void showAsDropDown() {
        // The negative y offset, 24dp converted to pixels, moves the popup up so it overlaps the
        // lower part of the anchor.
        popupWindow.showAsDropDown(anchor, 0, (int)Utils.convertDpToPixel(-24));
    }

    public void hide() {
        popupWindow.dismiss();
    }

    /**
     * Exact negation of isShowing.
     */
    public boolean isHidden() {
        return popupWindow == null || !popupWindow.isShowing();
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /** Закрывает попап через главный поток, поэтому метод можно вызывать из любого потока */
    private void postDismiss() {
        // The dismiss runs on a later main-thread pass, after the click handler has returned and
        // startActivity has been called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.dismiss();
            }
        });
    }
}
