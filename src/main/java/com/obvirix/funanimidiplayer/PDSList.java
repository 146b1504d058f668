/*
 * Shows one folder's shared songs one page at a time. setListFolder sets the folder URL and resets
 * to page 0. loadList then fetches list.dat: its first non-blank line names a "zero page" file,
 * and its other lines name the page files in order. On success, loadPage fetches the current page.
 * Page 0 shows the zero-page entries followed by the first page file's entries, and m_nZeroCount
 * records how many came first, so a tap can be mapped back to its file and index. The loaders
 * change these page fields on background threads, so the fields are shared between the tasks and
 * the click handlers.
 */
package com.obvirix.funanimidiplayer;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;

public class PDSList implements View.OnClickListener, AdapterView.OnItemClickListener {
  private PDSControl m_PDSControl;
  private ArrayList<PDSListList> m_ListPDSList = new ArrayList<PDSListList>();
  private PDSListListAdaptor m_AdapterPDSList;

  private Button m_ButtonPrevious, m_ButtonNext, m_ButtonUpload;
  private ListView m_ListViewList;
  private TextView m_TextPage;
  private ProgressDialog m_Progress;
  private MainActivity m_MainActivity;
  private String m_StrFoldername;

  /**
   * Zero-based index into m_arrPageList. m_StrZeroPage starts empty and becomes null when list.dat
   * has no non-blank line.
   */
  private int m_nCurrentPage = 0;
  private String m_StrZeroPage = "";
  private int m_nZeroCount = 0;
  private ArrayList<String> m_arrPageList = new ArrayList<String>();

  public PDSList(MainActivity p_MainActivity, PDSControl p_PDSControl) {
    m_MainActivity = p_MainActivity;
    m_PDSControl = p_PDSControl;

    m_ButtonPrevious = (Button) p_MainActivity.findViewById(R.id.button_pds_list_previous_page);
    m_ButtonNext = (Button) p_MainActivity.findViewById(R.id.button_pds_list_next_page);
    m_ButtonUpload = (Button) p_MainActivity.findViewById(R.id.button_pds_list_upload);
    m_ListViewList = (ListView) p_MainActivity.findViewById(R.id.list_pds_list_list);
    m_TextPage = (TextView) p_MainActivity.findViewById(R.id.textview_pds_list_page);

    m_ButtonPrevious.setOnClickListener(this);
    m_ButtonNext.setOnClickListener(this);
    m_ButtonUpload.setOnClickListener(this);

    m_AdapterPDSList = new PDSListListAdaptor(Utility.getInstance().getContext(), R.layout.pds_list_list, m_ListPDSList);

    m_ListViewList.setAdapter(m_AdapterPDSList);
    m_ListViewList.setOnItemClickListener(this);

    m_Progress = new ProgressDialog(m_MainActivity);
    m_Progress.setTitle("Wait...");
    m_Progress.setMessage("List downloading...");
    m_Progress.setIndeterminate(true);
    m_Progress.setCancelable(true);
  }

  @Override
  public void onClick(View p_View) {
    // Previous stops at page 0 and Next stops at the last page file. Each one reloads the page and
    // scrolls back to the first row.
    if (p_View == m_ButtonPrevious) {
      if (m_nCurrentPage > 0) {
        m_nCurrentPage--;
        loadPage();
        scrollListToTop();
      }
    } else if (p_View == m_ButtonNext) {
      if (m_nCurrentPage + 1 < m_arrPageList.size()) {
        m_nCurrentPage++;
        loadPage();
        scrollListToTop();
      }
    } else if (p_View == m_ButtonUpload) {
      m_PDSControl.showUpload();
    }
  }

  private void scrollListToTop() {
    m_ListViewList.setSelection(0);
  }

  /**
   * Empties the view first, so stale rows cannot be tapped while the new page loads.
   */
  private void loadPage() {
    m_ListPDSList.clear();
    m_AdapterPDSList.notifyDataSetChanged();

    m_Progress.show();

    new PDSListPageLoader().execute(m_StrFoldername);
  }

