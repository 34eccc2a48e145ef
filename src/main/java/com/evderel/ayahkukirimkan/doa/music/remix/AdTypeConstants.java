package com.evderel.ayahkukirimkan.doa.music.remix;

/**
 * When an interstitial helper runs its caller's action (InterstitialHelperBase.getState()).
 */
final class AdTypeConstants
{
    /**
     * The four timing values are distinct. ADMOB below is an alias of one of them, not a fifth
     * value.
     */
    static final int RUN_BEFORE_SHOW = 0;
    static final int RUN_AFTER_SHOW = 1;
    static final int RUN_ON_DISMISS = 2;
    static final int RUN_ON_DISMISS_OR_FAILURE = 3;

    /** AdMob's listener reports a close or a failure, so the action waits for either. */
    static final int ADMOB = RUN_ON_DISMISS_OR_FAILURE;

    private AdTypeConstants()
    {
    }
}
