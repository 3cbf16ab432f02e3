/*
 * Vertical tile made of an optional header line, an icon that fills the remaining height and an
 * optional footer line. The XML constructor reads these from InCallBigButton styleable attributes,
 * and the code constructor takes them as arguments. Both then call buildLayout, which creates and
 * adds the child views. The has*, color and drawable setters only change fields and do not touch
 * existing views, so they take effect only in a later buildLayout call, and buildLayout adds fresh
 * children each time it runs. The text setters instead update the views that were already built.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.R;

public class InCallBigButton extends LinearLayout {

    private boolean hasHeader;
    private boolean hasFooter;

    private int iconBackgroundColor;
    private int iconTintColor;

    private String headerText;
    private String footerText;

    private TextView headerTextView;
    private TextView footerTextView;

    private AppCompatImageView imageView;
    private Drawable iconDrawable;

    public InCallBigButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.InCallBigButton, 0, 0);

        try {
            hasHeader = a.getBoolean(R.styleable.InCallBigButton_has_header, false);
            hasFooter = a.getBoolean(R.styleable.InCallBigButton_has_footer, false);
            headerText = a.getString(R.styleable.InCallBigButton_header_text);
            footerText = a.getString(R.styleable.InCallBigButton_footer_text);
            // -1 marks that no icon was given; the id is read twice, once to test it and once to
            // load it.
            if (a.getResourceId(R.styleable.InCallBigButton_icon_src, -1) != -1) {
                iconDrawable = ContextCompat.getDrawable(context, a.getResourceId(R.styleable.InCallBigButton_icon_src, -1));
            } else {
                iconDrawable = null;
            }
            // -1 marks an unset color for buildLayout; as an ARGB int it equals opaque white, so
            // white behaves the same as unset.
            iconBackgroundColor = a.getColor(R.styleable.InCallBigButton_icon_background_color, -1);
            iconTintColor = a.getColor(R.styleable.InCallBigButton_icon_tint_color, -1);
        } finally {
            a.recycle();
        }
        buildLayout();
    }

    /**
     * iconBackgroundColor is not assigned here and keeps 0, which is not -1, so buildLayout sets
     * the icon background to 0, a fully transparent color.
     */
    public InCallBigButton(Context context, boolean hasHeader, String headerText, boolean hasFooter, String footerText, Drawable iconDrawable, int iconTintColor) {
        super(context);
        this.hasHeader = hasHeader;
        this.hasFooter = hasFooter;
        this.headerText = headerText;
        this.footerText = footerText;
        this.iconDrawable = iconDrawable;
        this.iconTintColor = iconTintColor;
        buildLayout();
    }

    public void buildLayout() {
        this.setOrientation(VERTICAL);

        this.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.mode_menu_hint_role_background));

        if (hasHeader) {
            TextView header = new TextView(getContext());
            header.setText(headerText);
            header.setGravity(Gravity.CENTER_HORIZONTAL);

            // header text uses the theme's accent color
            TypedValue typedValue = new TypedValue();
            // If the theme has no colorAccent, getColor falls back to Color.TRANSPARENT.
            TypedArray a = getContext().obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.colorAccent});
            header.setTypeface(null, Typeface.BOLD);
            header.setTextColor(a.getColor(0, Color.TRANSPARENT));

            this.addView(header);
            headerTextView = header;

            a.recycle();
        }

        AppCompatImageView img = new AppCompatImageView(getContext());
        if (iconDrawable != null)
            img.setImageDrawable(iconDrawable);

        // Height 0 with weight 1 gives the icon all the vertical space left after the header and
        // footer.
        LinearLayout.LayoutParams ivLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        ivLayoutParams.weight = 1;
        img.setLayoutParams(ivLayoutParams);

        if (iconBackgroundColor != -1) {
            img.setBackgroundColor(iconBackgroundColor);
        }
        if (iconTintColor != -1) {
            img.setColorFilter(iconTintColor);
        }

        this.addView(img);
        imageView = img;

        if (hasFooter) {
            TextView footer = new TextView(getContext());
            footer.setText(footerText);
            footer.setGravity(Gravity.CENTER_HORIZONTAL);

            this.addView(footer);
            footerTextView = footer;
        }
    }

    public AppCompatImageView getImageView() {
        return imageView;
    }

    /**
     * Only stores the drawable; the image view that is already built keeps its current image.
     */
    public void setDrawableResource(Drawable drawableResource) {
        this.iconDrawable = drawableResource;
    }

    /**
     * Does nothing when the button was built without a footer, because footerTextView is then null
     * unless it was set through setFooterTextView.
     */
    public void setFooterText(String text) {
        if (this.footerTextView != null) {
            this.footerTextView.setText(text);
        }
    }

    public void setFooterTextView(TextView footerTextView) {
        this.footerTextView = footerTextView;
    }

    public void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    /**
     * Like setFooterText, this does nothing unless a header view exists.
     */
    public void setHeaderText(String text) {
        if(this.headerTextView != null) {
            this.headerTextView.setText(text);
        }
    }

    public void setHeaderTextView(TextView headerTextView) {
        this.headerTextView = headerTextView;
    }

    public void setIconBackgroundColor(int color) {
        this.iconBackgroundColor= color;
    }

    public void setIconTintColor(int color) {
        this.iconTintColor = color;
    }

    /**
     * Replaces the reference that getImageView returns; the child view added by buildLayout stays
     * in the layout.
     */
    public void setImageView(AppCompatImageView imageView) {
        this.imageView = imageView;
    }
}
