/*
 * Mutable pair of mac and check strings, built empty and filled by setters, or given both values
 * at once by the two-argument constructor.
 */
package com.example.earpick.protocol;

public class MACPlaintext {

  private String mac;
  private String check;

  public MACPlaintext() {}

  public String getCheck() {
    return check;
  }

  public String getMac() {
    return mac;
  }

  public void setCheck(String check) {
    this.check = check;
  }

  public void setMac(String mac) {
    this.mac = mac;
  }

  public MACPlaintext(String mac, String check) {
    this.mac = mac;
    this.check = check;
  }
}
