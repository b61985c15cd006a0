package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.EndCardInfo;
import com.torrobex.sdk.model.ADProfile.HtmlContent;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;

/**
 * IMAGE1 on top (id 100), with a download-style row (id 5000) below it showing the app name and
 * description.
 */
public class ImageAppCard extends ExpandableCard {
    public static class AppCardFactory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile profile, CardFactory.CardEventListener listener) {
            return new ImageAppCard(activity, adFormat, profile, listener);
        }
    }

    public ImageAppCard(Activity activity, AdFormat adFormat, ADProfile profile, CardFactory.CardEventListener listener) {
        super(activity, adFormat, profile, listener);
    }

    private RelativeLayout.LayoutParams createImageLayoutParams() {
        int imageWidth = bodyWidth;
        int imageHeight = computeImageHeight(AssetType.IMAGE1);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);

        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        params.topMargin = borderSize;

        return params;
    }

    private RelativeLayout.LayoutParams createCardLayoutParams() {
        int cardWidth = bodyWidth;
        // Fixed height from the dimension provider. getContentHeight adds the same value.
        int cardHeight = dimensionProvider.getDimension(Dimension.EXPANDABLE_APPCARD_CARD_HEIGHT);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);

        // Keeps the row directly under the image with id 100.
        params.addRule(RelativeLayout.BELOW, 100);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        return params;
    }

    @Override
    protected void onLayoutReady(RelativeLayout layout) {
        super.onLayoutReady(layout);

        RelativeLayout.LayoutParams params = createImageLayoutParams();

        logoView = new ImageView(activity);
        logoView.setId(100);
        logoView.setBackgroundColor(Color.WHITE);
        logoView.setScaleType(ImageView.ScaleType.FIT_XY);
        logoView.setLayoutParams(params);
        logoView.setOnClickListener(clickListener);

        bindView(AssetType.IMAGE1, logoView);

        params = createCardLayoutParams();

        cardLayout = new RelativeLayout(activity);
        cardLayout.setId(5000);
        cardLayout.setLayoutParams(params);
        cardLayout.setBackgroundDrawable(imageLoader.getDrawable("btn_download_nm.jpg"));
        cardLayout.setOnClickListener(clickListener);
        // Swaps the row background between its pressed and normal images.
        cardLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ((RelativeLayout) v).setBackgroundDrawable(imageLoader.getDrawable("btn_download_at.jpg"));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    ((RelativeLayout) v).setBackgroundDrawable(imageLoader.getDrawable("btn_download_nm.jpg"));
                    break;
                // The click fires on any ACTION_UP that reaches this listener, and the normal
                // background is restored first.
                case MotionEvent.ACTION_UP:
                    ((RelativeLayout) v).setBackgroundDrawable(imageLoader.getDrawable("btn_download_nm.jpg"));
                    clickListener.onClick(v);
                    break;
                }
                // Returning true consumes every event, so the OnClickListener set above never
                // fires on its own. ACTION_UP calls it directly.
                return true;
            }
        });

        // Text block is centered vertically in the row, inset from its left edge.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = dimensionProvider.getDimension(Dimension.EXPANDABLE_APPCARD_APPNAME_LEFT_MARGIN);

        textContainer = new LinearLayout(activity);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(dimensionProvider
                .getDimension(Dimension.EXPANDABLE_APPCARD_TEXT_AREA_WIDTH), RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = dimensionProvider.getDimension(Dimension.EXPANDABLE_APPCARD_APPNAME_LEFT_MARGIN);

        titleText = new TextView(activity);
        titleText.setId(101);
        // The app name is kept to one line. The description below it allows two.
        titleText.setSingleLine(true);
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionProvider
                .getDimension(Dimension.EXPANDABLE_APPCARD_APPNAME_TEXT_SIZE));
        titleText.setLayoutParams(params);

        // APP_NAME and APP_DESCRIPTION are read as HtmlContent. Only their text is used.
        HtmlContent info = (HtmlContent) profile.getAsset(AssetType.APP_NAME);

        titleText.setText(info.getText());

        descriptionText = new TextView(activity);
        descriptionText.setMaxLines(2);
        descriptionText.setTextColor(GRAY_COLOR);
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionProvider
                .getDimension(Dimension.EXPANDABLE_APPCARD_APPDESC_TEXT_SIZE));

        info = (HtmlContent) profile.getAsset(AssetType.APP_DESCRIPTION);

        descriptionText.setText(info.getText());

        textContainer.addView(titleText);
        textContainer.addView(descriptionText);

        cardLayout.addView(textContainer);

        // The image is added before the row that is placed below it.
        layout.addView(logoView);
        layout.addView(cardLayout);

        addShadows(layout);
    }

    @Override
    protected void relayout() {
        super.relayout();

        logoView.setLayoutParams(createImageLayoutParams());
        cardLayout.setLayoutParams(createCardLayoutParams());
    }

    @Override
    public int getContentHeight() {
        EndCardInfo logo = (EndCardInfo) profile.getAsset(AssetType.IMAGE1);

        int width = logo.getWidth();
        int height = logo.getHeight();

        if (width == 0) {
            return 0;
        }

        // Example: bodyWidth 720 and a 1080x540 image give scale about 0.667, so 360 plus the card
        // row height.
        float scale = (float) bodyWidth / width;
        cardHeight = (int) (scale * height) + dimensionProvider
                .getDimension(Dimension.EXPANDABLE_APPCARD_CARD_HEIGHT);

        return cardHeight;
    }
}
