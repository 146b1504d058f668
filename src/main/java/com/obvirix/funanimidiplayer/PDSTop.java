/*
 * Drives the top-level PDS screen. The constructor wires the home button and a ListView backed by
 * m_ListPDSTop. loadList shows a progress dialog and downloads lst.dat from the server address in
 * an AsyncTask, whose onPostExecute hides the dialog, parses each line into a folder and display
 * name, and refreshes the adapter. Tapping a row hands that entry's folder to PDSControl and
 * switches to the per-folder list.
 */
package com.obvirix.funanimidiplayer;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;

public class PDSTop implements View.OnClickListener, AdapterView.OnItemClickListener {
    private PDSControl m_PDSControl;
    private MainActivity m_MainActivity;
    /**
     * Shared with the adapter, so filling it in onPostExecute is what the ListView shows; its
     * emptiness also decides whether loadList fetches.
     */
    private ArrayList<PDSTopList> m_ListPDSTop = new ArrayList<PDSTopList>();
    private PDSTopListAdaptor m_AdapterPDSTop;
    private ListView m_ListViewTop;
    private Button m_ButtonHome;
    private ProgressDialog m_Progress;

    public PDSTop(MainActivity p_MainActivity, PDSControl p_PDSControl) {
        m_MainActivity = p_MainActivity;
        m_PDSControl = p_PDSControl;
        m_ButtonHome = (Button)p_MainActivity.findViewById(R.id.button_pds_top_to_home);
        m_ListViewTop = (ListView)p_MainActivity.findViewById(R.id.list_pds_top_list);
        m_ButtonHome.setOnClickListener(this);

        m_AdapterPDSTop = new PDSTopListAdaptor(Utility.getInstance().getContext(), R.layout.pds_top_list, m_ListPDSTop);
        m_ListViewTop.setAdapter(m_AdapterPDSTop);
        m_ListViewTop.setOnItemClickListener(this);


        m_Progress = new ProgressDialog(m_MainActivity);
        m_Progress.setTitle("Wait...");
        m_Progress.setMessage("List downloading...");
        m_Progress.setIndeterminate(true);
        m_Progress.setCancelable(true);
    }

    public void loadList() {
        // Fetches only while the list is empty: after a successful parse later calls do nothing,
        // while a failed or empty download leaves it empty so the next call tries again.
        if(m_ListPDSTop.size()==0) {
            m_Progress.show();
            new PDSTopListLoader().execute(m_PDSControl.getServerAddress() + "/lst.dat");
        }
    }
    @Override
    public void onClick(View p_View) {
        if(p_View==m_ButtonHome) {
            m_MainActivity.showStartup();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int p_nPosition, long id) {
        // The position indexes m_ListPDSTop directly, the list the adapter renders, so each row
        // maps to its own entry.
        m_PDSControl.setListFolder(m_ListPDSTop.get(p_nPosition).getFolder());
        m_PDSControl.showList();
        m_PDSControl.loadListList();
    }
    public class PDSTopListLoader extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... urls) {
            String strContents=null;
            HttpRequest query;

            try {
                query = HttpRequest.get(urls[0]);
                // A non-OK status or a request exception leaves strContents null, which
                // onPostExecute reports as a connection failure.
                if (query.ok()) {
                    strContents = query.body();
                    publishProgress(strContents.length());
                }
            }
            catch(HttpRequest.HttpRequestException exception) {
            }

            return strContents;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        }

        @Override
        protected void onPostExecute(String p_StrContents) {
            String[] lines;
            m_Progress.hide();
            if(p_StrContents!=null) {
                lines = p_StrContents.split(System.getProperty("line.separator"));

                for(int inxLine=0; inxLine<lines.length; inxLine++) {
                    String[] words = lines[inxLine].split(",");
                    // Lines with fewer than two comma fields are skipped; for "rock,Rock Songs"
                    // the folder is "rock" and the display name "Rock Songs", and any further
                    // fields are ignored.
                    if(words.length>1) {
                        m_ListPDSTop.add(new PDSTopList(words[0], words[1]));
                    }
                }
                m_AdapterPDSTop.notifyDataSetChanged();
            }
            else {
                Utility.getInstance().showTextLong("Cannot get the list.\r\nCheck your internet connection.");
            }
        }
    }
}
