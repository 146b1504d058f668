/*
 * Holds one row of the PDS top list: the server folder name handed on when the row is opened, and
 * the name shown to the user.
 */
package com.obvirix.funanimidiplayer;

public class PDSTopList {
    private String m_DisplayName;
    private String m_Folder;

    PDSTopList(String p_Folder, String p_DisplayName)
    {
        m_Folder = p_Folder;
        m_DisplayName = p_DisplayName;
    }

    public String getFolder() {
        return m_Folder;
    }

    public void setFolder(String p_Folder) {
        m_Folder = p_Folder;
    }

    public String getDisplayName() {
        return m_DisplayName;
    }

    public void setDisplayName(String p_DisplayName) {
        m_DisplayName = p_DisplayName;
    }

}
