/*
 * Runs the PDS upload form. The constructor binds the title, ID, password and detail fields, the
 * attached-file label and three buttons to one click handler. Attaching opens a file picker that
 * writes the chosen path into the label; uploading first checks that every field is filled, then
 * shows a progress dialog and starts PDSUploadTask. The task reads the file, Base64-encodes it and
 * posts it as multipart parts together with the folder set through setListFolder, and on a reply
 * starting with "Yes" refreshes the PDS list and returns to it.
 */
package com.obvirix.funanimidiplayer;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PDSUpload implements View.OnClickListener {
    private MainActivity m_MainActivity;
    private PDSControl m_PDSControl;
    private Button m_ButtonReturn;
    private Button m_ButtonAttach;
    private Button m_ButtonUpload;
    private EditText m_EditTitle;
    private EditText m_EditID;
    private EditText m_EditPassword;
    private EditText m_EditDetail;
    private TextView m_TextAttachedfile;
    private ProgressDialog m_Progress;

    /**
     * Sent as the folder part of the upload; it is only set through setListFolder, so the owner
     * must call that before an upload runs.
     */
    private String m_StrFolder;


    public PDSUpload(MainActivity p_MainActivity, PDSControl p_PDSControl) {
        m_PDSControl = p_PDSControl;
        m_MainActivity = p_MainActivity;

        m_ButtonAttach = (Button) p_MainActivity.findViewById(R.id.button_pds_upload_attach);
        m_ButtonReturn = (Button) p_MainActivity.findViewById(R.id.button_pds_upload_return);
        m_ButtonUpload = (Button) p_MainActivity.findViewById(R.id.button_pds_upload_upload);
        m_EditTitle = (EditText) p_MainActivity.findViewById(R.id.edittext_pds_upload_title);
        m_EditID = (EditText) p_MainActivity.findViewById(R.id.edittext_pds_upload_id);
        m_EditPassword = (EditText) p_MainActivity.findViewById(R.id.edittext_pds_upload_password);
        m_EditDetail = (EditText) p_MainActivity.findViewById(R.id.edittext_pds_upload_detail);
        m_TextAttachedfile = (TextView) p_MainActivity.findViewById(R.id.textview_pds_upload_filename);

        m_ButtonAttach.setOnClickListener(this);
        m_ButtonReturn.setOnClickListener(this);
        m_ButtonUpload.setOnClickListener(this);
        m_TextAttachedfile.setOnClickListener(this);

        m_Progress = new ProgressDialog(m_MainActivity);
        m_Progress.setTitle("");
        m_Progress.setMessage("Uploading...");
        m_Progress.setIndeterminate(true);
        m_Progress.setCancelable(true);
    }

    @Override
    public void onClick(View p_View) {
        if(p_View==m_ButtonReturn) {
            m_PDSControl.showList();
        }
        else if((p_View==m_ButtonAttach) || (p_View==m_TextAttachedfile)) {
            attachFile();
        }
        else if(p_View==m_ButtonUpload) {
            if(checkInformation()) doUpload();
        }
    }
    private void attachFile() {
        // The picker starts under the external storage root and lists only names ending in .mid;
        // the chosen absolute path in the label becomes the upload source.
        File startPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
        DialogFileSelect fileSelect = new DialogFileSelect(m_MainActivity, startPath);
        fileSelect.setFileEndsWith(".mid");
        fileSelect.addFileListener(new DialogFileSelect.FileSelectedListener() {
            @Override
            public void fileSelected(File file) {
                m_TextAttachedfile.setText(file.getAbsolutePath());
            }
        });
        fileSelect.showDialog();
    }


    public void clear() {
        m_EditTitle.setText("");
        m_EditID.setText("");
        m_EditPassword.setText("");
        m_EditDetail.setText("");
        m_TextAttachedfile.setText("");
    }
    private boolean checkInformation() {
        boolean bResult=true;
        // All five must be non-empty, including the label attachFile fills; any one empty field
        // blocks the upload with a single message.
        if( (m_EditTitle.getText().length()==0)
            || (m_EditID.getText().length()==0)
            || (m_EditPassword.getText().length()==0)
            || (m_EditDetail.getText().length()==0)
            || (m_TextAttachedfile.getText().length()==0)){
            bResult = false;
            Utility.getInstance().showTextLong("Fill the title, id, password and details" +
                    " and attach a file to upload.");
        }

        return(bResult);
    }

    private void doUpload() {
        m_Progress.show();
        new PDSUploadTask().execute();
    }


    public class PDSUploadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... urls) {
            String strContents=null;
            HttpRequest query;

            try {
                String encodedMIDI = "";
                FileInputStream fin;
                try {
                    // The path is read back from the label text, and the whole file is read into
                    // one array sized by the file's length before encoding.
                    File midfile = new File(m_TextAttachedfile.getText().toString());

                    fin = new FileInputStream(midfile);

                    byte fileContent[] = new byte[(int) midfile.length()];
                    fin.read(fileContent);
                    encodedMIDI = HttpRequest.Base64.encodeBytes(fileContent);
                    fin.close();
                } catch (FileNotFoundException e) {
                    // A missing or unreadable file returns null, which onPostExecute reports as an
                    // upload error.
                    return null;
                } catch (IOException e) {
                    return null;
                }


                // The server gets an MD5 hash of the trimmed ID and password joined by an
                // underscore, so ID "bob" with password "pw" hashes "bob_pw"; the plain password
                // is not posted.
                String StrPass = Utility.getMD5Hash(m_EditID.getText().toString().trim() + "_" +
                        m_EditPassword.getText().toString().trim());

                query = HttpRequest.post(m_PDSControl.getServerAddress() + "/upload.php");
                query.part("folder", m_StrFolder);
                query.part("title", m_EditTitle.getText().toString());
                query.part("id", m_EditID.getText().toString());
                query.part("pass", StrPass);
                query.part("detail", m_EditDetail.getText().toString());
                // Only the file's last path segment is sent as its name; the contents travel as
                // Base64 text in the file part.
                query.part("filename", new File(m_TextAttachedfile.getText().toString()).getName());
                query.part("file", encodedMIDI);

                if (query.ok()) {
                    strContents = query.body();
                }
                else {
                    // Any result not starting with "Yes", including this one and an exception's
                    // text, ends in the generic error message.
                    strContents = "connected but ...";
                }
            }
            catch(HttpRequest.HttpRequestException exception) {
                strContents = exception.toString();
            }

            return strContents;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        }

        @Override
        protected void onPostExecute(String p_StrContents) {
            m_Progress.hide();
            if(p_StrContents!=null) {
                // Success is judged only by the reply prefix; on success the PDS list is refreshed
                // and then shown.
                if(p_StrContents.startsWith("Yes")) {
                    Utility.getInstance().showTextLong("Succesfully uploaded.");
                    m_PDSControl.refreshPDSList();
                    m_PDSControl.showList();
                }
                else {
                    Utility.getInstance().showTextLong("Error on uploading.");
                }
            }
            else {
                Utility.getInstance().showTextLong("Error on uploading.");
            }
        }
    }

    public void setListFolder(String p_Folder) {
        m_StrFolder = p_Folder;
    }
}
