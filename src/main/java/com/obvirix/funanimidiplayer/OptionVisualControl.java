/*
 * Keeps two play-mode radio buttons and five animation-type radio buttons in step with the Option
 * singleton. refreshOption copies the values from Option into the buttons, and onClick copies a
 * clicked choice into Option. Unchecking the other buttons is done by hand in the code, which does
 * not rely on a group to do it.
 */
package com.obvirix.funanimidiplayer;

import android.view.View;
import android.widget.RadioButton;

public class OptionVisualControl implements View.OnClickListener {
    /**
     * Index i stands for animation type i, matching the 0 to 4 range that Option's toggle cycles
     * through.
     */
    private RadioButton m_RadioAniType[] = new RadioButton[5];
    private RadioButton m_RadioPlayMode1;
    private RadioButton m_RadioPlayMode2;

    public OptionVisualControl(MainActivity p_MainActivity){
        m_RadioAniType[0] = (RadioButton)p_MainActivity.findViewById(R.id.radioAniType1);
        m_RadioAniType[1] = (RadioButton)p_MainActivity.findViewById(R.id.radioAniType2);
        m_RadioAniType[2] = (RadioButton)p_MainActivity.findViewById(R.id.radioAniType3);
        m_RadioAniType[3] = (RadioButton)p_MainActivity.findViewById(R.id.radioAniType4);
        m_RadioAniType[4] = (RadioButton)p_MainActivity.findViewById(R.id.radioAniType5);
        m_RadioPlayMode1 = (RadioButton)p_MainActivity.findViewById(R.id.radioNoteType1);
        m_RadioPlayMode2 = (RadioButton)p_MainActivity.findViewById(R.id.radioNoteType2);

        m_RadioAniType[0].setOnClickListener(this);
        m_RadioAniType[1].setOnClickListener(this);
        m_RadioAniType[2].setOnClickListener(this);
        m_RadioAniType[3].setOnClickListener(this);
        m_RadioAniType[4].setOnClickListener(this);
        m_RadioPlayMode1.setOnClickListener(this);
        m_RadioPlayMode2.setOnClickListener(this);

        refreshOption();
    }

    public void refreshOption(){
        // Only mode 0 selects the first button, and any other value selects the second.
        if(Option.getInstance().getPlayMode() == 0){
            m_RadioPlayMode1.setChecked(true);
            m_RadioPlayMode2.setChecked(false);
        }else{
            m_RadioPlayMode1.setChecked(false);
            m_RadioPlayMode2.setChecked(true);
        }

        setAniType(Option.getInstance().getAniType());
    }

    private void setAniType(int p_nAniType){
        // A negative type falls back to 0 before it is used as an array index.
        if(p_nAniType < 0){
            p_nAniType = 0;
        }
        // Clears all five and then checks the one selected, so exactly one shows as checked.
        m_RadioAniType[0].setChecked(false);
        m_RadioAniType[1].setChecked(false);
        m_RadioAniType[2].setChecked(false);
        m_RadioAniType[3].setChecked(false);
        m_RadioAniType[4].setChecked(false);
        m_RadioAniType[p_nAniType].setChecked(true);
    }

    @Override
    public void onClick(View p_View){
        if(p_View == m_RadioPlayMode1){
            Option.getInstance().setPlayMode(0);
            // The clicked radio button has already checked itself, so only the other button needs
            // clearing.
            m_RadioPlayMode2.setChecked(false);
        }else if(p_View == m_RadioPlayMode2){
            Option.getInstance().setPlayMode(1);
            m_RadioPlayMode1.setChecked(false);
        }else if(p_View == m_RadioAniType[0]){
            Option.getInstance().setAniType(0);
            // Option is updated first, and then the buttons are redrawn from that same value.
            setAniType(0);
        }else if(p_View == m_RadioAniType[1]){
            Option.getInstance().setAniType(1);
            setAniType(1);
        }else if(p_View == m_RadioAniType[2]){
            Option.getInstance().setAniType(2);
            setAniType(2);
        }else if(p_View == m_RadioAniType[3]){
            Option.getInstance().setAniType(3);
            setAniType(3);
        }else if(p_View == m_RadioAniType[4]){
            Option.getInstance().setAniType(4);
            setAniType(4);
        }
    }
}
