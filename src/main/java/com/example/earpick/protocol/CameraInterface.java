/*
 * Declares the camera requests as methods returning Observables; ChargePoller turns it into a
 * proxy with UdpServiceFactory.createProxy and calls chargeGet. Each method takes an OpCode value
 * first and a request payload second.
 */
package com.example.earpick.protocol;

import com.example.videoframesparse.annotations.ParamBytes;
import com.example.videoframesparse.annotations.ParamTyped;
import com.example.videoframesparse.annotations.TypeMarker;
import com.example.videoframesparse.client.DataType;

import io.reactivex.rxjava3.core.Observable;

@TypeMarker
public interface CameraInterface {

  Observable<ComponentDataStatus> componentDataGet(@ParamBytes int opCode, @ParamTyped ComponentDataGet request);

  Observable<byte[]> chargeGet(@ParamBytes int opCode, @ParamTyped(dataType = DataType.BYTE) byte[] requestBytes);

  Observable<byte[]> ota(@ParamBytes int opCode, @ParamTyped FirmwareUrl firmwareUrl);
}
