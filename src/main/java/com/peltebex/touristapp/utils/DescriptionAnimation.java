package com.peltebex.touristapp.utils;

/**
 * The slider library's description animation: the caption of a CustomSliderView slides in when its
 * slide shows.
 */
public class DescriptionAnimation extends com.daimajia.slider.library.Animations.DescriptionAnimation {
}
