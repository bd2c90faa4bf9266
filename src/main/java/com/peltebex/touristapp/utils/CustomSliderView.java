/*
 * Builds each slide's view from the custom_slider_view layout. It fills the image, the library's
 * description and an extra sub text, then hands image loading and click wiring to
 * BaseSliderView.bindEventAndShow.
 */
package com.peltebex.touristapp.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.peltebex.touristapp.R;

/**
 * A slide with an image and, when set, a caption of a description and a sub text.
 */
public class CustomSliderView extends BaseSliderView {
    /**
     * Stays null until setSubText is called; getView reads it, so set it before the slider asks
     * for the view.
     */
    private String subText;

    public CustomSliderView(Context context) {
        super(context);
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    @Override
    public View getView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.custom_slider_view, null);
        ImageView image = (ImageView) v.findViewById(R.id.daimajia_slider_image);
        ((TextView) v.findViewById(R.id.description)).setText(getDescription());
        ((TextView) v.findViewById(R.id.slider_sub_text)).setText(subText);
        // The caption block hides only when both texts are null, so an empty string still counts
        // as set and keeps it shown. INVISIBLE keeps the block's space in the layout.
        v.findViewById(R.id.description_layout).setVisibility(getDescription() == null && subText == null ? View.INVISIBLE : View.VISIBLE);
        bindEventAndShow(v, image);
        return v;
    }
}
