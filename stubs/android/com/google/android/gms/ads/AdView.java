// Stand-in for the Google Mobile Ads banner view: a plain, empty view that shows no ad and takes
// no touches.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context p_Context) {
        super(p_Context);
    }

    public void setAdSize(AdSize p_AdSize) {
    }

    public void setAdUnitId(String p_StrAdUnitId) {
    }

    public void loadAd(AdRequest p_AdRequest) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
