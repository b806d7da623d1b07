/*
 * Mutable holder for a component's status values, returned through componentDataGet; it has a
 * no-argument constructor, a getter and setter per field, and no validation.
 */
package com.example.earpick.protocol;

public class ComponentDataStatus {

  private String mac;
  private int pid;
  private int ver;
  private int bver;
  private String token;

  public ComponentDataStatus() {
  }

  public int getBver() {
    return bver;
  }

  public String getMac() {
    return mac;
  }

  public int getPid() {
    return pid;
  }

  public String getToken() {
    return token;
  }

  public int getVer() {
    return ver;
  }

  public void setBver(int bver) {
    this.bver = bver;
  }

  public void setMac(String mac) {
    this.mac = mac;
  }

  public void setPid(int pid) {
    this.pid = pid;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public void setVer(int ver) {
    this.ver = ver;
  }

  /**
   * With no setters called it gives ComponentDataStatus{mac='null', pid=0, ver=0, bver=0,
   * token='null'}, since unset strings print as null and ints default to 0.
   */
  @Override
  public String toString() {
    return "ComponentDataStatus{" +
            "mac='" + mac + '\'' +
            ", pid=" + pid +
            ", ver=" + ver +
            ", bver=" + bver +
            ", token='" + token + '\'' +
            '}';
  }
}