  /**
   * Only stores the URL and resets to page 0; nothing is fetched until loadList runs.
   */
  public void setListFolder(String p_Folder) {
    m_StrFoldername = m_PDSControl.getServerAddress() + "/";
    m_StrFoldername = m_StrFoldername + p_Folder;
    m_nCurrentPage = 0;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    // Example: on page 0 with three zero-page entries, row 1 maps to index 1 of the zero page and
    // row 4 maps to index 1 of the first page file. Other pages map rows one to one.
    if (position < m_ListPDSList.size()) {
      // On the first page, the leading entries come from the zero page file
      if (m_nCurrentPage == 0) {
        if (position < m_nZeroCount) {
          m_PDSControl.setDetailFolder(m_StrZeroPage, position, m_ListPDSList.get(position));
        } else {
          m_PDSControl.setDetailFolder(m_arrPageList.get(m_nCurrentPage), position - m_nZeroCount, m_ListPDSList.get(position));
        }
      } else {
        m_PDSControl.setDetailFolder(m_arrPageList.get(m_nCurrentPage), position, m_ListPDSList.get(position));
      }
      m_PDSControl.showDetail();
    }
  }

  /**
   * With no folder set, the list is only cleared.
   */
  public void loadList() {
    m_ListPDSList.clear();
    m_AdapterPDSList.notifyDataSetChanged();

    if (m_StrFoldername != null) {
      m_Progress.show();
      new PDSListListLoader().execute(m_StrFoldername);
    }
  }

  public void refreshList() {
    loadList();
  }

  /**
   * Returns the combined page text, or null when the page-file request fails or throws.
   */
  public class PDSListPageLoader extends AsyncTask<String, Integer, String> {
    protected String doInBackground(String... urls) {
      String StrContents = "";
      try {
        if (m_nCurrentPage == 0) {
          if (m_StrZeroPage != null) {
            // A trailing newline keeps the zero page's last line apart from the page's first line.
            // If this request fails the text stays empty and the count becomes 0.
            String StrFolderListPick = urls[0] + "/" + m_StrZeroPage;
            HttpRequest requestList0 = HttpRequest.get(StrFolderListPick);
            if (requestList0.ok()) {
              StrContents = StrContents + requestList0.body() + "\n";
            }
            // Counted with the same five-field rule the parser uses, so it matches the rows the
            // zero page adds.
            m_nZeroCount = getZeroCount(StrContents);
          }
        }
        if (m_nCurrentPage < m_arrPageList.size()) {
          String StrFolderListPick = urls[0] + "/" + m_arrPageList.get(m_nCurrentPage);
          HttpRequest requestList = HttpRequest.get(StrFolderListPick);
          if (requestList.ok()) {
            StrContents = StrContents + requestList.body();
          } else {
            return null;
          }
        }
        if (StrContents != null) {
          publishProgress(StrContents.length());
        }
      } catch (HttpRequest.HttpRequestException exception) {
        StrContents = null;
      }
      return StrContents;
    }

    /**
     * Counts lines with at least five comma-separated fields.
     */
    private int getZeroCount(String p_StrContents) {
      int nCount = 0;
      String[] lines = p_StrContents.split(System.getProperty("line.separator"));
      for (int inxLine = 0; inxLine < lines.length; inxLine++) {
        String[] words = lines[inxLine].split(",");
        if (words.length >= 5) {
          nCount++;
        }
      }
      return nCount;
    }

    protected void onProgressUpdate(Integer... progress) {
    }

