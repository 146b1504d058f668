/*
 * Bare holder for a delete password string and a description string.
 */
package com.obvirix.funanimidiplayer;

public class PDSDetailData {
  String m_StrDeletePassword;
  String m_StrDescription;

  PDSDetailData() {
  }

}
