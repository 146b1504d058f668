// Stand-in for the native MIDI synthesizer (org.billthefarmer.mididriver), which no registry here
// serves. It sounds nothing: each buffer it is handed is logged under the tag "MidiDriver" with its
// length and first bytes, so a run shows what would sound.
package org.billthefarmer.mididriver;

import android.util.Log;

public class MidiDriver {
    private boolean m_bRunning = false;

    public void start() {
        m_bRunning = true;
        Log.d("MidiDriver", "start");
    }

    public void stop() {
        m_bRunning = false;
        Log.d("MidiDriver", "stop");
    }

    public boolean write(byte[] p_arrData) {
        log("write", p_arrData);
        return m_bRunning;
    }

    public boolean queueEvent(byte[] p_arrData) {
        log("queue", p_arrData);
        return m_bRunning;
    }

    private void log(String p_StrHow, byte[] p_arrData) {
        StringBuilder sb = new StringBuilder(p_StrHow).append(' ').append(p_arrData.length).append(':');
        for (int i = 0; i < Math.min(8, p_arrData.length); i++) {
            sb.append(String.format(" %02x", p_arrData[i] & 0xff));
        }
        Log.d("MidiDriver", sb.toString());
    }
}
