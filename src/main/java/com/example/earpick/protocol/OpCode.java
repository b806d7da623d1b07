/*
 * Integer operation codes passed as the first argument of CameraInterface methods.
 */
package com.example.earpick.protocol;

public class OpCode {
  /**
   * 获取组件数据
   */
  public final static int COMPONENT_DATA_GET = 0x01;
  /**
   * 获取充电状态
   */
  public final static int CHARGE_GET = 0x02;
  /**
   * 启动OTA
   */
  public final static int OTA = 0x03;
}
