package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * The custom views' attribute arrays, declared in res/values/attrs.xml.
 */
public final class ViewAttrs {

    public static final class Styleable {
        /** 0 adjustMode (flags: 1 width, 2 height), 1 heightRatio, 2 referenceView, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        /** 0 duration (ms). */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** 0 tint (colour or colour state list). */
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
