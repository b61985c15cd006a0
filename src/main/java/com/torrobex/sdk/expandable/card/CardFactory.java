package com.torrobex.sdk.expandable.card;

import android.app.Activity;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;

/**
 * Builds the AdPlayer for one card type. Each card supplies a factory that calls its private
 * constructor.
 */
public interface CardFactory {

    /**
     * Events a card reports back to its host.
     */
    interface CardEventListener {
        void onStart();

        void onStop();

        void onClick();

        void onShow();

        void onHide();

        void onMute();

        void onUnmute();

        void onReplay();

        void onDismiss();
    }

    AdPlayer create(Activity activity
            , AdFormat format
            , ADProfile profile
            , CardEventListener listener);
}
