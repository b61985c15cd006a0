package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.EndCardInfo;
import com.torrobex.sdk.model.ADProfile.HtmlContent;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;

/**
 * IMAGE1 on top (id 100), with a white row (id 5000) below it holding a square icon and up to two
 * lines of info text.
 */
public class ImageBrandCard extends ExpandableCard {
    public static class BrandCardFactory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile profile, CardFactory.CardEventListener listener) {
            return new ImageBrandCard(activity, adFormat, profile, listener);
        }
    }

    public ImageBrandCard(Activity activity, AdFormat adFormat, ADProfile profile, CardFactory.CardEventListener listener) {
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
        int cardHeight = dimensionProvider.getDimension(Dimension.EXPANDABLE_BRANDCARD_CARD_HEIGHT);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);

        // Keeps the row directly under the image with id 100.
        params.addRule(RelativeLayout.BELOW, 100);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        return params;
    }

    @Override
    protected void onLayoutReady(RelativeLayout layout) {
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
        cardLayout.setOnClickListener(clickListener);
        cardLayout.setBackgroundColor(Color.WHITE);

        int size = dimensionProvider.getDimension(Dimension.EXPANDABLE_BRANDCARD_ICON_SIZE);

        // The icon is square, centered vertically and inset from the left.
        params = new RelativeLayout.LayoutParams(size, size);

        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = dimensionProvider.getDimension(Dimension.EXPANDABLE_BRANDCARD_ICON_LEFT_MARGIN);

        iconImage = new ImageView(activity);
        iconImage.setLayoutParams(params);
        // The icon and the text also route to the same click listener as the row.
        iconImage.setOnClickListener(clickListener);

        bindView(AssetType.ICON, iconImage);

        cardLayout.addView(iconImage);

        params = new RelativeLayout.LayoutParams(dimensionProvider
                .getDimension(Dimension.EXPANDABLE_BRANDCARD_TEXT_WIDTH), RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Text sits to the right of the icon only through its left margin. No rule ties it to the
        // icon.
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = dimensionProvider.getDimension(Dimension.EXPANDABLE_BRANDCARD_TEXT_LEFT_MARGIN);

        infoText = new TextView(activity);
        infoText.setMaxLines(2);
        // Text longer than two lines is cut at the end with an ellipsis.
        infoText.setEllipsize(TextUtils.TruncateAt.END);
        infoText.setTextColor(Color.BLACK);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                dimensionProvider.getDimension(Dimension.EXPANDABLE_BRANDCARD_TEXT_SIZE));
        infoText.setLayoutParams(params);
        infoText.setOnClickListener(clickListener);

        // INFO is read as HtmlContent, and only its text is shown.
        HtmlContent info = (HtmlContent) profile.getAsset(AssetType.INFO);

        infoText.setText(info.getText());

        cardLayout.addView(infoText);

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

        // Example: bodyWidth 600 and a 1200x600 image give scale 0.5, so 300 plus the card row
        // height.
        float scale = (float) bodyWidth / width;
        cardHeight = (int) (scale * height) + dimensionProvider
                .getDimension(Dimension.EXPANDABLE_BRANDCARD_CARD_HEIGHT);

        return cardHeight;
    }
}
