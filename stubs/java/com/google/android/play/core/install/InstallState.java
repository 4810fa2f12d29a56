// Stand-in for Play Core com.google.android.play.core.install.InstallState: the state of an update download
// (never reported here: no update is offered).
package com.google.android.play.core.install;

public abstract class InstallState {
}
