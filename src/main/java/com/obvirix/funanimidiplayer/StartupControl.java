/*
 * Connects the four startup image buttons to one click handler that forwards each tap to the
 * matching show method on the Utility singleton; the activity's current layout must contain all
 * four button IDs before construction.
 */
package com.obvirix.funanimidiplayer;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

public class StartupControl implements View.OnClickListener {

    ImageButton m_ButtonQuick;
    ImageButton m_ButtonBrowse;
    ImageButton m_ButtonOption;
    ImageButton m_ButtonPDS;

    StartupControl(Activity p_Activity) {
        m_ButtonQuick = (ImageButton) p_Activity.findViewById(R.id.buttonQuickList);
        m_ButtonBrowse = (ImageButton) p_Activity.findViewById(R.id.buttonBrowse);
        m_ButtonOption = (ImageButton) p_Activity.findViewById(R.id.buttonOption);
        m_ButtonPDS = (ImageButton) p_Activity.findViewById(R.id.buttonPDS);

        m_ButtonQuick.setOnClickListener(this);
        m_ButtonBrowse.setOnClickListener(this);
        m_ButtonOption.setOnClickListener(this);
        m_ButtonPDS.setOnClickListener(this);
    }

    @Override
    public void onClick(View p_View) {
        // Views are matched by reference, so only these four buttons trigger navigation and any
        // other view passed in is ignored.
        if(p_View == m_ButtonQuick) {
            Utility.getInstance().showQuickList();
        }
        else if(p_View == m_ButtonBrowse) {
            Utility.getInstance().showBrowse();
        }
        else if(p_View == m_ButtonOption) {
            Utility.getInstance().showOption();
        }
        else if(p_View == m_ButtonPDS) {
            Utility.getInstance().showPDS();
        }
    }
}
