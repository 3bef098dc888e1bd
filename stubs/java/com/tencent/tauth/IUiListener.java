// Stand-in for the Tencent QQ Connect SDK's IUiListener (QQ sign-in SDK, not available here): the login callback.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
