/*
 * Shows one shared-song entry picked from the list and lets the user download or delete it.
 * setListFolder and setDetailFolder must run before loadDetail, which fetches the entry's detail
 * file in the background. The first line of that file is kept as the delete-password hash, and the
 * rest fills the description view. A download streams the server file into the configured download
 * folder under the entry's real filename, with a percent progress dialog. A delete first checks
 * the typed password against the stored hash on the device, then posts the request to the server
 * and returns to a refreshed list.
 */
package com.obvirix.funanimidiplayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Holds the entry and folder set by the list screen. The background tasks below read these fields
 * when they run, so they always use whatever was set last.
 */
public class PDSDetail implements View.OnClickListener {
  private PDSControl m_PDSControl;
  private PDSListList m_PDSListList = null;
  private Button m_ButtonReturn, m_ButtonDelete, m_ButtonDownload;
  private TextView m_TextTitle, m_TextUploader, m_TextDetail, m_TextFilename;
  private ProgressDialog m_Progress, m_ProgressDownload;
  private MainActivity m_MainActivity;
  private String m_StrListFolder, m_StrFolderOnly;

  /**
   * m_StrPassword is the hash read from the detail file: null until it loads, and "Error" when its
   * first line is blank. m_StrPageName and m_nLineNumber name the list file and the entry's index
   * in it, and the delete request sends both.
   */
  private String m_StrPassword, m_StrPageName;
  private int m_nLineNumber;

  public PDSDetail(MainActivity p_MainActivity, PDSControl p_PDSControl) {
    m_MainActivity = p_MainActivity;
    m_PDSControl = p_PDSControl;

    m_ButtonReturn = (Button) p_MainActivity.findViewById(R.id.button_pds_detail_return);
    m_ButtonDelete = (Button) p_MainActivity.findViewById(R.id.button_pds_detail_delete);
    m_ButtonDownload = (Button) p_MainActivity.findViewById(R.id.button_pds_detail_download);

    m_TextTitle = (TextView) p_MainActivity.findViewById(R.id.textview_pds_detail_title);
    m_TextUploader = (TextView) p_MainActivity.findViewById(R.id.textview_pds_detail_uploader);
    m_TextDetail = (TextView) p_MainActivity.findViewById(R.id.textview_pds_detail_detail);
    m_TextFilename = (TextView) p_MainActivity.findViewById(R.id.textview_pds_detail_filename);

    m_ButtonReturn.setOnClickListener(this);
    m_ButtonDelete.setOnClickListener(this);
    m_ButtonDownload.setOnClickListener(this);

    m_Progress = new ProgressDialog(m_MainActivity);
    m_Progress.setTitle("Wait...");
    m_Progress.setMessage("Loading...");
    m_Progress.setIndeterminate(true);
    m_Progress.setCancelable(true);

    // Determinate bar on a 0 to 100 scale; DownloadFile feeds it whole percentages.
    m_ProgressDownload = new ProgressDialog(m_MainActivity);
    m_ProgressDownload.setTitle("");
    m_ProgressDownload.setMessage("Please wait, Download \u2026");
    m_ProgressDownload.setIndeterminate(false);
    m_ProgressDownload.setCancelable(true);
    m_ProgressDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    m_ProgressDownload.setMax(100);
  }

  @Override
  public void onClick(View p_View) {
    if (p_View == m_ButtonReturn) {
      m_PDSControl.showList();
    } else if (p_View == m_ButtonDelete) {
      deleteFile();
    } else if (p_View == m_ButtonDownload) {
      downloadFile();
    }
  }

  private void deleteFile() {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_MainActivity);

    alertDialog.setTitle("PASSWORD");
    alertDialog.setMessage("Enter delete Password");

    // The field masks its input as a password. YES hands the text to doDeleteFile, and NO closes
    // the dialog without sending any request.
    final EditText input = new EditText(m_MainActivity);
    input.setHeight(100);
    input.setWidth(340);
    input.setSingleLine();
    input.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    input.setImeOptions(EditorInfo.IME_ACTION_DONE);
    alertDialog.setView(input);

    alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String password = input.getText().toString();
        doDeleteFile(password);
      }
    });

    alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });

    alertDialog.show();
  }

  /**
   * Hashes "uploader_password", both parts trimmed, with Utility.getMD5Hash and compares the
   * result, ignoring case, with the stored hash. For example, uploader "user1" and password "abc"
   * hash the string "user1_abc". While m_StrPassword is still null the comparison fails, so
   * nothing can be deleted before the detail has loaded. On a match the server receives the plain
   * trimmed password, not the hash.
   */
  public void doDeleteFile(final String p_StrPassword) {
    final String StrPass = Utility.getMD5Hash(m_TextUploader.getText().toString().trim() + "_" + p_StrPassword.trim());
    if (StrPass.equalsIgnoreCase(m_StrPassword)) {
      if (m_PDSListList != null) {
        new PDSDelete().execute(p_StrPassword.trim());
      }
    } else {
      Utility.getInstance().showTextLong("The password is incorrect.");
    }
  }

  /**
   * p_StrPageName is the list file the entry was read from, and p_nPosition is its index among
   * that file's entries, already corrected by PDSList for rows taken from the zero page.
   */
  public void setDetailFolder(final String p_StrPageName, final int p_nPosition, PDSListList p_PDSListList) {
    m_StrPageName = p_StrPageName;
    m_nLineNumber = p_nPosition;
    m_PDSListList = p_PDSListList;
  }

  /**
   * Clears the old hash first, so a delete tried while loading fails the password check instead of
   * matching the previous entry. The detail filename is percent-encoded as one path segment.
   */
  public void loadDetail() {
    if (m_PDSListList != null) {
      m_Progress.show();
      m_StrPassword = null;
      String StrFullUrl = m_StrListFolder;
      StrFullUrl = StrFullUrl + "/" + Uri.encode(m_PDSListList.getDetailFilename(), "UTF-8");
      new PDSTopDetailLoader().execute(StrFullUrl);
    }
  }

  /**
   * Builds "serverAddress/folder" for the detail and download URLs. It also keeps the bare folder
   * name, which PDSDelete sends as the "folder" field.
   */
  public void setListFolder(final String p_StrListFolder) {
    m_StrListFolder = m_PDSControl.getServerAddress() + "/";
    m_StrListFolder = m_StrListFolder + p_StrListFolder;
    m_StrFolderOnly = p_StrListFolder;
  }

  /**
   * The saved file takes the entry's real filename, while the URL uses its server filename. If
   * that path already exists the user must confirm the overwrite, and Cancel leaves everything as
   * it is.
   */
  private void downloadFile() {
    if (m_PDSListList != null) {
      String StrDownloadPath = Option.getInstance().getDownloadPath();
      StrDownloadPath = StrDownloadPath + "/" + m_PDSListList.getRealFilename();
      if (Utility.isFileExist(new File(StrDownloadPath))) {
        AlertDialog.Builder alertConfirm = new AlertDialog.Builder(m_MainActivity);
        alertConfirm.setMessage(String.format("There is %s file. overwrite?", m_PDSListList.getRealFilename())).setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                doDownloadFile();
              }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
            });
        AlertDialog alert = alertConfirm.create();
        alert.show();
      } else {
        doDownloadFile();
      }
    }
  }

  /**
   * Assumes an entry is set; its one caller, downloadFile, checks m_PDSListList first.
   */
  private void doDownloadFile() {
    String StrDownloadUrl = m_StrListFolder;
    StrDownloadUrl = StrDownloadUrl + "/" + Uri.encode(m_PDSListList.getServerFilename(), "UTF-8");
    String StrDownloadPath = Option.getInstance().getDownloadPath();
    StrDownloadPath = StrDownloadPath + "/" + m_PDSListList.getRealFilename();

    new DownloadFile().execute(StrDownloadUrl, StrDownloadPath);
  }

  /**
   * Takes the URL and then the local path, and reports "done" or "error" to onPostExecute.
   */
  public class DownloadFile extends AsyncTask<String, Integer, String> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      m_ProgressDownload.show();
      // Resets the bar, which a previous download leaves at 100.
      this.publishProgress(0);
    }

    @Override
    protected String doInBackground(String... urls) {
      FileOutputStream fos = null;
      try {
        URL url = new URL(urls[0]);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.connect();

        String[] path = url.getPath().split("/");
        String s = path[path.length - 1];

        // Returns -1 when the server sends no length; then only the final 100 is published.
        int lengthOfFile = connection.getContentLength();

        String Str = urls[0] + "\r\n" + urls[1];
        Log.i("inki", Str);

        File outputFile = new File(urls[1]);
        // Opening the stream creates or truncates the target at once.
        fos = new FileOutputStream(outputFile);

        InputStream is = connection.getInputStream();

        byte[] buffer = new byte[1024];

        int nTotal = 0;

        int len1 = 0;
        while ((len1 = is.read(buffer)) != -1) {
          fos.write(buffer, 0, len1);
          nTotal = nTotal + len1;
          // Integer percent of the bytes so far: 3072 of 10240 bytes gives 30.
          if (lengthOfFile > 0) this.publishProgress(nTotal * 100 / lengthOfFile);
        }
        fos.close();
        is.close();
        this.publishProgress(100);

      } catch (IOException e) {
        e.printStackTrace();
        // A file that was opened holds only part of the song
        if (fos != null) new File(urls[1]).delete();
        return "error";
      }

      return "done";
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
      m_ProgressDownload.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
      m_ProgressDownload.hide();
      if (result.equals("done")) {
        Utility.getInstance().showTextLong("Download Complete.");
      } else {
        Utility.getInstance().showTextLong("Error on downloading.");
      }
    }
  }

  /**
   * Takes the detail-file URL and returns its body on HTTP 200. It returns null for any other
   * status or for a request exception.
   */
  public class PDSTopDetailLoader extends AsyncTask<String, Integer, String> {
    protected String doInBackground(String... urls) {
      String StrContents = null;
      try {
        HttpRequest request = HttpRequest.get(urls[0]);
        if (request.ok()) {
          StrContents = request.body();
          publishProgress(StrContents.length());
        }
      } catch (HttpRequest.HttpRequestException exception) {
        StrContents = null;
      }
      return StrContents;
    }

    protected void onProgressUpdate(Integer... progress) {
    }

    protected void onPostExecute(String p_StrContents) {
      m_Progress.hide();
      if (p_StrContents != null) {
        // Split on the platform line separator. The hash line is trimmed, so a carriage return
        // left by CRLF text does not enter the comparison.
        String[] lines = p_StrContents.split(System.getProperty("line.separator"));
        if (lines.length >= 1) {
          m_TextTitle.setText(m_PDSListList.getTitle());
          m_TextUploader.setText(m_PDSListList.getUploaderID());
          m_TextFilename.setText(m_PDSListList.getRealFilename());
          if (lines[0].trim().length() > 0) {
            // First line holds the delete password hash, the rest is the description
            m_StrPassword = lines[0].trim();
            String StrDetail = "";
            // Each description line is rejoined with CRLF, including the last one.
            for (int inxLine = 1; inxLine < lines.length; inxLine++) {
              StrDetail = StrDetail + lines[inxLine];
              StrDetail = StrDetail + "\r\n";
            }
            m_TextDetail.setText(StrDetail);
          } else {
            // A blank first line leaves a marker in place of the hash, and the view shows an error
            // instead of the description.
            m_StrPassword = "Error";
            m_TextDetail.setText("Error on loading.");
          }
        }
      } else {
        // On failure the views keep the previous entry's text, and m_StrPassword stays null, so
        // deletion is refused.
        Utility.getInstance().showTextLong("Cannot get the detail information.");
      }
    }
  }

  /**
   * Takes the plain password as its only parameter and posts a multipart form to delete.php. The
   * folder, list file, line index, server filename and detail filename identify the entry.
   */
  public class PDSDelete extends AsyncTask<String, Integer, String> {
    protected String doInBackground(String... urls) {
      String StrContents = null;
      try {
        HttpRequest request = HttpRequest.post(m_PDSControl.getServerAddress() + "/delete.php");

        request.part("folder", m_StrFolderOnly);
        request.part("listfile", m_StrPageName);
        request.part("line", m_nLineNumber);
        request.part("svrmidi", m_PDSListList.getServerFilename());
        request.part("detail", m_PDSListList.getDetailFilename());
        request.part("password", urls[0]);

        // A non-200 answer and an exception both yield text that does not start with "Yes", so
        // both end in the error message.
        if (request.ok()) {
          StrContents = request.body();
        } else {
          StrContents = "connected but ...";
        }
      } catch (HttpRequest.HttpRequestException exception) {
        StrContents = exception.toString();
      }
      return StrContents;
    }

    protected void onProgressUpdate(Integer... progress) {
    }

    protected void onPostExecute(String p_StrContents) {
      m_Progress.hide();

      if (p_StrContents != null) {
        if (p_StrContents.startsWith("Yes")) {
          Utility.getInstance().showTextLong("Succesfully deleted.");
        } else {
          Utility.getInstance().showTextLong("Error on deleting.");
        }
      } else {
        Utility.getInstance().showTextLong("Error on deleting.");
      }
      // The list is reloaded and shown whatever the outcome.
      m_PDSControl.refreshPDSList();
      m_PDSControl.showList();
    }
  }


}
