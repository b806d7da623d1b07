/*
 * Implements every RxJava Observer callback as a no-op, so a subscriber such as the one in
 * ChargePoller overrides only the callbacks it needs.
 */
package com.example.earpick.protocol;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observer;

public class CResult<T> implements Observer<T> {

  @Override
  public void onSubscribe(@NonNull Disposable d) {
  }

  @Override
  public void onNext(@NonNull T t) {
  }

  @Override
  public void onError(@NonNull Throwable e) {

  }

  @Override
  public void onComplete() {

  }
}
