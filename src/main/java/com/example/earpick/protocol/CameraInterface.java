package com.example.earpick.protocol;

import com.example.videoframesparse.annotations.ParamBytes;
import com.example.videoframesparse.annotations.ParamTyped;
import com.example.videoframesparse.annotations.TypeMarker;
import com.example.videoframesparse.client.DataType;

import io.reactivex.rxjava3.core.Observable;

@TypeMarker
public interface CameraInterface {

  Observable<ComponentDataStatus> componentDataGet(@ParamBytes int _op, @ParamTyped ComponentDataGet request);

  Observable<byte[]> chargeGet(@ParamBytes int _op, @ParamTyped(dataType = DataType.BYTE) byte[] requestBytes);

  Observable<byte[]> ota(@ParamBytes int _op, @ParamTyped FirmwareUrl firmwareUrl);
}
