package com.example.earpick.protocol;

/**
 * The request of ota: the url of the firmware the camera is to fetch.
 */
public class FirmwareUrl {

  private String url;

  public FirmwareUrl(String url) {
    this.url = url;
  }
}
