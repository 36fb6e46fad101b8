/*
 * Serves messages under the messages authority and builds that authority's URI for observers.
 */
package com.obtafen.epda2.ip30;

import android.net.Uri;

import com.obtafen.ip30.core.MessageCp;

public class Ip30MessagesCp extends MessageCp {

  public Ip30MessagesCp() {
    super("com.obtafen.epda2.messages");
  }

  public static Uri getMessagesUri() {
    return MessageCp.authorityUri("com.obtafen.epda2.messages");
  }
}
