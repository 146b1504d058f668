/*
 * Moves between four PDS screens (top, list, detail and upload). Each screen is a View from
 * MainActivity driven by a helper object that gets a reference back to this controller. Every show
 * method makes exactly one screen visible, goHigher gives back navigation, and the remaining
 * methods pass folder and page choices and load requests on to the matching helper.
 */
package com.obvirix.funanimidiplayer;

import android.view.View;

public class PDSControl {
    private PDSTop m_PDSTop;
    private PDSList m_PDSList;
    private PDSDetail m_PDSDetail;
    private PDSUpload m_PDSUpload;

    /**
     * One fixed base address, which the helpers read through getServerAddress.
     */
    private final String m_StrServerAddress = "http://pds.example/midi";

    private View m_LayoutTop;
    private View m_LayoutList;
    private View m_LayoutDetail;
    private View m_LayoutUpload;

    String getServerAddress(){ return m_StrServerAddress;}

    public PDSControl(MainActivity p_MainActivity){
        // The helpers are built before the layouts are looked up, so they must not call the show
        // methods from their constructors.
        m_PDSTop = new PDSTop(p_MainActivity, this);
        m_PDSList = new PDSList(p_MainActivity, this);
        m_PDSDetail = new PDSDetail(p_MainActivity, this);
        m_PDSUpload = new PDSUpload(p_MainActivity, this);

        m_LayoutTop = p_MainActivity.findViewById(R.id.view_pds_top);
        m_LayoutList = p_MainActivity.findViewById(R.id.view_pds_list);
        m_LayoutDetail = p_MainActivity.findViewById(R.id.view_pds_detail);
        m_LayoutUpload = p_MainActivity.findViewById(R.id.view_pds_upload);

        // Always starts on the top screen.
        showTop();
    }

    public void showTop(){
        m_LayoutTop.setVisibility(View.VISIBLE);
        m_LayoutList.setVisibility(View.INVISIBLE);
        m_LayoutDetail.setVisibility(View.INVISIBLE);
        m_LayoutUpload.setVisibility(View.INVISIBLE);
    }

    public void showList(){
        m_LayoutTop.setVisibility(View.INVISIBLE);
        m_LayoutList.setVisibility(View.VISIBLE);
        m_LayoutDetail.setVisibility(View.INVISIBLE);
        m_LayoutUpload.setVisibility(View.INVISIBLE);
    }

    public void showDetail(){
        m_LayoutTop.setVisibility(View.INVISIBLE);
        m_LayoutList.setVisibility(View.INVISIBLE);
        m_LayoutDetail.setVisibility(View.VISIBLE);
        m_LayoutUpload.setVisibility(View.INVISIBLE);
        // The detail helper loads its content only after its screen becomes visible, so
        // setDetailFolder should be called before this.
        m_PDSDetail.loadDetail();
    }

    public void showUpload(){
        // Clears the form first, so each visit to the upload screen starts blank.
        m_PDSUpload.clear();

        m_LayoutTop.setVisibility(View.INVISIBLE);
        m_LayoutList.setVisibility(View.INVISIBLE);
        m_LayoutDetail.setVisibility(View.INVISIBLE);
        m_LayoutUpload.setVisibility(View.VISIBLE);
    }

    /**
     * Moves one level up: list goes to top, and both detail and upload go to list. It returns
     * false when the top screen, or no screen, is shown, so the caller knows nothing was handled.
     * isShown also needs every ancestor view to be visible.
     */
    public boolean goHigher(){
        boolean ret = true;

        if(m_LayoutList.isShown()){
            this.showTop();
        }else if(m_LayoutDetail.isShown()){
            this.showList();
        }else if(m_LayoutUpload.isShown()){
            this.showList();
        }else {
            ret = false;
        }

        return ret;
    }

    public void loadList(){
        m_PDSTop.loadList();
    }

    /**
     * Sends the same folder to the list, detail and upload helpers, so all three work on one
     * folder.
     */
    public void setListFolder(String p_Folder){
        m_PDSList.setListFolder(p_Folder);
        m_PDSDetail.setListFolder(p_Folder);
        m_PDSUpload.setListFolder(p_Folder);
    }

    public void loadListList(){
        m_PDSList.loadList();
    }

    public void setDetailFolder(String p_StrPageName, int p_nPosition, PDSListList p_PDSListList){
        m_PDSDetail.setDetailFolder(p_StrPageName, p_nPosition, p_PDSListList);
    }

    public void refreshPDSList(){
        m_PDSList.refreshList();
    }
}
