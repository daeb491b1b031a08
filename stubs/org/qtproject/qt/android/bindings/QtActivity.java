// Stand-in for Qt's QtActivity, the activity of the Qt framework (the host, not rebuilt here), which
// loads the native Qt application. It is a plain Activity; TDAActivity only overrides its callbacks.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