    protected void onPostExecute(String p_StrContents) {
      m_Progress.hide();

      int nTotalPage = m_arrPageList.size();
      // Button labels show 1-based target pages. On index 0 of 5 pages, Previous reads 1 and Next
      // reads 2; on index 4, Previous reads 4 and Next reads 5. With no page files, Next reads 1.
      m_ButtonPrevious.setText(String.format("%d", Math.max(1, m_nCurrentPage)));
      int nTotalPage2 = Math.min(nTotalPage, m_nCurrentPage + 2);
      if (nTotalPage2 == 0) {
        nTotalPage2 = 1;
      }
      m_ButtonNext.setText(String.format("%d", nTotalPage2));
      if (nTotalPage > 0) {
        m_TextPage.setText(String.format("%d/%d", m_nCurrentPage + 1, nTotalPage));
      } else {
        m_TextPage.setText("1");
      }

      if (p_StrContents != null) {
        String[] lines = p_StrContents.split(System.getProperty("line.separator"));
        for (int inxLine = 0; inxLine < lines.length; inxLine++) {
          String[] words = lines[inxLine].split(",");
          // Lines with fewer than five fields are skipped. The columns are server filename, real
          // filename, detail filename, uploader and title.
          if (words.length >= 5) {
            PDSListList lPDSListList = new PDSListList();
            lPDSListList.setServerFilename(words[0]);
            lPDSListList.setRealFilename(words[1]);
            lPDSListList.setDetailFilename(words[2]);
            lPDSListList.setUploaderID(words[3]);
            lPDSListList.setTitle(words[4]);
            // Rejoins split pieces 4 to 6, so a title may hold up to two commas. For example,
            // "a,b,c,user,Hello, World" gives "Hello, World". Pieces past the seventh are dropped.
            if (words.length > 5) {
              lPDSListList.setTitle(words[4] + "," + words[5]);
            }
            if (words.length > 6) {
              lPDSListList.setTitle(words[4] + "," + words[5] + "," + words[6]);
            }
            m_ListPDSList.add(lPDSListList);
          }
        }
        m_AdapterPDSList.notifyDataSetChanged();

        if (m_ListPDSList.size() == 0) {
          Utility.getInstance().showTextLong("There is no song in the category.\r\nPlease be the first uploader.");
        }
      } else {
        Utility.getInstance().showTextLong("Cannot get the list.\r\nPlease try again.");
      }
    }
  }

  /**
   * Requests list.dat and, if that fails or throws, tries the same request once more. It returns
   * the marker from processData, or null.
   */
  public class PDSListListLoader extends AsyncTask<String, Integer, String> {
    protected String doInBackground(String... urls) {
      try {
        String StrListFile = urls[0] + "/list.dat";
        HttpRequest requestTotal = HttpRequest.get(StrListFile);
        if (requestTotal.ok()) {
          return processData(requestTotal);
        }
      } catch (HttpRequest.HttpRequestException exception) {
      }
      try {
        String StrListFile = urls[0] + "/list.dat";
        HttpRequest requestTotal = HttpRequest.get(StrListFile);
        if (requestTotal.ok()) {
          return processData(requestTotal);
        }
      } catch (HttpRequest.HttpRequestException exception) {
      }

      return null;
    }

    /**
     * Rebuilds the page list and the zero page, then clamps the current page: index 7 with 3 page
     * files becomes 2, and with none it becomes 0. The marker is null only when list.dat has no
     * non-blank line.
     */
    protected String processData(HttpRequest p_requestTotal) {
      String StrData = null;
      String StrList = p_requestTotal.body();
      String[] lines = StrList.split(System.getProperty("line.separator"));
      m_arrPageList.clear();
      m_StrZeroPage = null;
      for (int inxLine = 0; inxLine < lines.length; inxLine++) {
        String StrLine = lines[inxLine].trim();
        if (StrLine.length() > 0) {
          if (m_StrZeroPage == null) {
            m_StrZeroPage = StrLine;
          } else {
            m_arrPageList.add(StrLine);
          }
        }
      }
      int nTotalPage = m_arrPageList.size();
      if (m_nCurrentPage >= nTotalPage) {
        m_nCurrentPage = Math.max(0, nTotalPage - 1);
      }
      if (m_nCurrentPage < nTotalPage || m_nCurrentPage == 0 && m_StrZeroPage != null) {
        StrData = "LoadPage";
      }
      // Cleared so the next page-0 load recomputes the count instead of carrying one over from
      // another folder.
      m_nZeroCount = 0;
      publishProgress(0);
      return StrData;
    }

    protected void onProgressUpdate(Integer... progress) {
    }

    protected void onPostExecute(String p_StrContents) {
      m_Progress.hide();

      if (p_StrContents != null) {
        // Runs on the UI thread, after the page list is ready.
        loadPage();
      } else {
        Utility.getInstance().showTextLong("Cannot get the list.\r\nPlease try again.");
      }
    }
  }
}
