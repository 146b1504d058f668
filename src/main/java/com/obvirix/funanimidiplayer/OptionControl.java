/*
 * Switches the options screen between a General tab and a Visual tab, each a layout paired with a
 * ToggleButton. It also builds the two controllers that bind each tab's widgets to Option. Exactly
 * one layout is visible at a time, and the constructor starts on General.
 */
package com.obvirix.funanimidiplayer;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

public class OptionControl implements View.OnClickListener {
    LinearLayout m_LayoutGeneral;
    LinearLayout m_LayoutVisual;

    ToggleButton m_ButtonGeneral;
    ToggleButton m_ButtonVisual;

    OptionGeneralControl m_OptionGeneralControl;
    OptionVisualControl m_OptionVisualControl;

    public OptionControl(MainActivity p_MainActivity){
        m_ButtonGeneral = (ToggleButton)p_MainActivity.findViewById(R.id.buttonOptionGeneral);
        m_ButtonVisual = (ToggleButton)p_MainActivity.findViewById(R.id.buttonOptionVisual);

        m_LayoutGeneral = (LinearLayout)p_MainActivity.findViewById(R.id.optionGeneral);
        m_LayoutVisual = (LinearLayout)p_MainActivity.findViewById(R.id.optionVisual);

        m_ButtonGeneral.setOnClickListener(this);
        m_ButtonVisual.setOnClickListener(this);

        m_OptionGeneralControl = new OptionGeneralControl(p_MainActivity);
        m_OptionVisualControl = new OptionVisualControl(p_MainActivity);

        showGeneral();
    }

    @Override
    public void onClick(View p_View) {
        // Compares references, because both buttons share this one listener.
        if(p_View == m_ButtonGeneral){
            showGeneral();
        }else if(p_View == m_ButtonVisual){
            showVisual();
        }
    }

    private void showGeneral(){
        m_LayoutGeneral.setVisibility(View.VISIBLE);
        m_LayoutVisual.setVisibility(View.INVISIBLE);

        // A ToggleButton flips its own state when clicked, so a click on the tab already selected
        // would uncheck it. Setting both states here keeps them matched to the visible layout.
        m_ButtonGeneral.setChecked(true);
        m_ButtonVisual.setChecked(false);
    }

    private void showVisual(){
        // Reloads the radio buttons first, so the tab shows play-mode or animation changes made
        // elsewhere through Option.
        m_OptionVisualControl.refreshOption();
        m_LayoutGeneral.setVisibility(View.INVISIBLE);
        m_LayoutVisual.setVisibility(View.VISIBLE);

        m_ButtonGeneral.setChecked(false);
        m_ButtonVisual.setChecked(true);
    }

    /**
     * Only the Visual tab's widgets are reloaded, and the General tab keeps whatever it displayed
     * when it was built.
     */
    public void refresh(){
        m_OptionVisualControl.refreshOption();
    }
}
