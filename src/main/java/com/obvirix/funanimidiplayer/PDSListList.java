/*
 * One row of a folder's list file, holding five strings that PDSList fills in column order: server
 * filename, real filename, detail filename, uploader and title. PDSDetail uses the server filename
 * for the download URL and the delete request, the real filename for the saved file, the detail
 * filename to fetch the description and hash, and the uploader in the password check.
 */
package com.obvirix.funanimidiplayer;

public class PDSListList {
  private String m_StrServerFilename;
  private String m_StrRealFilename;
  private String m_StrDetailFilename;
  private String m_StrUploaderID;
  private String m_StrTitle;

  PDSListList() {
  }

  public String getServerFilename() {
    return m_StrServerFilename;
  }

  public void setServerFilename(String p_StrServerFilename) {
    m_StrServerFilename = p_StrServerFilename;
  }

  public String getRealFilename() {
    return m_StrRealFilename;
  }

  public void setRealFilename(String p_StrRealFilename) {
    m_StrRealFilename = p_StrRealFilename;
  }

  public String getDetailFilename() {
    return m_StrDetailFilename;
  }

  public void setDetailFilename(String p_StrDetailFilename) {
    m_StrDetailFilename = p_StrDetailFilename;
  }

  public String getUploaderID() {
    return m_StrUploaderID;
  }

  public void setUploaderID(String p_StrUploaderID) {
    m_StrUploaderID = p_StrUploaderID;
  }

  public String getTitle() {
    return m_StrTitle;
  }

  public void setTitle(String p_StrTitle) {
    m_StrTitle = p_StrTitle;
  }
}
